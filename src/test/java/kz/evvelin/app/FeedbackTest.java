package kz.evvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import kz.evvelin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private StubServer stub;

    @Before public void startStub() throws Exception { stub = StubServer.start(); }
    @After public void stopStub() { stub.stop(); }

    @Test public void libraryFeedbackFormReachesTheServer() {
        OsbReaderActivity library = Robolectric.buildActivity(OsbReaderActivity.class).setup().get();
        Screens.tap(Screens.root(library), "Жалоба или предложение");
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Screens.first(form.getWindow().getDecorView(), EditText.class).setText("Нет песни про лето");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> "Спасибо! Обращение отправлено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stub.feedback.size());
        // Checked with startsWith, so the stored message may go on after the typed words.
        assertTrue(stub.feedback.get(0).get("message").startsWith("Нет песни про лето"));
        // The form tags its report with the screen it came from.
        assertEquals("osb-reader", stub.feedback.get(0).get("screen"));
    }
}
