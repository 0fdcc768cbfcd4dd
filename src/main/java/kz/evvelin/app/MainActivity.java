/*
 * The app's start: shows the home screen and the screens behind its cards. Each screen replaces
 * the content view and names where back leads, so back from any screen returns home and back on
 * the home screen leaves. The song books and all songs live in OsbReaderActivity. Screens that
 * listen read the microphone on one worker thread, in blocks of 4096 samples at 44100 Hz, and
 * hand their results to the UI thread; leaving the screen or pausing the activity ends it.
 */
package kz.evvelin.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

public final class MainActivity extends Activity {
    static final int RATE = 44100, BLOCK = 4096;
    private static final int PERMISSION = 41;
    /** The trainer's lesson, in the order it teaches; TrainerView opens on Am, then Dm. */
    private static final String[] LESSON = {"Am", "Dm", "C", "G", "Em", "E", "A", "D"};
    /** Blocks in a row that must hold the chord's tones before it counts as played. */
    private static final int HOLD = 4;
    /**
     * Where back leads from the screen on display; null on the home screen, where back leaves.
     */
    private Runnable back;
    /** A dialog that belongs to the screen on display and goes with it. */
    private Dialog dialog;
    /** The worker that reads the microphone; it stops once this no longer names it. */
    private volatile Thread microphone;
    /** Starts the screen's microphone again after a pause; null when the screen does not listen. */
    private Runnable listening;
    private Runnable granted, refused;
    /** Whether the catalogue list is on display, so that an update can reload it. */
    private boolean catalogShown;
    /** Stops what the screen on display runs besides the microphone, when it goes or pauses. */
    private Runnable pause;
    private ReaderFeedback feedback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle saved) {
        AppTheme.install(this);
        super.onCreate(saved);
        feedback = new ReaderFeedback(this);
        GuitarReminder.markAppOpened(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        showHome();
        // A crash caught by EvvelinApplication's handler is offered as a report once.
        if (Diagnostics.hasPendingCrash()) new AlertDialog.Builder(this).setTitle(UiText.get("Приложение закрылось из-за сбоя"))
                .setMessage(UiText.get("Отправить разработчику отчёт о сбое? В нём журнал работы приложения и сведения об устройстве."))
                .setPositiveButton(UiText.get("Отправить"), (shown, which) -> {
                    Diagnostics.clearPendingCrash();
                    FeedbackClient.sendCrashReport(this, (success, id, status) -> Toast.makeText(this,
                            UiText.get(success ? "Спасибо! Отчёт отправлен" : "Отчёт не отправлен. Проверьте интернет."), Toast.LENGTH_LONG).show());
                })
                .setNegativeButton(UiText.get("Не отправлять"), (shown, which) -> Diagnostics.clearPendingCrash()).show();
        if (saved == null) CatalogUpdater.check(this, (changed, error) -> { if (changed && catalogShown) showCatalog(); });
    }

    /**
     * HomeView takes its actions in its own order, which differs from the order of the cards.
     */
    private void showHome() {
        HomeView home = new HomeView(this);
        home.setActions(this::showTuner, () -> startActivity(new Intent(this, OsbReaderActivity.class)
                        .putExtra("mode", "songs")), () -> new Trainer().start(), this::showChords,
                () -> startActivity(new Intent(this, OsbReaderActivity.class)), this::showAbout,
                () -> AppTheme.toggle(this));
        show(home, null);
    }

    /** The app's name and version, and the switch of the evening practice reminder. */
    private void showAbout() {
        String version = "";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        Switch reminder = new Switch(this);
        reminder.setText(UiText.get("Напоминать вечером о гитаре"));
        reminder.setTextColor(AppTheme.ink());
        int pad = AppTheme.dp(this, 20);
        reminder.setPadding(pad, pad / 2, pad, pad / 2);
        reminder.setChecked(GuitarReminder.enabled(this));
        reminder.setOnCheckedChangeListener((button, on) -> {
            // From API 33 a notification needs POST_NOTIFICATIONS; without it the switch goes back off.
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) withPermission(Manifest.permission.POST_NOTIFICATIONS,
                    () -> GuitarReminder.setEnabled(this, true), () -> button.setChecked(false));
            else GuitarReminder.setEnabled(this, on);
        });
        dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + " " + version)
                .setMessage(UiText.get("Песни с аккордами, тюнер и тренажёр для гитары."))
                .setView(reminder).setPositiveButton(UiText.get("Закрыть"), null).show();
    }

    private void show(View content, Runnable onBack) {
        catalogShown = false;
        microphone = null;
        listening = null;
        if (pause != null) pause.run();
        pause = null;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        back = onBack;
        AppTheme.content(this, content);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(AppTheme.bg());
        column.setPadding(AppTheme.dp(this, 12), AppTheme.dp(this, 8), AppTheme.dp(this, 12), AppTheme.dp(this, 8));
        return column;
    }

    /** A back button and the given title, as a view that the caller adds first. */
    private LinearLayout header(View title, Runnable onBack) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = AppTheme.button(this, "‹", onBack);
        close.setContentDescription(UiText.get("Назад"));
        header.addView(close, new LinearLayout.LayoutParams(AppTheme.dp(this, 52), AppTheme.dp(this, 52)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.leftMargin = AppTheme.dp(this, 8);
        header.addView(title, params);
        return header;
    }

    /**
     * The tuner: the tuning's headstock, the string the microphone hears and its offset in cents.
     * The chosen tuning, and for each tuning the arrangement of its pegs, are kept in the "tuner"
     * preferences; choosing either rebuilds the screen, with a new stabilizer for its strings.
     */
    private void showTuner() {
        SharedPreferences prefs = getSharedPreferences("tuner", MODE_PRIVATE);
        int index = Math.max(0, Math.min(Tuning.ALL.length - 1, prefs.getInt("tuning", 1)));
        Tuning tuning = Tuning.ALL[index];
        TunerDiagram diagram = new TunerDiagram(tuning, prefs.getInt("arrangement" + index, TunerDiagram.defaultArrangement(tuning)));
        TextView chosen = AppTheme.label(this, "", 15, false), heard = AppTheme.label(this, "", 28, true),
                status = AppTheme.label(this, UiText.get("Сыграйте открытую струну"), 16, false);
        chosen.setTextColor(AppTheme.muted());
        TunerView view = new TunerView(this, diagram, string -> chosen.setText(tuning.chromatic
                ? tuning.note(string) : tuning.stringDescription(string) + " · " + diagram.position(string)));
        LinearLayout page = column();
        page.addView(header(AppTheme.button(this, tuning.displayTitle(), () -> dialog = TunerPicker.show(this, index,
                choice -> { prefs.edit().putInt("tuning", choice).apply(); showTuner(); },
                () -> dialog = new AlertDialog.Builder(this).setTitle(UiText.get("Выбрать струну"))
                        .setItems(strings(tuning), (picked, string) -> view.select(string)).show(),
                () -> dialog = new AlertDialog.Builder(this).setTitle(UiText.get("Помощь"))
                        .setMessage(UiText.get("Сыграйте одну струну и дайте ей звучать. Тюнер покажет, какую струну он слышит и на сколько центов она выше (+) или ниже (−) нужной ноты. Коснитесь колка, чтобы выбрать струну."))
                        .setPositiveButton(UiText.get("Понятно"), null).show())), this::showHome));
        page.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The modes are listed in the order of their values, SPLIT, LEFT, RIGHT, so an item's place is its mode.
        String[] modes = {diagram.arrangementName(TunerDiagram.SPLIT), diagram.arrangementName(TunerDiagram.LEFT),
                diagram.arrangementName(TunerDiagram.RIGHT)};
        if (!tuning.chromatic) page.addView(AppTheme.button(this, diagram.arrangementName(diagram.arrangement),
                () -> dialog = new AlertDialog.Builder(this).setItems(modes, (picked, mode) -> {
                    prefs.edit().putInt("arrangement" + index, mode).apply();
                    showTuner();
                }).show()), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (TextView line : new TextView[]{chosen, heard, status}) {
            line.setGravity(Gravity.CENTER);
            line.setPadding(0, AppTheme.dp(this, 6), 0, AppTheme.dp(this, 6));
            page.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        show(page, this::showHome);
        // The detector searches a little beyond the tuning's own lowest and highest notes.
        double low = Double.MAX_VALUE, high = 0;
        for (double hz : tuning.frequencies) { low = Math.min(low, hz / 1.3); high = Math.max(high, hz * 1.3); }
        double lowHz = low, highHz = high;
        PitchStabilizer stabilizer = new PitchStabilizer(tuning.frequencies);
        listen((samples, count) -> {
            PitchStabilizer.Reading reading = stabilizer.add(PitchDetector.detect(samples, count, RATE, lowHz, highHz));
            if (reading != null) runOnUiThread(() -> {
                // The stabilizer names the first string of a unison pair; where the user chose
                // another string of that pitch, the reading is that string's.
                int string = tuning.duplicateNote(reading.stringIndex) && view.selected >= 0
                        && tuning.frequencies[view.selected] == tuning.frequencies[reading.stringIndex]
                        ? view.selected : reading.stringIndex;
                view.hear(string, reading.tuned);
                heard.setText(tuning.note(string) + "  " + String.format(Locale.ROOT, "%+.0f", reading.cents)
                        + UiText.get(" центов"));
                status.setText(UiText.get(reading.tuned ? "Настроено ✓" : reading.cents < 0 ? "Ниже нужной ноты — подтяните" : "Выше нужной ноты — ослабьте"));
            });
        }, () -> status.setText(UiText.get("Нужен доступ к микрофону")));
        // Listening that starts again after a pause is a new session, without the last one's lock and history.
        Runnable start = listening;
        listening = () -> { stabilizer.reset(); start.run(); };
    }

    /**
     * The chord trainer: the lesson's chords one by one, then practice over the mastered ones.
     * How many are mastered is kept in the "trainer" preferences. A chord counts as played when
     * its tones are heard for HOLD blocks in a row; the next one follows after a short pause.
     */
    private final class Trainer {
        private final SharedPreferences prefs = getSharedPreferences("trainer", MODE_PRIVATE);
        private final TrainerView view = new TrainerView(MainActivity.this, MainActivity.this::showHome);
        private String target;
        private int held, practice;
        private boolean waiting;

        void start() {
            show(view, MainActivity.this::showHome);
            next();
            listen((samples, count) -> {
                double[] chroma = ChordAudioAnalyzer.chroma(samples, count, RATE);
                boolean loud = PitchDetector.rms(samples, count) > 0.01;
                runOnUiThread(() -> heard(chroma, loud));
            }, view::showUnavailable);
        }

        private void next() {
            int mastered = prefs.getInt("mastered", 0);
            waiting = false;
            held = 0;
            if (mastered < LESSON.length) {
                target = LESSON[mastered];
                view.showChord(target, LESSON[(mastered + 1) % LESSON.length], mastered, LESSON.length, false);
            } else {
                target = LESSON[practice % LESSON.length];
                view.showChord(target, LESSON[(practice + 1) % LESSON.length], practice, mastered, true);
            }
        }

        private void heard(double[] chroma, boolean loud) {
            if (waiting) return;
            if (!loud) {
                held = 0;
                view.showListening(null);
                return;
            }
            String best = null;
            double top = Double.NEGATIVE_INFINITY;
            for (String chord : LESSON) {
                double score = ChordAudioAnalyzer.score(chroma, chord);
                if (score > top) { top = score; best = chord; }
            }
            view.showListening(best);
            held = ChordAudioAnalyzer.hasChordTones(chroma, target) ? held + 1 : 0;
            if (held < HOLD) return;
            waiting = true;
            view.showSuccess();
            int mastered = prefs.getInt("mastered", 0);
            if (mastered < LESSON.length) prefs.edit().putInt("mastered", mastered + 1).apply();
            else practice++;
            view.postDelayed(this::next, 1500);
        }
    }

    private static String[] strings(Tuning tuning) {
        String[] names = new String[tuning.frequencies.length];
        for (int i = 0; i < names.length; i++) names[i] = tuning.chromatic ? tuning.note(i) : tuning.stringDescription(i);
        return names;
    }

    private void showChords() {
        ChordsView chords = new ChordsView(this);
        chords.setActions(this::showHome, this::showCatalog);
        show(chords, this::showHome);
    }

    /**
     * The song catalogue, newest first, read off the UI thread. Each row shows the song's chords,
     * whether one needs a barre, and its rating once the rating server answers.
     */
    private void showCatalog() {
        LinearLayout page = column(), list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(header(AppTheme.label(this, UiText.get("Каталог песен"), 21, true), this::showChords));
        TextView status = AppTheme.label(this, UiText.get("Открываю каталог…"), 15, false);
        status.setPadding(0, AppTheme.dp(this, 12), 0, AppTheme.dp(this, 12));
        list.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        show(page, this::showChords);
        catalogShown = true;
        new Thread(() -> {
            try {
                List<SongCatalog.Entry> songs = new ArrayList<>(SongCatalog.load(this));
                songs.sort((one, two) -> CatalogOrder.newestFirst(one.id, two.id));
                runOnUiThread(() -> {
                    list.removeView(status);
                    Map<Integer, TextView> ratings = new HashMap<>();
                    for (SongCatalog.Entry song : songs) list.addView(catalogRow(song, ratings));
                    RatingClient.loadAll(this, (loaded, scores) -> {
                        for (Map.Entry<Integer, Integer> score : scores.entrySet()) {
                            TextView rating = ratings.get(score.getKey());
                            if (loaded && rating != null) rating.setText(UiText.get("Рейтинг: ") + score.getValue());
                        }
                    });
                });
            } catch (Exception error) {
                runOnUiThread(() -> status.setText(UiText.get("Не удалось открыть каталог: ") + error.getMessage()));
            }
        }, "catalog-load").start();
    }

    private View catalogRow(SongCatalog.Entry song, Map<Integer, TextView> ratings) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = AppTheme.dp(this, 14);
        row.setPadding(pad, pad, pad, pad);
        AppTheme.clickable(row, AppTheme.surface(), 20);
        row.setOnClickListener(view -> showSong(song.id));
        row.addView(AppTheme.label(this, song.title, 18, true));
        TextView artist = AppTheme.label(this, song.artist + " · " + song.genre, 14, false);
        TextView chords = AppTheme.label(this, String.join(" ", song.chords)
                + (song.hasBarre ? UiText.get(" · есть баррэ") : ""), 14, true);
        TextView rating = AppTheme.label(this, "", 13, false);
        artist.setTextColor(AppTheme.muted());
        chords.setTextColor(AppTheme.accent());
        rating.setTextColor(AppTheme.muted());
        for (TextView line : new TextView[]{artist, chords, rating}) {
            line.setPadding(0, AppTheme.dp(this, 4), 0, 0);
            row.addView(line);
        }
        ratings.put(song.id, rating);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = AppTheme.dp(this, 8);
        row.setLayoutParams(params);
        return row;
    }

    private void showSong(int id) {
        SongCatalog.Entry song = SongCatalog.find(this, id);
        LinearLayout page = column(), titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(AppTheme.label(this, song.title, 20, true));
        TextView artist = AppTheme.label(this, song.artist, 14, false);
        artist.setTextColor(AppTheme.muted());
        titles.addView(artist);
        LinearLayout header = header(titles, this::showCatalog);
        page.addView(header);
        try {
            new SongScreen(song, new SongSheetView(this, id), page, header);
        } catch (Exception error) {
            page.addView(AppTheme.label(this, UiText.get("Не удалось открыть песню: ") + error.getMessage(), 16, false));
            show(page, this::showCatalog);
        }
    }

    /**
     * A catalogue song: its sheet scrolling by itself over the song's estimated length at a tempo
     * in percent, its likes and dislikes on the rating server, chord proposals dragged on the
     * sheet, and the feedback form behind the suggestion icon or a word chosen on the sheet.
     * Following by ear moves the sheet to the chord that the microphone hears, and records the
     * session for FollowerTelemetry when the user agreed to send it.
     */
    private final class SongScreen {
        private final int id;
        private final SongSheetView sheet;
        private final PlaybackScrollView scroll = new PlaybackScrollView(MainActivity.this, () -> {});
        private final TextView play, tempoLabel, likes, dislikes, follow, expected;
        private final String draftKey, info;
        private int tempo = 100;
        private boolean playing, automatic, following;
        private double position;
        private long lastTick, lastAutoScroll;
        private SmartChordFollower follower;
        private FollowerTelemetry telemetry;

        SongScreen(SongCatalog.Entry song, SongSheetView sheet, LinearLayout page, LinearLayout header) {
            id = song.id;
            this.sheet = sheet;
            draftKey = UiText.get("Песня каталога: ") + id;
            info = song.artist + " — " + song.title;
            SuggestionIconView suggest = new SuggestionIconView(MainActivity.this);
            suggest.setContentDescription(UiText.get("Жалоба или предложение"));
            suggest.setOnClickListener(view -> feedback.show(draftKey, info, sheet.selectableText()));
            header.addView(suggest, new LinearLayout.LayoutParams(AppTheme.dp(MainActivity.this, 48), AppTheme.dp(MainActivity.this, 48)));
            sheet.setSelectionAction(text -> {
                getSharedPreferences("feedback_drafts", MODE_PRIVATE).edit().putString(draftKey + ":fragment", text).apply();
                feedback.show(draftKey, info, sheet.selectableText());
            });
            sheet.setChordEditAction(proposal -> ChordProposalClient.send(MainActivity.this, proposal, (known, votes, published) -> {
                if (known) sheet.applyProposal(proposal);
                Toast.makeText(MainActivity.this, !known ? UiText.get("Предложение не отправлено. Проверьте интернет.")
                        : UiText.format(published ? "Предложение принято (голосов: %1$d) и передано на публикацию"
                        : "Предложение получено, голосов: %1$d", votes), Toast.LENGTH_LONG).show();
            }));
            play = AppTheme.button(MainActivity.this, UiText.get("▶ Старт"), this::togglePlay);
            tempoLabel = AppTheme.label(MainActivity.this, "", 14, true);
            tempoLabel.setGravity(Gravity.CENTER);
            likes = AppTheme.button(MainActivity.this, "", () -> vote(1));
            dislikes = AppTheme.button(MainActivity.this, "", () -> vote(-1));
            follow = AppTheme.button(MainActivity.this, UiText.get("🎧 Следить"), this::toggleFollow);
            expected = AppTheme.label(MainActivity.this, "", 15, true);
            expected.setGravity(Gravity.CENTER);
            expected.setVisibility(View.GONE);
            showTempo();
            showVotes(0, 0);
            page.addView(row(play, AppTheme.button(MainActivity.this, "−", () -> changeTempo(-10)), tempoLabel,
                    AppTheme.button(MainActivity.this, "+", () -> changeTempo(10))));
            page.addView(row(likes, dislikes, follow));
            page.addView(expected);
            scroll.addView(sheet);
            scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
                if (automatic) return;
                position = y;
                if (telemetry != null) telemetry.manualScroll(oldY, y, SystemClock.uptimeMillis() - lastAutoScroll);
                if (follower != null) follower.setVisibleRange(y, y + scroll.getHeight());
            });
            page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            show(page, MainActivity.this::showCatalog);
            pause = () -> { stop(); stopFollowing(); };
            RatingClient.load(MainActivity.this, id, (sent, liked, disliked, recommended, samples) -> {
                if (!sent) return;
                showVotes(liked, disliked);
                if (recommended > 0) { tempo = recommended; showTempo(); }
            });
        }

        private LinearLayout row(View... views) {
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            for (View view : views) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(AppTheme.dp(MainActivity.this, 3), AppTheme.dp(MainActivity.this, 3), AppTheme.dp(MainActivity.this, 3), AppTheme.dp(MainActivity.this, 3));
                row.addView(view, params);
            }
            return row;
        }

        private void vote(int value) {
            RatingClient.vote(MainActivity.this, id, value, tempo, (sent, liked, disliked, recommended, samples) -> {
                if (sent) showVotes(liked, disliked);
                else Toast.makeText(MainActivity.this, UiText.get("Оценка не отправлена. Проверьте интернет."), Toast.LENGTH_SHORT).show();
            });
        }

        private void showVotes(int liked, int disliked) {
            likes.setText("👍 " + liked);
            dislikes.setText("👎 " + disliked);
        }

        private void changeTempo(int step) {
            tempo = Math.max(50, Math.min(200, tempo + step));
            showTempo();
        }

        private void showTempo() { tempoLabel.setText(UiText.format("Темп %1$d%%", tempo)); }

        private void togglePlay() {
            if (playing) { stop(); return; }
            playing = scroll.playing = true;
            play.setText(UiText.get("Ⅱ Стоп"));
            position = scroll.getScrollY();
            lastTick = SystemClock.uptimeMillis();
            handler.post(tick);
        }

        private void stop() {
            playing = scroll.playing = false;
            handler.removeCallbacks(tick);
            play.setText(UiText.get("▶ Старт"));
        }

        /** Asks once whether the user agrees to send anonymous following data, then follows. */
        private void toggleFollow() {
            if (following) { stopFollowing(); return; }
            if (FollowerTelemetry.choice(MainActivity.this) != 0) { startFollowing(); return; }
            dialog = new AlertDialog.Builder(MainActivity.this).setTitle(UiText.get("Следить по звуку"))
                    .setMessage(UiText.get("Отправлять разработчику анонимные данные о слежении, чтобы оно точнее узнавало аккорды? Звук не записывается и не отправляется."))
                    .setPositiveButton(UiText.get("Согласен"), (shown, which) -> { FollowerTelemetry.setChoice(MainActivity.this, true); startFollowing(); })
                    .setNegativeButton(UiText.get("Нет"), (shown, which) -> { FollowerTelemetry.setChoice(MainActivity.this, false); startFollowing(); })
                    .show();
        }

        private void startFollowing() {
            following = true;
            follow.setText(UiText.get("■ Не следить"));
            telemetry = FollowerTelemetry.enabled(MainActivity.this) ? new FollowerTelemetry(MainActivity.this, id) : null;
            listen((samples, count) -> {
                long started = System.nanoTime();
                double[] chroma = ChordAudioAnalyzer.chroma(samples, count, RATE);
                long cpu = System.nanoTime() - started;
                double rms = PitchDetector.rms(samples, count);
                runOnUiThread(() -> heard(chroma, rms, cpu));
            }, this::stopFollowing);
        }

        /** One block, on the UI thread, where the user's scrolls set the follower's visible range too. */
        private void heard(double[] chroma, double rms, long cpu) {
            if (!following) return;
            if (follower == null) {
                // The sheet records its chord markers as it draws; until then there is nothing to follow.
                ArrayList<SongSheetView.Marker> markers = sheet.markerSnapshot();
                if (markers.isEmpty()) return;
                follower = new SmartChordFollower(markers, scroll.getScrollY());
            }
            SmartChordFollower.Update update = follower.add(chroma);
            if (update.marker != null) {
                int from = scroll.getScrollY();
                automatic = true;
                scroll.scrollTo(0, update.marker.y);
                automatic = false;
                position = scroll.getScrollY();
                lastAutoScroll = SystemClock.uptimeMillis();
                if (telemetry != null) telemetry.autoScroll(from, scroll.getScrollY(), update);
            }
            if (telemetry != null) telemetry.frame(rms, chroma, update, cpu);
            expected.setText(UiText.get("Дальше: ") + follower.expected());
            expected.setVisibility(View.VISIBLE);
        }

        /** Ends the microphone and uploads the session's telemetry, once. */
        private void stopFollowing() {
            following = false;
            microphone = null;
            listening = null;
            follower = null;
            if (telemetry != null) telemetry.close();
            telemetry = null;
            follow.setText(UiText.get("🎧 Следить"));
            expected.setVisibility(View.GONE);
        }

        /** Moves the sheet so that its whole height passes in estimatedDurationMs at 100%. */
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                if (!playing) return;
                long now = SystemClock.uptimeMillis();
                int end = Math.max(0, sheet.getHeight() - scroll.getHeight());
                position += (now - lastTick) * end * tempo / 100.0 / sheet.estimatedDurationMs();
                lastTick = now;
                automatic = true;
                scroll.scrollTo(0, (int) position);
                automatic = false;
                if (position >= end) stop(); else handler.postDelayed(this, 16);
            }
        };
    }

    /** What one block of the microphone is handed to, on the worker thread. */
    interface Block { void heard(short[] samples, int count); }

    /**
     * Asks for RECORD_AUDIO where it is not granted yet, then reads the microphone until the
     * screen goes or the activity pauses; a refusal runs refused instead.
     */
    private void listen(Block block, Runnable refused) {
        listening = () -> withPermission(Manifest.permission.RECORD_AUDIO, () -> record(block), () -> {
            listening = null;
            refused.run();
        });
        listening.run();
    }

    private void record(Block block) {
        Thread worker = new Thread(() -> {
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(BLOCK * 2, AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            short[] samples = new short[BLOCK];
            try {
                recorder.startRecording();
                while (microphone == Thread.currentThread()) {
                    int count = recorder.read(samples, 0, BLOCK);
                    if (count > 0) block.heard(samples, count);
                }
                recorder.stop();
            } catch (Exception error) {
                Diagnostics.error("Microphone", error);
            } finally {
                recorder.release();
            }
        }, "microphone");
        microphone = worker;
        worker.start();
    }

    private void withPermission(String permission, Runnable onGranted, Runnable onRefused) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) { onGranted.run(); return; }
        granted = onGranted;
        refused = onRefused;
        requestPermissions(new String[]{permission}, PERMISSION);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        Runnable next = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED ? granted : refused;
        granted = refused = null;
        if (request == PERMISSION && next != null) next.run();
    }

    @Override protected void onPause() {
        microphone = null;
        if (pause != null) pause.run();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (listening != null && microphone == null) listening.run();
    }

    private void back() {
        if (back == null) finish(); else back.run();
    }

    @Override public void onBackPressed() { back(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        feedback.result(request, result, data);
    }

    /**
     * Draws a TunerDiagram through its Ink, scaled from the 360-wide design space to the view's
     * width; a tap on a peg's label selects that string.
     */
    private static final class TunerView extends View implements TunerDiagram.Ink {
        private final TunerDiagram diagram;
        private final IntConsumer selection;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private Canvas canvas;
        private float scale = 1f;
        private int selected = -1, heard = -1;
        private boolean tuned;

        TunerView(Activity activity, TunerDiagram diagram, IntConsumer selection) {
            super(activity);
            this.diagram = diagram;
            this.selection = selection;
        }

        void select(int string) { selected = string; selection.accept(string); invalidate(); }

        void hear(int string, boolean strong) { heard = string; tuned = strong; invalidate(); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(width, Math.round(diagram.height * width / 360f));
        }

        @Override protected void onDraw(Canvas target) {
            scale = getWidth() / 360f;
            target.save();
            target.scale(scale, scale);
            canvas = target;
            diagram.draw(this, selected, heard, tuned);
            target.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int string = diagram.hit(event.getX() / scale, event.getY() / scale);
                if (string >= 0) select(string);
                performClick();
            }
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }

        /** Fills, then strokes; a colour of 0 or a width of 0 leaves that part out. */
        private void paint(Runnable shape, int fill, int stroke, float strokeWidth) {
            if (fill != 0) { paint.setStyle(Paint.Style.FILL); paint.setColor(AppTheme.color(fill)); shape.run(); }
            if (stroke != 0 && strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(AppTheme.color(stroke));
                shape.run();
            }
        }

        @Override public void box(float x, float y, float width, float height, float radius, int fill, int stroke, float strokeWidth) {
            RectF rect = new RectF(x, y, x + width, y + height);
            paint(() -> canvas.drawRoundRect(rect, radius, radius, paint), fill, stroke, strokeWidth);
        }

        @Override public void oval(float x, float y, float width, float height, int fill, int stroke, float strokeWidth) {
            RectF rect = new RectF(x, y, x + width, y + height);
            paint(() -> canvas.drawOval(rect, paint), fill, stroke, strokeWidth);
        }

        @Override public void line(float x1, float y1, float x2, float y2, int colour, float width) {
            paint(() -> canvas.drawLine(x1, y1, x2, y2, paint), 0, colour, width);
        }

        @Override public void polygon(float[] points, int fill, int stroke, float strokeWidth) {
            path.reset();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i + 1 < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            path.close();
            paint(() -> canvas.drawPath(path, paint), fill, stroke, strokeWidth);
        }

        @Override public void text(String value, float x, float y, float size, int colour, boolean bold) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(AppTheme.color(colour));
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
            canvas.drawText(value, x, y, paint);
        }
    }
}
