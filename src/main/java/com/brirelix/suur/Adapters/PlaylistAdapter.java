package com.brirelix.suur.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.R;

/**
 * Shows every playlist held by PlaylistsManager.INSTANCE and reads that shared list on every call.
 */
public class PlaylistAdapter extends BaseAdapter{
    //layout
    private LayoutInflater songInf;

    public PlaylistAdapter(Context c){
        songInf=LayoutInflater.from(c);
    }

    /**
     * @return number of playlists in its associated PlaylistsManager
     */
    @Override
    public int getCount() {
        return  PlaylistsManager.INSTANCE.getPlaylists().size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Gets the view of a playlist and initializes the item
     * @param i position in the list of playlists
     * @param view reference to view
     * @param viewGroup parent of items
     * @return view of a playlist and initializes the item
     */
    public View getView(int i, View view, ViewGroup viewGroup){
        //map to playlist layout
        RelativeLayout songLay = (RelativeLayout)songInf.inflate
                (R.layout.playlist, viewGroup, false);
        //get name and song count views
        TextView playlistNameView = (TextView)songLay.findViewById(R.id.playlist_name);
        TextView songCountView = (TextView)songLay.findViewById(R.id.playlist_songs_count);
        ImageButton btn=(ImageButton)songLay.findViewById(R.id.btnAction);
        //get playlist using position
        Playlist currPlaylist = PlaylistsManager.INSTANCE.getPlaylists().get(i);

        // The action button carries the row position so its handler can look up the playlist with
        // playlistAtIndex.
        btn.setTag(i);
        //set name and song count strings
        playlistNameView.setText(currPlaylist.getName());
        int songsCount = currPlaylist.getSongsCount();

        // Singular only when the count is exactly 1, so 0 gives "0 songs".
        String songsCountString =  songsCount + " song" + (songsCount == 1 ? "" : "s");
        songCountView.setText(songsCountString);
        //set position as tag
        songLay.setTag(i);
        return songLay;
    }

    public void playlistAdded() {
        notifyDataSetChanged();
    }

    public Playlist playlistAtIndex(int index) {
        return PlaylistsManager.INSTANCE.getPlaylists().get(index);
    }

    public void addPlaylist(Playlist playlist) {
        // Adds to the front of the shared list, which shifts every other playlist's position up by
        // one.
        PlaylistsManager.INSTANCE.getPlaylists().add(0, playlist);
        notifyDataSetChanged();
    }
}
