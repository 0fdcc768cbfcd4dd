/*
 * Runs the update on its own background thread. It fetches a JSON manifest and compares its
 * version with the one stored in the "catalog" preferences. When they differ, it downloads the
 * archive to download.tmp, unpacks it into "next" and checks it. It then swaps "next" in for
 * "current", keeping "current" as "old" until the swap succeeds. The version is recorded and the
 * SongCatalog cache cleared only after a successful swap. The callback always runs on the UI
 * thread, with a changed flag and an error string.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a catalogue revision, checks its SHA-256 and song files, and
 * replaces the live catalogue only after the new set is valid.
 */
final class CatalogUpdater {
    private static final String MANIFEST =
            "https://updates.example/catalog/manifest.json";

    /**
     * The live directory, files/catalog/current; check() swaps the validated set into this same
     * path.
     */
    static File currentDir(Context context) { return new File(new File(context.getFilesDir(), "catalog"), "current"); }

    /**
     * changed is true only when a new revision went live; error is empty both on success and when
     * the version was already current.
     */
    interface Callback { void complete(boolean changed, String error); }

    static void check(Activity activity, Callback callback) {
        new Thread(() -> {
            boolean changed = false;
            String error = "";
            try {
                JSONObject manifest = new JSONObject(get(new URL(MANIFEST)));
                String version = manifest.getString("version");
                android.content.SharedPreferences prefs = activity.getSharedPreferences("catalog", Activity.MODE_PRIVATE);
                // The empty default means the first check always downloads.
                if (!version.equals(prefs.getString("version", ""))) {
                    // A relative "url" is resolved against the manifest address; an absolute one
                    // is used as given.
                    URL source = new URL(new URL(MANIFEST), manifest.getString("url"));
                    File base = new File(activity.getFilesDir(), "catalog"), archive = new File(base, "download.tmp");
                    File staging = new File(base, "next"), live = currentDir(activity);
                    base.mkdirs();
                    download(source, archive);
                    // Compared without case, because sha256() returns lowercase hex.
                    if (!sha256(archive).equalsIgnoreCase(manifest.getString("sha256"))) throw new IOException("checksum");
                    // Clears leftovers from an earlier failed run so they cannot mix with the new
                    // files.
                    delete(staging); staging.mkdirs();
                    unzip(archive, staging);
                    validate(staging, manifest.getInt("songCount"));
                    File previous = new File(base, "old");
                    delete(previous);
                    // The live set is moved aside before the new one goes in; if that rename
                    // fails, the live set is left untouched.
                    if (live.exists() && !live.renameTo(previous)) throw new IOException("backup");
                    if (!staging.renameTo(live)) {
                        // Rolls back by putting the previous set back in place when activation
                        // fails.
                        if (previous.exists()) previous.renameTo(live);
                        throw new IOException("activate");
                    }
                    delete(previous); archive.delete();
                    // The version is stored only after activation, so a failed run tries again on
                    // the next check.
                    prefs.edit().putString("version", version).apply();
                    SongCatalog.clearCache();
                    changed = true;
                }
            } catch (Exception issue) { error = issue.getClass().getSimpleName() + ":" + issue.getMessage(); Diagnostics.error("Catalog update", issue); }
            boolean finalChanged = changed;
            String finalError = error;
            // The callback is posted to the UI thread, so it may touch views.
            activity.runOnUiThread(() -> callback.complete(finalChanged, finalError));
        }, "catalog-update").start();
    }

    private static String get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 10s to connect and 15s between reads.
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        try (InputStream input = connection.getInputStream()) { return new String(readAll(input), "UTF-8"); }
        finally { connection.disconnect(); }
    }

    private static void download(URL url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
            // The archive is streamed to disk in 16 KiB chunks rather than held in memory.
            byte[] buffer = new byte[16_384]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        } finally { connection.disconnect(); }
    }

    private static void unzip(File archive, File target) throws IOException {
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Reject entries that would land outside the target directory.
                if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator))
                    throw new IOException("zip path");
                try (OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
            }
        }
    }

    private static void validate(File directory, int expectedSongs) throws Exception {
        JSONArray index = new JSONObject(new String(readAll(new FileInputStream(
                new File(directory, "index.json"))), "UTF-8")).getJSONArray("songs");
        // The index must list exactly the number of songs given in the manifest.
        if (index.length() != expectedSongs) throw new IOException("song count");
        for (int i = 0; i < index.length(); i++) {
            // Each listed id must have a file <id>.json whose own "id" matches; for example, id 7
            // must be found in 7.json holding id 7.
            int id = index.getJSONObject(i).getInt("id");
            JSONObject song = new JSONObject(new String(readAll(new FileInputStream(
                    new File(directory, id + ".json"))), "UTF-8"));
            if (song.getInt("id") != id) throw new IOException("song identity");
        }
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
        for (byte value : digest.digest()) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /** Reads the stream to its end and closes it. */
    private static byte[] readAll(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = source.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    private static void delete(File file) {
        // A null or missing file is a no-op.
        if (file == null || !file.exists()) return;
        // Children are deleted first, because File.delete does not remove a non-empty directory;
        // listFiles can return null on an I/O error.
        if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) delete(child); }
        file.delete();
    }
}
