/*
 * Shows the current play queue and the playback controls, and hands all actual playback to a bound
 * MusicService. onCreate registers a local receiver for "playlist-updated" broadcasts.
 * onCreateView inflates the list and controls. onActivityCreated builds the list adapter and binds
 * and starts the service. Once connected, the service receives the queue and every control view
 * and updates them itself, and any intent that arrived before the connection is replayed.
 * onDestroy reverses the binding, the service start and the receiver registration.
 */
package com.brirelix.suur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirelix.suur.Activities.NowPlayingActivity;
import com.brirelix.suur.Activities.ShareActivity;
import com.brirelix.suur.Activities.YouTubeActivity;
import com.brirelix.suur.Adapters.SongAdapter;
import com.brirelix.suur.Managers.AnalyticsManager;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Song;

/**
 * Also acts as a MediaController.MediaPlayerControl by forwarding to the service; start, pause and
 * seekTo dereference the service directly, so they assume a connection exists.
 */
public class PlayerFragment extends Fragment implements MediaController.MediaPlayerControl {

    /**
     * Keys for the newInstance bundle, read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = MusicService.class.getSimpleName();
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed silently does nothing while
     * detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created once in onActivityCreated, where the null check prevents a second bind; onDestroy
     * reuses it to stop the same service.
     */
    private Intent playIntent;
    /**
     * Holds an intent that arrived before the service connected; only the latest is kept, because
     * a newer call to handleMusicIntent overwrites it.
     */
    private Intent musicIntent;
    private boolean musicBound = false;
    private SongAdapter songAdt;
    private ListView songView;

    /**
     * Null until onServiceConnected and reset to null in onDestroy; most public methods check it
     * so they become no-ops without a service.
     */
    private MusicService musicSrv;
    private TextView songTextView;
    private TextView movieTextView;
    private TextView durationTextView;
    private TextView currentTimeTextView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton favButton;
    private ImageView artworkImageView;
    private Button exitRadioButton;

    private boolean initialized = false;

    /**
     * Refreshes the list only for updates to the queue currently shown; a broadcast without
     * "playlistId" reads as 0, so it refreshes only if the current queue's id is 0.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int playlistId = intent.getIntExtra("playlistId", 0);
            if (playlistId == CurrentQueueManager.INSTANCE.getCurrentQueue().id)  {
                songAddedToCurrentQueue();
            }
        }
    };

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection(){

        // Order matters here: the queue is passed before the views, and only then is the pending
        // intent replayed, so handleIntent runs on a fully configured service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            //get service
            musicSrv = binder.getService();
            //pass list
            musicSrv.setList(CurrentQueueManager.INSTANCE.getCurrentQueue());
            musicBound = true;

            // From here on the service drives the text views, seek bar, buttons and artwork
            // directly, rather than the fragment.
            musicSrv.setViews(songTextView, movieTextView, playButton, seekBar, songView, artworkImageView, exitRadioButton, currentTimeTextView, durationTextView, prevButton, favButton);

            if(musicIntent != null){
                // Replayed with true, unlike the false passed by handleMusicIntent for intents
                // that arrive while connected; it is cleared so a later reconnect does not replay
                // it.
                musicSrv.handleIntent(musicIntent, true);
                musicIntent = null;
            }
        }

        // Only the flag is cleared, and musicSrv keeps its reference; that is why getDuration,
        // getCurrentPosition and isPlaying test both musicBound and musicSrv.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PlayerFragment.
     */
    public static PlayerFragment newInstance(String param1, String param2) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Registered with the activity's LocalBroadcastManager; the matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("playlist-updated"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        //retrieve list view
        songView = (ListView)view.findViewById(R.id.song_list);
        artworkImageView = (ImageView)view.findViewById(R.id.imageView2);
        exitRadioButton = (Button)view.findViewById(R.id.button);

        songView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                // The index of each label is the "which" value tested below: 0 deletes, and any
                // other choice shares.
                final CharSequence[] items = {"Delete", "Share"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Re-checks the index when the dialog item is chosen, so a queue that
                            // shrank after the long press makes the choice do nothing instead of
                            // throwing.
                            if (CurrentQueueManager.INSTANCE.getSongsList().size() > pos) {
                                Song currentSong = CurrentQueueManager.INSTANCE.getCurrentSong();
                                // If the song being deleted is the current one, playback first
                                // advances to the next song, so the current song is not left
                                // pointing at a removed entry.
                                if (currentSong != null && currentSong.getID() == CurrentQueueManager.INSTANCE.getSongsList().get(pos).getID()) {
                                    playNext(null);
                                }

                                // Removes the song, redraws the list, then pushes the changed
                                // queue to the server only for logged-in users.
                                CurrentQueueManager.INSTANCE.deleteSongAtIndex(pos);
                                songAdt.songAdded();

                                if (UserManager.INSTANCE.isLoggedIn(getActivity())) {
                                    UserManager.INSTANCE.savePlaylistOnServer(CurrentQueueManager.INSTANCE.getCurrentQueue());
                                }
                            }
                        } else if (CurrentQueueManager.INSTANCE.getSongsList().size() > pos) {
                            startShareActivity(CurrentQueueManager.INSTANCE.getSongsList().get(pos));
                        }
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
                // Returning true consumes the long press so no ordinary item click follows.
                return true;
            }
        });

        songTextView = (TextView) view.findViewById(R.id.songTextView);
        movieTextView = (TextView) view.findViewById(R.id.movieTextView);
        durationTextView = (TextView) view.findViewById(R.id.durationTextView);
        currentTimeTextView = (TextView) view.findViewById(R.id.currentTextView);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        playButton = (ImageButton) view.findViewById(R.id.playButton);
        prevButton = (ImageButton) view.findViewById(R.id.imageButton3);
        favButton = (ImageButton) view.findViewById(R.id.favButton);

        // Handles a view recreated while the service is still bound: the fresh views replace the
        // old ones in the service and are filled with the current state immediately.
        if (musicSrv != null) {
            musicSrv.setViews(songTextView, movieTextView, playButton, seekBar, songView, artworkImageView, exitRadioButton, currentTimeTextView, durationTextView, prevButton, favButton);
            musicSrv.updateViews();
        }

        return view;
    }

    private void startShareActivity(final Song song) {
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("songItem", song);
        startActivity(intent);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrows the failed cast with a message naming the activity, so a host that lacks the
        // listener fails at attach time.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //create and set adapter
        songAdt = new SongAdapter(getActivity(), CurrentQueueManager.INSTANCE.getCurrentQueue());
        songAdt.currentQueue = true;
        songView.setAdapter(songAdt);

        if(playIntent==null){
            playIntent = new Intent(getActivity(), MusicService.class);
            // Binding with BIND_AUTO_CREATE creates the service. startService also makes it a
            // started service, so it keeps running after unbinding until stopService in onDestroy.
            getActivity().bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            getActivity().startService(playIntent);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void start() {
        musicSrv.go();
    }

    @Override
    public void pause() {
        musicSrv.pausePlayer();
    }

    @Override
    public int getDuration() {
        // Reports 0 unless the service is bound and playing, so a paused track shows a duration of
        // 0 to the controller.
        if(musicSrv!=null && musicBound && musicSrv.isPng())
            return musicSrv.getDur();
        else return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(musicSrv!=null && musicBound && musicSrv.isPng())
            return musicSrv.getPosn();
        else return 0;
    }

    @Override
    public void seekTo(int pos) {
        musicSrv.seek(pos);
    }

    @Override
    public boolean isPlaying() {
        // Returns false rather than throwing when no service is connected, which lets the button
        // handlers below call it safely.
        if(musicSrv!=null && musicBound)
            return musicSrv.isPng();
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is not reported; the controller always sees 0 percent.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Always returns 0, so no audio session is exposed to callers.
        return 0;
    }

    /**
     * This and the next view handlers are click targets that do nothing until the service
     * connects.
     */
    public void playNext(View v){
        if (musicSrv != null)
            musicSrv.playNext(getActivity());
    }

    public void favSong(View v) {
        if (musicSrv != null) {
            musicSrv.favSong();
        }
    }

    public void playPrev(View v){
        if (musicSrv != null)
            musicSrv.playPrev(getActivity());
    }

    public void playButtonClicked(View v) {
        if (musicSrv != null)
            musicSrv.playOrPausePlayer();
    }

    /**
     * Delivers immediately when connected, otherwise parks the intent for onServiceConnected to
     * replay.
     */
    public void handleMusicIntent(Intent intent) {
        if (musicSrv != null) {
            musicSrv.handleIntent(intent, false);
        } else {
            musicIntent = intent;
        }
    }

    public void serviceWillTerminate() {
        if (musicSrv != null) {
            musicSrv.serviceWillTerminate();
        }
    }

    /**
     * The tapped view's tag must hold the queue index as text; a non-numeric tag makes parseInt
     * throw. Offline, only cached songs are played, and an uncached one just shows a dialog.
     */
    public void songPicked(View view){
        int index = Integer.parseInt(view.getTag().toString());
        Song song = CurrentQueueManager.INSTANCE.getSongsList().get(index);
        if (SuurApi.isNetworkConnected(getActivity())) {
            playSongAtIndex(index);
            showNowPlaying(song);
        } else {
            if (!song.getCached()) {
                new AlertDialog.Builder(getActivity()).setTitle("Song not cached.").setMessage("Either connect to the internet or try playing other cached songs").setCancelable(true).setPositiveButton("OK", null).create().show();
            } else {
                playSongAtIndex(index);
                showNowPlaying(song);
            }
        }
    }

    public void showNowPlaying(Song song) {
        Intent intent = new Intent(getActivity(), NowPlayingActivity.class);
        intent.putExtra("song", song);
        startActivity(intent);
    }

    public void showYoutube(Song song) {
        Intent intent = new Intent(getActivity(), YouTubeActivity.class);
        intent.putExtra("song", song);
        startActivity(intent);
    }

    /**
     * Pauses local playback first so the video does not play over the audio; the "fallback" extra
     * tells the video screen it was opened for this reason.
     */
    public void showYoutubeAsFallback() {
        Song song = CurrentQueueManager.INSTANCE.getCurrentSong();
        if (song != null) {
            if (isPlaying()) musicSrv.playOrPausePlayer();
            Intent intent = new Intent(getActivity(), YouTubeActivity.class);
            intent.putExtra("song", song);
            intent.putExtra("fallback", true);
            startActivity(intent);
        }
    }

    /**
     * Picking the song that is already current never restarts it. If it is paused it resumes, and
     * if it is playing nothing changes; any other song is started from the beginning through
     * playSong.
     */
    public void playSongAtIndex(final int index) {
        Song song = CurrentQueueManager.INSTANCE.getSongsList().get(index);
        if (musicSrv != null) {
            Song currentSong = musicSrv.getCurrentSong();
            if (currentSong != null && song.getID() == currentSong.getID()) {
                if (!isPlaying()) {
                    musicSrv.playOrPausePlayer();
                }
            } else {
                musicSrv.playSong(song);
            }
        }
    }

    public void expandNowPlaying(View v) {
        Song song = CurrentQueueManager.INSTANCE.getCurrentSong();
        if (song != null) {
            showNowPlaying(song);
        }
    }

    /**
     * Pauses the player only if it is playing, because playOrPausePlayer toggles and would
     * otherwise start playback.
     */
    public void youtubeClicked(View v) {
        Song song = CurrentQueueManager.INSTANCE.getCurrentSong();
        if (song != null) {
            if (isPlaying()) musicSrv.playOrPausePlayer();
            showYoutube(song);
        }
    }

    /**
     * Toggles the favourite state of the tapped song, using the same tag-as-index convention as
     * songPicked, then redraws the list.
     */
    public void actionButtonClicked(View view) {
        int index = Integer.parseInt(view.getTag().toString());
        Song song = CurrentQueueManager.INSTANCE.getSongsList().get(index);
        if (!song.getFavorite()) {
            CurrentQueueManager.INSTANCE.addSongToFavorites(song);
        } else {
            CurrentQueueManager.INSTANCE.removeSongFromFavorites(song);
        }

        songAdt.songAdded();
    }

    public void songAddedToCurrentQueue() {
        if (songAdt != null) {
            songAdt.songAdded();
        }
    }

    /**
     * Points the adapter at the queue the manager now returns before redrawing, so the list does
     * not keep showing the previous queue object.
     */
    public void currentQueueCleared() {
        songAdt.setPlaylist(CurrentQueueManager.INSTANCE.getCurrentQueue());
        songAdt.songAdded();
    }

    /**
     * Leaves radio mode first whenever a radio is set, and calls musicSrv without a null check, so
     * it needs a connected service. A song not in the queue (index -1) still ends radio but plays
     * nothing.
     */
    public void playSong(Song song) {
        if (CurrentQueueManager.INSTANCE.getRadio() != null) {
            musicSrv.exitRadio();
        }
        int songIndex = CurrentQueueManager.INSTANCE.indexOfSong(song);
        if (songIndex != -1) {
            playSongAtIndex(songIndex);
        }
    }

    public void startRadio(ExploreItem exploreItem) {
        if (musicSrv != null) {
            musicSrv.startRadio(exploreItem);
        }
    }

    public void exitRadioClicked() {
        if (musicSrv != null) {
            musicSrv.exitRadio();
        }
    }

    public void updateForRadioSong(Song song) {
        if (musicSrv != null) {
            musicSrv.updateForRadioSong(song);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.INSTANCE.trackScreen("Player View");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Unbinds and then stops the service, so it is fully torn down. Clearing musicSrv turns later
     * handler calls into no-ops, and the receiver is removed before the activity reference goes
     * away in super.onDestroy.
     */
    @Override
    public void onDestroy() {
        getActivity().unbindService(musicConnection);
        getActivity().stopService(playIntent);
        musicSrv=null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
