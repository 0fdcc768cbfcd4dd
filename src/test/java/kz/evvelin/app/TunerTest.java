/*
 * Robolectric tests of the tuner screen and its parts. A tone 6 cents above A2 shows as sharp, and
 * picking a tuning saves its index in the "tuner" preferences. Peg arrangements are kept per
 * tuning, and in a unison pair only the chosen string's peg label is lit. PitchDetector must read
 * sines within a few cents and return -1 for short, silent or undersampled input. PitchStabilizer
 * locks onto a string, holds back one-off jumps and keeps "tuned" between about 7 and 10 cents.
 * Tuning names notes and paired strings, and TunerDiagram maps touches to pegs and names their
 * places.
 */
package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    @Test public void tunerHearsASharpStringAndSwitchesTuning() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 110 Hz is A2; multiplying by 2^(6/1200) raises it 6 cents, so the reading is A2 with a
        // plus sign.
        Microphone.play(110.0 * Math.pow(2, 6 / 1200.0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(Screens.root(activity), "Тюнер.");
        View root = Screens.root(activity);
        Screens.await(() -> Screens.texts(root).contains("A2  +"));
        assertTrue(Screens.texts(root), Screens.texts(root).contains("Выше нужной ноты"));
        Screens.tap(root, "Гитара · стандарт");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Гитара · Drop D");
        assertNotNull(Screens.find(Screens.root(activity), "Гитара · Drop D"));
        // Drop D is saved as tuning index 2; index 1 is standard, also the default read here.
        assertEquals(2, activity.getSharedPreferences("tuner", 0).getInt("tuning", 1));
    }

    @Test public void pegArrangementIsChosenAndKeptForItsTuning() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(Screens.root(activity), "Тюнер.");
        Screens.tap(Screens.root(activity), "3 слева + 3 справа");
        // Sets the standard tuning's pegs all on the left. Leaving and reopening the tuner then
        // describes string 1 as the left top peg, while Drop D keeps its own 3 + 3 layout.
        pick("Все слева");
        Screens.tap(Screens.root(activity), "Назад");
        Screens.tap(Screens.root(activity), "Тюнер.");
        Screens.tap(Screens.root(activity), "Гитара · стандарт");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Выбрать струну");
        pick("Струна 1 · E4");
        assertNotNull(Screens.texts(Screens.root(activity)), Screens.find(Screens.root(activity), "Струна 1 · E4 · слева, верхний колок"));
        Screens.tap(Screens.root(activity), "Гитара · стандарт");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Гитара · Drop D");
        assertNotNull(Screens.find(Screens.root(activity), "3 слева + 3 справа"));
    }

    @Test public void chosenStringOfAUnisonPairIsTheOneLit() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.play(Tuning.hz(Tuning.midi("E4")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(Screens.root(activity), "Тюнер.");
        Screens.tap(Screens.root(activity), "Гитара · стандарт");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Балалайка · прима");
        Screens.tap(Screens.root(activity), "Балалайка · прима");
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Выбрать струну");
        // The prima has two E4 strings. With string 2 chosen and E4 playing, only the second label
        // is lit, and the first and third stay paper.
        pick("Струна 2 · E4");
        View tuner = Screens.all(Screens.root(activity)).stream()
                .filter(view -> view.getClass().getSimpleName().equals("TunerView")).findFirst().get();
        int paper = AppTheme.color(TunerDiagram.PAPER);
        // The labels are read from a fresh draw each poll until the second one lights.
        Screens.await(() -> labelFills(tuner).get(0) == paper && labelFills(tuner).get(1) != paper);
        assertEquals(paper, (int) labelFills(tuner).get(2));
    }

    /** Picks an item of the list dialog on display by its text. */
    private static void pick(String item) {
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        list.clickOnItem(Arrays.asList(list.getItems()).indexOf(item));
        Screens.idle();
    }

    /** The fill of each peg's note label as the tuner draws it, in string order; a lit peg's is not paper. */
    private static List<Integer> labelFills(View tuner) {
        List<Integer> fills = new ArrayList<>();
        tuner.draw(new Canvas() {
            @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                // Only filled round rects exactly 92 pixels wide count as peg labels; other round
                // rects the tuner draws are skipped.
                if (rect.width() == 92 && paint.getStyle() == Paint.Style.FILL) fills.add(paint.getColor());
            }
        });
        return fills;
    }

    @Test public void refusedMicrophoneIsShownInsteadOfReadings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(Screens.root(activity), "Тюнер.");
        // Request code 41 answered with -1 (PERMISSION_DENIED) leaves the notice in place of
        // readings.
        activity.onRequestPermissionsResult(41, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertNotNull(Screens.find(Screens.root(activity), "Нужен доступ к микрофону"));
    }

    @Test public void pitchDetectorReadsASineAndRefusesPoorInput() {
        double hz = PitchDetector.detect(Microphone.tone(4096, 196.0), 4096, 44100);
        // Cents off = 1200·log2(hz/196); under 3 passes, so a 196.3 Hz result (about 2.6 cents)
        // would pass.
        assertTrue(String.valueOf(hz), Math.abs(1200 * Math.log(hz / 196.0) / Math.log(2)) < 3);
        // Rejected with -1: 512 samples, silence, and a 4000 Hz sample rate.
        assertEquals(-1, PitchDetector.detect(Microphone.tone(512, 196.0), 512, 44100), 0);
        assertEquals(-1, PitchDetector.detect(new short[4096], 4096, 44100), 0);
        assertEquals(-1, PitchDetector.detect(Microphone.tone(4096, 196.0), 4096, 4000), 0);
        // A 30–120 Hz search range lets a 41.2 Hz (E1) tone be read within 0.5 Hz.
        double bass = PitchDetector.detect(Microphone.tone(4096, 41.2), 4096, 44100, 30, 120);
        assertTrue(String.valueOf(bass), Math.abs(bass - 41.2) < 0.5);
    }

    @Test public void pitchStabilizerLocksHoldsBackOutliersAndKeepsTunedWithHysteresis() {
        PitchStabilizer stabilizer = new PitchStabilizer(Tuning.ALL[1].frequencies);
        // The first reading gives null; the second locks onto string 1, which is A2 at 110 Hz in
        // standard tuning.
        assertNull(stabilizer.add(110.0));
        PitchStabilizer.Reading reading = stabilizer.add(110.0);
        assertEquals(1, reading.stringIndex);
        for (int i = 0; i < 4; i++) reading = stabilizer.add(110.0);
        assertTrue(reading.tuned);
        // One 60-cent jump is held back and reported as 0 cents rather than shown.
        reading = stabilizer.add(110.0 * Math.pow(2, 60 / 1200.0));
        assertEquals(0, reading.cents, 0.01);
        double eightCents = 110.0 * Math.pow(2, 8 / 1200.0);
        for (int i = 0; i < 6; i++) reading = stabilizer.add(eightCents);
        // After tuned, six readings at 8 cents still count as tuned; seven at 15 cents clear it.
        assertTrue("7 to 10 cents keeps tuned", reading.tuned);
        for (int i = 0; i < 7; i++) reading = stabilizer.add(110.0 * Math.pow(2, 15 / 1200.0));
        assertTrue(!reading.tuned);
    }

    @Test public void tuningNamesNotesAndNumbersPairedStrings() {
        // MIDI note numbers: E2 is 40 and Eb2 one below; 21 is A0 and 108 is C8, the piano's ends.
        assertEquals(40, Tuning.midi("E2"));
        assertEquals(39, Tuning.midi("Eb2"));
        assertEquals("A0", Tuning.noteName(21));
        assertEquals("C8", Tuning.noteName(108));
        Tuning twelve = Tuning.ALL[10];
        // Twelve-string pairs share a number, with "а" and "б" for the two strings, so index 0 is
        // 6а and index 11 is 1б.
        assertEquals("6а", twelve.stringNumber(0));
        assertEquals("6б", twelve.stringNumber(1));
        assertEquals("1б", twelve.stringNumber(11));
        assertEquals("Струна 6 · E2", Tuning.ALL[1].stringDescription(0));
    }

    @Test public void tunerDiagramHitsPegsAndNamesTheirPlace() {
        TunerDiagram diagram = new TunerDiagram(Tuning.ALL[1], TunerDiagram.SPLIT);
        TunerDiagram.Peg low = diagram.pegs[0];
        assertEquals(0, diagram.hit(low.labelX, low.y));
        // A touch at (180, 5) is on no peg and returns -1.
        assertEquals(-1, diagram.hit(180, 5));
        // Places are named by side and by order from the neck: peg 0 is nearest on the left, peg 2
        // is the top one, and peg 4 is second on the right.
        assertEquals("слева, ближайший к грифу", diagram.position(0));
        assertEquals("слева, верхний колок", diagram.position(2));
        assertEquals("справа, 2-й от грифа", diagram.position(4));
    }
}
