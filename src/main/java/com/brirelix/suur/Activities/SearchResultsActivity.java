/*
 * Lets the user find songs and add them to one playlist. Typing shows suggestions through a search
 * adapter; a submitted query, which comes back as a search intent through onNewIntent, or a picked
 * suggestion swaps the list over to the song adapter and fetches matching songs from the server.
 * Tapping a result adds it to the playlist and saves the whole playlist; if that playlist is the
 * current queue the song also plays, otherwise a local "playlist-updated" broadcast carries the
 * playlist id. Closing the search view finishes the screen.
 */
package com.brirelix.suur.Activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.brirelix.suur.Adapters.SearchAdapter;
import com.brirelix.suur.Adapters.SongAdapter;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends ActionBarActivity {

    /**
     * Replaced in onCreate by the manager's instance with the same id, so changes land on the
     * shared object and the identity check against the current queue in songPicked can match.
     */
    private Playlist playlist;
    private SearchView searchView;
    private ListView searchResultsView;
    /**
     * One list view switches between two adapters: searchAdapter for suggestions while typing,
     * songAdt for results after a search.
     */
    private SongAdapter songAdt;
    private SearchAdapter searchAdapter;
    private ArrayList<Song> songsList;
    private static String TAG = SearchResultsActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        playlist = getIntent().getParcelableExtra("playlist");
        // The parcelled copy is a separate object, so only its id is used.
        playlist = PlaylistsManager.INSTANCE.getPlaylist(playlist.id);

        //get a reference to the songs listview
        searchResultsView = (ListView)findViewById(R.id.listView);

        //create and set the adapter
        songsList = new ArrayList<Song>();
        songAdt = new SongAdapter(this, songsList);
        searchAdapter = new SearchAdapter(this);
        songAdt.setPlaylist(playlist);
        // Suggestions come first; results replace them only once a search runs.
        searchResultsView.setAdapter(searchAdapter);

        getSupportActionBar().setTitle("");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            search(query);
        }

    }

    private void search(String query){

        // Switches only when needed, so repeated searches don't reset the list view with the same
        // adapter.
        if(searchResultsView.getAdapter() != songAdt){
            searchResultsView.setAdapter(songAdt);
        }
        getSongList(query);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_results, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Opened expanded so the user can type at once.
        searchView.setIconified(false);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view closes the whole screen; returning false also lets the
                // view run its own close handling.
                SearchResultsActivity.this.finish();
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the search view, which sends the search
                // intent handled in onNewIntent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any change to the text drops earlier results and returns to suggestion mode; an
                // empty box clears the suggestions, otherwise they are refreshed for the new text.
                if (songsList.size() > 0) {
                    songsList.clear();
                    songAdt.updateSongsList(songsList);
                }
                if(searchResultsView.getAdapter() != searchAdapter){
                    searchResultsView.setAdapter(searchAdapter);
                }
                if (newText.isEmpty()) {
                    //call adapter clear
                    searchAdapter.textCleared();
                } else {
                    //call adapter updated
                    searchAdapter.textUpdated(newText);
                }
                return false;
            }

        });
        if (searchView != null) {
            // Links the view to this activity's searchable configuration, which is what routes
            // submitted queries back as search intents.
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }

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
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    public void getSongList(String query) {
        // Each search fills a list of its own, which the adapter shows, empty, until the response
        // arrives; a late response to an earlier search only fills that search's list.
        final ArrayList<Song> songs = songsList = new ArrayList<Song>();
        songAdt.updateSongsList(songsList);
        ApiManager.getSharedManager().search(this, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                if(json != null)
                {
                    try {
                        JSONArray results = json.getJSONArray("array");
                        if(results != null && results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject jsonObject = results.getJSONObject(i);
                                Song song = new Song(jsonObject);
                                songs.add(song);
                            }
                            songAdt.updateSongsList(songsList);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Couldn't parse meeting response", e);
                    }
                }
            }
        }, query, "1");
    }


    public void songPicked(View view){
        // The tag holds the row index; it must parse as an int within the current results list.
        Song songItem = songsList.get(Integer.parseInt(view.getTag().toString()));
        playlist.addSong(songItem);
        // The whole playlist is saved, not only the new song.
        UserManager.INSTANCE.savePlaylistOnServer(playlist);
        // Compares object identity, which holds only because onCreate took the playlist from the
        // manager.
        if(playlist == CurrentQueueManager.INSTANCE.getCurrentQueue()) {
            MainTabbedActivity.mainActivity.songAddedToCurrentQueue();
            MainTabbedActivity.mainActivity.playSong(songItem);
            Toast.makeText(this, "Playing " + songItem.getTitle(), Toast.LENGTH_SHORT).show();
        }
        else{
            Intent updatedIntent = new Intent("playlist-updated");
            updatedIntent.putExtra("playlistId", playlist.id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(updatedIntent);
            Toast.makeText(this, "Song added to playlist", Toast.LENGTH_SHORT).show();
        }
        songAdt.songAdded();
    }

    public void suggestionPicked(View view){
        // Missing "name" throws JSONException, which is logged and ignored; an empty name does
        // nothing.
        JSONObject object = searchAdapter.objectAtIndex(Integer.parseInt(view.getTag().toString()));
        if(object != null) {
            try {
                if(!object.getString("name").isEmpty()) {
                    // Passing false fills the box without submitting, and search is called
                    // directly instead; clearing focus moves focus away from the box.
                    searchView.setQuery(object.getString("name"), false);
                    searchView.clearFocus();
                    search(object.getString("name"));
                }
            } catch (JSONException e) {
                Log.d(TAG, "Json exception");
            }
        }
    }

    public void actionButtonClicked(View view){
        // Unlike songPicked it never plays the song and broadcasts even when the playlist is the
        // current queue.
        Song songItem = songsList.get(Integer.parseInt(view.getTag().toString()));
        playlist.addSong(songItem);
        UserManager.INSTANCE.savePlaylistOnServer(playlist);
        songAdt.songAdded();
        Intent updatedIntent = new Intent("playlist-updated");
        updatedIntent.putExtra("playlistId", playlist.id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updatedIntent);
        Toast.makeText(this, "Song added to playlist", Toast.LENGTH_SHORT).show();
    }
}
