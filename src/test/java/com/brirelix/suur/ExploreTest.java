/*
 * End-to-end tests of the Explore tab. They use helpers inherited from SuurTestCase to start the
 * app, find a group's RecyclerView by title, open items, click, long-press and read dialogs. Host
 * gives access to the music service, and server records listen requests. Every asynchronous result
 * is awaited with Host.waitFor before it is asserted. The three tests cover the group rows, a
 * playlist item's screen from playback through sharing, and a radio item from playback to exit.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelix.suur.Activities.ExplorePlaylistActivity;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Activities.ShareActivity;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ExploreTest extends SuurTestCase {

    /**
     * Reduces songs to their ids so whole lists can be compared in order against List.of.
     */
    private static List<Integer> ids(List<Song> songs) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Song song : songs) ids.add(song.getID());
        return ids;
    }

    @Test
    public void exploreTabShowsGroupsWithItemNamesAndImages() throws Exception {
        MainTabbedActivity activity = startApp();
        RecyclerView movies = exploreGroup(activity, "Movies");
        // Rows appear asynchronously, so the test waits until the Movies group has laid out three
        // items.
        Host.waitFor(() -> movies.getChildCount() == 3);
        assertEquals("Monsoon Letters", ((TextView) movies.getChildAt(0).findViewById(R.id.name)).getText());
        // The image arrives after the text, so it needs its own wait.
        Host.waitFor(() -> ((ImageView) movies.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);
        // Movie items hide the play icon, while radio items show it.
        assertEquals(View.INVISIBLE, movies.getChildAt(0).findViewById(R.id.playIcon).getVisibility());
        assertEquals(View.VISIBLE, exploreGroup(activity, "Radio").getChildAt(0).findViewById(R.id.playIcon).getVisibility());
    }

    @Test
    public void playlistItemOpensItsSongsToPlayQueueKeepAndShare() throws Exception {
        MainTabbedActivity activity = startApp();
        ExplorePlaylistActivity screen = openExploreItem(activity, "Featured playlists", 0);
        ListView songs = (ListView) screen.findViewById(R.id.listView2);
        // The list counts a header row, so 6 means five songs.
        assertEquals(6, songs.getAdapter().getCount());   // header + 5 songs
        assertEquals("Morning Mix", screen.getSupportActionBar().getTitle());

        click(screen, "Play all");
        // Play all queues the songs in the playlist's own order, 201, 205, 209, 202, 206, not
        // sorted.
        assertEquals(List.of(201, 205, 209, 202, 206), ids(CurrentQueueManager.INSTANCE.getSongsList()));
        Host.waitFor(() -> Host.musicService.isPng());
        assertEquals(201, Host.musicService.getCurrentSong().getID());
        // Starting playback sends exactly one listen, for the first song.
        Host.waitFor(() -> server.listens.size() == 1);
        assertEquals(201, server.listens.get(0).optInt("songId"));

        click(screen, "Queue all");
        // Queue all after Play all still leaves five songs, so the same songs are not queued
        // twice.
        assertEquals(5, CurrentQueueManager.INSTANCE.getSongsList().size());

        screen.findViewById(R.id.btnCreate).performClick();
        assertEquals("Create an account?", dialogTitle());   // offered for the new playlist
        Playlist created = PlaylistsManager.INSTANCE.getPlaylist("Morning Mix");
        // Keeping the playlist copies its songs in order under the playlist's name, and the
        // Playlists tab then shows one row.
        assertEquals(List.of(201, 205, 209, 202, 206), ids(created.getSongs()));
        ListView playlists = (ListView) activity.findViewById(R.id.playlists_list);
        assertEquals(1, playlists.getAdapter().getCount());

        // long-press the third song: Add To Playlist offers the playlists without it
        Playlist other = PlaylistsManager.INSTANCE.addPlaylist("Other");
        // Row 3 is the third song because the header takes row 0.
        longPress(songs, 3);
        // Item 1 of the song menu opens the playlist choice. Item 0 there is Other, since Morning
        // Mix already holds song 209.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(List.of(209), ids(other.getSongs()));
        assertEquals("Song added to Other", ShadowToast.getTextOfLatestToast());

        longPress(songs, 3);
        shadowOf(dialog()).clickOnItem(0);   // Share
        // The song reaches ShareActivity as the songItem extra, the first case its text building
        // checks.
        assertEquals(209, ((Song) startedActivity(ShareActivity.class).getIntent().getParcelableExtra("songItem")).getID());

        shadowOf(screen).clickMenuItem(R.id.action_add_song);   // Share, for an explore item
        assertEquals("Morning Mix", ((ExploreItem) startedActivity(ShareActivity.class).getIntent()
                .getParcelableExtra("exploreItem")).playlistName);
    }

    @Test
    public void radioItemPlaysStationSongsNextFavouriteAndExit() throws Exception {
        MainTabbedActivity activity = startApp();
        exploreGroup(activity, "Radio").getChildAt(0).performClick();
        // Starting a radio item switches to the first tab.
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        Host.waitFor(() -> Host.musicService.isPng());
        Song first = Host.musicService.getCurrentSong();
        // The radio order is not fixed, so the first song is only checked to be one of the
        // station's six.
        assertTrue(List.of(205, 206, 207, 208, 201, 210).contains(first.getID()));
        // While radio plays, the song list is hidden and the exit button shown; leaving radio
        // swaps them back.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.song_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());

        activity.findViewById(R.id.nextButton).performClick();
        // Next counts as done only once a different song is playing.
        Host.waitFor(() -> Host.musicService.isPng() && Host.musicService.getCurrentSong().getID() != first.getID());
        Song second = Host.musicService.getCurrentSong();
        assertTrue(List.of(205, 206, 207, 208, 201, 210).contains(second.getID()));

        activity.findViewById(R.id.favButton).performClick();
        // Favouriting applies to the song playing now.
        assertTrue(CurrentQueueManager.INSTANCE.isSongFavorited(second));

        activity.findViewById(R.id.button).performClick();
        // Exiting clears the radio and leaves the play button showing the play icon.
        assertEquals(null, CurrentQueueManager.INSTANCE.getRadio());
        assertEquals(R.drawable.play, shadowOf(((ImageView) activity.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.song_list).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button).getVisibility());
        assertNotNull(second);
        assertNotEquals(first.getID(), second.getID());
    }
}
