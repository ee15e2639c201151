/*
 * Base class for the Robolectric tests of the app. freshInstall runs before each test: it resets
 * the ApiServer and clears the app's static state, its database controller and the fields of its
 * manager singletons, so each test sees a first launch. Tests then call startApp, which sets app,
 * and use the helpers to move through the screens. Each helper waits through Host.waitFor, which
 * lets the main looper run until a condition holds or 40 s pass. started consumes the most recent
 * start request the app made, so each start must be read before the next one is made.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelix.suur.Activities.ExplorePlaylistActivity;
import com.brirelix.suur.Activities.LoginActivity;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Activities.SettingsActivity;
import com.brirelix.suur.Activities.ShareActivity;
import com.brirelix.suur.Database.SqliteController;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.DatabaseManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.stubs.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric keeps the app's static state from one test to the next in the same class loader;
 * each test starts here as from a fresh install, against a fresh stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SuurTestCase {
    protected ApiServer server;
    /** The app's main screen, as the launcher started it. */
    protected ActivityController<MainTabbedActivity> app;

    @Before
    public void freshInstall() throws Exception {
        // Host.server() starts one server per JVM and sets suur.api.base; reset() then drops users
        // registered at run time, all playlists and all recorded listens, registrations and
        // reports.
        server = Host.server();
        server.reset();
        MainTabbedActivity.mainActivity = null;
        Playlist.playlistId = 0;
        // Playlist keeps its SqliteController in a private static field, so it is reached by
        // reflection. The old controller is closed before a new one is put in, so no connection
        // from the previous test stays open.
        Field controller = Playlist.class.getDeclaredField("controller");
        controller.setAccessible(true);
        ((SqliteController) controller.get(null)).close();
        setStatic(DatabaseManager.class, "instance", null);
        controller.set(null, new SqliteController(RuntimeEnvironment.getApplication()));
        // Static fields such as INSTANCE are skipped. Collections and maps in SongDownloadManager
        // are emptied in place; in the other singletons the same kinds of fields are set to null.
        // Other reference fields become null, booleans false, and other primitives 0 through
        // setInt. setInt widens to long, float and double but throws on byte, short or char
        // fields.
        for (Object singleton : new Object[] {UserManager.INSTANCE, CurrentQueueManager.INSTANCE,
                PlaylistsManager.INSTANCE, SongDownloadManager.INSTANCE}) {
            for (Field field : singleton.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(singleton);
                if (singleton == SongDownloadManager.INSTANCE && value instanceof Collection) ((Collection<?>) value).clear();
                else if (singleton == SongDownloadManager.INSTANCE && value instanceof Map) ((Map<?, ?>) value).clear();
                else if (!field.getType().isPrimitive()) field.set(singleton, null);
                else if (field.getType() == boolean.class) field.setBoolean(singleton, false);
                else field.setInt(singleton, 0);
            }
        }
    }

    /** Launches the app and waits for the Explore data and the app info (the track client id). */
    protected MainTabbedActivity startApp() throws Exception {
        app = Host.startApp(new Intent(Intent.ACTION_MAIN));
        MainTabbedActivity activity = app.get();
        ListView explore = (ListView) activity.findViewById(R.id.explore_list);
        // A non-empty Explore list and a SoundCloud key equal to server.clientId() together show
        // that both page/explore and app/info have been answered.
        Host.waitFor(() -> explore.getAdapter().getCount() > 0 && server.clientId().equals(UserManager.INSTANCE.getSoundCloudKey()));
        return activity;
    }

    /** The items of an Explore group, as laid out on the Explore tab. */
    protected static RecyclerView exploreGroup(MainTabbedActivity activity, String title) {
        ListView explore = (ListView) activity.findViewById(R.id.explore_list);
        // page/explore always answers three groups (featured playlists, movies, radio). The group
        // is found by its title view, and that view's parent holds the recycler.
        Host.waitFor(() -> explore.getChildCount() == 3);
        RecyclerView items = (RecyclerView) ((View) viewWithText(explore, title).getParent()).findViewById(R.id.recycler);
        Host.waitFor(() -> items.getChildCount() > 0);
        return items;
    }

    /** Taps an Explore item and waits for its songs. */
    protected static ExplorePlaylistActivity openExploreItem(MainTabbedActivity activity, String group, int item) {
        // item is a child index among laid-out views, not an adapter position.
        exploreGroup(activity, group).getChildAt(item).performClick();
        ExplorePlaylistActivity screen = startedActivity(ExplorePlaylistActivity.class);
        ListView songs = (ListView) screen.findViewById(R.id.listView2);
        Host.waitFor(() -> songs.getAdapter().getCount() > 1);
        return screen;
    }

    /** Builds the activity that the app asked to start last, as the system would: from a parcelled copy. */
    protected static <T extends Activity> ActivityController<T> started(Class<T> type) {
        // getNextStartedActivity removes the intent it returns. Writing the intent to a Parcel and
        // reading it back makes extras that can't be parcelled fail here, as they would when the
        // system starts the activity.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), asked.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        asked.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // setup() takes the activity through create, start and resume; idling the looper
        // afterwards runs the work those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Holds a finger on the row at that position of the list until it counts as a long press. */
    protected static void longPress(ListView list, int position) {
        // The row's child index is its adapter position minus the first visible position. For
        // example, position 12 with 10 first visible is child 2, so the wait ends once three
        // children are laid out.
        Host.waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding DOWN for one second of main-looper time outlasts the long-press timeout, so the
        // press fires as a long click before UP arrives. UP reuses the down time, as a real
        // gesture does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Builds the ShareActivity that the app starts and returns the link of the text it shares. */
    protected static Uri sharedLink() {
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ShareActivity share = startedActivity(ShareActivity.class);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(share.isFinishing());
        return Uri.parse(text.substring(text.lastIndexOf(' ') + 1));
    }

    /** Opens a link the way a browser hands it to the app. */
    protected static ExplorePlaylistActivity open(Uri link) {
        // The activity is built directly from an ACTION_VIEW intent, not taken from the app's
        // start requests, so no earlier start is consumed.
        ActivityController<ExplorePlaylistActivity> controller =
                Robolectric.buildActivity(ExplorePlaylistActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        return controller.get();
    }

    protected static <T extends Activity> T startedActivity(Class<T> type) {
        return started(type).get();
    }

    /** The first view, depth first, that matches. */
    protected static View find(View view, Predicate<View> matches) {
        // Pre-order search: a matching group is returned before its children are checked, and the
        // first match among the children wins.
        if (matches.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static <T extends View> T viewOfType(View view, Class<T> type) {
        // When nothing matches, find gives null and type.cast(null) returns null.
        return type.cast(find(view, type::isInstance));
    }

    protected static View viewWithText(View view, String text) {
        // The text must match exactly, including case; contentEquals compares the characters of
        // any CharSequence, so styled text matches too.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    protected static void click(Activity activity, String text) {
        // If no view shows the text, the call throws NullPointerException. assertTrue fails, with
        // the text as its message, only when performClick returns false, which happens when the
        // view has no click listener.
        assertTrue(text, viewWithText(activity.getWindow().getDecorView(), text).performClick());
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogTitle() {
        // Null when no dialog has been shown; otherwise the title as a String, since the shadow
        // returns a CharSequence.
        return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
    }

    protected static SettingsActivity settings(MainTabbedActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        return startedActivity(SettingsActivity.class);
    }

    protected static View settingsRow(SettingsActivity settings, int index) {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // The adapter builds a fresh row here rather than returning the one on screen. A click on
        // it reaches only listeners that getView sets on the row itself.
        return list.getAdapter().getView(index, null, list);
    }

    /** Settings, the first row, and the login screen filled in; register or log in. */
    protected static void login(MainTabbedActivity activity, String email, String password, boolean register) {
        // Row 0 of Settings opens the login screen. The name field is filled for both login and
        // register.
        settingsRow(settings(activity), 0).performClick();
        LoginActivity login = startedActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.name)).setText("Listener");
        // The wait below ends when the login screen finishes or a dialog other than this one
        // appears, for example the error the server sends as "Wrong email or password.".
        android.app.AlertDialog before = dialog();
        click(login, register ? "Register" : "Login");
        Host.waitFor(() -> login.isFinishing() || dialog() != before);
    }

    /** Taps a button of the dialog on screen; the dialog hands the tap on through the main looper. */
    protected static void clickButton(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE. The dialog delivers
        // the click through a message, so the looper must run before its effect shows.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
