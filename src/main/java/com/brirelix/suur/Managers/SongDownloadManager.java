/*
 * Caches songs as local files, downloading them one at a time in the order they are requested.
 * downloadSong appends to the shared songs list, and the song at index 0 is the one in progress.
 * Every way a download can end removes that song and calls continueDownload, which starts the next
 * one. A song gets its URL from the caller, from songUrls if it was queued with one, or else from
 * the ApiManager song lookup. Files are named by song ID inside the directory that getDirectory
 * picks, and deleteSongWithId and clearCache remove files from that same directory.
 */
package com.brirelix.suur.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the easy download of songs to store locally on the App Cache folder
 */
public enum SongDownloadManager {
    /**
     * The single enum constant gives the whole app one shared queue and URL map.
     */
    INSTANCE;

    public static final String LOG_TAG = "SongDownloadManager";
    private static String TAG = SongDownloadManager.class.getSimpleName();

    /**
     * Queue of pending songs, with the current download at index 0; a song stays here until its
     * download finishes or fails.
     */
    private ArrayList<Song> songs;
    /**
     * URLs given for songs that had to wait behind another download, keyed by song ID; each entry
     * is used and removed when its song reaches the head of the queue.
     */
    private Map<Integer, String> songUrls;

    SongDownloadManager() {
        songs = new ArrayList<Song>();
        songUrls = new HashMap<Integer, String>();
    }

    /**
     * Start a caching of a new song or it queues it if there is another
     * caching in progress.
     * @param song
     * @param url
     */
    public void downloadSong(Song song, String url) {
        // A song already queued or in progress, as judged by Song.equals, is ignored, and the URL
        // passed with it is dropped.
        if (songs.contains(song)) {
            return;
        }

        songs.add(song);

        // A size of 1 after the add means nothing else was running, so this song starts now;
        // otherwise it waits until continueDownload reaches it.
        if (songs.size() == 1) {
            // first one
            if (url == null) {
                // With no URL, continueDownload looks up the source for the head of the queue,
                // which is this song.
                this.continueDownload();
            }
            else this.downloadUrl(url, song, true);
        }
        else {
            // A waiting song with a null URL is later looked up through the API instead.
            if (url != null) this.songUrls.put(song.getID(), url);
        }
    }

    /**
     * Continue the next caching (if there is one available)
     */
    private void continueDownload() {
        // An empty queue ends the chain of downloads.
        if (songs.size() == 0) {
            return;
        }

        final Song song = songs.get(0);

        // A stored URL is downloaded with showMessage false, so failures for songs that waited in
        // the queue show no dialog.
        if (songUrls.containsKey(song.getID())){
            downloadUrl(songUrls.get(song.getID()), song, false);
            songUrls.remove(song.getID());
            return;
        }

        // The static main activity supplies the context for both the API request and the alert
        // dialogs.
        final Context context = MainTabbedActivity.mainActivity;
        ApiManager.getSharedManager().getSongWithId(context, song.getID(), new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject jsonObject, String errorMessage) {
                try {
                    if (jsonObject != null) {
                        // The server can flag a song as having no source; the user is told, the
                        // song is marked uncached, and the queue moves on.
                        if (!StringUtil.isNullOrEmpty(jsonObject, "has_no_soundcloud_source") && jsonObject.getBoolean("has_no_soundcloud_source")) {
                            // no SoundCloud track
                            new AlertDialog.Builder(context)
                                    .setTitle("No Source Found for '" + song.getTitle() + "'")
                                    .setMessage("")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .create()
                                    .show();

                            Playlist.songUncached(song);
                            SongDownloadManager.this.songs.remove(song);
                            SongDownloadManager.this.continueDownload();
                        } else {
                            // A missing or empty soundCloudTracks list is handled the same way as
                            // a flagged song.
                            if (StringUtil.isNullOrEmpty(jsonObject, "soundCloudTracks")) {
                                new AlertDialog.Builder(context)
                                        .setTitle("No Source Found for '" + song.getTitle() + "'")
                                        .setMessage("")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .create()
                                        .show();

                                Playlist.songUncached(song);
                                SongDownloadManager.this.songs.remove(song);
                                SongDownloadManager.this.continueDownload();
                            } else {
                                // Only the first track source is used. Its id is stored on the
                                // song as trackSourceId, which SuurApi.getAlternativeSongUrl needs
                                // to build its URL.
                                JSONObject trackSource = jsonObject.getJSONArray("soundCloudTracks").getJSONObject(0);

                                if (!StringUtil.isNullOrEmpty(trackSource, "id")) {
                                    song.setTrackSourceId(trackSource.getInt("id"));
                                }

                                String trackUrl = trackSource.getString("trackUrl");

                                if (!StringUtil.isNullOrEmpty(trackUrl)) {
                                    // The user's SoundCloud key is appended as a query parameter,
                                    // so "…/stream" becomes "…/stream?client_id=" followed by the
                                    // key.
                                    trackUrl += "?client_id=" + UserManager.INSTANCE.getSoundCloudKey();
                                    downloadUrl(trackUrl, song, false);
                                } else {
                                    Playlist.songUncached(song);
                                    SongDownloadManager.this.songs.remove(song);
                                    SongDownloadManager.this.continueDownload();
                                }
                            }
                        }
                    } else {
                        // A null response body counts as a failed lookup: the song is marked
                        // uncached and skipped.
                        Playlist.songUncached(song);
                        SongDownloadManager.this.songs.remove(song);
                        SongDownloadManager.this.continueDownload();
                    }
                } catch (JSONException e) {
                    // A key missing from the response, such as trackUrl, throws here and is
                    // handled like a song with no source.
                    Log.e(LOG_TAG, "Couldn't parse meeting response", e);
                    Playlist.songUncached(song);
                    SongDownloadManager.this.songs.remove(song);
                    SongDownloadManager.this.continueDownload();
                }
            }
        });
    }

    /**
     * (Async) Download the file from the specified url and store it locally if needed
     * @param url
     * @param song
     * @param showMessage - if false, the download doesn't show a message for failures
     */
    private void downloadUrl(String url, final Song song, final boolean showMessage) {

        // getFile also creates the cache directory if it does not exist yet.
        final File target = SongDownloadManager.getFile(song.getID());

        // Any existing file for this ID counts as cached and needs no network request.
        if (target.exists()) {
            // already downloaded, we notify it was cached and we resume
            Playlist.songCached(song);

            songs.remove(song);
            // This call is synchronous, so a run of songs that are already cached is worked
            // through by recursion before this method returns.
            this.continueDownload();
        }
        else {
            AQuery aq = new AQuery(MainTabbedActivity.mainActivity);
            // AQuery writes the download to target and calls back when it is done; a null file in
            // the callback means the download failed.
            aq.download(url, target, new AjaxCallback<File>() {
                @Override
                public void callback(String url, File file, AjaxStatus status) {
                    if (file == null) {
                        // failed
                        if (showMessage) {
                            new AlertDialog.Builder(MainTabbedActivity.mainActivity)
                                    .setTitle("Failed to cache song '" + song.getTitle() + "'")
                                    .setMessage("Please try again later")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .create()
                                    .show();
                        }
                        Playlist.songUncached(song);
                    }
                    else {
                        // success
                        Playlist.songCached(song);
                    }

                    // The song leaves the queue whether the download succeeded or failed, so the
                    // next song always gets its turn.
                    songs.remove(song);
                    SongDownloadManager.this.continueDownload();
                }
            });
        }
    }

    /**
     * Get the directory where the cached files are stored.
     * @return
     */
    private static File getDirectory() {
        File directory;
        // There are three choices. If external storage is mounted and the app's external files
        // directory exists, the cache is its .cache folder. If storage is mounted but that
        // directory is absent, the cache is Suur/.cache under the storage root. If storage is not
        // mounted, the cache is .cache in internal storage.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage is available
            if (MainTabbedActivity.mainActivity.getExternalFilesDir(null).exists()) {
                String path = MainTabbedActivity.mainActivity.getExternalFilesDir(null).getAbsolutePath() + File.separator + ".cache";

                directory = new File(path);
                if (!directory.exists()) {
                    // The .noMedia marker is written only when the directory is first created.
                    directory.mkdirs();

                    File noMediaFile = new File(path + "/.noMedia");
                    try {
                        noMediaFile.createNewFile();
                    } catch (IOException e) {
                        // If the marker cannot be created, the error is only logged and the
                        // directory is still returned.
                        Log.d(TAG, "IO exception" + e.getMessage());
                    }
                }
            }
            else {
                directory = new File(Environment.getExternalStorageDirectory() + "/Suur/.cache");
                if (!directory.exists()) {
                    directory.mkdirs();

                    File noMediaFile = new File(Environment.getExternalStorageDirectory() + "/Suur/.cache/.noMedia");
                    try {
                        noMediaFile.createNewFile();
                    } catch (IOException e) {
                        Log.d(TAG, "IO exception" + e.getMessage());
                    }
                }
            }

        } else {
            String path = MainTabbedActivity.mainActivity.getFilesDir().getAbsolutePath() + File.separator + ".cache";

            directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();

                File noMediaFile = new File(path + "/.noMedia");
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    Log.d(TAG, "IO exception" + e.getMessage());
                }
            }
        }

        return directory;
    }

    /**
     * Get the file associated with the song. This file might not exist
     * @param songId
     * @return
     */
    public static File getFile(int songId) {
        File dir = getDirectory();
        // For example, songId 42 gives the file 42.dat inside the cache directory; the file may or
        // may not exist.
        return new File(dir, File.separator + songId + ".dat");
    }

    /**
     * Delete the cached version of the song from the device
     * @param song
     */
    public void deleteSong(Song song) {
        this.deleteSongWithId(song.getID());
    }

    /**
     * Delete the cached version of the song from the device (for a particular song id)
     * @param songId
     */
    public void deleteSongWithId(int songId) {
        File file = SongDownloadManager.getFile(songId);
        // This only removes the file. A song that is still queued stays in the queue.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Clear the cache of the downloaded files of the app.
     */
    public void clearCache(){

        // Calling getDirectory here may create the directory, and its marker, if it is missing.
        File directory = getDirectory();

        if (directory.exists() && directory.isDirectory()) {
            // Only the direct entries of the directory are deleted, and that includes the .noMedia
            // marker.
            for (File f : directory.listFiles())  {
                f.delete();
            }
        }

    }
}
