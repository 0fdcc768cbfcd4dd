/*
 * Sends a suggested chord change for a song line to a remote feedback endpoint and hands the reply
 * back on the UI thread. send builds a form-encoded POST from the Proposal fields, adding a
 * per-install voter id from voter and the app version from version, with every pair encoded by
 * field. The JSON reply is read by read. The network work runs on its own thread, and the Callback
 * fires once in every case, getting false, 0, false when the request fails or the status isn't
 * 200.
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

import org.json.JSONObject;

final class ChordProposalClient {
  interface Callback {
    /**
     * Receives the reply's ok, count and candidate values, or those defaults when no usable reply
     * arrived.
     */
    void complete(boolean known, int votes, boolean published);
  }

  static final class Proposal {
    final int songId, from, to;
    /**
     * line and targetLine are posted as the line text before and after the change, and from and to
     * as the chord's original and proposed positions.
     */
    final String line, targetLine, oldChord, newChord;

    Proposal(int songId, String line, String targetLine, String oldChord, String newChord, int from, int to) {
      this.songId = songId;
      this.line = line;
      this.targetLine = targetLine;
      this.oldChord = oldChord;
      this.newChord = newChord;
      this.from = from;
      this.to = to;
    }
  }

  static void send(Activity activity, Proposal proposal, Callback callback) {
    new Thread(() -> {
      boolean known = false;
      int votes = 0;
      boolean published = false;
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL("https://proposals.example/feedback/chord-proposal.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Every value passes through field, so a null string in the proposal makes URLEncoder
        // throw, and the request is never sent.
        String body = field("song_id", String.valueOf(proposal.songId)) + "&"
            + field("line_text", proposal.line) + "&"
            + field("proposed_line_text", proposal.targetLine) + "&"
            + field("original_chord", proposal.oldChord) + "&"
            + field("proposed_chord", proposal.newChord) + "&"
            + field("original_position", String.valueOf(proposal.from)) + "&"
            + field("proposed_position", String.valueOf(proposal.to)) + "&"
            + field("voter_id", voter(activity)) + "&"
            + field("app_version", version(activity));
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any other status keeps the defaults without reading the response body.
        if (connection.getResponseCode() == 200) {
          JSONObject response = new JSONObject(read(connection.getInputStream()));
          known = response.optBoolean("ok");
          votes = response.optInt("count");
          published = response.optBoolean("candidate");
        }
      } catch (Exception error) {
        Diagnostics.error("Chord proposal", error);
      } finally {
        if (connection != null) connection.disconnect();
      }
      // Copied into effectively final locals, which the UI-thread lambda needs.
      boolean finalKnown = known;
      int finalVotes = votes;
      boolean finalPublished = published;
      // Runs even after an exception, so the caller always hears back and can update views
      // directly.
      activity.runOnUiThread(() -> callback.complete(finalKnown, finalVotes, finalPublished));
    }, "chord-proposal").start();
  }

  // Stable per-install identifier, created on first use.
  private static String voter(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("ratings", Context.MODE_PRIVATE);
    // An empty stored value counts as missing and triggers a new random UUID, kept under the
    // ratings preferences.
    String value = preferences.getString("voter_id", "");
    if (value.isEmpty()) {
      value = UUID.randomUUID().toString();
      preferences.edit().putString("voter_id", value).apply();
    }
    return value;
  }

  private static String version(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      // Any lookup failure is sent as unknown instead of stopping the request.
      return "unknown";
    }
  }

  private static String field(String name, String value) throws Exception {
    return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
  }

  private static String read(InputStream input) throws Exception {
    try (InputStream stream = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[2048];
      int count;
      while ((count = stream.read(chunk)) != -1) buffer.write(chunk, 0, count);
      // The whole reply is buffered in 2048-byte chunks and decoded as UTF-8, and the stream is
      // closed on the way out.
      return buffer.toString("UTF-8");
    }
  }
}
