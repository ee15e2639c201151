package com.brirelix.suur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.stubs.ApiServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app under Robolectric, which stands in for the phone: it starts
 * the stand-in API server and points SuurApi at it, tells the host's MediaPlayer what each data
 * source is, creates MusicService and hands its binder to bindService (Robolectric creates no
 * bound service by itself), and starts MainTabbedActivity the way the launcher does.
 */
public class Host {
    public static final int SONG_DURATION_MS = 180000;
    private static ApiServer server;
    public static MusicService musicService;
    /** The data sources that the app handed to the host's MediaPlayer, in order. */
    public static final List<DataSource> dataSources = new CopyOnWriteArrayList<DataSource>();

    /** The stand-in API server; SuurApi reads its address once, from the suur.api.base setting. */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("suur.api.base", server.baseUrl());
        }
        return server;
    }

    public static MusicService startMusicService() {
        Application app = RuntimeEnvironment.getApplication();
        dataSources.clear();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            dataSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(SONG_DURATION_MS, 0);
        });
        musicService = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                musicService.onBind(new Intent(app, MusicService.class)));
        return musicService;
    }

    public static ActivityController<MainTabbedActivity> startApp(Intent intent) throws Exception {
        server();
        startMusicService();
        ActivityController<MainTabbedActivity> controller = Robolectric.buildActivity(MainTabbedActivity.class, intent).setup();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > 0);
        return controller;
    }

    /**
     * Lets time pass on the main looper, where AQuery and the app deliver their results, until
     * done() holds.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
