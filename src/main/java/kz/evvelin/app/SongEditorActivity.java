/*
 * An Android screen for writing or editing a personal song in a bracket-chord text format, with a
 * live preview, automatic drafts and saving into a single personal book file. Every edit to the
 * title, artist or body clears the review checkbox and schedules a debounced refresh, which stores
 * the draft in shared preferences and re-renders the preview from SongDraft.parse. Saving needs
 * the checkbox to be ticked. It parses on the UI thread, then a worker thread merges the song into
 * personal.akkbook through a temp file and an AtomicFile, and the saved song is also sent to the
 * server that keeps the owner's songs. Drafts are keyed per song, per copy token, or as "new".
 */
package kz.evvelin.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class SongEditorActivity extends Activity {
    private EditText title;
    private EditText artist;
    private SongMetadata metadata = new SongMetadata();
    private Button metadataButton;
    private Button videoButton;
    private CheckBox reviewed;
    private EditText body;
    private LinearLayout preview;
    private TextView status;
    private Button save;
    /**
     * JSON document of the song being edited, found by songId in the personal book; it stays null
     * for a new song and is passed to every SongDraft.parse call.
     */
    private JSONObject previous;
    /**
     * Set before the worker thread starts and reset only when the save fails, so repeated taps
     * cannot start two writers.
     */
    private boolean saving;
    /**
     * Once true, persistDraft does nothing, so onPause after a save or a draft deletion cannot
     * write the removed draft back.
     */
    private boolean finished;
    /**
     * Preference key for the draft: the songId, "new", or "copy:" plus a validated token. A copy
     * token takes priority over songId.
     */
    private String draftKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Debounced preview job. It runs 350 ms after the last keystroke and once directly at the end
     * of onCreate. The isDestroyed check covers a post that fires late.
     */
    private final Runnable refresh = () -> {
        if (isDestroyed()) return;
        persistDraft();
        preview.removeAllViews();
        try {
            // Parse errors land in the catch below, and their message replaces the status line, so
            // the preview stays empty until the markup parses.
            JSONObject doc = SongDraft.parse(title.getText().toString(), artist.getText().toString(), body.getText().toString(), previous);
            // Only the first arrangement is previewed, under the "Мои песни/" path plus the title.
            OsbBook.Song song = AkkBook.toSong(doc, doc.getJSONArray("arrangements").getJSONObject(0), UiText.get("Мои песни/") + doc.getString("title"));
            OsbSheetView view = new OsbSheetView(this, song);
            view.setTextSize(20);
            preview.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            status.setText(UiText.get("Проверьте каждую привязку. Черновик сохранён на телефоне."));
        } catch (Exception failure) { status.setText(failure.getMessage()); }
    };

    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    private LinearLayout column(){LinearLayout result=new LinearLayout(this);result.setOrientation(LinearLayout.VERTICAL);return result;}
    private TextView label(String text,int sp){TextView result=new TextView(this);result.setText(text);result.setTextSize(sp);result.setTextColor(AppTheme.color(0xff3d291f));result.setPadding(dp(8),dp(8),dp(8),dp(8));return result;}
    private Button button(String text,Runnable action){Button result=new Button(this);result.setText(text);result.setAllCaps(false);result.setTextColor(AppTheme.color(0xff3d291f));result.setMinHeight(dp(48));result.setPadding(dp(14),dp(10),dp(14),dp(10));AppTheme.clickable(result,AppTheme.surface(),16);result.setOnClickListener(view->action.run());return result;}
    private EditText field(String hint,boolean multiline){EditText result=new EditText(this);result.setHint(hint);result.setTextColor(AppTheme.color(0xff3d291f));result.setTextSize(17);result.setSingleLine(!multiline);result.setPadding(dp(12),dp(12),dp(12),dp(12));return result;}
    private SharedPreferences drafts(){return getSharedPreferences("song_editor_drafts",MODE_PRIVATE);}

    /**
     * Returns the personal book file and creates its directory. When a ".bak" file is left from an
     * interrupted AtomicFile write, opening it for reading makes AtomicFile restore the backup
     * over the base file first. Any failure there is ignored.
     */
    static File personal(Context context) {
        File directory = new File(context.getFilesDir(), "osb-books"); directory.mkdirs();
        File result = new File(directory, "personal.akkbook");
        if (new File(result + ".bak").exists()) {
            try { new AtomicFile(result).openRead().close(); }
            catch (Exception ignored) { }
        }
        return result;
    }

    @Override public void onCreate(Bundle saved) {
        AppTheme.install(this);
        super.onCreate(saved);
        String songId=getIntent().getStringExtra("songId"); draftKey=songId==null?"new":songId;
        // The token must be exactly 36 hex digits or dashes, because it is later built into a
        // cache file name.
        String copy=getIntent().getStringExtra("copyToken"); if(copy!=null&&copy.matches("[a-f0-9-]{36}"))draftKey="copy:"+copy;
        try {
            File source=personal(this);
            // Only the first song with a matching songId is used. A read error is shown in a
            // dialog, and the screen then opens as a new song.
            if(songId!=null && source.exists()) for(OsbBook.Song existing:AkkBook.read(source).songs){if(existing.songId.equals(songId)){previous=new JSONObject(existing.document);break;}}
        } catch (Exception failure){error(failure.getMessage());}
        LinearLayout page=column(); page.setBackgroundColor(AppTheme.color(0xfff6e8cf)); page.setPadding(dp(12),dp(12),dp(12),dp(12));
        page.addView(button("‹  "+UiText.get(previous==null?"Новая песня":"Редактор песни"),this::finish));
        ScrollView scroll=new ScrollView(this); LinearLayout content=column(); scroll.addView(content);
        page.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f));
        title=field(UiText.get("Название песни"),false); artist=field(UiText.get("Исполнитель / автор"),false);
        body=field(UiText.get("Вставьте текст песни…"),true); body.setTypeface(Typeface.MONOSPACE); body.setMinLines(8);
        body.setGravity(Gravity.TOP); body.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        content.addView(title); content.addView(artist); content.addView(metadataButton=button(UiText.get("О песне для подборок"),()->MetadataEditor.show(this,metadata,updated->{metadata=updated;refreshMetadata();persistDraft();}))); content.addView(videoButton=button(UiText.get("Видео на YouTube"),()->VideoLinksEditor.show(this,metadata,updated->{metadata=updated;refreshMetadata();persistDraft();})));
        content.addView(label(UiText.get("Поставьте курсор перед нужной буквой и нажмите «Аккорд». Например: По[Am]жар. В предпросмотре Am будет над «ж». Раздел: {Припев}."),14));
        LinearLayout tools=new LinearLayout(this); tools.addView(button(UiText.get("＋ Аккорд"),this::insertChord),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); tools.addView(button(UiText.get("Вставить разбор"),this::pasteAbove),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); content.addView(tools); content.addView(body);
        content.addView(label(UiText.get("Предпросмотр"),20)); content.addView(status=label("",14)); content.addView(preview=column());
        reviewed=new CheckBox(this); reviewed.setText(UiText.get("Проверил расположение аккордов в предпросмотре")); reviewed.setTextColor(AppTheme.color(0xff3d291f)); content.addView(reviewed);
        content.addView(save=button(UiText.get("Сохранить в «Мои песни»"),this::saveSong));
        content.addView(button(UiText.get("Удалить черновик"),()->new AlertDialog.Builder(this).setMessage(UiText.get("Удалить несохранённые изменения? Сохранённая песня останется.")).setNegativeButton(UiText.get("Отмена"),null).setPositiveButton(UiText.get("Удалить"),(dialog,id)->{finished=true;drafts().edit().remove(draftKey).commit();finish();}).show()));
        AppTheme.content(this,page);
        // Loading happens in layers, each one overwriting the fields: the saved song, then the
        // cached copy file, then any stored draft. An unsaved draft therefore always wins. This
        // runs before the watchers are attached, so filling the fields neither clears the checkbox
        // nor schedules a refresh.
        try { if(previous!=null){title.setText(previous.getString("title"));artist.setText(previous.optString("artist"));body.setText(SongDraft.markup(previous));metadata=SongMetadata.read(previous);} if(draftKey.startsWith("copy:")){File copied=new File(getCacheDir(),"song-copy-"+draftKey.substring(5)+".json");if(copied.exists()){JSONObject copyJson=AkkBook.json(AkkBook.bytes(new FileInputStream(copied),1<<20));title.setText(copyJson.getString("title"));artist.setText(copyJson.getString("artist"));body.setText(copyJson.getString("body"));metadata=SongMetadata.read(copyJson);}} String draft=drafts().getString(draftKey,null); if(draft!=null){JSONObject value=new JSONObject(draft);title.setText(value.optString("title"));artist.setText(value.optString("artist"));body.setText(value.optString("body"));metadata=SongMetadata.read(value);status.setText(UiText.get("Восстановлен черновик"));} } catch(Exception failure){error(failure.getMessage());}
        TextWatcher watcher=new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence text,int start,int count,int after){}
            // Any text change invalidates the review, so the checkbox can only confirm the preview
            // of the current text. Removing the pending refresh before posting a new one keeps
            // only the latest job.
            @Override public void onTextChanged(CharSequence text,int start,int before,int count){reviewed.setChecked(false);handler.removeCallbacks(refresh);handler.postDelayed(refresh,350);}
            @Override public void afterTextChanged(Editable editable){}
        }; title.addTextChangedListener(watcher); artist.addTextChangedListener(watcher); body.addTextChangedListener(watcher);
        refreshMetadata(); refresh.run();
    }

    /**
     * videoButton is null-checked, but metadataButton is not, so this must run after both buttons
     * are built.
     */
    private void refreshMetadata() { String summary=metadata.summary(); metadataButton.setText(UiText.get("О песне для подборок")+(summary.isEmpty()?"":"\n"+summary)); if(videoButton!=null)videoButton.setText(UiText.get("Видео на YouTube · ")+metadata.videos.size()); }

    /**
     * Uses commit rather than apply, so the draft is written synchronously before the method
     * returns. The title==null guard skips the call when the views do not exist yet. Serialisation
     * failures are silently ignored.
     */
    private void persistDraft(){if(finished||title==null)return;try{JSONObject value=new JSONObject().put("title",title.getText()).put("artist",artist.getText()).put("body",body.getText());metadata.apply(value);drafts().edit().putString(draftKey,value.toString()).commit();}catch(Exception ignored){}}

    /**
     * getSelectionStart can be -1 without a cursor, which is clamped to 0. An index that falls on
     * a low surrogate moves back one place so the chord is not inserted inside a surrogate pair.
     * The chord must be 1 to 24 characters with no whitespace, brackets, '@' or backslash.
     * Example: "Am" inserted at 3 adds "[Am]", and the cursor lands at 3+2+2=7, just after ']'.
     */
    private void insertChord(){int index=Math.max(0,body.getSelectionStart());if(index>0&&index<body.length()&&Character.isLowSurrogate(body.getText().charAt(index)))index--;final int insertAt=index;EditText input=field("Am, D7, F#m…",false);new AlertDialog.Builder(this).setTitle(UiText.get("Аккорд перед выбранной буквой")).setView(input).setNegativeButton(UiText.get("Отмена"),null).setPositiveButton(UiText.get("Добавить"),(dialog,id)->{String chord=input.getText().toString().trim();if(!chord.matches("[^\\s\\[\\]@\\\\]{1,24}")){error(UiText.get("Введите одно обозначение аккорда"));return;}body.getText().insert(insertAt,"["+chord+"]");body.requestFocus();body.setSelection(insertAt+chord.length()+2);}).show();}

    /**
     * Converts text that has a chord line above each lyric line into inline markup with
     * SongDraft.fromAbove, then inserts it at the cursor (or at 0). Conversion errors are shown
     * and nothing is inserted.
     */
    private void pasteAbove(){EditText input=field(UiText.get("Am       Dm\nТекст песни…"),true);input.setMinLines(6);input.setTypeface(Typeface.MONOSPACE);new AlertDialog.Builder(this).setTitle(UiText.get("Текст с аккордами над строками")).setMessage(UiText.get("Вставьте разбор с сохранёнными пробелами. Табуляция считается по 8 колонок. Проверьте результат в предпросмотре.")).setView(input).setNegativeButton(UiText.get("Отмена"),null).setPositiveButton(UiText.get("Вставить"),(dialog,id)->{try{int position=Math.max(0,body.getSelectionStart());body.getText().insert(position,SongDraft.fromAbove(input.getText().toString()));}catch(Exception failure){error(failure.getMessage());}}).show();}

    private void saveSong(){
        if(saving)return;
        if(!reviewed.isChecked()){error(UiText.get("Сначала проверьте предпросмотр и подтвердите расположение аккордов"));return;}
        // Parsing and metadata are taken on the UI thread, so the worker only sees a finished JSON
        // object and never touches the views.
        final JSONObject current;try{current=SongDraft.parse(title.getText().toString(),artist.getText().toString(),body.getText().toString(),previous);metadata.apply(current);}catch(Exception failure){error(failure.getMessage());return;}
        saving=true; save.setEnabled(false); persistDraft(); new Thread(()->{
            File temporary=null;
            // A missing book gets a new random bookId and revision 1. An existing book keeps its
            // bookId and increments its revision. The old songs are de-duplicated by songId,
            // keeping the first copy, and the song with the current id is dropped. The edited song
            // is then appended last. Example: the old songs A, B, A(dup), C while saving B give A,
            // C, B. The temp file is created in the same directory and then streamed into
            // AtomicFile. failWrite restores the previous file if copying fails.
            try{File target=personal(this); List<JSONObject> songs=new ArrayList<>(); String bookId=UUID.randomUUID().toString(); int revision=1; if(target.exists()){OsbBook old=AkkBook.read(target); bookId=old.bookId; revision=old.revision+1; Set<String> seen=new HashSet<>(); for(OsbBook.Song song:old.songs)if(seen.add(song.songId)&&!song.songId.equals(current.getString("id")))songs.add(new JSONObject(song.document));} songs.add(current); temporary=File.createTempFile("personal-",".tmp",target.getParentFile()); AkkBook.writePersonal(temporary,songs,bookId,revision); AtomicFile output=new AtomicFile(target); FileOutputStream fileStream=null; try{fileStream=output.startWrite(); try(InputStream input=new FileInputStream(temporary)){byte[] buffer=new byte[8192];int read;while((read=input.read(buffer))!=-1)fileStream.write(buffer,0,read);} output.finishWrite(fileStream);}catch(Exception failure){output.failWrite(fileStream);throw failure;} final int count=songs.size(); runOnUiThread(()->{getSharedPreferences("osb_reader",MODE_PRIVATE).edit().putString("personal.akkbook.title",UiText.get("Мои авторские песни")).putInt("personal.akkbook.count",count).apply();finished=true;drafts().edit().remove(draftKey).commit();PersonalSongClient.save(this,current.optString("id"),current,(ok,kept,list)->{if(!ok)Diagnostics.log("ERROR","Personal song not kept on the server");});setResult(RESULT_OK);Toast.makeText(this,UiText.get("Песня сохранена в «Мои песни»"),Toast.LENGTH_LONG).show();finish();});
            }catch(Exception failure){runOnUiThread(()->{saving=false;save.setEnabled(true);error(failure.getMessage());});
            }finally{if(temporary!=null)temporary.delete();}
        },"save-author-song").start();
    }

    /**
     * Dialogs are skipped while the activity is finishing, because showing one then would attach
     * to a closing window.
     */
    private void error(String message){if(!isFinishing())new AlertDialog.Builder(this).setTitle(UiText.get("Редактор")).setMessage(message).setPositiveButton(UiText.get("Понятно"),null).show();}
    /**
     * Stores the draft on every pause, even without a pending refresh, so edits made in the last
     * 350 ms are kept.
     */
    @Override protected void onPause(){persistDraft();super.onPause();}
    /**
     * Drops a pending refresh so it cannot run against a destroyed activity.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);super.onDestroy();}
}
