/*
 * Shows a song list in one of two modes: a read-only explore item whose songs are fetched from its
 * detail URL into a local list, or a user's own playlist that is kept in step with the server.
 * When opened from a link, it checks the query parameters in a fixed order and either hands the
 * action to the main tabbed activity and finishes, or fetches item info and then builds the view.
 * The mode is set by whether songsList is non-null, and most action methods branch on that. In
 * explore mode the playlist field holds the current queue, so add actions go there. In user mode,
 * a logged-in user's playlist is saved, fetched or merged with server changes when it loads.
 */
package com.brirelix.suur.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.brirelix.suur.Adapters.SongAdapter;
import com.brirelix.suur.Managers.AnalyticsManager;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.R;
import com.brirelix.suur.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExplorePlaylistActivity extends ActionBarActivity {

    /**
     * Used as the log tag for JSON parse errors in the callbacks below.
     */
    private static String TAG = SearchResultsActivity.class.getSimpleName();
    private ListView listView;
    /**
     * Non-null means explore mode. It comes from an intent extra or is built from an info response
     * when a link opens this screen.
     */
    private ExploreItem exploreItem;
    /**
     * In user mode this is the user's playlist as returned by PlaylistsManager. In explore mode
     * loadView replaces it with the current queue, so queue and save actions target the queue.
     */
    private Playlist playlist;
    /**
     * Created only in explore mode, so a null check on it is the mode test used by songPicked,
     * actionButtonClicked, queueAllClicked, playAllClicked and createPlaylistClicked.
     */
    private ArrayList<Song> songsList;
    /**
     * Stays null until onCreateOptionsMenu runs, which may happen before or after loadView, so
     * each use checks for null first.
     */
    private MenuItem addSongButton;
    /**
     * Taken from a link's query, or read from server playlist info, and passed to ShareActivity
     * when present.
     */
    private String shareToken;
    private SongAdapter songAdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_playlist);

        listView = (ListView) findViewById(R.id.listView2);

        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.explore_header, null, false);
        // The header takes list position 0, which is why the long-click handler subtracts the
        // header count before indexing songs.
        listView.addHeaderView(view);

        Intent intent = getIntent();
        intent.getAction();

        // A non-null URI means the screen was opened from a link rather than by another activity.
        final Uri data = intent.getData();
        if(data!=null){
            // The main activity is reached through a static reference. If it is null, the app is
            // started and the URI is retried through handleUrl after 200 ms. If the reference is
            // still null at that point, the URI is dropped and this screen closes anyway.
            if (MainTabbedActivity.mainActivity == null) {
                Intent i = new Intent(ExplorePlaylistActivity.this, MainTabbedActivity.class);
                startActivity(i);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        if (MainTabbedActivity.mainActivity != null) {
                            MainTabbedActivity.mainActivity.handleUrl(data);
                        }
                        finish();
                    }
                }, 200);
            } else {

                // Only the first non-empty parameter in this order is acted on: songId,
                // playlistId, userPlaylistId, url, startPlaying, radioId, and otherwise the whole
                // URI. For example, a link with both songId=5 and playlistId=7 only plays song 5.
                if (!StringUtil.isNullOrEmpty(data.getQueryParameter("songId"))) {
                    boolean video = false;
                    String songId = data.getQueryParameter("songId");
                    // Only type=video switches playback to video. Any other type value, or none,
                    // plays the audio version.
                    if (!StringUtil.isNullOrEmpty(data.getQueryParameter("type")) && data.getQueryParameter("type").equals("video")) {
                        video = true;
                    }
                    MainTabbedActivity.mainActivity.playSongWithSongId(songId, video);
                    finish();
                } else if (!StringUtil.isNullOrEmpty(data.getQueryParameter("playlistId"))) {
                    String playlistId = data.getQueryParameter("playlistId");
                    // type=movie selects the movie info endpoint. Both branches leave playlist
                    // null, so the loadView call in the callback enters explore mode. On failure
                    // or null JSON, no adapter is ever set.
                    if (!StringUtil.isNullOrEmpty(data.getQueryParameter("type")) && data.getQueryParameter("type").equals("movie")) {
                        ApiManager.getSharedManager().getMovieInfo(ExplorePlaylistActivity.this, playlistId, new ApiManager.ResponseListener() {
                            @Override
                            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                                if (success) {
                                    if (json != null) {
                                        //parse data
                                        exploreItem = new ExploreItem(json);
                                        loadView();
                                    }
                                }
                            }
                        });

                    } else {
                        ApiManager.getSharedManager().getPlaylistInfo(ExplorePlaylistActivity.this, playlistId, new ApiManager.ResponseListener() {
                            @Override
                            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                                if (success) {
                                    if (json != null) {
                                        //parse data
                                        exploreItem = new ExploreItem(json);
                                        loadView();
                                    }
                                }
                            }
                        });
                    }

                } else if (!StringUtil.isNullOrEmpty(data.getQueryParameter("userPlaylistId"))) {
                    String userPlaylistId = data.getQueryParameter("userPlaylistId");
                    // The token may be null if the link has none. It is reused by the Share menu
                    // action.
                    shareToken = data.getQueryParameter("shareToken");

                    ApiManager.getSharedManager().getUserPlaylistInfo(this, userPlaylistId, shareToken, new ApiManager.ResponseListener() {
                        @Override
                        public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                            if (success) {
                                if (json != null) {
                                    //parse data
                                    exploreItem = new ExploreItem(json);
                                    loadView();
                                }
                            }
                        }
                    });
                } else if (!StringUtil.isNullOrEmpty(data.getQueryParameter("url"))) {
                    MainTabbedActivity.mainActivity.openUrl(data.getQueryParameter("url"));
                    finish();
                } else if (!StringUtil.isNullOrEmpty(data.getQueryParameter("startPlaying"))) {
                    if(!MainTabbedActivity.mainActivity.isPlaying()){
                        MainTabbedActivity.mainActivity.playButtonClicked(null);
                    }
                    finish();
                } else if (!StringUtil.isNullOrEmpty(data.getQueryParameter("radioId"))) {
                    ExploreItem radioInfo = new ExploreItem();
                    // Integer.valueOf throws NumberFormatException if radioId is not numeric.
                    radioInfo.playlistID = Integer.valueOf(data.getQueryParameter("radioId"));
                    radioInfo.playlistName = data.getQueryParameter("radioName");
                    MainTabbedActivity.mainActivity.startRadio(radioInfo);
                    finish();
                } else {
                    MainTabbedActivity.mainActivity.openUrl(data.toString());
                    finish();
                }
            }
        }
        else {

            // A "playlist" extra selects user mode, and the header button becomes a Share control.
            // Otherwise the "exploreItem" extra is used, and it may also be null.
            playlist = intent.getParcelableExtra("playlist");
            if (playlist == null) {
                exploreItem = intent.getParcelableExtra("exploreItem");
            }
            else {
                TextView textView = (TextView) view.findViewById(R.id.txtView3);
                textView.setText("Share Playlist");
                ImageButton imageButton = (ImageButton) view.findViewById(R.id.btnCreate);
                imageButton.setImageResource(R.drawable.share);
            }
            // Called synchronously here. With neither extra present, loadView sets an empty
            // explore adapter and returns early.
            loadView();
        }
    }

    private void loadView() {
        // AQuery loads image URLs into the header imageView. It is bound to the main activity's
        // context, not to this one.
        AQuery aq = new AQuery(MainTabbedActivity.mainActivity);

        if (playlist == null) {
            songsList = new ArrayList<Song>();
            // Explore mode: songs go into the local songsList, and the current queue stands in as
            // the target of add, queue and save actions.
            playlist = CurrentQueueManager.INSTANCE.getCurrentQueue();
            songAdt = new SongAdapter(this, songsList);
            songAdt.setPlaylist(playlist);
            listView.setAdapter(songAdt);

            // Returning here skips the request, the button title and the long-click listener, so
            // the list stays empty and cannot be long-pressed.
            if (exploreItem == null) {
                return;
            }

            aq.id(findViewById(R.id.imageView)).image(exploreItem.imageUrl());
            getSupportActionBar().setTitle(exploreItem.playlistName);

            // Parses any non-null JSON, appends each entry of "array" in server order, and
            // refreshes the adapter once after the loop.
            ApiManager.getSharedManager().makeApiCall(this, exploreItem.detailURLString, null, "GET", new ApiManager.ResponseListener() {
                @Override
                public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                    if (json != null) {
                        try {
                            JSONArray results = json.getJSONArray("array");
                            if (results != null && results.length() > 0) {

                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject jsonObject = results.getJSONObject(i);
                                    Song song = new Song(jsonObject);
                                    songsList.add(song);
                                }

                                songAdt.songAdded();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Couldn't parse meeting response", e);
                        }
                    }
                }
            }, false);
            if (addSongButton != null) {
                addSongButton.setVisible(false);
            }
        }
        else {
            // Swaps the passed object for the instance PlaylistsManager returns for the same id,
            // so edits land on that instance.
            playlist = PlaylistsManager.INSTANCE.getPlaylist(playlist.id);
            // The receiver is registered only in user mode. It refreshes the list when a
            // "playlist-updated" broadcast names this playlist's id.
            LocalBroadcastManager.getInstance(ExplorePlaylistActivity.this).registerReceiver(mMessageReceiver,
                    new IntentFilter("playlist-updated"));

            songAdt = new SongAdapter(this, playlist);
            songAdt.userPlaylist = true;
            listView.setAdapter(songAdt);

            getSupportActionBar().setTitle(playlist.getName());
            ArrayList<Song> songs = playlist.getSongs();

            // With no songs, the header image stays unset and the adapter is not refreshed.
            if(songs.size()>0) {
                songAdt.songAdded();
                Song song = songs.get(0);
                aq.id(findViewById(R.id.imageView)).image(song.getArtwork());
            }

            if(addSongButton!=null) {
                addSongButton.setVisible(true);
            }

            // Syncs only when an auth key exists. With no updated date, the playlist is saved to
            // the server off the main thread. If it has no songs, they are fetched without a date.
            // Otherwise the server is asked whether it has changed.
            if(!StringUtil.isNullOrEmpty(UserManager.INSTANCE.getAuth_key(this))){
                if (StringUtil.isNullOrEmpty(playlist.getUpdatedDate())){
                    new SyncPlaylistTask().execute("");
                }
                else if(playlist.getSongs().size()==0){
                    fetchPlaylistSongsFromServer(null);
                }
                else{
                    checkIfPlaylistUpdated();
                }
            }
        }

        if(addSongButton!=null) {
            // Sets the same title as onCreateOptionsMenu, so the result is correct whichever of
            // the two runs last.
            addSongButton.setTitle(exploreItem!=null ? "Share" : "Add Songs");
        }

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                                           long id) {

                // In user mode the menu offers Delete, Share and Add To Playlist. Explore items
                // drop Delete, so each onClick maps `which` by its own array's order.
                final CharSequence[] items = new CharSequence[3];
                items[0] = "Delete";
                items[1] = "Share";
                items[2] = "Add To Playlist";

                final CharSequence[] exploreItems = new CharSequence[2];
                exploreItems[0] = "Share";
                exploreItems[1] = "Add To Playlist";

                AlertDialog.Builder builder = new AlertDialog.Builder(ExplorePlaylistActivity.this);

                Song song = null;
                // the header is the list's first row, so songs start after it
                pos -= listView.getHeaderViewsCount();

                // A long press on the header gives pos -1. It fails this check, so no dialog is
                // shown, but the event is still consumed.
                if(pos >= 0 && pos < getSongs().size()){
                    song = getSongs().get(pos);
                }

                if(song!=null) {
                    final Song pressedSong = song;

                    // The menu choice uses exploreItem, not songsList. In the no-extra case both
                    // are set, so either test picks the same menu.
                    if (exploreItem != null) {

                        builder.setItems(exploreItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    startShareActivity(pressedSong);
                                } else {
                                    addToPlaylistClicked(pressedSong);
                                }
                            }
                        });
                    } else {

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Deletes locally, saves the whole playlist to the server,
                                    // then redraws the list.
                                    playlist.deleteSong(pressedSong);
                                    savePlaylistOnServer();
                                    songAdt.songAdded();
                                } else if (which == 1) {
                                    startShareActivity(pressedSong);
                                } else {
                                    addToPlaylistClicked(pressedSong);
                                }
                            }
                        });
                    }

                    builder.setCancelable(true);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
    }

    public void addToPlaylistClicked(final Song song) {
        // The names list is built in the same order as playlists, so the dialog index `which`
        // selects the matching playlist.
        final ArrayList<Playlist> playlists = PlaylistsManager.INSTANCE.getPlaylistsToAdd(song);
        ArrayList<String> playlistNames = new ArrayList<String>();
        for (Playlist playlist : playlists) {
            playlistNames.add(playlist.getName());
        }

        CharSequence[] items = playlistNames.toArray(new CharSequence[playlistNames.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                addSongToPlaylist(playlists.get(which), song);
            }
        });

        builder.setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void addSongToPlaylist(final Playlist playlist, Song song) {
        // The song is added locally before the request. The toast and the main activity's refresh
        // do not wait for the server. A successful response then updates the playlist's date and
        // id.
        playlist.addSong(song);
        ApiManager.getSharedManager().saveSongToPlaylist(ExplorePlaylistActivity.this, song, playlist, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                if (success) {
                    if (json != null) {
                        playlist.updateDateAndId(json);
                    }
                }
            }
        });
        MainTabbedActivity.mainActivity.playlistAdded();
        Toast.makeText(this, "Song added to " + playlist.getName(), Toast.LENGTH_SHORT).show();
    }

    private void startShareActivity(Song song) {
        Intent newActivity = new Intent(this, ShareActivity.class);
        newActivity.putExtra("songItem", song);
        startActivity(newActivity);
    }

    private void savePlaylistOnServer(){
        // Saves whatever the playlist field holds, which in explore mode is the current queue.
        UserManager.INSTANCE.savePlaylistOnServer(playlist);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list on return, for example after songs were added in
        // SearchResultsActivity.
        songsAdded();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(ExplorePlaylistActivity.this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id reads as 0, which matches only a playlist whose id is 0.
            int playlistId = intent.getIntExtra("playlistId", 0);
            if (playlistId == playlist.id) {
                songsAdded();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_explore_playlist, menu);
        // The reference is kept so loadView can later show, hide or retitle the item.
        addSongButton = menu.findItem(R.id.action_add_song);
        addSongButton.setTitle(exploreItem!=null ? "Share" : "Add Songs");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id==R.id.action_close){
            finish();
        }
        else if (id == R.id.action_add_song) {
            // User mode opens search with this playlist so songs can be added to it. Explore mode
            // opens ShareActivity with the item and, if known, its share token.
            if(exploreItem==null) {
                Intent intent = new Intent(getApplicationContext(), SearchResultsActivity.class);
                intent.putExtra("playlist", playlist);
                startActivity(intent);
            }
            else {
                Intent newActivity = new Intent(this, ShareActivity.class);
                newActivity.putExtra("exploreItem", exploreItem);

                if (shareToken != null) {
                    newActivity.putExtra("shareToken", shareToken);
                }
                startActivity(newActivity);
            }
        }

        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The row index is read from the view's tag. It must be a numeric string, or parseInt throws.
     */
    public void songPicked(View view) {
        Playlist currentQueue;
        Playlist mainList;
        if (songsList != null) {
            mainList = playlist;
        }
        else{
            mainList = playlist;
            currentQueue = CurrentQueueManager.INSTANCE.getCurrentQueue();
        }

        Song song;
        // Either way the song is added to the current queue, since in explore mode playlist is the
        // queue. The playlist field is then saved, and the song is played.
        if (songsList != null) {
            song = songsList.get(Integer.parseInt(view.getTag()
                    .toString()));
            playlist.addSong(song);
        }
        else{
            song = playlist.getSongs().get(Integer.parseInt(view.getTag()
                    .toString()));
            CurrentQueueManager.INSTANCE.getCurrentQueue().addSong(song);
        }
        savePlaylistOnServer();
        MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
        MainTabbedActivity.mainActivity.playSong(song);

        songAdt.songAdded();
        Toast.makeText(this, "Playing " + song.getTitle(), Toast.LENGTH_SHORT).show();
    }

    private ArrayList<Song> getSongs(){
        // Gives the list shown in the current mode. Long-click indexing relies on it matching the
        // adapter's rows.
        return songsList!=null ? songsList : playlist.getSongs();
    }

    /**
     * In explore mode the tapped song is appended to the queue and saved. In user mode it is
     * marked cached and downloaded, but only if it is not already cached.
     */
    public void actionButtonClicked(View view){
        if (songsList != null) {
            final Song song = songsList.get(Integer.parseInt(view.getTag()
                    .toString()));
            playlist.addSong(song);
            savePlaylistOnServer();
            Toast.makeText(this, "Added to queue", Toast.LENGTH_SHORT).show();
        }
        else {
            Song song = playlist.getSongs().get(Integer.parseInt(view.getTag()
                    .toString()));

            if(!song.getCached()){
                Playlist.songCached(song);
                SongDownloadManager.INSTANCE.downloadSong(song, null);

                Toast.makeText(this, "Downloading " + song.getTitle(), Toast.LENGTH_SHORT).show();
                AnalyticsManager.INSTANCE.trackEvent("Download song","","");
            }
        }

        MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
        songAdt.songAdded();
    }

    private void songsAdded(){
        // The adapter is null on link launches until the info response arrives, but onResume can
        // run before then.
        if(songAdt!=null){
            songAdt.songAdded();
        }
    }

    public void queueAllClicked(View view) {
        // Copies the songs first, then appends them all to the current queue, which is the target
        // in both modes.
        ArrayList<Song> songs = new ArrayList<Song>();

        if (songsList != null) {
            songs.addAll(songsList);
        }
        else{
            songs.addAll(playlist.getSongs());
        }

        Playlist mainList;
        if (songsList != null) {
            mainList = playlist;
        }
        else{
            mainList = CurrentQueueManager.INSTANCE.getCurrentQueue();
        }

        for(Song song : songs){
            mainList.addSong(song);
        }
        savePlaylistOnServer();
        MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
        songAdt.songAdded();
        Toast.makeText(this, "Songs added to queue", Toast.LENGTH_SHORT).show();
    }

    public void playAllClicked(View view) {
        Playlist mainList;
        if (songsList != null) {
            mainList = playlist;
        }
        else{
            mainList = CurrentQueueManager.INSTANCE.getCurrentQueue();
        }

        // The target queue is cleared before the copy, so Play All replaces the queue instead of
        // appending. For example, with 3 songs the queue becomes those 3 and the first one plays.
        // With none, the queue is left empty and nothing plays.
        mainList.deleteAllSongs();

        ArrayList<Song> songs = new ArrayList<Song>();

        if (songsList != null) {
            songs.addAll(songsList);
        }
        else{
            songs.addAll(playlist.getSongs());
        }
        Song song = songs.size()>0 ? songs.get(0) : null;

        for(Song currentSong : songs){
            mainList.addSong(currentSong);
        }

        savePlaylistOnServer();
        MainTabbedActivity.mainActivity.songAddedToCurrentQueue();

        if(song != null) {
            MainTabbedActivity.mainActivity.playSong(song);

            Toast.makeText(this, "Songs added. Playing " + song.getTitle(), Toast.LENGTH_SHORT).show();
        }
        songAdt.songAdded();
    }

    /**
     * User mode shares the playlist. Explore mode creates a new playlist named after the item,
     * copies every loaded song into it, and saves it to the server.
     */
    public void createPlaylistClicked(View view) {
        if (songsList == null) {
            // Without a token, playlist info is fetched and share_token stored, and then this
            // method calls itself with a null view. The view is not used, and the second pass now
            // has a token, so it opens ShareActivity. If the response has no token, nothing
            // happens.
            if (shareToken == null) {
                // a link opens only with the playlist's share token, which comes with its info
                ApiManager.getSharedManager().getUserPlaylistInfo(this, playlist.id, new ApiManager.ResponseListener() {
                    @Override
                    public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                        try {
                            if (success && json != null && !StringUtil.isNullOrEmpty(json, "share_token")) {
                                shareToken = json.getString("share_token");
                                createPlaylistClicked(null);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "Json exception:" + e.getMessage());
                        }
                    }
                });
                return;
            }
            //should go to share activity
            Intent newActivity = new Intent(this, ShareActivity.class);
            newActivity.putExtra("playlistItem", playlist);
            if (shareToken != null) {
                newActivity.putExtra("shareToken", shareToken);
            }
            startActivity(newActivity);
        }
        else {
            // Uses the songs loaded so far, so tapping before the detail request returns creates
            // an empty playlist.
            Playlist newPlaylist = PlaylistsManager.INSTANCE.addPlaylist(exploreItem.playlistName);
            for(Song song : songsList) {
                newPlaylist.addSong(song);
            }
            UserManager.INSTANCE.savePlaylistOnServer(newPlaylist);
            MainTabbedActivity.mainActivity.playlistAdded();

            Toast.makeText(this, "Playlist created", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs savePlaylistOnServer on a background thread. The string argument and the returned 0 are
     * not used.
     */
    private class SyncPlaylistTask extends AsyncTask<String, Integer, Long> {
        protected Long doInBackground(String... urls) {
            long totalSize = 0;
            savePlaylistOnServer();
            return totalSize;
        }
    }

    /**
     * Applies a server rename locally. It fetches songs only when the server's updated_at differs
     * by hasPlaylistUpdated, and passes that date along so it is stored after the merge.
     */
    private void checkIfPlaylistUpdated(){
        ApiManager.getSharedManager().getUserPlaylistInfo(MainTabbedActivity.mainActivity, playlist.id, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                if(success){
                    if(json!=null){
                        try {
                            if (!StringUtil.isNullOrEmpty(json,"name") && !json.getString("name").equals(playlist.getName())) {
                                playlist.setName(json.getString("name"));
                                playlist.savePlaylist();
                            }

                            if (!StringUtil.isNullOrEmpty(json,"updated_at") && playlist.hasPlaylistUpdated(json.getString("updated_at"))){
                                fetchPlaylistSongsFromServer(json.getString("updated_at"));
                            }

                            // getString throws if share_token is absent. That is caught and
                            // logged, and any rename or fetch above has already been started.
                            shareToken = json.getString("share_token");
                        }
                        catch (JSONException e) {
                            Log.d(TAG, "Json exception:" + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Called with null from the empty-playlist path, so no date is stored then. An empty server
     * array changes nothing, not even the date.
     */
    public void fetchPlaylistSongsFromServer(final String updatedDate){
        ApiManager.getSharedManager().getUserPLaylistSongs(MainTabbedActivity.mainActivity, playlist.id, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                if(success){
                    if(json!=null){
                        try {
                            JSONArray results = json.getJSONArray("array");
                            if(results.length()>0){
                                addSongsToPlaylist(updatedDate, results);
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "Couldn't parse meeting response", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * With no local songs, the server list is appended in order. Otherwise local songs missing on
     * the server are deleted, and if the server has new ids, the local order is rebuilt from the
     * server's positions.
     */
    private void addSongsToPlaylist(String updatedDate, JSONArray results){
        if(playlist.getSongs().size()==0){
            for (int i = 0; i < results.length(); i++) {
                try {
                    Song song = new Song(results.getJSONObject(i));
                    playlist.addSong(song);
                }
                catch (JSONException e) {
                    Log.e(TAG, "Couldn't parse meeting response", e);
                }
            }
        }
        else {
            ArrayList<Song> playlistSongs = new ArrayList<Song>();
            ArrayList<Integer> songIds = new ArrayList<Integer>();


            for (int i = 0; i < results.length(); i++) {
                try {
                    Song song = new Song(results.getJSONObject(i));
                    playlistSongs.add(song);
                    songIds.add(song.getID());
                }
                catch (JSONException e) {
                    Log.e(TAG, "Couldn't parse meeting response", e);
                }
            }

            //check for added/deleted songs
            ArrayList<Integer> oldIds = new ArrayList<Integer>(playlist.getSongIds());
            // Leaves only ids that are local but not on the server. These are the deletions.
            oldIds.removeAll(songIds);
            boolean newSongsAdded = false;

            if (oldIds.size() > 0) {
                //delete songs
                for (Integer songId : oldIds) {
                    playlist.deleteSong(playlist.songWithId(songId));
                }
            }

            // Leaves only server ids not present locally. Any such id triggers the reorder. A
            // change that only reorders or only deletes does not.
            songIds.removeAll(playlist.getSongIds());
            if (songIds.size() > 0) {

                newSongsAdded = true;
            }

            if(newSongsAdded) {
                //new songs added. Might need to update order.
                for(int i=0; i<playlistSongs.size(); i++){
                    Song song = playlistSongs.get(i);
                    if(playlist.songWithId(song.getID()) != null){
                        playlist.updateSongOrder(playlist.songWithId(song.getID()), i);
                    }
                    else {
                        playlist.insertSong(song, i);
                    }
                }
            }

            // The stored song count is set to the server's count and saved only when it differs.
            if(playlistSongs.size() != playlist.getSongsCount()){
                playlist.setSongsCount(playlistSongs.size());
                playlist.savePlaylist();
            }
        }

        if (updatedDate != null) {
            // Storing the server date lets the next check see the playlist as up to date.
            playlist.setUpdatedDate(updatedDate);
            playlist.savePlaylist();
        }
        // The count passed is the size of the server's response. The list and the main activity's
        // playlists are then refreshed.
        PlaylistsManager.INSTANCE.updatePlaylistCount(playlist, results.length());

        songAdt.songAdded();
        MainTabbedActivity.mainActivity.playlistAdded();
    }
}
