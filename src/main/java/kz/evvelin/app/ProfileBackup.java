/*
 * Keeps a JSON copy of the reading-history preferences in a file the user picked. Changes to
 * "osb_reader" are debounced on the main looper. write() then snapshots them there and hands the
 * bytes to a single background thread that writes the file. The outcome (uri, savedAt, error) goes
 * to "profile_backup", which status() reads. The static encode, decode and restore work on any
 * SharedPreferences, and decode checks every key and value before restore changes anything.
 * Nothing is watched until watch() creates the single instance.
 */
package kz.evvelin.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Snapshots personal history to a user-chosen file without blocking UI. The
// single-thread queue keeps writes ordered.
final class ProfileBackup {
    /**
     * Both the encoded snapshot and any incoming file are capped at 8 * 1024 * 1024 = 8,388,608
     * bytes.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * One instance per process, so the listener is registered and the startup write scheduled only
     * once.
     */
    private static ProfileBackup instance;
    private final Context context;
    private final SharedPreferences prefs, settings;
    /**
     * The debounce runs on the main looper, and flush is one shared Runnable so removeCallbacks
     * can cancel a pending run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With one thread, file writes run one at a time in submission order, so an older snapshot can
     * never finish after a newer one.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Runnable flush = this::write;
    /**
     * SharedPreferences keeps no strong reference to listeners, so the field keeps this one alive.
     * A null key or any history key schedules a backup.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (sharedPreferences, key) -> { if (key == null || type(key) != null) schedule(); };

    private ProfileBackup(Context base) {
        // The application context stops the long-lived singleton from holding on to the calling
        // activity.
        context = base.getApplicationContext();
        prefs = context.getSharedPreferences("osb_reader", Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("profile_backup", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // A file chosen in an earlier session gets a fresh copy soon after startup.
        if (!settings.getString("uri", "").isEmpty()) schedule();
    }

    /**
     * Synchronized so that two first calls still create one instance. Later calls ignore their
     * argument.
     */
    static synchronized ProfileBackup watch(Context base) {
        if (instance == null) instance = new ProfileBackup(base);
        return instance;
    }

    /**
     * The type comes from the text after the last colon, and the key needs at least one character
     * before its first colon. For example, "12:plays" gives "int", "a:b:favorite" gives "boolean",
     * and ":plays", "plays" or any key longer than 1024 characters give null.
     */
    static String type(String key) {
        if (key == null || key.length() > 1024 || key.indexOf(':') < 1) return null;
        key = key.substring(key.lastIndexOf(':') + 1);
        if (Arrays.asList("favorite", "disliked").contains(key)) return "boolean";
        if (Arrays.asList("plays", "qualified", "confirmed").contains(key)) return "int";
        return Arrays.asList("lastPlayed", "activeMs", "lastQualified", "lastConfirmed", "ratingAt").contains(key) ? "long" : null;
    }

    // Writes only the history keys known to type() as versioned JSON.
    static byte[] encode(SharedPreferences source) throws Exception {
        JSONObject data = new JSONObject();
        for (Map.Entry<String, ?> entry : source.getAll().entrySet())
            if (type(entry.getKey()) != null) data.put(entry.getKey(), entry.getValue());
        byte[] result = new JSONObject().put("format", "evvelin.preferences").put("version", 1)
                .put("savedAt", System.currentTimeMillis()).put("preferences", data)
                .toString(2).getBytes(StandardCharsets.UTF_8);
        // The size is checked only after the whole document has been built.
        if (result.length > MAX_BYTES) throw new IOException(UiText.get("Слишком большая история"));
        return result;
    }

    static JSONObject decode(byte[] value) throws Exception {
        // The size is checked before parsing so an oversized file is rejected without being turned
        // into a string.
        if (value.length > MAX_BYTES) throw new IOException(UiText.get("Слишком большой файл"));
        JSONObject root = StrictJson.object(new String(value, StandardCharsets.UTF_8));
        if (!"evvelin.preferences".equals(root.optString("format"))
                || AkkBook.integer(root, "version", 0) != 1)
            throw new IOException(UiText.get("Нужна резервная копия предпочтений Аккордыча"));
        JSONObject data = root.getJSONObject("preferences");
        // The whole file is rejected above 100,000 entries instead of being trimmed.
        if (data.length() > 100_000) throw new IOException(UiText.get("Слишком много записей"));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String type = type(key);
            Object item = data.get(key);
            // One unknown key rejects the whole file instead of being skipped, so restore never
            // meets a key without a type.
            if (type == null) throw new IOException(UiText.get("Неизвестное поле истории"));
            // Booleans must be real JSON booleans. Numbers must be whole and non-negative, so 3.0
            // or -1 fail. "int" fields must also fit an int: 2147483648 fails for "plays" but is
            // accepted for "activeMs".
            if (type.equals("boolean")) {
                if (!(item instanceof Boolean)) throw new IOException(UiText.get("Неверная оценка"));
            } else if (!(item instanceof Integer || item instanceof Long)
                    || ((Number) item).longValue() < 0
                    || type.equals("int") && ((Number) item).longValue() > Integer.MAX_VALUE) {
                throw new IOException(UiText.get("Неверное значение истории"));
            }
        }
        return data;
    }

    static void restore(SharedPreferences target, byte[] value) throws Exception {
        // Decoding comes first, so a bad file throws before the target is changed.
        JSONObject data = decode(value);
        SharedPreferences.Editor editor = target.edit();
        // Existing history keys are removed so that entries missing from the backup don't survive.
        // Other keys stay. Removals and puts share one editor and are committed together.
        for (String key : target.getAll().keySet())
            if (type(key) != null) editor.remove(key);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            // type is never null here because decode has already rejected unknown keys.
            String key = keys.next(), type = type(key);
            if (type.equals("boolean")) editor.putBoolean(key, data.getBoolean(key));
            else if (type.equals("int")) editor.putInt(key, data.getInt(key));
            else editor.putLong(key, data.getLong(key));
        }
        // commit is synchronous, and a false result becomes an exception for the caller.
        if (!editor.commit()) throw new IOException(UiText.get("Не удалось сохранить историю"));
    }

    void connect(Uri uri, int flags) throws Exception {
        // Only the read and write grant bits are kept from the flags. If the grant fails, the
        // exception leaves the stored uri unchanged.
        context.getContentResolver().takePersistableUriPermission(uri,
                flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // error and savedAt are cleared, so status reports a first copy in progress until this
        // file is written.
        settings.edit().putString("uri", uri.toString()).remove("error").remove("savedAt").apply();
        schedule();
    }

    void disconnect() {
        // Tasks already queued check the uri again and skip once it is removed. The pending
        // debounce is cancelled.
        settings.edit().remove("uri").apply();
        handler.removeCallbacks(flush);
    }

    /**
     * Each change pushes the write back 750 ms, so a burst of edits gives one write 750 ms after
     * the last.
     */
    void schedule() { handler.removeCallbacks(flush); handler.postDelayed(flush, 750); }

    /**
     * The order matters: no file, then a recorded error, then a first copy still pending, then the
     * last save time.
     */
    String status() {
        if (settings.getString("uri", "").isEmpty())
            return UiText.get("Автоматическая копия не настроена.");
        if (!settings.getString("error", "").isEmpty())
            return UiText.get("Копия не обновлена. Выберите доступный файл заново.");
        long saved = settings.getLong("savedAt", 0);
        return saved == 0 ? UiText.get("Первая копия ещё сохраняется…")
                : UiText.get("Последняя копия: ") + DateFormat.getDateTimeInstance().format(new Date(saved));
    }

    /**
     * Runs on the main thread via the handler. The snapshot is encoded here, so it reflects the
     * preferences when the debounce fires.
     */
    private void write() {
        String uriValue = settings.getString("uri", "");
        if (uriValue.isEmpty()) return;
        try {
            byte[] bytes = encode(prefs);
            writer.execute(() -> {
                try {
                    // The uri is read again on the writer thread, so a write is dropped if the
                    // file was disconnected or replaced while it waited.
                    if (!uriValue.equals(settings.getString("uri", ""))) return;
                    try (OutputStream output = context.getContentResolver()
                            .openOutputStream(Uri.parse(uriValue), "wt")) {
                        if (output == null) throw new IOException();
                        output.write(bytes);
                    }
                    if (uriValue.equals(settings.getString("uri", "")))
                        settings.edit().putLong("savedAt", System.currentTimeMillis())
                                .remove("error").apply();
                } catch (Exception e) {
                    // status() only checks that error is non-empty, and the next successful write
                    // clears it.
                    settings.edit().putString("error", "write_failed:" + e.getClass().getSimpleName()).apply();
                }
            });
        } catch (Exception e) {
            // Encoding failures, such as the size cap, are recorded and no write is queued.
            settings.edit().putString("error", "encode_failed:" + e.getClass().getSimpleName()).apply();
        }
    }
}
