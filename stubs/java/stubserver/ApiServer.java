/*
 * Stand-in for the app's REST server: the ws_* string resources (src/main/res/values/ws.xml) point
 * at it on http://localhost:8765/. It loads tracks, trending playlists and the newest app version
 * from stubs/data/server-data.json (or the path in the system property "stubserver.data"), keeps
 * users, their favourites, downloads, playlists and all counters in memory, and serves each
 * track's audio (link_play) as a short generated WAV tone.
 * Run from the project folder (port defaults to 8765):
 *   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.5/gson-2.8.5.jar stubserver.ApiServer [port] [data file]
 * From Java: ApiServer server = ApiServer.start(8765); ... server.stop(); (start(0) picks a free port, see getPort())
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer implements HttpHandler {
    /** Track fields that count up and that charts sort by. */
    private static final List<String> COUNTERS = Arrays.asList("playTime", "downloadTime", "love");
    /** Length of each list in the charts overview and of a chart in detail. */
    private static final int TOP = 5, CHART = 50;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<JsonObject> tracks = new ArrayList<>();
    private final Map<String, JsonObject> trackById = new HashMap<>();
    private final Map<String, JsonObject> trending = new LinkedHashMap<>();
    private final JsonObject apps;
    private final Map<String, User> users = new HashMap<>();
    private int nextId = 1;

    private static class User {
        JsonObject profile;
        final Set<String> favorites = new LinkedHashSet<>(), downloads = new LinkedHashSet<>();
        final Map<String, Playlist> playlists = new LinkedHashMap<>();
    }

    private static class Playlist {
        String id, name, createdAt;
        final Set<String> songs = new LinkedHashSet<>();
    }

    /** An answer other than 200: its code and message. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ApiServer(int port, String dataPath) throws IOException {
        JsonObject data;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(dataPath)), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(in).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("tracks")) {
            tracks.add(e.getAsJsonObject());
            trackById.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            trending.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        }
        apps = data.getAsJsonObject("app");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(pool);
    }

    /** Starts on the port (0 picks a free one) with the data file of property "stubserver.data". */
    public static ApiServer start(int port) throws IOException {
        return start(port, System.getProperty("stubserver.data", "stubs/data/server-data.json"));
    }

    public static ApiServer start(int port, String dataPath) throws IOException {
        ApiServer apiServer = new ApiServer(port, dataPath);
        apiServer.server.start();
        return apiServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ApiServer apiServer = args.length > 1 ? start(port, args[1]) : start(port);
        System.out.println("ApiServer listening on http://localhost:" + apiServer.getPort() + "/");
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort());
            if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/audio/")) {
                out = audio(path.substring(7));
                type = "audio/wav";
            } else {
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.add("result", route(method, path.substring(1).split("/"), query(exchange.getRequestURI().getRawQuery()), body, base));
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            out = error(f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            out = error(null);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
        exchange.sendResponseHeaders(code, head ? -1 : out.length);
        if (!head) exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static byte[] error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        if (message != null) answer.addProperty("message", message);
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private synchronized JsonElement route(String method, String[] s, Map<String, String> q, String body, String base) {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT"), delete = method.equals("DELETE");
        if (get && is(s, "playlists", "trending")) {
            JsonArray result = new JsonArray();
            for (JsonObject p : page(new ArrayList<>(trending.values()), q.get("skip"), q.get("limit"))) {
                result.add(summary(p));
            }
            return result;
        }
        if (get && is(s, "playlists", "trending", "*")) {
            JsonObject p = trending.get(s[2]);
            if (p == null) throw new Fail(404, "unknown playlist");
            JsonObject result = summary(p);
            List<String> ids = new ArrayList<>();
            for (JsonElement id : p.getAsJsonArray("song_ids")) ids.add(id.getAsString());
            result.add("song_ids", songs(ids, base));
            return result;
        }
        if (get && is(s, "ranks")) {
            List<JsonObject> play = chart(0, "-playTime");
            JsonObject result = new JsonObject();
            result.add("song", play.isEmpty() ? JsonNull.INSTANCE : out(play.get(0), base));
            result.add("play", array(play.subList(0, Math.min(TOP, play.size())), base));
            List<JsonObject> download = chart(0, "-downloadTime");
            result.add("download", array(download.subList(0, Math.min(TOP, download.size())), base));
            JsonObject months = new JsonObject();
            for (int month = 1; month <= 12; month++) {
                List<JsonObject> chart = chart(month, "-playTime");
                months.add(String.format("%02d", month), array(chart.subList(0, Math.min(TOP, chart.size())), base));
            }
            result.add("months", months);
            return result;
        }
        if (get && is(s, "ranks", "*")) {
            List<JsonObject> chart = chart(number(s[1], 0, 12), q.containsKey("sort") ? q.get("sort") : "-playTime");
            return array(chart.subList(0, Math.min(CHART, chart.size())), base);
        }
        if (get && is(s, "tracks", "recent", "*")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : newestFirst()) {
                if (s[2].equals("all") || s[2].equals(t.get("cateId").getAsString())) found.add(t);
            }
            return array(page(found, q.get("skip"), q.get("limit")), base);
        }
        if (post && is(s, "tracks", "search")) {
            JsonObject b = json(body);
            String text = b.has("query") && !b.get("query").isJsonNull() ? b.get("query").getAsString().toLowerCase() : "";
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : newestFirst()) {
                if (str(t, "title").toLowerCase().contains(text) || str(t, "author").toLowerCase().contains(text)) found.add(t);
            }
            return array(page(found, b.has("skip") ? b.get("skip").getAsString() : null, b.has("limit") ? b.get("limit").getAsString() : null), base);
        }
        if (put && is(s, "tracks", "*", "*")) {
            JsonObject t = track(s[1]);
            if (!COUNTERS.contains(s[2])) throw new Fail(400, "unknown attribute");
            t.addProperty(s[2], t.get(s[2]).getAsInt() + 1);
            return out(t, base);
        }
        if (get && is(s, "app", "version", "*", "*")) {
            if (!apps.has(s[2])) throw new Fail(404, "unknown os");
            JsonObject result = apps.getAsJsonObject(s[2]).deepCopy();
            result.addProperty("url", str(result, "url").replace(":package", s[3]));
            return result;
        }
        if (post && is(s, "users")) {
            JsonObject b = json(body);
            String id = str(b, "user_id");
            User user = users.get(id);
            if (user == null) users.put(id, user = new User());
            user.profile = new JsonObject();
            user.profile.addProperty("_id", id);
            user.profile.addProperty("user_id", id);
            user.profile.addProperty("display_name", b.has("display_name") ? str(b, "display_name") : "");
            user.profile.addProperty("avatar", b.has("avatar") ? str(b, "avatar") : "");
            return user.profile;
        }
        if (get && (is(s, "users", "*", "favorites") || is(s, "users", "*", "downloads"))) {
            User user = user(s[1]);
            JsonObject result = new JsonObject();
            result.add("song_ids", songs(s[2].equals("favorites") ? user.favorites : user.downloads, base));
            return result;
        }
        if (get && is(s, "users", "*", "playlists")) {
            JsonArray result = new JsonArray();
            for (Playlist p : user(s[1]).playlists.values()) result.add(summary(p));
            return result;
        }
        if (get && is(s, "users", "*", "playlists", "*")) {
            Playlist p = playlist(user(s[1]), s[3]);
            JsonObject result = summary(p);
            result.add("song_ids", songs(p.songs, base));
            return result;
        }
        if ((post || delete) && (is(s, "sync", "favorites") || is(s, "sync", "downloads"))) {
            JsonObject b = json(body);
            User user = user(str(b, "user_id"));
            String song = str(b, "song_id");
            Set<String> set = s[1].equals("favorites") ? user.favorites : user.downloads;
            if (post) set.add(track(song).get("_id").getAsString());
            else set.remove(song);
            JsonObject result = new JsonObject();
            result.addProperty("user_id", str(b, "user_id"));
            result.addProperty("song_id", song);
            return result;
        }
        if ((post || put || delete) && is(s, "sync", "playlists")) {
            JsonObject b = json(body);
            User user = user(str(b, "user_id"));
            String name = delete ? null : str(b, "playlist_name").trim();
            Playlist p = post ? new Playlist() : playlist(user, str(b, "playlist_objectId"));
            if (post) {
                p.id = "p" + nextId++;
                p.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                user.playlists.put(p.id, p);
            }
            if (delete) user.playlists.remove(p.id);
            else p.name = name;
            return summary(p);
        }
        if (put && is(s, "sync", "playlists", "tracks")) {
            JsonObject b = json(body);
            Playlist p = playlist(user(str(b, "user_id")), str(b, "playlist_objectId"));
            String song = str(b, "song_id");
            if (b.has("is_new") && b.get("is_new").getAsBoolean()) p.songs.add(track(song).get("_id").getAsString());
            else p.songs.remove(song);
            return summary(p);
        }
        throw new Fail(404, "not found");
    }

    /** Whether the path segments match the pattern, where "*" matches any one segment. */
    private static boolean is(String[] segments, String... pattern) {
        if (segments.length != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(segments[i])) return false;
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new Fail(400, "bad query");
            }
        }
        return q;
    }

    private static JsonObject json(String body) {
        try {
            JsonElement e = new JsonParser().parse(body);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // falls through to the answer below
        }
        throw new Fail(400, "body is not a JSON object");
    }

    private static String str(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) throw new Fail(400, "missing " + key);
        return o.get(key).getAsString();
    }

    private static int number(String text, int min, int max) {
        try {
            int n = Integer.parseInt(text);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException e) {
            // falls through to the answer below
        }
        throw new Fail(400, "bad number " + text);
    }

    /** The skip/limit window of the list; skip defaults to 0 and limit to 30. */
    private static <T> List<T> page(List<T> list, String skip, String limit) {
        int from = Math.min(list.size(), skip == null ? 0 : number(skip, 0, Integer.MAX_VALUE));
        int count = limit == null ? 30 : number(limit, 0, Integer.MAX_VALUE);
        return list.subList(from, (int) Math.min(list.size(), (long) from + count));
    }

    private static String month(JsonObject track) {
        return str(track, "_created_at").substring(5, 7);
    }

    private List<JsonObject> newestFirst() {
        List<JsonObject> list = new ArrayList<>(tracks);
        list.sort(Comparator.comparing((JsonObject t) -> str(t, "_created_at")).reversed());
        return list;
    }

    /** Tracks of the month (1-12, or 0 for all) ordered by the sort field, "-" meaning descending. */
    private List<JsonObject> chart(int month, String sort) {
        boolean descending = sort.startsWith("-");
        String field = descending ? sort.substring(1) : sort;
        if (!COUNTERS.contains(field)) throw new Fail(400, "bad sort " + sort);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tracks) {
            if (month == 0 || month(t).equals(String.format("%02d", month))) list.add(t);
        }
        Comparator<JsonObject> order = Comparator.comparingInt(t -> t.get(field).getAsInt());
        list.sort(descending ? order.reversed() : order);
        return list;
    }

    private JsonObject track(String id) {
        JsonObject t = trackById.get(id);
        if (t == null) throw new Fail(404, "unknown track " + id);
        return t;
    }

    private User user(String id) {
        User user = users.get(id);
        if (user == null) throw new Fail(404, "unknown user " + id);
        return user;
    }

    private static Playlist playlist(User user, String id) {
        Playlist p = user.playlists.get(id);
        if (p == null) throw new Fail(404, "unknown playlist " + id);
        return p;
    }

    /** A copy of the track with link_play pointing at its audio on this server. */
    private static JsonObject out(JsonObject track, String base) {
        JsonObject copy = track.deepCopy();
        copy.addProperty("link_play", base + "/audio/" + str(track, "_id") + ".mp3");
        return copy;
    }

    private static JsonArray array(List<JsonObject> list, String base) {
        JsonArray result = new JsonArray();
        for (JsonObject t : list) result.add(out(t, base));
        return result;
    }

    private JsonArray songs(Iterable<String> ids, String base) {
        JsonArray result = new JsonArray();
        for (String id : ids) {
            if (trackById.containsKey(id)) result.add(out(trackById.get(id), base));
        }
        return result;
    }

    private static JsonObject summary(JsonObject trend) {
        JsonObject result = new JsonObject();
        for (String key : new String[]{"_id", "title", "thumb"}) result.add(key, trend.get(key));
        result.addProperty("count", trend.getAsJsonArray("song_ids").size());
        return result;
    }

    private static JsonObject summary(Playlist p) {
        JsonObject result = new JsonObject();
        result.addProperty("_id", p.id);
        result.addProperty("playlist_name", p.name);
        result.addProperty("_created_at", p.createdAt);
        result.addProperty("count", p.songs.size());
        return result;
    }

    /** Three seconds of 8 kHz 8-bit mono WAV, a tone whose pitch depends on the track. */
    private synchronized byte[] audio(String file) {
        String id = file.endsWith(".mp3") ? file.substring(0, file.length() - 4) : file;
        double hz = 220 + 20 * tracks.indexOf(track(id));
        int rate = 8000, samples = rate * 3;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) wav.put((byte) (128 + 40 * Math.sin(2 * Math.PI * hz * i / rate)));
        return wav.array();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
