/*
 * Records one chord-following session as a list of timestamped JSON events and posts it once as a
 * single JSON document. The constructor logs session_start, and during play the caller feeds
 * frame, autoScroll and manualScroll. close appends session_end and starts the upload only once,
 * guarded by the closed flag. Every event goes through event(), which stamps the type and elapsed
 * time and applies the size cap to the shared events array. The user's consent choice is kept in
 * shared preferences and read through the static helpers.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class FollowerTelemetry {
    private static final String ENDPOINT = "https://telemetry.example/feedback/telemetry.php";
    private static final String PREF = "follower_telemetry";
    private static final String CHOICE = "choice";

    private final Activity activity;
    /**
     * Random per instance, so each session uploads under its own id.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final JSONArray events = new JSONArray();
    private final long started = System.currentTimeMillis();
    private int frames;
    private int songId;
    private boolean closed;

    FollowerTelemetry(Activity activity, int songId) {
        this.activity = activity;
        this.songId = songId;
        JSONObject e = event("session_start");
        put(e, "song_id", songId);
        put(e, "android_api", Build.VERSION.SDK_INT);
        put(e, "device", Build.MANUFACTURER + " " + Build.MODEL);
        put(e, "sample_rate", MainActivity.RATE);
        put(e, "frame", MainActivity.BLOCK);
        put(e, "algo", "legacy_observe_v1");
    }

    /**
     * Returns 0 if the user never answered, 1 after agreeing and -1 after declining, the values
     * setChoice writes.
     */
    static int choice(Context context) { return context.getSharedPreferences(PREF,Context.MODE_PRIVATE).getInt(CHOICE,0); }
    static void setChoice(Context context, boolean agreed) {
        context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putInt(CHOICE, agreed ? 1 : -1).apply();
    }
    /**
     * True only after an explicit agreement; both the unanswered 0 and the declined -1 count as
     * off.
     */
    static boolean enabled(Context context) { return choice(context) > 0; }

    void frame(double rms, double[] chroma, SmartChordFollower.Update update, long cpuNs) {
        // Only every fourth frame is recorded.
        if (closed || ++frames % 4 != 0) return;
        // frames is incremented before the filter, so calls 4, 8, 12 and so on reach this point,
        // while the calls in between only advance the counter.
        JSONObject e = event("frame");
        put(e, "rms", round(rms));
        put(e, "heard", safeChord(update.heard));
        put(e, "expected", safeChord(update.expected));
        put(e, "best", round(update.best));
        put(e, "second", round(update.second));
        // Gap between the two top scores; for example, best 0.82 and second 0.61 give 0.21.
        put(e, "margin", round(update.best - update.second));
        put(e, "stable_hops", update.stableFrames);
        put(e, "seq_pos", update.index);
        // Converts nanoseconds to milliseconds; for example, 2,500,000 ns becomes 2.5.
        put(e, "cpu_ms", round(cpuNs / 1_000_000.0));
        JSONArray c = new JSONArray();
        for (double v : chroma) put(c, round(v));
        put(e, "chroma", c);
    }

    void autoScroll(int fromY, int toY, SmartChordFollower.Update update) {
        // A resynced update is logged under its own type but with the same fields as an auto
        // scroll.
        JSONObject e = event(update.resynced ? "resync" : "auto_scroll");
        put(e, "from_y", fromY);
        put(e, "to_y", toY);
        put(e, "heard", safeChord(update.heard));
        put(e, "expected", safeChord(update.expected));
        put(e, "seq_pos", update.index);
    }

    void manualScroll(int fromY, int toY, long elapsedSinceAuto) {
        JSONObject e = event("manual_scroll");
        put(e, "from_y", fromY);
        put(e, "to_y", toY);
        put(e, "after_auto_ms", elapsedSinceAuto);
    }

    void close() {
        if (closed) return;
        closed = true;
        // The event is created, and so added to events, before upload serializes the array.
        put(event("session_end"), "duration_ms", elapsed());
        upload();
    }

    private JSONObject event(String name) {
        JSONObject e = new JSONObject();
        put(e, "type", name);
        put(e, "t_ms", elapsed());
        // Events beyond the cap are still filled in but not kept.
        if (events.length() < 1400) events.put(e);
        return e;
    }

    private static void put(JSONObject o, String k, Object v) { try { o.put(k,v); } catch (Exception ignored) {} }
    private static void put(JSONArray a, Object v) { try { a.put(v); } catch (Exception ignored) {} }
    /**
     * Clamped at zero so a wall clock set backwards never gives a negative offset.
     */
    private long elapsed() { return Math.max(0, System.currentTimeMillis() - started); }
    private static String safeChord(String c) {
        // Keeps only strings shaped like a chord name, such as "C#m7" or "Bbmaj7", or the one
        // fixed literal word; null and anything else, such as "H7", is sent as an empty string.
        return c != null && c.matches("[A-G](?:#|b)?(?:m|maj|sus)?[0-9+]*|конец") ? c : "";
    }
    /**
     * Formats with Locale.US so the decimal separator is always a dot that parseDouble accepts;
     * 0.1234567 becomes 0.12346.
     */
    private static double round(double v) { return Double.parseDouble(String.format(Locale.US,"%.5f",v)); }

    private void upload() {
        JSONObject root = new JSONObject();
        put(root, "schema", 1); put(root, "session_id", sessionId); put(root, "song_id", songId); put(root, "events", events);
        byte[] body = root.toString().getBytes(StandardCharsets.UTF_8);
        // A body over 512,000 bytes is dropped with no request and no log entry.
        if (body.length > 500 * 1024) return;
        // Network I/O runs off the calling thread, and the body bytes are fixed before the thread
        // starts, so later changes to events don't reach the upload.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(10_000); c.setReadTimeout(15_000); c.setDoOutput(true);
                c.setRequestProperty("Content-Type","application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) { o.write(body); }
                // Only 201 counts as success and any other status is logged as an error;
                // exceptions go to Diagnostics.error.
                int code = c.getResponseCode();
                Diagnostics.log(code == 201 ? "INFO" : "ERROR",
                        "Follower telemetry upload HTTP " + code);
            } catch (Exception e) {
                Diagnostics.error("Follower telemetry upload", e);
            } finally { if (c != null) c.disconnect(); }
        }, "follower-telemetry-upload").start();
    }
}
