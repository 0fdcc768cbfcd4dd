/*
 * Installs a text lookup at app start that turns a string into its matching resource string, or
 * keeps the string itself when no resource id is found.
 */
package kz.evvelin.app;

import android.app.Application;

public final class EvvelinApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UiText.install(text -> {
            int id = UiStrings.resource(text);
            return id == 0 ? text : getResources().getString(id);
        });
    }
}
