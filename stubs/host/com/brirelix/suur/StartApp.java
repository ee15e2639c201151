package com.brirelix.suur;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelix.suur.Activities.MainTabbedActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app under Robolectric (its host here) against the stand-in API server,
 * prints what the main screen shows and writes a screenshot to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainTabbedActivity activity = Host.startApp(new Intent(Intent.ACTION_MAIN)).get();
        ListView explore = (ListView) activity.findViewById(R.id.explore_list);
        Host.waitFor(() -> explore.getChildCount() > 0 && imagesShown(explore));

        ActionBar bar = activity.getSupportActionBar();
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            screen.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
                    .append(i == bar.getSelectedNavigationIndex() ? "]" : "");
        }
        screen.append("\nExplore groups:");
        for (int i = 0; i < explore.getChildCount(); i++) {
            View group = explore.getChildAt(i);
            screen.append("\n  ").append(((TextView) group.findViewById(R.id.title)).getText());
        }
        System.out.println(screen);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** True once every explore item on screen shows its image. */
    private static boolean imagesShown(ListView explore) {
        for (int i = 0; i < explore.getChildCount(); i++) {
            RecyclerView items = (RecyclerView) explore.getChildAt(i).findViewById(R.id.recycler);
            for (int j = 0; j < items.getChildCount(); j++) {
                if (((ImageView) items.getChildAt(j).findViewById(R.id.icon)).getDrawable() == null) return false;
            }
        }
        return true;
    }
}
