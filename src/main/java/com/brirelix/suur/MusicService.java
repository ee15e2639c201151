/*
 * Plays songs in the background with one MediaPlayer, either from a playlist or from a radio feed
 * that fetches one song at a time from the API. Playlist steps wrap through the online or the
 * offline song list, chosen by connectivity. An activity binds through MusicBinder and hands over
 * its views with setViews and its playlist with setList. playSong prepares a downloaded file or a
 * fetched stream asynchronously, and onPrepared starts playback, refreshes the notification and
 * media session, and starts a one-second position loop. Media keys, session callbacks,
 * notification buttons and audio-focus changes all lead into the same play, pause, next and
 * previous methods.
 */
package com.brirelix.suur;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the player's prepared, error and completion callbacks and the audio-focus listener
 * itself, so both the player and the focus request call back into this one instance.
 */
public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * One id serves both the pre-Lollipop notification and the MediaStyle notification, so each
     * rebuild replaces the notification on screen instead of adding another.
     */
    private static final int NOTIFY_ID = 1;
    private static String TAG = MusicService.class.getSimpleName();
    /**
     * Set once startPlayer has given the player a data source and begun preparing. getDur,
     * onCompletion and playOrPausePlayer use it to tell a player that has had a song from a new
     * one. Nothing in this class sets it back to false.
     */
    private boolean initialized;
    private boolean audioFocusGranted;

    //media player
    private MediaPlayer player;
    //song list
    private Playlist playlist;
    private ListView songsList;
    private TextView currentTimeTextView;
    private TextView durationTextView;
    private SeekBar seekBar;
    private TextView songTextView;
    private TextView movieTextView;
    private ImageButton playButton;
    private ImageButton favButton;
    private ImageButton prevButton;
    private ImageView artworkImageView;
    private Button exitRadioButton;
    private ExploreItem radio;
    /**
     * Created while the service is constructed on the main thread, so run and the view updates it
     * makes execute on that thread.
     */
    Handler seekHandler = new Handler();
    //binder
    private final IBinder musicBind = new MusicBinder();
    /**
     * Last stream URL taken from the API in playSong, with the client id query parameter appended
     * before it is played and downloaded.
     */
    private String trackUrl;
    //shuffle flag and generator
    private boolean shuffle = false;
    private boolean interrupted = false;
    /**
     * The focus change handled most recently. A later focus gain reads it to choose between
     * resuming after a transient loss and restoring the volume after ducking.
     */
    private int lastKnownAudioFocusState = AudioManager.AUDIOFOCUS_NONE;
    private Random rand;
    private Song song;

    private ProgressDialog prgDialog;
    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY, the broadcast sent when output is about to move to
     * the speaker, for instance when headphones are unplugged. The try/catch covers isPlaying,
     * which throws on a player in an invalid state.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                try {
                    if (player != null && player.isPlaying()) {
                        pausePlayer();
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }

        }
    };
    /**
     * Registered for media-button broadcasts in onCreate and also called directly from the media
     * session's onMediaButtonEvent. Besides media keys it pauses on the noisy-audio action, as
     * mMessageReceiver does.
     */
    private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player != null && player.isPlaying()) {
                    pausePlayer();
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so a single press, which sends a down and an up event,
                // toggles once and not twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            playOrPausePlayer();
                            break;
                        // Stop releases the player and sets it to null. The next play key then
                        // reaches playOrPausePlayer's null branch, which builds a new player
                        // through playSong.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            if (player != null) {
                                if (player.isPlaying()) {
                                    player.stop();
                                }
                                player.release();
                                player = null;
                                buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));

                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            playNext(MainTabbedActivity.mainActivity);

                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            playPrev(MainTabbedActivity.mainActivity);

                            break;
                    }
            }
        }
    };

    // Whether playback should resume when focus is regained after a transient loss.
    private boolean wasPlayingWhenTransientLoss;

    /**
     * One tick of the position loop. seekUpdation posts it again a second later for as long as the
     * player is playing.
     */
    Runnable run = new Runnable() {

        @Override
        public void run() {
            seekUpdation();
        }
    };

    /**
     * Intent actions carried by the notification buttons and handled in handleIntent, where they
     * are compared without regard to case.
     */
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_REWIND = "action_rewind";

    /**
     * Kept as a field, but buildNotification creates a new builder on every call.
     */
    private Notification.Builder builder;
    /**
     * The single media session of the service. initMediaSessions releases any earlier session
     * before making a new one, and buildNotification links the MediaStyle notification to its
     * token.
     */
    private MediaSession m_objMediaSession;
    private MediaSessionManager m_objMediaSessionManager;
    /**
     * An intent that arrived before any playlist or song was known. setViews replays it once with
     * active set and then clears it.
     */
    private Intent musicIntent;

    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
        // The song and station kept by CurrentQueueManager are restored here, so a service started
        // afresh knows what was playing before any activity binds or sets a playlist.
        Song currentSong = CurrentQueueManager.INSTANCE.getCurrentSong();
        if (currentSong != null) {
            song = currentSong;
        }
        radio = CurrentQueueManager.INSTANCE.getRadio();
        //random
        rand = new Random();
        initMusicPlayer();
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Before Lollipop, media keys reach the app through a receiver component registered with
        // AudioManager; from Lollipop on, the MediaSession set up in initMusicPlayer takes them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            audioManager.registerMediaButtonEventReceiver(new ComponentName(this.getPackageName(),
                    "MediaButtonReceiver"));

        // Focus is requested once for the whole life of the service. Every later change arrives in
        // onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusGranted = true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            audioFocusGranted = false;
        }

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mMessageReceiver, filter);

        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        registerReceiver(mMediaReceiver, mediaFilter);

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered and the pending position tick is removed before the
        // player is released, so neither a broadcast nor the loop reaches the released player.
        // Focus is given up last.
        stopForeground(true);
        Log.d(TAG, "service destroyed");
        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mMediaReceiver);
        seekHandler.removeCallbacks(run);
        if (player != null)
            player.release();
        if (m_objMediaSession != null)
            m_objMediaSession.release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    /**
     * Creates a new player and a new media session, and is called wherever player is null. The
     * partial wake lock keeps the CPU running while the player plays with the screen off. The
     * listeners are set on every new player, since each release drops the old one with its
     * listeners.
     */
    public void initMusicPlayer() {
        player = new MediaPlayer();
        initMediaSessions();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);


        //set the output stream to be used
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        //listen to media player during playback
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

    }

    public Song getCurrentSong() {
        return song;
    }

    /**
     * Shows the notification with a Play button for the current song; nothing happens when no song
     * is set.
     */
    public void serviceWillTerminate() {
        if (song != null) {
            buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each client receives the same MusicBinder, whose getService returns this instance.
        return musicBind;
    }

    /**
     * Releasing the player here stops playback when the last client unbinds. The notification
     * switches to Play, and pressing it reaches playOrPausePlayer's null branch, which rebuilds
     * the player. Returning false means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (song != null)
            buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
        return false;
    }

    /**
     * Moves on only after real playback: a source must have been set and the position must be past
     * zero. The finished player is reset before playNext picks and prepares the next song.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        //check if playback has reached the end of a track
        if (initialized && player.getCurrentPosition() > 0) {
            mp.reset();
            playNext(MainTabbedActivity.mainActivity);
        }

    }

    /**
     * Resets the failed player, reports the song to the API for one specific error pair, then
     * hands over to handleNextSong, all only while the main activity exists, because
     * handleNextSong may show a dialog on it. Returning false tells MediaPlayer the error was not
     * handled, which by its contract makes it call onCompletion as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        if (MainTabbedActivity.mainActivity != null) {
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                handleNotFound();
            }
            handleNextSong();
        }
        return false;
    }

    /**
     * Reports the current song as missing to the API; the reply is only logged.
     */
    public void handleNotFound() {
        ApiManager.getSharedManager().songNotFound(getApplicationContext(), song, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String error_msg, JSONObject data, String profile_img_uri) {
                Log.d(TAG, success ? "Success" : "Failed");
            }
        });
    }

    /**
     * Runs once asynchronous preparation finishes. It starts playback, then publishes the song:
     * before Lollipop as a plain ongoing notification with cached art or the launcher icon, from
     * Lollipop on as media-session metadata plus a MediaStyle notification with a Pause button.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // A play event is logged each time a source finishes preparing, including a retry or
        // replay of the same song.
        UserManager.INSTANCE.songPlayed(song, "play", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent notIntent = new Intent(this, MainTabbedActivity.class);
            notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                    notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this);
            String thumbnail = song.getArtwork();
            AQuery aq = new AQuery(this);
            Bitmap preset = aq.getCachedImage(thumbnail);
            Bitmap icon;
            if (preset != null) {
                icon = preset;
            } else {
                icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher);
            }

            builder.setContentIntent(pendInt)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker(song.getArtist())
                    .setLargeIcon(icon)
                    .setOngoing(true)
                    .setContentTitle(song.getTitle())
                    .setContentText(song.getArtist());
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFY_ID, builder.build());
        } else {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
            AQuery aq = new AQuery(MainTabbedActivity.mainActivity);
            // Only art already in AQuery's cache is used here; the launcher icon stands in when
            // there is none.
            String thumbnail = song.getArtwork();
            Bitmap preset = aq.getCachedImage(thumbnail);
            m_objMediaSession.setMetadata(new MediaMetadata.Builder()
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, preset != null ? preset : icon)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, song.getArtist())
                    .putString(MediaMetadata.METADATA_KEY_TITLE, song.getTitle())
                    .build());
            buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE), preset);
            // With no cached art, the image is loaded in the background. When it arrives, the
            // session metadata and the notification are rebuilt with it. AQuery tags the view with
            // the url, so art from an older song does not land on it (ajaxCancel would stop every
            // request of the app, the listen event and the download of this song among them).
            if (preset == null) {
                String imageUrl = song.getArtwork();
                if (!StringUtil.isNullOrEmpty(imageUrl)) {
                    new AQuery(getApplicationContext()).id(artworkImageView).image(imageUrl, true, true, 0, 0,
                            new BitmapAjaxCallback() {
                                @Override
                                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                    if (bm != null) {
                                        m_objMediaSession.setMetadata(new MediaMetadata.Builder()
                                                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bm)
                                                .putString(MediaMetadata.METADATA_KEY_ALBUM, song.getArtist())
                                                .putString(MediaMetadata.METADATA_KEY_TITLE, song.getTitle())
                                                .build());
                                        updateIcon(bm);
                                    }
                                }
                            });
                }
            }
        }
        // The UI then follows the new song: the play button, the seek bar range and the duration
        // label, after which the position loop starts.
        updatePlayButton();
        int endTime = getDur();
        // The views are null until the UI attaches them, as when a notification action plays in a
        // recreated service.
        if (seekBar != null)
            seekBar.setMax(endTime);
        if (durationTextView != null)
            durationTextView.setText(formatTime(endTime));


        seekUpdation();

    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds, the seconds being what remains
     * after whole minutes. Example: 125000 ms is 2 minutes and 125 - 120 = 5 seconds, giving
     * "2:05". Minutes are not folded into hours, so 3725000 ms gives "62:05".
     */
    private static String formatTime(long millis) {
        return String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Rebuilds the notification with new artwork while keeping the button that fits the player's
     * state: Pause while playing, Play otherwise. Nothing happens when the player is null.
     */
    private void updateIcon(Bitmap icon) {
        if (player != null)
            if (player.isPlaying()) {
                buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE), icon);
            } else {
                buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY), icon);
            }
    }

    /**
     * Copies the player position to the seek bar and elapsed-time label and schedules the next
     * tick one second later. A player that is null or not playing ends the loop.
     */
    public void seekUpdation() {
        // One loop at a time: a call takes the place of the tick still waiting.
        seekHandler.removeCallbacks(run);
        try {
            if (player != null && player.isPlaying()) {
                int currentPosition = player.getCurrentPosition();
                if (seekBar != null)
                    seekBar.setProgress(currentPosition);

                if (currentTimeTextView != null)
                    currentTimeTextView.setText(formatTime(currentPosition));
                // Ticks run about a second apart, so roughly ten ticks fall inside this 60 to 70
                // second window and each of them sends the listen event.
                if ((currentPosition >= 60000) && (currentPosition <= 70000)) {
                    UserManager.INSTANCE.songPlayed(song, "listen", false);
                }
                // The update loop reschedules itself only while playing. After a pause it stops,
                // and each resume (onPrepared, playOrPausePlayer, go, focus regained) calls
                // seekUpdation again.
                seekHandler.postDelayed(run, 1000);

            }
        } catch (Exception e) {
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * The playlist that playNext, playPrev, playOrPausePlayer and exitRadio read. playNext and
     * playPrev do nothing while it is null; playOrPausePlayer's first-song pick and exitRadio
     * expect it to be set.
     */
    public void setList(Playlist songs) {
        this.playlist = songs;
    }

    //activity will bind to service
    public class MusicBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Refreshes the bound views from the current state. Unlike setViews it does not check the
     * views for null, so it expects setViews to have run. Title and artist are rewritten only once
     * a source has been set.
     */
    public void updateViews() {
        if (song != null && initialized) {
            songTextView.setText(song.getTitle());
            movieTextView.setText(song.getArtist());
        }

        if (player != null) {
            int endTime = getDur();
            seekBar.setMax(endTime);
            durationTextView.setText(formatTime(endTime));
            updatePlayButton();
        }
    }

    /**
     * Receives the activity's views, which the service keeps and updates from its own callbacks.
     * It fills the labels, shows either the radio layout (artwork, exit and favourite buttons, no
     * list or previous button) or the list layout, wires the seek bar, and last replays an intent
     * that arrived before the views existed.
     */
    public void setViews(TextView songTextView, TextView movieTextView, ImageButton playButton, SeekBar seekBar,
                         ListView songsList, ImageView artworkImageView, Button exitRadioButton,
                         TextView currentTimeTextView, TextView durationTextView, ImageButton prevButton, ImageButton favButton) {
        this.songTextView = songTextView;
        this.movieTextView = movieTextView;
        this.currentTimeTextView = currentTimeTextView;
        this.durationTextView = durationTextView;
        this.playButton = playButton;
        this.seekBar = seekBar;
        this.songsList = songsList;
        this.artworkImageView = artworkImageView;
        this.exitRadioButton = exitRadioButton;
        this.prevButton = prevButton;
        this.favButton = favButton;

        if (song != null) {
            this.songTextView.setText(song.getTitle());
            this.movieTextView.setText(song.getArtist());
        }

        if (radio != null) {
            this.songsList.setVisibility(View.INVISIBLE);
            this.artworkImageView.setVisibility(View.VISIBLE);
            this.exitRadioButton.setVisibility(View.VISIBLE);
            if (song != null) {
                updateImage(song);
                updateFavButton(song);
            }
            this.favButton.setVisibility(View.VISIBLE);
            this.prevButton.setVisibility(View.INVISIBLE);

        } else {
            this.favButton.setVisibility(View.INVISIBLE);
            this.prevButton.setVisibility(View.VISIBLE);
        }

        // Only the user's drags seek. The position loop's setProgress calls report fromUser as
        // false, so they do not seek the player back to where it already is.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                if (player != null && fromUser)
                    player.seekTo(progress);
            }
        });

        // Replayed with active set, so a stored notification button plays the song named in its
        // songId extra. It is cleared so it runs only once.
        if (musicIntent != null) {
            handleIntent(musicIntent, true);
            musicIntent = null;
        }

    }

    /**
     * Adapts playback to audio focus: a permanent loss releases the player, a transient loss
     * pauses and remembers whether it was playing, ducking lowers the volume to a tenth, and a
     * gain undoes whichever loss came last.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                audioFocusGranted = true;
                // resume playback
                if (player == null) initMusicPlayer();
                // Example: LOSS_TRANSIENT arrives during playback, so wasPlayingWhenTransientLoss
                // is true and this branch starts the player again and restarts the position loop.
                // After a permanent LOSS neither case matches and nothing resumes.
                switch (lastKnownAudioFocusState) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (wasPlayingWhenTransientLoss) {
                            player.start();
                            seekUpdation();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        player.setVolume(1.0f, 1.0f);
                        break;
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS:

                audioFocusGranted = false;
                if (player != null) {
                    try {
                        // A permanent loss frees the player. The Play notification lets the user
                        // start again, which rebuilds the player through playOrPausePlayer's null
                        // branch.
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                        player = null;
                        buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
                    } catch (Exception e) {
                        Log.d(TAG, "error:" + e.getMessage());
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                audioFocusGranted = false;
                if (player != null) {
                    try {
                        // isPlaying is read before pausing so the later gain knows whether to
                        // resume. If either call throws, the flag stays false and no resume
                        // happens.
                        wasPlayingWhenTransientLoss = player.isPlaying();
                        player.pause();
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                        wasPlayingWhenTransientLoss = false;
                    }
                } else {
                    wasPlayingWhenTransientLoss = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                audioFocusGranted = false;
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (player != null) player.setVolume(0.1f, 0.1f);
                break;

        }

        // Stored after the switch, so the next change can see which one came before it.
        lastKnownAudioFocusState = focusChange;

        updatePlayButton();

    }

    public final static int progress_bar_type = 0;

    /**
     * Creates one horizontal progress dialog on the main activity the first time, with a range of
     * 0 to 100, and resets it to 0 on every show.
     */
    private void showDialog() {
        if (prgDialog == null) {
            prgDialog = new ProgressDialog(MainTabbedActivity.mainActivity);
            prgDialog.setMessage("Downloading....");
            prgDialog.setTitle("Please Wait..");
            prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prgDialog.setMax(100);
        }
        prgDialog.setProgress(0);
        prgDialog.show();
    }

    //play a song
    public void playSong(Song song) {
        // Makes the song current and starts it. A downloaded file plays at once; with a network
        // the API is then asked for the song's stream source, which may replace the file, supply a
        // stream, or report that there is no audio. Offline, a song without a file only raises an
        // alert. The player is reset, or created after a release, because a new source needs an
        // idle player.
        if (player == null) {
            initMusicPlayer();
        } else {
            player.reset();
        }
        if (songTextView != null)
            songTextView.setText(song.getTitle());
        if (movieTextView != null)
            movieTextView.setText(song.getArtist());

        this.song = song;

        // This copy is what onCreate and buildNotification fall back on when the service has no
        // song of its own.
        CurrentQueueManager.INSTANCE.setCurrentSong(this.song);

        boolean songExists = false;
        File file = SongDownloadManager.getFile(this.song.getID());
        if (file.exists()) {
            songExists = true;
            // getInfo is true when the song is not yet marked cached, so startPlayer reports it to
            // CurrentQueueManager as cached.
            startPlayer(!this.song.getCached(), null);
        }

        if (isNetworkConnected()) {
            final boolean songExistsTemp = songExists;
            ApiManager.getSharedManager().getSongWithId(getApplicationContext(), song.getID(), new ApiManager.ResponseListener() {
                @Override
                public void responseReceived(Boolean success, String error_msg, JSONObject data, String profile_img_uri) {
                    try {
                        // A reply is used when it has no id or when its id matches the song
                        // current now, so a late reply for a song already skipped is dropped.
                        if (data != null && (StringUtil.isNullOrEmpty(data, "id") || MusicService.this.song.getID() == data.getInt("id"))) {
                            if (StringUtil.isNullOrEmpty(data, "has_no_soundcloud_source") == false && data.getBoolean("has_no_soundcloud_source")) {
                                handleNoAudio(songExistsTemp, MusicService.this.song);
                            } else if (StringUtil.isNullOrEmpty(data, "soundCloudTracks")) {
                                handleNoAudio(songExistsTemp, MusicService.this.song);
                            } else {
                                // Only the first entry of soundCloudTracks is used.
                                JSONObject source = data.getJSONArray("soundCloudTracks").getJSONObject(0);
                                trackUrl = source.getString("trackUrl");
                                // With no local file the server's source id is just recorded. With
                                // a local file whose recorded source id differs from the server's,
                                // the file counts as outdated. Example: the file came from source
                                // 10 and the server now names 12, so removeOld is true, deleteSong
                                // runs, and source 12 is streamed and downloaded. With the same id
                                // and a local file nothing more happens and the file keeps
                                // playing.
                                boolean removeOld = false;
                                if (!StringUtil.isNullOrEmpty(source, "id")) {
                                    if (!songExistsTemp) {
                                        MusicService.this.song.setTrackSourceId(source.getInt("id"));
                                    } else if (MusicService.this.song.getTrackSourceId() != source.getInt("id")) {
                                        MusicService.this.song.setTrackSourceId(source.getInt("id"));
                                        removeOld = true;
                                    }
                                }
                                if ((removeOld || !songExistsTemp) && !StringUtil.isNullOrEmpty(trackUrl)) {
                                    trackUrl += "?client_id=" + UserManager.INSTANCE.getSoundCloudKey();
                                    if (removeOld) {
                                        SongDownloadManager.INSTANCE.deleteSong(MusicService.this.song);
                                    }
                                    startPlayer(false, trackUrl);
                                    // Radio songs are streamed but not downloaded.
                                    if(radio == null){
                                        SongDownloadManager.INSTANCE.downloadSong(MusicService.this.song, trackUrl);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Couldn't parse meeting response", e);
                    }
                }
            });
        } else {
            // Offline with no file there is nothing to play, and the player stays reset.
            if (!songExists) {
                new AlertDialog.Builder(MainTabbedActivity.mainActivity)
                        .setTitle("Song not cached.")
                        .setMessage("Either connect to the internet or try playing other cached songs")
                        .setCancelable(true)
                        .setPositiveButton("OK", null)
                        .create().show();
            }
        }
    }

    /**
     * Deals with a song that has no audio source: in the foreground the main activity shows its
     * fallback, in the background the queue moves to the next song. When a local file was playing,
     * Playlist marks the song uncached.
     */
    public void handleNoAudio(boolean songExistsTemp, Song song) {
        if (SuurApplication.isApplicationInForeground()) {
            MainTabbedActivity.mainActivity.showYoutubeAsFallback();
        } else {
            playNext(MainTabbedActivity.mainActivity);
        }

        if (songExistsTemp) {
            Playlist.songUncached(song);
        }
    }

    /**
     * Points the player at the downloaded file if it exists, otherwise at trackUrl, and starts
     * asynchronous preparation, which ends in onPrepared. The file wins whenever both exist; with
     * neither, nothing happens. Only a failing local file brings up the retry dialog, while a
     * failing stream is only logged.
     */
    private void startPlayer(boolean getInfo, String trackUrl) {
        boolean setSource = false;
        try {
            if (getInfo) {
                CurrentQueueManager.INSTANCE.songCached(song);
            }
            File file = SongDownloadManager.getFile(song.getID());
            if (file.exists()) {
                setSource = true;
                // The player is reset before a new source is set, whether it is playing, paused
                // or still preparing, because setDataSource needs a player in the idle state.
                if(player.isPlaying()){
                    player.pause();
                }
                player.reset();
                player.setDataSource(MainTabbedActivity.mainActivity, Uri.fromFile(file));
                player.prepareAsync();
                // Set as soon as preparation starts, before onPrepared has run.
                initialized = true;
                return;
            }
            if (trackUrl != null) {
                if(player.isPlaying()){
                    player.pause();
                }
                player.reset();
                player.setDataSource(MainTabbedActivity.mainActivity, Uri.parse(trackUrl));
                player.prepareAsync();
                initialized = true;
            }

        } catch (IOException e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
            if (setSource) {
                new AlertDialog.Builder(MainTabbedActivity.mainActivity)
                        .setTitle("Failed to play the song")
                        .setMessage("Try again?")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying calls playSong again, which resets the player and
                                // checks the file and the server afresh.
                                playSong(song);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            }
        }


    }

    //gets the current position
    public int getPosn() {
        // Needs a non-null player; callers must check that first.
        return player.getCurrentPosition();
    }

    //gets the total duration of the playing song
    public int getDur() {
        // Returns 0 until a source has been set and while the player is released.
        return (player != null && initialized) ? player.getDuration() : 0;
    }

    //tells whether a song is playing
    public boolean isPng() {
        return player != null && player.isPlaying();
    }

    //pause the current song
    public void pausePlayer() {

        // The notification switches to Play even when the player was already paused.
        if (player != null) {
            if (player.isPlaying())
                player.pause();
            buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));

        }
        updatePlayButton();
    }

    /**
     * reset returns the player to its idle state without releasing it, so player stays non-null
     * and initialized stays true.
     */
    public void stopPlayer() {
        if (player != null)
            player.reset();

        updatePlayButton();
    }

    //play or pause the current song
    public void playOrPausePlayer() {
        // Chooses by the player's state. Null, for example after a permanent focus loss, a stop
        // key or unbinding: the current song is played again. Never given a source: the radio
        // starts, or the first song of the online or offline list plays. Otherwise it toggles
        // between pause and play and switches the notification's button to match.
        if (player == null) {
            if (song != null)
                playSong(song);
        } else if (!initialized) {
            if (song == null) {
                if (radio != null) {
                    fetchNextRadioSong();
                    return;
                } else {
                    if (isNetworkConnected()) {
                        // Expects setList to have run, since the playlist is not checked for null
                        // here.
                        if (!playlist.getSongs().isEmpty()) {
                            song = playlist.getSongs().get(0);
                        }
                    } else {
                        if (!playlist.getOfflineSongs().isEmpty()) {
                            song = playlist.getOfflineSongs().get(0);
                        }
                    }
                }
            }
            if (song != null)
                playSong(song);
        } else {
            if (player.isPlaying()) {
                player.pause();
                buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
            } else {
                try {
                    player.start();
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                    seekUpdation();

                } catch (Exception e) {
                    // A start that throws falls back to playing the song again from scratch.
                    Log.e(TAG, "error:" + e.getMessage());
                    if (song != null)
                        playSong(song);
                }
            }

            updatePlayButton();

        }
    }

    /**
     * Shows Pause while the player plays and Play in every other case, including a released player
     * and an isPlaying call that throws.
     */
    private void updatePlayButton() {
        if (playButton != null) {
            if (player != null) {
                try {
                    playButton.setImageResource(player.isPlaying() ? R.drawable.pause : R.drawable.play);
                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                    playButton.setImageResource(R.drawable.play);
                }
            } else {
                playButton.setImageResource(R.drawable.play);
            }
        }
    }

    /**
     * Shows the filled or the empty favourite icon according to CurrentQueueManager; nothing
     * happens before setViews or without a song.
     */
    private void updateFavButton(Song song) {
        if (favButton != null && song != null) {
            if (CurrentQueueManager.INSTANCE.isSongFavorited(song)) {
                favButton.setImageResource(R.drawable.favorite_selected);
            } else {
                favButton.setImageResource(R.drawable.favorite_unselected);
            }
        }
    }

    //skip to the posn
    public void seek(int posn) {
        // Needs a non-null player.
        player.seekTo(posn);
    }

    //start playback
    public void go() {
        // Needs a non-null, prepared player. The position loop stops on pause, so it is restarted
        // here.
        player.start();
        seekUpdation();
        updatePlayButton();
    }

    /**
     * Adds the current song to the favourites or removes it, whichever CurrentQueueManager reports
     * as the change, then refreshes the icon.
     */
    public void favSong() {
        if (CurrentQueueManager.INSTANCE.isSongFavorited(song)) {
            CurrentQueueManager.INSTANCE.removeSongFromFavorites(song);
        } else {
            CurrentQueueManager.INSTANCE.addSongToFavorites(song);
        }
        updateFavButton(song);
    }

    //skip to previous track
    public void playPrev(Context context) {
        // Steps back one song with wrap-around, in the online list when connected and the offline
        // list otherwise. Example with three songs: index 1 goes to 0, and index 0 is first raised
        // to the size 3 and then lowered to 2, the last song. No song, or a song not in the list,
        // counts as index 0 and also lands on the last song. Nothing happens without a playlist or
        // with an empty online list.
        if (playlist != null && !playlist.getSongs().isEmpty() && (isNetworkConnected() || !playlist.getOfflineSongs().isEmpty())) {
            int currIndex;
            if (song == null) {
                currIndex = 0;
            } else {
                if (isNetworkConnected()) {
                    currIndex = playlist.songIndex(song);
                    if (currIndex == -1) {
                        currIndex = 0;
                    }
                } else {
                    currIndex = playlist.getOfflineSongs().indexOf(song);
                    if (currIndex == -1) {
                        currIndex = 0;
                    }
                }

            }
            if (currIndex == 0) {
                if (isNetworkConnected()) {
                    currIndex = playlist.getSongs().size();
                } else {
                    currIndex = playlist.getOfflineSongs().size();
                }
            }
            currIndex--;
            if (isNetworkConnected()) {
                song = playlist.getSongs().get(currIndex);
            } else {
                song = playlist.getOfflineSongs().get(currIndex);
            }

            playSong(song);
        }
    }

    /**
     * Follows a playback error. It tells the user when the app is in the foreground, then moves on
     * only when the queue held by CurrentQueueManager has more than one song in the list that
     * matches connectivity. With a single song playNext would pick that same song again.
     */
    private void handleNextSong() {
        if (SuurApplication.isApplicationInForeground()) {
            new AlertDialog.Builder(MainTabbedActivity.mainActivity)
                    .setTitle("Failed to play the song")
                    .setMessage("Try again later")
                    .setCancelable(true)
                    .setNegativeButton("OK", null)
                    .create().show();
        }
        if (isNetworkConnected()) {
            if (CurrentQueueManager.INSTANCE.getCurrentQueue().getSongs().size() > 1) {
                playNext(getApplicationContext());
            }
        } else {
            if (CurrentQueueManager.INSTANCE.getCurrentQueue().getOfflineSongs().size() > 1) {
                playNext(getApplicationContext());
            }
        }
    }

    //skip to next
    public void playNext(Context context) {
        // Connectivity is read once here and used for every branch below. Radio mode needs the
        // network and fetches a new song; playlist mode moves one song forward with wrap-around.
        boolean connectedToNetwork = isNetworkConnected();
        if (radio != null) {
            if (!connectedToNetwork) {
                new AlertDialog.Builder(MainTabbedActivity.mainActivity)
                        .setTitle("No network connection.")
                        .setMessage("Radio can only play when there is network connection.")
                        .setCancelable(true)
                        .setNegativeButton("OK", null)
                        .create().show();
            } else {
                fetchNextRadioSong();
            }
        } else {
            if (playlist != null && !playlist.getSongs().isEmpty() && (connectedToNetwork || !playlist.getOfflineSongs().isEmpty())) {
                int currIndex;
                if (song == null) {
                    currIndex = 0;
                } else {
                    if (connectedToNetwork) {
                        currIndex = playlist.songIndex(song);
                    } else {
                        currIndex = playlist.getOfflineSongs().indexOf(song);
                    }
                    if (currIndex == -1) {
                        currIndex = 0;
                    }
                }
                // Example with three songs: index 0 goes to 1, and index 2, the last, becomes -1
                // and then 0, the first song. No song, or a song not found, counts as index 0 and
                // so plays the second song.
                if (connectedToNetwork) {
                    if (currIndex == playlist.getSongs().size() - 1) {
                        currIndex = -1;
                    }
                } else {
                    if (currIndex == playlist.getOfflineSongs().size() - 1) {
                        currIndex = -1;
                    }
                }

                currIndex++;
                if (connectedToNetwork) {
                    song = playlist.getSongs().get(currIndex);
                } else {
                    song = playlist.getOfflineSongs().get(currIndex);
                }
                playSong(song);
            }
        }

    }

    /**
     * Asked afresh on every call, through SuurApi.
     */
    private boolean isNetworkConnected() {
        return SuurApi.isNetworkConnected(getApplicationContext());
    }

    public void setShuffle() {
        if (shuffle) shuffle = false;
        else shuffle = true;
    }

    /**
     * Carries out notification and service-start actions. With active false, as from
     * onStartCommand, the action applies to the current playback. With active true, as when
     * setViews replays a stored intent, every action but stop plays the song named by its songId
     * extra, and an id of 0 or less does nothing. If neither a playlist nor a song is known, the
     * intent is stored for setViews, and play, pause, previous and next launch the main activity
     * instead.
     */
    public void handleIntent(Intent intent, boolean active) {
        if (intent == null || intent.getAction() == null)
            return;
        if (playlist == null && song == null) {
            // we're not ready yet, probably need to open the app, we'll take care of this later.
            this.musicIntent = intent;
        }
        String action = intent.getAction();
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            if (playlist == null && song == null) {
                Intent i = new Intent(getBaseContext(), MainTabbedActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);
            } else {
                if (active) {
                    int id = intent.getIntExtra("songId", 0);
                    if (id > 0) {
                        Song song = CurrentQueueManager.INSTANCE.getCurrentQueue().songWithId(id);
                        if (song != null)
                            playSong(song);
                    }
                } else {
                    playOrPausePlayer();
                }
            }
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            if (playlist == null && song == null) {
                Intent i = new Intent(getBaseContext(), MainTabbedActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);
            } else {
                if (active) {
                    int id = intent.getIntExtra("songId", 0);
                    if (id > 0) {
                        Song song = CurrentQueueManager.INSTANCE.getCurrentQueue().songWithId(id);
                        if (song != null)
                            playSong(song);
                    }
                } else {
                    pausePlayer();
                }
            }
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
            if (playlist == null && song == null) {
                Intent i = new Intent(getBaseContext(), MainTabbedActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);
            } else {
                if (active) {
                    int id = intent.getIntExtra("songId", 0);
                    if (id > 0) {
                        Song song = CurrentQueueManager.INSTANCE.getCurrentQueue().songWithId(id);
                        if (song != null)
                            playSong(song);
                    }
                } else {
                    playPrev(MainTabbedActivity.mainActivity);
                }
            }
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            if (playlist == null && song == null) {
                Intent i = new Intent(getBaseContext(), MainTabbedActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);
            } else {
                if (active) {
                    int id = intent.getIntExtra("songId", 0);
                    if (id > 0) {
                        Song song = CurrentQueueManager.INSTANCE.getCurrentQueue().songWithId(id);
                        if (song != null)
                            playSong(song);
                    }
                } else {
                    playNext(MainTabbedActivity.mainActivity);
                }
            }
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            // Clearing the flag keeps a later focus gain from resuming playback that was stopped
            // here.
            stopPlayer();
            if (wasPlayingWhenTransientLoss)
                wasPlayingWhenTransientLoss = false;
        }
    }


    /**
     * With no bitmap given, the cached artwork or the app icon is used.
     */
    private void buildNotification(Notification.Action action) {
        buildNotification(action, null);
    }

    /**
     * From Lollipop on, posts the MediaStyle notification with previous, the given play or pause
     * action, and next, tied to the media session. The large icon is the given bitmap, else the
     * cached artwork, else the app icon. With no song here or in CurrentQueueManager nothing is
     * posted. Swiping the notification away sends ACTION_STOP to the service.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void buildNotification(Notification.Action action, Bitmap bp) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (song == null) {
            song = CurrentQueueManager.INSTANCE.getCurrentSong();
        }
        if (song != null) {
            Notification.MediaStyle style = new Notification.MediaStyle();

            style.setMediaSession(m_objMediaSession.getSessionToken());

            Intent intent = new Intent(getApplicationContext(), MusicService.class);
            intent.setAction(ACTION_STOP);
            Bitmap icon;
            if (bp == null) {
                AQuery aq = new AQuery(MainTabbedActivity.mainActivity);
                String thumbnail = song.getArtwork();
                Bitmap preset = aq.getCachedImage(thumbnail);
                if (preset != null) {
                    icon = preset;
                } else {
                    icon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_launcher);
                }

            } else {
                icon = bp;
            }
            Intent notIntent = new Intent(this, MainTabbedActivity.class);
            notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                    notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Request code 1 is shared with the button intents. They remain separate
            // PendingIntents because their actions differ, and PendingIntent matching compares
            // actions but not extras.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                    1, intent, 0);
            builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(icon)
                    .setContentTitle(song.getTitle())
                    .setContentText(song.getArtist())
                    .setDeleteIntent(pendingIntent)
                    .setContentIntent(pendInt)
                    .setOngoing(true)
                    .setColor(getResources().getColor(R.color.Suur))
                    // Add media control buttons that invoke intents in your media service
                    .setStyle(style);
            builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS));
            builder.addAction(action);
            builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIFY_ID, builder.build());
        }

    }

    /**
     * Builds a notification button that starts the service with intentAction, plus the current
     * song's id as songId when that id is positive. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing PendingIntent with the same action, so each rebuild refreshes the id the button
     * carries. Below Lollipop it returns null, and buildNotification returns early there before
     * using it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification.Action generateAction(int icon, String title, String intentAction) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        intent.setAction(intentAction);
        if (song != null) {
            if (song.getID() > 0)
                intent.putExtra("songId", song.getID());
        }
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Maps 1 to 5 to service PendingIntents for play, next, previous, fast forward and rewind,
     * each with its own request code; any other value gives null.
     */
    private PendingIntent retreivePlaybackAction(int which) {
        Intent action;
        PendingIntent pendingIntent = null;
        final ComponentName serviceName = new ComponentName(this, MusicService.class);
        switch (which) {
            case 1:
                // Play and pause
                action = new Intent(ACTION_PLAY);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 1, action, 0);
                return pendingIntent;
            case 2:
                // Skip tracks
                action = new Intent(ACTION_NEXT);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 2, action, 0);
                return pendingIntent;
            case 3:
                // Previous tracks
                action = new Intent(ACTION_PREVIOUS);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 3, action, 0);
                return pendingIntent;
            case 4:
                // Fast Forward
                action = new Intent(ACTION_FAST_FORWARD);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 4, action, 0);
                return pendingIntent;
            case 5:
                // Rewind
                action = new Intent(ACTION_REWIND);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 5, action, 0);
                return pendingIntent;
            default:
                break;
        }
        return null;
    }

    /**
     * Entry point for notification buttons and other service starts. The media session is made if
     * it is missing, as when the system starts the service for an intent before onBind. The intent
     * is handled with active false, so its action applies to the current playback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (m_objMediaSessionManager == null)
            initMediaSessions();
        handleIntent(intent, false);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * From Lollipop on, replaces any earlier session with a new active one that takes media
     * buttons and transport controls, and routes its callbacks to the service's own methods. Fast
     * forward, rewind, seek and rating do nothing beyond the default.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        m_objMediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

        if (m_objMediaSession != null)
            m_objMediaSession.release();
        m_objMediaSession = new MediaSession(getApplicationContext(), "sample session");
        m_objMediaSession.setActive(true);
        m_objMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        m_objMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // The session has no playback state with actions, so the keys go to the
                // service's own key handling.
                mMediaReceiver.onReceive(MusicService.this, mediaButtonIntent);
                return true;
            }

            @Override
            public void onPlay() {
                super.onPlay();
                // A play request while already playing is ignored, because playOrPausePlayer would
                // pause instead.
                if (player != null && player.isPlaying())
                    return;
                playOrPausePlayer();
            }

            @Override
            public void onPause() {
                super.onPause();
                pausePlayer();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                playNext(MainTabbedActivity.mainActivity);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                playPrev(MainTabbedActivity.mainActivity);
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.e(LOG_TAG, "onStop");
                // Stop releases the player as a permanent focus loss does, and the next play
                // rebuilds it.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    player = null;
                    buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));

                }
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(Rating rating) {
                super.onSetRating(rating);
            }
        });
    }

    public static final String LOG_TAG = "MediaService";

    /**
     * Switches to radio mode: stores the station here and in CurrentQueueManager, drops the
     * current player, shows the radio layout and fetches the first radio song, whose playSong
     * creates a new player. Needs setViews to have run.
     */
    public void startRadio(ExploreItem radio) {
        this.radio = radio;
        CurrentQueueManager.INSTANCE.setRadio(this.radio);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        songsList.setVisibility(View.INVISIBLE);
        artworkImageView.setVisibility(View.VISIBLE);
        exitRadioButton.setVisibility(View.VISIBLE);
        favButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.INVISIBLE);
        fetchNextRadioSong();
    }

    /**
     * Leaves radio mode: drops the player, makes the first song of the online or offline list
     * current without playing it, clears the station in CurrentQueueManager and brings back the
     * list layout. Needs setList and setViews to have run.
     */
    public void exitRadio() {
        radio = null;
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        if (isNetworkConnected()) {
            if (playlist.getSongs().size() > 0) {
                song = playlist.getSongs().get(0);
                songTextView.setText(song.getTitle());
                movieTextView.setText(song.getArtist());
            }
        } else {
            if (playlist.getOfflineSongs().size() > 0) {
                song = playlist.getOfflineSongs().get(0);
                songTextView.setText(song.getTitle());
                movieTextView.setText(song.getArtist());
            }
        }
        CurrentQueueManager.INSTANCE.setRadio(radio);
        updatePlayButton();
        songsList.setVisibility(View.VISIBLE);
        artworkImageView.setVisibility(View.INVISIBLE);
        exitRadioButton.setVisibility(View.INVISIBLE);
        favButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.VISIBLE);
    }

    /**
     * Updates labels, favourite icon and, while CurrentQueueManager reports radio playback, the
     * artwork for a radio song passed in from elsewhere, but only when its id differs from that of
     * the current song.
     */
    public void updateForRadioSong(Song song) {
        if (this.song == null || this.song.getID() != song.getID()) {
            this.song = song;
            if (CurrentQueueManager.INSTANCE.playingRadio())
                updateImage(song);
            songTextView.setText(song.getTitle());
            movieTextView.setText(song.getArtist());
            CurrentQueueManager.INSTANCE.setCurrentSong(song);
            updateFavButton(song);
        }
    }

    /**
     * Asks the API for the next song of the station's playlist, then plays it and shows its
     * artwork and favourite state. A reply without data is ignored. Needs radio to be set.
     */
    public void fetchNextRadioSong() {
        ApiManager.getSharedManager().getRadioSong(getApplicationContext(), radio.playlistID, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String error_msg, JSONObject data, String profile_img_uri) {
                if (data != null) {
                    Song song = new Song(data);
                    playSong(song);
                    updateImage(song);
                    updateFavButton(song);
                }
            }
        });
    }

    /**
     * Loads the song's artwork into the artwork view through AQuery.
     */
    private void updateImage(Song song) {
        AQuery aq = new AQuery(MainTabbedActivity.mainActivity);
        aq.id(artworkImageView).image(song.getArtwork());
    }

    /**
     * Reports whether the top activity of the first task in the running-task list belongs to this
     * app's package.
     */
    public static boolean isAppRunning(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> procInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
        return procInfos.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(context.getPackageName().toString());
    }

    /**
     * Handles the same media keys as the media-button branch of mMediaReceiver, acting on key-down
     * events only.
     */
    public class MediaButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        playOrPausePlayer();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            player.release();
                            player = null;
                            buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));

                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        playNext(MainTabbedActivity.mainActivity);

                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        playPrev(MainTabbedActivity.mainActivity);

                        break;
                }
        }

    }
}
