package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import kz.evvelin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Stays null in tests that need no server, which is why stopStub checks it.
     */
    private StubServer stub;

    /**
     * Clears SongCatalog's cache before each test, so each test's load() and catalogue screen
     * start from the files that test set up.
     */
    @Before public void freshCatalog() { SongCatalog.clearCache(); }
    @After public void stopStub() { if (stub != null) stub.stop(); }

    /** Home → «Аккорды» → the song card of ChordsView, as a finger would tap it. */
    static View openCatalog(Activity activity) {
        // With the full stop, the startsWith match in Screens.find skips a text that is exactly
        // «Аккорды» or goes on differently.
        Screens.tap(Screens.root(activity), "Аккорды.");
        ChordsView chords = Screens.first(Screens.root(activity), ChordsView.class);
        // The song card is a drawn area of ChordsView, not a child view, so the view is drawn once
        // before it can take the touch.
        Screens.draw(chords);
        // The touch point is given for a width of 360; a view 720 wide gives scale 2, so the tap
        // lands at (360, 400).
        float scale = chords.getWidth() / 360f;
        Screens.touch(chords, 180 * scale, 200 * scale);
        return Screens.root(activity);
    }

    @Test public void catalogueListsBundledSongsNewestFirstWithRatings() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.awaitThread("catalog-update");
        stub = StubServer.start();
        boolean[] voted = {false};
        RatingClient.vote(activity, 2, 1, 100, (sent, likes, dislikes, tempo, samples) -> voted[0] = sent);
        Screens.await(() -> voted[0]);
        View root = openCatalog(activity);
        // Ratings arrive after the list is shown, so the test waits for the rating line first.
        Screens.await(() -> Screens.texts(root).contains("Рейтинг: 1"));
        String texts = Screens.texts(root);
        assertTrue(texts, texts.indexOf("Молодые ветра") < texts.indexOf("Вечерний чай")
                && texts.indexOf("Вечерний чай") < texts.indexOf("Дорога домой"));
        // «Молодые ветра» has no vote, so its card has no rating line.
        assertTrue(texts, texts.contains("Молодые ветра\n7Б · Рок\nEm C G D\n"));
        assertTrue(texts, texts.contains("Вечерний чай\nТёплый ламповый · Поп\nC G Am F · есть баррэ\nРейтинг: 1\n"));
        // With no server during the startup update, the server's new song never arrives.
        assertFalse(texts, texts.contains("Первый снег"));
    }

    @Test public void updateFromTheServerBringsItsNewSongOnce() throws Exception {
        stub = StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = openCatalog(activity);
        Screens.await(() -> Screens.texts(root).contains("Первый снег"));
        Screens.awaitThread("catalog-update");
        assertEquals(stub.manifest.getString("version"),
                activity.getSharedPreferences("catalog", 0).getString("version", ""));
        // A second check against the same manifest reports nothing changed.
        assertEquals("", check(activity));
        // Three bundled songs plus the one the update brought.
        assertEquals(4, SongCatalog.load(activity).size());
    }

    @Test public void updaterRefusesAWrongChecksumOrSongCountAndKeepsTheCatalogue() throws Exception {
        stub = StubServer.start();
        // A bare Activity gives a Context without MainActivity's startup update, so only the
        // checks below run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String sha = stub.manifest.getString("sha256");
        // Every occurrence of the first hex digit is swapped for another one, so the checksum
        // surely differs; for "a1…" every 'a' becomes 'b'.
        stub.manifest.put("sha256", sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'));
        assertEquals("refused: IOException:checksum", check(activity));
        // The checksum is right again, but the manifest now claims five songs.
        stub.manifest.put("sha256", sha).put("songCount", 5);
        assertEquals("refused: IOException:song count", check(activity));
        assertEquals(3, SongCatalog.load(activity).size());
        assertEquals("", activity.getSharedPreferences("catalog", 0).getString("version", ""));
    }

    @Test public void catalogueReadsAnUpdatedFileBeforeTheBundledOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File current = CatalogUpdater.currentDir(activity);
        current.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(current, "3.json"))) {
            out.write("{\"id\":3,\"title\":\"Новая редакция\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(SongCatalog.readAsset(activity, "3.json").contains("Новая редакция"));
        assertTrue(SongCatalog.readAsset(activity, "2.json").contains("Вечерний чай"));
    }

    /** Runs one update check: "" when nothing changed, "changed", or the error it refused with. */
    private static String check(Activity activity) {
        // Holds null until the callback runs; the reference carries the value across threads.
        AtomicReference<String> result = new AtomicReference<>();
        // An error is never empty when a check is refused, so an empty result means only that
        // nothing changed.
        CatalogUpdater.check(activity, (changed, error) -> result.set(changed ? "changed" : error.isEmpty() ? "" : "refused: " + error));
        Screens.await(() -> result.get() != null);
        return result.get();
    }
}
