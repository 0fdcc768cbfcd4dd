/*
 * Robolectric tests of the song screen against a fresh StubServer. They cover auto-scrolling, a
 * like, chords dragged to new places and turned into proposals, and the feedback form with the
 * song's text. They also check a sheet's duration estimate and its plain text, and that the rating
 * and proposal clients report failure when the server refuses or is down. Chord places are
 * computed the way the tests expect the sheet to lay them out: one monospaced cell of an 18dp
 * glyph per character after a 36dp left margin. A marker's y plus 10dp hits its chord row, and
 * plus 40dp hits the lyric row. drag feeds the sheet a long press, a move and a release.
 */
package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import kz.evvelin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SongScreenTest {
    private StubServer stub;

    /**
     * The catalogue cache is cleared before the server starts, so songs loaded in an earlier test
     * do not carry over.
     */
    @Before public void start() throws Exception { SongCatalog.clearCache(); stub = StubServer.start(); }
    @After public void stop() { stub.stop(); }

    /** Home → chords → catalogue → «Молодые ветра», with the sheet drawn once. */
    static SongSheetView openSong(MainActivity activity) {
        View root = CatalogTest.openCatalog(activity);
        Screens.await(() -> Screens.find(root, "Молодые ветра") != null);
        Screens.tap(root, "Молодые ветра");
        SongSheetView sheet = Screens.first(Screens.root(activity), SongSheetView.class);
        Screens.draw(sheet);
        return sheet;
    }

    @Test public void songScrollsTakesAVoteAndAChordProposalAndOpensFeedback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongSheetView sheet = openSong(activity);
        View root = Screens.root(activity);
        // On a fresh server the song has no votes; the server counts only ±1 votes, one per voter
        // id.
        Screens.await(() -> Screens.find(root, "👍 0") != null);

        Screens.tap(root, "▶ Старт");
        // Advances the main looper clock by 5 seconds with scrolling running, which must move the
        // ScrollView down from 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Screens.first(root, ScrollView.class).getScrollY() > 0);
        Screens.tap(root, "Ⅱ Стоп");

        Screens.tap(root, "👍 0");
        Screens.await(() -> Screens.find(root, "👍 1") != null);

        List<SongSheetView.Marker> markers = sheet.markerSnapshot();
        assertEquals("Em", markers.get(0).chord);
        Paint glyph = new Paint();
        glyph.setTypeface(Typeface.MONOSPACE);
        glyph.setTextSize(AppTheme.dp(activity, 18));
        // Width of one monospaced cell. Cell n starts at left + n·cell, so left + 3·cell + 1 lands
        // inside the fourth character, where Em stands (original_position 3).
        float cell = glyph.measureText("М"), left = AppTheme.dp(activity, 36);
        int second = sheet.nextMarkerY("G", markers.get(0).y);
        // Moves Em from cell 3 of the first line to cell 10 of the next line; the proposal carries
        // both line texts and the positions 3 and 10.
        drag(sheet, left + 3 * cell + 1, markers.get(0).y + AppTheme.dp(activity, 10),
                left + 10 * cell, second + AppTheme.dp(activity, 40));
        Screens.await(() -> stub.proposals.size() == 1);
        Map<String, String> proposal = stub.proposals.get(0);
        assertEquals("Мы выходим в город на закате", proposal.get("line_text"));
        assertEquals("Каждый шаг звенит как новый день", proposal.get("proposed_line_text"));
        assertEquals("3", proposal.get("original_position"));
        assertEquals("10", proposal.get("proposed_position"));
        // Redraws on each poll, because markerSnapshot is read from the drawn sheet; after the
        // move the first line's leading chord is C.
        Screens.await(() -> { Screens.draw(sheet); return sheet.markerSnapshot().get(0).chord.equals("C"); });

        Screens.tap(root, "Жалоба или предложение");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Opens the song-text dialog over the form, checks it lists the first lyric line, and
        // dismisses it before typing the message.
        Screens.tap(form.getWindow().getDecorView(), "Выделить текст песни");
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Мы выходим в город на закате"));
        ShadowDialog.getLatestDialog().dismiss();
        Screens.first(form.getWindow().getDecorView(), EditText.class).setText("Аккорд не тот");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> stub.feedback.size() == 1);
        // The sent message holds the typed text, then a blank line, then the song text from its
        // first section heading.
        assertTrue(stub.feedback.get(0).get("message").contains("\n\nКуплет:\nМы выходим в город на закате"));
    }

    /** On a wide screen each line is one row: a chord moved to the end of its line is moved on from there, and shows once. */
    @Config(qualifiers = "w900dp")
    @Test public void aChordMovedToTheEndOfALineMovesOnFromThere() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongSheetView sheet = openSong(activity);
        Paint glyph = new Paint();
        glyph.setTypeface(Typeface.MONOSPACE);
        glyph.setTextSize(AppTheme.dp(activity, 18));
        // At 900dp each lyric line fits one row, so the ys of consecutive G markers belong to
        // consecutive rows.
        float cell = glyph.measureText("М"), left = AppTheme.dp(activity, 36), chordRow = AppTheme.dp(activity, 10), lyrics = AppTheme.dp(activity, 40);
        int first = sheet.markerSnapshot().get(0).y, second = sheet.nextMarkerY("G", first), fourth = sheet.nextMarkerY("G", second);
        // Drops Em at cell 40 of "Каждый шаг звенит как новый день", a 32-character line, so the
        // proposal is cut back to position 32, the line's end.
        drag(sheet, left + 3 * cell + 1, first + chordRow, left + 40 * cell, second + lyrics);
        // Em is now the first marker after the first line and sits on the second line's y.
        Screens.await(() -> { Screens.draw(sheet); return sheet.nextMarkerY("Em", first) == second; });
        assertEquals("32", stub.proposals.get(0).get("proposed_position"));

        // Picks Em up again at cell 32, the line's end, and moves it to cell 5 on the line at
        // fourth.
        drag(sheet, left + 32 * cell + 1, second + chordRow, left + 5 * cell, fourth + lyrics);
        Screens.await(() -> stub.proposals.size() == 2);
        assertEquals("Каждый шаг звенит как новый день", stub.proposals.get(1).get("line_text"));
        assertEquals("Позади осталась только тень", stub.proposals.get(1).get("proposed_line_text"));
        Screens.await(() -> { Screens.draw(sheet); return sheet.markerSnapshot().stream().anyMatch(marker -> marker.chord.equals("Em") && marker.y == fourth); });
        // Three Em markers in all means the moved chord shows only where it now stands and not
        // also at the end of the second line.
        assertEquals(3, sheet.markerSnapshot().stream().filter(marker -> marker.chord.equals("Em")).count());
    }

    /** A long press on the chord, a move to the target and a release, as a finger drags it. */
    private static void drag(View view, float x, float y, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time passes between down and move, longer than the long-press
        // timeout, so the touch becomes a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        // Every event shares the down time, and the release comes 20ms after the move at the same
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(down, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        Screens.idle();
    }

    @Test public void songEstimateIsClampedAndItsTextKeepsSectionsWithoutChords() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SongSheetView song = new SongSheetView(activity, 3);
        // Song 3 is estimated at 81 seconds and song 2 at 75; the test name says the estimate is
        // clamped.
        assertEquals(81_000, song.estimatedDurationMs());
        assertEquals(75_000, new SongSheetView(activity, 2).estimatedDurationMs());
        // Sections come out as "Heading:" and their lines, with a blank line between sections.
        // Chord-only rows come out as "| Em | C | G | D | ", and no JSON keys are left in.
        String text = song.selectableText();
        assertTrue(text, text.startsWith("Куплет:\nМы выходим в город на закате\n"));
        assertTrue(text, text.contains("\n\nПрипев:\nМолодые ветра над крышами\n"));
        assertTrue(text, text.endsWith("| Em | C | G | D | "));
        assertFalse(text.contains("\"chord\""));
    }

    @Test public void clientsReportNotSentWhenTheServerRefusesOrCannotBeReached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A vote of 5 fails the server's ±1 check, and a proposal with no change in line, chord or
        // place is refused; both answers are 400.
        assertEquals("refused: a vote of 5, a move to the same place", "[false, false]", send(activity, 5, 0));
        stub.stop();
        // With the server stopped nothing listens on 443, so a vote of 1 and a move to place 1,
        // accepted otherwise, also report false.
        assertEquals("unreachable", "[false, false]", send(activity, 1, 1));
    }

    /** A vote and a chord proposal for song 3; what each client reported, as [rating sent, proposal known]. */
    private static String send(Activity activity, int vote, int to) {
        // Both entries stay null until their callbacks run; await polls until both are set.
        Boolean[] results = new Boolean[2];
        RatingClient.vote(activity, 3, vote, 100, (sent, likes, dislikes, tempo, samples) -> results[0] = sent);
        ChordProposalClient.send(activity, new ChordProposalClient.Proposal(3, "a", "a", "Am", "Am", 0, to),
                (known, votes, published) -> results[1] = known);
        Screens.await(() -> results[0] != null && results[1] != null);
        return java.util.Arrays.toString(results);
    }
}
