/*
 * Installs a text lookup at app start that turns a string into its matching resource string, or
 * keeps the string itself when no resource id is found. It also starts the diagnostics log and
 * logs an uncaught exception there, marking a crash to report, before the previous handler runs.
 */
package kz.evvelin.app;

import android.app.Application;

public final class EvvelinApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Diagnostics.init(this);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Diagnostics.error("Uncaught exception in " + thread.getName(), error);
            Diagnostics.markPendingCrash();
            if (previous != null) previous.uncaughtException(thread, error);
        });
        UiText.install(text -> {
            int id = UiStrings.resource(text);
            return id == 0 ? text : getResources().getString(id);
        });
    }
}
