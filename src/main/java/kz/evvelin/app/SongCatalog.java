/*
 * Builds the song list once and caches it under the class lock until clearCache. The index
 * supplies id, artist, title and genre. Each song's own file is walked recursively to collect the
 * chord names ChordShapes knows. find falls back to a placeholder when reading fails or the id is
 * absent, and readAsset prefers an updated file from CatalogUpdater's current directory over the
 * bundled asset.
 */
package kz.evvelin.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Лёгкий каталог песен: названия берутся из index.json, аккорды — из самих песен. */
final class SongCatalog {
    /**
     * chords keeps first-seen order behind a read-only view. chordCount is its size, and hasBarre
     * is true when any chord's shape has a positive barre.
     */
    static final class Entry {
        final int id;
        final String artist;
        final String title;
        final String genre;
        final Set<String> chords;
        final int chordCount;
        final boolean hasBarre;

        Entry(int id, String artist, String title, String genre, Set<String> chords) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.genre = genre;
            this.chords = Collections.unmodifiableSet(chords);
            this.chordCount = chords.size();
            boolean barre = false;
            for (String chord : chords) {
                ChordShapes.Shape shape = ChordShapes.find(chord);
                if (shape != null && shape.barre > 0) { barre = true; break; }
            }
            this.hasBarre = barre;
        }
    }

    private static List<Entry> cached;

    static synchronized List<Entry> load(Context context) throws IOException, JSONException {
        // Later calls return the same list even if files change, until clearCache forces a reread.
        if (cached != null) return cached;
        JSONObject index = new JSONObject(readAsset(context, "index.json"));
        JSONArray songs = index.getJSONArray("songs");
        ArrayList<Entry> entries = new ArrayList<>(songs.length());
        for (int i = 0; i < songs.length(); i++) {
            JSONObject item = songs.getJSONObject(i);
            int id = item.getInt("id");
            LinkedHashSet<String> chords = new LinkedHashSet<>();
            try {
                // A song file that fails to read or parse is logged, and the entry is kept with no
                // chords.
                collectChords(new JSONObject(readAsset(context, id + ".json")), chords);
            } catch (Exception e) {
                // Поиск не должен рушиться, если одна песня повреждена:
                // она ещё доступна по названиям и жанру.
                Diagnostics.error("Song chord metadata " + id, e);
            }
            // A missing artist or title throws and aborts the whole load, while a missing genre
            // defaults to "Рок".
            entries.add(new Entry(id, item.getString("artist"), item.getString("title"),
                    item.optString("genre", "Рок"), chords));
        }
        cached = Collections.unmodifiableList(entries);
        return cached;
    }

    /**
     * Never throws or returns null: errors are logged, and an unknown id yields an entry titled
     * "Песня №" plus the id, with no chords.
     */
    static Entry find(Context context, int id) {
        try {
            List<Entry> songs = load(context);
            for (Entry song : songs) if (song.id == id) return song;
        } catch (Exception e) { Diagnostics.error("Song catalog lookup", e); }
        return new Entry(id, "", "Песня №" + id, "Рок", new LinkedHashSet<>());
    }

    /** Сбрасывает кэш каталога. */
    static synchronized void clearCache() { cached = null; }

    /**
     * Any "chord" string and any string element of a "cells" array is a candidate. Other values
     * are searched recursively, so chords may sit at any depth; non-string cells are not descended
     * into.
     */
    private static void collectChords(Object value, Set<String> chords) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = object.get(key);
                if ("chord".equals(key) && child instanceof String) {
                    addChord((String) child, chords);
                } else if ("cells".equals(key) && child instanceof JSONArray) {
                    JSONArray cells = (JSONArray) child;
                    for (int i = 0; i < cells.length(); i++) if (cells.opt(i) instanceof String) {
                        addChord(cells.optString(i), chords);
                    }
                } else {
                    collectChords(child, chords);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) collectChords(array.get(i), chords);
        }
    }

    /**
     * Names are trimmed and kept only if ChordShapes finds them; the set drops duplicates.
     */
    private static void addChord(String name, Set<String> chords) {
        if (name == null) return;
        name = name.trim();
        if (!name.isEmpty() && ChordShapes.find(name) != null) chords.add(name);
    }

    /**
     * Returns the whole file as UTF-8 text. When neither copy exists, the asset open throws
     * IOException to the caller.
     */
    static String readAsset(Context context, String fileName) throws IOException {
        // Обновлённый файл каталога имеет приоритет над файлом из APK.
        File current = new File(CatalogUpdater.currentDir(context), fileName);
        if (current.isFile()) {
            try (InputStream input = new FileInputStream(current);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                return output.toString(StandardCharsets.UTF_8.name());
            }
        }
        try (InputStream input = context.getAssets().open(fileName);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
