/*
 * Tests the playlist model, the managers and their SQLite storage directly, without going through
 * the screens. Each test starts the app first. It then opens its own SqliteController on the same
 * database to read back what the model wrote, and closes it after the test. Covered are song order
 * and deletion, favourites and cached flags, local and server playlist ids, and the queue's
 * current song and radio kept in the preferences.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brirelix.suur.Database.SqliteController;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StorageTest extends SuurTestCase {
    /**
     * A second connection to the app's database, used only for reading back.
     */
    private SqliteController db;

    @Before
    public void app() throws Exception {
        startApp();
        db = new SqliteController(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.close();
    }

    private static Song song(int id) {
        return new Song(id, "Song " + id, "Movie", "art");
    }

    /**
     * Returns the playlist's song ids in the order the database returns them, so order is part of
     * every comparison.
     */
    private List<Integer> stored(Playlist playlist) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Song song : db.getAllSongsForPlaylist(playlist.id)) ids.add(song.getID());
        return ids;
    }

    @Test
    public void songsAreAddedInsertedReorderedAndDeletedInOrder() throws Exception {
        Playlist one = PlaylistsManager.INSTANCE.addPlaylist("One");
        one.addSong(song(1));
        one.addSong(song(2));
        assertEquals(1, one.addSong(song(2)));   // already there: its index
        assertEquals(List.of(1, 2), stored(one));
        assertEquals(2, db.getPlaylist(one.id).getSongsCount());

        // Inserting 3 at index 1 gives 1,3,2, and moving song 2 to index 2 keeps that order in
        // storage.
        one.insertSong(song(3), 1);
        one.updateSongOrder(one.songWithId(2), 2);
        assertEquals(List.of(1, 3, 2), stored(one));

        Playlist two = PlaylistsManager.INSTANCE.addPlaylist("Two");
        two.addSong(song(1));
        one.deleteSong(one.songWithId(1));
        assertEquals(List.of(3, 2), stored(one));
        assertNotNull(db.getSong(1));   // "Two" still holds it
        // Song 1 is marked cached and given a file. Once its last playlist drops it, both its row
        // and its file are removed.
        Playlist.songCached(two.songWithId(1));
        SongDownloadManager.getFile(1).createNewFile();
        two.deleteSong(two.songWithId(1));
        assertNull(db.getSong(1));
        assertFalse(SongDownloadManager.getFile(1).exists());
        db.deletePlaylist(one);
        assertEquals(List.of(), stored(one));   // its song links go with it
    }

    @Test
    public void favouritesFollowMyFavoritesAndCachedFlagsAreStored() throws Exception {
        Song song = song(5);
        CurrentQueueManager.INSTANCE.getCurrentQueue().addSong(song);
        // Favouriting sets the flag on the object and in the database. It also uses the "My
        // Favorites" playlist, which is the same object in both managers.
        CurrentQueueManager.INSTANCE.addSongToFavorites(song);
        assertTrue(song.getFavorite());
        assertTrue(db.getSong(5).getFavorite());
        assertSame(CurrentQueueManager.INSTANCE.getFavoritePlaylist(), PlaylistsManager.INSTANCE.getPlaylist("My Favorites"));
        assertTrue(CurrentQueueManager.INSTANCE.isSongFavorited(song));
        CurrentQueueManager.INSTANCE.removeSongFromFavorites(song);
        assertFalse(db.getSong(5).getFavorite());
        assertFalse(CurrentQueueManager.INSTANCE.isSongFavorited(song));

        // The cached flag is stored. Uncaching clears it and deletes the song's file.
        Playlist.songCached(song);
        assertTrue(db.getSong(5).getCached());
        SongDownloadManager.getFile(5).createNewFile();
        Playlist.songUncached(song);
        assertFalse(db.getSong(5).getCached());
        assertFalse(SongDownloadManager.getFile(5).exists());
        // The song stays in the queue but is no longer listed among its offline songs.
        assertEquals(List.of(song), CurrentQueueManager.INSTANCE.getCurrentQueue().getSongs());
        assertEquals(0, CurrentQueueManager.INSTANCE.getCurrentQueue().getOfflineSongs().size());
    }

    @Test
    public void localIdsCountUpPastServerIdsAndTheManagerMirrorsThem() throws Exception {
        Playlist first = PlaylistsManager.INSTANCE.addPlaylist("First");
        Playlist second = PlaylistsManager.INSTANCE.addPlaylist("Second");
        // Local ids count up one by one.
        assertEquals(first.id + 1, second.id);
        Playlist.playlistId = 0;   // as after a restart: the counter comes back from the preferences
        // With second at id N, a server playlist with id N makes the next local id N+2, and one
        // with id N+3 makes the one after that N+5.
        new Playlist(new JSONObject("{'id': " + second.id + ", 'name': 'Server', 'is_public': true, 'updated_at': ''}"));
        assertEquals(second.id + 2, new Playlist("Next").id);   // a server id equal to the counter moves it on
        new Playlist(new JSONObject("{'id': " + (second.id + 3) + ", 'name': 'Later', 'is_public': true, 'updated_at': ''}"));
        assertEquals(second.id + 5, new Playlist("After").id);   // and so does one past it

        second.addSong(song(1));
        // Switching to server id 5009 keeps the same object reachable by the new id. Its song
        // links and the updated date are stored under 5009.
        second.updateDateAndId(new JSONObject("{'id': 5009, 'updated_at': '2026-12-01T10:00:00+0000'}"));
        assertSame(second, PlaylistsManager.INSTANCE.getPlaylist(5009));
        assertEquals(List.of(1), stored(second));   // its songs move to the new id
        // New local ids then count from above the adopted server id.
        assertTrue(new Playlist("Newer").id > 5009);
        PlaylistsManager.INSTANCE.deletePlaylist(first);
        assertNull(PlaylistsManager.INSTANCE.getPlaylist(first.id));
        assertSame(second, PlaylistsManager.INSTANCE.getPlaylist(5009));
        assertEquals("2026-12-01T10:00:00+0000", db.getPlaylist(5009).getUpdatedDate());
        app.get().getSupportActionBar().setSelectedNavigationItem(0);   // away from the Playlists tab
        // Both the static removeAll and the manager's removeAll run, and after that the playlist
        // can no longer be found by id.
        Playlist.removeAll();   // as at logout
        PlaylistsManager.INSTANCE.removeAll();
        assertNull(PlaylistsManager.INSTANCE.getPlaylist(5009));
    }

    @Test
    public void queueWrapsAndKeepsItsCurrentSongAndRadioInThePreferences() throws Exception {
        // An empty queue has no next song.
        assertNull(CurrentQueueManager.INSTANCE.nextSong(song(1)));
        Playlist queue = CurrentQueueManager.INSTANCE.getCurrentQueue();
        queue.addSong(song(1));
        queue.addSong(song(2));
        // Next wraps from the last song to the first, and a song not in the queue leads to the
        // first.
        assertEquals(2, CurrentQueueManager.INSTANCE.nextSong(queue.songWithId(1)).getID());
        assertEquals(1, CurrentQueueManager.INSTANCE.nextSong(queue.songWithId(2)).getID());
        assertEquals(1, CurrentQueueManager.INSTANCE.nextSong(song(9)).getID());

        CurrentQueueManager.INSTANCE.setCurrentSong(queue.songWithId(2));
        // The current song is read back from the preferences with its id, title and artist.
        Song stored = CurrentQueueManager.getCurrentSong(RuntimeEnvironment.getApplication());
        assertEquals(2, stored.getID());
        assertEquals("Song 2", stored.getTitle());
        assertEquals("Movie", stored.getArtist());
        // A song with id 0 does not replace the stored current song.
        CurrentQueueManager.INSTANCE.setCurrentSong(new Song(0, "none", "", ""));
        assertEquals(2, CurrentQueueManager.getCurrentSong(RuntimeEnvironment.getApplication()).getID());

        ExploreItem radio = new ExploreItem();
        radio.playlistID = 401;
        radio.playlistName = "Open Road Radio";
        CurrentQueueManager.INSTANCE.setRadio(radio);
        assertEquals("Open Road Radio", CurrentQueueManager.getRadio(RuntimeEnvironment.getApplication()).playlistName);
        // Setting the radio to null clears it from the preferences and turns playingRadio off.
        CurrentQueueManager.INSTANCE.setRadio(null);
        assertNull(CurrentQueueManager.getRadio(RuntimeEnvironment.getApplication()));
        assertFalse(CurrentQueueManager.INSTANCE.playingRadio());
    }
}
