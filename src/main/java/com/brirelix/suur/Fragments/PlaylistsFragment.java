/*
 * Every change goes through PlaylistsManager.INSTANCE and is followed by refeshPlaylists, which
 * has the adapter redraw. Since the adapter is made in onCreateView, refeshPlaylists does nothing
 * before a view exists. The row handlers find their playlist by the index stored as the clicked
 * view's tag, so tags must match the adapter's order. onResume refreshes too. Creating a playlist
 * also saves it on the server through UserManager, while deleting here goes only through
 * PlaylistsManager.
 */
package com.brirelix.suur.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brirelix.suur.Activities.ExplorePlaylistActivity;
import com.brirelix.suur.Adapters.PlaylistAdapter;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.R;

/**
 * The Playlists tab: the user's playlists, a button to add one, and per row a way to delete it.
 */
public class PlaylistsFragment extends Fragment {
    private PlaylistAdapter playlistAdt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        // A new adapter is made with each view, so a recreated view does not reuse the old one.
        playlistAdt = new PlaylistAdapter(getActivity());
        ((ListView) view.findViewById(R.id.playlists_list)).setAdapter(playlistAdt);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // songs added or removed on another screen change the counts shown
        refeshPlaylists();
    }

    public void playlistPicked(View view) {
        // The tag holds the row's position as text; a view without a tag throws here.
        Playlist playlist = playlistAdt.playlistAtIndex(Integer.parseInt(view.getTag().toString()));
        Intent intent = new Intent(getActivity(), ExplorePlaylistActivity.class);
        intent.putExtra("playlist", playlist);
        startActivity(intent);
    }

    public void actionButtonClicked(View view) {
        // final so the Delete handler can use it. The same index names the playlist in the title
        // and is the one deleted.
        final int index = Integer.parseInt(view.getTag().toString());
        new AlertDialog.Builder(getActivity())
                .setTitle("Delete " + playlistAdt.playlistAtIndex(index).getName() + "?")
                .setCancelable(true)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by position, so a position must mean the same playlist in the
                        // adapter and in PlaylistsManager.
                        PlaylistsManager.INSTANCE.deletePlaylistAtIndex(index);
                        refeshPlaylists();
                    }
                })
                .create()
                .show();
    }

    public void addPlaylistButtonClicked() {
        final EditText nameText = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle("New playlist")
                .setView(nameText)
                .setCancelable(true)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so one made only of spaces counts as empty and
                        // nothing is created.
                        String name = nameText.getText().toString().trim();
                        if (!name.isEmpty()) {
                            // The playlist is created locally first, and the returned object is
                            // what gets saved on the server.
                            Playlist playlist = PlaylistsManager.INSTANCE.addPlaylist(name);
                            UserManager.INSTANCE.savePlaylistOnServer(playlist);
                            refeshPlaylists();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * playlistAdded is called for every change, deletions included, to redraw. It is skipped while
     * no adapter exists yet.
     */
    public void refeshPlaylists() {
        if (playlistAdt != null) {
            playlistAdt.playlistAdded();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
