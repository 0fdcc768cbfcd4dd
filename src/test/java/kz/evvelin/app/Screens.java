package kz.evvelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds and taps views the way a user reads them: by their text or their spoken label. */
final class Screens {
    private Screens() {}

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** The first view whose text or content description starts with the given words. */
    static View find(View root, String words) {
        for (View view : all(root)) {
            CharSequence label = view.getContentDescription();
            if (label != null && label.toString().startsWith(words)) return view;
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(words)) return view;
        }
        return null;
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : all(root)) if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    static void tap(View root, String words) {
        View view = find(root, words);
        if (view == null) throw new AssertionError("No «" + words + "» in:\n" + texts(root));
        // A label inside a card or a row passes the tap to whichever holder listens for it.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static <T extends View> T first(View root, Class<T> type) {
        for (View view : all(root)) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /** Every view under root, in reading order. */
    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int c = 0; c < group.getChildCount(); c++) views.addAll(all(group.getChildAt(c)));
        }
        return views;
    }

    /** Draws the view once, as a frame on screen would, so that views which lay out there can be tapped. */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** A finger down and up at a point of the view. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Waits until no thread of that name runs, with the main looper going meanwhile. */
    static void awaitThread(String name) {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals(name)));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for work that comes back from threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }
}
