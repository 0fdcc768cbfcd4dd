/*
 * Draws a guitar chord box on a rounded card, with the chord name, a six-string by five-fret grid,
 * muted and open markers, numbered finger dots and an optional barre bar. All geometry uses fixed
 * dp offsets scaled by screen density through px, and strings run left to right in the order of
 * the frets array. A single Paint is reused for every element, so each step sets its style, color
 * and size before drawing.
 */
package kz.evvelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class ChordDiagramView extends View {
  private final String name;
  private final int[] frets;
  private final int barreFret;
  private final int barreFrom;
  private final int barreTo;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float density;

  ChordDiagramView(Context context, String name, int[] frets, int barreFret, int barreFrom, int barreTo) {
    super(context);
    this.name = name;
    this.frets = frets;
    this.barreFret = barreFret;
    this.barreFrom = barreFrom;
    this.barreTo = barreTo;
    density = getResources().getDisplayMetrics().density;
    // A software layer lets the shadow set on the card shape render, which hardware acceleration
    // does not support for shapes on older platform levels.
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  ChordDiagramView(Context context, String name, int[] frets) {
    this(context, name, frets, 0, 0, 0);
  }

  private float px(float dp) {
    return dp * density;
  }

  private void text(Canvas canvas, String value, float dp, float x, float y, int color, Paint.Align align, boolean bold) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    paint.setTextSize(px(dp));
    paint.setTextAlign(align);
    paint.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
    canvas.drawText(value, x, y, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth();
    float height = getHeight();
    paint.setColor(AppTheme.color(Color.rgb(255, 248, 237)));
    paint.setShadowLayer(px(4), 0, px(2), 0x22000000);
    canvas.drawRoundRect(px(4), px(4), width - px(4), height - px(4), px(18), px(18), paint);
    // Cleared right after the card so the grid, dots and text carry no shadow.
    paint.clearShadowLayer();

    int max = 0;
    int min = Integer.MAX_VALUE;
    // min and max come only from fretted strings; muted (-1) and open (0) entries are ignored.
    for (int fret : frets) {
      if (fret > 0) {
        max = Math.max(max, fret);
        min = Math.min(min, fret);
      }
    }
    // Shapes within the first five frets are drawn from the nut.
    if (max <= 5) min = 1;

    text(canvas, name, 25, width / 2f, px(34), AppTheme.color(Color.rgb(61, 41, 31)), Paint.Align.CENTER, true);

    float left = px(29);
    float right = width - px(29);
    float top = px(72);
    float bottom = px(184);
    float horizontal = (right - left) / 5f;
    float vertical = (bottom - top) / 5f;
    // A shape higher on the neck, such as {-1, 6, 8, 8, 8, 6}, starts the grid at fret 6 and
    // prints 6 beside the first row.
    if (min > 1) {
      text(canvas, String.valueOf(min), 11, left - px(11), top + vertical * .68f,
          AppTheme.color(Color.rgb(128, 101, 84)), Paint.Align.CENTER, true);
    }

    // text leaves the paint in fill style, so stroke is set again before the grid lines.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(px(1.2f));
    paint.setColor(AppTheme.color(Color.rgb(91, 69, 55)));
    for (int i = 0; i < 6; i++) {
      float x = left + horizontal * i;
      canvas.drawLine(x, top, x, bottom, paint);
    }
    for (int i = 0; i <= 5; i++) {
      paint.setStrokeWidth(px(i == 0 ? 3 : 1.2f));
      float y = top + vertical * i;
      canvas.drawLine(left, y, right, y, paint);
    }

    if (barreFret > 0) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(AppTheme.color(Color.rgb(217, 130, 85)));
      // Rows are counted from min: with min 6, barre fret 6 sits in the middle of row 0, at top +
      // vertical * 0.5.
      float y = top + vertical * (barreFret - min + .5f);
      // barreFrom and barreTo are string indices, so the bar runs from one string line to the
      // other, with 5 dp of overhang at each end.
      canvas.drawRoundRect(
          left + horizontal * barreFrom - px(5), y - px(5),
          left + horizontal * barreTo + px(5), y + px(5), px(5), px(5), paint);
    }

    for (int i = 0; i < 6; i++) {
      float x = left + horizontal * i;
      // frets must hold at least six entries, one for each string line.
      int fret = frets[i];
      if (fret < 0) {
        text(canvas, "×", 15, x, top - px(10), AppTheme.color(Color.rgb(128, 101, 84)),
            Paint.Align.CENTER, true);
      } else if (fret == 0) {
        text(canvas, "○", 15, x, top - px(10), AppTheme.color(Color.rgb(128, 101, 84)),
            Paint.Align.CENTER, true);
      } else if (!(barreFret == fret && i >= barreFrom && i <= barreTo)) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppTheme.color(Color.rgb(217, 130, 85)));
        float y = top + vertical * (fret - min + .5f);
        canvas.drawCircle(x, y, px(6), paint);
        // A baseline 3 dp below the dot's center roughly centers the 8 dp digit inside the dot.
        text(canvas, String.valueOf(fret), 8, x, y + px(3), Color.WHITE, Paint.Align.CENTER, true);
      }
    }
  }
}
