/*
 * Draws the app's small line icons on a View, one picture per Kind. Every shape is laid out on a
 * fixed 40 by 40 grid, which is scaled to the view's smaller side and centred, so the icons keep
 * their proportions in any box. Colours come from AppTheme at draw time, so the icons follow
 * whichever theme is installed. The view is marked as unimportant for accessibility, so screen
 * readers skip it.
 */
package kz.evvelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class AppIcon extends View {
    enum Kind { SONG, TUNER, TRAINER, BOOKS, CHORDS, SUN, MOON, INFO }

    /**
     * Chosen once in the constructor; onDraw picks its picture by this value.
     */
    private final Kind kind;
    /**
     * Reused across draws, so onDraw resets its colour, style and stroke each time rather than
     * keeping what a FILL case set before.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    AppIcon(Context context, Kind kind) {
        super(context);
        this.kind = kind;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One grid unit per pixel at 40px; for a 120x80 view, scale is 80/40 = 2, so the picture
        // is 80x80.
        float scale = Math.min(getWidth(), getHeight()) / 40f;
        canvas.save();
        // Centres the scaled grid: with the 120x80 example, the shift is (120 - 80) / 2 = 20
        // horizontally and 0 vertically.
        canvas.translate((getWidth() - 40f * scale) / 2f, (getHeight() - 40f * scale) / 2f);
        canvas.scale(scale, scale);
        // Stroke settings are restored here because the TUNER, CHORDS and INFO cases switch the
        // shared paint to FILL, and CHORDS also switches it to the accent colour.
        paint.setColor(AppTheme.ink());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case SONG:
                canvas.drawRoundRect(9f, 5f, 31f, 35f, 3f, 3f, paint);
                canvas.drawLine(14f, 14f, 26f, 14f, paint);
                canvas.drawLine(14f, 21f, 26f, 21f, paint);
                canvas.drawLine(14f, 28f, 22f, 28f, paint);
                break;
            case TUNER:
                // An open 140 degree arc starting at 200 degrees, with no centre wedge because
                // useCenter is false.
                canvas.drawArc(5f, 7f, 35f, 37f, 200f, 140f, false, paint);
                canvas.drawLine(20f, 23f, 28f, 12f, paint);
                canvas.drawLine(10f, 15f, 12f, 18f, paint);
                canvas.drawLine(20f, 9f, 20f, 13f, paint);
                // Only the hub is filled; the lines above were already stroked.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(20f, 23f, 3f, paint);
                break;
            case TRAINER:
                canvas.drawCircle(20f, 20f, 15f, paint);
                canvas.drawLine(11f, 20f, 18f, 27f, paint);
                canvas.drawLine(18f, 27f, 29f, 12f, paint);
                break;
            case BOOKS:
                canvas.drawRoundRect(5f, 10f, 13f, 34f, 2f, 2f, paint);
                canvas.drawRoundRect(16f, 6f, 24f, 34f, 2f, 2f, paint);
                // The third book is tilted by 12 degrees around (30, 33); save and restore keep
                // that rotation off the two lines after it.
                canvas.save();
                canvas.rotate(-12f, 30f, 33f);
                canvas.drawRoundRect(28f, 10f, 35f, 34f, 2f, 2f, paint);
                canvas.restore();
                canvas.drawLine(8f, 16f, 10f, 16f, paint);
                canvas.drawLine(19f, 12f, 21f, 12f, paint);
                break;
            case CHORDS:
                canvas.drawRoundRect(7f, 5f, 33f, 35f, 3f, 3f, paint);
                // Four vertical strings at x = 12, 17, 22 and 27.
                for (int i = 0; i < 4; i++) {
                    float x = 12f + i * 5f;
                    canvas.drawLine(x, 8f, x, 32f, paint);
                }
                // Three frets at y = 13, 20 and 27.
                for (int i = 0; i < 3; i++) {
                    float y = 13f + i * 7f;
                    canvas.drawLine(8f, y, 32f, y, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                // The finger dots are the only part drawn in the accent colour rather than ink.
                paint.setColor(AppTheme.accent());
                canvas.drawCircle(12f, 17f, 2.8f, paint);
                canvas.drawCircle(22f, 24f, 2.8f, paint);
                break;
            case SUN:
                canvas.drawCircle(20f, 20f, 7f, paint);
                for (int i = 0; i < 8; i++) {
                    // Eight rays, 45 degrees apart, each running from radius 12 to radius 16
                    // around the centre at (20, 20).
                    double angle = Math.PI * i / 4d;
                    canvas.drawLine(20f + (float) Math.cos(angle) * 12f, 20f + (float) Math.sin(angle) * 12f,
                            20f + (float) Math.cos(angle) * 16f, 20f + (float) Math.sin(angle) * 16f, paint);
                }
                break;
            case MOON:
                // Three cubic curves start and end at (25, 5), so the crescent outline closes on
                // itself.
                Path moon = new Path();
                moon.moveTo(25f, 5f);
                moon.cubicTo(5f, 2f, 1f, 31f, 21f, 35f);
                moon.cubicTo(29f, 36f, 34f, 31f, 35f, 25f);
                moon.cubicTo(19f, 29f, 14f, 14f, 25f, 5f);
                canvas.drawPath(moon, paint);
                break;
            case INFO:
                canvas.drawCircle(20f, 20f, 15f, paint);
                canvas.drawLine(20f, 18f, 20f, 28f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(20f, 12f, 1.5f, paint);
                break;
        }
        // Undoes the translate and scale from the top of the method.
        canvas.restore();
    }
}
