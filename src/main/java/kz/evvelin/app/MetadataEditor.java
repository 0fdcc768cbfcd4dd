/*
 * Shows a modal form for editing a song's collection metadata and hands a checked result back
 * through a callback. show builds one label and one single-line input per field from parallel hint
 * and value arrays, showing list fields as comma-joined text and unset numbers as blank. On
 * "Готово" the inputs are parsed into a copy of the source. Any exception keeps the dialog open
 * and prints its message, and only a fully parsed copy reaches Saved.save before the dialog is
 * dismissed.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class MetadataEditor {
    /**
     * Receives the edited copy only after every field parsed without an exception.
     */
    interface Saved { void save(SongMetadata metadata); }

    static void show(Activity activity, SongMetadata source, Saved saved) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px of padding.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        String[] hints = {
                UiText.get("Жанр"),
                UiText.get("Настроение"),
                UiText.get("Язык"),
                UiText.get("Сложность (например, начальная)"),
                UiText.get("Теги через запятую"),
                UiText.get("Инструменты через запятую"),
                UiText.get("Приёмы игры (бой, перебор…)"),
                UiText.get("Ситуации (у костра, праздник…)"),
                UiText.get("Темп, BPM (1–400)"),
                UiText.get("Длительность, секунд (1–86400)"),
                UiText.get("Год (1000–9999)")
        };
        // Must stay index-aligned with hints: indices 0–3 are plain strings, 4–7 are comma lists
        // and 8–10 are numbers, and the click handler reads the inputs by these same indices.
        String[] values = {
                source.genre, source.mood, source.language, source.difficulty,
                SongMetadata.join(source.tags, ", "), SongMetadata.join(source.instruments, ", "),
                SongMetadata.join(source.techniques, ", "), SongMetadata.join(source.occasions, ", "),
                number(source.tempoBpm), number(source.durationSeconds), number(source.year)
        };
        EditText[] inputs = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            TextView label = new TextView(activity);
            label.setText(hints[i]);
            label.setTextColor(AppTheme.color(Color.rgb(61, 41, 31)));
            root.addView(label);
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setTextColor(AppTheme.color(Color.rgb(61, 41, 31)));
            input.setText(values[i]);
            input.setContentDescription(hints[i]);
            // Only the last three fields (tempo, duration and year) get the numeric keyboard, so
            // this index test depends on the field order.
            if (i >= 8) input.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputs[i] = input;
            root.addView(input);
        }
        TextView error = new TextView(activity);
        error.setTextColor(AppTheme.color(Color.rgb(185, 70, 59)));
        root.addView(error);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(UiText.get("О песне для подборок"))
                .setMessage(UiText.get("Заполняйте только известное. Темп и длительность — ориентиры для основной версии песни."))
                .setView(scroll)
                .setNegativeButton(UiText.get("Отмена"), null)
                .setPositiveButton(UiText.get("Готово"), null)
                .create();
        // The click listener is attached once the dialog is shown, because the button only exists
        // then. Replacing the builder's null listener stops the dialog from closing on its own
        // when parsing fails.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(click -> {
                    try {
                        SongMetadata changed = source.copy();
                        changed.genre = inputs[0].getText().toString().trim();
                        changed.mood = inputs[1].getText().toString().trim();
                        changed.language = inputs[2].getText().toString().trim();
                        changed.difficulty = inputs[3].getText().toString().trim();
                        fill(changed.tags, inputs[4]);
                        fill(changed.instruments, inputs[5]);
                        fill(changed.techniques, inputs[6]);
                        fill(changed.occasions, inputs[7]);
                        changed.tempoBpm = parse(inputs[8]);
                        changed.durationSeconds = parse(inputs[9]);
                        changed.year = parse(inputs[10]);
                        // Runs before saving, so any exception from apply is caught below and
                        // shown instead.
                        changed.apply(new JSONObject());
                        saved.save(changed);
                        dialog.dismiss();
                    } catch (Exception ex) {
                        // A NumberFormatException gets the generic range message, while other
                        // exceptions show their own message text.
                        error.setText(ex instanceof NumberFormatException
                                ? UiText.get("Введите целое число в допустимом диапазоне")
                                : ex.getMessage());
                        // Posted so the scroll runs after the error text is laid out, bringing it
                        // into view below the inputs.
                        scroll.post(() -> scroll.fullScroll(android.view.View.FOCUS_DOWN));
                    }
                }));
        dialog.show();
    }

    /**
     * Zero means unset and is shown as an empty field, and parse maps an empty field back to zero.
     */
    private static String number(int value) { return value == 0 ? "" : String.valueOf(value); }

    private static int parse(EditText input) {
        String value = input.getText().toString().trim();
        if (value.isEmpty()) return 0;
        // Integer.parseInt throws NumberFormatException for non-digits or for values beyond int
        // range, such as "99999999999".
        int number = Integer.parseInt(value);
        // Zero and negative numbers are rejected the same way, so they reach the range message
        // instead of being stored.
        if (number <= 0) throw new NumberFormatException();
        return number;
    }

    /**
     * Replaces the list contents in place with the comma-separated entries. Entries are trimmed,
     * blanks are dropped, and case-insensitive duplicates are removed while the first spelling is
     * kept: "Rock, rock , ,Pop" gives [Rock, Pop].
     */
    private static void fill(List<String> target, EditText input) {
        target.clear();
        Set<String> seen = new HashSet<>();
        for (String raw : input.getText().toString().split(",")) {
            String value = raw.trim();
            if (!value.isEmpty() && seen.add(value.toLowerCase(java.util.Locale.ROOT))) target.add(value);
        }
    }
}
