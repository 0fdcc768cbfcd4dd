/*
 * Breaks one lyric row into display runs no wider than a column budget and stacks each run's
 * chords into lanes so chord names never touch. Positions are code point indices into the row
 * text, the same unit that chord columns use. Runs that lie past the end of the text exist only to
 * carry chords.
 */
package kz.evvelin.app;

import java.util.ArrayList;
import java.util.List;

final class OsbLayout {
    static final class Placed {
        final OsbBook.Chord chord; final int column, lane;
        Placed(OsbBook.Chord chord, int column, int lane) { this.chord = chord; this.column = column; this.lane = lane; }
    }
    static final class Run {
        final int start, end; final String text; final boolean heading;
        final List<Placed> chords = new ArrayList<>(); int lanes;
        Run(int start, int end, String text, boolean heading) {
            this.start = start; this.end = end; this.text = text; this.heading = heading;
        }
    }

    /**
     * Turns the string into code points so a surrogate pair counts as one column, matching chord
     * columns.
     */
    static int[] codePoints(String text) {
        int[] values = new int[text.codePointCount(0, text.length())]; int i = 0;
        for (int c = 0; c < text.length();) { int cp = text.codePointAt(c); values[i++] = cp; c += Character.charCount(cp); }
        return values;
    }

    static List<Run> wrap(OsbBook.Row row, int columns) {
        int width = Math.max(8, columns);
        int[] text = codePoints(row.text); int length = text.length;
        // Extends the row length to cover chords placed beyond the text, so trailing chords still
        // get runs.
        for (OsbBook.Chord chord : row.chords) length = Math.max(length, chord.column + 1);
        ArrayList<Run> runs = new ArrayList<>();
        for (int start = 0; start < Math.max(1, length); ) {
            int normal = start + width;
            int end = Math.min(Math.max(1, length), normal);
            // A cut inside a word backs up to the start of that word. If the word is longer than
            // the whole run, the end instead moves forward to the word's finish. With width 8,
            // "hello world" backs up from 8 to 6, giving runs 0–6 and 6–11.
            if (end < text.length && !Character.isWhitespace(text[end]) && !Character.isWhitespace(text[end - 1])) {
                int good = end;
                while (good > start && !Character.isWhitespace(text[good - 1])) good--;
                if (good > start) end = good; else while (end < text.length && !Character.isWhitespace(text[end])) end++;
            }
            for (OsbBook.Chord chord : row.chords)
                if (chord.column > start && chord.column < end) {
                    int after = chord.column + chord.name.codePointCount(0, chord.name.length());
                    // When a chord starts inside the run and its name would pass the width limit,
                    // the run end moves to the chord's column or to the start of its word, so the
                    // chord opens the next run. The cut > start test keeps every run non-empty.
                    if (after > normal) {
                        int cut = Math.min(chord.column, text.length);
                        if (cut < text.length && !Character.isWhitespace(text[cut]))
                            while (cut > start && !Character.isWhitespace(text[cut - 1])) cut--;
                        if (cut > start) end = Math.min(end, cut);
                    }
                }
            String part = start < text.length ? new String(text, start, Math.max(0, Math.min(end, text.length) - start)) : "";
            Run run = new Run(start, end, part, row.heading); ArrayList<Integer> lanes = new ArrayList<>();
            for (OsbBook.Chord chord : row.chords) if (chord.column >= start && chord.column < end) {
                int col = chord.column - start, lane = 0;
                while (lane < lanes.size() && col <= lanes.get(lane)) lane++;
                if (lane == lanes.size()) lanes.add(0);
                lanes.set(lane, col + chord.name.codePointCount(0, chord.name.length()));
                run.chords.add(new Placed(chord, col, lane));
            }
            run.lanes = lanes.size(); runs.add(run); start = end;
        }
        return runs;
    }
}
