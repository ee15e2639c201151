/*
 * Holds the player's in-memory state in a single enum instance: the current queue playlist, the
 * favorites playlist, the current song and the active radio item. Both playlists are loaded lazily
 * from Playlist's static loaders on the first getter call. The current song and radio are also
 * written to and restored from SharedPreferences so they survive a restart. Restoring needs
 * MainTabbedActivity.mainActivity; until it is set, those getters return whatever is cached, which
 * is null before anything is set. Favorites changes are pushed to the server through UserManager
 * right after the local change.
 */
package com.brirelix.suur.Managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.StringUtil;

import java.util.ArrayList;

public enum CurrentQueueManager {

    INSTANCE;

    /**
     * Null until getSongsList or getCurrentQueue runs. addSong, deleteSong, indexOfSong,
     * isSongOnQueue and nextSong use the field directly, so one of those getters must have run
     * first.
     */
    private Playlist playlist = null;
    private Playlist favoritePlaylist = null;
    /**
     * When null, getCurrentSong tries to rebuild it from preferences.
     */
    private Song currentSong = null;
    /**
     * A non-null value means radio mode; see playingRadio.
     */
    private ExploreItem radio = null;

    /**
     * Preferences file shared by the current-song and radio keys below.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    public ArrayList<Song> getSongsList() {
        if (playlist == null) {
            playlist = Playlist.getCurrentQueue();
        }

        return playlist.getSongs();
    }

    public Playlist getCurrentQueue() {
        if (playlist == null) {
            playlist = Playlist.getCurrentQueue();
        }

        return playlist;
    }

    public Playlist getFavoritePlaylist() {
        if (favoritePlaylist == null) {
            favoritePlaylist = Playlist.getFavorites();
        }

        return favoritePlaylist;
    }

    public int addSong(Song song) {
        return playlist.addSong(song);
    }

    /**
     * Marks the song locally first, then saves the whole favorites playlist to the server.
     */
    public void addSongToFavorites(Song song) {
        getFavoritePlaylist().songFavorited(song, true);
        UserManager.INSTANCE.savePlaylistOnServer(getFavoritePlaylist());
    }

    public void removeSongFromFavorites(Song song) {
        getFavoritePlaylist().songFavorited(song, false);
        UserManager.INSTANCE.savePlaylistOnServer(getFavoritePlaylist());
    }

    public boolean isSongFavorited(Song song) {
        return getFavoritePlaylist().isSongOnPlaylist(song);
    }

    public void deleteSong(Song song) {
        playlist.deleteSong(song);
    }

    public void deleteSongAtIndex(int index) {
        // index must be within the queue's song list, or get throws.
        playlist.deleteSong(playlist.getSongs().get(index));
    }

    public void songCached(Song song) {
        Playlist.songCached(song);
    }

    public int indexOfSong(Song song) {
        return playlist.songIndex(song);
    }

    public boolean isSongOnQueue(Song song) {
        return playlist.isSongOnPlaylist(song);
    }

    public Song nextSong(Song currentSong) {
        int songIndex = indexOfSong(currentSong);

        // Wraps around to the start. With three songs, indexes 0 and 1 step to 1 and 2, and index
        // 2 (count minus one) is reset to -1 so the next song is index 0.
        if (songIndex == playlist.getSongsCount() - 1) {
            songIndex = -1;
        }

        songIndex += 1;

        // For an empty queue the index ends at 0 with nothing to return, so null comes back.
        if (playlist.getSongs().size() > songIndex) {
            return playlist.getSongs().get(songIndex);
        } else {
            return null;
        }
    }

    public Song getCurrentSong() {
        if (currentSong == null && MainTabbedActivity.mainActivity != null) {
            Song song = getCurrentSong(MainTabbedActivity.mainActivity);
            if (song != null && getCurrentQueue() != null) {
                // Prefers the queue's own Song with the same id over the stored copy, which holds
                // only id, title, artist and artwork.
                Song queueSong = getCurrentQueue().songWithId(song.getID());
                if (queueSong != null) {
                    currentSong = queueSong;
                } else {
                    currentSong = song;
                }
            }
        }
        return currentSong;
    }

    public void setCurrentSong(Song song) {
        currentSong = song;
        // Persisted at once; storeCurrentSong dereferences both context and song, so neither may
        // be null.
        storeCurrentSong(MainTabbedActivity.mainActivity, currentSong);
    }

    public boolean playingRadio() {
        return (getRadio() != null);
    }

    public ExploreItem getRadio() {
        if (radio == null && MainTabbedActivity.mainActivity != null) {
            radio = getRadio(MainTabbedActivity.mainActivity);
        }
        return radio;
    }

    public void setRadio(ExploreItem radioItem) {
        radio = radioItem;
        if (radio == null) {
            // Removing the stored keys as well keeps playingRadio false after a restart.
            clearRadio(MainTabbedActivity.mainActivity);
        } else {
            storeRadio(MainTabbedActivity.mainActivity, radioItem);
        }
    }

    public void setCurrentSong(int index) {
        currentSong = getSongsList().get(index);
        storeCurrentSong(MainTabbedActivity.mainActivity, currentSong);
    }

    public static void storeCurrentSong(Context context, Song song) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A song with id 0 is not stored at all. Empty text fields are skipped, which leaves that
        // key as it was.
        if (song.getID() != 0) {
            editor.putInt("currentSongId", song.getID());
            if (!StringUtil.isNullOrEmpty(song.getTitle())) editor.putString("currentSongName", song.getTitle());
            // The artist is stored under currentSongMovie, and getCurrentSong reads that key back
            // as the artist.
            if (!StringUtil.isNullOrEmpty(song.getArtist())) editor.putString("currentSongMovie", song.getArtist());
            if (!StringUtil.isNullOrEmpty(song.getArtwork())) editor.putString("currentSongArtwork", song.getArtwork());
            editor.commit();
        }
    }

    public static Song getCurrentSong(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is the default for an absent key, so only a positive stored id produces a Song;
        // missing text keys come back as empty strings.
        int songId = settings.getInt("currentSongId", 0);
        Song song = null;
        if (songId > 0) {
            String songName = settings.getString("currentSongName", "");
            String artistName = settings.getString("currentSongMovie", "");
            String artwork = settings.getString("currentSongArtwork", "");
            song = new Song(songId, songName, artistName, artwork);
        }
        return song;
    }

    public static void storeRadio(Context context, ExploreItem radio) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (radio != null) {
            // The radio is identified by its playlist id, stored as a long.
            editor.putLong("radioId", radio.playlistID);
            if (!StringUtil.isNullOrEmpty(radio.playlistName)) editor.putString("radioName", radio.playlistName);
            editor.commit();
        }
    }

    public static void clearRadio(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("radioId");
        editor.remove("radioName");
        editor.commit();
    }

    public static ExploreItem getRadio(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long radioId = settings.getLong("radioId", 0);
        ExploreItem radio = new ExploreItem();
        // A radio exists only for a positive stored id. An empty stored name leaves playlistName
        // at ExploreItem's default.
        if (radioId > 0) {
            String radioName = settings.getString("radioName", "");
            radio.playlistID = radioId;
            if (radioName.length() > 0) {
                radio.playlistName = radioName;
            }
        } else {
            radio = null;
        }
        return radio;
    }

    public void removeAll() {
        // Drops both cached playlists so the next getter reloads them; the current song and radio
        // are kept. mainActivity must be set.
        this.favoritePlaylist = null;
        this.playlist = null;
        MainTabbedActivity.mainActivity.currentQueueCleared();
    }
}
