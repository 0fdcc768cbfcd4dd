/*
 * Draws a fixed icon in two layers. The first is a rounded tile that fills the whole view. The
 * second is a 24 by 17 dp rounded rectangle centred on the tile, with a V-shaped stroke from its
 * top corners to just below the centre and two short strokes rising from its bottom corners. All
 * sizes scale with a density read once, and every color passes through AppTheme.color.
 */
package kz.evvelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class SuggestionIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path flap = new Path();
    /**
     * Field initializers run after the View constructor, so resources are already available here.
     * The field is final and is never re-read if display metrics change later.
     */
    private final float density = getResources().getDisplayMetrics().density;

    SuggestionIconView(Context context) {
        super(context);
        // Clickable and focusable, so an attached click listener and keyboard focus can reach this
        // view.
        setClickable(true);
        setFocusable(true);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppTheme.color(Color.rgb(240, 213, 186)));
        RectF background = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(background, 14 * density, 14 * density, paint);
        // The box is centred on the view. At density 2 it spans 48 by 34 px, for example left = cx
        // - 24.
        box.set(
                cx - 24 * density / 2,
                cy - 17 * density / 2,
                cx + 24 * density / 2,
                cy + 17 * density / 2
        );
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.8f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(AppTheme.color(Color.rgb(111, 73, 52)));
        canvas.drawRoundRect(box, 3.2f * density, 3.2f * density, paint);
        // The path is reused on every draw, so it must be cleared before new segments are added.
        flap.reset();
        flap.moveTo(box.left + 2 * density, box.top + 3 * density);
        flap.lineTo(cx, cy + 1.5f * density);
        flap.lineTo(box.right - 2 * density, box.top + 3 * density);
        canvas.drawPath(flap, paint);
        paint.setColor(AppTheme.color(Color.rgb(185, 96, 59)));
        paint.setStrokeWidth(2.5f * density);
        canvas.drawLine(box.left + 3 * density, box.bottom - 3 * density,
                box.left + 8 * density, cy + density, paint);
        canvas.drawLine(box.right - 3 * density, box.bottom - 3 * density,
                box.right - 8 * density, cy + density, paint);
    }

    /**
     * Always reports the click as handled, whether or not a listener ran.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
