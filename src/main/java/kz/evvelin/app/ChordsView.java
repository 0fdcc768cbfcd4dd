/*
 * Draws a fixed song screen laid out in a 360-unit-wide design space, and turns taps on its back
 * button or its single song card into the callbacks passed to setActions. onDraw sets the scale
 * and fills both hit rectangles, and onTouchEvent reads them, so a tap can only resolve after a
 * first draw.
 */
package kz.evvelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

final class ChordsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These are hit areas in design units, refilled on every draw. Until then they are empty and
     * match no touch.
     */
    private final RectF back = new RectF(), songCard = new RectF();
    private Runnable backAction, songAction;
    /**
     * Holds the width divided by 360, kept from the last draw so touches can be mapped back into
     * design units. It stays 1 before the first draw.
     */
    private float drawScale = 1f;
    ChordsView(Context context) { super(context); }
    /**
     * Either action may be null, in which case a tap on its area does nothing.
     */
    void setActions(Runnable back, Runnable song) { backAction = back; songAction = song; }

    /**
     * The single paint is shared with the shapes drawn in onDraw, so style, colour, size,
     * alignment and typeface are reset on every call.
     */
    private void text(Canvas c, String value, float size, float x, float y, int color, Paint.Align align, boolean bold) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size);
        paint.setTextAlign(align); paint.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
        c.drawText(value, x, y, paint);
    }
    @Override protected void onDraw(Canvas canvas) {
        // Everything below is in design units: on a 1080-pixel-wide view the scale is 3, so the
        // back area's right edge at 72 lands at 216 pixels.
        drawScale = getWidth() / 360f;
        canvas.save();
        canvas.scale(drawScale, drawScale);
        canvas.drawColor(Color.rgb(246,232,207));
        back.set(14,14,72,76);
        text(canvas,"‹",43,34,58,Color.rgb(217,130,85),Paint.Align.CENTER,false);
        text(canvas,UiText.get("Песни и аккорды"),25,72,54,Color.rgb(61,41,31),Paint.Align.LEFT,true);
        text(canvas,UiText.get("Песни с текстами и аккордами"),15,24,105,Color.rgb(128,101,84),Paint.Align.LEFT,false);
        // These are the same bounds as the rounded card drawn next, so the whole card is tappable.
        songCard.set(18,135,342,263);
        paint.setColor(Color.rgb(255,248,237)); canvas.drawRoundRect(songCard,24,24,paint);
        paint.setColor(Color.rgb(217,130,85)); canvas.drawCircle(60,199,27,paint);
        text(canvas,"1",24,60,207,Color.rgb(61,41,31),Paint.Align.CENTER,true);
        text(canvas,"7Б",14,98,173,Color.rgb(185,96,59),Paint.Align.LEFT,true);
        text(canvas,"Молодые ветра",23,98,204,Color.rgb(61,41,31),Paint.Align.LEFT,true);
        text(canvas,UiText.get("Текст · аккорды · бой"),14,98,231,Color.rgb(128,101,84),Paint.Align.LEFT,false);
        text(canvas,"›",38,321,211,Color.rgb(128,101,84),Paint.Align.CENTER,false);
        text(canvas,UiText.get("В каталоге"),14,24,318,Color.rgb(128,101,84),Paint.Align.LEFT,true);
        text(canvas,UiText.get("212 песен · 92 исполнителя"),22,24,353,Color.rgb(61,41,31),Paint.Align.LEFT,true);
        text(canvas,UiText.get("Каталог песен обновляется"),15,24,382,Color.rgb(128,101,84),Paint.Align.LEFT,false);
        text(canvas,UiText.get("непосредственно с сервера."),15,24,405,Color.rgb(128,101,84),Paint.Align.LEFT,false);
        canvas.restore();
    }
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_UP) performClick();
        if (event.getAction()==MotionEvent.ACTION_UP) {
            // Divides by the scale from the last draw: with scale 3, a release at (90, 180) pixels
            // becomes (30, 60), which is inside the back area.
            float x=event.getX()/drawScale, y=event.getY()/drawScale;
            // The two areas do not overlap, so at most one action runs per release.
            if (back.contains(x,y)) {
                if (backAction != null) backAction.run();
            }
            else if (songCard.contains(x,y)) {
                if (songAction != null) songAction.run();
            }
        }
        // Consumes every event, including ACTION_DOWN, which keeps the rest of the gesture coming
        // to this view.
        return true;
    }
}
