/*
 * Presents a local songbook library and a song reader with timed auto-scroll, all in one activity
 * that rebuilds its whole view tree for each screen. Imported .osb or .akkbook files are copied
 * into a private folder under a content-hash name, parsed on one background worker, and their
 * results are posted back to the main thread only if a generation counter still matches the screen
 * that asked for them. Per-song state such as scroll position, speed, font size, favorite, dislike
 * and play counts lives in one preferences file, under keys built by songKey. Playback runs as a
 * countdown and then a 16 ms tick loop, and playbackToken lets a stop or restart cancel stale
 * callbacks.
 */
package kz.evvelin.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every screen method goes through screen(), which stops playback and replaces the content view.
 * The fields that point at reader views therefore mean something only while a song screen is
 * shown, and they are null otherwise.
 */
public final class OsbReaderActivity extends Activity {
  /**
   * Request codes for startActivityForResult. onActivityResult dispatches on them, so each value
   * must stay distinct from the others and from whatever feedback.result claims first.
   */
  private static final int OPEN = 73;
  private static final int SAVE = 74;
  private static final int EDIT = 75;
  private static final int PROFILE_SAVE = 87;
  private static final int PROFILE_OPEN = 88;
  /**
   * These view references are set by showSong and cleared by screen(). Code that can run off the
   * song screen (savePosition, stop, tick) null-checks them.
   */
  private PlaybackScrollView scroll;
  private TextView countdown;
  private FrameLayout songViewport;
  private Button floatingPause;
  private ProfileBackup profileBackup;
  private File exportFile;
  private LinearLayout root;
  private Button play, favoriteButton, likedButton, dislikedButton;
  private TextView speedLabel;
  /**
   * Kept as a double so the sub-pixel advances of each tick add up. Only the truncated int is
   * passed to scrollTo.
   */
  private double scrollPosition;
  /**
   * allMode means the all-songs list rather than a single book. historyMode and
   * recommendationsMode record which sub-screen of that list is shown, so songBack can return to
   * it. sessionRecorded makes recordPlay fire once per opened song. importing blocks overlapping
   * imports. performanceMode hides everything except the song viewport.
   */
  private boolean automaticMove, playing, started, allMode, byFolders, favoritesOnly, historyMode, recommendationsMode, sessionRecorded, importing, performanceMode;
  /**
   * Keys the user passed over with the "another" button on the suggestion card. addNextSong clears
   * this set once every ranked candidate has been skipped.
   */
  private final Set<String> suggestionSkips = new HashSet<>();
  private String allQuery = "", allFolder = "";
  private PlayHistory playHistory;
  private ReaderFeedback feedback;
  /**
   * Every song from every library book, filled by showAllSongs and sorted by title. The history,
   * recommendation and all-songs screens all read from this one list.
   */
  private final ArrayList<Entry> entries = new ArrayList<>();
  private OsbBook book; private OsbBook.Song song; private File currentFile;
  private OsbSheetView sheet; private long lastTick;
  /**
   * A single thread, so book opens and imports run one at a time in submission order and never
   * overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * generation is bumped by every screen that loads in the background, and by onDestroy;
   * background results compare it with the token they captured and are dropped when it differs.
   * playbackToken plays the same role for the countdown and the scroll loop. speed and fontSize
   * default to 24 and 20.
   */
  private String folder = "", query = ""; private int speed = 24, fontSize = 20, generation, playbackToken;
  /**
   * Each run advances by elapsed ms × effectiveSpeed × scaledDensity / 1000 pixels. For example,
   * speed 24 at font 20 gives 24. With scaledDensity 2.0, a 16 ms tick moves 0.768 px, so the view
   * first moves one pixel on the second tick, at 1.536.
   */
  private final Runnable tick = new Runnable() { @Override public void run() {
    if (!playing || scroll == null) return;
    long now = SystemClock.uptimeMillis( );
    // Reports elapsed active time to the play history on every tick, not only when playback stops.
    playHistory.checkpoint(now, System.currentTimeMillis( ));
    // While a finger is on the view, the user sets the position. Re-syncing scrollPosition and
    // lastTick here stops the view from jumping by the time that built up during the touch once it
    // is released.
    if (scroll.touching) { scrollPosition = scroll.getScrollY(); lastTick = now; handler.postDelayed(this, 16); return; }
    scrollPosition += (now - lastTick) * effectiveSpeed( ) * getResources( ).getDisplayMetrics( ).scaledDensity / 1000.0;
    // automaticMove is set around scrollTo so the scroll-change listener added in showSong does
    // not treat this programmatic move as user input.
    lastTick = now; automaticMove = true; scroll.scrollTo(0, (int) scrollPosition); automaticMove = false;
    // The limit is content height minus viewport height, clamped at 0 for content shorter than the
    // screen. Reaching it ends playback. Otherwise the tick reschedules itself at about 60 Hz.
    int maximum = Math.max(0, scroll.getChildAt(0).getHeight( ) - scroll.getHeight( ));
    if (scroll.getScrollY( ) >= maximum) finishScrolling( );
    else handler.postDelayed(this, 16);
  } };

  /**
   * Ties a song to the file and parsed book it came from, so opening it from a mixed list can
   * restore currentFile and book first.
   */
  private static final class Entry { final File file; final OsbBook book; final OsbBook.Song song;
    Entry(File file, OsbBook book, OsbBook.Song song) { this.file = file; this.book = book; this.song = song; } }

  /**
   * One private preferences file holds the global speed and font, per-book metadata keyed by file
   * name, and per-song state keyed by songKey.
   */
  private SharedPreferences prefs() { return getSharedPreferences("osb_reader", MODE_PRIVATE); }
  /**
   * Every library path in this class is resolved through this folder, which is created on first
   * use.
   */
  private File library() { File folder = new File(getFilesDir(), "osb-books"); if (!folder.exists()) folder.mkdirs();
    return folder; }
  /**
   * Converts dp to pixels with rounding. For example, 48 dp at density 2.75 gives 132 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Rounded background with a 1 dp stroke, shared by buttons, cards and the search box.
   */
  private GradientDrawable surface(int color, int radius) { GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color); drawable.setCornerRadius(dp(radius));
    drawable.setStroke(dp(1), AppTheme.color(0xffdfc4aa)); return drawable; }
  /**
   * Sets full-width params with 4 dp margins by default. Callers that add the button with their
   * own LayoutParams replace these.
   */
  private Button button(String text, Runnable action) { Button button = new Button(this); button.setText(text);
    button.setAllCaps(false); button.setTextSize(15); button.setTextColor(AppTheme.color(0xff3d291f));
    button.setMinHeight(dp(48)); button.setPadding(dp(16), dp(10), dp(16), dp(10));
    button.setBackground(surface(AppTheme.color(0xfffff8ed), 16));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.setMargins(dp(4), dp(4), dp(4), dp(4)); button.setLayoutParams(params);
    button.setOnClickListener(view -> action.run()); return button; }
  /**
   * Builds a titled two-line card. With a null action the card is neither focusable nor clickable
   * and has no selector foreground.
   */
  private View card(String title, String detail, Runnable action) {
    LinearLayout layout = column(); layout.setPadding(dp(16), dp(12), dp(16), dp(12));
    layout.setBackground(surface(AppTheme.color(0xfffff8ed), 22));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.setMargins(dp(4), dp(6), dp(4), dp(6)); layout.setLayoutParams(params);
    TextView heading = label(title, 20); heading.setTypeface(null, Typeface.BOLD); layout.addView(heading);
    TextView text = label(detail, 14); text.setTextColor(AppTheme.color(0xff806554)); layout.addView(text);
    if (action != null) { layout.setFocusable(true); layout.setClickable(true); layout.setOnClickListener(view -> action.run());
      layout.setForeground(getDrawable(android.R.drawable.list_selector_background)); }
    return layout; }
  /**
   * Caches the title, song count, revision and description under keys prefixed by the file name,
   * so the library list can describe books without parsing them.
   */
  private void remember(File file, OsbBook book) { prefs().edit().putString(file.getName()+".title", book.title)
      .putInt(file.getName()+".count", book.songs.size())
      .putString(file.getName()+".revisionLabel", book.version)
      .putString(file.getName()+".description", book.description).apply(); }
  /**
   * Uses a fixed label for the personal book. Otherwise it prefers the cached title, then the
   * stored original name with a trailing .osb or .akkbook removed case-insensitively. For example,
   * "Songs.OSB" becomes "Songs".
   */
  private String displayName(File file) { if (file.getName().equals("personal.akkbook"))
      return UiText.get("Мои авторские песни"); String title = prefs().getString(file.getName()+".title", "");
    return title.isEmpty() ? name(file).replaceFirst("(?i)\\.(osb|akkbook)$", "") : title; }
  /**
   * A count of -1 means the book was never remembered, so a generic label is shown. A count of 12
   * with revision "2" gives "12 песен · Редакция 2", plus the description on a new line if there
   * is one.
   */
  private String bookDetail(File file) { String key = file.getName(); int count = prefs().getInt(key+".count", -1);
    if (count < 0) return UiText.get("Сборник песен"); String version = prefs().getString(key+".revisionLabel", "");
    String description = prefs().getString(key+".description", "");
    return count + UiText.get(" песен") + (version.isEmpty() ? "" : UiText.get(" · Редакция ")+version)
        + (description.isEmpty() ? "" : "\n" + description); }
  private TextView label(String text, int size) { TextView view = new TextView(this); view.setText(text);
    view.setTextSize(size); view.setTextColor(AppTheme.color(0xff3d291f)); view.setPadding(dp(8), dp(8), dp(8), dp(8)); return view; }
  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(
      LinearLayout.VERTICAL); return layout; }
  /**
   * stop() runs first so the play history is paused and pending handler callbacks are dropped
   * before the old views are discarded. The song-view fields are then nulled so savePosition and
   * the tick see no song view.
   */
  private void screen(String title, Runnable onBack) { stop(); scroll = null; sheet = null; songViewport = null;
    countdown = null; floatingPause = null; (root = column()).setPadding(dp(8), dp(8), dp(8), 0);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{AppTheme.color(0xfffff8ed), AppTheme.color(0xfff6e8cf)}));
    LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(button("‹", onBack), new LinearLayout.LayoutParams(dp(54), dp(52)));
    TextView heading = label(title, 21); heading.setTypeface(null, Typeface.BOLD);
    header.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); root.addView(header);
    AppTheme.content(this, root); }

  /**
   * AppTheme.install is called before super.onCreate. playHistory, feedback and profileBackup are
   * created before any screen is built, because screens and stop() use them.
   */
  @Override public void onCreate(Bundle saved) { AppTheme.install(this);
    super.onCreate(saved); playHistory = new PlayHistory(prefs());
    feedback = new ReaderFeedback(this); profileBackup = ProfileBackup.watch(this);
    if (!SongEditorActivity.personal(this).exists()) restorePersonal();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    speed = prefs().getInt("speed", 24); fontSize = prefs().getInt("font", 20);
    // On API 33 and later, back goes through the dispatcher callback. Older versions reach the
    // same back() through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher( ).registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    // The "songs" mode extra opens the all-songs list. Any other value opens the library.
    if ("songs".equals(getIntent().getStringExtra("mode"))) showAllSongs(); else showLibrary();
    // Only file names that the library itself creates are restored.
    if (saved != null) { String book = saved.getString("book");
      // The pattern admits only 64 lowercase hex characters with a book extension, or the personal
      // book name. A restored value therefore cannot carry a path separator out of the library
      // folder.
      if (book != null && book.matches("(?:[a-f0-9]{64}\\.(?:osb|akkbook)|personal\\.akkbook)")) {
        folder = saved.getString("folder", ""); query = saved.getString("query", "");
        loadBook(new File(library(), book), saved.getString("song"));
      } String export = saved.getString("export");
      if (export != null && export.matches("(?:[a-f0-9]{64}\\.(?:osb|akkbook)|personal\\.akkbook)")) {
        exportFile = new File(library(), export);
      }
    } else importIntent(getIntent());
  }

  /**
   * setIntent makes getIntent return the newest intent before it is imported.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent);
    setIntent(intent); importIntent(intent); }

  /**
   * savePosition runs first so the current scroll offset is persisted before the bundle is filled.
   */
  @Override protected void onSaveInstanceState(Bundle out) { savePosition(); super.onSaveInstanceState(out);
    if (currentFile != null) out.putString("book", currentFile.getName()); out.putString("folder", folder);
    out.putString("query", query); if (song != null) out.putString("song", song.path);
    if (exportFile != null) out.putString("export", exportFile.getName()); }

  /**
   * Reads the .name sidecar written at import time, capped at 4096 bytes. If that fails, it falls
   * back to a label followed by the first 8 characters of the hashed file name.
   */
  private String name(File file) { if (file.getName().equals("personal.akkbook"))
      return UiText.get("Мои авторские песни.akkbook");
    try { return new String(read(new FileInputStream(new File(library(), file.getName()+".name")), 4096),
          StandardCharsets.UTF_8); }
    catch (Exception ignored) { return UiText.get("Сборник ")+file.getName().substring(0, 8); } }

  /**
   * Clears all book and song state and bumps generation, so a book load still in progress is
   * ignored when it finishes.
   */
  private void showLibrary() { savePosition(); allMode = false; generation++; book = null; song = null; currentFile = null;
    folder = ""; query = ""; screen(UiText.get("Мои сборники"), this::finish); root.addView(button(UiText.get("＋  Добавить новую песню"), () -> editSong(null)));
    root.addView(label(UiText.get("Импортируйте сборники — играйте в «Мои песни»"), 16));
    Button add = button(UiText.get("＋  Открыть сборник"), this::pick);
    add.setBackground(surface(AppTheme.color(0xffd98255), 18)); add.setTypeface(null, Typeface.BOLD);
    root.addView(add); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    LinearLayout list = column(); list.setPadding(0, dp(12), 0, dp(16)); scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    // The filter leaves out .name sidecars and the .tmp files created during import.
    File[] files = library().listFiles((dir, name) -> name.endsWith(".osb") || name.endsWith(".akkbook"));
    if (files == null || files.length == 0) {
      list.addView(card(UiText.get("Ваша музыка начинается здесь"),
          UiText.get("Откройте один или несколько сборников .akkbook или .osb. "
              + "Все разделы и песни появятся в библиотеке."),
          this::pick));
      list.addView(label(UiText.get("Разделы и исполнители  ·  Поиск по словам\nАвтопрокрутка для игры на гитаре"), 15));
    } else {
      // Sorts by displayed name, which reads preferences on each comparison.
      Arrays.sort(files, (one, two) -> displayName(one).compareTo(displayName(two)));
      list.addView(label(UiText.get("В БИБЛИОТЕКЕ · ")+files.length, 12));
      for (File file : files) list.addView(card(displayName(file), bookDetail(file)
          + UiText.get("\nОткрыть сборник  ›"), () -> loadBook(file, null)));
    }
    list.addView(label(UiText.get("Сборники сохраняются на телефоне и доступны без интернета."), 13));
    list.addView(button(UiText.get("Резервная копия предпочтений"), this::showProfileBackup));
    list.addView(button(UiText.get("Жалоба или предложение"), this::showFeedback)); }

  /**
   * Writes the song as a JSON draft to a cache file named by a random UUID and passes only that
   * token to the editor. The draft body itself does not travel in the intent.
   */
  private void copySong(OsbBook.Song current) { savePosition(); stop();
    try { String token = UUID.randomUUID().toString();
      File request = new File(getCacheDir(), "song-copy-" + token + ".json");
      JSONObject draft = new JSONObject().put("title", current.title)
          .put("artist", current.author).put("body", SongDraft.fromRows(current));
      current.metadata.forCopy(current.arrangementId).apply(draft);
      try (FileOutputStream out = new FileOutputStream(request)) {
        out.write(draft.toString().getBytes(StandardCharsets.UTF_8)); }
      startActivityForResult(new Intent(this, SongEditorActivity.class)
          .putExtra("copyToken", token), EDIT);
    } catch (Exception issue) { alert(UiText.get("Копия песни"), issue.getMessage()); } }

  /**
   * With a null id the editor is started without a songId extra. Its result is handled under EDIT
   * in onActivityResult.
   */
  private void editSong(String id) { savePosition(); stop(); Intent intent =
      new Intent(this, SongEditorActivity.class); if (id != null) intent.putExtra("songId", id);
    startActivityForResult(intent, EDIT); }

  /**
   * Returns to the list the song was opened from. In all-songs mode that is history,
   * recommendations or the full list, chosen by the flags. Otherwise it is the book contents with
   * its current folder and query.
   */
  private void songBack() { if (allMode) {
      savePosition(); song = null; currentFile = null; book = null;
      if (historyMode) showHistory(); else if (recommendationsMode) showRecommendations(); else renderAll();
    } else showContents(); }

  /**
   * Captures a generation token, then opens every library book on the worker. Copies are
   * deduplicated by songKey plus folder, so a song that repeats within one folder is kept once,
   * while the same song in two folders yields two entries.
   */
  private void showAllSongs() { savePosition(); allMode = true; song = null; book = null;
    currentFile = null; int token = ++generation; screen(UiText.get("Мои песни"), this::finish);
    root.addView(label(UiText.get("Открываю библиотеку…"), 16)); worker.execute(() -> {
      ArrayList<Entry> result = new ArrayList<>(); ArrayList<String> failures = new ArrayList<>();
      Set<String> loadedCopies = new HashSet<>();
      File[] files = library().listFiles((dir, name) ->
          name.endsWith(".osb") || name.endsWith(".akkbook")); if (files != null) for (File file : files) {
        try { OsbBook opened = AkkBook.open(file); for (OsbBook.Song loaded : opened.songs)
            if (loadedCopies.add(songKey(file, loaded) + "/" + loaded.folder))
              result.add(new Entry(file, opened, loaded));
        } catch (Exception issue) { failures.add(displayName(file) + ": " + issue.getMessage()); }
      } runOnUiThread(() -> { if (isDestroyed()||token!=generation) return; entries.clear();
        // Title order ignores case. Books that failed to open are reported only after the list is
        // drawn.
        entries.addAll(result); Collections.sort(entries,
            (one, two) -> one.song.title.compareToIgnoreCase(two.song.title)); renderAll();
        if (!failures.isEmpty()) alert(UiText.get("Часть сборников недоступна"), joinWarnings(failures)); });
    }); }

  /**
   * Clearing both sub-screen flags makes back and songBack treat this list as the current level.
   */
  private void renderAll() { historyMode = false; recommendationsMode = false; screen(UiText.get("Мои песни"), this::back);
    LinearLayout tools = new LinearLayout(this);
    // Both toggles reset allFolder, because a folder path means nothing in favorites mode or in
    // flat mode.
    tools.addView(button(UiText.get(favoritesOnly ? "Все песни" : "★ Избранное"),
        () -> { favoritesOnly = !favoritesOnly; allFolder = ""; renderAll(); }),
        new LinearLayout.LayoutParams(0, dp(48), 1));
    tools.addView(button(UiText.get(byFolders ? "Списком" : "По разделам"), () -> { byFolders = !byFolders;
        allFolder = ""; renderAll(); }), new LinearLayout.LayoutParams(0, dp(48), 1));
    root.addView(tools);
    if (!allFolder.isEmpty()) root.addView(label(allFolder, 14));
    EditText input = new EditText(this); input.setSingleLine(true); input.setTextSize(16);
    input.setTextColor(AppTheme.color(0xff3d291f));
    input.setHint(UiText.get("Название, исполнитель или слова…")); input.setText(allQuery); root.addView(input);
    ScrollView scroll = new ScrollView(this); LinearLayout list = column(); scroll.addView(list);
    // paint rebuilds the whole list. It runs once now and again on every keystroke.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); Runnable paint = () -> { list.removeAllViews();
      String needle = allQuery.trim().toLowerCase(Locale.ROOT); TreeSet<String> folders = new TreeSet<>();
      Set<String> shown = new HashSet<>(); int visible = 0;
      // The suggestion card appears only on the plain, unfiltered flat list.
      if (needle.isEmpty() && !favoritesOnly && !byFolders) addNextSong(list); int folderIndex = 0;
      for (Entry entry : entries) { OsbBook.Song item = entry.song;
        String key = songKey(entry.file, item);
        if (favoritesOnly && !prefs().getBoolean(key+":favorite", false)) continue;
        // A search matches the song's searchable text plus its lowercased metadata summary. The
        // query is trimmed and lowercased with Locale.ROOT.
        if (!needle.isEmpty() && !(item.searchable + " "
            + item.metadata.summary().toLowerCase(Locale.ROOT)).contains(needle)) continue;
        // Folder browsing applies only when grouping is on and there is no search or favorites
        // filter. With allFolder "Rock", the path "Rock/80s/Song" adds the folder "Rock/80s" and
        // is skipped, while "Rock/Song" is shown as a song.
        if (byFolders && !favoritesOnly && needle.isEmpty()) { String prefix = allFolder.isEmpty() ? "" : allFolder+"/";
          if (!item.path.startsWith(prefix)) continue; String rest = item.path.substring(prefix.length());
          int slash = rest.indexOf('/'); if (slash >= 0) { folders.add(prefix+rest.substring(0, slash)); continue; }
        } if (!shown.add(key)) continue;
        visible++; list.addView(card(item.title, (prefs().getBoolean(key+":favorite", false)
            ? "★  " : "") + item.author + " · " + (
            entry.book.title.isEmpty() ? displayName(entry.file) : entry.book.title), () -> {
          currentFile = entry.file; book = entry.book; showSong(item); })); }
      // Folders come from a sorted set and are inserted at index 0, 1, …, so they appear above the
      // songs in alphabetical order.
      for (String value : folders) list.addView(card(value.substring(value.lastIndexOf('/')+1),
          UiText.get("Открыть раздел  ›"), () -> { allFolder = value; renderAll(); }), folderIndex++);
      // An empty library offers a way back to the book list. An empty search result says only that
      // nothing was found.
      if (visible == 0 && folders.isEmpty()) { list.addView(label(UiText.get(entries.isEmpty()
          ? "Пока нет песен. Добавьте сборник или создайте свою песню." : "Ничего не найдено"), 17));
        if (entries.isEmpty()) list.addView(button(UiText.get("Мои сборники"), this::showLibrary)); } };
    // The listener is attached after setText(allQuery), so filling in the saved query does not
    // trigger an extra repaint.
    input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value,
          int start, int count, int after) {}
        public void onTextChanged(CharSequence value, int start, int before, int count)
          { allQuery = value.toString(); paint.run(); }
        public void afterTextChanged(Editable value) {} }); paint.run(); }

  /**
   * Builds one candidate per entry, keyed by songKey, and leaves the ordering to
   * SongRecommendations.rank at the current time.
   */
  private List<SongRecommendations.Candidate> rankedSongs() {
    List<SongRecommendations.Candidate> candidates = new ArrayList<>();
    for (Entry entry : entries) candidates.add(new SongRecommendations.Candidate(
        songKey(entry.file, entry.song), entry.song));
    return SongRecommendations.rank(candidates, prefs(), System.currentTimeMillis()); }

  /**
   * Opens the first entry whose key matches. It restores the file and book before showSong,
   * because positionKey depends on currentFile.
   */
  private void openCandidate(SongRecommendations.Candidate candidate) {
    for (Entry entry : entries)
      if (songKey(entry.file, entry.song).equals(candidate.key)) {
        currentFile = entry.file; book = entry.book; showSong(entry.song); return; } }

  /**
   * Takes the highest-ranked candidate that has not been skipped. If all of them have been
   * skipped, it clears the skips and starts again from the top.
   */
  private void addNextSong(LinearLayout list) {
    List<SongRecommendations.Candidate> ranked = rankedSongs();
    SongRecommendations.Candidate candidate = null;
    for (SongRecommendations.Candidate item : ranked)
      if (!suggestionSkips.contains(item.key)) { candidate = item; break; }
    if (candidate == null && !ranked.isEmpty()) {
      suggestionSkips.clear(); candidate = ranked.get(0); }
    if (candidate != null) {
      LinearLayout card = column(); card.setPadding(dp(8), dp(6), dp(8), dp(8));
      card.setBackground(surface(AppTheme.color(0xfff0d5ba), 22));
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      cardParams.setMargins(dp(4), dp(8), dp(4), dp(8)); card.setLayoutParams(cardParams);
      TextView title = label(UiText.get("Сыграйте следующей"), 16);
      title.setTypeface(null, Typeface.BOLD); card.addView(title);
      // An effectively final copy, so the button lambdas below can capture it.
      SongRecommendations.Candidate finalCandidate = candidate;
      card.addView(card(candidate.song.title,
          candidate.song.author + "\n" + candidate.reason + UiText.get("\nОткрыть песню  ›"),
          () -> openCandidate(finalCandidate)));
      LinearLayout actions = new LinearLayout(this);
      // Skipping only re-renders the list. It is disabled when there is a single candidate,
      // because nothing else could replace it.
      Button differentButton = button(UiText.get("Другая"), () -> { suggestionSkips.add(finalCandidate.key); renderAll(); });
      differentButton.setEnabled(ranked.size() > 1);
      actions.addView(differentButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      // A dislike also clears the favorite flag and stamps ratingAt, then re-renders so the
      // ranking is recomputed.
      actions.addView(button(UiText.get("Не нравится"), () -> {
        prefs().edit().putBoolean(finalCandidate.key+":disliked", true)
            .putBoolean(finalCandidate.key+":favorite", false)
            .putLong(finalCandidate.key+":ratingAt", System.currentTimeMillis()).apply(); renderAll(); }),
          new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      card.addView(actions); list.addView(card);
    } else if (!entries.isEmpty()) list.addView(label(UiText.get("Все песни исключены из рекомендаций. Вернуть песню можно в «О песне и история игры»."), 14));
    LinearLayout actions = new LinearLayout(this);
    actions.addView(button(UiText.get("Подобрать песню"), this::showRecommendations),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    actions.addView(button(UiText.get("История игры"), this::showHistory),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    list.addView(actions);
    list.addView(button(UiText.get("Резервная копия предпочтений"), this::showProfileBackup));
    list.addView(button(UiText.get("Жалоба или предложение"), this::showFeedback));
    if (!entries.isEmpty()) list.addView(label(UiText.get("Все песни"), 16)); }

  /**
   * Converts the stored active milliseconds to m:ss. For example, 125000 ms is 125 s, which shows
   * as "2:05".
   */
  private String historySummary(String key) {
    long seconds = prefs().getLong(key+":activeMs", 0)/1000;
    return UiText.get("Запусков: ") + prefs().getInt(key+":plays", 0)
        + UiText.get(" · Время игры: ") + (seconds/60) + ":"
        + String.format(Locale.ROOT, "%02d", seconds%60)
        + UiText.get("\nИгра от 30 с: ") + prefs().getInt(key+":qualified", 0)
        + UiText.get(" · Отмечено «Сыграл»: ") + prefs().getInt(key+":confirmed", 0); }

  /**
   * back() sees historyMode and returns to renderAll, and songBack returns here after a song
   * opened from this list.
   */
  private void showHistory() { historyMode = true; recommendationsMode = false;
    screen(UiText.get("История игры"), this::renderAll);
    ScrollView scroll = new ScrollView(this); LinearLayout list = column(); scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    list.addView(label(UiText.get("Учитывается время активной игры. Паузы и отсчёт не включены. " +
        "Без микрофона приложение не проверяет само исполнение — короткую песню можно отметить «Сыграл» вручную."), 14));
    // Sorts newest first by the later of the stored lastPlayed value and the one PlayHistory
    // reports. The comparator swaps one and two to get the descending order.
    List<Entry> ordered = new ArrayList<>(entries); Collections.sort(ordered,
        (one, two) -> Long.compare(Math.max(prefs().getLong(songKey(two.file,two.song)
                + ":lastPlayed", 0), PlayHistory.lastPlayed(prefs(),
                    songKey(two.file,two.song))),
            Math.max(prefs().getLong(songKey(one.file,one.song)+":lastPlayed", 0),
                PlayHistory.lastPlayed(prefs(),
                    songKey(one.file,one.song)))));
    Set<String> shown = new HashSet<>();
    for (Entry entry : ordered) { String key = songKey(entry.file, entry.song);
      // Skips duplicate keys and songs that were never played by either measure.
      if (!shown.add(key) || (!PlayHistory.played(prefs(), key)
          && prefs().getInt(key+":plays", 0)==0)) continue;
      list.addView(card(entry.song.title, entry.song.author + "\n" + historySummary(key), () -> {
        currentFile = entry.file; book = entry.book; showSong(entry.song); })); }
    // A child count of 1 means only the explanatory label was added, so the history is empty.
    if (list.getChildCount() == 1) list.addView(label(UiText.get("История пока пуста. Откройте песню и начните игру."), 17));
    list.addView(button(UiText.get("Очистить историю"), () -> new AlertDialog.Builder(this)
        .setMessage(UiText.get("Очистить историю игры? Избранное и исключения сохранятся."))
        .setNegativeButton(UiText.get("Отмена"), null).setPositiveButton(UiText.get("Очистить"), (d, i) -> {
          PlayHistory.clear(prefs()); showHistory(); }).show())); }

  /**
   * Lists the videos for this arrangement as cards. Each card opens its link through openVideo.
   */
  private void showVideos(OsbBook.Song current) { LinearLayout list = column();
    for (VideoReference video : current.metadata.videosFor(current.arrangementId))
      list.addView(card(video.caption(), video.url, () -> openVideo(video)));
    ScrollView scroll = new ScrollView(this); scroll.addView(list);
    new AlertDialog.Builder(this).setTitle(UiText.get("Как играть — YouTube"))
        .setMessage(UiText.get("Откроется приложение YouTube или браузер."))
        .setView(scroll).setNegativeButton(UiText.get("Закрыть"), null).show(); }

  /**
   * The link is canonicalised before playback stops. An exception there reaches the generic
   * handler and leaves playback running. ActivityNotFoundException means no installed app handles
   * the link.
   */
  private void openVideo(VideoReference video) { try {
      String canonical = VideoReference.canonical(video.url); savePosition(); stop();
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(canonical))
        .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException issue) { alert("YouTube",
        UiText.get("Не найдено приложение для открытия ссылки. Установите браузер или YouTube."));
    } catch (Exception issue) { alert("YouTube", UiText.get("Не удалось открыть ссылку: ") + issue.getMessage());
    } }

  /**
   * Saves the in-progress session first when playing, so the summary includes the current run.
   */
  private void showSongDetails(OsbBook.Song current) { String key = positionKey();
    String artist = current.author + (current.key.isEmpty() ? "" : " · " + current.key)
        + (current.capo.isEmpty() ? "" : UiText.get(" · Каподастр ") + current.capo);
    if (playing && started) playHistory.save(SystemClock.uptimeMillis(), System.currentTimeMillis());
    String details = artist + "\n\n" + (current.metadata.summary().isEmpty()
        ? UiText.get("Характеристики для подборок пока не заданы.")
        : current.metadata.summary()) + "\n\n" + historySummary(key)
        + UiText.get("\n\nИстория и избранное остаются на телефоне. "
        + "«Сыграл» — ваша отметка исполнения. Метаданные редактируются в своей версии песни.");
    boolean disliked = prefs().getBoolean(key+":disliked", false);
    new AlertDialog.Builder(this).setTitle(UiText.get("О песне")).setMessage(details)
        .setPositiveButton(UiText.get("✓ Сыграл"), (d, i) -> { playHistory.confirm(System.currentTimeMillis());
          Toast.makeText(this, UiText.get("Отметка сохранена"), Toast.LENGTH_SHORT).show(); })
        .setNeutralButton(UiText.get(disliked ? "Вернуть в рекомендации" : "Не нравится"), (d, i) -> {
          SharedPreferences.Editor editor = prefs().edit()
              .putBoolean(key+":disliked", !disliked)
              .putLong(key+":ratingAt", System.currentTimeMillis());
          if (!disliked) { editor.putBoolean(key+":favorite", false);
            if (favoriteButton != null) favoriteButton.setText(UiText.get("☆ В избранное")); }
          editor.apply(); refreshRating(); })
        .setNegativeButton(UiText.get("Закрыть"), null).show(); }

  /**
   * The LinkedHashMap keeps one entry per key in list order, so each song is ranked once. At most
   * 12 results are shown.
   */
  private void showRecommendations() { historyMode = false; recommendationsMode = true;
    screen(UiText.get("Рекомендуем сыграть"), this::renderAll);
    ScrollView scroll = new ScrollView(this); LinearLayout list = column(); scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    list.addView(label(UiText.get("Подборка по избранному, игре от 30 секунд, отметкам «Сыграл» " +
        "и характеристикам песен. Всё остаётся на телефоне."), 14));
    Map<String, Entry> index = new LinkedHashMap<>();
    List<SongRecommendations.Candidate> candidates = new ArrayList<>();
    for (Entry entry : entries) { String key = songKey(entry.file, entry.song);
      if (index.containsKey(key)) continue; index.put(key, entry);
      candidates.add(new SongRecommendations.Candidate(key, entry.song)); }
    List<SongRecommendations.Candidate> ranked = SongRecommendations.rank(
        candidates, prefs(), System.currentTimeMillis());
    if (ranked.isEmpty()) list.addView(label(UiText.get("Нет доступных предложений. Добавьте песни "
        + "или верните исключённые через «О песне и история игры»."), 17));
    for (int rank=0; rank < Math.min(12, ranked.size()); rank++) {
      SongRecommendations.Candidate candidate = ranked.get(rank); Entry entry = index.get(candidate.key);
      list.addView(card(candidate.song.title, candidate.song.author + "\n" + candidate.reason, () -> {
        currentFile = entry.file; book = entry.book; showSong(entry.song); }));
    } list.addView(button(UiText.get("Сбросить историю игры"), () -> new AlertDialog.Builder(this)
        .setMessage(UiText.get("Очистить запуски, время игры и отметки «Сыграл»? "
        + "Избранное, исключения и песни сохранятся.")).setNegativeButton(UiText.get("Отмена"), null)
        .setPositiveButton(UiText.get("Очистить"), (dialog, value) -> {
          PlayHistory.clear(prefs()); showRecommendations(); }).show())); }

  /**
   * Bumps generation so only this request's result is applied. On success it caches the book
   * metadata, then opens the song whose path equals selected, or the contents if there is none.
   */
  private void loadBook(File file, String selected) {
    savePosition(); allMode = false; stop(); int token = ++generation;
    screen(UiText.get("Открываю сборник…"), this::showLibrary);
    worker.execute(() -> { try { OsbBook book = AkkBook.open(file); runOnUiThread(() -> { if (isDestroyed()||token!=generation) return;
          currentFile = file; this.book = book; remember(file, book);
          song = null; if (selected != null) { for (OsbBook.Song item : this.book.songs)
              if (item.path.equals(selected)) { showSong(item); return; } }
          showContents(); }); }
        catch (Exception issue) { runOnUiThread(() -> { if (isDestroyed()||token!=generation) return; showLibrary();
          alert(UiText.get("Не удалось открыть"), issue.getMessage()); }); } }); }

  /**
   * Uses the same folder logic as renderAll, but within one book. During a search each hit also
   * shows its folder.
   */
  private void showContents() { savePosition(); song = null; screen(displayName(currentFile), this::back);
    LinearLayout tools = new LinearLayout(this);
    tools.addView(button(UiText.get("Сохранить файл"), this::export), new LinearLayout.LayoutParams(0, dp(48), 1));
    tools.addView(button(UiText.get("Удалить"), this::deleteBook), new LinearLayout.LayoutParams(0, dp(48), 1));
    root.addView(tools);
    root.addView(label(folder.isEmpty()
        ? UiText.get("Все разделы · ") + book.songs.size()+UiText.get(" песни") : folder, 14));
    EditText search = new EditText(this); search.setSingleLine(true); search.setTextSize(16);
    search.setHint(UiText.get("Название, исполнитель или слова…")); search.setTextColor(AppTheme.color(0xff3d291f));
    search.setPadding(dp(16), dp(12), dp(16), dp(12));
    search.setBackground(surface(AppTheme.color(0xfffff8ed), 16)); search.setText(query);
    root.addView(search);
    ScrollView scroll = new ScrollView(this); LinearLayout list = column(); scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    Runnable paint = () -> { list.removeAllViews();
      String needle = query.trim().toLowerCase(Locale.ROOT); TreeSet<String> folders = new TreeSet<>(); int count = 0;
      for (OsbBook.Song item : book.songs) { if (!needle.isEmpty()) {
          if (!(item.searchable + " " + item.metadata.summary().toLowerCase(Locale.ROOT)).contains(needle)) continue;
        } else { String prefix = folder.isEmpty() ? "" : folder+"/";
          if (!item.path.startsWith(prefix)) continue; String rest = item.path.substring(prefix.length());
          int slash = rest.indexOf('/'); if (slash >= 0) { folders.add(prefix + rest.substring(0, slash)); continue; } }
        count++; list.addView(card(item.title, item.author + (needle.isEmpty() ? "" : " · " + item.folder),
            () -> showSong(item))); }
      // Counts every song under the folder prefix, nested subfolders included. With folder "A",
      // the paths "A/x" and "A/B/y" both count, giving 2.
      int row = 0; for (String value : folders) { String name = value.substring(value.lastIndexOf('/')+1);
        int songs = 0; for (OsbBook.Song item : book.songs) if (item.path.startsWith(value+"/")) songs++;
        // Inserted at positions 0, 1, … so folders come before songs. Tapping one drills down by
        // setting folder and rebuilding.
        list.addView(card(name, songs + UiText.get(" песен  ›"), () -> { folder = value; showContents(); }), row++); }
      if (count == 0 && folders.isEmpty()) list.addView(label(UiText.get("Ничего не найдено"), 16)); };
    search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        public void onTextChanged(CharSequence text, int start, int before, int count) { query = text.toString(); paint.run(); }
        public void afterTextChanged(Editable text) {} }); paint.run();
    // Shown only when the book reported unreadable parts.
    if (!book.warnings.isEmpty()) root.addView(button(UiText.get("Не прочитано файлов: ")+book.warnings.size(),
        () -> alert(UiText.get("Особенности сборника"), joinWarnings(book.warnings)))); }

  private String positionKey() { return songKey(currentFile, song); }
  // Songs with an id share their state across books; others are keyed by file and path.
  private String songKey(File file, OsbBook.Song item) {
    // Example: with an empty songId, file "abc.osb" and path "Folk/Song", the key is
    // "abc.osb:Folk/Song". With a songId, the key is the songId and arrangementId joined by a
    // colon.
    return item.songId.isEmpty() ? file.getName() + ":" + item.path
        : item.songId + ":" + item.arrangementId;
  }
  /**
   * Stores scroll offset, speed and font under the song key and its :speed and :font suffixes. It
   * does nothing when no song view exists.
   */
  private void savePosition() { if (song == null || scroll == null || currentFile == null) return;
    prefs().edit().putInt(positionKey(), scroll.getScrollY()).putInt(positionKey()+":speed", speed)
        .putInt(positionKey()+":font", fontSize).apply(); }

  /**
   * Per-song speed and font fall back to the global preferences, then to 24 and 20.
   * playHistory.open starts tracking this song.
   */
  private void showSong(OsbBook.Song value) {
    savePosition(); sessionRecorded = false; song = value;
    speed = prefs().getInt(positionKey()+":speed", prefs().getInt("speed", 24));
    fontSize = prefs().getInt(positionKey()+":font", prefs().getInt("font", 20));
    screen(value.title, this::songBack);
    playHistory.open(positionKey(), SystemClock.uptimeMillis(), System.currentTimeMillis());
    Button favorite = button(UiText.get(prefs().getBoolean(positionKey()+":favorite", false)
        ? "★ В избранном" : "☆ В избранное"), () -> {});
    // Reads the stored flag instead of a captured one, so the toggle stays right after the rating
    // buttons change it. Favoriting also removes any dislike.
    favorite.setOnClickListener(v -> { boolean wasFavorite = prefs().getBoolean(positionKey()+":favorite", false);
      SharedPreferences.Editor edit = prefs().edit().putBoolean(positionKey()+":favorite", !wasFavorite);
      if (!wasFavorite) edit.remove(positionKey()+":disliked");
      edit.apply();
      favorite.setText(UiText.get(wasFavorite ? "☆ В избранное" : "★ В избранном"));
      prefs().edit().putLong(positionKey()+":ratingAt", System.currentTimeMillis()).apply();
      refreshRating(); });
    // Songs in the personal book open in the editor by id. Songs from any other book are copied
    // into a new draft.
    root.addView(favorite); favoriteButton = favorite; root.addView(button(currentFile.getName().equals("personal.akkbook")
      ? UiText.get("Редактировать песню") : UiText.get("Создать свою версию"),
      currentFile.getName().equals("personal.akkbook")
        ? () -> editSong(value.songId) : () -> copySong(value)));
    LinearLayout footer = new LinearLayout(this);
    footer.addView(button(UiText.get("О песне и история игры"), () -> showSongDetails(value)),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    if (!value.metadata.videosFor(value.arrangementId).isEmpty())
      footer.addView(button("▶ YouTube", () -> showVideos(value)),
          new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    root.addView(footer);
    LinearLayout tools = new LinearLayout(this); started = false;
    tools.addView(play = button(UiText.get("▶ Старт"), this::toggleScroll),
        new LinearLayout.LayoutParams(0, dp(50), 1));
    tools.addView(button("A−", () -> resize(-2)), new LinearLayout.LayoutParams(dp(60), dp(50)));
    tools.addView(button("A+", () -> resize(2)), new LinearLayout.LayoutParams(dp(60), dp(50)));
    root.addView(tools);
    LinearLayout speedRow = new LinearLayout(this);
    speedRow.addView(speedLabel = label(speedCaption(), 13));
    // The bar runs from 0 to 75 and maps to speed 5 to 80, so progress 19 means 24. The value is
    // persisted only when dragging stops.
    SeekBar bar = new SeekBar(this); bar.setMax(75); bar.setProgress(speed - 5);
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      public void onProgressChanged(SeekBar b,int p,boolean user){speed=p+5; speedLabel.setText(speedCaption());}
      public void onStartTrackingTouch(SeekBar b) {}
      public void onStopTrackingTouch(SeekBar b) { prefs().edit().putInt(positionKey()+":speed",speed).apply(); }});
    speedRow.addView(bar, new LinearLayout.LayoutParams(0, dp(42), 1)); root.addView(speedRow);
    // A tap from the playback view toggles performance mode only while playing or already in it.
    scroll = new PlaybackScrollView(this, () -> {
      if (playing || performanceMode) setPerformanceMode(!performanceMode); });
    // User scrolls re-sync the double position and the tick clock. Programmatic moves are skipped
    // through automaticMove.
    scroll.setOnScrollChangeListener((view,x,y,ox,oy)->{ if(!automaticMove){scrollPosition=y; lastTick=SystemClock.uptimeMillis();}});
    sheet = new OsbSheetView(this, value); sheet.setTextSize(fontSize);
    LinearLayout sheetLayout = column(); sheetLayout.addView(sheet, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // The rating and feedback block sits under the sheet, so it comes into view at the end of the
    // song.
    addEndActions(sheetLayout); scroll.addView(sheetLayout, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    songViewport = new FrameLayout(this); songViewport.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    countdown = label("", 24); countdown.setGravity(Gravity.CENTER); countdown.setTypeface(null, Typeface.BOLD);
    countdown.setPadding(dp(6),dp(4),dp(6),dp(4)); countdown.setBackgroundColor(Color.TRANSPARENT); countdown.setAlpha(.75f);
    // The countdown lets touches pass through, and as a polite live region it is announced to
    // screen readers.
    countdown.setClickable(false); countdown.setVisibility(View.GONE);
    countdown.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    countdown.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.END);
    songViewport.addView(countdown, countdownParams);
    floatingPause = button("Ⅱ", this::stop); floatingPause.setContentDescription(UiText.get("Пауза / отменить отсчёт"));
    floatingPause.setVisibility(View.GONE);
    FrameLayout.LayoutParams pauseParams = new FrameLayout.LayoutParams(dp(52), dp(48), Gravity.BOTTOM|Gravity.END);
    pauseParams.setMargins(dp(4),dp(4),dp(4),dp(4));
    songViewport.addView(floatingPause, pauseParams);
    root.addView(songViewport, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    // Restoring is posted until after layout, when the content height is known. The null check
    // covers the user leaving the screen before it runs.
    int top = prefs().getInt(positionKey(), 0); scroll.post(() -> { if (scroll != null) scroll.scrollTo(0, top); }); }

  /**
   * Stops the loop but stays in performance mode. The floating button, relabelled, still calls
   * stop(), which brings the controls back.
   */
  private void finishScrolling() { playHistory.pause(SystemClock.uptimeMillis(), System.currentTimeMillis());
    playing = false; scroll.playing = false; playbackToken++; handler.removeCallbacks(tick);
    countdown.setVisibility(View.GONE); play.setText(UiText.get("▶ Продолжить"));
    floatingPause.setText("☰"); floatingPause.setContentDescription(UiText.get("Показать управление"));
    savePosition(); }

  /**
   * Creates the like and dislike buttons whose labels refreshRating keeps up to date.
   */
  private void addEndActions(LinearLayout layout) { LinearLayout ending = column();
    ending.setPadding(dp(8), dp(12), dp(8), dp(64));
    ending.addView(label(UiText.get("Как вам песня?"), 18));
    likedButton = button(UiText.get("Понравилось"), () -> rateSong(true));
    dislikedButton = button(UiText.get("Не понравилось"), () -> rateSong(false));
    ending.addView(likedButton); ending.addView(dislikedButton);
    ending.addView(button(UiText.get("Внести предложение"), this::showFeedback));
    layout.addView(ending); refreshRating(); }

  /**
   * Returns early when not on a song screen, because the buttons exist only there.
   */
  private void refreshRating() { if(song==null||likedButton==null)return;
    likedButton.setText(UiText.get(prefs().getBoolean(positionKey()+":favorite",false)
        ? "✓ Понравилось" : "Понравилось"));
    dislikedButton.setText(UiText.get(prefs().getBoolean(positionKey()+":disliked",false)
        ? "✓ Не понравилось" : "Не понравилось")); }

  /**
   * Liking and disliking are exclusive: each sets one flag and clears the other, then updates the
   * favorite button to match.
   */
  private void rateSong(boolean liked) { prefs().edit()
      .putBoolean(positionKey()+":favorite", liked).putBoolean(positionKey()+":disliked", !liked)
      .putLong(positionKey()+":ratingAt", System.currentTimeMillis()).apply();
    favoriteButton.setText(UiText.get(liked ? "★ В избранном" : "☆ В избранное")); refreshRating(); }

  /**
   * Passes the song, arrangement and book ids, a readable reference, and the song's row text
   * joined by newlines. Outside a song, the identity is "application".
   */
  private void showFeedback() { savePosition(); stop();
    String reference = song == null ? UiText.get("Аккордыч")
        : song.author + " — " + song.title;
    String identity = song == null ? "application"
        : UiText.get("Песня: ") + song.songId
            + UiText.get("; аранжировка: ") + song.arrangementId
            + UiText.get("; сборник: ") + (book == null ? "" : book.title);
    StringBuilder chords = new StringBuilder();
    if (song != null) for (OsbBook.Row row : song.rows)
      chords.append(row.text).append('\n');
    feedback.show(identity, reference, chords.toString()); }

  /**
   * Offers to turn off automatic backup, set up a backup file, or restore from one. The picker
   * results come back through profileResult.
   */
  private void showProfileBackup() { savePosition(); stop();
    Button off = button(UiText.get("Отключить автоматическую копию"), () -> {
      profileBackup.disconnect();
      Toast.makeText(this, UiText.get("Автоматическая копия отключена. Сохранённый файл остаётся."),
          Toast.LENGTH_LONG).show(); });
    new AlertDialog.Builder(this).setTitle(UiText.get("Предпочтения и история"))
    .setView(off).setMessage(UiText.get(
        "При обновлении поверх приложения данные сохраняются. Перед удалением приложения "
      + "настройте отдельную копию в «Документах» или другом доступном месте. Она обновляется "
      + "после изменений лайков, дизлайков и истории. После переустановки выберите «Восстановить». "
      + "Сборники в неё не входят; используйте те же файлы песен.\n\n")
      + profileBackup.status())
      .setPositiveButton(UiText.get("Настроить копию"), (dialog, value) -> {
        // Persistable read and write grants are requested so profileBackup can keep writing to the
        // chosen document.
        try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, UiText.get("Аккордыч-предпочтения.akkprofile"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PROFILE_SAVE);
        } catch (Exception issue) { alert(UiText.get("Копия"), issue.getMessage()); } })
      .setNeutralButton(UiText.get("Восстановить"), (dialog, value) -> {
        try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PROFILE_OPEN);
        } catch (Exception issue) { alert(UiText.get("Копия"), issue.getMessage()); } })
      .setNegativeButton(UiText.get("Закрыть"), null).show(); }

  /**
   * A save result connects automatic backup to the chosen document. An open result reads up to 8
   * MiB, decodes it to count its records, and restores only after confirmation.
   */
  private void profileResult(int request, int result, Intent intent) {
    if (result != RESULT_OK || intent == null || intent.getData()==null) return;
    try { if (request == PROFILE_SAVE) {
        profileBackup.connect(intent.getData(), intent.getFlags());
        alert(UiText.get("Копия настроена"), UiText.get(
            "Предпочтения и история будут сохраняться в выбранный файл. Проверить результат можно "
          + "в «Резервная копия предпочтений»."));
        return; }
      byte[] bytes = read(getContentResolver().openInputStream(intent.getData()),
          ProfileBackup.MAX_BYTES); JSONObject preview = ProfileBackup.decode(bytes);
      new AlertDialog.Builder(this).setTitle(UiText.get("Восстановить предпочтения?"))
      .setMessage(UiText.get("Заменить текущие лайки, дизлайки и историю данными из копии? Записей: ")
          + preview.length() + UiText.get(". Сборники и песни не изменятся."))
      .setNegativeButton(UiText.get("Отмена"), null)
      .setPositiveButton(UiText.get("Восстановить"), (dialog, value) -> {
        // PlayHistory is rebuilt over the restored preferences and reopened for the current song,
        // so later checkpoints do not use stale state.
        try { ProfileBackup.restore(prefs(), bytes); playHistory = new PlayHistory(prefs());
          if (song != null) playHistory.open(positionKey(),
              SystemClock.uptimeMillis(), System.currentTimeMillis());
          refreshRating(); if (favoriteButton != null && song != null) favoriteButton.setText(
              UiText.get(prefs().getBoolean(positionKey()+":favorite", false)
                  ? "★ В избранном" : "☆ В избранное"));
          alert(UiText.get("Готово"), UiText.get("Предпочтения и история восстановлены. "
              + "После переустановки настройте автоматическую копию заново."));
        } catch (Exception issue) { alert(UiText.get("Копия"), issue.getMessage()); } }).show();
    } catch (Exception issue) { alert(UiText.get("Резервная копия"), issue.getMessage()); } }

  /**
   * Scales speed in proportion to font size, equal to speed at font 20. For example, speed 30 at
   * font 26 gives 39.0.
   */
  private double effectiveSpeed(){return speed*fontSize/20.0;}
  private String speedCaption(){return String.format(Locale.getDefault(),UiText.get("Скорость %.1f"),effectiveSpeed());}
  /**
   * Clamps font size to 12–32 in steps of 2 and updates the caption, because effective speed
   * depends on font size.
   */
  private void resize(int amount){fontSize=Math.max(12,Math.min(32,fontSize+amount));prefs().edit().putInt(positionKey()+":font",fontSize).apply();
    sheet.setTextSize(fontSize); speedLabel.setText(speedCaption()); }

  /**
   * Hides every root child except the viewport. Below API 30 it uses legacy full-screen flags;
   * otherwise it uses the insets controller, where bars can be shown with a swipe.
   */
  private void setPerformanceMode(boolean enabled) { if (performanceMode == enabled) return;
    performanceMode = enabled;
    if (root != null) for (int index=0; index<root.getChildCount(); index++) {
      View child = root.getChildAt(index); if (child != songViewport) child.setVisibility(enabled ? View.GONE : View.VISIBLE); }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { getWindow().getDecorView().setSystemUiVisibility(enabled ? View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
    } else { WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) { controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (enabled) controller.hide(WindowInsets.Type.systemBars());
        else controller.show(WindowInsets.Type.systemBars()); } } }

  /**
   * The first start shows a 7-second countdown. Later starts of the same song resume at once. The
   * token captured here cancels a countdown that a stop or restart has made stale.
   */
  private void toggleScroll(){
    if(playing){ stop(); return; } if(scroll==null)return;
    playing=true; scroll.playing=true; floatingPause.setText("Ⅱ");
    floatingPause.setContentDescription(UiText.get("Пауза / отменить отсчёт"));
    floatingPause.setVisibility(View.VISIBLE);
    play.setText(UiText.get("Ⅱ Пауза")); setPerformanceMode(true); final int token=++playbackToken;
    if(started){beginScroll(token);return;}
    final long endTime=SystemClock.uptimeMillis()+7000; countdown.setVisibility(View.VISIBLE);
    handler.post(new Runnable(){public void run(){
        if(!playing||token!=playbackToken)return; long remaining=endTime-SystemClock.uptimeMillis();
        if(remaining<=0){started=true; countdown.setVisibility(View.GONE); beginScroll(token); return;}
        // Shows the remaining seconds rounded up. 7000 ms shows 7, and 1 ms still shows 1. Each
        // wait is at most a second, so the last wait ends exactly at the deadline.
        long seconds=(remaining+999)/1000; countdown.setText(String.valueOf(seconds));
      countdown.setContentDescription(UiText.get("Начинаем через ")+seconds);
      handler.postDelayed(this,Math.min(1000,remaining));}});
  }

  /**
   * Posting through the view runs after layout. The token is checked again because stop() cannot
   * remove callbacks posted to the view.
   */
  private void beginScroll(final int token){ scroll.post(()->{
    if(!playing||token!=playbackToken||scroll==null)return;
    if (!sessionRecorded) {
      // Recorded once per opening of a song, not on every resume after a pause.
      SongRecommendations.recordPlay(prefs(), positionKey(), System.currentTimeMillis());
      sessionRecorded = true;
    }
    playHistory.resume(SystemClock.uptimeMillis());
    scrollPosition=scroll.getScrollY(); lastTick=SystemClock.uptimeMillis();
    // Any queued tick is removed first so two loops never run at once.
    handler.removeCallbacks(tick); handler.post(tick);
  });
  }

  /**
   * removeCallbacksAndMessages(null) drops both the tick and the countdown. Bumping playbackToken
   * makes any view-posted beginScroll return early.
   */
  private void stop(){ if(playHistory!=null) playHistory.pause(SystemClock.uptimeMillis(), System.currentTimeMillis()); playing=false; if(scroll!=null)scroll.playing=false; if(floatingPause!=null)floatingPause.setVisibility(View.GONE); playbackToken++; handler.removeCallbacksAndMessages(null); if(countdown!=null)countdown.setVisibility(View.GONE); setPerformanceMode(false); if(play!=null)play.setText(started ? UiText.get("▶ Продолжить") : UiText.get("▶ Старт")); }
  /**
   * Back undoes the innermost state first: performance mode, then the song, then search or folder
   * level, then the book. Only at the top does it finish.
   */
  private void back(){
    if (performanceMode){stop();return;}
    if(song!=null){ songBack(); return; }
    // One level up: "A/B" becomes "A", and "A" becomes the root.
    if(allMode){ if(historyMode){renderAll();return;} if(recommendationsMode){renderAll();return;} if(!allQuery.isEmpty()){allQuery="";renderAll();} else if(byFolders&&!allFolder.isEmpty()){int slash=allFolder.lastIndexOf('/');allFolder=slash<0?"":allFolder.substring(0,slash);renderAll();} else finish();return; }
    if(book!=null){ if(!query.isEmpty()){query="";showContents();} else if(!folder.isEmpty()){int slash=folder.lastIndexOf('/');folder=slash<0?"":folder.substring(0,slash);showContents();} else showLibrary(); }
    else finish();
  }
  @Override public void onBackPressed(){ back(); }
  /**
   * Position is saved before stop() so the last scroll offset is kept.
   */
  @Override protected void onPause(){ savePosition(); stop(); super.onPause(); }
  /**
   * Bumping generation makes worker results return early. shutdown lets queued work finish but
   * accepts nothing new.
   */
  @Override protected void onDestroy(){ generation++; stop(); worker.shutdown(); super.onDestroy(); }

  /**
   * Ignored while an import runs. Several documents can be chosen at once.
   */
  private void pick(){ if(importing)return; try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
      .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), OPEN);}
    catch(Exception issue){alert(UiText.get("Выбор файла"),issue.getMessage());} }

  /**
   * Gathers URIs from view, single-share and multi-share actions and from clip data. add() filters
   * them.
   */
  private void importIntent(Intent intent){ if(intent==null)return; ArrayList<Uri> uris=new ArrayList<>();
    if(Intent.ACTION_VIEW.equals(intent.getAction())) add(uris, intent.getData());
    if(Intent.ACTION_SEND.equals(intent.getAction())) add(uris, intent.getParcelableExtra(Intent.EXTRA_STREAM));
    if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) { ArrayList<Uri> stream=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM); if(stream!=null) for(Uri uri:stream)add(uris,uri); }
    if(intent.getClipData()!=null) for(int i=0;i<intent.getClipData().getItemCount();i++) add(uris, intent.getClipData().getItemAt(i).getUri());
    if(!uris.isEmpty()) importFiles(uris); }
  /**
   * Accepts only non-null content URIs and drops duplicates.
   */
  private static void add(List<Uri> list,Uri uri){ if(uri!=null&&"content".equals(uri.getScheme())&&!list.contains(uri)) list.add(uri); }
  /**
   * Each URI is processed in turn: extension check, read, hash, duplicate check, parse, book-id
   * check, rename, name sidecar. A failure on one file is recorded and the loop goes on.
   */
  private void importFiles(final List<Uri> uris){
    if(importing){alert(UiText.get("Импорт"),UiText.get("Дождитесь окончания текущего импорта"));return;}
    importing=true; showLibrary(); root.addView(label(UiText.get("Читаю сборники: ")+uris.size()+"…",16));
    worker.execute(()->{ int added=0,skipped=0; ArrayList<String> failures=new ArrayList<>(); File last=null;
      for(Uri uri:uris){ String name=UiText.get("Сборник.osb"); File temporary=null; try{
        // If the provider gives no display name, the default name keeps the .osb extension check
        // passing.
        try(Cursor cursor=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){ if(cursor!=null&&cursor.moveToFirst()&&!cursor.isNull(0)) name=cursor.getString(0); }
        String lower=name.toLowerCase(Locale.ROOT); if(!lower.endsWith(".osb")&&!lower.endsWith(".akkbook")) throw new IOException(name+UiText.get(": нужен .osb или .akkbook"));
        byte[] bytes=read(getContentResolver().openInputStream(uri), 128*1024*1024);
        // Library files are named by the SHA-256 of their contents, so a repeated import is detected.
        MessageDigest sha=MessageDigest.getInstance("SHA-256"); StringBuilder digest=new StringBuilder();
        // Masking with 255 prints each byte as two lowercase hex digits. That gives 64 characters,
        // the form onCreate accepts when restoring.
        for(byte value:sha.digest(bytes)) digest.append(String.format(Locale.ROOT,"%02x",value&255));
        // Identical content counts as skipped, but still becomes last, so a single re-import opens
        // the existing book.
        String extension=lower.endsWith(".akkbook")?".akkbook":".osb"; File destination=new File(library(), digest+extension); if(destination.exists()){skipped++;last=destination;continue;}
        // The temp file is created in the library folder, so renameTo only moves it within that
        // folder.
        temporary=File.createTempFile("import-",".tmp",library()); try(FileOutputStream output=new FileOutputStream(temporary)){output.write(bytes);}
        OsbBook book=AkkBook.open(temporary);
        // Compares against every existing .akkbook. The temp file ends in .tmp, so it is not among
        // them.
        if(!book.bookId.isEmpty()){ File[] existing=library().listFiles((dir,value)->value.endsWith(".akkbook")); if(existing!=null) for(File file:existing) if(AkkBook.open(file).bookId.equals(book.bookId)) throw new IOException(UiText.get("Этот сборник уже есть в библиотеке. Удалите прежнюю копию перед импортом другой редакции; избранное сохранится.")); }
        // Warnings are reported, but the book is still imported.
        if(!book.warnings.isEmpty()) failures.add(name+": "+joinWarnings(book.warnings));
        if(!temporary.renameTo(destination)) throw new IOException(UiText.get("Не удалось сохранить сборник"));
        try(FileOutputStream output=new FileOutputStream(new File(library(), destination.getName()+".name"))){output.write(name.getBytes(StandardCharsets.UTF_8));}
        remember(destination,book);
        added++; last=destination; } catch(Exception issue){ failures.add(issue.getMessage()==null?UiText.get("Не удалось прочитать файл"):issue.getMessage()); }
        finally { if(temporary!=null&&temporary.exists()) temporary.delete(); } }
      File finalFile=last; int finalAdded=added, finalSkipped=skipped;
      // importing is reset before the destroyed check so the flag cannot stay set. A single
      // imported file is opened directly; otherwise the library is shown.
      runOnUiThread(()->{ importing=false; if(isDestroyed())return; if(uris.size()==1&&finalFile!=null){folder="";query="";loadBook(finalFile,null);} else showLibrary();
        alert(UiText.get("Импорт завершён"),UiText.get("Добавлено сборников: ")+finalAdded+UiText.get("\nУже были: ")+finalSkipped+(failures.isEmpty()?"":"\n\n"+joinWarnings(failures))); }); }); }

  /**
   * Lists at most 20 warnings, then a count of the rest. With 23 warnings, 20 lines are followed
   * by "И ещё 3".
   */
  private static String joinWarnings(List<String> warnings) { StringBuilder builder = new StringBuilder();
    for (int index = 0; index < Math.min(20, warnings.size()); index++)
      builder.append(warnings.get(index)).append('\n');
    if (warnings.size() > 20) builder.append(UiText.get("И ещё ")).append(warnings.size() - 20);
    return builder.toString(); }
  /**
   * Throws once the total would pass max, without keeping extra bytes. The input is always closed,
   * even on failure.
   */
  private static byte[] read(java.io.InputStream input,int max)throws IOException{ if(input==null)throw new IOException(UiText.get("Файл недоступен")); try(ByteArrayOutputStream output=new ByteArrayOutputStream()){ byte[] buffer=new byte[8192]; int length; while((length=input.read(buffer))!=-1){ if(output.size()+length>max)throw new IOException(UiText.get("Файл превышает допустимый размер")); output.write(buffer,0,length);} return output.toByteArray(); } finally { input.close(); } }

  /**
   * The source file is stored in a field because the destination arrives later in
   * onActivityResult, possibly after recreation.
   */
  private void export(){ exportFile=currentFile; try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE)
      .putExtra(Intent.EXTRA_TITLE,currentFile.getName().equals("personal.akkbook")
          ? UiText.get("Мои-авторские-песни.akkbook") : name(currentFile)),SAVE);}catch(Exception issue){alert(UiText.get("Сохранение"),issue.getMessage());}
  }
  private void deleteBook(){ new AlertDialog.Builder(this).setTitle(UiText.get("Удалить сборник из библиотеки?"))
      .setMessage(UiText.get("Исходный файл останется на месте."))
      .setNegativeButton(UiText.get("Отмена"), null)
      .setPositiveButton(UiText.get("Удалить"), (dialog,value)->{
        // The .name sidecar and cached keys are removed only if the book file itself was deleted.
        if(currentFile.delete()){new File(library(),currentFile.getName()+".name").delete();prefs().edit().remove(currentFile.getName()+".title").remove(currentFile.getName()+".count").remove(currentFile.getName()+".revisionLabel").remove(currentFile.getName()+".description").apply();
          // The personal book's songs are kept on the server too, so they go there as well.
          if(currentFile.getName().equals("personal.akkbook")){Set<String> ids=new HashSet<>();for(OsbBook.Song item:book.songs)if(ids.add(item.songId))PersonalSongClient.delete(this,item.songId,(ok,removed,list)->{if(!ok)Diagnostics.log("ERROR","Personal song not removed from the server");});}
          showLibrary();}
        else alert(UiText.get("Удаление"),UiText.get("Не удалось удалить файл"));}).show(); }
  /**
   * With no personal book here (after a reinstall, say), the songs that the server keeps for this
   * owner are fetched one by one and written into a new personal book. Failures are logged and
   * leave the library as it is.
   */
  private void restorePersonal(){ PersonalSongClient.list(this,(ok,ignored,list)->{ if(!ok||list==null||list.length()==0)return;
      ArrayList<JSONObject> songs=new ArrayList<>(); int[] answers={0};
      for(int i=0;i<list.length();i++) PersonalSongClient.get(this,list.optJSONObject(i).optString("id"),(found,value,none)->{
        if(found&&value!=null)songs.add(value); if(++answers[0]<list.length()||songs.isEmpty())return;
        worker.execute(()->{ File target=SongEditorActivity.personal(this), temporary=null;
          try{ if(target.exists())return; temporary=File.createTempFile("personal-",".tmp",library());
            AkkBook.writePersonal(temporary,songs,UUID.randomUUID().toString(),1);
            if(!temporary.renameTo(target))throw new IOException(UiText.get("Не удалось сохранить сборник")); OsbBook restored=AkkBook.open(target);
            runOnUiThread(()->{ if(isDestroyed())return; remember(target,restored); if(song==null&&book==null){ if(allMode)showAllSongs(); else showLibrary(); } });
          }catch(Exception issue){Diagnostics.error("Personal songs restore",issue);}
          finally{if(temporary!=null)temporary.delete();} }); }); }); }

  /**
   * Skipped while finishing or destroyed, because a dialog cannot be shown then.
   */
  private void alert(String title,String message){ if(isFinishing()||isDestroyed())return; new AlertDialog.Builder(this).setTitle(title)
      .setMessage(message).setPositiveButton(UiText.get("Понятно"), null).show(); }

  /**
   * feedback gets first claim on every result. Editor results are handled before the OK and null
   * checks, and they reload the list only on success.
   */
  @Override protected void onActivityResult(int request,int result,Intent intent){
    super.onActivityResult(request,result,intent);
    if(feedback.result(request, result, intent)) return;
    if(request == PROFILE_SAVE || request == PROFILE_OPEN) {
      profileResult(request, result, intent); return; }
    if(request == EDIT) {
      if(result == RESULT_OK) { if(allMode) showAllSongs(); else showLibrary(); }
      return; }
    if(result != RESULT_OK||intent==null)return;
    if(request==OPEN){ ArrayList<Uri> uris=new ArrayList<>(); add(uris,intent.getData());
      if(intent.getClipData()!=null) for(int i=0;i<intent.getClipData().getItemCount();i++) add(uris,intent.getClipData().getItemAt(i).getUri());
      if(!uris.isEmpty()) importFiles(uris); }
    // "wt" truncates the destination, so overwriting a longer file leaves no trailing bytes.
    if(request==SAVE&&exportFile!=null){ try(java.io.InputStream input=new FileInputStream(exportFile);java.io.OutputStream output=getContentResolver().openOutputStream(intent.getData(),"wt")){ if(output==null)throw new IOException(UiText.get("Файл недоступен")); byte[] buffer=new byte[8192]; int length; while((length=input.read(buffer))!=-1)output.write(buffer,0,length); Toast.makeText(this,UiText.get("Сборник сохранён"),Toast.LENGTH_SHORT).show(); }catch(Exception issue){alert(UiText.get("Сохранение"),issue.getMessage());} }
  }
}
