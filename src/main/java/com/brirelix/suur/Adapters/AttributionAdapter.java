/*
 * Shows the playlists held by PlaylistsManager.INSTANCE as list rows, reading that shared list on
 * every count and row request so it matches the manager's current contents. Each row shows the
 * playlist name and a pluralised song count, and both the row and its action button carry the row
 * position as a tag. addPlaylist puts a new playlist at the front of the shared list and
 * refreshes, while playlistAdded only refreshes after other code has changed the list.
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

import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.R;

public class AttributionAdapter extends BaseAdapter{
    //layout
    private LayoutInflater songInf;

    public AttributionAdapter(Context c){
        songInf=LayoutInflater.from(c);
    }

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

    //map to playlist layout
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

        // Tagging the button with the position lets whoever handles its click map it back to a
        // playlist through playlistAtIndex.
        btn.setTag(i);
        //set name and song count strings
        playlistNameView.setText(currPlaylist.getName());
        int songsCount = currPlaylist.getSongsCount();

        // Pluralises the label: 1 gives "1 song", while 0 or 3 give "0 songs" and "3 songs".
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
        // Inserting at index 0 shifts every existing playlist down one position, so position tags
        // on rows drawn before the refresh no longer match until the list redraws.
        PlaylistsManager.INSTANCE.getPlaylists().add(0, playlist);
        notifyDataSetChanged();
    }
}
