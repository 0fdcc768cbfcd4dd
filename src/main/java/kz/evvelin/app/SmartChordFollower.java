/*
 * Follows a performance through a song's chord sequence. Each spectrum frame is scored against
 * every distinct chord of the song, and a winner counts only after staying unambiguous for several
 * frames. The cursor then advances if the winner equals the expected chord; otherwise the recently
 * accepted chords are matched against the visible part of the sequence to jump the cursor.
 * setVisibleRange narrows that search and may reposition the cursor, and add reports each frame as
 * an Update.
 */
package kz.evvelin.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Подбирает аккорд под каждый кадр анализа и двигает курсор по последовательности
 * аккордов песни. Если услышанный аккорд не совпал с ожидаемым, ищет последние
 * услышанные аккорды в видимой части песни.
 */
final class SmartChordFollower {
    /**
     * Result of one frame: heard is empty when no chord wins, marker is the event just passed or
     * null, and resynced marks a jump; it also carries the two top scores, the stable-frame count
     * and the cursor.
     */
    static final class Update {
        final String heard;
        final String expected;
        final SongSheetView.Marker marker;
        final boolean resynced;
        final double best;
        final double second;
        final int stableFrames;
        final int index;

        Update(String heard, String expected, SongSheetView.Marker marker,
                boolean resynced, double best, double second,
                int stableFrames, int index) {
            this.heard = heard; this.expected = expected; this.marker = marker;
            this.resynced = resynced; this.best = best; this.second = second;
            this.stableFrames = stableFrames; this.index = index;
        }
    }

    private final ArrayList<SongSheetView.Marker> events = new ArrayList<>();
    private final ArrayList<String> vocabulary = new ArrayList<>();
    private final ArrayList<String> history = new ArrayList<>();
    private String stable = "";
    private String lastEvent = "";
    private int stableFrames;
    private long lastAdvance;
    private int visibleMin = Integer.MIN_VALUE;
    private int visibleMax = Integer.MAX_VALUE;
    private int index;

    /**
     * events drops consecutive repeats, so markers C, C, G, C give events C, G, C. vocabulary
     * holds each chord once, in first-seen order, and the cursor starts at the first event whose y
     * is not above startY.
     */
    SmartChordFollower(ArrayList<SongSheetView.Marker> markers, int startY) {
        LinkedHashSet<String> chords = new LinkedHashSet<>();
        String previous = "";
        for (SongSheetView.Marker marker : markers) {
            chords.add(marker.chord);
            if (!marker.chord.equals(previous)) {
                events.add(marker);
                previous = marker.chord;
            }
        }
        vocabulary.addAll(chords);
        while (index < events.size() && events.get(index).y < startY) index++;
    }

    String expected() {
        // Returns "конец" once the cursor is past the last event.
        return index < events.size() ? events.get(index).chord : "конец";
    }

    /** Ограничивает автопереход видимым диапазоном. */
    void setVisibleRange(int first, int last) {
        // The bounds only grow: visibleMin never decreases and visibleMax stays at least
        // visibleMin, so scrolling back does not reopen earlier ranges.
        visibleMin = Math.max(visibleMin, first);
        visibleMax = Math.max(visibleMin, last);
        // Если курсор вне видимого диапазона, берём первый аккорд открытого
        // диапазона и сбрасываем историю, чтобы не совпасть с равнозначным
        // аккордом из уже пролистанной зоны.
        if (!events.isEmpty()
                && (index >= events.size()
                || events.get(index).y < visibleMin
                || events.get(index).y > visibleMax)) {
            while (index < events.size() && events.get(index).y < visibleMin) index++;
            // The cursor is clamped to the last event, so a range past the song's end points at
            // the final chord rather than "конец".
            index = Math.min(index, events.size() - 1);
            history.clear();
            lastEvent = "";
        }
    }

    Update add(double[] chroma) {
        if (events.isEmpty()) {
            return new Update("", "конец", null, false, 0, 0, 0, 0);
        }
        String best = "";
        double first = 0;
        double second = 0;
        for (String chord : vocabulary) {
            // Chords whose tones are absent from the chroma are not scored.
            if (!ChordAudioAnalyzer.hasChordTones(chroma, chord)) continue;
            double score = ChordAudioAnalyzer.score(chroma, chord);
            if (score > first) {
                second = first;
                first = score;
                best = chord;
            } else if (score > second) {
                second = score;
            }
        }
        // No chord wins when the top score is below 0.064 or leads the runner-up by less than
        // 0.0035. For example, 0.070 against 0.068 differs by 0.002 and yields no chord.
        if (first < 0.064 || first - second < 0.0035) best = "";
        // Counts consecutive frames with the same non-empty winner: a repeat increments, a new
        // chord restarts at 1, and no chord resets to 0.
        stableFrames = !best.isEmpty() && best.equals(stable) ? stableFrames + 1 : best.isEmpty() ? 0 : 1;
        stable = best;

        SongSheetView.Marker matched = null;
        boolean jumped = false;
        long now = System.currentTimeMillis();
        // A chord becomes an event only after five stable frames, if it differs from the last
        // event and more than 950 ms passed since the cursor moved. Holding one chord therefore
        // fires once.
        if (stableFrames >= 5 && !stable.equals(lastEvent) && now - lastAdvance > 950L) {
            lastEvent = stable;
            // history keeps the last five accepted chords for findGlobalMatch.
            history.add(stable);
            while (history.size() > 5) history.remove(0);
            if (index < events.size() && stable.equals(events.get(index).chord)) {
                matched = events.get(index++);
                lastAdvance = now;
            } else {
                // On a mismatch the chord still enters history, but the cursor moves only if the
                // recent sequence is found. lastAdvance stays unchanged when nothing is found.
                int jump = findGlobalMatch();
                if (jump >= 0) {
                    matched = events.get(jump);
                    index = jump + 1;
                    jumped = true;
                    lastAdvance = now;
                }
            }
        }
        return new Update(best, expected(), matched, jumped, first, second, stableFrames, index);
    }

    /**
     * Ищет последние услышанные аккорды в видимой части песни; возвращает индекс
     * последнего совпавшего события или -1.
     */
    private int findGlobalMatch() {
        int maxLen = Math.min(5, history.size());
        // Tries the longest suffix of history first, down to two chords, so a single chord never
        // causes a jump.
        for (int len = maxLen; len >= 2; len--) {
            ArrayList<Integer> matches = new ArrayList<>();
            // Candidate ends start at the cursor and at len - 1 so the window fits; only the
            // window's last event must be visible.
            for (int end = Math.max(index, len - 1); end < events.size(); end++) {
                int y = events.get(end).y;
                if (y < visibleMin || y > visibleMax) continue;
                boolean same = true;
                for (int offset = 0; offset < len; offset++) {
                    String left = events.get(end - len + 1 + offset).chord;
                    String right = history.get(history.size() - len + offset);
                    if (!left.equals(right)) { same = false; break; }
                }
                if (same) matches.add(end);
            }
            if (!matches.isEmpty()) {
                // A two-chord suffix counts only when it occurs once, so Am, G found twice returns
                // -1. All matches lie at or after the cursor, so the loop keeps the earliest.
                if (matches.size() == 1 || len >= 3) {
                    int best = matches.get(0);
                    int distance = Math.abs(best - index);
                    for (int match : matches) {
                        int current = Math.abs(match - index);
                        if (match >= index) current--; // при равенстве уважаем идущее вперёд чтение
                        if (current < distance) { best = match; distance = current; }
                    }
                    return best;
                }
            }
        }
        return -1;
    }
}
