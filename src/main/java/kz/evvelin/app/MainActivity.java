/*
 * The app's start: shows the home screen and the screens behind its cards. Each screen replaces
 * the content view and names where back leads, so back from any screen returns home and back on
 * the home screen leaves. The song books and all songs live in OsbReaderActivity.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.window.OnBackInvokedDispatcher;

public final class MainActivity extends Activity {
    /**
     * Where back leads from the screen on display; null on the home screen, where back leaves.
     */
    private Runnable back;

    @Override public void onCreate(Bundle saved) {
        AppTheme.install(this);
        super.onCreate(saved);
        GuitarReminder.markAppOpened(this);
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        showHome();
    }

    /**
     * HomeView takes its actions in its own order, which differs from the order of the cards.
     */
    private void showHome() {
        HomeView home = new HomeView(this);
        home.setActions(() -> {}, () -> startActivity(new Intent(this, OsbReaderActivity.class)
                        .putExtra("mode", "songs")), () -> {}, () -> {},
                () -> startActivity(new Intent(this, OsbReaderActivity.class)), () -> {},
                () -> AppTheme.toggle(this));
        show(home, null);
    }

    private void show(View content, Runnable onBack) {
        back = onBack;
        AppTheme.content(this, content);
    }

    private void back() {
        if (back == null) finish(); else back.run();
    }

    @Override public void onBackPressed() { back(); }
}
