/*
 * Renders a song read from a JSON asset as a chord sheet: a title block, then sections with header
 * badges, optional note boxes, bar rows and lyric lines with chord names stacked above them in at
 * most two lanes. onMeasure runs the same wrapping and lane placement as onDraw to estimate the
 * height. Each onDraw rebuilds drawnLines, drawnChords and markers, and the touch code hit-tests
 * against these lists. A long press either starts a chord drag, when it lands on a drawn chord, or
 * selects a word and opens an action mode. Releasing a drag sends a proposal to chordEditAction,
 * and applyProposal stores it as a local override that chordsForLine applies on the next layout.
 */
package kz.evvelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SongSheetView extends View {
    /**
     * Receives the selected word when the user picks the first action-mode item.
     */
    interface SelectionAction { void submit(String text); }
    /**
     * Called once per drag that ends with ACTION_UP, and never for a cancelled drag.
     */
    interface ChordEditAction { void submit(ChordProposalClient.Proposal proposal); }

    private final int songId;
    /**
     * Parsed once and never modified; its line objects serve as identity keys in overrides, drawn
     * lines and drag state.
     */
    private final JSONObject song;
    private final float density;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the chord name and the top y of its lane, in draw order, cleared at the start of every
     * onDraw.
     */
    private final ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Holds one entry per rendered lyric segment in draw order; selectedLine and the drag line
     * indices are positions in this list, so they only stay meaningful while the layout does not
     * change.
     */
    private final ArrayList<DrawnLine> drawnLines = new ArrayList<>();
    private final ArrayList<DrawnChord> drawnChords = new ArrayList<>();
    /**
     * Chord moves applied on this device; unlike the drawn lists, they survive redraws and
     * relayouts.
     */
    private final ArrayList<LocalOverride> localOverrides = new ArrayList<>();
    private final GestureDetector gestures;
    private SelectionAction selectionAction;
    private ChordEditAction chordEditAction;
    private ActionMode selectionMode;
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means nothing is selected; selectedStart and selectedEnd are indices into the whole line
     * text, not into the segment.
     */
    private int selectedLine = -1;
    private int selectedStart;
    private int selectedEnd;
    private int contentWidth;
    private int contentHeight;
    /**
     * Drag state is set by startChordDrag, updated on ACTION_MOVE, and read by drawChords and
     * drawDraggedOnTarget.
     */
    private boolean draggingChord;
    private String dragLine;
    private String dragChord;
    private String dragTargetLine;
    private JSONObject dragSourceRow;
    private JSONObject dragTargetRow;
    /**
     * Together with dragSourceRow and dragChord, this identifies which placed chord is the one
     * being dragged.
     */
    private int dragOriginalPosition;
    private int dragPosition;
    private int dragSegmentStart;
    private float dragLeft;
    private float dragCharWidth;
    private int dragSourceLineIndex;
    private int dragTargetLineIndex;

    /**
     * Reads the asset named after songId; parse or IO errors propagate, so the view is never built
     * without a song.
     */
    SongSheetView(Context context, int songId) throws IOException, JSONException {
        super(context);
        this.songId = songId;
        density = getResources().getDisplayMetrics().density;
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(dp(18));
        textPaint.setColor(AppTheme.color(Color.rgb(61, 41, 31)));
        chordPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        chordPaint.setTextSize(dp(18));
        chordPaint.setColor(AppTheme.color(Color.rgb(217, 130, 85)));
        headingPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        headingPaint.setColor(AppTheme.color(Color.rgb(61, 41, 31)));
        song = new JSONObject(SongCatalog.readAsset(context, songId + ".json"));
        setBackgroundColor(AppTheme.color(Color.rgb(246, 232, 207)));
        // onDown must return true, or the detector stops receiving the rest of the gesture and
        // onLongPress never fires.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(android.view.MotionEvent event) { return true; }
            @Override public void onLongPress(android.view.MotionEvent event) {
                // Chord hit boxes take priority over word selection; both use the lists from the
                // last onDraw, so a press before the first draw does nothing.
                if (!startChordDrag(event.getX(), event.getY())) selectAt(event.getX(), event.getY());
            }
        });
        setLongClickable(true);
    }

    void setSelectionAction(SelectionAction action) { selectionAction = action; }
    void setChordEditAction(ChordEditAction action) { chordEditAction = action; }
    /**
     * Converts to pixels and rounds; for example, at density 2.5 dp(18) gives 45.
     */
    private int dp(float value) { return Math.round(value * density); }

    /**
     * Estimates the height from the per-row advances that onDraw uses. Each section adds 54 (the
     * header's 36 plus the trailing 18), each lyric segment adds 62 plus 30 per extra chord lane,
     * each bar row adds 34 plus 14 per bar line, and each note line adds 24. The fixed 150 + 90
     * covers the title block and the bottom padding. lineWidth matches onDraw's maxWidth of width
     * minus 60dp, with a floor of 120dp.
     */
    private void measureContent(int width) throws JSONException {
        contentWidth = width;
        float lineWidth = Math.max(dp(120), width - dp(60));
        JSONArray sections = song.getJSONArray("sections");
        int rows = 0, sectionRows = 0, noteRows = 0;
        // Sets the paint to the note font so that the wrapped note rows are counted with the size
        // drawNote uses.
        headingPaint.setTextSize(dp(13));
        headingPaint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
            JSONObject section = sections.getJSONObject(sectionIndex);
            sectionRows++;
            String note = section.optString("note", "");
            if (!note.isEmpty()) {
                noteRows += wrap(note, lineWidth - dp(20), headingPaint).size();
            }
            JSONArray lines = section.optJSONArray("lines");
            if (lines == null) continue;
            for (int lineIndex = 0; lineIndex < lines.length(); lineIndex++) {
                JSONObject line = lines.getJSONObject(lineIndex);
                if ("bars".equals(line.optString("type"))) {
                    // For example, at density 1 a bar line that wraps into three rows adds 3 * 34
                    // + 14 = 116.
                    rows += wrap(barsText(line), lineWidth, chordPaint).size() * dp(34) + dp(14);
                    continue;
                }
                String text = line.optString("text", "");
                ArrayList<ChordAt> chords = chordsForLine(text, line);
                ArrayList<Segment> segments = wrapWithChordTail(text, lineWidth, textPaint, chords);
                for (int s = 0; s < segments.size(); s++) {
                    // Lanes are computed here too so that a crowded segment reserves its second
                    // chord row; two lanes give dp(92) instead of dp(62).
                    int lanes = laneCount(placeChords(segments.get(s), segments, s, chords));
                    rows += dp(62 + (lanes - 1) * 30);
                }
            }
        }
        contentHeight = dp(150 + sectionRows * 54 + noteRows * 24 + 90) + rows;
    }

    /**
     * Builds a cell list such as ["A","B"] into "| A | B | "; a missing array yields "", and null
     * entries become "" through optString.
     */
    private String barsText(JSONObject line) {
        JSONArray cells = line.optJSONArray("cells");
        if (cells == null) return "";
        StringBuilder out = new StringBuilder("| ");
        for (int i = 0; i < cells.length(); i++) out.append(cells.optString(i)).append(" | ");
        return out.toString();
    }

    /**
     * An unspecified width of 0 falls back to the screen width; if layout fails, the view still
     * reports a height of 300dp and logs the error.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (width <= 0) width = getResources().getDisplayMetrics().widthPixels;
        try { measureContent(width); } catch (Exception exc) {
            contentWidth = width; contentHeight = dp(300);
            Diagnostics.error("Song measurement", exc);
        }
        setMeasuredDimension(contentWidth, contentHeight);
    }

    /**
     * Changes the size, color and typeface of headingPaint, so any later shape drawn with that
     * paint must set its color again.
     */
    private void drawText(Canvas canvas, String value, float spSize, float x, float y, int color, boolean bold) {
        headingPaint.setTextSize(dp(spSize));
        headingPaint.setColor(color);
        headingPaint.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(value, x, y, headingPaint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        markers.clear();
        drawnLines.clear();
        drawnChords.clear();
        try {
        // getWidth equals the contentWidth reported by onMeasure, so this maxWidth matches the one
        // measureContent wrapped with.
        float x = dp(36), y = dp(47), maxWidth = getWidth() - dp(60);
        String title = song.getString("title");
        float titleSize;
        // Shrinks the title one unit at a time from 30 until it fits; when size 21 still fails,
        // the loop exits at 20 without measuring again.
        for (titleSize = 30f; titleSize > 20f; titleSize -= 1f) {
            headingPaint.setTextSize(dp(titleSize));
            if (headingPaint.measureText(title) <= maxWidth) break;
        }
        drawText(canvas, title, titleSize, x, y, AppTheme.color(Color.rgb(61, 41, 31)), true);
        y += dp(31);
        drawText(canvas, song.getString("artist"), 17f, x, y, AppTheme.color(Color.rgb(128, 101, 84)), false);
        String strum = song.optString("strum", "");
        if (!strum.isEmpty()) {
            y += dp(37);
            headingPaint.setColor(AppTheme.color(Color.rgb(55, 45, 36)));
            // The strum pill has a fixed width of 255dp whatever the strum text length.
            canvas.drawRoundRect(x, y - dp(23), x + dp(255), y + dp(11), dp(14), dp(14), headingPaint);
            drawText(canvas, UiText.get("Бой  ") + strum, 15f, x + dp(14), y, AppTheme.color(Color.rgb(233, 169, 101)), true);
        }
        y += dp(40);
        JSONArray sections = song.getJSONArray("sections");
        for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
                JSONObject section = sections.getJSONObject(sectionIndex);
                // A repeat of 0, the default here, draws no repeat badge; the method returns the y
                // for the next element.
                y = drawSectionHeader(canvas, section.optString("label", UiText.get("Песня")), section.optInt("repeat", 0), x, y, maxWidth);
                String note = section.optString("note", "");
                if (!note.isEmpty()) y = drawNote(canvas, note, x, y, maxWidth);
                JSONArray lines = section.optJSONArray("lines");
                if (lines != null) {
                for (int lineIndex = 0; lineIndex < lines.length(); lineIndex++) {
                    JSONObject line = lines.getJSONObject(lineIndex);
                    if ("bars".equals(line.optString("type"))) {
                        String bars = barsText(line);
                        // Bar rows use the bold chord paint, with the baseline 18dp below the row
                        // top.
                        for (Segment segment : wrap(bars, maxWidth, chordPaint)) {
                            canvas.drawText(bars.substring(segment.start, segment.end), x, y + dp(18), chordPaint);
                            y += dp(34);
                        }
                        y += dp(14);
                        continue;
                    }
                    String text = line.optString("text", "");
                    ArrayList<ChordAt> chords = chordsForLine(text, line);
                    ArrayList<Segment> segments = wrapWithChordTail(text, maxWidth, textPaint, chords);
                    for (int s = 0; s < segments.size(); s++) {
                        Segment seg = segments.get(s);
                        // Placement runs per segment over the full chord list; segmentFor puts
                        // each chord in exactly one segment.
                        ArrayList<PlacedChord> placed = placeChords(seg, segments, s, chords);
                        int lanes = laneCount(placed);
                        drawChords(canvas, seg, placed, x, y);
                        // Clamping is needed because wrapWithChordTail can extend segments past
                        // the text to hold trailing chords; such segments draw chords but no
                        // lyrics.
                        int segmentStart = Math.min(seg.start, text.length());
                        int segmentEnd = Math.min(seg.end, text.length());
                        // The lyric baseline moves down 30dp for each extra chord lane.
                        float lineY = y + dp(47 + (lanes - 1) * 30);
                        // The font is monospace, so one glyph width converts between character
                        // index and x in both directions.
                        float charWidth = textPaint.measureText("М");
                        // The new entry's index is compared with selectedLine, so the highlight
                        // follows the stored index rather than the text.
                        int drawnIndex = drawnLines.size();
                        DrawnLine drawnLine = new DrawnLine(text, line, segmentStart, segmentEnd, x,
                            lineY - dp(23), lineY + dp(8), charWidth);
                        drawnLines.add(drawnLine);
                        if (drawnIndex == selectedLine && selectedEnd > selectedStart) {
                            selectionPaint.setColor(AppTheme.color(Color.rgb(240, 196, 139)));
                            selectionPaint.setStyle(Paint.Style.FILL);
                            // The selection's full-text indices are shifted by segmentStart to get
                            // x positions within this segment.
                            canvas.drawRoundRect(x + (selectedStart - segmentStart) * charWidth,
                                lineY - dp(22), x + (selectedEnd - segmentStart) * charWidth,
                                lineY + dp(7), dp(4), dp(4), selectionPaint);
                        }
                        if (segmentEnd > segmentStart) canvas.drawText(text.substring(segmentStart, segmentEnd), x, lineY, textPaint);
                        y += dp(62 + (lanes - 1) * 30);
                    }
                }
                }
                y += dp(18);
            }
            // Drawn last so the dragged chord sits on top of every line.
            drawDraggedOnTarget(canvas);
        } catch (Exception exc) {
            drawText(canvas, UiText.get("Ошибка отображения песни"), 20f, dp(24), dp(60), 0xFFFF0000, true);
            Diagnostics.error("Song rendering", exc);
        }
    }

    /**
     * Returns the chord's character index in lyrics: the nth non-overlapping occurrence of anchor,
     * plus offset. A bare pos is first turned into that form, using the single character at pos
     * and its occurrence count. For "la la" with pos 3, the anchor becomes "l" and nth becomes 2,
     * found at 0 and then 3, so the result is 3. If the anchor is missing or occurs fewer than nth
     * times, the result is 0.
     */
    private int resolvePosition(String lyrics, JSONObject chord) {
        String anchor = chord.optString("anchor", "");
        int nth = Math.max(1, chord.optInt("nth", 1));
        if (anchor.isEmpty() && chord.has("pos") && !lyrics.isEmpty()) {
            // pos is clamped to the last character, so an out-of-range pos anchors to the first or
            // last character.
            int position = Math.max(0, Math.min(chord.optInt("pos", 0), lyrics.length() - 1));
            anchor = lyrics.substring(position, position + 1);
            nth = 0;
            for (int i = 0; i <= position; i++) if (lyrics.startsWith(anchor, i)) nth++;
        }
        if (anchor.isEmpty()) return 0;
        int index = -1, from = 0;
        for (int count = 0; count < nth; count++) {
            index = lyrics.indexOf(anchor, from);
            if (index < 0) return 0;
            // Searching resumes past the whole match; for example, anchor "aa" with nth 2 in
            // "aaaa" resolves to index 2.
            from = index + Math.max(1, anchor.length());
        }
        return index + chord.optInt("offset", 0);
    }

    /**
     * A half-open character range [start, end); a chord-tail segment can end beyond the text
     * length.
     */
    private static final class Segment {
        final int start; final int end;
        Segment(int start, int end) { this.start = start; this.end = end; }
    }

    /**
     * Greedy wrapping with breakText that skips leading spaces and prefers to break at the last
     * whitespace that fits. Empty text gives one segment (0,0), and text made only of spaces gives
     * one segment covering all of it. Otherwise the segments are increasing and do not overlap,
     * and the whitespace between them is left out.
     */
    private ArrayList<Segment> wrap(String text, float maxWidth, Paint paint) {
        ArrayList<Segment> segments = new ArrayList<>();
        if (text.isEmpty()) segments.add(new Segment(0, 0));
        int start = 0;
        while (start < text.length()) {
            while (start < text.length() && text.charAt(start) == ' ') start++;
            if (start >= text.length()) break;
            // Forcing at least one character guarantees progress even when not a single glyph
            // fits.
            int measured = Math.max(1, paint.breakText(text, start, text.length(), true, maxWidth, null));
            int end = Math.min(text.length(), start + measured);
            if (end < text.length()) {
                // For example, with "hello world" and 8 characters fitting, the scan back stops
                // after the space at 5, so the segment is "hello" and the next one starts at 6. A
                // single word wider than the line has no earlier whitespace and is cut at the
                // measured width.
                int whitespace = end;
                while (whitespace > start && !Character.isWhitespace(text.charAt(whitespace - 1))) whitespace--;
                // Break before the whitespace character that was found
                if (whitespace - 1 > start) end = whitespace - 1;
            }
            segments.add(new Segment(start, end));
            start = end;
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) start++;
        }
        if (segments.isEmpty()) segments.add(new Segment(0, text.length()));
        return segments;
    }

    /**
     * Stores a chord symbol, its resolved index, the full lyric text and the JSON line object,
     * which the code compares by identity.
     */
    private static final class ChordAt {
        final String chord; final int position; final String line; final JSONObject row;
        ChordAt(String chord, int position, String line, JSONObject row) {
            this.chord = chord; this.position = position; this.line = line; this.row = row;
        }
    }

    /**
     * lane 0 is the topmost chord row; displayStart is the x offset in pixels from the segment's
     * left edge after any push to the right.
     */
    private static final class PlacedChord {
        final ChordAt chord; final int lane; final float displayStart;
        PlacedChord(ChordAt chord, int lane, float displayStart) {
            this.chord = chord; this.lane = lane; this.displayStart = displayStart;
        }
    }

    /**
     * Records that oldChord moved from index from in the source line to index to, under the name
     * newChord, in the target line; lines match by identity.
     */
    private static final class LocalOverride {
        final JSONObject source; final JSONObject target; final String oldChord; final String newChord; final int from; final int to;
        LocalOverride(JSONObject source, JSONObject target, String oldChord, String newChord, int from, int to) {
            this.source = source; this.target = target; this.oldChord = oldChord; this.newChord = newChord; this.from = from; this.to = to;
        }
    }

    /**
     * Screen geometry of one lyric segment; start and end are clamped to the text, and top and
     * bottom bound the lyric glyphs.
     */
    private static final class DrawnLine {
        final String text; final JSONObject row; final int start; final int end; final float x; final float top; final float bottom; final float charWidth;
        DrawnLine(String text, JSONObject row, int start, int end, float x, float top, float bottom, float charWidth) {
            this.text = text; this.row = row; this.start = start; this.end = end; this.x = x; this.top = top; this.bottom = bottom; this.charWidth = charWidth;
        }
    }

    /**
     * The hit box of one drawn chord in view pixels, with the segment start and glyph width needed
     * to map x back to indices.
     */
    private static final class DrawnChord {
        final ChordAt chord; final int segmentStart; final float left; final float top; final float right; final float bottom; final float charWidth;
        DrawnChord(ChordAt chord, int segmentStart, float left, float top, float right, float bottom, float charWidth) {
            this.chord = chord; this.segmentStart = segmentStart; this.left = left; this.top = top; this.right = right; this.bottom = bottom; this.charWidth = charWidth;
        }
    }

    /**
     * Returns the chords from the JSON, minus any that an override moved away, plus the chords
     * that overrides placed on this line. Override target positions are used as they are, without
     * anchor resolution. A line can be both source and target, in which case the chord disappears
     * at from and reappears at to.
     */
    private ArrayList<ChordAt> chordsForLine(String lyrics, JSONObject line) throws JSONException {
        ArrayList<ChordAt> chords = new ArrayList<>();
        JSONArray rawChords = line.optJSONArray("chords");
        if (rawChords != null) for (int i = 0; i < rawChords.length(); i++) {
            JSONObject chord = rawChords.getJSONObject(i);
            String symbol = chord.getString("chord");
            int oldPosition = resolvePosition(lyrics, chord);
            boolean removed = false;
            for (LocalOverride override : localOverrides) {
                // The match uses the freshly resolved index, so an override applies only while
                // resolvePosition still gives the from value recorded at drag time.
                if (override.source == line && override.oldChord.equals(symbol) && override.from == oldPosition) {
                    removed = true; break;
                }
            }
            if (!removed) chords.add(new ChordAt(symbol, oldPosition, lyrics, line));
        }
        for (LocalOverride override : localOverrides) if (override.target == line) {
            chords.add(new ChordAt(override.newChord, override.to, lyrics, line));
        }
        return chords;
    }

    /**
     * Extends the wrapped lyrics so that chords placed at or past the end, and labels that run
     * past it, have room. For 10 characters, a capacity of 20 and a 2-glyph chord at 25, the
     * furthest point is 27. The last segment (0,10) becomes (0,20) and then (20,27) is appended.
     */
    private ArrayList<Segment> wrapWithChordTail(String lyrics, float maxWidth, Paint paint,
                                                 ArrayList<ChordAt> chords) {
        ArrayList<Segment> segments = wrap(lyrics, maxWidth, paint);
        float charWidth = Math.max(1f, paint.measureText("М"));
        // capacity is the number of glyphs per line, at least 1.
        int capacity = Math.max(1, (int) Math.floor(maxWidth / charWidth));
        int furthest = lyrics.length();
        for (ChordAt chord : chords) {
            furthest = Math.max(furthest, chord.position + Math.max(1,
                (int) Math.ceil(chordPaint.measureText(chord.chord) / charWidth)));
        }
        if (furthest > lyrics.length()) {
            Segment last = segments.remove(segments.size() - 1);
            int firstEnd = Math.min(furthest, last.start + capacity);
            segments.add(new Segment(last.start, Math.max(last.end, firstEnd)));
            for (int position = firstEnd; position < furthest; ) {
                int end = Math.min(furthest, position + capacity);
                segments.add(new Segment(position, end));
                position = end;
            }
        }
        return segments;
    }

    /**
     * Returns the first segment whose end lies past position, so an index in the gap between two
     * segments goes to the later one. Indices before the first segment go to 0, and those at or
     * past the last end go to the last segment.
     */
    private int segmentFor(int position, ArrayList<Segment> segments) {
        if (position < segments.get(0).start) return 0;
        for (int i = 0; i < segments.size(); i++) {
            if (position < segments.get(i).end) return i;
        }
        return segments.size() - 1;
    }

    /**
     * Draws the uppercased label in a pill capped at maxWidth, plus an optional repeat badge. The
     * badge is clamped to end inside maxWidth, so with a long label it overlaps the pill's right
     * end. The 36 returned here is part of the 54 per section in measureContent.
     */
    private float drawSectionHeader(Canvas canvas, String label, int repeat, float x, float y, float maxWidth) {
        String text = label.toUpperCase(new Locale("ru"));
        headingPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        headingPaint.setTextSize(dp(14));
        float badgeWidth = Math.min(headingPaint.measureText(text) + dp(24), maxWidth);
        headingPaint.setStyle(Paint.Style.FILL);
        headingPaint.setColor(AppTheme.color(Color.rgb(240, 213, 186)));
        canvas.drawRoundRect(x, y - dp(21), x + badgeWidth, y + dp(8), dp(14), dp(14), headingPaint);
        drawText(canvas, text, 14f, x + dp(12), y, AppTheme.color(Color.rgb(111, 73, 52)), true);
        if (repeat > 0) {
            String badge = "×" + repeat;
            headingPaint.setTextSize(dp(14));
            float width = headingPaint.measureText(badge) + dp(20);
            float badgeX = Math.min(x + badgeWidth + dp(8), x + maxWidth - width);
            headingPaint.setColor(AppTheme.color(Color.rgb(217, 130, 85)));
            canvas.drawRoundRect(badgeX, y - dp(21), badgeX + width, y + dp(8), dp(14), dp(14), headingPaint);
            drawText(canvas, badge, 14f, badgeX + dp(10), y, Color.WHITE, true);
        }
        return y + dp(36);
    }

    /**
     * Draws a filled and outlined box whose height is 12 plus 21 per wrapped line, then the text
     * lines. For two lines at density 1, the box is 54 high and the next y is y + 64. FILL is
     * restored after the stroke because later shapes drawn with headingPaint expect it.
     */
    private float drawNote(Canvas canvas, String note, float x, float y, float maxWidth) {
        headingPaint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        headingPaint.setTextSize(dp(13));
        ArrayList<Segment> lines = wrap(note, maxWidth - dp(22), headingPaint);
        float boxHeight = dp(12 + lines.size() * 21);
        headingPaint.setStyle(Paint.Style.FILL);
        headingPaint.setColor(AppTheme.color(Color.rgb(255, 248, 237)));
        canvas.drawRoundRect(x, y - dp(4), x + maxWidth, y + boxHeight, dp(12), dp(12), headingPaint);
        headingPaint.setStyle(Paint.Style.STROKE);
        headingPaint.setStrokeWidth(dp(1));
        headingPaint.setColor(AppTheme.color(Color.rgb(223, 196, 170)));
        canvas.drawRoundRect(x, y - dp(4), x + maxWidth, y + boxHeight, dp(12), dp(12), headingPaint);
        headingPaint.setStyle(Paint.Style.FILL);
        float textY = y + dp(16);
        for (Segment line : lines) {
            drawText(canvas, note.substring(line.start, line.end), 13f, x + dp(11), textY,
                AppTheme.color(Color.rgb(128, 101, 84)), false);
            textY += dp(21);
        }
        return y + boxHeight + dp(10);
    }

    /**
     * Assigns lanes greedily, left to right. A chord takes the first lane it can start in at least
     * gap past that lane's right edge. If no lane fits and fewer than two exist, it opens a new
     * lane. Otherwise it is pushed right in whichever of the two lanes ends sooner. With glyph
     * width 10 and gap 7, "Am" at 0 (width 20) takes lane 0; "G" at 2 wants x=20 < 27 and opens
     * lane 1; "C" at 3 wants 30 ≥ 27 and returns to lane 0.
     */
    private ArrayList<PlacedChord> placeChords(Segment seg, ArrayList<Segment> segments, int segIndex,
                                               ArrayList<ChordAt> chords) {
        ArrayList<ChordAt> assigned = new ArrayList<>();
        for (ChordAt chord : chords) if (segmentFor(chord.position, segments) == segIndex) assigned.add(chord);
        // The sort is by position and stable, so chords at the same index keep their list order.
        Collections.sort(assigned, (a, b) -> Integer.compare(a.position, b.position));
        ArrayList<Float> laneRight = new ArrayList<>();
        ArrayList<PlacedChord> placed = new ArrayList<>();
        float charWidth = textPaint.measureText("М"), gap = dp(7f);
        for (ChordAt chord : assigned) {
            float desiredStart = (chord.position - seg.start) * charWidth;
            int lane = -1;
            for (int i = 0; i < laneRight.size(); i++) {
                if (desiredStart >= laneRight.get(i) + gap) { lane = i; break; }
            }
            float displayStart;
            if (lane < 0 && laneRight.size() < 2) {
                lane = laneRight.size();
                laneRight.add(0f);
                displayStart = desiredStart;
            } else if (lane < 0) {
                lane = laneRight.get(0) <= laneRight.get(1) ? 0 : 1;
                displayStart = Math.max(desiredStart, laneRight.get(lane) + gap);
            } else {
                displayStart = desiredStart;
            }
            laneRight.set(lane, displayStart + chordPaint.measureText(chord.chord));
            placed.add(new PlacedChord(chord, lane, displayStart));
        }
        // With two lanes, reverse them so the first-filled lane sits closest to the lyrics.
        if (laneRight.size() < 2) return placed;
        ArrayList<PlacedChord> rendered = new ArrayList<>();
        for (PlacedChord chord : placed) {
            // With two lanes this maps lane 0 to 1 and 1 to 0, which is consistent with drawChords
            // drawing higher lane numbers lower down.
            rendered.add(new PlacedChord(chord.chord, laneRight.size() - 1 - chord.lane, chord.displayStart));
        }
        return rendered;
    }

    /**
     * Returns at least 1 even with no chords, so every segment keeps one chord row.
     */
    private int laneCount(ArrayList<PlacedChord> placed) {
        int count = 1;
        for (PlacedChord chord : placed) count = Math.max(count, chord.lane + 1);
        return count;
    }

    /**
     * A chord counts as dragged when its line object is the drag source, its symbol matches and it
     * sits at the original index. While its target is its own line, it is drawn at dragPosition
     * with a highlight; once it targets another line, it is skipped here and drawDraggedOnTarget
     * draws it. Hit boxes and markers are recorded for every chord drawn.
     */
    private void drawChords(Canvas canvas, Segment seg, ArrayList<PlacedChord> placed, float x, float y) {
        float charWidth = textPaint.measureText("М");
        for (PlacedChord chord : placed) {
            boolean dragged = draggingChord && chord.chord.row == dragSourceRow
                && chord.chord.chord.equals(dragChord)
                && chord.chord.position == dragOriginalPosition;
            if (dragged && dragTargetRow != dragSourceRow) continue;
            // The dragged chord's x ignores lane pushes and uses whole glyph steps from the
            // segment start.
            float drawX = x + (dragged ? (dragPosition - seg.start) * charWidth : chord.displayStart);
            float drawY = y + dp(18 + chord.lane * 30);
            float width = chordPaint.measureText(chord.chord.chord);
            if (dragged) {
                selectionPaint.setColor(AppTheme.color(Color.rgb(240, 196, 139)));
                canvas.drawRoundRect(drawX - dp(4), drawY - dp(19), drawX + width + dp(4),
                    drawY + dp(5), dp(5), dp(5), selectionPaint);
            }
            canvas.drawText(chord.chord.chord, drawX, drawY, chordPaint);
            // The hit box spans 22dp above the baseline to 8dp below it.
            drawnChords.add(new DrawnChord(chord.chord, seg.start, drawX, drawY - dp(22),
                drawX + width, drawY + dp(8), charWidth));
            // The marker y is the top of the chord's lane row, not its baseline.
            markers.add(new Marker(chord.chord.chord, (int) (y + dp(chord.lane * 30))));
        }
    }

    /**
     * Tints the whole target segment, draws a caret at dragPosition and the highlighted chord
     * above it. Nothing is drawn when the target index is -1, which happens when startChordDrag
     * found no segment containing the chord, for example a chord in a tail past the text.
     */
    private void drawDraggedOnTarget(Canvas canvas) {
        if (!draggingChord || dragTargetLineIndex < 0 || dragTargetLineIndex >= drawnLines.size()) return;
        DrawnLine line = drawnLines.get(dragTargetLineIndex);
        float x = line.x + (dragPosition - line.start) * line.charWidth;
        float y = line.top - dp(5);
        float width = chordPaint.measureText(dragChord);
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setColor(Color.argb(42, 217, 130, 85));
        canvas.drawRoundRect(line.x - dp(5), line.top - dp(30),
            line.x + (line.end - line.start) * line.charWidth + dp(5), line.bottom + dp(5),
            dp(7), dp(7), selectionPaint);
        selectionPaint.setColor(AppTheme.color(Color.rgb(217, 130, 85)));
        canvas.drawRect(x - dp(1), y - dp(25), x + dp(1), line.bottom, selectionPaint);
        selectionPaint.setColor(AppTheme.color(Color.rgb(240, 196, 139)));
        canvas.drawRoundRect(x - dp(4), y - dp(19), x + width + dp(4), y + dp(5), dp(5), dp(5), selectionPaint);
        canvas.drawText(dragChord, x, y, chordPaint);
    }

    /**
     * Plain text without chords: sections are separated by a blank line, each with its label and a
     * colon, its note, bar rows as barsText and non-empty lyric lines. On a JSON error, the text
     * built so far is returned.
     */
    String selectableText() {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray sections = song.getJSONArray("sections");
            for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
                JSONObject section = sections.getJSONObject(sectionIndex);
                if (text.length() > 0) text.append("\n\n");
                text.append(section.optString("label", UiText.get("Песня"))).append(':');
                String note = section.optString("note", "");
                if (!note.isEmpty()) text.append("\n").append(note);
                JSONArray lines = section.optJSONArray("lines");
                if (lines == null) continue;
                for (int lineIndex = 0; lineIndex < lines.length(); lineIndex++) {
                    JSONObject line = lines.getJSONObject(lineIndex);
                    String value = "bars".equals(line.optString("type"))
                        ? barsText(line) : line.optString("text", "");
                    if (!value.isEmpty()) text.append("\n").append(value);
                }
            }
        } catch (Exception exc) {
            Diagnostics.error("Preparing selectable song text", exc);
        }
        return text.toString();
    }

    /**
     * Counts 3 seconds per section, 7 per non-empty lyric line and 2 per bar cell (at least 4 per
     * bar line), multiplies by the repeat count with a minimum of 1, and clamps the total to
     * 75–480 s. For example, a section with repeat 2, four lyric lines and a three-cell bar line
     * gives (3 + 28 + 6) * 2 = 74 s, which clamps up to 75 000 ms.
     */
    long estimatedDurationMs() {
        int seconds = 0;
        try {
            JSONArray sections = song.getJSONArray("sections");
            for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
                JSONObject section = sections.getJSONObject(sectionIndex);
                int repeats = Math.max(1, section.optInt("repeat", 1));
                int sectionSeconds = 3;
                JSONArray lines = section.optJSONArray("lines");
                if (lines != null) {
                    for (int lineIndex = 0; lineIndex < lines.length(); lineIndex++) {
                        JSONObject line = lines.getJSONObject(lineIndex);
                        if ("bars".equals(line.optString("type"))) {
                            JSONArray cells = line.optJSONArray("cells");
                            sectionSeconds += Math.max(4, cells == null ? 4 : cells.length() * 2);
                        } else if (!line.optString("text", "").isEmpty()) {
                            sectionSeconds += 7;
                        }
                    }
                }
                seconds += sectionSeconds * repeats;
            }
        } catch (Exception exc) {
            Diagnostics.error("Estimating song duration", exc);
        }
        return Math.max(75_000, Math.min(480_000, seconds * 1_000L));
    }

    /**
     * Returns the first marker in draw order below afterY with that chord name, or -1 when none
     * exists, including before the first draw.
     */
    int nextMarkerY(String chord, int afterY) {
        for (Marker marker : markers) {
            if (marker.y > afterY && marker.chord.equals(chord)) return marker.y;
        }
        return -1;
    }

    /**
     * Returns a copy, so a caller can keep iterating while the next onDraw clears the list.
     */
    ArrayList<Marker> markerSnapshot() { return new ArrayList<>(markers); }

    /**
     * Takes the first drawn segment whose vertical band contains the touch, maps x to a character
     * by glyph width and clamps it into the segment. It then widens the selection to the
     * surrounding non-whitespace run within the segment. For "hello world" with the touch 7.3
     * glyphs in, the pointer is 7 and the run is 6–11, "world".
     */
    private void selectAt(float touchX, float touchY) {
        for (int index = 0; index < drawnLines.size(); index++) {
            DrawnLine line = drawnLines.get(index);
            if (touchY < line.top || touchY > line.bottom) continue;
            int pointer = line.start + (int) Math.floor((touchX - line.x) / Math.max(1f, line.charWidth));
            pointer = Math.max(line.start, Math.min(line.end - 1, pointer));
            // An empty line has a (0,0) segment, so the pointer 0 fails here and nothing is
            // selected.
            if (pointer < 0 || pointer >= line.text.length()) return;
            int start = pointer, end = pointer + 1;
            while (start > line.start && !Character.isWhitespace(line.text.charAt(start - 1))) start--;
            while (end < line.end && !Character.isWhitespace(line.text.charAt(end))) end++;
            selectedLine = index;
            selectedStart = start;
            selectedEnd = end;
            invalidate();
            // Stops ancestors from taking over the touch stream while the selection is active.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Ends the earlier selection's mode before opening a new one.
            if (selectionMode != null) selectionMode.finish();
            selectionMode = startActionMode(new ActionMode.Callback() {
                @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.add(UiText.get("Предложение")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.add(UiText.get("Снять"));
                    return true;
                }
                // Returning false means the menu stays as created.
                @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
                @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Items have no ids, so the click is matched by title; the substring uses
                    // selectedStart and selectedEnd as they are when the item is clicked.
                    if (UiText.get("Предложение").contentEquals(item.getTitle())
                        && selectionAction != null) {
                        selectionAction.submit(line.text.substring(selectedStart, selectedEnd));
                    }
                    mode.finish(); return true;
                }
                // Releases the interception lock; selectedLine is not reset, so the highlight
                // stays after the mode closes.
                @Override public void onDestroyActionMode(ActionMode mode) {
                    selectionMode = null;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            });
            return;
        }
    }

    /**
     * Hit-tests the drawn chords with 8dp slop, and the first hit in draw order wins. The drag
     * starts with source and target both set to the chord's own line and index. Both line indices
     * come from the drawn segment that holds the chord, whose start is clamped to the text like
     * the chord's segment start, so a chord at or past the end of the text has one too.
     */
    private boolean startChordDrag(float touchX, float touchY) {
        for (DrawnChord chord : drawnChords) {
            if (touchX >= chord.left - dp(8) && touchX <= chord.right + dp(8)
                && touchY >= chord.top - dp(8) && touchY <= chord.bottom + dp(8)) {
                draggingChord = true;
                dragLine = dragTargetLine = chord.chord.line;
                dragSourceRow = dragTargetRow = chord.chord.row;
                dragChord = chord.chord.chord;
                dragOriginalPosition = chord.chord.position;
                dragPosition = chord.chord.position;
                dragSegmentStart = chord.segmentStart;
                // Recovers the x of the segment's character 0 from the chord's left edge and its
                // glyph offset.
                dragLeft = chord.left - (chord.chord.position - chord.segmentStart) * chord.charWidth;
                dragCharWidth = chord.charWidth;
                dragTargetLineIndex = -1;
                dragSourceLineIndex = -1;
                for (int index = 0; index < drawnLines.size(); index++) {
                    DrawnLine line = drawnLines.get(index);
                    if (line.row == chord.chord.row && line.start == Math.min(chord.segmentStart, line.text.length())) {
                        dragTargetLineIndex = index;
                        dragSourceLineIndex = index;
                        break;
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * The detector sees every event first, so long presses are still detected. While dragging,
     * MOVE picks the nearest drawn segment within three of the source index and snaps to the
     * nearest glyph boundary; the end of the text is allowed. UP submits the proposal, and CANCEL
     * only ends the drag.
     */
    @Override public boolean onTouchEvent(android.view.MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        if (draggingChord && event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
            int bestLine = dragTargetLineIndex;
            float bestDistance = Float.MAX_VALUE;
            int first = Math.max(0, dragSourceLineIndex - 3);
            int last = Math.min(drawnLines.size() - 1, dragSourceLineIndex + 3);
            for (int index = first; index <= last; index++) {
                DrawnLine candidate = drawnLines.get(index);
                float distance;
                // Each band is extended 28dp above the segment top to cover its chord row, and the
                // distance is zero inside it. With top 200, bottom 231 and the finger at 160, the
                // distance is 172 − 160 = 12. Ties keep the earlier index because the comparison
                // is strict.
                if (event.getY() < candidate.top - dp(28)) distance = candidate.top - dp(28) - event.getY();
                else if (event.getY() > candidate.bottom) distance = event.getY() - candidate.bottom;
                else distance = 0f;
                if (distance < bestDistance) { bestDistance = distance; bestLine = index; }
            }
            if (bestLine >= 0) {
                DrawnLine line = drawnLines.get(bestLine);
                dragTargetLineIndex = bestLine;
                dragTargetLine = line.text;
                dragTargetRow = line.row;
                dragSegmentStart = line.start;
                dragLeft = line.x;
                dragCharWidth = line.charWidth;
                // Rounding snaps to the nearest boundary; a finger 3.6 glyphs right of x gives
                // start + 4, clamped to the segment range.
                dragPosition = Math.max(line.start, Math.min(line.end,
                    line.start + Math.round((event.getX() - line.x) / Math.max(1f, line.charWidth))));
            }
            invalidate();
            return true;
        }
        if (draggingChord && (event.getAction() == android.view.MotionEvent.ACTION_UP
            || event.getAction() == android.view.MotionEvent.ACTION_CANCEL)) {
            boolean submit = event.getAction() == android.view.MotionEvent.ACTION_UP;
            // The drag is cleared before the callback, so the chord redraws at its original place
            // until applyProposal records an override.
            draggingChord = false;
            invalidate();
            getParent().requestDisallowInterceptTouchEvent(false);
            // The same symbol is sent as both old and new chord; only the line and the index
            // change.
            if (submit && chordEditAction != null) chordEditAction.submit(
                new ChordProposalClient.Proposal(songId, dragLine, dragTargetLine, dragChord,
                    dragChord, dragOriginalPosition, dragPosition));
            return true;
        }
        // Releases the interception lock when any gesture without a drag ends.
        if (event.getAction() == android.view.MotionEvent.ACTION_UP
            || event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Falls back to default View handling when the detector did not consume the event.
        return handled || super.onTouchEvent(event);
    }

    /**
     * Maps the proposal's line texts to JSON line objects, using the first drawn segment with
     * equal text. The current drag rows take precedence when the drag texts match, which settles
     * repeated lyric lines. The proposal is dropped if either line cannot be found. An earlier
     * override with the same source, chord and from index is replaced. A relayout is then
     * requested, because chord tails and lane counts can change the height.
     */
    void applyProposal(ChordProposalClient.Proposal proposal) {
        JSONObject source = null, target = null;
        for (DrawnLine line : drawnLines) {
            if (source == null && line.text.equals(proposal.line)) source = line.row;
            if (target == null && line.text.equals(proposal.targetLine)) target = line.row;
        }
        if (dragSourceRow != null && dragLine.equals(proposal.line)) source = dragSourceRow;
        if (dragTargetRow != null && dragTargetLine.equals(proposal.targetLine)) target = dragTargetRow;
        if (source == null || target == null) return;
        JSONObject origin = source; String originChord = proposal.oldChord; int originFrom = proposal.from;
        // Iterates backwards so that removing an item does not skip the next one. A chord that an
        // earlier override placed is moved on from that override's origin, so it shows once.
        for (int index = localOverrides.size() - 1; index >= 0; index--) {
            LocalOverride existing = localOverrides.get(index);
            if (existing.target == source && existing.newChord.equals(proposal.oldChord) && existing.to == proposal.from) {
                origin = existing.source; originChord = existing.oldChord; originFrom = existing.from; localOverrides.remove(index);
            } else if (existing.source == source && existing.oldChord.equals(proposal.oldChord)
                && existing.from == proposal.from) localOverrides.remove(index);
        }
        localOverrides.add(new LocalOverride(origin, target, originChord,
            proposal.newChord, originFrom, proposal.to));
        requestLayout();
        invalidate();
    }

    /**
     * Stores a chord name and the top y of its lane row in view pixels, as recorded by drawChords.
     */
    static final class Marker {
        final String chord; final int y;
        Marker(String chord, int y) { this.chord = chord; this.y = y; }
    }
}
