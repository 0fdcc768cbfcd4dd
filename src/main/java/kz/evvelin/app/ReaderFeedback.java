/*
 * Shows a modal feedback form over the current activity and hands the result to a pluggable
 * Sender. It captures the window, restores a saved draft comment and song fragment, and lets the
 * user pick a fragment from the song text or dictate the comment. Dictation is asynchronous:
 * show() starts the recognizer with request code VOICE and stores the target field in voiceTarget,
 * and the hosting activity must pass its activity results to result(). Drafts survive closing the
 * form or a failed send, and are removed only after a successful delivery.
 */
package kz.evvelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Диалог обратной связи читалки: комментарий, фрагмент песни, снимок экрана.
 */
final class ReaderFeedback {
    /**
     * Request code for the speech recognizer; result() claims only results with this code, so the
     * hosting activity must not reuse it.
     */
    static final int VOICE = 86;

    interface Sender {
        void send(Activity activity, String text, String fragment, Bitmap screenshot,
                String screen, int songId, String songInfo,
                FeedbackClient.Callback callback);
    }

    private final Activity activity;
    private final Sender sender;
    /**
     * Receives the next dictation result. It is cleared when the form is dismissed, when the
     * recognizer fails to start and after result() runs, so a late reply after closing is dropped.
     */
    private EditText voiceTarget;

    ReaderFeedback(Activity activity) { this(activity, FeedbackClient::send); }

    // Конструктор с подменяемым отправителем.
    ReaderFeedback(Activity activity, Sender sender) {
        this.activity = activity;
        this.sender = sender;
    }

    /**
     * draftKey names the stored entries: the comment under draftKey and the fragment under
     * draftKey + ":fragment". An empty songText hides the selection button.
     */
    void show(String draftKey, String songInfo, String songText) {
        // Снимаем кадр сразу после тапа, до появления нашей формы.
        View root = activity.getWindow().getDecorView();
        // The window is drawn before the form exists, so the capture shows the screen behind it.
        // Sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero width or
        // height.
        final Bitmap screenshot =
                Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                        Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        SharedPreferences drafts = activity.getSharedPreferences("feedback_drafts", Activity.MODE_PRIVATE);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(20, 8, 20, 8);
        EditText input = new EditText(activity);
        input.setHint(UiText.get("Жалоба или предложение"));
        input.setMinLines(3);
        input.setText(drafts.getString(draftKey, ""));
        content.addView(input);
        EditText fragment = new EditText(activity);
        fragment.setHint(UiText.get("Фрагмент песни (необязательно)"));
        fragment.setMinLines(2);
        fragment.setText(drafts.getString(draftKey + ":fragment", ""));
        content.addView(fragment);
        if (!songText.isEmpty()) {
            Button select = new Button(activity);
            select.setText(UiText.get("Выделить текст песни"));
            content.addView(select);
            select.setOnClickListener(viewButton -> {
                final TextView body = new TextView(activity);
                body.setText(songText);
                body.setTextSize(17);
                body.setTextIsSelectable(true);
                ScrollView bodyScroll = new ScrollView(activity);
                bodyScroll.addView(body);
                new AlertDialog.Builder(activity)
                        .setTitle(UiText.get("Выделите нужный фрагмент"))
                        .setView(bodyScroll)
                        .setNegativeButton(UiText.get("Отмена"), null)
                        .setPositiveButton(UiText.get("Добавить"), (dialog, which) -> {
                            // Bounds are -1 with no selection, and start exceeds end after a
                            // backwards drag, hence min/max. An empty selection leaves the
                            // fragment field unchanged.
                            int start = body.getSelectionStart(), end = body.getSelectionEnd();
                            if (start >= 0 && end >= 0 && start != end) {
                                fragment.setText(
                                        body.getText().subSequence(Math.min(start, end), Math.max(start, end)));
                            }
                        }).show();
            });
        }
        Button voice = new Button(activity);
        voice.setText(UiText.get("Надиктовать"));
        content.addView(voice);
        // If no activity handles the intent the start call throws; the target is then cleared and
        // a toast reports that recognition is unavailable.
        voice.setOnClickListener(viewButton -> {
            voiceTarget = input;
            try {
                activity.startActivityForResult(
                        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag()),
                        VOICE);
            } catch (Exception ignored) {
                voiceTarget = null;
                Toast.makeText(activity, UiText.get("Распознавание речи недоступно"), Toast.LENGTH_LONG).show();
            }
        });
        final TextView status = new TextView(activity);
        content.addView(status);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The send button gets a null listener here and a real one in the show listener. A
        // listener set on the builder closes the dialog on every click, but a validation error
        // must keep the form open.
        final AlertDialog dialog =
                new AlertDialog.Builder(activity)
                        .setTitle(UiText.get("Жалоба или предложение"))
                        .setMessage(UiText.get("После нажатия «Отправить» разработчику передаются комментарий, выбранный фрагмент, сведения о песне, снимок экрана и диагностика."))
                        .setView(scroll)
                        .setNegativeButton(UiText.get("Закрыть"), null)
                        .setPositiveButton(UiText.get("Отправить"), null)
                        .create();
        final boolean[] inFlight = {false};
        final boolean[] delivered = {false};
        // Any close saves the fields as a draft unless the send succeeded. The screenshot is
        // recycled here only when no send is pending; otherwise the callback recycles it.
        dialog.setOnDismissListener(closed -> {
            voiceTarget = null;
            if (!delivered[0]) drafts.edit()
                    .putString(draftKey, input.getText().toString())
                    .putString(draftKey + ":fragment", fragment.getText().toString()).apply();
            if (!inFlight[0] && !screenshot.isRecycled()) screenshot.recycle();
        });
        dialog.setOnShowListener(shown ->
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(send -> {
            // Both fields are trimmed, and at least one must be non-empty: a comment of spaces
            // with an empty fragment is rejected.
            String text = input.getText().toString().trim(), quote = fragment.getText().toString().trim();
            if (text.isEmpty() && quote.isEmpty()) {
                input.setError(UiText.get("Введите комментарий или фрагмент"));
                return;
            }
            // Limits apply after trimming, 4000 characters for the comment and 3000 for the
            // fragment; either error is shown on the comment field.
            if (text.length() > 4000 || quote.length() > 3000) {
                input.setError(UiText.get("Комментарий — до 4000, фрагмент — до 3000 символов"));
                return;
            }
            drafts.edit().putString(draftKey, text).putString(draftKey + ":fragment", quote).apply();
            // While sending, the form cannot be cancelled and both buttons are disabled. This
            // prevents a second send, or a dismissal while the screenshot is still in use.
            inFlight[0] = true;
            dialog.setCancelable(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            status.setText(UiText.get("Отправляем…"));
            // The sent text is the comment, a blank line, then at most the first 800 characters of
            // songText. Success clears the stored draft and sets delivered.
            sender.send(activity, text + "\n\n" + songText.substring(0, Math.min(800, songText.length())), quote, screenshot, "osb-reader", -1, songInfo,
                (success, submissionId, statusMessage) -> {
                    inFlight[0] = false;
                    if (success) {
                        delivered[0] = true;
                        drafts.edit().remove(draftKey).remove(draftKey + ":fragment").apply();
                    }
                    // If the activity is ending or the form already closed, no UI is touched. The
                    // screenshot is recycled here because the dismiss listener skipped it during
                    // the send.
                    if (activity.isDestroyed() || activity.isFinishing() || !dialog.isShowing()) {
                        if (!screenshot.isRecycled()) screenshot.recycle();
                        return;
                    }
                    if (success) {
                        Toast.makeText(activity, UiText.get("Спасибо! Обращение отправлено"), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        // The draft saved before sending is kept, and both buttons are re-enabled
                        // for a retry or close.
                        status.setText(UiText.get("Не удалось отправить. Текст сохранён; проверьте интернет и повторите."));
                        dialog.setCancelable(true);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    }
                });
        }));
        dialog.show();
    }

    /**
     * Returns true for any VOICE result, even a cancelled or empty one, so the caller can stop
     * dispatching it.
     */
    boolean result(int requestCode, int resultCode, Intent data) {
        if (requestCode != VOICE) return false;
        if (resultCode == Activity.RESULT_OK && data != null && voiceTarget != null) {
            ArrayList<String> values = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first candidate is used. It goes on a new line when the field already has
            // text.
            if (values != null && !values.isEmpty())
                voiceTarget.append((voiceTarget.length() == 0 ? "" : "\n") + values.get(0));
        }
        voiceTarget = null;
        return true;
    }
}
