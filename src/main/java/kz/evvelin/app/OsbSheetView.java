/*
 * Renders a song as a monospace chord sheet in which every character takes one fixed-width cell.
 * onMeasure sets the font metrics, wraps each row of the song to the number of cells that fit the
 * width, caches the resulting runs and adds up their heights. onDraw walks the same cached runs,
 * drawing chord names on lanes above each text line. Because the run list is shared state, drawing
 * depends on an earlier measure pass, and setTextSize asks for both again.
 */
package kz.evvelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;

final class OsbSheetView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OsbBook.Song song;
    private final ArrayList<OsbLayout.Run> runs = new ArrayList<>();

    /**
     * Text size in scaled pixels; metrics multiplies it by scaledDensity, so the sheet follows the
     * user's font scale.
     */
    private float size = 20f;
    private float cell;
    private float line;
    private float pad;
    private int measuredWidth;

    OsbSheetView(Context context, OsbBook.Song song) {
        super(context);
        this.song = song;
        setBackgroundColor(AppTheme.color(Color.rgb(255, 248, 237)));
        setContentDescription(song.title + ". " + song.searchable);
    }

    void setTextSize(float value) {
        size = value;
        requestLayout();
        invalidate();
    }

    /**
     * Called from both onMeasure and onDraw so that cell, line and pad always match the current
     * size. cell is the advance of one glyph, so column n starts at pad + n * cell. line is the
     * font spacing plus 30%.
     */
    private void metrics() {
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        cell = paint.measureText("М");
        line = paint.getFontSpacing() * 1.30f;
        pad = 12f * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        metrics();
        measuredWidth = MeasureSpec.getSize(widthSpec);
        // Number of character columns between the two paddings, never fewer than 8. For example, a
        // width of 1080 px with pad 36 and cell 30 gives (1080 - 72) / 30 = 33 columns.
        int width = Math.max(8, (int) ((measuredWidth - pad * 2f) / cell));
        runs.clear();
        float height = pad * 2f;
        for (OsbBook.Row row : song.rows) {
            for (OsbLayout.Run run : OsbLayout.wrap(row, width)) {
                runs.add(run);
                // Each run takes its chord lanes, one text line and a gap of 0.35 line. onDraw
                // advances y by the same amount, which keeps the measured height in step with what
                // is drawn.
                height += (run.lanes + 1.35f) * line;
            }
        }
        setMeasuredDimension(measuredWidth, (int) Math.ceil(height));
    }

    /**
     * Draws one code point per cell rather than the whole string, so a chord placed at a column
     * lines up with the lyric character at that column.
     */
    private void grid(Canvas canvas, String text, float x, float y) {
        for (int cp : OsbLayout.codePoints(text)) {
            canvas.drawText(new String(Character.toChars(cp)), x, y, paint);
            x += cell;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        metrics();
        // First baseline: ascent is negative, so subtracting it puts the top of the first glyph at
        // pad.
        float y = pad - paint.ascent();
        for (OsbLayout.Run run : runs) {
            // used is the widest column the run touches, counting both its text and any chord name
            // that extends past the text.
            int used = OsbLayout.codePoints(run.text).length;
            for (OsbLayout.Placed placed : run.chords) {
                used = Math.max(used, placed.column + OsbLayout.codePoints(placed.chord.name).length);
            }
            float available = getWidth() - pad * 2f;
            // For example, with 600 px available, cell 30 and used 25, the scale is 600 / 750 =
            // 0.8; a run that fits keeps scale 1. Math.max(cell, ...) avoids dividing by zero for
            // an empty run.
            float scale = Math.min(1f, available / Math.max(cell, used * cell));
            canvas.save();
            // Runs wider than the view are scaled down instead of clipped.
            canvas.scale(scale, scale, pad, y);
            paint.setColor(AppTheme.color(Color.rgb(185, 96, 59)));
            for (OsbLayout.Placed placed : run.chords) {
                // Chords sit on lanes 0 through lanes-1, and the text is drawn one lane below them
                // at run.lanes.
                grid(canvas, placed.chord.name, pad + placed.column * cell, y + placed.lane * line);
            }
            paint.setColor(AppTheme.color(run.heading ? Color.rgb(150, 66, 37) : Color.rgb(61, 41, 31)));
            grid(canvas, run.text, pad, y + run.lanes * line);
            canvas.restore();
            y += (run.lanes + 1.35f) * line;
        }
    }
}
