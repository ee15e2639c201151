/*
 * Caches the user's playlists from Playlist.getAllPlaylists, plus a parallel list of their ids
 * used to find a playlist by id. Both lists are built together on the first getPlaylists call and
 * must stay aligned index for index, so add and delete change both at the same position. Lookups
 * by the queue's id or by the name "Current Queue" return CurrentQueueManager's queue instead.
 * Deleting a playlist removes its songs and its database row locally, and asks the server to
 * delete it too when an auth key is stored and the playlist has an updated date.
 */
package com.brirelix.suur.Managers;

import android.util.Log;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public enum PlaylistsManager  {

    INSTANCE;

    /**
     * Parallel to playlistIds: the id at index i belongs to the playlist at index i.
     */
    private ArrayList<Playlist> playlists;
    private ArrayList<Integer> playlistIds;

    public ArrayList<Playlist> getPlaylists() {
        if (playlists == null) {
            playlists = Playlist.getAllPlaylists();
            playlistIds = new ArrayList<Integer>();

            for (int i = 0; i < playlists.size(); i++) {
                Playlist playlist = playlists.get(i);
                playlistIds.add(playlist.id);
            }
        }
        return playlists;
    }

    public Playlist getPlaylist(int playlistId) {
        Playlist playlist = null;

        // The queue is checked first, so an id equal to the queue's never reaches the cached
        // lists.
        if (playlistId == CurrentQueueManager.INSTANCE.getCurrentQueue().id){
            playlist = CurrentQueueManager.INSTANCE.getCurrentQueue();
        } else {
            // playlistIds is built only inside getPlaylists, so that call must run before contains
            // is used.
            if (playlistIds == null) {
                getPlaylists();
            }

            if (playlistIds.contains(playlistId)) {
                // indexOf on the id list gives the matching index in playlists because both stay
                // aligned; with duplicate ids the first one wins.
                playlist = getPlaylists().get(playlistIds.indexOf(playlistId));
            }
        }

        return playlist;
    }

    public Playlist getPlaylist(String playlistName) {
        Playlist playlist = null;

        // playlistName must be non-null. Any other name returns the first cached playlist whose
        // name matches exactly, or null.
        if (playlistName.equals("Current Queue")) {
            playlist = CurrentQueueManager.INSTANCE.getCurrentQueue();
        } else {
            if (playlistIds == null) {
                getPlaylists();
            }

            for (Playlist filterPlaylist : getPlaylists()) {
                if (filterPlaylist.getName().equals(playlistName)) {
                    return filterPlaylist;
                }
            }
        }

        return playlist;
    }

    public Playlist addPlaylist(String playlistName) {
        Playlist playlist = new Playlist(playlistName);
        playlist.createOnDb();
        // Inserted at the front of both lists in the same step to keep them aligned; getPlaylists
        // runs first so playlistIds exists.
        getPlaylists().add(0, playlist);
        playlistIds.add(0, playlist.id);
        return playlist;
    }

    public Playlist addPlaylist(JSONObject playlistJson) {
        Playlist playlist = new Playlist(playlistJson);
        playlist.createOnDb();
        getPlaylists().add(0, playlist);
        playlistIds.add(0, playlist.id);
        return playlist;
    }

    public void deletePlaylist(Playlist playlist) {
        // Iterates over a copy, since deleteSong may change the list being read.
        ArrayList<Song> auxSongs = new ArrayList<Song>(playlist.getSongs());

        for (Song song : auxSongs) {
            playlist.deleteSong(song);
        }

        // The index is found before removal so the id at that position can be removed too.
        // remove(int) on playlistIds removes by position, not by value.
        int index = getPlaylists().indexOf(playlist);
        if (index != -1) {
            getPlaylists().remove(playlist);
            playlistIds.remove(index);
        }

        playlist.deleteOnDb();

        // The local delete has already happened by now, and a failed server delete is only logged.
        if (! StringUtil.isNullOrEmpty(UserManager.INSTANCE.getAuth_key(MainTabbedActivity.mainActivity))) {
            if (! StringUtil.isNullOrEmpty(playlist.getUpdatedDate())) {
                ApiManager.getSharedManager().deletePlaylist(MainTabbedActivity.mainActivity, playlist.id, new ApiManager.ResponseListener() {
                    @Override
                    public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                        if (!success) {
                            Log.d("PlaylistManager", error);
                        }
                    }
                });
            }
        }
    }

    public void deletePlaylistAtIndex(int index) {
        Playlist playlist = getPlaylists().get(index);
        deletePlaylist(playlist);
    }

    public ArrayList<Playlist> getPlaylistsToAdd(Song song) {
        ArrayList<Playlist> playlistsToAdd = new ArrayList<Playlist>();

        for (Playlist playlist : getPlaylists()) {
            if (! playlist.isSongOnPlaylist(song)) {
                playlistsToAdd.add(playlist);
            }
        }

        return playlistsToAdd;
    }

    public void updatePlaylistCount(Playlist playlist, int count) {
        // Goes through getPlaylist(int), so the queue's count can be set too; unknown ids are
        // ignored.
        Playlist listedPlaylist = getPlaylist(playlist.id);

        if (listedPlaylist != null) {
            listedPlaylist.setSongsCount(count);
        }
    }

    public void updatePlaylistId(int oldId, int newId) {
        // Only the id list changes, not the Playlist object. Afterwards newId finds the playlist
        // at oldId's old position, and oldId no longer matches. getPlaylists must have run first.
        if (playlistIds.indexOf(oldId) != -1) {
            playlistIds.set(playlistIds.indexOf(oldId), newId);
        }
    }

    /**
     * Clears both lists; getPlaylists() rebuilds both on next use.
     */
    public void removeAll() {
        this.playlists = null;
        this.playlistIds = null;
        // Tells the main activity after both lists are dropped; mainActivity must be set.
        MainTabbedActivity.mainActivity.playlistAdded();
    }
}
