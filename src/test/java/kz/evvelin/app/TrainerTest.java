/*
 * Robolectric tests of the chord trainer and the audio maths behind it. With recording allowed and
 * A3, C4 and E4 played, the trainer marks Am, advances after two seconds, and stores the count
 * under "mastered" in the "trainer" preferences. Eight mastered chords switch it to practice, and
 * a refused microphone request shows a notice. The remaining tests check the 12-bin chroma and
 * chord scoring on generated tones, and which chord names have fingering shapes.
 */
package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrainerTest {
    /**
     * Equal-tempered pitches in Hz: A3, C4 and E4 are the tones of Am; D4, F4 and A4 (A3 doubled)
     * are those of Dm.
     */
    private static final double A3 = 220.0, C4 = 261.63, E4 = 329.63, D4 = 293.66, F4 = 349.23;

    @Test public void trainerMarksAPlayedChordAndMovesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.play(A3, C4, E4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(Screens.root(activity), "Тренажёр.");
        View root = Screens.root(activity);
        // Eight chords to learn, starting with Am.
        assertTrue(Screens.texts(root), Screens.texts(root).contains("Тренажёр\nОсвоено 0 из 8\nAm\n"));
        Screens.await(() -> Screens.texts(root).contains("Получилось! ✓"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after "Получилось! ✓" the next chord, Dm, is shown and the mastered count is
        // saved as 1.
        assertTrue(Screens.texts(root), Screens.texts(root).contains("Освоено 1 из 8\nDm\n"));
        assertEquals(1, activity.getSharedPreferences("trainer", 0).getInt("mastered", 0));
    }

    @Test public void practiceFollowsTheLastChordAndRefusalShowsTheMicrophoneIsNeeded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With all 8 mastered the screen opens as practice rather than as a lesson.
        activity.getSharedPreferences("trainer", 0).edit().putInt("mastered", 8).commit();
        Screens.tap(Screens.root(activity), "Тренажёр.");
        // Answers the app's permission request, code 41, with -1, which is
        // PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(41, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        String texts = Screens.texts(Screens.root(activity));
        assertTrue(texts, texts.contains("Музыкальная практика · освоено 8 аккордов"));
        assertTrue(texts, texts.contains("Нужен доступ к микрофону"));
    }

    @Test public void chromaPeaksAtTheChordTonesAndScoresThePlayedChord() {
        // Chroma bins are pitch classes from C = 0, so A, C and E are bins 9, 0 and 4. The tones
        // are an octave up, and each must beat all nine other bins.
        double[] chroma = ChordAudioAnalyzer.chroma(Microphone.tone(4096, A3 * 2, C4 * 2, E4 * 2), 4096, 44100);
        for (int tone : new int[]{9, 0, 4}) for (int other : new int[]{1, 2, 3, 5, 6, 7, 8, 10, 11}) {
            assertTrue(tone + " over " + other, chroma[tone] > chroma[other]);
        }
        assertTrue(ChordAudioAnalyzer.hasChordTones(chroma, "Am"));
        assertFalse(ChordAudioAnalyzer.hasChordTones(chroma, "F#"));
        assertTrue(ChordAudioAnalyzer.score(chroma, "Am") > ChordAudioAnalyzer.score(chroma, "F#"));
        double[] dm = ChordAudioAnalyzer.chroma(Microphone.tone(4096, D4, F4, A3 * 2), 4096, 44100);
        assertTrue(ChordAudioAnalyzer.score(dm, "Dm") > ChordAudioAnalyzer.score(dm, "Am"));
        // A silent buffer gives a 0 bin rather than a division by zero.
        assertEquals(0, ChordAudioAnalyzer.chroma(new short[256], 256, 44100)[0], 0);
    }

    @Test public void chordShapesKnowBarreChordsAndNotUnknownNames() {
        ChordShapes.Shape f = ChordShapes.find("F");
        // F has a barre at fret 1 covering strings 0 through 5, while Am has no barre and -1 on
        // its first string.
        assertEquals(1, f.barre);
        assertEquals(0, f.from);
        assertEquals(5, f.to);
        assertEquals(0, ChordShapes.find("Am").barre);
        assertEquals(-1, ChordShapes.find("Am").frets[0]);
        // Names without a shape, such as Bb, give null; Dm7 has one.
        assertNull(ChordShapes.find("Bb"));
        assertNotNull(ChordShapes.find("Dm7"));
    }
}
