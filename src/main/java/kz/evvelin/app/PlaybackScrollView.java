/*
 * A vertical scroll view for playback that reports single taps through a Runnable, keeps a
 * touching flag while a finger is down, and ignores flings while playing is set by its owner. On
 * each ACTION_DOWN, dispatchTouchEvent checks whether the touch landed on a clickable child. If it
 * did, the gesture detector is skipped for that whole gesture, so pressing a control does not also
 * run the tap action. Scrolling still goes through the normal ScrollView handling in every case.
 */
package kz.evvelin.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

final class PlaybackScrollView extends ScrollView {
    boolean touching;
    boolean playing;
    private final GestureDetector gestures;

    PlaybackScrollView(Context context, final Runnable tap) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector tracking the gesture, so it can report
            // onSingleTapUp.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                tap.run();
                return true;
            }
        });
    }

    private boolean controlTouch;

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            int[] position = new int[2];
            getLocationOnScreen(position);
            // getX and getY are relative to this view. Adding its screen position gives screen
            // coordinates that can be compared with each child's getLocationOnScreen.
            controlTouch = onControl(this, event.getX() + position[0],
                    event.getY() + position[1]);
        }
        if (!controlTouch) gestures.onTouchEvent(event);
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touching = false;
        return handled;
    }

    /**
     * Depth-first hit test. Views that are not visible, and everything under them, are skipped.
     * The view itself is excluded from the clickable check because it handles clicks through
     * performClick.
     */
    private boolean onControl(View view, float x, float y) {
        if (view.getVisibility() != VISIBLE) return false;
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        if (x < position[0] || y < position[1]
                || x >= position[0] + view.getWidth() || y >= position[1] + view.getHeight()) {
            return false;
        }
        if (view != this && view.isClickable()) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onControl(group.getChildAt(i), x, y)) return true;
            }
        }
        return false;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public void fling(int velocityY) {
        // While playing, a released drag stops where the finger left it instead of carrying on.
        if (!playing) super.fling(velocityY);
    }
}
