package kz.evvelin.app;

import kz.evvelin.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the web services' stand-in and the app in its host, Robolectric, and prints what the
 * home screen shows. Run it with
 * the README's start command; the test run leaves it out, since its name is no test's.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        StubServer stub = StubServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("Home screen:\n" + Screens.texts(Screens.root(activity)));
        } finally {
            stub.stop();
        }
    }
}
