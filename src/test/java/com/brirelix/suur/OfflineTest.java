/*
 * Covers offline use. Song downloads are queued one at a time, and songs without a source or
 * refused by the server are reported without blocking the rest. With no network only cached songs
 * play, and they play from their files. HttpGetProxy relays an HTTP GET from a local port to the
 * origin and writes the body to a cache file. When an answer breaks off, it finishes the file with
 * a Range request from where the cache stops.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;

import com.brirelix.suur.Activities.ExplorePlaylistActivity;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.CommonUtil;
import com.brirelix.suur.utils.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

public class OfflineTest extends SuurTestCase {

    private static void waitForPlaying(int songId) {
        Host.waitFor(() -> Host.musicService.isPng() && Host.musicService.getCurrentSong().getID() == songId);
    }

    /**
     * Queues downloads from a saved copy of "Evening Calm" and checks that each song with audio
     * ends up as a file and is marked cached. It also checks that a song with no audio, a song the
     * server doesn't know, and a track the server refuses each fail without holding up the queue,
     * and that the user is told.
     */
    @Test
    public void downloadsQueueUpOneAfterAnotherAndReportWhatFails() throws Exception {
        MainTabbedActivity activity = startApp();
        ExplorePlaylistActivity screen = openExploreItem(activity, "Featured playlists", 1);   // 203, 207, 210, 212, 204
        // Saves the featured playlist as a user playlist, so its rows get a download action.
        screen.findViewById(R.id.btnCreate).performClick();
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        ListView playlists = (ListView) activity.findViewById(R.id.playlists_list);
        Host.waitFor(() -> playlists != null && playlists.getAdapter().getCount() == 1);
        playlists.getAdapter().getView(0, null, playlists).performClick();
        ExplorePlaylistActivity mine = startedActivity(ExplorePlaylistActivity.class);
        ListView songs = (ListView) mine.findViewById(R.id.listView2);
        // Rows start at 1 because row 0 is the header: rows 1, 2, 5 and 3 are 203, 207, 204 and
        // 210.
        for (int row : new int[] {1, 2, 5, 3}) {   // 203 downloads while 207, 204 (no audio) and 210 wait
            songs.getAdapter().getView(row, null, songs).findViewById(R.id.btnAction).performClick();
        }
        Host.waitFor(() -> "No Source Found for 'Monsoon Reprise'".equals(dialogTitle()));
        // 210 was queued last, so once its file exists the downloads before it have had their
        // turn.
        Host.waitFor(() -> SongDownloadManager.getFile(210).exists());
        assertTrue(SongDownloadManager.getFile(203).exists() && SongDownloadManager.getFile(207).exists());
        assertFalse(SongDownloadManager.getFile(204).exists());
        Playlist playlist = PlaylistsManager.INSTANCE.getPlaylist("Evening Calm");
        // The song with no source is not marked cached, while the last download is.
        assertFalse(playlist.songWithId(204).getCached());
        assertTrue(playlist.songWithId(210).getCached());

        // a song the server no longer knows doesn't hold up the one queued after it
        SongDownloadManager.INSTANCE.downloadSong(new Song(299, "Withdrawn", "", ""), null);
        SongDownloadManager.INSTANCE.downloadSong(new Song(201, "Rain on the Window", "", ""), null);
        Host.waitFor(() -> SongDownloadManager.getFile(201).exists());

        // a track the server refuses (an outdated client id) can't be cached, and the user is told
        UserManager.INSTANCE.setSoundCloudKey("outdated");
        // Row 4 is 212, the one song of the playlist not yet downloaded.
        songs.getAdapter().getView(4, null, songs).findViewById(R.id.btnAction).performClick();   // 212
        Host.waitFor(() -> !playlist.songWithId(212).getCached());
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        Host.waitFor(() -> activity.findViewById(R.id.song_list) != null);
        // Queues all the playlist's songs so that 212 can be played. The queue list has no header,
        // so index 3 is 212.
        screen.queueAllClicked(null);
        ListView queue = (ListView) activity.findViewById(R.id.song_list);
        queue.getAdapter().getView(3, null, queue).performClick();   // 212
        // Playing the refused song tries to cache it, fails and tells the user, and no file is
        // left behind.
        Host.waitFor(() -> "Failed to cache song 'Gulls at Noon'".equals(dialogTitle()));
        assertFalse(SongDownloadManager.getFile(212).exists());
    }

    /**
     * Plays 203 and 210 so they are cached, then removes the network. A song that was never
     * downloaded is refused and the current song keeps playing. Next and previous then step over
     * uncached songs, wrapping around the queue, and the cached song plays from its local file.
     */
    @Test
    public void offlineOnlyCachedSongsPlayFromTheirFiles() throws Exception {
        MainTabbedActivity activity = startApp();
        openExploreItem(activity, "Featured playlists", 1).queueAllClicked(null);   // 203, 207, 210, 212, 204
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        Host.waitFor(() -> activity.findViewById(R.id.song_list) != null);
        ListView queue = (ListView) activity.findViewById(R.id.song_list);
        queue.getAdapter().getView(0, null, queue).performClick();
        waitForPlaying(203);
        queue.getAdapter().getView(2, null, queue).performClick();
        waitForPlaying(210);
        // Waits for 210's cached flag, which is set some time after it starts playing.
        Host.waitFor(() -> CurrentQueueManager.INSTANCE.getSongsList().get(2).getCached());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        queue.getAdapter().getView(1, null, queue).performClick();   // 207 was never downloaded
        assertEquals("Song not cached.", dialogTitle());
        assertEquals(210, Host.musicService.getCurrentSong().getID());

        // From 210, the songs 212 and 204 are not cached, so next wraps around to 203.
        activity.findViewById(R.id.nextButton).performClick();   // the cached songs only: 210 -> 203
        waitForPlaying(203);
        // The last data source the player was given must be the cached file's URI, not the
        // server's track URL.
        assertEquals(DataSource.toDataSource(Uri.fromFile(SongDownloadManager.getFile(203)).toString()),
                Host.dataSources.get(Host.dataSources.size() - 1));
        activity.findViewById(R.id.imageButton3).performClick();   // and back: 203 -> 210
        waitForPlaying(210);
    }

    /**
     * Checks that HttpGetProxy maps a URL to a local one and serves the same bytes as the origin,
     * caches them, then serves them from the cache, and cannot bind a port that is already taken.
     * A scripted origin then shows how it handles a header cut short and a partial cache.
     */
    @Test
    public void httpGetProxyServesATrackAndThenItsCache() throws Exception {
        startApp();
        String track = server.baseUrl() + "tracks/7001?client_id=" + server.clientId();
        int port;
        // Binds port 0 to get a free port from the system, then closes it so the proxy can bind
        // that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpGetProxy proxy = new HttpGetProxy(RuntimeEnvironment.getApplication(), port);
        String local = proxy.getLocalURL(track);
        // Only scheme, host and port are replaced by the local ones; path and query pass through
        // as they were.
        assertEquals("http://127.0.0.1:" + port + "/tracks/7001?client_id=" + server.clientId(), local);
        proxy.startProxy();

        byte[] direct = get(track);
        assertArrayEquals(direct, get(local));
        // The cache file is written after the answer has been served, so it may appear only later.
        Host.waitFor(() -> proxy.getCache(track) != null);
        assertEquals(direct.length, new File(proxy.getCache(track)).length());
        assertArrayEquals(direct, get(local));   // now from the cache
        assertNull(proxy.getCache(server.baseUrl() + "tracks/7002?client_id=" + server.clientId()));
        try {
            // A second proxy on the same port must fail to start with an IOException.
            new HttpGetProxy(RuntimeEnvironment.getApplication(), port).startProxy();   // the port is taken
            fail();
        } catch (IOException expected) {
        }

        // a server that sends each answer in one write, the first cut short before its header ends
        List<String> requests = new CopyOnWriteArrayList<>();
        List<Socket> remotes = new CopyOnWriteArrayList<>();
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread serve = new Thread(() -> {
                // One canned answer per accepted connection, in order. The first stops inside the
                // status line, the second is a full 5-byte answer, and the third is a 206 that
                // carries the last 2 bytes.
                for (String answer : new String[] {"HTTP/1.1 200", "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello",
                        "HTTP/1.1 206 Partial Content\r\nContent-Length: 2\r\n\r\nlo"}) {
                    try {
                        Socket s = origin.accept();
                        remotes.add(s);
                        String request = "";
                        // Reads byte by byte until the blank line that ends the request headers,
                        // so none of the next request is read by mistake.
                        for (int b; !request.endsWith("\r\n\r\n") && (b = s.getInputStream().read()) != -1; ) request += (char) b;
                        requests.add(request);
                        s.getOutputStream().write(answer.getBytes());
                        // Shutting down the output gives the proxy end-of-stream, which marks
                        // where each answer ends.
                        s.shutdownOutput();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            serve.start();
            String file = "http://127.0.0.1:" + origin.getLocalPort() + "/2010-live.wav";
            // Called only for its effect on the proxy: afterwards a request for this path on the
            // proxy port goes to this origin, as the requests below show.
            proxy.getLocalURL(file);
            String host = "Host: 127.0.0.1:" + port + "\r\n\r\n";
            // With the origin's header cut short, the client gets an empty answer rather than a
            // partial one.
            assertEquals("", raw(port, "GET /2010-live.wav HTTP/1.1\r\n" + host));
            // Puts 3 of the 5 bytes into the cache file named from the URL, so the proxy finds a
            // partial cache.
            Files.write(new File(Config.CACHEDIR_DEFAULT, CommonUtil.getValidFileName(file)).toPath(), "hel".getBytes());
            // The request arrives in two writes; the client still gets the origin's full answer,
            // "hello", unchanged.
            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", raw(port, "GET /2010-live.wav HTTP/1.1\r\n", host));
            serve.join(5000);
            String forwarded = "GET /2010-live.wav HTTP/1.1\r\nHost: 127.0.0.1:" + origin.getLocalPort() + "\r\nRange: bytes=";
            // Each forwarded request names the origin as Host and adds a Range. The client's two
            // requests ask from byte 0. Then, since the cache holds "hel" (3 bytes), the proxy
            // asks from byte 3 on its own.
            assertEquals(Arrays.asList(forwarded + "0-\r\n\r\n", forwarded + "0-\r\n\r\n", forwarded + "3-\r\n\r\n"), requests);
            Host.waitFor(() -> proxy.getCache(file) != null);
            // The 2 bytes "lo" are appended to "hel", leaving the whole body in the cache.
            assertEquals("hello", new String(Files.readAllBytes(new File(proxy.getCache(file)).toPath())));
            for (Socket s : remotes) {   // the proxy hung up on each
                s.setSoTimeout(5000);
                // A read of -1 shows the proxy closed its side of each connection to the origin.
                assertEquals(-1, s.getInputStream().read());
                s.close();
            }
        }
    }

    /** Sends the request in parts, a moment apart, and reads the answer to its end. */
    private static String raw(int port, String... parts) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            for (String part : parts) {
                // The pause before each part makes the proxy read the parts separately instead of
                // in one read.
                Thread.sleep(100);
                s.getOutputStream().write(part.getBytes());
            }
            // Reads until the proxy closes the connection; the 5 second timeout fails the read if
            // it never does.
            return new String(s.getInputStream().readAllBytes());
        }
    }

    /**
     * Fetches a URL with a plain GET and returns the whole body, used for both the origin and the
     * proxy.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
