/*
 * Holds a song's descriptive metadata (text fields, tempo, duration, year, tag-style lists and
 * video links) and moves it between a song JSON object and fields. read validates first and then
 * parses. apply writes the fields back, keeps metadata keys this class does not model, and
 * validates again. copy and forCopy build new instances by a round trip through apply and read.
 * summary and features derive display text and lowercase "type:value" strings for the recommender.
 */
package kz.evvelin.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SongMetadata {
    /**
     * An empty string or zero means "not set": apply drops zero numbers from the JSON, and summary
     * and features skip both.
     */
    String genre = "", mood = "", language = "", difficulty = "";
    int tempoBpm, durationSeconds, year;
    final List<String> tags = new ArrayList<>(), instruments = new ArrayList<>(), techniques = new ArrayList<>(), occasions = new ArrayList<>();
    final List<VideoReference> videos = new ArrayList<>();
    /**
     * Deep copy of the metadata object as read, so keys not modeled here survive apply.
     */
    private JSONObject extra = new JSONObject();

    /**
     * Throws before building anything if validate rejects the object; a missing "metadata", "tags"
     * or "videoLinks" key leaves the defaults.
     */
    static SongMetadata read(JSONObject json) throws Exception {
        validate(json);
        SongMetadata result = new SongMetadata();
        JSONObject object = json.optJSONObject("metadata");
        if (object != null) {
            result.extra = new JSONObject(object.toString());
            result.genre = object.optString("genre", "");
            result.mood = object.optString("mood", "");
            result.language = object.optString("language", "");
            result.difficulty = object.optString("difficulty", "");
            result.tempoBpm = object.optInt("tempoBpm", 0);
            result.durationSeconds = object.optInt("durationSeconds", 0);
            result.year = object.optInt("year", 0);
            readList(object, "instruments", result.instruments);
            readList(object, "techniques", result.techniques);
            readList(object, "occasions", result.occasions);
        }
        // Tags are read from the song's top level, not from inside metadata.
        readList(json, "tags", result.tags);
        JSONArray array = json.optJSONArray("videoLinks");
        if (array != null) for (int i = 0; i < array.length(); i++) result.videos.add(VideoReference.read(array.getJSONObject(i)));
        return result;
    }

    /**
     * Only checks the object and never changes it; each failure is raised through AkkBook.check
     * with a message naming the field.
     */
    static void validate(JSONObject json) throws Exception {
        if (json.has("metadata")) AkkBook.check(json.get("metadata") instanceof JSONObject, UiText.get("metadata должен быть объектом"));
        JSONObject object = json.optJSONObject("metadata");
        if (object != null) {
            for (String key : new String[]{"genre", "mood", "language", "difficulty"}) if (object.has(key)) AkkBook.check(object.get(key) instanceof String && object.getString(key).length() <= 100, UiText.get("Некорректное поле metadata.") + key);
            for (String key : new String[]{"instruments", "techniques", "occasions"}) validateList(object, key);
            // Allowed ranges: year 1000..9999, tempo 1..400 BPM, duration 1..86400 s.
            for (String key : new String[]{"tempoBpm", "durationSeconds", "year"}) if (object.has(key)) {
                int value = AkkBook.integer(object, key, 0);
                // A present value of 0 fails the lower bound, which is why apply removes unset
                // numbers instead of writing zero.
                AkkBook.check(value >= (key.equals("year") ? 1000 : 1) && value <= (key.equals("tempoBpm") ? 400 : key.equals("year") ? 9999 : 86400), UiText.get("Некорректное поле metadata.") + key);
            }
        }
        validateList(json, "tags");
        if (json.has("videoLinks")) {
            AkkBook.check(json.get("videoLinks") instanceof JSONArray, UiText.get("videoLinks должен быть массивом"));
            JSONArray links = json.getJSONArray("videoLinks");
            AkkBook.check(links.length() <= 8, UiText.get("Не более 8 ссылок на видео"));
            Set<String> urls = new HashSet<>();
            for (int i = 0; i < links.length(); i++) {
                VideoReference video = VideoReference.read(links.getJSONObject(i));
                // The key joins url, arrangementId and kind, so one url may appear once song-wide
                // and once for arrangement "a" as two distinct keys.
                AkkBook.check(urls.add(video.url + "/" + video.arrangementId + "/" + video.kind), UiText.get("Повтор ссылки на видео"));
                // The reference is checked only when the object has an arrangements array; copy
                // builds one without it, so the check is skipped there.
                if (!video.arrangementId.isEmpty() && json.has("arrangements")) {
                    JSONArray arrangements = json.getJSONArray("arrangements");
                    boolean found = false; for (int j=0;j<arrangements.length();j++) found |= video.arrangementId.equals(arrangements.getJSONObject(j).optString("id"));
                    AkkBook.check(found, UiText.get("Видео ссылается на отсутствующую аранжировку"));
                }
            }
        }
    }
    /**
     * A missing key passes; otherwise there may be at most 32 entries, each a non-blank string of
     * at most 100 characters, measured before trimming.
     */
    private static void validateList(JSONObject object, String key) throws Exception {
        if (!object.has(key)) return;
        AkkBook.check(object.get(key) instanceof JSONArray, UiText.get("Нужен список: ") + key);
        JSONArray array = object.getJSONArray(key);
        AkkBook.check(array.length() <= 32, UiText.get("Слишком много значений: ") + key);
        for (int i=0;i<array.length();i++) AkkBook.check(array.get(i) instanceof String && !array.getString(i).trim().isEmpty() && array.getString(i).length() <= 100, UiText.get("Некорректное значение: ") + key);
    }
    /**
     * Appends trimmed values, skipping blanks and values already in target, so [" rock", "rock"]
     * yields a single "rock".
     */
    private static void readList(JSONObject object, String key, List<String> target) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) return;
        for (int i=0;i<array.length();i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty() && !target.contains(value)) target.add(value);
        }
    }

    /**
     * Merge order matters: keys from extra win, keys from the incoming metadata only fill gaps,
     * and the modeled fields then overwrite both.
     */
    void apply(JSONObject object) throws Exception {
        JSONObject metadata = new JSONObject(extra.toString());
        JSONObject incoming = object.optJSONObject("metadata");
        if (incoming != null) {
            Iterator<String> keys = incoming.keys();
            while (keys.hasNext()) { String key = keys.next(); if (!metadata.has(key)) metadata.put(key, incoming.get(key)); }
        }
        metadata.put("genre", genre).put("mood", mood).put("language", language).put("difficulty", difficulty)
            .put("instruments", new JSONArray(instruments)).put("techniques", new JSONArray(techniques)).put("occasions", new JSONArray(occasions))
            .put("tempoBpm", tempoBpm > 0 ? tempoBpm : null).put("durationSeconds", durationSeconds > 0 ? durationSeconds : null).put("year", year > 0 ? year : null);
        JSONArray links = new JSONArray();
        for (VideoReference video : videos) links.put(video.json());
        object.put("metadata", metadata).put("tags", new JSONArray(tags)).put("videoLinks", links);
        // Runs on the finished object, so a bad field or a video that points to a missing
        // arrangement throws after object was already changed.
        validate(object);
    }

    /**
     * Writes into an empty object and reads it back, giving an instance that shares no lists with
     * this one.
     */
    SongMetadata copy() throws Exception {
        JSONObject json = new JSONObject();
        apply(json);
        return read(json);
    }

    /**
     * Keeps song-wide videos and videos tied to sourceArrangementId, and removes arrangementId so
     * every kept link is song-wide in the copy; a link kept both ways is copied once. It loops
     * over this.videos because result's list was cleared.
     */
    SongMetadata forCopy(String sourceArrangementId) throws Exception {
        SongMetadata result = copy();
        result.videos.clear();
        Set<String> kept = new HashSet<>();
        for (VideoReference video : videos) {
            if ((video.arrangementId.isEmpty() || video.arrangementId.equals(sourceArrangementId)) && kept.add(video.url + "/" + video.kind)) {
                JSONObject json = video.json();
                json.remove("arrangementId");
                result.videos.add(VideoReference.read(json));
            }
        }
        return result;
    }

    /**
     * Links with an empty arrangementId apply to every arrangement, so they are always included.
     */
    List<VideoReference> videosFor(String arrangementId) {
        List<VideoReference> result = new ArrayList<>();
        for (VideoReference video : videos) if (video.arrangementId.isEmpty() || video.arrangementId.equals(arrangementId)) result.add(video);
        return result;
    }

    /**
     * Text fields come first, then list values not already present, then tempo, duration and year;
     * genre "rock" plus tag "rock" shows once.
     */
    String summary() {
        ArrayList<String> parts = new ArrayList<>();
        for (String value : new String[]{genre, mood, language, difficulty}) if (!value.isEmpty()) parts.add(value);
        for (List<String> list : Arrays.asList(tags, instruments, techniques, occasions)) for (String value : list) if (!parts.contains(value)) parts.add(value);
        if (tempoBpm > 0) parts.add(tempoBpm + " BPM");
        if (durationSeconds > 0) parts.add(UiText.get("Длительность ") + durationSeconds + UiText.get(" с"));
        if (year > 0) parts.add(String.valueOf(year));
        return join(parts, " · ");
    }
    static String join(List<String> values, String separator) { StringBuilder result=new StringBuilder(); for(String value:values){if(result.length()>0)result.append(separator);result.append(value);} return result.toString(); }
    /**
     * Tempo, duration and year become coarse buckets so that nearby values match: tempo 95 falls
     * in the 80..119 bucket, 200 s in 180..299, and 1987 gives decade 1980 plus a suffix.
     */
    Set<String> features(String author) {
        Set<String> result = new HashSet<>();
        add(result, "artist", author); add(result, "genre", genre); add(result, "mood", mood); add(result, "language", language); add(result, "difficulty", difficulty);
        for (String value : tags) add(result, "tag", value);
        for (String value : instruments) add(result, "instrument", value);
        for (String value : techniques) add(result, "technique", value);
        for (String value : occasions) add(result, "occasion", value);
        if (tempoBpm > 0) add(result, "tempo", tempoBpm < 80 ? "медленный" : tempoBpm < 120 ? "средний" : "быстрый");
        if (durationSeconds > 0) add(result, "duration", durationSeconds < 180 ? "короткая" : durationSeconds < 300 ? "средняя" : "длинная");
        if (year > 0) add(result, "decade", (year / 10 * 10) + "-е");
        return result;
    }
    /**
     * Trimming and Locale.ROOT lowercasing make "Rock " and "rock" the same feature; blank values
     * add nothing.
     */
    private static void add(Set<String> target, String type, String value) { if (!value.trim().isEmpty()) target.add(type + ":" + value.trim().toLowerCase(Locale.ROOT)); }
}
