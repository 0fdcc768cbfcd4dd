/*
 * Posts a multipart/form-data report on a new background thread and hands the outcome back on the
 * activity's UI thread. send writes the text fields, a PNG screenshot and, when present, the whole
 * diagnostics log into one request, then reads the reply to decide success and extract a
 * submission id. sendCrashReport reuses send with a fixed message and a blank image.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Uploads a small multipart report with diagnostics and a captured screenshot. */
final class FeedbackClient {
    /**
     * Runs once per send on the UI thread. On failure, statusMessage carries "http_" plus the
     * code, or an exception name.
     */
    interface Callback { void complete(boolean success, String submissionId, String statusMessage); }

    static void sendCrashReport(Activity activity, Callback callback) {
        // send always compresses a screenshot, so a 1×1 bitmap is supplied, and the -1 song id
        // becomes an empty song_id field.
        Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        send(activity, UiText.get("Автоматический отчёт о сбое приложения. Отправлен после явного согласия пользователя."),
                "", empty, "crash", -1, "", callback);
    }

    private static final String ENDPOINT =
            "https://feedback.example/evvelin-feedback/submit.php";

    static void send(final Activity activity, final String message, final String selectedText,
                     final Bitmap screenshot, final String screen, final int songId,
                     final String songTitle, final Callback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            boolean success = false;
            String submissionId = "";
            String status = "network_error";
            try {
                String boundary = "----Evvelin" + UUID.randomUUID().toString().replace("-", "");
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("Accept", "application/json");
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()))) {
                    field(out, boundary, "message", message);
                    field(out, boundary, "selected_text", selectedText);
                    field(out, boundary, "screen", screen);
                    // A negative id, such as the -1 from sendCrashReport, is sent as an empty
                    // field rather than a number.
                    field(out, boundary, "song_id", songId < 0 ? "" : String.valueOf(songId));
                    field(out, boundary, "song_title", songTitle);
                    field(out, boundary, "app_version", appVersion(activity));
                    field(out, boundary, "device", Build.MANUFACTURER + " " + Build.MODEL +
                            "; Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT);

                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"screenshot\"; filename=\"screen.png\"\r\nContent-Type: image/png\r\n\r\n");
                    // PNG ignores the quality argument. The image bytes go straight into the body,
                    // between the part header and its closing CRLF.
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.writeBytes("\r\n");

                    File diagnostics = Diagnostics.reportFile();
                    // The log is attached only after Diagnostics.init has run and the file exists,
                    // and it is streamed in 8 KB chunks rather than loaded whole.
                    if (diagnostics != null && diagnostics.isFile()) {
                        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"diagnostics\"; filename=\"diagnostics.txt\"\r\nContent-Type: text/plain\r\n\r\n");
                        try (InputStream input = new FileInputStream(diagnostics)) {
                            byte[] buffer = new byte[8192]; int read;
                            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
                        }
                        out.writeBytes("\r\n");
                    }
                    out.writeBytes("--" + boundary + "--\r\n");
                }
                int code = connection.getResponseCode();
                // Error replies come through getErrorStream, which may be null; read turns that
                // into an empty body.
                String body = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
                // Success needs both status 201 and the exact text "ok":true, so a 200 reply, or
                // "ok": true with a space, counts as failure.
                success = code == 201 && body.contains("\"ok\":true");
                if (success) {
                    int idIndex = body.indexOf("\"id\":\"");
                    if (idIndex >= 0) {
                        // Six is the length of "id":" so from points at the id's first character:
                        // for {"ok":true,"id":"a1"} this yields a1. An empty or unterminated id
                        // leaves submissionId empty.
                        int from = idIndex + 6, to = body.indexOf('"', from);
                        if (to > from) submissionId = body.substring(from, to);
                    }
                    status = "network_error";
                } else {
                    status = "http_" + code;
                }
            } catch (Exception error) {
                // Any failure, including a stream that cannot be written or read, reports the
                // exception's simple class name, such as SocketTimeoutException.
                status = error.getClass().getSimpleName();
            } finally {
                if (connection != null) connection.disconnect();
            }
            boolean finalSuccess = success;
            String finalId = submissionId, finalStatus = status;
            // The values are copied into effectively final locals so the lambda can capture them.
            activity.runOnUiThread(() -> callback.complete(finalSuccess, finalId, finalStatus));
        }, "feedback-upload").start();
    }

    private static void field(DataOutputStream out, String boundary, String name, String value) throws IOException {
        // Each text part is declared UTF-8 and its value is written as UTF-8 bytes. The headers go
        // through writeBytes, which keeps only the low byte of each char, so field names must stay
        // ASCII.
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048]; int read, total = 0;
            // The 32768-byte limit is checked only after a chunk has been read, so up to 2047
            // extra bytes can be kept. Try-with-resources closes the input stream.
            while ((read = input.read(buffer)) != -1 && total < 32768) { output.write(buffer, 0, read); total += read; }
            return output.toString("UTF-8");
        }
    }

    private static String appVersion(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return info.versionName + " (" + build + ")";
        } catch (Exception error) { return "unknown"; }
    }
}
