/*
 * Works in two asynchronous steps. onCreate asks ApiManager for the song's details, and only if
 * they list a video is the player view initialized. The player's success callback then loads that
 * video and records the play with UserManager. videoId carries state between the two steps and is
 * set before initialize so the callback can read it. With no video, or JSON that can't be read, a
 * non-cancelable dialog closes the screen.
 */
package com.brirelix.suur.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.DeveloperKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the video of the song in its "song" extra; with the "fallback" extra it was opened because
 * the song has no audio source.
 */
public class YouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    private YouTubePlayerView playerView;
    private Song song;
    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = new YouTubePlayerView(this);
        setContentView(playerView);

        // The song extra is required: it is read without a null check here and in both callbacks.
        song = getIntent().getParcelableExtra("song");
        if (getIntent().getBooleanExtra("fallback", false)) {
            Toast.makeText(this, "No audio found for " + song.getTitle() + ", playing its video", Toast.LENGTH_LONG).show();
        }

        ApiManager.getSharedManager().getSongWithId(this, song.getID(), new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                // A null json turns into no videos, so a failed request takes the same dialog path
                // as an empty list.
                JSONArray videos = json != null ? json.optJSONArray("youTubeVideos") : null;
                try {
                    if (videos != null && videos.length() > 0) {
                        // Takes the first listed video. A first entry without videoId throws, and
                        // the catch sends it to the dialog.
                        videoId = videos.getJSONObject(0).getString("videoId");
                        playerView.initialize(DeveloperKey.DEVELOPER_KEY, YouTubeActivity.this);
                        // Returning skips the dialog; both falling out of the if and the catch
                        // reach it.
                        return;
                    }
                } catch (JSONException ignored) {
                }
                // Because the dialog is not cancelable, its OK button is the only way out, and it
                // finishes the activity.
                new AlertDialog.Builder(YouTubeActivity.this)
                        .setTitle("No video found for " + song.getTitle())
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own video, so loading it again and counting a second play
        // are skipped.
        if (!wasRestored) {
            player.loadVideo(videoId);
            UserManager.INSTANCE.songPlayed(song, "play", true);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // The screen stays open with an empty player; nothing is retried.
        Toast.makeText(this, "Couldn't play the video", Toast.LENGTH_LONG).show();
    }
}
