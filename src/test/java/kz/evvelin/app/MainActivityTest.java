/*
 * Tests the home screen: that its five cards show, that «Мои песни» and «Мои сборники» both open
 * OsbReaderActivity but differ in the "mode" extra, that the theme button stores the dark flag,
 * and that Back on home finishes the activity.
 */
package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void homeShowsItsCardsAndStartsTheLibrary() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = Screens.texts(Screens.root(activity));
        for (String card : new String[]{"Мои песни", "Тюнер", "Тренажёр", "Мои сборники", "Аккорды"}) {
            assertTrue(card, texts.contains(card));
        }
        // The trailing full stop limits the match to the card's label, which goes on after the
        // title.
        Screens.tap(Screens.root(activity), "Мои песни.");
        Intent songs = shadowOf(activity).getNextStartedActivity();
        assertEquals(OsbReaderActivity.class.getName(), songs.getComponent().getClassName());
        // «Мои песни» opens the reader in "songs" mode, while «Мои сборники» opens it with no
        // mode.
        assertEquals("songs", songs.getStringExtra("mode"));
        Screens.tap(Screens.root(activity), "Мои сборники.");
        Intent books = shadowOf(activity).getNextStartedActivity();
        assertEquals(OsbReaderActivity.class.getName(), books.getComponent().getClassName());
        assertNull(books.getStringExtra("mode"));
    }

    @Test public void themeButtonFlipsTheStoredFlag() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(Screens.root(activity), "Включить тёмную тему");
        // The flag lives in the "appearance" preferences under "dark".
        assertTrue(activity.getSharedPreferences("appearance", Activity.MODE_PRIVATE).getBoolean("dark", false));
    }

    @Test public void backOnTheHomeScreenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
