/*
 * Builds a chord-practice screen in code. From top to bottom it has a header with a back arrow and
 * title, a progress line, a rounded card holding the chord name, a diagram area and a status line,
 * then a "next chord" line and a hint. Callers load each chord with showChord, which also resets
 * the card, then update the status with showListening, showSuccess or showUnavailable. The card
 * background is one shared GradientDrawable that these methods recolor. Only showChord restores
 * the title to brown and the card to its resting colors.
 */
package kz.evvelin.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TrainerView extends LinearLayout {
    private final TextView progress;
    private final TextView title;
    private final FrameLayout diagramHolder;
    private final TextView status;
    private final TextView next;
    /**
     * Shared background of the card. In the constructor a local variable also named card holds the
     * layout, so this.card always means this drawable.
     */
    private final GradientDrawable card = new GradientDrawable();
    private final int brown = AppTheme.color(Color.rgb(61, 41, 31));
    private final int muted = AppTheme.color(Color.rgb(128, 101, 84));
    private final int green = AppTheme.color(Color.rgb(62, 142, 87));

    TrainerView(Context context, Runnable back) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(AppTheme.color(Color.rgb(246, 232, 207)));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(toPx(8), 0, toPx(16), 0);
        header.setBackgroundColor(AppTheme.color(Color.rgb(255, 248, 237)));
        TextView close = text("‹", 42, AppTheme.color(Color.rgb(217, 130, 85)));
        // The back arrow only runs the supplied callback; what happens next is up to the caller.
        close.setOnClickListener(v -> back.run());
        header.addView(close, new LayoutParams(toPx(52), toPx(64)));
        TextView heading = text(UiText.get("Тренажёр"), 22, brown);
        heading.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Width 0 with weight 1 lets the heading take all the header width left after the 52 dp
        // arrow.
        header.addView(heading, new LayoutParams(0, toPx(64), 1));
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(64)));

        progress = text("", 14, muted);
        progress.setGravity(Gravity.CENTER);
        addView(progress, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(48)));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(toPx(22), toPx(22), toPx(22), toPx(22));
        this.card.setColor(AppTheme.color(Color.rgb(255, 248, 237)));
        this.card.setCornerRadius(toPx(28));
        this.card.setStroke(toPx(2), AppTheme.color(Color.rgb(223, 196, 170)));
        card.setBackground(this.card);
        title = text("Am", 36, brown);
        title.setGravity(Gravity.CENTER);
        card.addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(52)));
        diagramHolder = new FrameLayout(context);
        // Height 0 with weight 1 makes the diagram area fill whatever card height the fixed title
        // and status rows leave.
        card.addView(diagramHolder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        status = text(UiText.get("Сыграйте аккорд"), 18, muted);
        status.setGravity(Gravity.CENTER);
        card.addView(status, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(52)));
        // The same weight rule at the outer level lets the card grow to fill the screen between
        // the fixed-height rows.
        LayoutParams cardParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        cardParams.setMargins(toPx(18), 0, toPx(18), toPx(14));
        addView(card, cardParams);

        next = text(UiText.get("Дальше: Dm"), 16, muted);
        next.setGravity(Gravity.CENTER);
        addView(next, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(48)));
        TextView hint = text(UiText.get("Держите аккорд чисто несколько мгновений"), 14, muted);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(toPx(16), 0, toPx(16), toPx(12));
        addView(hint, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(58)));
    }

    void showChord(String name, String next, int position, int total, boolean music) {
        title.setText(name);
        title.setTextColor(brown);
        // The old diagram is removed first, so a chord with no known shape leaves the area empty
        // rather than showing the previous diagram.
        diagramHolder.removeAllViews();
        ChordShapes.Shape shape = ChordShapes.find(name);
        if (shape != null) {
            // A positive barre value selects the constructor that also takes the barre and its
            // from/to range; otherwise only the fret list is passed.
            ChordDiagramView diagram = shape.barre > 0
                    ? new ChordDiagramView(getContext(), name, shape.frets,
                    shape.barre, shape.from, shape.to)
                    : new ChordDiagramView(getContext(), name, shape.frets);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(toPx(190),
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            diagramHolder.addView(diagram, params);
        }
        status.setText(UiText.get("Сыграйте аккорд"));
        status.setTextColor(muted);
        card.setColor(AppTheme.color(Color.rgb(255, 248, 237)));
        card.setStroke(toPx(2), AppTheme.color(Color.rgb(223, 196, 170)));
        // In music mode position is ignored and only total is shown. Otherwise position 3 and
        // total 10 produce "Освоено 3 из 10".
        progress.setText(music
                ? UiText.get("Музыкальная практика · освоено ") + total + UiText.get(" аккордов")
                : UiText.get("Освоено ") + position + UiText.get(" из ") + total);
        this.next.setText(UiText.get("Дальше: ") + next);
        invalidate();
    }

    void showListening(String heard) {
        // Null or empty input shows the waiting text. The status color is left unchanged, so it
        // stays white after showSuccess or red after showUnavailable until showChord runs.
        status.setText(heard == null || heard.isEmpty()
                ? UiText.get("Слушаю…")
                : UiText.get("Слышу: ") + heard);
    }

    void showSuccess() {
        // Title and status turn white so they stay readable on the green fill.
        title.setTextColor(Color.WHITE);
        status.setText(UiText.get("Получилось! ✓"));
        status.setTextColor(Color.WHITE);
        card.setColor(green);
        card.setStroke(toPx(2), green);
        invalidate();
    }

    /**
     * Only the status line changes; the card, title and progress keep their current state.
     */
    void showUnavailable() {
        status.setText(UiText.get("Нужен доступ к микрофону"));
        status.setTextColor(AppTheme.color(Color.rgb(185, 70, 59)));
    }

    private TextView text(String text, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Rounds dp times density, so 52 dp at density 2.75 gives 143 px.
     */
    private int toPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
