/*
 * Records in preferences how long each song stays active, using the caller's monotonic time for
 * durations and wall time for timestamps. The caller opens a song, calls resume when it becomes
 * active, calls checkpoint periodically, and calls pause or save when it stops. Only time between
 * resume and pause is counted. Once a session reaches 30 s, the song's qualified count goes up
 * once, and confirm records an explicit play separately. Every stored key is the song key plus a
 * suffix.
 */
package kz.evvelin.app;

import android.content.SharedPreferences;

/** Duration-based play history. Idle time between songs is never counted. */
final class PlayHistory {
    static final long QUALIFIED_MS = 30_000L;

    private final SharedPreferences prefs;
    private String key;
    /**
     * -1 means no segment is running; otherwise it holds the monotonic time of the last
     * checkpoint.
     */
    private long segmentStart = -1L;
    private long sessionMs;
    /**
     * Time already counted in sessionMs but not yet added to the stored ":activeMs" total.
     */
    private long pendingMs;
    private boolean qualified;
    private boolean confirmed;
    private long lastFlush;

    PlayHistory(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    void open(String newKey, long nowMs, long wallMs) {
        // Pausing first credits the previous song's running time under its own key before the key
        // changes.
        pause(nowMs, wallMs);
        key = newKey;
        sessionMs = 0L;
        pendingMs = 0L;
        qualified = false;
        confirmed = false;
    }

    void resume(long nowMs) {
        // Does nothing while a segment is already running, so repeated calls do not restart the
        // segment or lose time.
        if (key != null && segmentStart < 0L) {
            segmentStart = nowMs;
            lastFlush = nowMs;
        }
    }

    void checkpoint(long nowMs, long wallMs) {
        if (segmentStart < 0L || key == null) return;
        // A now earlier than the segment start adds nothing instead of subtracting time.
        long delta = Math.max(0L, nowMs - segmentStart);
        segmentStart = nowMs;
        sessionMs += delta;
        pendingMs += delta;
        // Writes every 15 s, and immediately when the session first crosses 30 s so that the
        // qualified play is stored at once.
        if (nowMs - lastFlush >= 15_000L
                || (!qualified && sessionMs >= QUALIFIED_MS)) {
            flush(wallMs);
            lastFlush = nowMs;
        }
    }

    void pause(long nowMs, long wallMs) {
        checkpoint(nowMs, wallMs);
        segmentStart = -1L;
        flush(wallMs);
    }

    void save(long nowMs, long wallMs) {
        checkpoint(nowMs, wallMs);
        flush(wallMs);
    }

    private void flush(long wallMs) {
        if (key == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (pendingMs > 0L) {
            // Adds the pending time to the stored total; for example, a stored 45000 plus 15000
            // pending gives 60000.
            long total = prefs.getLong(key + ":activeMs", 0L) + pendingMs;
            editor.putLong(key + ":activeMs", total);
            pendingMs = 0L;
        }
        if (!qualified && sessionMs >= QUALIFIED_MS) {
            qualified = true;
            int plays = prefs.getInt(key + ":qualified", 0) + 1;
            editor.putInt(key + ":qualified", plays)
                    .putLong(key + ":lastQualified", wallMs);
        }
        editor.apply();
    }

    void confirm(long wallMs) {
        // Counts at most once per opened song, since open resets confirmed.
        if (key == null || confirmed) return;
        confirmed = true;
        int plays = prefs.getInt(key + ":confirmed", 0) + 1;
        prefs.edit().putInt(key + ":confirmed", plays)
                .putLong(key + ":lastConfirmed", wallMs).apply();
    }

    static boolean played(SharedPreferences prefs, String songKey) {
        return prefs.getInt(songKey + ":qualified", 0) > 0
                || prefs.getInt(songKey + ":confirmed", 0) > 0;
    }

    static long lastPlayed(SharedPreferences prefs, String songKey) {
        return Math.max(prefs.getLong(songKey + ":lastQualified", 0L),
                prefs.getLong(songKey + ":lastConfirmed", 0L));
    }

    /**
     * Removes every key ending in one of the suffixes, for all songs; other keys in the same
     * preferences stay.
     */
    static void clear(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        String[] suffixes = {
                ":plays", ":lastPlayed", ":activeMs", ":qualified",
                ":lastQualified", ":confirmed", ":lastConfirmed"
        };
        for (String key : prefs.getAll().keySet()) {
            for (String suffix : suffixes) {
                if (key.endsWith(suffix)) editor.remove(key);
            }
        }
        editor.apply();
    }
}
