/*
 * Shows the song passed in the launching intent, with its artwork in a list header, and fills the
 * list below it with related songs fetched from the server. The list's adapter is tied to the
 * shared current queue, so picking or adding a related song appends it to that queue, saves the
 * queue to the server and tells the main activity. Click handlers named in the layout and menu let
 * the user close the screen, share the song, switch to video playback, report the song as wrong,
 * add it to one of the playlists offered for it, or, as an editor, open the song's page in the
 * in-app browser. Much of the work goes through the main activity's static reference, so it relies
 * on that activity still existing.
 */
package com.brirelix.suur.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.brirelix.suur.Adapters.SongAdapter;
import com.brirelix.suur.Managers.AnalyticsManager;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.R;
import com.brirelix.suur.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowPlayingActivity extends ActionBarActivity {
    private ListView listView;
    private SongAdapter songAdt;
    private MenuItem shareSongButton;
    /**
     * Related songs in server order; row views carry their index here as a tag, which songPicked
     * and actionButtonClicked parse to find the song.
     */
    private ArrayList<Song> songsList;
    /**
     * The song this screen is about, read from the "song" extra; the share, video, wrong-song,
     * add-to-playlist and header handlers all act on it.
     */
    private Song song;
    private static String TAG = NowPlayingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        
        //get the listview
        listView = (ListView)findViewById(R.id.listView3);
        
        // Inflated without a parent and added before setAdapter is called below, the order older
        // platform versions require for list headers.
        View headerView = getLayoutInflater().inflate(R.layout.nowplaying_header, null, false);
        listView.addHeaderView(headerView);
        
        song = getIntent().getParcelableExtra("song");

        final AQuery aq = new AQuery(MainTabbedActivity.mainActivity);
        
        songsList = new ArrayList<Song>();
        songAdt = new SongAdapter(this, songsList);
        songAdt.addHeader = true;

        // Without the main activity no adapter is attached and no related songs are requested, so
        // the list shows nothing.
        if(MainTabbedActivity.mainActivity != null) {
            songAdt.setPlaylist(CurrentQueueManager.INSTANCE.getCurrentQueue());
            listView.setAdapter(songAdt);
            aq.id(findViewById(R.id.imageView)).image(song.getArtwork());
            //get related items

            ApiManager.getSharedManager().getRelatedItems(this, song.getID(), new ApiManager.ResponseListener() {
                @Override
                public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                    if(json != null)
                    {
                        try {
                            JSONArray results = json.getJSONArray("array");
                            if(results != null && results.length() > 0) {
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject jsonObject = results.getJSONObject(i);
                                    // This local shadows the field, which keeps the song shown in
                                    // the header.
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
            });

        }

        getSupportActionBar().setTitle("Now Playing");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen is counted again.
        AnalyticsManager.INSTANCE.trackScreen("Now playing view");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_now_playing, menu);
        shareSongButton = menu.findItem(R.id.action_share_song);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled;

        int id = item.getItemId();

        if(id == R.id.action_close){
            finish();
            handled = true;
        }
        else {
            // Sharing passes the song under "songItem" and still falls through to the base
            // handler, whose result is returned.
            if(id == R.id.action_share_song){
                Intent intent = new Intent(this, ShareActivity.class);
                intent.putExtra("songItem",song);
                startActivity(intent);
            }
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Finishes this screen before opening the video player for the same song; if the main activity
     * reports it is playing, its play-button handler runs once, with a null view because no button
     * was pressed.
     */
    public void youtubeClicked(View view) {
        finish();
        Intent intent = new Intent(getApplicationContext(), YouTubeActivity.class);
        intent.putExtra("song" , song);
        startActivity(intent);
        if(MainTabbedActivity.mainActivity.isPlaying()) {
            MainTabbedActivity.mainActivity.playButtonClicked(null);
        }
    }

    public void wrongSongClicked(View view) {
        // Not cancelable, so back or an outside tap cannot dismiss it; only OK sends the report,
        // and Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Are you sure this is the wrong song?")
                .setMessage("Your feedback is greatly appreciated.")
                .setCancelable(false)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markAsWrong();

                    }
                })

                .setNegativeButton("Cancel", null)

                .create()
                .show();
    }

    private void markAsWrong() {
        // Only the success flag picks which dialog follows; the reply body and error text are not
        // shown.
        ApiManager.getSharedManager().getAlternativeSong(this,song, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                if (success) {
                    new AlertDialog.Builder(NowPlayingActivity.this)
                            .setTitle("Thanks for your feedback.")
                            .setMessage("We will fix this as soon as possible.")
                            .setCancelable(false)

                            .setNegativeButton("OK", null)

                            .create()
                            .show();

                } else {
                    new AlertDialog.Builder(NowPlayingActivity.this)
                            .setTitle("Something went wrong.")
                            .setMessage("Please try again later.")
                            .setCancelable(false)

                            .setNegativeButton("OK", null)

                            .create().show();
                }
            }
        });
    }

    public void songPicked(View view){
        // Example: a row tagged "2" picks the third related song; the tag must parse as an int
        // within songsList.
        Song songItem = songsList.get(Integer.parseInt(view.getTag().toString()));
        Playlist playlist = CurrentQueueManager.INSTANCE.getCurrentQueue();
        playlist.addSong(songItem);
        // The whole queue is saved, not just the new song, and the main activity is told the queue
        // grew before it plays the song.
        UserManager.INSTANCE.savePlaylistOnServer(playlist);
        MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
        MainTabbedActivity.mainActivity.playSong(songItem);
        songAdt.songAdded();
        Toast.makeText(this, "Playing " + songItem.getTitle(), Toast.LENGTH_SHORT).show();
        AnalyticsManager.INSTANCE.trackEvent("Suggested song", "row", "");
    }

    public void addToPlaylistClicked(View view){

        // Names are added in the same order as this list, so the dialog's item index maps straight
        // onto it.
        final ArrayList<Playlist> playlists = PlaylistsManager.INSTANCE.getPlaylistsToAdd(song);
        ArrayList<String> playlistNames = new ArrayList<String>();
        for(Playlist playlist:playlists){
            playlistNames.add(playlist.getName());
        }
        final CharSequence [] ChoiceList = playlistNames.toArray(new CharSequence[playlistNames.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(ChoiceList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addSongToPlaylist(playlists.get(which));
            }
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    public void addSongToPlaylist(Playlist playlist){
        playlist.addSong(song);
        // With an auth key and a non-empty updated date, only this song is sent and the reply is
        // ignored (null listener); in every other case the whole playlist is saved through the
        // user manager.
        if (!StringUtil.isNullOrEmpty(UserManager.INSTANCE.getAuth_key(this))) {
            if (!StringUtil.isNullOrEmpty(playlist.getUpdatedDate())) {
                ApiManager.getSharedManager().saveSongToPlaylist(this, song, playlist, null);
            } else {
                UserManager.INSTANCE.savePlaylistOnServer(playlist);
            }
        } else {
            UserManager.INSTANCE.savePlaylistOnServer(playlist);
        }
        MainTabbedActivity.mainActivity.playlistAdded();
        Toast.makeText(this, "Song added to " + playlist.getName(), Toast.LENGTH_SHORT).show();
    }

    public void actionButtonClicked(View view){
        Song songItem = songsList.get(Integer.parseInt(view.getTag().toString()));
        Playlist playlist = CurrentQueueManager.INSTANCE.getCurrentQueue();
        playlist.addSong(songItem);
        UserManager.INSTANCE.savePlaylistOnServer(playlist);
        MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
        songAdt.songAdded();
        Toast.makeText(this, "Song added to queue", Toast.LENGTH_SHORT).show();
        AnalyticsManager.INSTANCE.trackEvent("Suggested song", "add", "");
    }

    public void headerClicked(View view) {
        // Editors get a page only for a song with a positive ID; for anyone else, or with no song,
        // the tap does nothing.
        if(UserManager.INSTANCE.getIsEditor() && song != null && song.getID() > 0){
            openUrl("https://www.musicapp.example/admin/secured/home#/entity/song/" + song.getID());
        }
    }

    public void openUrl(String url){
        // Opens in the app's own web view screen, not an outside browser.
        Intent intent = new Intent(this.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
