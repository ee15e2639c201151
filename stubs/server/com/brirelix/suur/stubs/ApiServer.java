// Stand-in for the app's web API server (which can't be had here): a small HTTP server on
// 127.0.0.1 that speaks the app's JSON protocol, serves generated WAV tracks and PNG artwork,
// keeps users, playlists and what the app reported in memory, and computes every answer from
// catalog.json and the request; run alone with main().
package com.brirelix.suur.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PAGE = 10, FIRST_USER_ID = 101, FIRST_PLAYLIST_ID = 5001;

    public final List<JSONObject> listens = new CopyOnWriteArrayList<>();
    public final List<JSONObject> deviceRegistrations = new CopyOnWriteArrayList<>();
    public final List<JSONObject> notFoundMarks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> wrongSongReports = new CopyOnWriteArrayList<>();

    private final Map<Long, JSONObject> movies = new LinkedHashMap<>(), songs = new LinkedHashMap<>(),
            featured = new LinkedHashMap<>(), stations = new LinkedHashMap<>();
    private final Set<Long> trackIds = new HashSet<>();
    private final JSONArray attributions;
    private final List<User> users = new ArrayList<>();
    private final int catalogUsers;
    private final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    private final Map<Long, Long> lastRadioSong = new HashMap<>();
    private final String clientId = hex(16);
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private long nextUserId, nextPlaylistId, lastStamp;

    private record User(long id, String email, String password, String name, String authKey, boolean editor) {}

    private static final class Playlist {
        long id, ownerId, updatedAt;
        String name, shareToken;
        boolean isPublic;
        final List<Long> songIds = new ArrayList<>();
    }

    /** A failed request: its HTTP status and the message the app shows. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/catalog.json")) {
            if (in == null) throw new IOException("catalog.json is not on the class path");
            JSONObject catalog = new JSONObject(new String(in.readAllBytes(), UTF_8));
            index(catalog.getJSONArray("movies"), movies);
            index(catalog.getJSONArray("songs"), songs);
            index(catalog.getJSONArray("featuredPlaylists"), featured);
            index(catalog.getJSONArray("radioStations"), stations);
            attributions = catalog.getJSONArray("attributions");
            JSONArray us = catalog.getJSONArray("users");
            for (int i = 0; i < us.length(); i++) {
                JSONObject o = us.getJSONObject(i);
                users.add(new User(o.getLong("id"), o.getString("email"), o.getString("password"),
                        o.getString("name"), o.getString("auth_key"), o.optBoolean("isEditor")));
            }
        } catch (JSONException e) {
            throw new IOException("catalog.json: " + e.getMessage(), e);
        }
        for (JSONObject s : songs.values()) {
            if (s.has("trackId")) trackIds.add(s.optLong("trackId"));
        }
        catalogUsers = users.size();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        reset();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public String baseUrl() { return base; }

    /** The key app/info hands out; track URLs need it as client_id. */
    public String clientId() { return clientId; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Forgets users created at run time, their playlists and all records; catalog users stay. */
    public synchronized void reset() {
        users.subList(catalogUsers, users.size()).clear();
        playlists.clear();
        lastRadioSong.clear();
        listens.clear();
        deviceRegistrations.clear();
        notFoundMarks.clear();
        wrongSongReports.clear();
        nextUserId = FIRST_USER_ID;
        for (User u : users) nextUserId = Math.max(nextUserId, u.id() + 1);
        nextPlaylistId = FIRST_PLAYLIST_ID;
    }

    /** Copies of that user's playlists: {id, name, is_public, updated_at, share_token, songIds}. */
    public synchronized List<JSONObject> playlistsOf(String email) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (Playlist p : playlists.values()) {
                User owner = users.stream().filter(u -> u.id() == p.ownerId).findFirst().orElse(null);
                if (owner == null || !owner.email().equalsIgnoreCase(email)) continue;
                JSONArray ids = new JSONArray();
                for (Long id : p.songIds) ids.put(id);
                out.add(playlistJson(p).put("share_token", p.shareToken).put("songIds", ids));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            List<String> p = segments(ex.getRequestURI().getRawPath());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (method.equals("GET") && is(p, "tracks", "*")) {
                track(ex, p.get(1), q);
            } else if (method.equals("GET") && is(p, "art", "*") && p.get(1).endsWith(".png")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = png(p.get(1).substring(0, p.get(1).length() - 4));
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else {
                Headers h = ex.getRequestHeaders();
                if (h.getFirst("sr-platform") == null) throw new Fail(400, "Missing sr-platform header.");
                JSONObject body = body(ex);
                Object answer;
                synchronized (this) {
                    answer = route(method, p, q, body, h);
                }
                json(ex, 200, answer);
            }
        } catch (Fail f) {
            json(ex, f.code, error(f.getMessage()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            json(ex, 500, error("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static List<String> segments(String rawPath) {
        String path = rawPath.replaceAll("^/+|/+$", "");
        List<String> out = new ArrayList<>();
        try {
            for (String s : path.split("/", -1)) out.add(URLDecoder.decode(s, UTF_8));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Bad URL.");
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return out;
    }

    /** True when the path has exactly these segments; "*" matches any one. */
    private static boolean is(List<String> p, String... pattern) {
        if (p.size() != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p.get(i))) return false;
        }
        return true;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, "The request body is not a JSON object.");
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("ok", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int code, Object answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---- the API ----

    private Object route(String method, List<String> p, Map<String, String> q, JSONObject body, Headers h)
            throws JSONException {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && is(p, "app", "info")) return new JSONObject().put("clientId", clientId);
        if (get && is(p, "page", "explore")) {
            return new JSONArray().put(group("playlist", "Featured playlists", featured))
                    .put(group("movie", "Movies", movies)).put(group("radio", "Radio", stations));
        }
        if (get && is(p, "playlist", "featured", "info", "*")) return exploreItem("playlist", find(featured, p.get(3)));
        if (get && is(p, "playlist", "featured", "*", "songs")) return songList(ids(find(featured, p.get(2))));
        if (get && is(p, "movies", "*")) return exploreItem("movie", find(movies, p.get(1)));
        if (get && is(p, "movies", "*", "songs")) {
            long movieId = find(movies, p.get(1)).getLong("id");
            List<Long> ids = new ArrayList<>();
            for (JSONObject s : songs.values()) if (s.getLong("movieId") == movieId) ids.add(s.getLong("id"));
            return songList(ids);
        }
        if (get && is(p, "songs", "*")) return songDetail(find(songs, p.get(1)));
        if (get && is(p, "search", "suggestion", "*")) return suggestions(p.get(2).toLowerCase(Locale.ROOT));
        if (get && is(p, "search", "*", "*")) return search(p.get(1).toLowerCase(Locale.ROOT), p.get(2));
        if (get && is(p, "related", "songs", "*")) return related(find(songs, p.get(2)));
        if (get && is(p, "radio-station", "*", "song")) return radio(find(stations, p.get(1)));
        if (get && is(p, "corp", "attributions")) return attributions;
        if (get && is(p, "soundcloud", "version", "*", "*")) {
            long songId = find(songs, p.get(2)).getLong("id"), sourceTrackId = id(p.get(3));
            wrongSongReports.add(new JSONObject().put("songId", songId).put("sourceTrackId", sourceTrackId));
            return new JSONObject().put("ok", true).put("songId", songId);
        }
        if (post && is(p, "soundcloud", "mark_not_found", "*")) {
            long songId = find(songs, p.get(2)).getLong("id");
            notFoundMarks.add(new JSONObject().put("songId", songId).put("sourceId", body.opt("sourceId")));
            return new JSONObject().put("ok", true).put("songId", songId);
        }
        if (post && is(p, "event", "listen", "*")) {
            long songId = find(songs, p.get(2)).getLong("id");
            User u = byKey(h.getFirst("sr-ak"));
            listens.add(new JSONObject().put("songId", songId).put("type", body.optString("type"))
                    .put("mediaType", body.optString("mediaType")).put("userId", u == null ? 0 : u.id()));
            return new JSONObject().put("ok", true).put("songId", songId);
        }
        if (post && is(p, "user-device", "register")) {
            deviceRegistrations.add(new JSONObject(body.toString()));
            return new JSONObject().put("ok", true);
        }
        if (!p.get(0).equals("user")) throw new Fail(404, "Not found: " + method + " /" + String.join("/", p));
        if (post && is(p, "user", "login")) return login(body);
        if (post && is(p, "user", "register")) return register(body);
        if (get && is(p, "user", "playlist", "shared", "info", "*")) {
            Playlist pl = shared(p.get(4), q);
            JSONArray art = new JSONArray();
            if (!pl.songIds.isEmpty()) art.put(songArt(songs.get(pl.songIds.get(0))));
            String href = base + "user/playlist/shared/" + pl.id + "/songs?share_token=" + pl.shareToken;
            return new JSONObject().put("id", pl.id).put("type", "user_playlist").put("name", pl.name)
                    .put("artworks", art).put("links", link("songs", href)).put("has_multiple_albums", false);
        }
        if (get && is(p, "user", "playlist", "shared", "*", "songs")) return songList(shared(p.get(3), q).songIds);
        User user = byKey(h.getFirst("sr-ak"));
        if (user == null) throw new Fail(401, "Please log in.");
        if (get && is(p, "user", "playlist")) {
            JSONArray out = new JSONArray();
            for (Playlist pl : playlists.values()) if (pl.ownerId == user.id()) out.put(playlistJson(pl));
            return out;
        }
        if (post && is(p, "user", "playlist")) {
            Playlist pl = new Playlist();
            pl.name = body.optString("name").trim();
            if (pl.name.isEmpty()) throw new Fail(400, "Please give the playlist a name.");
            List<Long> ids = songIds(body);
            if (ids != null) pl.songIds.addAll(ids);
            pl.isPublic = flag(body.opt("isPublic"));
            pl.id = nextPlaylistId++;
            pl.ownerId = user.id();
            pl.shareToken = hex(8);
            pl.updatedAt = stamp();
            playlists.put(pl.id, pl);
            return playlistJson(pl);
        }
        if (get && is(p, "user", "playlist", "info", "*")) {
            Playlist pl = own(user, p.get(3));
            return new JSONObject().put("id", pl.id).put("name", pl.name)
                    .put("updated_at", STAMP.format(Instant.ofEpochSecond(pl.updatedAt)))
                    .put("share_token", pl.shareToken);
        }
        if (is(p, "user", "playlist", "*")) {
            Playlist pl = own(user, p.get(2));
            if (get) return songList(pl.songIds);
            if (method.equals("DELETE")) {
                playlists.remove(pl.id);
                return new JSONArray();
            }
            if (post) return update(pl, body);
        }
        throw new Fail(404, "Not found: " + method + " /" + String.join("/", p));
    }

    private JSONObject update(Playlist pl, JSONObject body) throws JSONException {
        List<Long> ids = songIds(body);
        if ("addOnly".equals(body.optString("mode"))) {
            if (ids != null) for (Long id : ids) if (!pl.songIds.contains(id)) pl.songIds.add(id);
        } else {
            if (ids != null) {
                pl.songIds.clear();
                pl.songIds.addAll(ids);
            }
            if (!body.optString("name").trim().isEmpty()) pl.name = body.optString("name").trim();
            if (body.has("isPublic")) pl.isPublic = flag(body.opt("isPublic"));
        }
        pl.updatedAt = stamp();
        return playlistJson(pl);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        String email = body.optString("usernameOrEmail").trim(), password = body.optString("password");
        for (User u : users) {
            if (u.email().equalsIgnoreCase(email) && u.password().equals(password)) return userJson(u);
        }
        throw new Fail(401, "Wrong email or password.");
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String email = body.optString("email").trim(), password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "Please enter an email and a password.");
        for (User u : users) {
            if (u.email().equalsIgnoreCase(email)) throw new Fail(409, "This email is already registered.");
        }
        String name = body.optString("name").trim();
        if (name.isEmpty()) name = email.replaceAll("@.*", "");
        User u = new User(nextUserId++, email, password, name, hex(16), false);
        users.add(u);
        return userJson(u);
    }

    private JSONObject group(String type, String name, Map<Long, JSONObject> from) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject o : from.values()) items.put(exploreItem(type, o));
        return new JSONObject().put("type", type).put("name", name).put("items", items);
    }

    private JSONObject exploreItem(String type, JSONObject o) throws JSONException {
        long id = o.getLong("id");
        String songsPath = type.equals("movie") ? "movies/" + id + "/songs"
                : type.equals("radio") ? "radio-station/" + id + "/song" : "playlist/featured/" + id + "/songs";
        JSONObject item = new JSONObject().put("id", id).put("type", type).put("name", o.getString("name"))
                .put("artworks", new JSONArray().put(art(type, id))).put("links", link("songs", base + songsPath))
                .put("has_multiple_albums", false);
        if (type.equals("movie")) item.put("trailer_youtube_link", o.optString("trailer_youtube_link"));
        return item;
    }

    private JSONObject song(JSONObject s) throws JSONException {
        JSONObject m = movies.get(s.getLong("movieId"));
        long id = s.getLong("id");
        JSONObject movie = new JSONObject().put("id", m.getLong("id")).put("name", m.getString("name"))
                .put("year", m.getInt("year")).put("artworks", new JSONArray().put(songArt(s)))
                .put("singers", m.getJSONArray("singers"));
        return new JSONObject().put("id", id).put("title", s.getString("title")).put("movie", movie)
                .put("singers", s.getJSONArray("singers")).put("year", s.optInt("year", m.getInt("year")))
                .put("artwork", songArt(s)).put("links", link("details", base + "songs/" + id))
                .put("has_no_soundcloud_source", !s.has("trackId"));
    }

    private JSONObject songDetail(JSONObject s) throws JSONException {
        JSONArray tracks = new JSONArray(), videos = new JSONArray();
        if (s.has("trackId")) {
            long track = s.getLong("trackId");
            tracks.put(new JSONObject().put("id", track).put("trackUrl", base + "tracks/" + track));
        }
        if (s.has("youTubeVideoId")) videos.put(new JSONObject().put("videoId", s.getString("youTubeVideoId")));
        return song(s).put("soundCloudTracks", tracks).put("youTubeVideos", videos);
    }

    private JSONArray songList(List<Long> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (Long id : ids) if (songs.containsKey(id)) out.put(song(songs.get(id)));
        return out;
    }

    private JSONArray suggestions(String term) throws JSONException {
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject s : songs.values()) names.add(s.getString("title"));
        for (JSONObject m : movies.values()) names.add(m.getString("name"));
        for (JSONObject s : songs.values()) names.addAll(strings(s.getJSONArray("singers")));
        for (JSONObject m : movies.values()) names.addAll(strings(m.getJSONArray("singers")));
        JSONArray out = new JSONArray();
        for (String name : names) {
            if (out.length() < PAGE && name.toLowerCase(Locale.ROOT).contains(term)) {
                out.put(new JSONObject().put("name", name));
            }
        }
        return out;
    }

    private JSONArray search(String term, String page) throws JSONException {
        long n = id(page);
        List<Long> hits = new ArrayList<>();
        for (JSONObject s : songs.values()) {
            List<String> fields = strings(s.getJSONArray("singers"));
            fields.add(s.getString("title"));
            fields.add(movies.get(s.getLong("movieId")).getString("name"));
            if (fields.stream().anyMatch(f -> f.toLowerCase(Locale.ROOT).contains(term))) hits.add(s.getLong("id"));
        }
        int from = (int) Math.min(Math.max(0, (n - 1) * PAGE), hits.size());
        return n < 1 ? new JSONArray() : songList(hits.subList(from, Math.min(hits.size(), from + PAGE)));
    }

    private JSONArray related(JSONObject song) throws JSONException {
        List<String> singers = strings(song.getJSONArray("singers"));
        List<Long> ids = new ArrayList<>();
        for (JSONObject s : songs.values()) {
            if (s.getLong("id") == song.getLong("id")) continue;
            boolean sameMovie = s.getLong("movieId") == song.getLong("movieId");
            boolean sameSinger = strings(s.getJSONArray("singers")).stream().anyMatch(singers::contains);
            if (sameMovie || sameSinger) ids.add(s.getLong("id"));
        }
        return songList(ids);
    }

    /** The station's songs in turn, so a song never comes twice in a row. */
    private JSONObject radio(JSONObject station) throws JSONException {
        List<Long> ids = ids(station);
        if (ids.isEmpty()) throw new Fail(404, "This station has no songs.");
        Long last = lastRadioSong.get(station.getLong("id"));
        long next = ids.get(last == null ? 0 : (ids.indexOf(last) + 1) % ids.size());
        lastRadioSong.put(station.getLong("id"), next);
        return song(songs.get(next));
    }

    private Playlist shared(String id, Map<String, String> q) {
        Playlist pl = playlists.get(id(id));
        if (pl == null || !pl.shareToken.equals(q.get("share_token"))) {
            throw new Fail(404, "This playlist is not shared.");
        }
        return pl;
    }

    private Playlist own(User user, String id) {
        Playlist pl = playlists.get(id(id));
        if (pl == null || pl.ownerId != user.id()) throw new Fail(404, "Playlist not found.");
        return pl;
    }

    private List<Long> songIds(JSONObject body) {
        JSONArray a = body.optJSONArray("songIds");
        if (a == null) return null;
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            long id = a.optLong(i, -1);
            if (!songs.containsKey(id)) throw new Fail(400, "Unknown song: " + a.opt(i));
            ids.add(id);
        }
        return ids;
    }

    private JSONObject playlistJson(Playlist pl) throws JSONException {
        return new JSONObject().put("id", pl.id).put("name", pl.name).put("is_public", pl.isPublic)
                .put("updated_at", STAMP.format(Instant.ofEpochSecond(pl.updatedAt)));
    }

    private static JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id()).put("email", u.email()).put("name", u.name())
                .put("auth_key", u.authKey()).put("isEditor", u.editor());
    }

    private User byKey(String authKey) {
        for (User u : users) if (u.authKey().equals(authKey)) return u;
        return null;
    }

    /** Server clock: each change is stamped strictly later (by whole seconds) than the last one. */
    private long stamp() {
        lastStamp = Math.max(Instant.now().getEpochSecond(), lastStamp + 1);
        return lastStamp;
    }

    // ---- small helpers ----

    private static void index(JSONArray items, Map<Long, JSONObject> into) throws JSONException {
        for (int i = 0; i < items.length(); i++) into.put(items.getJSONObject(i).getLong("id"), items.getJSONObject(i));
    }

    private static JSONObject find(Map<Long, JSONObject> from, String id) {
        JSONObject o = from.get(id(id));
        if (o == null) throw new Fail(404, "Not found: " + id);
        return o;
    }

    private static long id(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Fail(404, "Not found: " + text);
        }
    }

    private static List<Long> ids(JSONObject o) throws JSONException {
        JSONArray a = o.getJSONArray("songIds");
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getLong(i));
        return out;
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static boolean flag(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && Arrays.asList("true", "1").contains(v.toString().toLowerCase(Locale.ROOT));
    }

    private static JSONObject link(String name, String href) throws JSONException {
        return new JSONObject().put(name, new JSONObject().put("href", href));
    }

    private String art(String kind, long id) {
        return base + "art/" + kind + "-" + id + ".png";
    }

    private String songArt(JSONObject song) throws JSONException {
        return art("movie", song.getLong("movieId"));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- generated media ----

    /** A 1 s, 8 kHz, mono, 16-bit sine whose pitch depends on the track; honours "Range: bytes=N-[M]". */
    private void track(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        Headers out = ex.getResponseHeaders();
        out.set("Connection", "close");
        if (!clientId.equals(q.get("client_id"))) throw new Fail(401, "Unknown client_id.");
        long trackId = id(name);
        if (!trackIds.contains(trackId)) throw new Fail(404, "No such track.");
        byte[] wav = wav(trackId);
        int from = 0, to = wav.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            from = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
            if (!m.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(m.group(2)), to);
            if (from > to) {
                out.set("Content-Range", "bytes */" + wav.length);
                throw new Fail(416, "Range not satisfiable.");
            }
        }
        boolean partial = from > 0 || to < wav.length - 1;
        out.set("Content-Type", "audio/wav");
        out.set("Accept-Ranges", "bytes");
        if (partial) out.set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(wav, from, to - from + 1);
        }
    }

    private static byte[] wav(long trackId) {
        int rate = 8000, samples = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(US_ASCII)).putInt(2 * samples);
        double hz = 220 + (trackId % 16) * 30;
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    /** A 48x48 PNG of one colour derived from the name. */
    private static byte[] png(String name) {
        int size = 48, h = name.hashCode(), row = 1 + 3 * size;
        byte[] pixels = new byte[size * row];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * row + 1 + 3 * x] = (byte) (64 + (h & 127));
                pixels[y * row + 2 + 3 * x] = (byte) (64 + ((h >> 8) & 127));
                pixels[y * row + 3 + 3 * x] = (byte) (64 + ((h >> 16) & 127));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
