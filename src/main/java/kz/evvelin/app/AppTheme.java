/*
 * Holds the app's light and dark palettes together with helpers that build styled views. install
 * reads the stored dark flag into static state and sets the activity theme. Every colour getter,
 * every drawable and every label then reads that flag through color(). toggle stores the opposite
 * flag and recreates the activity, so the new palette is only seen once install runs again.
 * content() sets up the window's bar colours and edge-to-edge drawing, then wraps a view in a root
 * that pads itself by the system insets.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

final class AppTheme {
    /**
     * Shared by every activity and view in the process, and set only by install.
     */
    private static boolean dark;

    static boolean dark() { return dark; }

    static void install(Activity activity) {
        // Defaults to the light theme when nothing has been stored yet.
        dark = activity.getSharedPreferences("appearance", Activity.MODE_PRIVATE).getBoolean("dark", false);
        // Must run before any views are inflated, because the theme only applies to views created
        // after it is set.
        activity.setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    static void toggle(Activity activity) {
        // Stores the inverse of the current flag without changing the static field; the field only
        // picks up the new value when install reads it back after the recreate.
        activity.getSharedPreferences("appearance", Activity.MODE_PRIVATE)
                .edit().putBoolean("dark", !dark).apply();
        activity.recreate();
    }

    /** Maps a light-theme colour to its dark-theme counterpart when the dark theme is active. */
    static int color(int light) {
        // In the light theme every colour is returned unchanged.
        if (!dark) return light;
        // Several light shades fold into one dark shade; for example both 0xFF3D291F and
        // 0xFF5B4537 become 0xFFF4E8D7. Any colour that is not listed stays as it is in both
        // themes.
        switch (light) {
            case 0xFF3D291F:
            case 0xFF5B4537: return 0xFFF4E8D7;
            case 0xFF3E8E57:
            case 0xFF5BA070: return 0xFF8FC7A0;
            case 0xFF6F4934:
            case 0xFF964225:
            case 0xFFB9603B: return 0xFFEDAF88;
            case 0xFF806554:
            case 0xFF807162:
            case 0xFF9A7E6A: return 0xFFC8B29C;
            case 0xFF9ECBA6: return 0xFF53755B;
            case 0xFFB9463B: return 0xFFED9B8A;
            case 0xFFCAE6CE:
            case 0xFFE0EFDD: return 0xFF253C2E;
            case 0xFFD98255: return 0xFFE69B70;
            case 0xFFDFC4AA: return 0xFF594738;
            case 0xFFE0A18F: return 0xFF9B6958;
            case 0xFFEFC4A6:
            case 0xFFF0D5BA:
            case 0xFFF2D9BD: return 0xFF493326;
            case 0xFFF6CFC5:
            case 0xFFFFEFE9: return 0xFF412823;
            case 0xFFF6E8CF: return 0xFF1E1915;
            case 0xFFFFF8ED: return 0xFF2C241E;
            default: return light;
        }
    }

    /**
     * Named palette roles; each passes its light value through color(), so in the dark theme bg()
     * returns 0xFF1E1915.
     */
    static int bg() { return color(0xFFF6E8CF); }
    static int surface() { return color(0xFFFFF8ED); }
    static int ink() { return color(0xFF3D291F); }
    static int muted() { return color(0xFF806554); }
    static int accent() { return color(0xFFD98255); }
    static int edge() { return color(0xFFDFC4AA); }

    static int dp(Context context, float value) {
        // Rounds to whole pixels; at density 2.75, 16dp becomes 44px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A rounded fill with a 1dp border in the edge colour; the radius is given in dp.
     */
    static GradientDrawable surface(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), edge());
        return drawable;
    }

    static void clickable(View view, int color, int radius) {
        // The ripple colour is chosen by theme: translucent white on dark, translucent brown on
        // light. The rounded surface is the ripple's content layer.
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(dark ? 0x33FFFFFF : 0x224A2A17),
                surface(view.getContext(), color, radius), null));
        view.setClickable(true);
        view.setFocusable(true);
    }

    static TextView label(Context context, String text, float sp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(ink());
        view.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    static TextView button(Context context, String text, Runnable action) {
        // Bold 14sp text, at least 48dp tall, on a surface-coloured rounded background with a
        // ripple.
        TextView view = label(context, text, 14, true);
        view.setGravity(android.view.Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        clickable(view, surface(), 16);
        // The click listener ignores the view and just runs the action.
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    static void window(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(bg());
        window.setNavigationBarColor(bg());
        // Only the immersive, fullscreen and hide-navigation bits of the current flags are kept;
        // any earlier light-bar bits are dropped, so a switch to dark clears them.
        int flags = window.getDecorView().getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Lets content draw behind the status and navigation bars; content() pads for them
        // afterwards.
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // In the light theme this asks for dark status bar icons so they show on the pale
        // background.
        if (!dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The navigation bar flag is only set from API 26 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        // On API 30 and above, the window stops fitting itself to system bars and leaves the
        // insets to the root listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system from drawing its own contrast scrim over the bar colours set above.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    static void content(Activity activity, View content) {
        // Window flags are applied first, so the content draws edge to edge and receives insets to
        // pad against.
        window(activity);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(bg());
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Pads the root so the content stays clear of the system bars and, on API 30 and above,
        // also of display cutouts and the keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(value.left, value.top, value.right, value.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // The insets are consumed, so children inside the padded root do not apply them a
            // second time.
            return insets.consumeSystemWindowInsets();
        });
        activity.setContentView(root);
        // Asks for a fresh inset pass, so the listener runs once the root is attached.
        root.requestApplyInsets();
    }
}
