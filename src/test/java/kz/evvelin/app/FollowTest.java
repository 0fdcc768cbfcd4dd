package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.evvelin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    /**
     * Three-note chords in Hz: Em as E3 G3 B3, C as C3 E3 G3, G as G3 B3 D4.
     */
    private static final double[] EM = {164.81, 196.0, 246.94}, C = {130.81, 164.81, 196.0}, G = {196.0, 246.94, 293.66};
    private StubServer stub;

    @Before public void start() throws Exception {
        SongCatalog.clearCache();
        stub = StubServer.start();
        // Without this grant following could not open the shadow microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After public void stop() { stub.stop(); }

    @Test public void followingMovesTheSheetToTheHeardChordAndSendsTelemetryWithConsent() {
        // No tones, so the microphone gives silence until the consent dialog is answered and
        // nothing is heard early.
        Microphone.play();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongSheetView sheet = SongScreenTest.openSong(activity);
        View root = Screens.root(activity);
        ScrollView scroll = Screens.first(root, ScrollView.class);
        // Marker positions are read before following starts, to compare with the scroll later.
        List<SongSheetView.Marker> markers = sheet.markerSnapshot();
        Screens.tap(root, "🎧 Следить");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Once Em is heard the app expects C next.
        Microphone.play(EM);
        Screens.await(() -> Screens.texts(root).contains("Дальше: C"));
        // Moves the clock a second on; the follower is given time between chords here and in the
        // last test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Microphone.play(C);
        Screens.await(() -> Screens.texts(root).contains("Дальше: G"));
        // The scroll stops at the sheet's end: with a sheet 2000 tall and a scroll view 800 tall,
        // end is 1200, so a marker at 300 gives scrollY 300 and one at 1500 gives 1200.
        int end = sheet.getHeight() - scroll.getHeight();
        assertEquals(Math.min(end, markers.get(1).y), scroll.getScrollY());
        assertTrue(scroll.getScrollY() > 0);
        Screens.tap(root, "■ Не следить");
        // The telemetry batch is sent when following stops.
        Screens.await(() -> stub.telemetry.size() == 1);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < stub.telemetry.get(0).optJSONArray("events").length(); i++) {
            types.add(stub.telemetry.get(0).optJSONArray("events").optJSONObject(i).optString("type"));
        }
        assertTrue(types.toString(), types.containsAll(Arrays.asList("session_start", "auto_scroll", "frame", "session_end")));
        // openSong opens song id 3, and the batch names it.
        assertEquals(3, stub.telemetry.get(0).optInt("song_id"));
    }

    @Test public void withConsentRefusedNoTelemetryIsSent() throws Exception {
        Microphone.play(EM);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongScreenTest.openSong(activity);
        View root = Screens.root(activity);
        Screens.tap(root, "🎧 Следить");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Following still works without consent; only the telemetry is withheld.
        Screens.await(() -> Screens.texts(root).contains("Дальше: "));
        Screens.tap(root, "■ Не следить");
        Thread.sleep(1000);
        assertEquals(0, stub.telemetry.size());
        // -1 is what FollowerTelemetry stores for a refused consent.
        assertEquals(-1, FollowerTelemetry.choice(activity));
    }

    @Test public void followerAdvancesOnlyOnAStableExpectedChordAndJumpsWithinTheVisibleRange() {
        double[] em = chroma(EM), c = chroma(C), g = chroma(G);
        ArrayList<SongSheetView.Marker> song = new ArrayList<>(Arrays.asList(new SongSheetView.Marker("Em", 0),
                new SongSheetView.Marker("C", 100), new SongSheetView.Marker("G", 200), new SongSheetView.Marker("Em", 300),
                new SongSheetView.Marker("C", 400), new SongSheetView.Marker("G", 500)));
        SmartChordFollower follower = new SmartChordFollower(song, 0);
        // The first four frames of Em confirm nothing; the fifth does, at the marker with y 0.
        for (int frame = 0; frame < 4; frame++) assertEquals(null, follower.add(em).marker);
        assertEquals(0, follower.add(em).marker.y);
        assertEquals("C", follower.expected());
        advance(1000);
        // Five steady frames of G while C is expected do not move the follower.
        for (int frame = 0; frame < 5; frame++) follower.add(g);
        assertEquals("C", follower.expected());

        SmartChordFollower jumper = new SmartChordFollower(song, 0);
        // The range 250 to 600 shows the markers at 300, 400 and 500, so the follower may jump to
        // them.
        jumper.setVisibleRange(250, 600);
        assertEquals("Em", jumper.expected());
        for (double[] chord : new double[][]{c, g}) {
            advance(1000);
            SmartChordFollower.Update update = null;
            for (int frame = 0; frame < 5; frame++) update = jumper.add(chord);
            // After C and then G within the range, the follower jumps to the G at 500 and marks
            // the update as a resync.
            if (chord == g) {
                assertEquals(500, update.marker.y);
                assertTrue(update.resynced);
            }
        }
    }

    private static double[] chroma(double[] tones) {
        // 4096 samples at 44100 Hz, the same length and rate for each chord.
        return ChordAudioAnalyzer.chroma(Microphone.tone(4096, tones), 4096, 44100);
    }

    /** Moves the clock that the app's code reads, as time passing between chords would. */
    private static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
