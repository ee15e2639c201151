/*
 * Exercises the app's link handling end to end under Robolectric. Share links for a song, a movie
 * and a user playlist are read back from the share flow and opened again, and each must lead to
 * the same content. A link opened with no running app must start the main screen first, and then
 * its radio, play and url parameters take effect. A push message must become a notification whose
 * tap opens a playlist, and the video screen must report a listen to the server. Every step drives
 * real activities and then waits on Host or reads what the test server recorded.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelix.suur.Activities.ExplorePlaylistActivity;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Activities.WebViewActivity;
import com.brirelix.suur.Activities.YouTubeActivity;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.Services.GcmIntentService;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LinksTest extends SuurTestCase {

    /**
     * Waits until the screen's song list has loaded, and returns the count it was given. The
     * adapter holds one header row besides the songs, so 4 songs means 5 rows.
     */
    private static int songCount(ExplorePlaylistActivity screen, int count) {
        ListView songs = (ListView) screen.findViewById(R.id.listView2);
        // The adapter is checked for null first because the list is filled after the screen
        // starts, so it can be unset when the wait begins.
        Host.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == count + 1);
        return count;
    }

    /**
     * Shares a song, a movie and a user playlist, then opens each link and checks that it shows
     * the same song, list or title. It also checks that resharing from a screen opened by a link
     * gives back the identical link.
     */
    @Test
    public void sharedSongMovieAndUserPlaylistLinksOpenTheSameContent() throws Exception {
        MainTabbedActivity activity = startApp();
        // Opens the item at index 1 of the "Movies" group on the explore tab.
        ExplorePlaylistActivity movie = openExploreItem(activity, "Movies", 1);   // The Lantern Road
        ListView songs = (ListView) movie.findViewById(R.id.listView2);
        // Row 0 is the header, so row 1 is the movie's first song, 205, which the next assertion
        // confirms.
        longPress(songs, 1);
        shadowOf(dialog()).clickOnItem(0);   // Share
        Uri songLink = sharedLink();
        assertEquals("205", songLink.getQueryParameter("songId"));
        // A song link leaves nothing to show on its own screen, so the activity that received it
        // is already finishing when open returns.
        assertTrue(open(songLink).isFinishing());
        // The song is queued rather than played at once, and the dialog's positive button is what
        // starts it playing.
        Host.waitFor(() -> "Lantern Song added to the queue".equals(dialogTitle()));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> Host.musicService.isPng() && Host.musicService.getCurrentSong().getID() == 205);

        // The same link with type=video takes the video path instead: it asks before playing, then
        // starts the video screen with the song passed as a parcelable "song" extra.
        open(Uri.parse(songLink + "&type=video"));
        Host.waitFor(() -> "Play the video now ?".equals(shadowOf(dialog()).getMessage()));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(205, ((Song) startedActivity(YouTubeActivity.class).getIntent().getParcelableExtra("song")).getID());

        // On this screen the menu id named for adding a song is the one that shares the movie.
        shadowOf(movie).clickMenuItem(R.id.action_add_song);   // Share
        Uri movieLink = sharedLink();
        assertEquals("movie", movieLink.getQueryParameter("type"));
        // Opening the movie link builds a new playlist screen from the link alone, and it must
        // show the same four songs under the same title.
        ExplorePlaylistActivity fromLink = open(movieLink);
        songCount(fromLink, 4);
        assertEquals("The Lantern Road", fromLink.getSupportActionBar().getTitle());

        // a user playlist: created on the server with its songs, shared with its token at once
        login(activity, "sharer@musicapp.example", "secret", true);
        // Once logged in, the movie screen's create button saves the movie as a playlist under the
        // movie's name.
        movie.findViewById(R.id.btnCreate).performClick();   // Create Playlist
        Playlist created = PlaylistsManager.INSTANCE.getPlaylist("The Lantern Road");
        // The updated date is empty until the save reaches the server, so a non-empty date means
        // the server has stored it.
        Host.waitFor(() -> created.getUpdatedDate().length() > 0);
        JSONObject onServer = server.playlistsOf("sharer@musicapp.example").get(0);
        // The server keeps the song ids in the order the movie lists them, 205 to 208.
        assertEquals("[205,206,207,208]", onServer.getJSONArray("songIds").toString());
        // Navigation item 2 is the tab that holds the user's playlists.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        ListView playlists = (ListView) activity.findViewById(R.id.playlists_list);
        Host.waitFor(() -> playlists != null && playlists.getAdapter().getCount() == 1);
        playlists.getAdapter().getView(0, null, playlists).performClick();
        ExplorePlaylistActivity mine = startedActivity(ExplorePlaylistActivity.class);
        // On a playlist the user owns, this label reads "Share Playlist" and the same button
        // shares instead of creating.
        assertEquals("Share Playlist", ((TextView) mine.findViewById(R.id.txtView3)).getText());
        mine.findViewById(R.id.btnCreate).performClick();
        Uri playlistLink = sharedLink();
        // The shared link carries the token the server handed out for this playlist, so anyone who
        // opens it can load it.
        assertEquals(onServer.getString("share_token"), playlistLink.getQueryParameter("shareToken"));
        ExplorePlaylistActivity shared = open(playlistLink);
        songCount(shared, 4);
        assertEquals("The Lantern Road", shared.getSupportActionBar().getTitle());
        // Sharing from the screen that the link opened must give exactly the same link, token
        // included.
        shadowOf(shared).clickMenuItem(R.id.action_add_song);   // shared again, from the link's screen
        assertEquals(playlistLink, sharedLink());
    }

    /**
     * Opens links before any main activity exists. The link screen has to launch the main screen
     * itself, and the radio it names must then play once that screen is up. A startPlaying link
     * resumes paused playback and a url link opens the web view.
     */
    @Test
    public void linksStartTheAppWhenItIsNotRunningAndOpenUrlsPlayAndRadio() throws Exception {
        Host.server();
        // The radio name arrives percent-encoded, as Open%20Road%20Radio, and must reach the queue
        // decoded with a space.
        ExplorePlaylistActivity link = open(Uri.parse("http://www.musicservice.example/?radioId=401&radioName=Open%20Road%20Radio"));
        // The link screen's launch intent is taken from the started-activity list, and it is then
        // started by hand on the next line.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainTabbedActivity.class.getName(), launch.getComponent().getClassName());
        MainTabbedActivity activity = Host.startApp(launch).get();
        Host.waitFor(() -> Host.musicService.isPng() && CurrentQueueManager.INSTANCE.playingRadio());
        assertEquals(401, CurrentQueueManager.INSTANCE.getRadio().playlistID);
        assertEquals("Open Road Radio", CurrentQueueManager.INSTANCE.getRadio().playlistName);
        // The link screen does not stay on top: it finishes once it has handed its link on.
        assertTrue(link.isFinishing());

        activity.findViewById(R.id.playButton).performClick();   // pause
        // A startPlaying link shows nothing either, so its screen finishes at once; it resumes the
        // song that was just paused.
        assertTrue(open(Uri.parse("http://www.musicservice.example/?startPlaying=1")).isFinishing());
        assertTrue(Host.musicService.isPng());

        // The url parameter is percent-decoded and handed to the web view as its "url" extra.
        open(Uri.parse("http://www.musicservice.example/?url=http%3A%2F%2Fmusicapp.example%2Fnews"));
        assertEquals("http://musicapp.example/news", startedActivity(WebViewActivity.class).getIntent().getStringExtra("url"));
    }

    /**
     * Delivers a push message through the broadcast path, runs the service that the broadcast
     * starts, and checks the notification built from the message's title and alert. The
     * notification's saved intent is then handed to the running app, which opens the playlist that
     * the link names.
     */
    @Test
    public void pushMessageNotifiesAndItsTapOpensTheLink() throws Exception {
        ActivityController<MainTabbedActivity> app = Host.startApp(new Intent(Intent.ACTION_MAIN));
        // The message carries title and alert for the notification, an image on the test server,
        // and the link to open under the key "0".
        String data = "{\"alert\": \"New morning songs, a Bundle of five\", \"title\": \"Suur picks\", \"image\": \""
                + server.baseUrl() + "art/playlist-301.png\", \"0\": \"http://www.musicservice.example/?playlistId=301\"}";
        // Starting the app also starts the music service, so the list is cleared to make the next
        // started service the one the broadcast causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();   // MusicService
        app.get().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", data), null);
        // Idling the main looper delivers the ordered broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent message = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), message.getComponent().getClassName());

        // Robolectric does not run a started service by itself, so it is built from the captured
        // intent and given start id 1.
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted some time after startCommand returns, so the test waits for
        // it.
        Host.waitFor(() -> shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Suur picks", shadowOf(notification).getContentTitle());
        assertEquals("New morning songs, a Bundle of five", shadowOf(notification).getContentText());

        // The tap is simulated by giving the notification's saved intent to the running activity
        // as a new intent.
        app.newIntent(shadowOf(notification.contentIntent).getSavedIntent());   // the tap reaches the running app
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Playlist 301 in the link is the one the server names "Morning Mix".
        assertEquals("Morning Mix", started(ExplorePlaylistActivity.class).get().getSupportActionBar().getTitle());
    }

    /**
     * Starts the video screen in fallback mode for song 207. It checks the toast shown to the
     * user, that the server records one listen with mediaType "video", and what the player view
     * was told to play.
     */
    @Test
    public void videoScreenPlaysTheSongsVideoAndReportsIt() throws Exception {
        MainTabbedActivity activity = startApp();
        activity.startActivity(new Intent(activity, YouTubeActivity.class).putExtra("song", new Song(207, "Fireflies", "", ""))
                .putExtra("fallback", true));
        YouTubeActivity video = startedActivity(YouTubeActivity.class);
        assertEquals("No audio found for Fireflies, playing its video", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> server.listens.size() == 1);
        assertEquals("video", server.listens.get(0).optString("mediaType"));
        // The player view is found by type in the window's view tree because it has no id to look
        // up.
        assertEquals("Playing video ytSong00207", viewOfType(video.getWindow().getDecorView(), YouTubePlayerView.class).getText());
    }
}
