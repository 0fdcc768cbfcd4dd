/*
 * Stand-in for the app's web services, for the tests and the start command on this machine: one
 * HTTPS server on 127.0.0.1:443 answering feedback, ratings, chord proposals, personal songs,
 * follower telemetry and catalogue updates the way the app's clients read them. stubs/hosts maps
 * the app's host names here (jdk.net.hosts.file) and the build makes its self-signed key store,
 * which the app's JVM trusts. What it is sent is kept in memory until it stops.
 */
package kz.evvelin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    /** Identical proposals from this many distinct voters make a candidate for publishing. */
    static final int CANDIDATE_VOTES = 3;

    /** Feedback submissions: their text fields, plus "id" and the screenshot's byte count. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    /** Follower telemetry sessions as the JSON documents that arrived. */
    public final List<JSONObject> telemetry = Collections.synchronizedList(new ArrayList<>());
    /** Chord proposals as their forms. */
    public final List<Map<String, String>> proposals = Collections.synchronizedList(new ArrayList<>());
    /** song id → voter → {vote, tempo percent or 0}. */
    private final Map<Integer, Map<String, int[]>> votes = new TreeMap<>();
    private final Map<String, Set<String>> proposalVoters = new HashMap<>();
    /** owner → song id → song JSON text. */
    public final Map<String, Map<String, String>> personal = Collections.synchronizedMap(new HashMap<>());
    private final byte[] archive;
    /** The catalogue's manifest as served; a test may spoil a field to see the app refuse it. */
    public final JSONObject manifest;
    private final HttpsServer server;

    private StubServer(Path catalog) throws Exception {
        archive = zip(catalog);
        manifest = new JSONObject().put("version", sha256(archive).substring(0, 16)).put("url", "catalog.zip")
                .put("sha256", sha256(archive)).put("songCount", new JSONObject(
                        new String(Files.readAllBytes(catalog.resolve("index.json")), StandardCharsets.UTF_8))
                        .getJSONArray("songs").length());
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/stub-keystore.p12")) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the catalogue in stubs/catalog. */
    public static StubServer start() throws Exception { return new StubServer(Paths.get("stubs", "catalog")); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = read(exchange.getRequestBody());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            switch (exchange.getRequestURI().getPath()) {
                case "/evvelin-feedback/submit.php": submit(exchange, body); break;
                case "/evvelin-feedback/ratings.php": ratings(exchange, query, post ? form(text(body)) : null); break;
                case "/feedback/chord-proposal.php": proposal(exchange, form(text(body))); break;
                case "/feedback/personal-songs.php": personalSongs(exchange, post ? form(text(body)) : query); break;
                case "/feedback/telemetry.php": telemetry(exchange, new JSONObject(text(body))); break;
                case "/catalog/manifest.json": reply(exchange, 200, manifest.toString().getBytes(StandardCharsets.UTF_8)); break;
                case "/catalog/catalog.zip": reply(exchange, 200, archive); break;
                default: reply(exchange, 404, "{\"ok\":false}");
            }
        } catch (Exception error) {
            reply(exchange, 400, "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(error)) + "}");
        }
    }

    /** multipart/form-data: text parts are kept, the screenshot must be a PNG. */
    private void submit(HttpExchange exchange, byte[] body) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> fields = new LinkedHashMap<>();
        // ISO-8859-1 maps each byte to one char, so parts can be cut as text and decoded after.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (name.equals("screenshot")) {
                if (value.length < 8 || value[1] != 'P' || value[2] != 'N' || value[3] != 'G') throw new IOException("screenshot");
                fields.put("screenshot_bytes", String.valueOf(value.length));
            } else fields.put(name, new String(value, StandardCharsets.UTF_8));
        }
        if (fields.getOrDefault("message", "").trim().isEmpty()) throw new IOException("message");
        String id = "fb-" + (feedback.size() + 1);
        fields.put("id", id);
        feedback.add(fields);
        reply(exchange, 201, "{\"ok\":true,\"id\":\"" + id + "\"}");
    }

    /** One vote per voter and song; a new vote replaces the voter's old one. */
    private synchronized void ratings(HttpExchange exchange, Map<String, String> query, Map<String, String> vote) throws Exception {
        if (query.containsKey("all")) {
            JSONObject all = new JSONObject();
            for (Integer song : votes.keySet()) {
                JSONObject counts = counts(song);
                all.put(String.valueOf(song), new JSONObject().put("likes", counts.getInt("likes")).put("dislikes", counts.getInt("dislikes")));
            }
            reply(exchange, 200, new JSONObject().put("ok", true).put("ratings", all).toString());
            return;
        }
        int song = Integer.parseInt(query.get("song_id"));
        if (vote != null) {
            int value = Integer.parseInt(vote.get("vote"));
            String voter = vote.getOrDefault("voter_id", "");
            if (Math.abs(value) != 1 || voter.isEmpty() || Integer.parseInt(vote.get("song_id")) != song) throw new IOException("vote");
            votes.computeIfAbsent(song, key -> new HashMap<>()).put(voter,
                    new int[]{value, Integer.parseInt(vote.getOrDefault("tempo_percent", "0"))});
        }
        reply(exchange, 200, counts(song).toString());
    }

    private JSONObject counts(int song) throws Exception {
        int likes = 0, dislikes = 0, tempoSum = 0, samples = 0;
        for (int[] vote : votes.getOrDefault(song, Collections.emptyMap()).values()) {
            if (vote[0] > 0) likes++; else dislikes++;
            if (vote[1] > 0) { tempoSum += vote[1]; samples++; }
        }
        return new JSONObject().put("ok", true).put("likes", likes).put("dislikes", dislikes)
                .put("recommended_tempo", samples == 0 ? 0 : Math.round(tempoSum / (float) samples))
                .put("tempo_samples", samples);
    }

    /** Counts identical proposals from distinct voters. */
    private synchronized void proposal(HttpExchange exchange, Map<String, String> form) throws Exception {
        String key = "";
        for (String name : new String[]{"song_id", "line_text", "proposed_line_text", "original_chord",
                "proposed_chord", "original_position", "proposed_position"}) {
            if (!form.containsKey(name)) throw new IOException(name);
            key += form.get(name) + "\u0000";
        }
        if (form.getOrDefault("voter_id", "").isEmpty()) throw new IOException("voter_id");
        if (form.get("line_text").equals(form.get("proposed_line_text")) && form.get("original_chord").equals(form.get("proposed_chord"))
                && form.get("original_position").equals(form.get("proposed_position"))) throw new IOException("no change");
        proposals.add(form);
        Set<String> voters = proposalVoters.computeIfAbsent(key, ignored -> new HashSet<>());
        voters.add(form.get("voter_id"));
        reply(exchange, 200, new JSONObject().put("ok", true).put("count", voters.size())
                .put("candidate", voters.size() >= CANDIDATE_VOTES).toString());
    }

    /** Songs per owner: save replaces, delete removes, list and get read them back. */
    private synchronized void personalSongs(HttpExchange exchange, Map<String, String> form) throws Exception {
        String owner = form.getOrDefault("owner_id", ""), id = form.get("id");
        if (owner.isEmpty()) throw new IOException("owner_id");
        Map<String, String> songs = personal.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        JSONObject answer = new JSONObject().put("ok", true);
        String action = form.get("action");
        if ("save".equals(action)) {
            JSONObject song = new JSONObject(form.get("song"));
            if (!song.getString("id").equals(id)) throw new IOException("song id");
            songs.put(id, song.toString());
        } else if ("delete".equals(action)) {
            songs.remove(id);
        } else if (action != null) {
            throw new IOException("action");
        } else if (id != null) {
            if (!songs.containsKey(id)) { reply(exchange, 404, "{\"ok\":false}"); return; }
            answer.put("song", new JSONObject(songs.get(id)));
        } else {
            JSONArray list = new JSONArray();
            for (String song : songs.values()) {
                JSONObject full = new JSONObject(song);
                list.put(new JSONObject().put("id", full.getString("id")).put("title", full.optString("title")));
            }
            answer.put("songs", list);
        }
        reply(exchange, 200, answer.toString());
    }

    private void telemetry(HttpExchange exchange, JSONObject session) throws Exception {
        if (session.getInt("schema") != 1 || session.getString("session_id").isEmpty()) throw new IOException("schema");
        session.getJSONArray("events");
        telemetry.add(session);
        reply(exchange, 201, new JSONObject().put("ok", true).put("id", session.getString("session_id")).toString());
    }

    /** A flat zip of the folder's files in name order, with fixed times so its hash is stable. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> list = Files.list(folder)) { list.sorted().forEach(files::add); }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(file.getFileName().toString());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            values.put(URLDecoder.decode(name, "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static String text(byte[] body) { return new String(body, StandardCharsets.UTF_8); }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        reply(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Every answer closes its connection, so no client keeps one past a restart of the stand-in. */
    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
