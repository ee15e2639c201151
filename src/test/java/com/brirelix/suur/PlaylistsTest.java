/*
 * End-to-end Robolectric tests that drive the app's screens and check what lands in the singleton
 * managers and in the `server` fixture inherited from SuurTestCase. Small helpers open the
 * Playlists tab, create a playlist through its dialog and add a song by searching for its title.
 * The tests chain them to cover a local playlist's life, offline downloads, login, logout and
 * resync, two-way sync with the server, and the settings rows. State lives in
 * PlaylistsManager.INSTANCE, CurrentQueueManager.INSTANCE and UserManager.INSTANCE, so each step
 * sees what earlier steps left behind.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelix.suur.Activities.ExplorePlaylistActivity;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Activities.SearchResultsActivity;
import com.brirelix.suur.Activities.SettingsActivity;
import com.brirelix.suur.Activities.ShareActivity;
import com.brirelix.suur.Activities.WebViewActivity;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Playlist;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PlaylistsTest extends SuurTestCase {

    /**
     * Switches to navigation item 2, the Playlists tab, then polls until the list has an adapter,
     * because the adapter may be set only after the tab switch.
     */
    private static ListView playlists(MainTabbedActivity activity) {
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        ListView list = (ListView) activity.findViewById(R.id.playlists_list);
        Host.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Asks the adapter for a freshly built row view instead of a laid-out child, so this works
     * before layout; it returns the text of the child view with the given id.
     */
    private static String row(ListView list, int index, int textId) {
        return ((TextView) list.getAdapter().getView(index, null, list).findViewById(textId)).getText().toString();
    }

    /** The count that the tab's row shows once the user is back on it. */
    private void waitForShownCount(ListView list, String count) {
        // A pause and resume of the main activity stands for leaving the tab and coming back. The
        // wait then reads the first laid-out child only, so the playlist being checked must sit at
        // row 0.
        app.pause().resume();
        Host.waitFor(() -> list.getChildCount() > 0
                && count.contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.playlist_songs_count)).getText()));
    }

    /**
     * Types the name into the first EditText found in the dialog and confirms it, then looks the
     * playlist up by name; the result is null if nothing was created under that name.
     */
    private static Playlist createPlaylist(MainTabbedActivity activity, String name) {
        click(activity, "New playlist");
        viewOfType(dialog().getWindow().getDecorView(), EditText.class).setText(name);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        return PlaylistsManager.INSTANCE.getPlaylist(name);
    }

    /** Opens the playlist and adds a song through "Add Songs" and a search for its title. */
    private static ExplorePlaylistActivity addSong(MainTabbedActivity activity, int row, String title) {
        ListView list = playlists(activity);
        // Clicking the row launches ExplorePlaylistActivity, and startedActivity picks up that
        // launched screen.
        list.getAdapter().getView(row, null, list).performClick();
        ExplorePlaylistActivity screen = startedActivity(ExplorePlaylistActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_add_song);
        ActivityController<SearchResultsActivity> search = started(SearchResultsActivity.class);
        // The query is delivered as an ACTION_SEARCH intent through newIntent, the same way the
        // platform's search would hand it over.
        search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, title));
        ListView results = (ListView) search.get().findViewById(R.id.listView);
        // Exactly one hit is required, so the title must match a single song on the test server.
        Host.waitFor(() -> results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).performClick();
        // Clicking the hit adds it to the playlist. Finishing the search screen lets the next call
        // start again from the playlist row.
        search.get().finish();
        return screen;
    }

    private static String songIds(JSONObject playlist) {
        // Returns the array as text such as "[207,202]", or "" when the playlist is not on the
        // server, so waits can compare plain strings.
        return playlist == null ? "" : playlist.optJSONArray("songIds").toString();
    }

    @Test
    public void createOpenAddRemoveSongsAndDeleteAPlaylist() throws Exception {
        // Runs signed out.
        MainTabbedActivity activity = startApp();
        ListView list = playlists(activity);
        Playlist roadTrip = createPlaylist(activity, "Road trip");
        assertEquals("Road trip", row(list, 0, R.id.playlist_name));
        assertEquals("0 songs", row(list, 0, R.id.playlist_songs_count));
        // Creating a playlist while signed out brings up this account prompt.
        assertEquals("Create an account?", dialogTitle());   // without an account

        ExplorePlaylistActivity screen = addSong(activity, 0, "fireflies");
        // Fireflies is added first and Paper Boats second; later assertions show their ids are 207
        // and 202.
        addSong(activity, 0, "paper boats");
        assertEquals(2, roadTrip.getSongs().size());
        waitForShownCount(list, "2 songs");

        ListView songs = (ListView) screen.findViewById(R.id.listView2);
        // The list shows one row more than there are songs (3 rows for 2 songs), so song rows
        // start at index 1.
        Host.waitFor(() -> songs.getAdapter().getCount() == 3);
        // Row 1 is Fireflies (207). Deleting it leaves only 202, which shows the stored order
        // follows the order of adding.
        longPress(songs, 1);
        shadowOf(dialog()).clickOnItem(0);   // Delete
        assertEquals(1, roadTrip.getSongs().size());
        assertEquals(202, roadTrip.getSongs().get(0).getID());
        // The count text switches to the singular form for one song.
        waitForShownCount(list, "1 song");

        // The row's action button deletes the playlist after a confirmation. Afterwards the
        // manager no longer knows the name and the tab list is empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnAction).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(PlaylistsManager.INSTANCE.getPlaylist("Road trip"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void songsOfAPlaylistDownloadForOfflinePlay() throws Exception {
        MainTabbedActivity activity = startApp();
        Playlist playlist = createPlaylist(activity, "Offline");
        ExplorePlaylistActivity screen = addSong(activity, 0, "fireflies");
        addSong(activity, 0, "paper boats");
        ListView songs = (ListView) screen.findViewById(R.id.listView2);
        Host.waitFor(() -> songs.getAdapter().getCount() == 3);
        // The action buttons on song rows 1 and 2 start downloads for 207 and 202. The toast shows
        // only the latest click, which is row 2.
        songs.getAdapter().getView(1, null, songs).findViewById(R.id.btnAction).performClick();
        songs.getAdapter().getView(2, null, songs).findViewById(R.id.btnAction).performClick();
        assertEquals("Downloading Paper Boats", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> SongDownloadManager.getFile(207).exists() && SongDownloadManager.getFile(202).exists());
        ImageButton button = (ImageButton) songs.getAdapter().getView(2, null, songs).findViewById(R.id.btnAction);
        // Once the file exists, the row's button is built with the cached_song drawable.
        assertEquals(R.drawable.cached_song, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(playlist.getSongs().get(0).getCached());
        // Checks the exact byte size of the stored file for song 202.
        assertEquals(16044, SongDownloadManager.getFile(202).length());
    }

    @Test
    public void loginRegistersSignsInSyncsAndLogoutClearsEverything() throws Exception {
        MainTabbedActivity activity = startApp();
        // A wrong password stops at an error dialog, and no account is signed in.
        login(activity, "editor@musicapp.example", "wrong", false);
        assertEquals("Wrong email or password.", shadowOf(dialog()).getMessage());

        // A new email passed with true goes through registration. Settings row 0 then names the
        // signed-in account.
        login(activity, "new@musicapp.example", "secret", true);
        SettingsActivity settings = settings(activity);
        assertEquals("Logout(new@musicapp.example)", ((TextView) settingsRow(settings, 0).findViewById(R.id.search_name)).getText());
        createPlaylist(activity, "Empty");
        createPlaylist(activity, "Synced");
        // Row 0 here is "Synced", the newer of the two playlists, so the tab lists the most
        // recently created playlist first.
        addSong(activity, 0, "fireflies");

        // Logout asks twice, then clears playlists, queue and cache
        openExploreItem(activity, "Featured playlists", 0).playAllClicked(null);
        // Playing a featured playlist fills the queue and caches song 201, so logout has a queue
        // and a file to clear.
        Host.waitFor(() -> SongDownloadManager.getFile(201).exists());
        settingsRow(settings, 0).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Are you sure?", dialogTitle());
        // Logout needs two positive clicks: the first on its own dialog, the second on "Are you
        // sure?".
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Login", ((TextView) settingsRow(settings, 0).findViewById(R.id.search_name)).getText());
        assertEquals(0, PlaylistsManager.INSTANCE.getPlaylists().size());
        assertEquals(0, CurrentQueueManager.INSTANCE.getSongsList().size());
        assertFalse(SongDownloadManager.getFile(201).exists());

        // signing in again brings the playlists and their songs back from the server
        login(activity, "new@musicapp.example", "secret", false);
        // Waits until sync has brought "Synced" back and the Syncing dialog is gone.
        Host.waitFor(() -> PlaylistsManager.INSTANCE.getPlaylist("Synced") != null && !dialog().isShowing());
        assertEquals(207, PlaylistsManager.INSTANCE.getPlaylist("Synced").getSongs().get(0).getID());
        assertEquals(0, PlaylistsManager.INSTANCE.getPlaylist("Empty").getSongs().size());
        // After sync the queue holds five songs again.
        assertEquals(5, CurrentQueueManager.INSTANCE.getSongsList().size());

        // a user with no playlists on the server: the Syncing dialog closes too
        signInAgainUntilSynced(activity, settings, "editor@musicapp.example", "editor-pass-1");
        assertTrue(UserManager.INSTANCE.getIsEditor());

        // the server fails the playlists request, then the songs request of a playlist: the Syncing dialog closes too
        boolean[] listed = {false};
        // Port 0 makes the system choose a free port.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only login, and the playlist index while listed is true, get 200. Every other path
            // gets 500 with an error body.
            String answer = path.equals("/user/login") ? "{\"id\": 7, \"email\": \"away@musicapp.example\", \"auth_key\": \"k7\"}"
                    : path.equals("/user/playlist/") && listed[0] ? "[{\"id\": 71, \"name\": \"Away\", \"is_public\": false, \"updated_at\": \"\"}]" : null;
            byte[] body = (answer == null ? "{\"ok\": false, \"message\": \"Down\"}" : answer).getBytes(StandardCharsets.UTF_8);
            // The body length is sent in the headers before the body is written.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Reflection points SuurApi's private static BASE at this local server. The finally block
        // puts the previous value back and stops the server, even if an assertion fails.
        Field base = SuurApi.class.getDeclaredField("BASE");
        base.setAccessible(true);
        Object realBase = base.get(null);
        base.set(null, "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        try {
            for (boolean withList : new boolean[] {false, true}) {
                listed[0] = withList;
                signInAgainUntilSynced(activity, settings, "away@musicapp.example", "secret");
            }
            // The playlist from the index is kept even though its songs request failed; it just
            // has no songs.
            assertEquals(0, PlaylistsManager.INSTANCE.getPlaylist("Away").getSongs().size());
        } finally {
            base.set(null, realBase);
            failing.stop(0);
        }
    }

    /** Logs out, logs in as another existing user and waits for the Syncing dialog to close. */
    private void signInAgainUntilSynced(MainTabbedActivity activity, SettingsActivity settings, String email, String password) throws Exception {
        settingsRow(settings, 0).performClick();
        // Two confirmations log out, as in the test above.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        login(activity, email, password, false);
        // Read right after login, while the dialog is still open; then the helper waits for it to
        // close.
        assertEquals("Syncing your playlists", dialogTitle());
        Host.waitFor(() -> !dialog().isShowing());
    }

    /** Another device of the same user changes a playlist on the server. */
    private void changeOnAnotherDevice(int playlistId, String body) throws Exception {
        // Sends a POST straight to the fixture with the signed-in user's auth key in the sr-ak
        // header, so the change looks like it came from that same account.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "user/playlist/" + playlistId).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("sr-platform", "android");
        http.setRequestProperty("sr-ak", UserManager.INSTANCE.getAuth_key(RuntimeEnvironment.getApplication()));
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The fixture must accept the change; anything but 200 fails the test here.
        assertEquals(200, http.getResponseCode());
    }

    private JSONObject onServer(String name) {
        // A linear search by name over the account's playlists on the fixture. It returns null
        // when there is no match, which songIds turns into "".
        for (JSONObject playlist : server.playlistsOf("me@musicapp.example")) {
            if (playlist.optString("name").equals(name)) return playlist;
        }
        return null;
    }

    @Test
    public void signedInChangesReachTheServerAndServerChangesComeBack() throws Exception {
        MainTabbedActivity activity = startApp();
        login(activity, "me@musicapp.example", "secret", true);
        Playlist mix = createPlaylist(activity, "Mix");
        // An updated date appears once the server has acknowledged the new playlist.
        Host.waitFor(() -> mix.getUpdatedDate().length() > 0);
        ExplorePlaylistActivity screen = addSong(activity, 0, "fireflies");
        addSong(activity, 0, "paper boats");
        // The server keeps the adding order: 207 (Fireflies), then 202 (Paper Boats).
        Host.waitFor(() -> songIds(onServer("Mix")).equals("[207,202]"));
        screen.findViewById(R.id.btnCreate).performClick();   // Share Playlist, opened while empty: no token yet
        Uri link = sharedLink();
        // The token in the shared link equals the one the server stored for "Mix".
        assertEquals(onServer("Mix").getString("share_token"), link.getQueryParameter("shareToken"));
        ListView shared = (ListView) open(link).findViewById(R.id.listView2);
        // Opening the link shows the shared playlist with 3 rows: its 2 songs plus the leading
        // row.
        Host.waitFor(() -> shared.getAdapter() != null && shared.getAdapter().getCount() == 3);

        ListView songs = (ListView) screen.findViewById(R.id.listView2);
        longPress(songs, 1);
        shadowOf(dialog()).clickOnItem(0);   // Delete 207
        Host.waitFor(() -> songIds(onServer("Mix")).equals("[202]"));

        // a favourite from the queue
        openExploreItem(activity, "Featured playlists", 0).queueAllClicked(null);
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        Host.waitFor(() -> activity.findViewById(R.id.song_list) != null);
        ListView queue = (ListView) activity.findViewById(R.id.song_list);
        queue.getAdapter().getView(0, null, queue).findViewById(R.id.btnAction).performClick();
        Host.waitFor(() -> server.playlistsOf("me@musicapp.example").stream()
                .anyMatch(p -> p.optString("name").equals("My Favorites") && songIds(p).equals("[201]")));
        assertEquals(1, server.playlistsOf("me@musicapp.example").stream().filter(p -> p.optString("name").equals("My Favorites")).count());

        // the server's copy changed on another device: opening the playlist brings the change in
        changeOnAnotherDevice(mix.id, "{\"songIds\": [209], \"mode\": \"addOnly\"}");
        ListView list = playlists(activity);
        list.getAdapter().getView(1, null, list).performClick();
        startedActivity(ExplorePlaylistActivity.class);
        Host.waitFor(() -> mix.getSongs().size() == 2);
        assertEquals(209, mix.getSongs().get(1).getID());
        changeOnAnotherDevice(mix.id, "{\"songIds\": [209, 205]}");   // one song out, one in
        list.getAdapter().getView(1, null, list).performClick();
        startedActivity(ExplorePlaylistActivity.class);
        // The local playlist takes the server's list exactly, in the server's order.
        Host.waitFor(() -> mix.getSongIds().equals(List.of(209, 205)));

        // Deleting the playlist after its confirmation also removes it from the server.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnAction).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> onServer("Mix") == null);
    }

    @Test
    public void settingsRowsOpenFacebookInviteFeedbackRatingAndAttributions() throws Exception {
        MainTabbedActivity activity = startApp();
        SettingsActivity settings = settings(activity);
        // Rows 1 to 5 each launch something different. Row 1 starts an intent whose data is a page
        // deep link.
        settingsRow(settings, 1).performClick();
        assertEquals(Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID"), shadowOf(settings).getNextStartedActivity().getData());

        settingsRow(settings, 2).performClick();
        ShareActivity invite = startedActivity(ShareActivity.class);
        // The invite screen forwards a chooser whose wrapped text ends with the app's store
        // listing.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("play.google.com/store/apps/details?id=com.brirelix.suur"));

        settingsRow(settings, 3).performClick();
        // The feedback row starts an intent wrapping another one, whose data carries the support
        // mail address.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@musicapp.example", mail.getData().getSchemeSpecificPart());

        settingsRow(settings, 4).performClick();
        assertEquals(Uri.parse("market://details?id=com.brirelix.suur"), shadowOf(settings).getNextStartedActivity().getData());

        // The attributions row opens a WebView screen and finishes the settings screen.
        settingsRow(settings, 5).performClick();
        WebViewActivity attributions = startedActivity(WebViewActivity.class);
        assertEquals("http://musicapp.example/attributions",
                shadowOf(viewOfType(attributions.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
        assertTrue(settings.isFinishing());
    }
}
