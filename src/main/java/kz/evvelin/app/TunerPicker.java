/*
 * Builds and shows a modal dialog for choosing an entry of Tuning.ALL: a header with a close
 * button, a search field, a scrolling list of matching tunings and two action buttons. One shared
 * fill routine rebuilds the list from scratch. It runs once at start and again on every text
 * change, and each row sends its index into Tuning.ALL back through Choice. Every action dismisses
 * the dialog before running its callback, and the window is sized only after it has been shown.
 */
package kz.evvelin.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Searchable, bounded picker for instrument families and their many tunings.
 */
final class TunerPicker {

    /**
     * Callback for a tapped row; the index is the tuning's position in Tuning.ALL, not its
     * position in the filtered list.
     */
    interface Choice {
        void select(int index);
    }

    /** Shows the selector; picking a row or one of the bottom buttons closes it and runs its action. */
    static Dialog show(Activity activity, int current, Choice choice, Runnable pick, Runnable help) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 14));
        root.setBackground(AppTheme.surface(activity, AppTheme.bg(), 26));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(AppTheme.label(activity,
                UiText.get("Инструмент и строй"), 20, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The close button only dismisses; none of the caller's callbacks runs.
        TextView close = AppTheme.button(activity, "×", dialog::dismiss);
        close.setTextSize(24);
        close.setContentDescription(UiText.get("Закрыть выбор инструмента"));
        head.addView(close, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        root.addView(head);

        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(UiText.get("Найти инструмент или строй"));
        search.setTextSize(15);
        search.setTextColor(AppTheme.ink());
        search.setHintTextColor(AppTheme.muted());
        search.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        search.setBackground(AppTheme.surface(activity, AppTheme.surface(), 16));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        searchParams.setMargins(0, dp(activity, 14), 0, dp(activity, 10));
        root.addView(search, searchParams);

        ScrollView scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 makes the scroll area take whatever height is left after the
        // header, search field and buttons, so the buttons stay visible however long the list is.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Every call discards all rows and recreates them, so the highlight and check mark are
        // recomputed each time from the fixed current index.
        Runnable fill = () -> {
            list.removeAllViews();
            // The query is trimmed and lowercased with the root locale, as titles are below; an
            // empty query matches every title because contains("") is true, so typing nothing or
            // only spaces lists all tunings.
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < Tuning.ALL.length; i++) {
                Tuning tuning = Tuning.ALL[i];
                if (!tuning.displayTitle().toLowerCase(Locale.ROOT).contains(q)) continue;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(activity, 14), dp(activity, 13), dp(activity, 12),
                        dp(activity, 13));
                row.setMinimumHeight(dp(activity, 66));
                AppTheme.clickable(row, i == current ? AppTheme.color(0xFFF2D9BD) : AppTheme.surface(),
                        18);
                // The loop variable changes, so a copy is captured; with the default resolver,
                // searching "бас" lists indices 11, 12, 13 and 20 (the last from the double-bass
                // title), and tapping the third row reports 13.
                int chosen = i;
                row.setOnClickListener(v -> {
                    dialog.dismiss();
                    choice.select(chosen);
                });
                LinearLayout text = new LinearLayout(activity);
                text.setOrientation(LinearLayout.VERTICAL);
                text.addView(AppTheme.label(activity, tuning.displayTitle(), 16, true));
                // Chromatic mode has no note list, so a fixed range label replaces the joined
                // notes; other tunings show their notes in listed order, e.g. "E2 · A2 · D3 · G3 ·
                // B3 · E4" for standard guitar.
                TextView notes = AppTheme.label(activity, tuning.chromatic
                        ? UiText.get("Любая отдельная нота · A0–C8")
                        : TextUtils.join(" · ", tuning.notes), 13, false);
                notes.setTextColor(AppTheme.muted());
                notes.setPadding(0, dp(activity, 5), 0, 0);
                text.addView(notes);
                row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                if (i == current) {
                    TextView mark = AppTheme.label(activity, "✓", 20, true);
                    mark.setTextColor(AppTheme.accent());
                    mark.setGravity(Gravity.CENTER);
                    row.addView(mark, new LinearLayout.LayoutParams(dp(activity, 32), WRAP_CONTENT));
                }
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rowParams.bottomMargin = dp(activity, 8);
                list.addView(row, rowParams);
            }
            // Only rows are added above, so a child count of zero means no title matched the
            // query.
            if (list.getChildCount() == 0) {
                TextView empty = AppTheme.label(activity,
                        UiText.get("Ничего не найдено. Попробуйте другое название."), 15, false);
                empty.setPadding(0, dp(activity, 16), 0, dp(activity, 16));
                list.addView(empty);
            }
        };
        // Runs once before the watcher is attached, so the list is already filled for the empty
        // query when the dialog opens.
        fill.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { fill.run(); }
            @Override public void afterTextChanged(Editable s) { }
        });

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setPadding(0, dp(activity, 8), 0, 0);
        // Both bottom buttons close the picker and then hand off to the caller's pick or help
        // action; neither reads the search text or the current index.
        TextView use = AppTheme.button(activity, UiText.get("Выбрать струну"), () -> {
            dialog.dismiss(); pick.run();
        });
        TextView guide = AppTheme.button(activity, UiText.get("Помощь"), () -> {
            dialog.dismiss(); help.run();
        });
        LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        useParams.rightMargin = dp(activity, 4);
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        guideParams.leftMargin = dp(activity, 4);
        buttons.addView(use, useParams);
        buttons.addView(guide, guideParams);
        root.addView(buttons);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only root's own background drawable visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // ADJUST_RESIZE shrinks the window when the keyboard opens so the list stays
            // reachable, and STATE_HIDDEN keeps the keyboard closed on opening.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Giving focus to the root keeps the search field from taking focus, and with it the
        // keyboard, when the dialog appears.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        dialog.show();
        if (window != null) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            View content = activity.findViewById(android.R.id.content);
            // Size against the activity's content area, falling back to the screen height.
            int availableHeight = (content != null && content.getHeight() > 0)
                    ? content.getHeight() : screenHeight;
            // Each side is the available space minus dp(activity, 24), capped by dp(activity, 480)
            // or dp(activity, 720); e.g. with widthPixels 1080, the width is 1080 minus
            // dp(activity, 24) unless dp(activity, 480) is smaller.
            window.setLayout(Math.min(width - dp(activity, 24), dp(activity, 480)),
                    Math.min(availableHeight - dp(activity, 24), dp(activity, 720)));
        }
        return dialog;
    }

    private static int dp(Activity activity, int value) {
        return AppTheme.dp(activity, value);
    }
}
