/*
 * Keeps the user's session as a single enum instance and mirrors each field into the private
 * SharedPreferences file, using the main activity as the context for writes. Setters write through
 * at once, and getters load from preferences only when the in-memory field is null. After a
 * returning user logs in, a playlist sync runs as a callback chain. It fetches the server's
 * playlist list, merges it by name into PlaylistsManager, queues the playlists that are still
 * empty, then fetches songs for the head of that queue one at a time until the queue drains and
 * the progress dialog closes. Every request is held in playlistQuery, and each new request cancels
 * the one before, so the chain must stay strictly sequential.
 */
package com.brirelix.suur.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.AQuery;
import com.brirelix.suur.Activities.LoginActivity;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.StringUtil;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum UserManager {
    INSTANCE;

    public static final String PREFS_NAME = "MyPrefsFile";
    private static String TAG = UserManager.class.getSimpleName();

    /**
     * Null means not yet loaded. Once loaded from preferences, a missing key reads back as an
     * empty string, not null.
     */
    private String auth_key;
    private String email;
    private int userId;
    private int facebookId;
    private boolean isEditor;
    private boolean tutorialShown;
    private boolean facebookAccessDenied;
    private DateTime stopMusicAt;
    private boolean alarmTime;
    /**
     * Queue of playlists still lacking songs during a sync. The chain treats index 0 as the
     * playlist whose songs are being fetched and removes it when that fetch ends.
     */
    private ArrayList<Playlist> playlistsToUpdate;
    /**
     * Handle of the latest playlist request. Starting another request cancels this one, so two
     * fetches cannot run side by side through it.
     */
    private AQuery playlistQuery;
    private boolean cachedState;
    private boolean showDownloadOption;
    private boolean downloadCacheMessageShown;
    private boolean wrongSongMessageShown;
    private boolean youtubeFallback;
    private String soundCloudKey;

    /**
     * Null removes the preference instead of storing it, so a later getAuth_key reload yields an
     * empty string.
     */
    public void setAuth_key(String auth_key) {
        this.auth_key = auth_key;
        if (auth_key == null) {
            clearKey(MainTabbedActivity.mainActivity, "auth_key");
        } else {
            storeKey(MainTabbedActivity.mainActivity, auth_key, "auth_key");
        }
    }

    public void setEmail(String email) {
        this.email = email;
        if (email == null) {
            clearKey(MainTabbedActivity.mainActivity, "email");
        } else {
            storeKey(MainTabbedActivity.mainActivity, email, "email");
        }
    }

    /**
     * Zero stands for "no user" and removes the key. getKey returns 0 for a missing integer, so
     * setUserId(0) followed by a reload still gives 0.
     */
    public void setUserId(int userId) {
        this.userId = userId;
        if (this.userId == 0) {
            clearKey(MainTabbedActivity.mainActivity, "userId");
        } else {
            storeKey(MainTabbedActivity.mainActivity, userId, "userId");
        }
    }

    public void setFacebookId(int facebookId) {
        this.facebookId = facebookId;
        if (this.facebookId == 0) {
            clearKey(MainTabbedActivity.mainActivity, "facebookId");
        } else {
            storeKey(MainTabbedActivity.mainActivity, this.facebookId, "facebookId");
        }
    }

    /**
     * Stored even when false. A boolean has no absent state here, and a missing key would read
     * back as false anyway.
     */
    public void setIsEditor(boolean isEditor) {
        this.isEditor = isEditor;
        storeKey(MainTabbedActivity.mainActivity, this.isEditor, "isEditor");
    }

    public boolean getIsEditor() {
        return isEditor;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * On the first call, or after the key was cleared, this reloads the auth key, user id and
     * editor flag together from preferences. Callers that need userId or isEditor restored should
     * call this first. The result is an empty string rather than null when no key was ever stored.
     */
    public String getAuth_key(Context context) {
        if (auth_key == null) {
            auth_key = (String) getKey(context, "String", "auth_key");
            userId = (int) getKey(context, "Integer", "userId");
            isEditor = (boolean) getKey(context, "Boolean", "isEditor");
        }
        return auth_key;
    }

    public String getEmail() {
        if (email == null) {
            email = (String) getKey(MainTabbedActivity.mainActivity, "String", "email");
        }
        return email;
    }

    public void loadUserInfo() {

    }

    /**
     * Only an existing user triggers the sync. The dialog is shown right after the task starts,
     * and the chain's callbacks later hide it.
     */
    public void userLoggedIn(JSONObject user, Boolean existingUser) {
        updateUserInfo(user);
        if (existingUser) {
            // The sync dialog is closed later, by createNextPlaylist, or by updateUserPlaylists
            // when the list is empty or does not arrive.
            new SyncPlaylistTask().execute("");
            MainTabbedActivity.mainActivity.showDialog("Syncing your playlists", "Please wait...");
        }
    }

    /**
     * Only fields present and non-empty in the response are applied, so a partial user object does
     * not wipe stored values. Fields are applied in order, and a JSONException stops the ones
     * after the failing field.
     */
    public void updateUserInfo(JSONObject user) {
        try {
            if (!StringUtil.isNullOrEmpty(user, "auth_key")) setAuth_key(user.getString("auth_key"));
            if (!StringUtil.isNullOrEmpty(user, "email")) setEmail(user.getString("email"));
            if (!StringUtil.isNullOrEmpty(user, "id")) setUserId(user.getInt("id"));
            if (!StringUtil.isNullOrEmpty(user, "isEditor")) setIsEditor(user.getBoolean("isEditor"));
            if (!StringUtil.isNullOrEmpty(user, "facebook_id")) setFacebookId(user.getInt("facebook_id"));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't parse meeting response", e);
        }
    }

    /**
     * First step of the login sync. A non-empty list continues the chain. An empty list finishes
     * it and refreshes the UI. A parse error or failed request closes the dialog without
     * refreshing.
     */
    private void updateUserPlaylists() {
        if (playlistQuery != null) playlistQuery.ajaxCancel();
        playlistQuery = ApiManager.getSharedManager().getUserPLaylists(MainTabbedActivity.mainActivity, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject response, String error) {
                if (success && response != null) {
                    try {
                        JSONArray playlistList = response.getJSONArray("array");
                        if (playlistList.length() > 0) {
                            createUserPlaylists(playlistList);
                        } else {
                            MainTabbedActivity.mainActivity.hideDialog();
                            MainTabbedActivity.mainActivity.playlistAdded();
                            MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Couldn't parse meeting response", e);
                        MainTabbedActivity.mainActivity.hideDialog();
                    }
                } else {
                    MainTabbedActivity.mainActivity.hideDialog();
                }
            }
        });
    }

    /**
     * Silent variant with no dialog, no UI refresh and no action on failure. Example: with 3 local
     * playlists, a server list of 4 gives 3 + 1 < 4, which is false, so nothing happens. A list of
     * 5 triggers the merge.
     */
    public void checkUserPlaylists() {
        if (playlistQuery != null) playlistQuery.ajaxCancel();
        playlistQuery = ApiManager.getSharedManager().getUserPLaylists(MainTabbedActivity.mainActivity, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject response, String error) {
                if (success && response != null) {
                    try {
                        JSONArray playlistList = response.getJSONArray("array");
                        if (playlistList.length() > 0) {
                            // Only resync when the server has more than one playlist beyond the local count
                            if (PlaylistsManager.INSTANCE.getPlaylists().size() + 1 < playlistList.length()) {
                                createUserPlaylists(playlistList);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Couldn't parse meeting response", e);
                    }
                }
            }
        });
    }

    /**
     * Starts a fresh queue on every call, dropping whatever an earlier sync left in it.
     */
    private void createUserPlaylists(JSONArray playlistList) {
        playlistsToUpdate = new ArrayList<Playlist>();
        try {
            for (int i = 0; i < playlistList.length(); i++) {
                JSONObject userPlaylist = playlistList.getJSONObject(i);
                // Playlists are matched by name. A new one is added from the JSON, and an existing
                // one is overwritten only when it has no songs, so local songs are never replaced.
                Playlist playlist = PlaylistsManager.INSTANCE.getPlaylist(userPlaylist.getString("name"));
                if (playlist == null) {
                    playlist = PlaylistsManager.INSTANCE.addPlaylist(userPlaylist);
                } else if (playlist.getSongs().size() == 0) {
                    playlist.update(userPlaylist);
                }
                // Only playlists that are still empty after the merge need their songs fetched.
                // Example: a local playlist A with 5 songs is skipped, while a new playlist B with
                // no songs is queued.
                if (playlist.getSongs().size() == 0) playlistsToUpdate.add(playlist);
            }
        } catch (JSONException e) {
            // A parse error stops the loop, but the playlists queued so far are still processed
            // below.
            Log.e(TAG, "Couldn't parse meeting response", e);
        }

        // Called even when the queue is empty, so the dialog is closed and the UI refreshed in
        // every case.
        createNextPlaylist();
    }

    /**
     * Loop step of the chain. It depends on createUserPlaylists having built playlistsToUpdate
     * first.
     */
    private void createNextPlaylist() {
        if (playlistsToUpdate.size() == 0) {
            MainTabbedActivity.mainActivity.hideDialog();
            MainTabbedActivity.mainActivity.playlistAdded();
            MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
        } else {
            getSongsForPlaylist(playlistsToUpdate.get(0));
        }
    }

    /**
     * Each outcome that removes the queue head also calls createNextPlaylist, which advances the
     * chain one playlist per response.
     */
    public void getSongsForPlaylist(final Playlist playlist) {
        if (playlistQuery != null) playlistQuery.ajaxCancel();
        playlistQuery = ApiManager.getSharedManager().getUserPLaylistSongs(MainTabbedActivity.mainActivity, playlist.id, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject response, String error) {
                if (success && response != null) {
                    try {
                        // The chain moves on when a successful response contains "array", empty
                        // or not; a failed request, or a response without it, counts as empty.
                        if (response.has("array")) {
                            JSONArray songs = response.getJSONArray("array");
                            if (songs.length() > 0) {
                                addSongToPlaylist(playlist, songs);
                            } else {
                                playlistsToUpdate.remove(0);
                                createNextPlaylist();
                            }
                        } else {
                            playlistsToUpdate.remove(0);
                            createNextPlaylist();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Couldn't parse meeting response", e);
                    }
                } else {
                    playlistsToUpdate.remove(0);
                    createNextPlaylist();
                }
            }
        });
    }

    /**
     * A song entry that fails to parse is logged and skipped, and the remaining songs are still
     * added.
     */
    private void addSongToPlaylist(Playlist playlist, JSONArray songList) {
        for (int i = 0; i < songList.length(); i++) {
            try {
                Song song = new Song(songList.getJSONObject(i));
                playlist.addSong(song);
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't parse meeting response", e);
            }
        }

        // The count passed is the length of the response array, parsed or not.
        PlaylistsManager.INSTANCE.updatePlaylistCount(playlist, songList.length());

        Log.d(TAG, "Playlist created:" + playlist.getName());
        // Removes the head because this playlist came from index 0 of the queue via
        // createNextPlaylist.
        playlistsToUpdate.remove(0);
        createNextPlaylist();
    }

    /**
     * Clears the stored credentials first, then empties playlists, the current queue and the
     * download cache.
     */
    public void logout() {
        clearUserInfo();
        Playlist.removeAll();
        PlaylistsManager.INSTANCE.removeAll();
        CurrentQueueManager.INSTANCE.removeAll();
        SongDownloadManager.INSTANCE.clearCache();
    }

    /**
     * Each setter call also removes or rewrites the matching preference key, so the logout
     * persists across restarts.
     */
    public void clearUserInfo() {
        setAuth_key(null);
        setEmail(null);
        setUserId(0);
        setIsEditor(false);
        setFacebookId(0);
    }

    /**
     * Loaded only while the field is null. Once an empty key has been cached as "", preferences
     * are not read again.
     */
    public String getSoundCloudKey() {
        if (soundCloudKey == null) {
            soundCloudKey = (String) getKey(MainTabbedActivity.mainActivity, "String", "soundCloudKey");
        }
        return soundCloudKey;
    }

    /**
     * Null or empty is cached as "" and the preference is removed.
     */
    public void setSoundCloudKey(String soundCloudKey) {
        if (StringUtil.isNullOrEmpty(soundCloudKey)) {
            this.soundCloudKey = "";
            clearKey(MainTabbedActivity.mainActivity, "soundCloudKey");
        } else {
            this.soundCloudKey = soundCloudKey;
            storeKey(MainTabbedActivity.mainActivity, soundCloudKey, "soundCloudKey");
        }
    }

    /**
     * Values of any other type write nothing, though the commit still runs. commit() writes
     * synchronously on the calling thread.
     */
    public static void storeKey(Context context, Object value, String name) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(name, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        }
        editor.commit();
    }

    public static void clearKey(Context context, String name) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        editor.commit();
    }

    /**
     * className must be "Integer", "String" or "Boolean". Missing keys give 0, "" or false. Any
     * other className returns null.
     */
    public static Object getKey(Context context, String className, String name) {
        Object savedObject = null;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (className.equals("Integer") == true) {
            savedObject = settings.getInt(name, 0);
        } else if (className.equals("String") == true) {
            savedObject = settings.getString(name, "");
        } else if (className.equals("Boolean") == true) {
            savedObject = settings.getBoolean(name, false);
        }
        return savedObject;
    }


    /**
     * Without an account, the user is offered sign-up instead of a save. With an account, the
     * saved playlist takes its date and id from the server response.
     */
    public void savePlaylistOnServer(final Playlist playlist) {
        // The getAuth_key result can be checked with isEmpty() because a missing key loads as ""
        // rather than null.
        if (getAuth_key(MainTabbedActivity.mainActivity).isEmpty()) {
            // The current queue never prompts for an account, so adding songs to the queue does
            // not ask the user to sign up.
            if (playlist.id != CurrentQueueManager.INSTANCE.getCurrentQueue().id) {
                new AlertDialog.Builder(MainTabbedActivity.mainActivity)
                        .setTitle("Create an account?")
                        .setMessage("An account will help keep your songs and playlists saved.")
                        .setCancelable(true)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showLogin();
                                        AnalyticsManager.INSTANCE.trackEvent("Create prompt", "Create", "");
                                    }
                                }).setNegativeButton("Later",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AnalyticsManager.INSTANCE.trackEvent("Create prompt", "Later", "");
                            }
                        }).create().show();
            }
        } else {
            ApiManager.getSharedManager().saveUserPlaylist(MainTabbedActivity.mainActivity, playlist, new ApiManager.ResponseListener() {
                @Override
                public void responseReceived(Boolean success, String url, JSONObject response, String error) {
                    if (success && response != null) {
                        playlist.updateDateAndId(response);
                    }
                }
            });
        }
    }

    public void showLogin() {
        Intent myIntent = new Intent(MainTabbedActivity.mainActivity, LoginActivity.class);
        MainTabbedActivity.mainActivity.startActivity(myIntent);
    }

    /**
     * Every state is reported to the server. Only the "play" state is sent to analytics, labeled
     * radio or playlist from the current queue. A null song does nothing.
     */
    public void songPlayed(Song song, String state, boolean isVideo) {
        if (song != null) {
            ApiManager.getSharedManager().songPlayed(MainTabbedActivity.mainActivity, song, state, isVideo, null);
            if (state.equals("play")) {
                AnalyticsManager.INSTANCE.trackEvent("Playing song", song.getTitle(), CurrentQueueManager.INSTANCE.playingRadio() ? "radio" : "playlist");
            }
        }
    }

    /**
     * Goes through getAuth_key, so it loads the stored key from preferences before testing it.
     */
    public boolean isLoggedIn(Context context) {
        return !StringUtil.isNullOrEmpty(UserManager.INSTANCE.getAuth_key(context));
    }

    /**
     * The string argument is ignored. The background step only starts the playlist request, and
     * its result arrives through the response listener.
     */
    private class SyncPlaylistTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... sUrl) {
            updateUserPlaylists();
            return 0L;
        }
    }
}
