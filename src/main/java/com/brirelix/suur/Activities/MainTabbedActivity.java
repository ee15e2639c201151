/*
 * Shows three pages (player, explore, playlists) in a ViewPager kept in step with action-bar tabs,
 * and serves as a hub that forwards button clicks and other callbacks to the page fragment at a
 * fixed position: 0 for the player, 1 for explore, 2 for playlists. Intents carrying a "url" extra
 * are parsed into a Uri and routed by query parameter to song, playlist, movie, user-playlist,
 * radio or web-page handling, mostly after an ApiManager request. On create it also sets up GCM
 * push registration, keeping the registration id, the app version it was made for and a generated
 * device id in private SharedPreferences. When the stored version differs from the installed one,
 * the stored id is ignored and the device registers again.
 */
package com.brirelix.suur.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brirelix.suur.Fragments.ExploreFragment;
import com.brirelix.suur.Fragments.PlaylistsFragment;
import com.brirelix.suur.Managers.AnalyticsManager;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.PlayerFragment;
import com.brirelix.suur.R;
import com.brirelix.suur.SuurApplication;
import com.brirelix.suur.utils.StringUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements each page fragment's interaction interface so pages can call back into it, and the
 * tab listener so tab taps move the pager.
 */
public class MainTabbedActivity extends ActionBarActivity implements ActionBar.TabListener, PlayerFragment.OnFragmentInteractionListener, ExploreFragment.OnFragmentInteractionListener, PlaylistsFragment.OnFragmentInteractionListener {
    private static String TAG = MainTabbedActivity.class.getSimpleName();

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */

    ViewPager mViewPager;
    SharedPreferences prefs;
    /**
     * Assigned in onCreate; handleUrl calls through this static reference rather than through this
     * for its url, startPlaying, radioId and fallback branches.
     */
    public static MainTabbedActivity mainActivity = null;
    /**
     * Looked up and hidden in onCreateOptionsMenu.
     */
    private MenuItem addPlaylist;
    /**
     * Holds the dialog built by showDialog so hideDialog can dismiss it; null when none is held,
     * and each showDialog call replaces the previous reference.
     */
    private AlertDialog alertDialog = null;

    /* gcm stuff */
    GoogleCloudMessaging gcm;
    /**
     * Passed to gcm.register inside RegistrationTask.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    AtomicInteger msgId = new AtomicInteger();
    /**
     * Registration id for this run; empty when nothing valid is stored, which is the signal to
     * register in the background.
     */
    String regid;
    /**
     * Keys in the preferences file returned by getGCMPreferences; the registration id is paired
     * with the app version it was saved under.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_DEV_ID = "device_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Filled lazily by getDeviceId from preferences or a new UUID.
     */
    String devid;

    public final static String EXTRA_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before setContentView, so crash reporting is already running for the rest of
        // onCreate.
        Crashlytics.start(this);
        setContentView(R.layout.activity_main_tabbed);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter creates pages by position; the tabs added below must keep the same order,
        // because both listeners map tab index and page index one to one.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        // Tab mode must be set before tabs are added; each tab's listener is this activity, so
        // onTabSelected moves the pager.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab nowPlayingTab = getSupportActionBar().newTab().setText("Now Playing")
                .setTabListener(this);
        ActionBar.Tab exploreTab = getSupportActionBar().newTab().setText("Explore")
                .setTabListener(this);
        ActionBar.Tab playlistsTab = getSupportActionBar().newTab().setText("Playlists")
                .setTabListener(this);

        // Added in order 0, 1, 2, matching getItem positions in SectionsPagerAdapter.
        getSupportActionBar().addTab(nowPlayingTab);
        getSupportActionBar().addTab(exploreTab);
        getSupportActionBar().addTab(playlistsTab);

        // Keeps the tab bar in step when the user swipes; selecting the tab then calls
        // onTabSelected, which asks the pager for the page it already shows.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                MainTabbedActivity.this.getSupportActionBar().setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //called when the page is in scrolled state
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //called when the page scrolling status is changed

            }
        });

        mainActivity = this;

        // With Play Services present, a stored registration id is sent to the backend again on
        // every create; an empty one starts background registration instead.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // The preferences come from this activity's getSharedPreferences; the context argument
            // is only used to read the installed version code.
            regid = getRegistrationId(SuurApplication.getContext());

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend(regid);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        final Intent intent = getIntent();

        // Only intents with a "url" extra are handled on create; anything else returns here, after
        // the GCM setup.
        if(intent == null || intent.getStringExtra("url") == null) {
            return;
        }

        // The Handler posts to the main thread, so handleIntent runs one second after onCreate
        // returns, after the pager has had a chance to create its fragments.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
            }
        }, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent arriving at a running instance is handled at once, without the one-second
        // delay used on create.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if(intent == null || intent.getStringExtra("url") == null) {
            return;
        }

        // The "url" extra is parsed into a Uri whose query parameters choose the action in
        // handleUrl.
        handleUrl(Uri.parse(intent.getStringExtra("url")));
    }

    private void handleMusicIntent(Intent intent) {
        if(intent == null || intent.getAction() == null)
            return;

        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment == null)
            return;

        fragment.handleMusicIntent(intent);
    }

    /**
     * Checks query parameters in a fixed order (songId, playlistId, userPlaylistId, url,
     * startPlaying, radioId), and the first non-empty one wins; with none, the whole Uri opens in
     * the web view. For example "?songId=42&type=video" calls playSongWithSongId("42", true),
     * while "?songId=42" alone passes false.
     */
    public void handleUrl(Uri data) {
        if(data == null) {
            return;
        }

        if (!StringUtil.isNullOrEmpty(data.getQueryParameter("songId"))) {
            boolean video = false;
            String songId = data.getQueryParameter("songId");

            if(!StringUtil.isNullOrEmpty(data.getQueryParameter("type")) && data.getQueryParameter("type").equals("video")) {
                video = true;
            }

            playSongWithSongId(songId, video);
        } else if(!StringUtil.isNullOrEmpty(data.getQueryParameter("playlistId"))) {
            String playlistId = data.getQueryParameter("playlistId");

            // Only type "movie" uses getMovieInfo; any other or missing type fetches plain
            // playlist info. Both results go through exploreItemClicked with an empty category,
            // which opens ExplorePlaylistActivity.
            if(!StringUtil.isNullOrEmpty(data.getQueryParameter("type")) && data.getQueryParameter("type").equals("movie")) {
                ApiManager.getSharedManager().getMovieInfo(this, playlistId, new ApiManager.ResponseListener() {
                    @Override
                    public void responseReceived(Boolean success, String url, JSONObject json, String errorMessage) {
                        if(success && json != null) {
                            ExploreItem exploreItem = new ExploreItem(json);
                            exploreItemClicked(exploreItem, "");
                        }
                    }
                });
            } else {
                ApiManager.getSharedManager().getPlaylistInfo(this, playlistId, new ApiManager.ResponseListener() {
                    @Override
                    public void responseReceived(Boolean success, String url, JSONObject json, String errorMessage) {
                        if(success && json != null) {
                            ExploreItem exploreItem = new ExploreItem(json);
                            exploreItemClicked(exploreItem, "");
                        }
                    }
                });
            }
        } else if(!StringUtil.isNullOrEmpty(data.getQueryParameter("userPlaylistId"))) {
            String userPlaylistId = data.getQueryParameter("userPlaylistId");
            // shareToken is optional and is passed on as read, which may be null.
            String shareToken = data.getQueryParameter("shareToken");

            ApiManager.getSharedManager().getUserPlaylistInfo(this, userPlaylistId, shareToken, new ApiManager.ResponseListener() {
                @Override
                public void responseReceived(Boolean success, String url, JSONObject json, String errorMessage) {
                    if(success && json != null) {
                        ExploreItem exploreItem = new ExploreItem(json);
                        exploreItemClicked(exploreItem, "");
                    }
                }
            });
        } else if(!StringUtil.isNullOrEmpty(data.getQueryParameter("url"))) {
            mainActivity.openUrl(data.getQueryParameter("url"));
        } else if(!StringUtil.isNullOrEmpty(data.getQueryParameter("startPlaying"))) {
            // Only non-emptiness of startPlaying matters, not its value; playback starts only if
            // the player page reports it is not already playing.
            if(!mainActivity.isPlaying()) {
                mainActivity.playButtonClicked(null);
            }
        } else if(!StringUtil.isNullOrEmpty(data.getQueryParameter("radioId"))) {
            ExploreItem radioInfo = new ExploreItem();
            // A non-numeric radioId makes Integer.valueOf throw NumberFormatException; radioName
            // may be absent, leaving playlistName null.
            radioInfo.playlistID = Integer.valueOf(data.getQueryParameter("radioId"));
            radioInfo.playlistName = data.getQueryParameter("radioName");

            mainActivity.startRadio(radioInfo);
        } else {
            // Fallback for any Uri without a recognised parameter: the full Uri string is shown in
            // WebViewActivity.
            mainActivity.openUrl(data.toString());
        }
    }

    /**
     * Invoked when the user presses the back button.
     */
    @Override
    public void onBackPressed() {
        // Instead of calling super, which would finish the activity, this launches the home screen
        // and leaves this activity in its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called from onCreateOptionsMenu. Refreshes the app info key, the explore page and the user's
     * playlists, and moves to the explore page when nothing is queued.
     */
    public void didEnterForeground() {
        // get the app info
        ApiManager.getSharedManager().getAppInfo(this, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String errorMessage) {
                // Only the presence of json is checked, not the success flag; a response without
                // "clientId" throws JSONException, which is caught and logged.
                if(json != null) {
                    try {
                        String clientId = json.getString("clientId");

                        // Only a non-empty clientId replaces the stored key; an empty one leaves
                        // the previous key in place.
                        if(clientId.length() != 0 && clientId != null) {
                            UserManager.INSTANCE.setSoundCloudKey(clientId);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Couldn't parse meeting response", e);
                    }
                }
            }
        });

        // refresh the explore view
        final ExploreFragment fragment = (ExploreFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
        // instantiateItem returns the explore fragment the FragmentManager already holds, or
        // creates one through getItem(1).
        if(fragment != null) {
            fragment.didEnterForeground();
        }

        // Playlists are checked only when an auth key is stored, which means a logged-in user.
        if(!StringUtil.isNullOrEmpty(UserManager.INSTANCE.getAuth_key(this))) {
            UserManager.INSTANCE.checkUserPlaylists();
        }

        // Example: an empty queue and no radio playing moves the pager to page 1 (explore) with a
        // smooth scroll; any queued song or active radio keeps the current page.
        if(CurrentQueueManager.INSTANCE.getSongsList().size() == 0 && !CurrentQueueManager.INSTANCE.playingRadio() && mViewPager != null) {
            mViewPager.setCurrentItem(1, true);
        }

        // The result is ignored here; a failing check still shows the Play Services dialog or
        // finishes the activity.
        checkPlayServices();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Tab positions equal pager positions, so the tab index is used directly as the page index.
     */
    @Override
    public void onTabSelected(ActionBar.Tab selectedtab, FragmentTransaction ft) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        this.mViewPager.setCurrentItem(selectedtab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main_tabbed,
                    container, false);
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0 to 2 match the tabs; getCount returns 3, so the null fallback is not
            // reached through the pager.
            switch (position) {
                case 0:
                    return new PlayerFragment();
                case 1:
                    return new ExploreFragment();
                case 2:
                    return new PlaylistsFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are uppercased with the device's default locale; positions outside 0 to 2
            // give null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);

            }
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_tabbed, menu);
        // The add-playlist item starts hidden each time the menu is created.
        addPlaylist = menu.findItem(R.id.action_add_playlist);
        addPlaylist.setVisible(false);

        // Menu creation comes after onCreate, so the pager and adapter exist when
        // didEnterForeground looks up page 1.
        didEnterForeground();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean result = true;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            showSettings();
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(getApplicationContext(), SearchResultsActivity.class);
            // The current queue travels to the search screen as the "playlist" extra.
            intent.putExtra("playlist", CurrentQueueManager.INSTANCE.getCurrentQueue());
            startActivity(intent);

        } else {
            // Unhandled items, including Home/Up, go to the default handling, and its result is
            // returned.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void showSettings() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
    }

    public void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled and has no buttons, so it stays up until hideDialog
        // dismisses it.
        alertDialog = builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    public void hideDialog() {
        if(alertDialog != null) {
            alertDialog.dismiss();
            // Clearing the reference makes a second hideDialog call a no-op.
            alertDialog = null;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Like the other forwarding methods below, this fetches the page fragment from
     * instantiateItem, which returns the one the FragmentManager already holds or makes a new one
     * through getItem, and passes the call on; position 0 is always PlayerFragment.
     */
    public void playSong(Song song) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.playSong(song);
        }
    }

    public void serviceWillTerminate() {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.serviceWillTerminate();
        }
    }

    private String getFragmentTag(int index) {
        return "android:switcher:" + mViewPager + ":" + index;
    }

    public void songPicked(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.songPicked(view);
        }
    }

    public void actionButtonClicked(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.actionButtonClicked(view);
        }
    }

    /**
     * Every web link, including the fallback from handleUrl, opens in WebViewActivity through the
     * "url" extra.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void songAddedToCurrentQueue() {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.songAddedToCurrentQueue();
        }
    }

    public void currentQueueCleared() {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.currentQueueCleared();
        }
    }

    public void playButtonClicked(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.playButtonClicked(view);
        }
    }

    public void playNext(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.playNext(view);
        }
    }

    public void playPrev(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.playPrev(view);
        }
    }

    public void favoriteSong(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.favSong(view);
        }
    }

    public void updateForRadioSong(Song song) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.updateForRadioSong(song);
        }
    }

    /**
     * The playlist methods below forward to the fragment at position 2, which getItem always makes
     * a PlaylistsFragment.
     */
    public void playlistPicked(View view) {
        final PlaylistsFragment fragment = (PlaylistsFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);
        if(fragment != null) {
            fragment.playlistPicked(view);
        }
    }

    public void playlistActionButtonClicked(View view) {
        final PlaylistsFragment fragment = (PlaylistsFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);
        if(fragment != null) {
            fragment.actionButtonClicked(view);
        }
    }

    public void playlistAddButtonClicked(View view) {
        final PlaylistsFragment fragment = (PlaylistsFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);
        if(fragment != null) {
            fragment.addPlaylistButtonClicked();
        }
    }

    public void playlistAdded() {
        final PlaylistsFragment fragment = (PlaylistsFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);
        if(fragment != null) {
            fragment.refeshPlaylists();
        }
    }

    /**
     * Reports false when no player fragment is returned.
     */
    public boolean isPlaying() {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            return fragment.isPlaying();
        }

        return false;
    }

    /**
     * Fetches the song, appends it to the shared current queue, saves that queue on the server and
     * tells the player, and only then asks whether to play it now. A non-numeric songId throws
     * NumberFormatException before any request is sent.
     */
    public void playSongWithSongId(String songId, final boolean video) {
        ApiManager.getSharedManager().getSongWithId(this, Integer.valueOf(songId), new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String errorMessage) {
                if(json != null && success) {
                    final Song song = new Song(json);

                    // The queue object is changed in place, so every holder of the current queue
                    // sees the new song.
                    final Playlist playlist = CurrentQueueManager.INSTANCE.getCurrentQueue();
                    playlist.addSong(song);

                    UserManager.INSTANCE.savePlaylistOnServer(playlist);

                    songAddedToCurrentQueue();

                    // Cancel leaves the song in the queue; Yes plays it, or for video=true hands
                    // it to showYoutube instead of playSong.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainTabbedActivity.this);
                    AlertDialog dialog = builder
                            .setTitle(song.getTitle() + " added to the queue")
                            .setMessage("Play the " + (video ? "video" : "song") + " now ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    if(video) {
                                        showYoutube(song);
                                    }
                                    else {
                                        playSong(song);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create();
                    dialog.show();
                }
            }
        });
    }

    public void exploreItemClicked(ExploreItem exploreItem, String category) {
        // category must be non-null; handleUrl passes an empty string, which takes the else
        // branch.
        if(category.equals("radio")) {
            startRadio(exploreItem);
            // Radio starts on the player page, so the pager scrolls to page 0 and the event is
            // logged with the item's name.
            mViewPager.setCurrentItem(0, true);
            AnalyticsManager.INSTANCE.trackEvent("Explore category", category, exploreItem.playlistName);
        } else {
            Intent intent = new Intent(getApplicationContext(), ExplorePlaylistActivity.class);
            intent.putExtra("exploreItem", exploreItem);
            startActivity(intent);
        }
    }

    public void exitRadioClicked(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.exitRadioClicked();
        }
    }

    public void youtubeClicked(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.youtubeClicked(view);
        }
    }

    public void showYoutubeAsFallback() {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.showYoutubeAsFallback();
        }
    }

    public void showYoutube(Song song) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.showYoutube(song);
        }
    }

    public void expandNowPlaying(View view) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.expandNowPlaying(view);
        }
    }

    public void startRadio(ExploreItem radio) {
        final PlayerFragment fragment = (PlayerFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        if(fragment != null) {
            fragment.startRadio(radio);
        }
    }

     /* Gcm stuff */

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Three outcomes: success returns true; a user-recoverable error shows the Play Services
        // dialog and returns false; any other error finishes the activity and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // An empty string means no stored registration, and onCreate then starts background
        // registration.
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public String getDeviceId(Context context) {
        // The cached value is returned after the first call; otherwise the stored id is read, or a
        // new random UUID is made and saved once.
        if(devid == null || devid.isEmpty()) {
            final SharedPreferences prefs = getGCMPreferences(context);
            String deviceId = prefs.getString(PROPERTY_DEV_ID, "");
            if (deviceId.isEmpty()) {
                devid = UUID.randomUUID().toString();
                // Unlike the registration id, the device id is saved without a version, so it
                // survives app updates.
                storeDeviceId(this, devid);
            } else {
                devid = deviceId;
            }
        }

        return devid;
    }

    private void registerInBackground() {
        // gcm.register blocks, so registration runs on an AsyncTask worker thread rather than the
        // main thread.
        new RegistrationTask().execute("");
    }

    private class RegistrationTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                // Makes sure there is a GCM instance, using the application context, before
                // registering.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(SuurApplication.getContext());
                }
                // The new id is sent to the backend before it is stored locally; an IOException
                // skips both steps, so nothing is saved and the next onCreate tries again.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

                sendRegistrationIdToBackend(regid);

                storeRegistrationId(SuurApplication.getContext(), regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }
    }

    private void sendRegistrationIdToBackend(String deviceToken) {
        // Failures are only logged at debug level; the id is sent again on the next create because
        // it stays stored.
        ApiManager.getSharedManager().deviceRegistration(this, deviceToken, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String errorMessage) {
                if(!success)
                    Log.d(TAG, errorMessage);
            }
        });
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // Id and version are written in one commit, so getRegistrationId always compares the
        // version the id was saved under.
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private void storeDeviceId(Context context, String deviceId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_DEV_ID, deviceId);
        editor.commit();
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // Uses a private preferences file named after this class's simple name; the context
        // argument is not used.
        return getSharedPreferences(MainTabbedActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed versionCode, used to spot app updates; a failed package lookup is
     * rethrown as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
