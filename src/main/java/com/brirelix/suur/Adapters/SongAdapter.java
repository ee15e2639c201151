/*
 * Lists songs as rows with title, artist and an action button, taking them from a fixed list when
 * one is given and otherwise from a playlist's songs. With addHeader set, a related-songs header
 * occupies row 0 and every song row moves down one, though tags still hold the song index without
 * that offset. The currentQueue and userPlaylist flags, checked in that order, choose which icon
 * the button shows; without either, the icon shows whether the song is already on playlist.
 */
package com.brirelix.suur.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.R;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {
    //song list and layout
    private ArrayList<Song> songs;
    private Playlist playlist;
    private LayoutInflater songInf;
    public boolean currentQueue;
    public boolean userPlaylist;
    public boolean addHeader;
    public SongAdapter(Context c, ArrayList<Song> theSongs){
        songs=theSongs;
        songInf=LayoutInflater.from(c);
    }

    public SongAdapter(Context c, Playlist playlist){
        this.playlist =playlist;
        songInf=LayoutInflater.from(c);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Example: 5 songs with addHeader set give 6 rows.
     */
    public int getCount(){
        int count = getSongs().size();
        if (addHeader) {
            count++;
        }
        return count;
    }
    public Object getItem(int arg0) {return null;}
    public long getItemId(int arg0) {return 0;}

    //map to song layout
    public View getView(int i, View view, ViewGroup viewGroup){
        int listPos = i;
        RelativeLayout songLay;
        if (addHeader) {
            if (listPos == 0) { //related songs header
                songLay = (RelativeLayout)songInf.inflate
                        (R.layout.related_songs_header, viewGroup, false);
                // The header row returns early, untagged and without a button.
                return songLay;
            }
            // Turns the row position into a song index: row 3 with a header becomes song 2.
            listPos--;
        }
        //map to song layout
        songLay = (RelativeLayout)songInf.inflate
                (R.layout.song, viewGroup, false);
        //get title and artist views
        TextView songView = (TextView)songLay.findViewById(R.id.song_title);
        TextView artistView = (TextView)songLay.findViewById(R.id.song_artist);
        ImageButton btn=(ImageButton)songLay.findViewById(R.id.btnAction);
        //get song using position
        Song currSong = getSongs().get(listPos);

        // Queue mode shows favourite state, user playlists show cache state, and the fallback asks
        // playlist about membership, so playlist must be set whenever both flags are false.
        if(currentQueue) {
            if(currSong.getFavorite())
                btn.setImageResource(R.drawable.favorite_bright_selected);
            else
                btn.setImageResource(R.drawable.favorite_bright_unselected);
        }
        else if (userPlaylist) {
            if (currSong.getCached()) {
                btn.setImageResource(R.drawable.cached_song);
            }
            else {
                btn.setImageResource(R.drawable.uncached_song);
            }
        }
        else if(playlist.isSongOnPlaylist(currSong))
            btn.setImageResource(R.drawable.added_playlist);
        else
            btn.setImageResource(R.drawable.add_playlist);
        // Both tags hold the song index, not the row position, so they can index getSongs
        // directly.
        btn.setTag(listPos);
        //get title and artist strings
        songView.setText(currSong.getTitle());
        artistView.setText(currSong.getArtist());
        //set position as tag
        songLay.setTag(listPos);
        return songLay;
    }

    /**
     * A non-null list takes precedence over playlist; passing null switches rows back to the
     * playlist's songs.
     */
    public void updateSongsList(ArrayList<Song> updatedSongs) {
        songs = updatedSongs;
        this.notifyDataSetChanged();
    }

    public void songAdded() {
        notifyDataSetChanged();
    }

    private ArrayList<Song> getSongs() {
        return songs != null ? songs : playlist.getSongs();
    }

}
