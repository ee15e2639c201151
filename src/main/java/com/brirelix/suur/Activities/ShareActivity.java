/*
 * Builds one line of text from the first extra present, checked in the order song, explore item,
 * playlist, and hands it to the system share chooser. It then finishes at once and never sets a
 * layout of its own. A shareToken turns an explore item's link into a user playlist link. With
 * none of the three extras, the text instead points to the app's store page, built from the
 * package name.
 */
package com.brirelix.suur.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;

/**
 * Shares a song, an explore item or a user playlist, or invites a friend to the app, through the
 * system's share chooser. The links take the form that MainTabbedActivity.handleUrl opens.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Song song = intent.getParcelableExtra("songItem");
        ExploreItem exploreItem = intent.getParcelableExtra("exploreItem");
        Playlist playlist = intent.getParcelableExtra("playlistItem");
        String shareToken = intent.getStringExtra("shareToken");
        String webBase = SuurApi.getWebBase(this);
        String text;

        if (song != null) {
            text = "Listen to " + song.getTitle() + " on Suur: " + webBase + "?songId=" + song.getID();
        } else if (exploreItem != null) {
            String query;
            // A token means the item is a user's shared playlist, so the link carries both values.
            // For example, id 5 and token t0k give ?userPlaylistId=5&shareToken=t0k.
            if (shareToken != null) {
                query = "?userPlaylistId=" + exploreItem.playlistID + "&shareToken=" + shareToken;
            } else if ("movie".equals(exploreItem.playlistType)) {
                query = "?playlistId=" + exploreItem.playlistID + "&type=movie";
            } else {
                query = "?playlistId=" + exploreItem.playlistID;
            }
            text = "Listen to " + exploreItem.playlistName + " on Suur: " + webBase + query;
        } else if (playlist != null) {
            text = "Listen to my playlist " + playlist.getName() + " on Suur: " + webBase + "?userPlaylistId="
                    + playlist.id + "&shareToken=" + shareToken;
        } else {
            text = "Listen to music with me on Suur: http://play.google.com/store/apps/details?id=" + getPackageName();
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        // The chooser runs as its own activity, so finishing here does not cancel the share.
        finish();
    }
}
