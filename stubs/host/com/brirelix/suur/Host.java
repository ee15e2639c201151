package com.brirelix.suur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.stubs.ApiServer;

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
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(SONG_DURATION_MS, 10));
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        return service;
    }

    public static ActivityController<MainTabbedActivity> startApp(Intent intent) throws Exception {
        server();
        startMusicService();
        ActivityController<MainTabbedActivity> controller = Robolectric.buildActivity(MainTabbedActivity.class, intent).setup();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > 0);
        return controller;
    }

    /** Runs the main looper, where AQuery and the app deliver their results, until done() holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
