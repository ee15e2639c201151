/*
 * Launches the app with a MAIN intent and checks that it opens with three titled tabs and starts
 * on Explore when the queue is empty. It then waits for the Explore list to show three groups, for
 * the app's key to match the fixture's client id, and for exactly one device registration carrying
 * the activity's device id.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Managers.UserManager;

import org.junit.Test;

public class StartTest extends SuurTestCase {

    @Test
    public void launcherOpensThreeTabsExploreGroupsAppInfoAndPushRegistration() throws Exception {
        MainTabbedActivity activity = Host.startApp(new Intent(Intent.ACTION_MAIN)).get();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Now Playing", bar.getTabAt(0).getText());
        assertEquals("Explore", bar.getTabAt(1).getText());
        assertEquals("Playlists", bar.getTabAt(2).getText());

        ListView explore = (ListView) activity.findViewById(R.id.explore_list);
        Host.waitFor(() -> explore.getAdapter().getCount() == 3);
        // an empty queue opens on the Explore tab
        assertEquals(1, bar.getSelectedNavigationIndex());

        // Both conditions are polled with waitFor, since they hold only after the startup requests
        // have finished.
        Host.waitFor(() -> server.clientId().equals(UserManager.INSTANCE.getSoundCloudKey()));
        Host.waitFor(() -> server.deviceRegistrations.size() == 1);
        assertEquals(activity.getDeviceId(activity), server.deviceRegistrations.get(0).optString("deviceId"));
    }
}
