/*
 * Reads and writes zipped songbook archives: a manifest.json plus one JSON file per song, listed
 * with byte counts and SHA-256 hashes. Opening checks archive limits and safe paths, matches every
 * entry against the manifest, then resolves folder paths, checks each song and arrangement, and
 * expands each arrangement into displayable songs. One set of seen identifiers is threaded through
 * every check, so an id may appear only once in the whole book. Writing builds the same layout
 * from a list of song objects and then reads the result back.
 */
package kz.evvelin.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feature names this reader accepts in requiredFeatures; the writer declares all of them.
 */
final class AkkBook{static final String[] FEATURES={"anchored-chords-v1","folders-v1","arrangements-v1"};
/**
 * Every validation failure becomes an IOException carrying the given message.
 */
static void check(boolean ok,String message)throws IOException{if(!ok)throw new IOException(message);}
/**
 * Lowercase hex SHA-256; masking with 255 stops negative bytes from sign-extending into extra
 * digits.
 */
static String hash(byte[]data)throws Exception{StringBuilder text=new StringBuilder();for(byte value:MessageDigest.getInstance("SHA-256").digest(data)){text.append(String.format(Locale.ROOT,"%02x",value&255));}return text.toString();}
/**
 * The size check runs before each write, so reading stops once more than limit bytes arrive,
 * whatever size the zip entry declares; exactly limit bytes is accepted. The stream is always
 * closed.
 */
static byte[]bytes(InputStream input,int limit)throws IOException{try(InputStream source=input;ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]chunk=new byte[8192];int count;while((count=source.read(chunk))!=-1){check(output.size()+count<=limit,UiText.get("Файл слишком большой"));output.write(chunk,0,count);}return output.toByteArray();}}
/**
 * Malformed UTF-8 is reported as an error instead of being silently replaced.
 */
static JSONObject json(byte[]data)throws Exception{return StrictJson.object(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString());}
/**
 * Output is indented by two spaces; these exact bytes are both stored and hashed, so the two
 * always match.
 */
static byte[]encoded(JSONObject object)throws Exception{return object.toString(2).getBytes(StandardCharsets.UTF_8);}
/**
 * Archives without a manifest.json entry go to OsbBook.read; all others are parsed by read below.
 */
static OsbBook open(File file)throws Exception{try(ZipFile zip=new ZipFile(file)){return zip.getEntry("manifest.json")==null?OsbBook.read(file):read(file);}}
/**
 * The round-trip comparison accepts only the canonical lowercase hyphenated form, so an uppercase
 * UUID is rejected.
 */
static void uuid(String id)throws Exception{check(UUID.fromString(id).toString().equals(id),UiText.get("Некорректный идентификатор"));}
/**
 * One shared seen set means a duplicate anywhere in the book fails, not just within one list.
 */
static void objectId(Set<String>seen,String id)throws Exception{uuid(id);check(seen.add(id),UiText.get("Повтор идентификатора"));}
/**
 * Accepts 2 or 2.0 but rejects 2.5; values outside int range fail too, because intValue no longer
 * equals the double. A missing key returns fallback without any check.
 */
static int integer(JSONObject object,String name,int fallback)throws Exception{if(!object.has(name))return fallback;Object value=object.get(name);check(value instanceof Number&&((Number)value).doubleValue()==((Number)value).intValue(),UiText.get("Нужно целое число: ")+name);return((Number)value).intValue();}
/**
 * Limits: the file at most 128 MB, at most 10000 entries, each entry at most 8 MB and the total at
 * most 256 MB uncompressed. Splitting with -1 keeps trailing empty parts, so names such as "a/" or
 * "a//b" fail the empty-segment rule.
 */
static OsbBook read(File file)throws Exception{check(file.length()<=128L*1024*1024,UiText.get("Сборник больше 128 МБ"));LinkedHashMap<String,byte[]>files=new LinkedHashMap<>();long total=0;try(ZipFile zip=new ZipFile(file)){Enumeration<?extends ZipEntry>entries=zip.entries();while(entries.hasMoreElements()){ZipEntry entry=entries.nextElement();String name=entry.getName();check(files.size()<10000,UiText.get("Слишком много файлов"));check(!entry.isDirectory()&&!name.startsWith("/")&&!name.contains("\\")&&!name.contains(":"),UiText.get("Небезопасный путь"));for(String part:name.split("/",-1)){check(!part.isEmpty()&&!part.equals(".")&&!part.equals(".."),UiText.get("Небезопасный путь"));}check(!files.containsKey(name),UiText.get("Повтор файла в архиве"));check(entry.getSize()<=8*1024*1024,UiText.get("Слишком большой JSON"));byte[]value=bytes(zip.getInputStream(entry),8*1024*1024);total+=value.length;check(total<=256L*1024*1024,UiText.get("Слишком большой сборник"));files.put(name,value);}}
// The manifest is removed before the count check, so the declared files must list exactly the
// other entries, each with matching length and hash. Profiles, assets and setlists must be absent
// or empty.
check(files.containsKey("manifest.json"),UiText.get("Нет описания сборника"));JSONObject manifest=json(files.remove("manifest.json"));check(manifest.getString("format").equals("evvelin.songbook")&&manifest.getString("formatVersion").equals("0.1.0"),UiText.get("Версия формата пока не поддерживается"));JSONArray features=manifest.getJSONArray("requiredFeatures");for(int i=0;i<features.length();i++)check(Arrays.asList(FEATURES).contains(features.getString(i)),UiText.get("Нужна новая версия приложения: ")+features.getString(i));for(String name:new String[]{"profiles","assets","setlists"})check(manifest.optJSONArray(name)==null||manifest.getJSONArray(name).length()==0,UiText.get("Профили, вложения и списки этой версии пока не поддерживаются"));JSONObject declared=manifest.getJSONObject("files");check(declared.length()==files.size(),UiText.get("Список файлов повреждён"));for(Map.Entry<String,byte[]>entry:files.entrySet()){JSONObject meta=declared.getJSONObject(entry.getKey());check(meta.getLong("bytes")==entry.getValue().length&&meta.getString("sha256").equals(hash(entry.getValue())),UiText.get("Контрольная сумма не совпадает: ")+entry.getKey());}
// Each folder's path is built by walking up its parents and prepending titles: folder "Ballads"
// under "Rock" gives "Rock/Ballads". The visited set stops cycles and caps depth at 16. A song may
// sit in several folders, so songPaths maps it to every path.
JSONObject bookJson=manifest.getJSONObject("book");HashSet<String>ids=new HashSet<>();objectId(ids,bookJson.getString("id"));check(integer(bookJson,"revision",0)>0,UiText.get("Неверная редакция"));OsbBook book=new OsbBook();book.bookId=bookJson.getString("id");book.revision=bookJson.getInt("revision");book.title=bookJson.getString("title");book.description=bookJson.optString("description","");book.version=String.valueOf(book.revision);JSONArray folders=manifest.getJSONArray("folders");LinkedHashMap<String,JSONObject>folderById=new LinkedHashMap<>();for(int i=0;i<folders.length();i++){JSONObject folder=folders.getJSONObject(i);objectId(ids,folder.getString("id"));folderById.put(folder.getString("id"),folder);}HashMap<String,List<String>>songPaths=new HashMap<>();for(JSONObject start:folderById.values()){ArrayList<String>path=new ArrayList<>();JSONObject current=start;Set<String>visited=new HashSet<>();while(current!=null){check(visited.add(current.getString("id"))&&visited.size()<=16,UiText.get("Цикл или слишком глубокие разделы"));path.add(0,component(current.getString("title")));String parentId=current.isNull("parentId")?null:current.getString("parentId");check(parentId==null||folderById.containsKey(parentId),UiText.get("Раздел не найден"));current=parentId==null?null:folderById.get(parentId);}String section=join(path);JSONArray songIds=start.getJSONArray("songIds");Set<String>memberSongs=new HashSet<>();for(int i=0;i<songIds.length();i++){String songId=songIds.getString(i);check(memberSongs.add(songId),UiText.get("Повтор песни в разделе"));List<String>places=songPaths.get(songId);if(places==null)songPaths.put(songId,places=new ArrayList<>());places.add(section);}}
// A song path must be exactly songs/<id>.json, and the song file's id and revision must match its
// catalogue entry. Arrangements carrying any of the listed extra keys are refused.
JSONArray songs=manifest.getJSONArray("songs");Set<String>seenPaths=new HashSet<>();Set<String>catalogued=new HashSet<>();for(int i=0;i<songs.length();i++){JSONObject song=songs.getJSONObject(i);String songId=song.getString("id"),path=song.getString("path");check(path.equals("songs/"+songId+".json")&&seenPaths.add(path)&&files.containsKey(path),UiText.get("Неверный путь песни"));JSONObject songJson=json(files.get(path));objectId(ids,songJson.getString("id"));check(songJson.getString("id").equals(songId)&&integer(songJson,"revision",0)>0&&songJson.getInt("revision")==song.getInt("revision"),UiText.get("Неверная редакция песни"));catalogued.add(songId);JSONArray arrangements=songJson.getJSONArray("arrangements");check(arrangements.length()>0,UiText.get("Нет аранжировок"));boolean hasDefault=false;for(int a=0;a<arrangements.length();a++){JSONObject arrangement=arrangements.getJSONObject(a);objectId(ids,arrangement.getString("id"));hasDefault|=arrangement.getString("id").equals(songJson.getString("defaultArrangementId"));for(String unsupported:new String[]{"timing","assets","chordDiagrams","rhythm","tuning"}){check(!arrangement.has(unsupported),UiText.get("Дополнительная возможность пока не поддерживается: ")+unsupported);}
// Each arrangement becomes one song per folder location. A suffix with the arrangement title is
// added only when a song has more than one arrangement; songs in no folder use a fallback group.
validateSections(arrangement,ids);List<String>locations=songPaths.get(songId);if(locations==null)locations=Collections.singletonList(UiText.get("Без раздела"));for(String location:locations)book.songs.add(toSong(songJson,arrangement,location+"/"+component(songJson.getString("title"))+(arrangements.length()>1?" · "+component(arrangement.getString("title")):"")));}check(hasDefault,UiText.get("Не найдена основная аранжировка"));}
// Since the declared files already equal the entries, equal sizes here mean every non-manifest
// file is a listed song. Folders may not reference songs missing from the catalogue.
check(seenPaths.size()==files.size(),UiText.get("Лишние файлы в сборнике"));check(catalogued.containsAll(songPaths.keySet()),UiText.get("В разделе ссылка на отсутствующую песню"));check(!book.songs.isEmpty(),UiText.get("Нет песен"));return book;}
// Replaces path separators with lookalike characters so a title cannot add folder levels.
static String component(String value){return value.replace('/','∕').replace('\\','∖');}
/**
 * Root comes first because parents were prepended; an empty list gives an empty string.
 */
static String join(List<String>parts){StringBuilder text=new StringBuilder();for(String part:parts){if(text.length()>0)text.append('/');text.append(part);}return text.toString();}
/**
 * Registers section, line and chord ids in the shared set. Bars lines only need a cells array.
 * Text lines must be single-line, and every chord must resolve through position, so a bad anchor
 * fails here rather than while rendering. Playback steps need an explicit positive repeat, since
 * the fallback of 0 fails, and must name a section of this arrangement.
 */
static void validateSections(JSONObject arrangement,Set<String>ids)throws Exception{JSONArray sections=arrangement.getJSONArray("sections");Set<String>used=new HashSet<>();for(int i=0;i<sections.length();i++){JSONObject section=sections.getJSONObject(i);objectId(ids,section.getString("id"));used.add(section.getString("id"));check(integer(section,"repeat",1)>0,UiText.get("Неверный повтор"));JSONArray lines=section.optJSONArray("lines");if(lines==null)continue;for(int l=0;l<lines.length();l++){JSONObject line=lines.getJSONObject(l);objectId(ids,line.getString("id"));if(line.optString("type").equals("bars")){line.getJSONArray("cells");continue;}String text=line.getString("text");check(!text.contains("\n")&&!text.contains("\r")&&!text.contains("\t"),UiText.get("В строке есть скрытые переносы/табуляция"));JSONArray chords=line.optJSONArray("chords");if(chords==null)continue;for(int c=0;c<chords.length();c++){JSONObject chord=chords.getJSONObject(c);objectId(ids,chord.getString("id"));check(!chord.has("pos")&&!chord.getString("chord").isEmpty(),UiText.get("Неверный аккорд"));position(text,chord);}}}JSONArray order=arrangement.getJSONArray("playbackOrder");for(int i=0;i<order.length();i++){JSONObject step=order.getJSONObject(i);check(used.contains(step.getString("sectionId"))&&integer(step,"repeat",0)>0,UiText.get("Неверный порядок исполнения"));}}
// Chord column: code-point index of the nth occurrence of the anchor plus the optional offset.
static int position(String text,JSONObject chord)throws Exception{String anchor=chord.getString("anchor");int nth=integer(chord,"nth",1);check(!anchor.isEmpty()&&nth>0,UiText.get("Нет привязки аккорда"));int found=-1,search=0;for(int i=0;i<nth;i++){found=text.indexOf(anchor,search);check(found>=0,UiText.get("Привязка не найдена: ")+anchor);search=found+anchor.length();}long result=(long)text.codePointCount(0,found)+integer(chord,"offset",0);check(result>=-10000&&result<=100000,UiText.get("Смещение аккорда слишком велико"));return(int)result;}
/**
 * Rows follow playbackOrder, not section order, so a section played twice is rendered twice. Each
 * step starts with a heading row whose label gets " ×3" when repeat is 3, followed by one plain
 * row per non-empty note line.
 */
static OsbBook.Song toSong(JSONObject song,JSONObject arrangement,String groupPrefix)throws Exception{LinkedHashMap<String,JSONObject>sections=new LinkedHashMap<>();JSONArray items=arrangement.getJSONArray("sections");for(int i=0;i<items.length();i++)sections.put(items.getJSONObject(i).getString("id"),items.getJSONObject(i));ArrayList<OsbBook.Row>rows=new ArrayList<>();JSONArray order=arrangement.getJSONArray("playbackOrder");for(int s=0;s<order.length();s++){JSONObject step=order.getJSONObject(s);JSONObject section=sections.get(step.getString("sectionId"));int repeat=step.getInt("repeat");rows.add(new OsbBook.Row(section.optString("label")+(repeat>1?" ×"+repeat:""),true,Collections.<OsbBook.Chord>emptyList()));for(String note:section.optString("note","").split("\n"))if(!note.isEmpty())rows.add(new OsbBook.Row(note,false,Collections.<OsbBook.Chord>emptyList()));
// A negative offset can put a chord before the start of the line; required is the largest such
// overhang. The text gets that many leading spaces and every column shifts by the same amount: a
// chord at -2 becomes column 0 and one at 5 becomes 7. The song keeps its ids, the full song JSON
// and metadata taken from it.
if(section.has("bars"))rows.add(bars(section.getJSONArray("bars")));JSONArray lines=section.optJSONArray("lines");if(lines==null)continue;for(int l=0;l<lines.length();l++){JSONObject line=lines.getJSONObject(l);if(line.optString("type").equals("bars")){rows.add(bars(line.getJSONArray("cells")));continue;}String text=line.getString("text");JSONArray attachments=line.optJSONArray("chords");ArrayList<OsbBook.Chord>chords=new ArrayList<>();int required=0;if(attachments!=null)for(int c=0;c<attachments.length();c++){JSONObject item=attachments.getJSONObject(c);int position=position(text,item);required=Math.max(required,-position);chords.add(new OsbBook.Chord(item.getString("chord"),position));}if(required>0){StringBuilder padding=new StringBuilder();for(int i=0;i<required;i++)padding.append(' ');text=padding+text;ArrayList<OsbBook.Chord>shifted=new ArrayList<>();for(OsbBook.Chord item:chords)shifted.add(new OsbBook.Chord(item.name,item.column+required));chords=shifted;}rows.add(new OsbBook.Row(text,false,chords));}}OsbBook.Song result=new OsbBook.Song(groupPrefix,song.getString("title"),song.optString("artist",""),arrangement.optString("key",""),arrangement.has("capo")?String.valueOf(arrangement.getInt("capo")):"",rows);result.songId=song.getString("id");result.arrangementId=arrangement.getString("id");result.document=song.toString();result.metadata=SongMetadata.read(song);return result;}
/**
 * Cells ["Am","G"] render as "| Am | G | " with no chords attached.
 */
static OsbBook.Row bars(JSONArray cells)throws Exception{StringBuilder text=new StringBuilder("| ");for(int i=0;i<cells.length();i++){text.append(cells.getString(i)).append(" | ");}return new OsbBook.Row(text.toString(),false,Collections.<OsbBook.Chord>emptyList());}
/**
 * Writes a one-folder personal songbook; each song object needs id and revision, and the result
 * must pass read.
 */
static void writePersonal(File file,List<JSONObject>songs,String songbookId,int revision)throws Exception{
// Rights are always written with status "unknown" and the language as "ru".
JSONObject book=new JSONObject().put("id",songbookId).put("revision",revision).put("title",UiText.get("Мои авторские песни")).put("description",UiText.get("Песни, созданные в Аккордыче")).put("language","ru").put("authors",new JSONArray()).put("rights",new JSONObject().put("status","unknown").put("notice",UiText.get("Условия распространения определяет автор")));
// The anonymous subclass sets UTC before formatting, which makes the literal 'Z' suffix correct.
// Creation and modification times are the same instant.
String now=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ROOT){{setTimeZone(TimeZone.getTimeZone("UTC"));}}.format(new Date());book.put("createdAt",now).put("modifiedAt",now);
// All known features are declared as required, and setlists is written empty, which the reader
// accepts.
JSONObject manifest=new JSONObject().put("format","evvelin.songbook").put("formatVersion","0.1.0").put("requiredFeatures",new JSONArray(Arrays.asList(FEATURES))).put("book",book).put("setlists",new JSONArray());
JSONArray entries=new JSONArray(),order=new JSONArray();JSONObject fileMeta=new JSONObject();LinkedHashMap<String,byte[]>files=new LinkedHashMap<>();
// Two songs with the same id would map to one path, so they are rejected instead of one
// overwriting the other.
for(JSONObject song:songs){String id=song.getString("id"),path="songs/"+id+".json";byte[]data=encoded(song);check(!files.containsKey(path),UiText.get("Повтор авторской песни"));files.put(path,data);
// Catalogue entries and folder order both keep the input order.
entries.put(new JSONObject().put("id",id).put("path",path).put("revision",song.getInt("revision")));order.put(id);
// Length and hash come from the same bytes that are zipped, which is what the reader later checks.
fileMeta.put(path,new JSONObject().put("bytes",data.length).put("sha256",hash(data)).put("mediaType","application/json"));}
// nameUUIDFromBytes is deterministic, so the same songbook id always yields the same folder id
// across writes.
manifest.put("songs",entries).put("files",fileMeta).put("folders",new JSONArray().put(new JSONObject().put("id",UUID.nameUUIDFromBytes((songbookId+":personal").getBytes(StandardCharsets.UTF_8)).toString()).put("title",UiText.get("Мои песни")).put("parentId",JSONObject.NULL).put("songIds",order)));
// The manifest is encoded only after every file's metadata exists. The final read re-parses the
// written archive, so anything the reader rejects makes this method throw after the file has been
// written.
files.put("manifest.json",encoded(manifest));try(ZipOutputStream output=new ZipOutputStream(new FileOutputStream(file))){for(Map.Entry<String,byte[]>entry:files.entrySet()){output.putNextEntry(new ZipEntry(entry.getKey()));output.write(entry.getValue());output.closeEntry();}}read(file);}}
