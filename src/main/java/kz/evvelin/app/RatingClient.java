/*
 * Talks to a remote rating service over HTTP. loadAll fetches scores for the whole catalogue, and
 * load and vote share request(), which handles one song by GET or POST. Each call starts its own
 * thread and never throws to the caller. Failures are logged and reported through the callback
 * with a false flag and zero counts, always on the activity's UI thread. Votes carry a random
 * voter id created once per install.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

// Loads and submits song ratings; results are delivered on the UI thread.
final class RatingClient {
    /**
     * Receives sent=false and all zeros unless a 2xx reply arrived and parsed.
     */
    interface Callback {
        void complete(boolean sent, int likes, int dislikes,
                      int recommendedTempo, int tempoSamples);
    }

    interface BulkCallback {
        void complete(boolean loaded, Map<Integer, Integer> ratings);
    }

    // Fetches the ratings of the whole catalogue in one request.
    static void loadAll(Activity activity, BulkCallback callback) {
        // A new thread is started for every call. Nothing is pooled or cancelled.
        new Thread(() -> {
            Map<Integer, Integer> ratings = new HashMap<>();
            boolean loaded = false;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ENDPOINT + "?all=1");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", "application/json");
                // A non-2xx status leaves loaded false and the map empty.
                if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                    JSONObject response = new JSONObject(read(connection.getInputStream()));
                    // loaded follows the reply's "ok" flag, not just whether ratings were present.
                    loaded = response.optBoolean("ok");
                    JSONObject songs = response.optJSONObject("ratings");
                    if (songs != null) {
                        for (Iterator<String> keys = songs.keys(); keys.hasNext(); ) {
                            String id = keys.next();
                            JSONObject item = songs.optJSONObject(id);
                            // Keys must parse as integers. The score is "rating" when present,
                            // otherwise likes minus dislikes: likes 7, dislikes 2 gives 5.
                            if (item != null) ratings.put(Integer.parseInt(id),
                                    item.optInt("rating", item.optInt("likes") - item.optInt("dislikes")));
                        }
                    }
                }
            } catch (Exception e) {
                Diagnostics.error("Catalog ratings request", e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Copies into effectively final locals so the UI lambda can capture them.
            boolean finalLoaded = loaded;
            activity.runOnUiThread(() -> callback.complete(finalLoaded, ratings));
        }, "catalog-ratings").start();
    }

    static void load(Activity activity, int songId, Callback callback) {
        // Passing a null value makes request() send a plain GET.
        request(activity, songId, null, null, callback);
    }

    // Sends a vote with an optional tempo percentage; the reply carries the updated counts.
    static void vote(Activity activity, int songId, int value,
                     int tempoPercent, Callback callback) {
        request(activity, songId, value, tempoPercent, callback);
    }

    /**
     * A null value means a GET read-only lookup, and a non-null value means a POST vote.
     * tempoPercent is sent only when non-null.
     */
    private static void request(Activity activity, int songId, Integer value,
                                Integer tempoPercent, Callback callback) {
        new Thread(() -> {
            boolean ok = false;
            int likes = 0, dislikes = 0, recommendedTempo = 0, tempoSamples = 0;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ENDPOINT + "?song_id=" + songId);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", "application/json");
                if (value != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    // Only voter_id needs URL-encoding, since the other fields are plain integers.
                    String body = "song_id=" + songId + "&vote=" + value
                            + "&voter_id=" + URLEncoder.encode(voterId(activity), "UTF-8")
                            + (tempoPercent == null ? "" : "&tempo_percent=" + tempoPercent);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Asking for the status sends the request and, for a vote, the body written above.
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300) {
                    JSONObject response = new JSONObject(read(connection.getInputStream()));
                    ok = response.optBoolean("ok");
                    // Fields missing from the reply default to 0.
                    likes = response.optInt("likes");
                    dislikes = response.optInt("dislikes");
                    recommendedTempo = response.optInt("recommended_tempo");
                    tempoSamples = response.optInt("tempo_samples");
                }
            } catch (Exception e) {
                Diagnostics.error("Song rating request", e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            boolean finalOk = ok;
            int finalLikes = likes, finalDislikes = dislikes;
            int finalRecommendedTempo = recommendedTempo;
            int finalTempoSamples = tempoSamples;
            activity.runOnUiThread(() -> callback.complete(finalOk, finalLikes, finalDislikes,
                    finalRecommendedTempo, finalTempoSamples));
        }, "song-rating").start();
    }

    /**
     * The id is generated and saved on first use and reused after that, so repeat votes from one
     * install share a voter_id.
     */
    private static String voterId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ratings", Context.MODE_PRIVATE);
        String value = prefs.getString("voter_id", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString("voter_id", value).apply();
        }
        return value;
    }

    /**
     * Reads the whole stream before decoding as UTF-8, so multi-byte characters split across
     * 2048-byte chunks stay intact. The stream is closed afterwards.
     */
    private static String read(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = source.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }

    /**
     * Every request goes to this single endpoint, chosen by the "all" or "song_id" query
     * parameter.
     */
    private static final String ENDPOINT =
            "https://feedback.example/evvelin-feedback/ratings.php";
}
