package com.brirelix.suur;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Database.SqliteController;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.DatabaseManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.stubs.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps the app's static state from one test to the next in the same class loader;
 * each test starts here as from a fresh install, against a fresh stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SuurTestCase {
    protected ApiServer server;

    @Before
    public void freshInstall() throws Exception {
        server = Host.server();
        server.reset();
        MainTabbedActivity.mainActivity = null;
        Playlist.playlistId = 0;
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(Playlist.class, "controller", new SqliteController(RuntimeEnvironment.getApplication()));
        for (Object singleton : new Object[] {UserManager.INSTANCE, CurrentQueueManager.INSTANCE,
                PlaylistsManager.INSTANCE, SongDownloadManager.INSTANCE}) {
            for (Field field : singleton.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(singleton);
                if (singleton == SongDownloadManager.INSTANCE && value instanceof Collection) ((Collection<?>) value).clear();
                else if (singleton == SongDownloadManager.INSTANCE && value instanceof Map) ((Map<?, ?>) value).clear();
                else if (!field.getType().isPrimitive()) field.set(singleton, null);
                else if (field.getType() == boolean.class) field.setBoolean(singleton, false);
                else field.setInt(singleton, 0);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
