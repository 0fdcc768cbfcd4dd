/*
 * Robolectric tests of what the app sends to the local StubServer and reads back from it. One test
 * has a thread die with an uncaught exception, restarts MainActivity so the crash is offered, and
 * finds it among the server's feedback with screen "crash". The other two save personal songs from
 * the song editor. The server stores these under the owner id as song JSON text. They are restored
 * after the local file is deleted, and removed from both sides by a delete in the library. Each
 * test gets a fresh server, so its lists and maps start empty and counts such as one feedback
 * entry or one song are exact.
 */
package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kz.evvelin.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the stand-in keeps for the app: crash reports and the owner's own songs. */
@RunWith(RobolectricTestRunner.class)
public class ServerKeptTest {
    private StubServer stub;

    @Before public void start() throws Exception { stub = StubServer.start(); }
    /**
     * stop(0) releases port 443 at once so the next test's start can bind it again.
     */
    @After public void stop() { stub.stop(); }

    @Test public void crashIsOfferedOnTheNextStartAndReachesTheServer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The exception is thrown on its own named thread. The JVM runs the uncaught-exception
        // handler before the thread ends, so after join the crash has already been recorded when
        // hasPendingCrash is checked.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("струна лопнула"); }, "crashing");
        crashing.start();
        crashing.join();
        assertTrue(Diagnostics.hasPendingCrash());
        // This second start is "the next start": it shows the crash dialog, and its positive
        // button sends the report.
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> stub.feedback.size() == 1);
        Map<String, String> report = stub.feedback.get(0);
        // The server keeps each multipart text field under its name and answers 400 when "message"
        // is blank, so the report also carries a non-empty message.
        assertEquals("crash", report.get("screen"));
        assertTrue(report.get("diagnostics"), report.get("diagnostics").contains("струна лопнула"));
        // Once the report is delivered the pending crash is cleared, so a third start would not
        // offer it again.
        assertFalse(Diagnostics.hasPendingCrash());
    }

    @Test public void ownSongIsKeptOnTheServerRestoredAndRemovedWithTheBook() {
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class).setup().get();
        View page = Screens.root(editor);
        String[] values = {"Своя песня", "Автор", "{Куплет}\n[Am]Тихо [E]идёт дождь"};
        int field = 0;
        // Fills the first three EditText views in layout order with title, author and body; field
        // stops at 3, so any later fields are left empty. The body uses a {heading} line and
        // inline [chord] marks.
        for (View view : Screens.all(page)) if (view instanceof EditText && field < values.length) ((EditText) view).setText(values[field++]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.first(page, CheckBox.class).setChecked(true);
        Screens.tap(page, "Сохранить в «Мои песни»");
        // The server files personal songs by the owner_id form field and rejects an empty one, so
        // the editor's owner id is the key to look under.
        String owner = PersonalSongClient.owner(editor);
        Screens.await(() -> stub.personal.containsKey(owner) && stub.personal.get(owner).size() == 1);
        // The stored JSON contains the lyric "Тихо идёт дождь" with the [Am] and [E] marks gone
        // from the text.
        assertTrue(stub.personal.get(owner).values().iterator().next().contains("Тихо идёт дождь"));

        // Removes only the device's copy; the library opened next has to bring it back from the
        // server.
        assertTrue(SongEditorActivity.personal(editor).delete());
        OsbReaderActivity library = Robolectric.buildActivity(OsbReaderActivity.class).setup().get();
        Screens.await(() -> Screens.find(Screens.root(library), "Мои авторские песни") != null);
        assertTrue(SongEditorActivity.personal(library).exists());

        Screens.tap(Screens.root(library), "Мои авторские песни");
        Screens.await(() -> Screens.find(Screens.root(library), "Все разделы · 1") != null);
        Screens.tap(Screens.root(library), "Удалить");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's delete action removes the id from the owner's map, so an empty map shows
        // the delete reached it; the device file goes as well.
        Screens.await(() -> stub.personal.get(owner).isEmpty());
        assertFalse(SongEditorActivity.personal(library).exists());
    }

    @Test public void ownSongWithAHeadingOnlySectionIsEditedAndSaved() throws Exception {
        JSONObject song = SongDraft.parse("Своя песня", "Автор", "{Вступление}\n{Куплет}\n[Am]Тихо идёт дождь", null);
        // Drops "lines" from the first section, "Вступление", so the stored song has a section
        // with a heading and no lines, which the editor must load and save.
        song.getJSONArray("arrangements").getJSONObject(0).getJSONArray("sections").getJSONObject(0).remove("lines");
        Context context = RuntimeEnvironment.getApplication();
        AkkBook.writePersonal(SongEditorActivity.personal(context), Collections.singletonList(song), UUID.randomUUID().toString(), 1);
        // The id is read from the JSON object only after writePersonal, and it opens the editor on
        // that song.
        String id = song.getString("id");
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class,
                new Intent(context, SongEditorActivity.class).putExtra("songId", id)).setup().get();
        View page = Screens.root(editor);
        Screens.first(page, CheckBox.class).setChecked(true);
        Screens.tap(page, "Сохранить в «Мои песни»");
        String owner = PersonalSongClient.owner(editor);
        Screens.await(() -> stub.personal.containsKey(owner) && stub.personal.get(owner).containsKey(id));
        // The saved copy still holds the heading-only section.
        assertTrue(stub.personal.get(owner).get(id).contains("Вступление"));
    }
}
