/*
 * Keeps a plain-text log in the app's private files directory, plus a marker file that flags a
 * crash not yet reported. init must run first: until it sets both files, log and markPendingCrash
 * do nothing, hasPendingCrash returns false and reportFile returns null.
 */
package kz.evvelin.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Diagnostics {
    /**
     * The size cap is checked only in init, so one session can grow the log past it; the next
     * start then deletes the file.
     */
    private static final long MAX_BYTES = 256 * 1024;
    private static File file;
    private static File crashMarker;

    static synchronized void init(Context context) {
        File dir = new File(context.getFilesDir(), "diagnostics");
        if (!dir.exists()) dir.mkdirs();
        file = new File(dir, "evvelin-report.txt");
        crashMarker = new File(dir, "pending-crash");
        if (file.length() > MAX_BYTES) file.delete();
        String version = "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code exists from API 28; older releases read the int field.
            long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            version = info.versionName + " (" + build + ")";
        } catch (Exception ignored) {}
        log("SESSION", "App " + version + "; Android " + Build.VERSION.RELEASE + " API " +
                Build.VERSION.SDK_INT + "; device " + Build.MANUFACTURER + " " + Build.MODEL);
    }

    static synchronized void log(String tag, String message) {
        // Each appended line holds a timestamp, the tag in brackets, then the trimmed message.
        if (file == null) return;
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(timestamp + " [" + tag + "] " + sanitize(message) + "\n");
        } catch (IOException ignored) {}
    }

    /**
     * Not synchronized itself: the stack trace is built without the lock and written through the
     * locked log.
     */
    static void error(String message, Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        log("ERROR", message + "\n" + writer);
    }

    static File reportFile() { return file; }

    /**
     * Overwrites the marker on each call, so repeated marks leave a single file.
     */
    static synchronized void markPendingCrash() {
        if (crashMarker == null) return;
        try (FileWriter writer = new FileWriter(crashMarker, false)) { writer.write("pending\n"); }
        catch (IOException ignored) {}
    }

    static synchronized boolean hasPendingCrash() { return crashMarker != null && crashMarker.isFile(); }

    static synchronized void clearPendingCrash() { if (crashMarker != null) crashMarker.delete(); }

    private static String sanitize(String message) {
        if (message == null) return "null";
        // Caps messages at 32000 characters and appends an ellipsis, so a 40000-character stack
        // trace is written as its first 32000 characters plus "…".
        return message.length() > 32000 ? message.substring(0, 32000) + "…" : message;
    }
}
