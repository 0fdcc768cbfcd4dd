/*
 * Builds and shows a dialog for editing a song's YouTube links, with one panel per video holding a
 * kind spinner, a title field and a URL field. A single row-building lambda serves both the
 * existing videos and the add button, and a Row list mirrors the panels on screen. On confirm, a
 * copy of the song metadata is rebuilt from the rows, with each entry validated by
 * VideoReference.read, and passed to the save callback. Any exception leaves the dialog open and
 * shows its message.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class VideoLinksEditor {
    static void show(Activity activity, SongMetadata source, MetadataEditor.Saved saved) {
        // Converts 12 density-independent units to pixels, so padding scales with screen density.
        int p = Math.round(activity.getResources().getDisplayMetrics().density * 12);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(p, p, p, p);
        LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);
        List<Row> rows = new ArrayList<>();
        TextView error = new TextView(activity); error.setTextColor(AppTheme.color(Color.rgb(185,70,59)));
        // The limit counts only rows still present, because removing a row frees a slot. The error
        // text is set here but never cleared on a later successful add.
        RowAdder add = original -> {
            if (rows.size() >= 8) { error.setText(UiText.get("Можно добавить не более 8 видео")); return; }
            Row row = new Row(); row.original = original; row.panel = new LinearLayout(activity);
            row.panel.setOrientation(LinearLayout.VERTICAL); row.panel.setPadding(0, p, 0, p);
            row.title = field(activity, UiText.get("Название видео (необязательно)"), original.title);
            row.url = field(activity, UiText.get("Ссылка YouTube"), original.url);
            row.url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            row.kind = new Spinner(activity);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                    new String[]{UiText.get("Разбор / урок"), UiText.get("Пример исполнения")});
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); row.kind.setAdapter(adapter);
            // Only "performance" maps to spinner index 1; every other kind shows as index 0, the
            // tutorial entry.
            row.kind.setSelection(original.kind.equals("performance") ? 1 : 0);
            row.kind.setContentDescription(UiText.get("Тип видео"));
            row.panel.addView(row.kind); row.panel.addView(row.title); row.panel.addView(row.url);
            // Rows tied to an arrangement get a note; the arrangementId itself is not editable
            // here.
            if (!original.arrangementId.isEmpty()) { TextView note = new TextView(activity);
                note.setText(UiText.get("Для указанной аранжировки")); row.panel.addView(note); }
            Button remove = new Button(activity); remove.setText(UiText.get("Удалить ссылку")); remove.setAllCaps(false);
            // The panel and the Row are removed together so the save handler never sees a hidden
            // row.
            remove.setOnClickListener(v -> { list.removeView(row.panel); rows.remove(row); });
            row.panel.addView(remove); list.addView(row.panel); rows.add(row); };
        // Each existing video becomes a prefilled row, in list order.
        for (VideoReference video : source.videos) add.add(video);
        Button addButton = new Button(activity); addButton.setText(UiText.get("＋ Добавить видео")); addButton.setAllCaps(false);
        // A fresh VideoReference has an empty url, which marks the row as new in the save handler.
        addButton.setOnClickListener(v -> add.add(new VideoReference())); root.addView(addButton); root.addView(error);
        ScrollView scroll = new ScrollView(activity); scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(UiText.get("Видео на YouTube"))
                .setMessage(UiText.get("Добавьте разбор или пример исполнения. Ссылка откроется только по нажатию; видео в сборник не скачивается."))
                .setView(scroll).setNegativeButton(UiText.get("Отмена"), null)
                .setPositiveButton(UiText.get("Готово"), null).create();
        // Replace the positive button's handler so the dialog stays open on validation errors
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Works on a copy and rebuilds videos from scratch, so source stays untouched until
            // every row validates.
            try { SongMetadata next = source.copy(); next.videos.clear();
                for (Row row : rows) { String url = row.url.getText().toString().trim();
                    String title = row.title.getText().toString().trim();
                    // Only new rows left blank are skipped. An existing row with both fields
                    // cleared is still read, and an empty url fails canonical's HTTPS check, so
                    // such a row must be deleted with its button.
                    if (url.isEmpty() && title.isEmpty() && row.original.url.isEmpty()) continue;
                    // Existing rows start from the original JSON so provider, arrangementId and
                    // unknown keys carry over; new rows start empty.
                    JSONObject json = row.original.url.isEmpty() ? new JSONObject() : row.original.json();
                    json.put("url", url).put("title", title).put("kind", row.kind.getSelectedItemPosition() == 1 ? "performance" : "tutorial");
                    // read trims, checks and canonicalises the URL and throws on bad input, which
                    // the catch below reports.
                    next.videos.add(VideoReference.read(json)); }
                // dismiss is reached only when nothing above threw.
                next.apply(new JSONObject()); saved.save(next); dialog.dismiss();
            } catch (Exception e) { error.setText(e.getMessage()); scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN)); }
        }));
        // getButton returns the button only after the dialog is shown, which is why the click
        // handler is installed in the show listener.
        dialog.show(); }
    /**
     * Creates a single-line field whose hint also serves as its accessibility description.
     */
    private static EditText field(Activity activity, String hint, String text) {
        EditText field = new EditText(activity); field.setSingleLine(true); field.setHint(hint);
        field.setContentDescription(hint); field.setText(text); field.setTextColor(AppTheme.color(Color.rgb(61,41,31)));
        return field; }
    /**
     * Named so that one lambda can be called from both the initial loop and the add button.
     */
    private interface RowAdder { void add(VideoReference video); }
    /**
     * Keeps the video the row was built from alongside its widgets; an empty original.url marks a
     * row added in the dialog.
     */
    private static final class Row { VideoReference original; LinearLayout panel; EditText title; EditText url; Spinner kind; }
}
