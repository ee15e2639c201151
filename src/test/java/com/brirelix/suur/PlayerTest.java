/*
 * Drives MusicService through the screens, its notification actions, media keys and audio focus,
 * with Robolectric's ShadowMediaPlayer in place of real audio. Search must suggest, find, queue
 * and play songs, and playback must play, pause, step and wrap through the queue, seek, and report
 * listens. A song without audio must fall back to its video, and a source that fails must be
 * marked at the server while the queue moves on. Queue rows must delete, share and toggle
 * favourites, and Now Playing must show related songs and take reports. Host.dataSources records
 * the player's data sources, and the test server records listens and reports.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirelix.suur.Activities.ExplorePlaylistActivity;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Activities.NowPlayingActivity;
import com.brirelix.suur.Activities.SearchResultsActivity;
import com.brirelix.suur.Activities.ShareActivity;
import com.brirelix.suur.Activities.WebViewActivity;
import com.brirelix.suur.Activities.YouTubeActivity;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.LongSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends SuurTestCase {

    /** Starts the app with the songs of "Evening Calm" queued: 203, 207, 210, 212 and 204 (no audio). */
    private MainTabbedActivity startWithQueue() throws Exception {
        MainTabbedActivity activity = startApp();
        ExplorePlaylistActivity screen = openExploreItem(activity, "Featured playlists", 1);
        // Queues the playlist's five songs, then finishes that screen so the main activity is the
        // one on top.
        click(screen, "Queue all");
        screen.finish();
        return activity;
    }

    private static int playing() {
        return Host.musicService.getCurrentSong().getID();
    }

    private static void waitForPlaying(int songId) {
        Host.waitFor(() -> Host.musicService.isPng() && playing() == songId);
    }

    /** Lets a tick of the clock pass while paused, resumes, and waits for the clock to move on. */
    private static void resumeAndSeeTheClockMoveOn(MainTabbedActivity activity, Runnable resume) {
        TextView clock = (TextView) activity.findViewById(R.id.currentTextView);
        // Two seconds of main looper time pass, enough for the clock to tick if playback were
        // running, so the text read next is the paused time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String paused = clock.getText().toString();
        resume.run();
        assertTrue(Host.musicService.isPng());
        // The clock must show a new time after the resume, proving it ticks again.
        Host.waitFor(() -> !paused.contentEquals(clock.getText()));
    }

    /** Players that fail in a wrong state as a device's do, where Robolectric's stay silent. */
    private static void playersAsOnADevice() {
        // The listener is applied to each player created after this call, so it must run before
        // the app starts its player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /**
     * The queue list has no header row, so index 0 is the first queued song.
     */
    private static View queueRow(MainTabbedActivity activity, int index) {
        ListView queue = (ListView) activity.findViewById(R.id.song_list);
        return queue.getAdapter().getView(index, null, queue);
    }

    /**
     * Types search terms to get suggestions, shows that a term with no matches clears them, then
     * opens a picked suggestion. A full search then plays a result, and the test checks its listen
     * report, the track URL it streams, and its download. A result is added to the queue, and
     * finally a cached song whose track has changed must still play again.
     */
    @Test
    public void searchSuggestsFindsAndPlaysAPickedSong() throws Exception {
        playersAsOnADevice();
        MainTabbedActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ActivityController<SearchResultsActivity> controller = started(SearchResultsActivity.class);
        SearchResultsActivity search = controller.get();
        ListView list = (ListView) search.findViewById(R.id.listView);

        viewOfType(search.getWindow().getDecorView(), SearchView.class).setQuery("lant", false);
        Host.waitFor(() -> list.getAdapter().getCount() == 3);   // header + "The Lantern Road" + "Lantern Song"
        View suggestion = list.getAdapter().getView(1, null, list);
        // The two matching suggestions can come in either order, so the row that names the song is
        // picked by its text.
        if (!"Lantern Song".contentEquals(((TextView) suggestion.findViewById(R.id.search_name)).getText())) {
            suggestion = list.getAdapter().getView(2, null, list);
        }
        viewOfType(search.getWindow().getDecorView(), SearchView.class).setQuery("zzz", false);
        Host.waitFor(() -> list.getAdapter().getCount() == 0);   // no suggestions left for a term without any
        viewOfType(search.getWindow().getDecorView(), SearchView.class).setQuery("lant", false);
        Host.waitFor(() -> list.getAdapter().getCount() == 3);
        // The view kept from the first query is clicked after the list was cleared and refilled.
        suggestion.performClick();
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Lantern Song", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.song_title)).getText());

        // A search intent delivered to the running screen runs a full search, not suggestions.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "asha verin"));
        Host.waitFor(() -> list.getAdapter().getCount() == 4);   // the songs Asha Verin sings
        list.getAdapter().getView(0, null, list).performClick();
        Song picked = CurrentQueueManager.INSTANCE.getSongsList().get(0);
        waitForPlaying(picked.getID());
        Host.waitFor(() -> server.listens.size() == 1);
        assertEquals("play", server.listens.get(0).optString("type"));
        // The stream URL is the track id on the test server with the client id. For example song
        // 210 streams tracks/7010, the source the next test makes fail.
        assertEquals(DataSource.toDataSource(server.baseUrl() + "tracks/" + (picked.getID() + 6800) + "?client_id=" + server.clientId()),
                Host.dataSources.get(0));
        // Playing a song also downloads it into its cache file.
        Host.waitFor(() -> SongDownloadManager.getFile(picked.getID()).exists());

        // The row's action button only adds that song to the queue; the song that plays does not
        // change.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnAction).performClick();
        assertEquals(2, CurrentQueueManager.INSTANCE.getSongsList().size());
        assertEquals(picked.getID(), playing());

        // the server has since given the cached song a new track: it is taken while the file still prepares
        picked.setTrackSourceId(1);
        DataSource file = DataSource.toDataSource(Uri.fromFile(SongDownloadManager.getFile(picked.getID())).toString());
        // A preparation delay of -1 means the shadow player never finishes preparing the cached
        // file on its own, while every other source prepares at once. Going next and then back
        // must still end with the picked song playing.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                new ShadowMediaPlayer.MediaInfo(Host.SONG_DURATION_MS, source.equals(file) ? -1 : 0));
        activity.findViewById(R.id.nextButton).performClick();
        waitForPlaying(CurrentQueueManager.INSTANCE.getSongsList().get(1).getID());
        activity.findViewById(R.id.imageButton3).performClick();
        waitForPlaying(picked.getID());
    }

    /**
     * Plays, pauses and resumes with the clock moving again, and steps both ways. Seeks to 65 s
     * and counts the listen reports, then wraps backwards to a song with no audio so its video
     * opens. Finally an unplayable source must be marked not found at the server, the queue must
     * move past it, and the user must be told.
     */
    @Test
    public void playerPlaysPausesStepsWrapsSeeksAndFallsBackOrMovesOn() throws Exception {
        MainTabbedActivity activity = startWithQueue();
        View play = activity.findViewById(R.id.playButton);
        play.performClick();
        waitForPlaying(203);
        play.performClick();
        assertFalse(Host.musicService.isPng());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification has id 1, and while paused its middle action is labelled "Play".
        assertEquals("Play", shadowOf(notifications).getNotification(1).actions[1].title);
        resumeAndSeeTheClockMoveOn(activity, play::performClick);

        activity.findViewById(R.id.nextButton).performClick();
        waitForPlaying(207);
        activity.findViewById(R.id.imageButton3).performClick();
        waitForPlaying(203);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(Host.SONG_DURATION_MS, seekBar.getMax());
        // The duration shows as 3:00, so the seek bar's maximum is 180000 ms.
        assertEquals("3:00", ((TextView) activity.findViewById(R.id.durationTextView)).getText());
        // fromUser is true so the change counts as the user's own seek to 65 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        // Playback keeps running after the seek, so the clock must read anywhere from 1:06 to 1:09
        // once it updates.
        Host.waitFor(() -> ((TextView) activity.findViewById(R.id.currentTextView)).getText().toString().matches("1:0[6-9]"));
        assertTrue(seekBar.getProgress() >= 65000);
        // one clock loop, after three songs were prepared: one "listen" a tick up to 70 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        LongSupplier listens = () -> server.listens.stream().filter(l -> "listen".equals(l.optString("type"))).count();
        // At least four listen reports must arrive. After a further second there must be no more
        // than six, so reports do not keep coming on each tick.
        Host.waitFor(() -> listens.getAsLong() >= 4);
        Thread.sleep(1000);
        assertTrue(listens.getAsLong() <= 6);

        // previous from the first song wraps to the last one, 204, which has no audio: its video opens
        activity.findViewById(R.id.imageButton3).performClick();
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("fallback", false));
        assertEquals(204, ((Song) video.getParcelableExtra("song")).getID());

        // a source the player can't play is marked not found at the server, and the queue moves on
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.SONG_DURATION_MS, 0);
            if (source.equals(DataSource.toDataSource(server.baseUrl() + "tracks/7010?client_id=" + server.clientId()))) {
                // The error uses MediaPlayer's codes, 1 for MEDIA_ERROR_UNKNOWN and -1010 for
                // MEDIA_ERROR_UNSUPPORTED. It fires 100 ms into the source of song 210.
                info.scheduleErrorAtOffset(100, 1, -1010);
            }
            return info;
        });
        activity.findViewById(R.id.nextButton).performClick();   // wraps to 203
        waitForPlaying(203);
        activity.findViewById(R.id.nextButton).performClick();
        waitForPlaying(207);
        activity.findViewById(R.id.nextButton).performClick();   // 210 fails
        Host.waitFor(() -> server.notFoundMarks.size() == 1);
        // The mark names the failing track, 7010, and the queue then moves on to 212.
        assertEquals(7010, server.notFoundMarks.get(0).optInt("sourceId"));
        waitForPlaying(212);
        assertEquals("Failed to play the song", dialogTitle());
    }

    /**
     * Deletes the song that is playing, so the next one plays, and shares a row. Then toggles a
     * row's favourite twice, which adds the song to "My Favorites" and then removes it, flipping
     * the song's flag in the queue each time.
     */
    @Test
    public void queueRowsDeleteShareAndToggleFavourites() throws Exception {
        MainTabbedActivity activity = startWithQueue();
        ListView queue = (ListView) activity.findViewById(R.id.song_list);
        queueRow(activity, 0).performClick();
        waitForPlaying(203);
        // Tapping a row also opens Now Playing, which is closed so the main activity's list can be
        // used.
        startedActivity(NowPlayingActivity.class).finish();

        longPress(queue, 0);
        shadowOf(dialog()).clickOnItem(0);   // Delete the song that plays: the next one plays
        waitForPlaying(207);
        assertEquals(4, CurrentQueueManager.INSTANCE.getSongsList().size());
        // After the delete the queue is 207, 210, 212, 204, so row 1 below is 210.
        assertFalse(CurrentQueueManager.INSTANCE.getCurrentQueue().isSongOnPlaylist(new Song(203, "", "", "")));

        longPress(queue, 1);
        shadowOf(dialog()).clickOnItem(1);   // Share
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(210, ((Song) share.getParcelableExtra("songItem")).getID());

        // In the queue, a row's action button toggles the song's favourite.
        queueRow(activity, 1).findViewById(R.id.btnAction).performClick();
        Playlist favorites = PlaylistsManager.INSTANCE.getPlaylist("My Favorites");
        assertEquals(210, favorites.getSongs().get(0).getID());
        assertTrue(CurrentQueueManager.INSTANCE.getSongsList().get(1).getFavorite());
        queueRow(activity, 1).findViewById(R.id.btnAction).performClick();
        assertEquals(0, favorites.getSongs().size());
        assertFalse(CurrentQueueManager.INSTANCE.getSongsList().get(1).getFavorite());
    }

    /** From Android 5 the system hands a media key to the app's media session, through its binder. */
    private static void pressMediaKey(int keyCode) throws Exception {
        // The service's media session and the session's binder stub are private, so they are
        // reached by reflection.
        Field session = MusicService.class.getDeclaredField("m_objMediaSession");
        session.setAccessible(true);
        Field binder = MediaSession.class.getDeclaredField("mCbStub");
        binder.setAccessible(true);
        Object keys = binder.get(session.get(Host.musicService));
        // The binder's onMediaButton gets a key-down event in an ACTION_MEDIA_BUTTON intent. The
        // caller given is the system package "android" with uid 1000.
        Method press = keys.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class);
        press.setAccessible(true);
        press.invoke(keys, "android", 0, 1000, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, null);
    }

    /**
     * Sends the notification's previous, play/pause and next actions to the service, and then
     * media keys through its media session. Audio focus loss and gain must pause and resume. After
     * the app is left, the notification's Play must still play, in the same service and in one
     * made anew.
     */
    @Test
    public void notificationMediaButtonsAndAudioFocusReachThePlayer() throws Exception {
        playersAsOnADevice();
        MainTabbedActivity activity = startWithQueue();
        activity.findViewById(R.id.playButton).performClick();
        waitForPlaying(203);

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Letters Home", shadowOf(notification).getContentTitle());
        // The notification's actions are previous, play/pause and next, at indexes 0, 1 and 2.
        assertEquals("Next", notification.actions[2].title);
        // Each action's saved intent is handed straight to onStartCommand, with a new start id
        // each time.
        Host.musicService.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 1);
        waitForPlaying(207);
        // The notification is rebuilt on every change, so it is read again before its actions are
        // used.
        notification = shadowOf(notifications).getNotification(1);
        assertEquals("Pause", notification.actions[1].title);
        Host.musicService.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(Host.musicService.isPng());
        notification = shadowOf(notifications).getNotification(1);
        Host.musicService.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertTrue(Host.musicService.isPng());
        Host.musicService.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 4);
        waitForPlaying(203);

        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitForPlaying(207);
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.waitFor(() -> !Host.musicService.isPng());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.waitFor(() -> Host.musicService.isPng());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss must pause, and the later gain must resume with the clock moving.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(Host.musicService.isPng());
        resumeAndSeeTheClockMoveOn(activity, () -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN));

        // leaving the app lets go of the service, and the service of its player; the notification's
        // Play plays the song again, and so it does in a service made anew, before any screen is back
        app.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // The service is given onUnbind directly, since the last client has just gone.
        Host.musicService.onUnbind(new Intent(activity, MusicService.class));
        // The Play intent comes from the notification that stays posted after the app is gone.
        Intent play = shadowOf(shadowOf(notifications).getNotification(1).actions[1].actionIntent).getSavedIntent();
        Host.musicService.onStartCommand(play, 0, 5);
        waitForPlaying(207);
        Host.musicService.onDestroy();
        // A service made anew from nothing but the intent must still start playback, with no
        // screen running.
        MusicService again = Robolectric.buildService(MusicService.class).create().get();
        again.onStartCommand(play, 0, 1);
        Host.waitFor(again::isPng);
    }

    /**
     * Opens Now Playing for 207 with its related songs. A wrong-song report sent before the source
     * is known fails, and the same report sent once the song plays is taken. The test also queues
     * and plays a related song, adds the song to a playlist, and shares it. It opens the video on
     * request, not as a fallback, and shows that an editor's tap on the header opens the admin
     * page.
     */
    @Test
    public void nowPlayingShowsRelatedSongsAndItsActions() throws Exception {
        MainTabbedActivity activity = startWithQueue();
        queueRow(activity, 1).performClick();   // 207: plays and opens Now Playing
        NowPlayingActivity screen = startedActivity(NowPlayingActivity.class);
        ListView related = (ListView) screen.findViewById(R.id.listView3);
        // Waiting for playback only after the list loads means the report below is sent while the
        // source is still unknown.
        Host.waitFor(() -> related.getAdapter().getCount() == 5);   // header, related header, 205, 206, 208
        waitForPlaying(207);

        // opened before the song's source was known: the report can't be sent
        click(screen, "Wrong song?");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Something went wrong.", dialogTitle());

        // Rows 0 and 1 are the headers, so row 2 is the first related song.
        View firstRelated = related.getAdapter().getView(2, null, related);   // header view, related header
        String title = ((TextView) firstRelated.findViewById(R.id.song_title)).getText().toString();
        firstRelated.findViewById(R.id.btnAction).performClick();
        // The related song's action button appends it to the queue, so five songs become six.
        assertEquals(6, CurrentQueueManager.INSTANCE.getSongsList().size());
        firstRelated.performClick();
        // The song is matched by title, since its id is not read from the row.
        Host.waitFor(() -> Host.musicService.isPng() && title.equals(Host.musicService.getCurrentSong().getTitle()));

        Playlist mine = PlaylistsManager.INSTANCE.addPlaylist("Mine");
        click(screen, "Add to playlist");
        // The new playlist is the first choice, and the song added is 207, the one the screen was
        // opened for, though another song now plays.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(207, mine.getSongs().get(0).getID());

        shadowOf(screen).clickMenuItem(R.id.action_share_song);
        assertEquals(ShareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen, "Video");
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
        // Asked for by the user, the video opens with no fallback flag.
        assertFalse(video.getBooleanExtra("fallback", false));

        // tapping the now-playing area once the song plays: the source is known, the report is taken
        activity.findViewById(R.id.songTextView).performClick();
        NowPlayingActivity again = startedActivity(NowPlayingActivity.class);
        click(again, "Wrong song?");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> server.wrongSongReports.size() == 1);
        Host.waitFor(() -> "Thanks for your feedback.".equals(dialogTitle()));

        // an editor's tap on the header opens the admin page
        login(activity, "editor@musicapp.example", "editor-pass-1", false);
        // The Syncing dialog shown after login must close before the header can be tapped.
        Host.waitFor(() -> !dialog().isShowing());   // Syncing
        activity.findViewById(R.id.songTextView).performClick();
        startedActivity(NowPlayingActivity.class).findViewById(R.id.imageView).performClick();
        Intent admin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), admin.getComponent().getClassName());
        // The admin page is given the current song's id at the end of its URL.
        assertEquals("https://www.musicapp.example/admin/secured/home#/entity/song/" + Host.musicService.getCurrentSong().getID(),
                admin.getStringExtra("url"));
    }
}
