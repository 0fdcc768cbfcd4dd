/*
 * Reads and writes songs kept on a remote JSON endpoint, keyed by an anonymous owner id. All four
 * public calls go through request, which runs on a new background thread. It builds a URL carrying
 * the owner id and an optional song id, sends a form-encoded body for POST actions, and reads the
 * ok, song and songs fields of the answer. The callback is then posted to the activity's UI
 * thread. The owner id is a random UUID stored in the "ratings" preferences under "voter_id" and
 * created on first use.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalSongClient {
    /**
     * Runs on the UI thread once per request. After any failure ok is false and song and songs are
     * null; they are also null when the answer lacks those fields.
     */
    interface Callback {
        void done(boolean ok, JSONObject song, JSONArray songs);
    }

    private static final String URL =
            "https://songs.example/feedback/personal-songs.php";

    /**
     * list and get both use GET; get adds the id query parameter to pick one song.
     */
    static void list(Activity activity, Callback callback) {
        request(activity, "GET", null, null, null, callback);
    }

    static void get(Activity activity, String id, Callback callback) {
        request(activity, "GET", id, null, null, callback);
    }

    /**
     * save sends the song JSON as a string in the "song" form field; delete sends the same form
     * with an empty song.
     */
    static void save(Activity activity, String id, JSONObject song, Callback callback) {
        request(activity, "POST", id, "save", song, callback);
    }

    static void delete(Activity activity, String id, Callback callback) {
        request(activity, "POST", id, "delete", null, callback);
    }

    private static void request(
            Activity activity,
            String method,
            String id,
            String action,
            JSONObject song,
            Callback callback) {
        new Thread(() -> {
            boolean ok = false;
            JSONObject result = null;
            JSONArray songs = null;
            HttpURLConnection connection = null;
            try {
                // Called inside the try block, so a failure to read or create the owner id is
                // logged and reported as ok false.
                String owner = owner(activity);
                connection = (HttpURLConnection) new URL(
                        URL + "?owner_id=" + URLEncoder.encode(owner, "UTF-8")
                                + (id == null ? "" : "&id=" + URLEncoder.encode(id, "UTF-8"))).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Accept", "application/json");
                if ("POST".equals(method)) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The body repeats the owner id, and uses empty strings in place of a null id
                    // or song because URLEncoder.encode does not accept null.
                    String body =
                            field("owner_id", owner) + "&"
                                    + field("id", id == null ? "" : id) + "&"
                                    + field("action", action) + "&"
                                    + field("song", song == null ? "" : song.toString());
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // A non-2xx status leaves ok false without reading the body; a body that is not
                // valid JSON throws into the catch block.
                if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                    JSONObject answer = new JSONObject(read(connection.getInputStream()));
                    // ok comes from the JSON body, so a 2xx answer carrying "ok": false still
                    // reports failure.
                    ok = answer.optBoolean("ok");
                    result = answer.optJSONObject("song");
                    songs = answer.optJSONArray("songs");
                }
            } catch (Exception e) {
                Diagnostics.error("Personal songs", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Copied into final locals because the lambda cannot capture variables that were
            // reassigned above.
            boolean finalOk = ok;
            JSONObject finalResult = result;
            JSONArray finalSongs = songs;
            activity.runOnUiThread(() -> callback.done(finalOk, finalResult, finalSongs));
        }, "personal-songs").start();
    }

    /**
     * Returns the same id on every call once one has been stored. The first call generates it, and
     * the write happens through apply.
     */
    static String owner(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE);
        String owner = prefs.getString("voter_id", "");
        if (owner.isEmpty()) {
            owner = UUID.randomUUID().toString();
            prefs.edit().putString("voter_id", owner).apply();
        }
        return owner;
    }

    private static String field(String name, String value) throws Exception {
        return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Collects the whole stream before decoding it as UTF-8, so a multibyte character split across
     * two 4096-byte reads is not corrupted. The try block also closes the input stream.
     */
    private static String read(InputStream input) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = source.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }
}
