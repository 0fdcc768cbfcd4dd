/*
 * Tests the library reader with book files opened through a content URI that Robolectric's content
 * resolver serves. The first test builds an .osb zip in memory, opens it, deletes the book and
 * checks that no stored key of that book remains. The second writes a personal .akkbook with one
 * song and two video links, then opens the song and starts the editor from it. Both wait on
 * Screens.await because the reader loads the file off the main thread before its texts show.
 */
package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test public void deletingABookLeavesNoneOfItsStoredDetails() throws Exception {
        ByteArrayOutputStream book = new ByteArrayOutputStream();
        // One zip entry, "section/song", whose XML carries the book's title, version and
        // description as attributes of the song.
        try (ZipOutputStream zip = new ZipOutputStream(book)) {
            zip.putNextEntry(new ZipEntry("Дворовые/Песня"));
            zip.write(("<song evvelinBookTitle=\"Дворовые\" evvelinBookVersion=\"2\" evvelinBookDescription=\"Для костра\">"
                    + "<title>Песня</title><lyrics>[V]\n.Am\n Тихо у реки</lyrics></song>").getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = Uri.parse("content://files/book.osb");
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The reader opens this URI as if another app had shared the file.
        resolver.registerInputStream(uri, new ByteArrayInputStream(book.toByteArray()));
        OsbReaderActivity library = Robolectric.buildActivity(OsbReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // The section count of 1 shows the book has been read.
        Screens.await(() -> Screens.find(Screens.root(library), "Все разделы · 1") != null);
        // Opening the book stores four keys for it in the reader's preferences.
        assertEquals(4, keys(library).size());
        Screens.tap(Screens.root(library), "Удалить");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(keys(library).toString(), keys(library).isEmpty());
    }

    @Test public void songWithOneVideoForAllAndForItsArrangementIsCopiedIntoTheEditor() throws Exception {
        JSONObject song = SongDraft.parse("Песня", "Автор", "[Am]Тихо у реки", null);
        String video = "https://youtu.be/dQw4w9WgXcQ", arrangement = song.getString("defaultArrangementId");
        // The same link twice: once for every arrangement and once for the song's default
        // arrangement.
        song.put("videoLinks", new JSONArray().put(new JSONObject().put("url", video))
                .put(new JSONObject().put("url", video).put("arrangementId", arrangement)));
        File file = File.createTempFile("book", ".akkbook");
        AkkBook.writePersonal(file, Collections.singletonList(song), UUID.randomUUID().toString(), 1);
        Uri uri = Uri.parse("content://files/book.akkbook");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        OsbReaderActivity library = Robolectric.buildActivity(OsbReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Screens.await(() -> Screens.find(Screens.root(library), "Мои песни") != null);
        Screens.tap(Screens.root(library), "Мои песни");
        Screens.tap(Screens.root(library), "Песня");
        Screens.tap(Screens.root(library), "Создать свою версию");
        Intent editor = shadowOf(library).getNextStartedActivity();
        assertEquals(SongEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the song through a token extra, not as the song itself.
        assertTrue(editor.hasExtra("copyToken"));
    }

    /** The reader's stored keys that belong to a book file of the library. */
    private static ArrayList<String> keys(OsbReaderActivity library) {
        ArrayList<String> keys = new ArrayList<>();
        // A key belongs to a book when it starts with 64 lowercase hex digits, then ".osb.", then
        // anything.
        for (String key : library.getSharedPreferences("osb_reader", 0).getAll().keySet()) if (key.matches("[0-9a-f]{64}\\.osb\\..*")) keys.add(key);
        return keys;
    }
}
