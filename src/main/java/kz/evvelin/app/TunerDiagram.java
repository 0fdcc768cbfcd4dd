/*
 * Builds a front-view headstock picture for one tuning and keeps its geometry for both drawing and
 * tapping. The constructor splits the tuners between a left and a right column, gives each peg its
 * own slot above the nut, and sizes the picture from the taller column. hit maps a tap on a note
 * label back to a string index, position turns that index into text naming the side and rank, and
 * draw paints through the Ink interface. When the tuning has a short fifth string, it is index 0
 * and is handled as a side peg on the neck in every method.
 */
package kz.evvelin.app;

/**
 * Instrument-specific headstock model with its geometry and hit-testing.
 */
final class TunerDiagram {
    /**
     * Arrangement modes for the requested argument. Any value other than LEFT or RIGHT lays the
     * pegs out as SPLIT, both in the constructor and in arrangementName.
     */
    static final int SPLIT = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;

    static final int INK = 0xFF3D291F;
    static final int MUTED = 0xFF806554;
    static final int PAPER = 0xFFFFF8ED;
    static final int WOOD = 0xFFAE7448;
    static final int EDGE = 0xFFD6AA73;
    static final int DARK = 0xFF533722;
    /**
     * SELECTED marks the chosen peg and HEARD marks the detected string. READY overrides both when
     * the heard string is a strong match.
     */
    static final int SELECTED = 0xFFB05F32;
    static final int HEARD = 0xFF416F89;
    static final int READY = 0xFF357B4E;

    final Tuning tuning;
    final int arrangement;
    final Peg[] pegs;
    /**
     * All three are fixed in the constructor. height leaves room below bottom for the caption,
     * which is drawn at bottom + 27.
     */
    final float nutY;
    final float bottom;
    final float height;

    TunerDiagram(Tuning tuning, int requested) {
        this.tuning = tuning;
        this.arrangement = requested;
        int count = tuning.notes.length;
        // Example: a 6-string SPLIT gives main 6, leftOwn 3, rightOwn 3, nutY 214, bottom 326,
        // height 366. With 7 strings the odd extra goes left, 4 against 3.
        int shortOwn = tuning.shortFifth() ? 1 : 0;
        int main = count - shortOwn;
        int leftOwn = requested == LEFT
                ? main
                : requested == RIGHT ? 0 : (main + 1) / 2;
        int rightOwn = main - leftOwn;
        // Math.max keeps at least one row when a column count is zero, for example when there are
        // no strings at all.
        int visualRows = Math.max(1, Math.max(leftOwn, rightOwn));
        nutY = 82f + visualRows * 44f;
        bottom = nutY + 112f;
        height = bottom + 40f;
        pegs = new Peg[count];
        for (int i = 0; i < count; i++) {
            // Strings spread evenly over 40 px from x 160 to 200, and a single string is centred
            // at 180. For 4 strings: 160, 173.3, 186.7, 200.
            float stringX = 160f + (count <= 1 ? 20f : i * 40f / (count - 1));
            if (shortOwn == 1 && i == 0) {
                // The short fifth string gets a side peg on the neck, below the nut.
                pegs[i] = new Peg(i, true, nutY + 66f, stringX);
                continue;
            }
            // own is the index with the short fifth left out. The left column is filled first.
            int own = i - shortOwn;
            boolean left = own < leftOwn;
            int row = left ? own : own - leftOwn;
            int total = left ? leftOwn : rightOwn;
            // Row 0 gets the largest y, which is nearest the nut. Left strings climb away from the
            // nut in index order, while the right column is reversed. Example for 6 SPLIT: strings
            // 3, 4, 5 get visual rows 2, 1, 0.
            int visualRow = left ? row : total - 1 - row;
            // Each tuner gets its own 44 px slot above the nut.
            pegs[i] = new Peg(i, left, nutY - 38 - visualRow * 44, stringX);
        }
    }

    static int defaultArrangement(Tuning tuning) {
        // Bass, domra and balalaika default to all tuners on the left.
        return tuning.family == Tuning.Family.BASS
                || tuning.family == Tuning.Family.DOMRA
                || tuning.family == Tuning.Family.BALALAIKA
                ? LEFT : SPLIT;
    }

    /**
     * Labels the given mode rather than this.arrangement, so it can name options that are not
     * current. The split counts match the constructor: own/2 equals own minus (own+1)/2.
     */
    String arrangementName(int mode) {
        int own = tuning.notes.length - (tuning.shortFifth() ? 1 : 0);
        if (mode == LEFT) {
            return UiText.get("Все слева");
        }
        if (mode == RIGHT) {
            return UiText.get("Все справа");
        }
        return (own + 1) / 2 + UiText.get(" слева + ") + (own / 2) + UiText.get(" справа");
    }

    /**
     * Only label boxes are tested, not peg posts. Pegs are checked in index order, so where boxes
     * touch, the lower index wins. Returns -1 when nothing is hit.
     */
    int hit(float x, float y) {
        for (Peg peg : pegs) {
            if (peg.contains(x, y)) {
                return peg.index;
            }
        }
        return -1;
    }

    /**
     * index must be within pegs, or the array access throws. rankFromNut is one plus the number of
     * same-side pegs with a larger y, so rank 1 is nearest the nut. Example: with three left pegs,
     * the middle one has one peg below it and gets rank 2. A lone peg on its side has rank 1 equal
     * to ownCount, and the first branch wins.
     */
    String position(int index) {
        Peg selected = pegs[index];
        if (tuning.shortFifth() && index == 0) {
            return UiText.get("боковой колок на грифе");
        }
        int ownCount = 0;
        int rankFromNut = 1;
        for (Peg peg : pegs) {
            if (tuning.shortFifth() && peg.index == 0) {
                continue;
            }
            if (peg.left != selected.left) {
                continue;
            }
            ownCount++;
            if (peg.y > selected.y) {
                rankFromNut++;
            }
        }
        String side = UiText.get(selected.left ? "слева" : "справа");
        String rank;
        if (rankFromNut == 1) {
            rank = UiText.get("ближайший к грифу");
        } else if (rankFromNut == ownCount) {
            rank = UiText.get("верхний колок");
        } else {
            rank = rankFromNut + UiText.get("-й от грифа");
        }
        return side + ", " + rank;
    }

    /**
     * A chromatic tuning draws a keyboard and returns. Otherwise the order sets the overlap: wood,
     * thin strings, the heard string, the selected string, the nut, then pegs over the strings.
     * Out-of-range indices such as -1 skip their highlight.
     */
    void draw(Ink ink, int selected, int heardIndex, boolean strongMatch) {
        ink.text(tuning.displayTitle(), 180, 14, 13, INK, true);
        if (tuning.chromatic) {
            // Seven white keys sit 30 px apart. Black keys are offset 19 px into each key, and the
            // absent positions 2 and 6 leave the usual gaps.
            for (int i = 0; i < 7; i++) {
                ink.box(75 + i * 30, 80, 28, 105, 5, PAPER, EDGE, 1);
            }
            int[] black = new int[]{0, 1, 3, 4, 5};
            for (int key : black) {
                ink.box(94 + key * 30, 80, 18, 65, 3, DARK, 0, 0);
            }
            ink.text(UiText.get("Любая отдельная нота"), 180, 226, 16, INK, true);
            ink.text(UiText.get("Для колков выберите инструмент"), 180, 251, 13, MUTED, false);
            return;
        }
        drawWood(ink);
        for (Peg peg : pegs) {
            drawString(ink, peg, 0xFFDFC9A0, 1.3f);
        }
        // The heard string is skipped when it is also selected, so the selected colour and width
        // are not overdrawn.
        if (heardIndex >= 0 && heardIndex < pegs.length && heardIndex != selected) {
            drawString(ink, pegs[heardIndex], strongMatch ? READY : HEARD, 3.5f);
        }
        if (selected >= 0 && selected < pegs.length) {
            drawString(ink, pegs[selected],
                    heardIndex == selected && strongMatch ? READY : SELECTED, 4f);
        }
        ink.box(153, nutY - 3f, 54, 7, 2, PAPER, EDGE, 1);
        for (Peg peg : pegs) {
            boolean active = peg.index == selected;
            boolean heard = peg.index == heardIndex;
            // Colour priority is a strong heard match, then selected, then heard, then plain INK.
            int colour = heard && strongMatch ? READY
                    : active ? SELECTED : heard ? HEARD : INK;
            // Each tuner shaft runs from the post outward to a plate beyond it, at 112 on the left
            // or 248 on the right.
            float plateX = peg.left ? 112f : 248f;
            ink.line(peg.x, peg.y, plateX, peg.y, colour, 3);
            ink.box(plateX - 7, peg.y - 10, 14, 20, 5,
                    active || heard ? colour : EDGE, DARK, 1);
            ink.oval(peg.x - 7, peg.y - 7, 14, 14,
                    active || heard ? colour : PAPER, DARK, 1.5f);
            ink.oval(peg.x - 2, peg.y - 2, 4, 4, DARK, 0, 0);
            ink.box(peg.labelX - 46, peg.y - 17, 92, 34, 10,
                    active || heard ? colour : PAPER,
                    active || heard ? colour : EDGE, active ? 2 : 1);
            ink.text(tuning.note(peg.index), peg.labelX, peg.y + 7, 20,
                    active || heard ? PAPER : INK, true);
        }
        ink.text(UiText.get("Вид спереди · гриф внизу"), 180, bottom + 27, 12, MUTED, false);
    }

    /**
     * The string rises straight from bottom to the nut, or for the short fifth to just below its
     * peg, then angles to the peg post.
     */
    private void drawString(Ink ink, Peg peg, int colour, float width) {
        ink.line(peg.stringX, bottom, peg.stringX,
                tuning.shortFifth() && peg.index == 0 ? peg.y + 8 : nutY, colour, width);
        ink.line(peg.stringX, tuning.shortFifth() && peg.index == 0 ? peg.y + 8 : nutY,
                peg.x, peg.y, colour, width);
    }

    /**
     * Each family's body polygon is a list of x,y pairs with fixed tops and lower corners at nutY.
     * This lets the head stretch with the number of peg rows. The neck rectangle spans x 152 to
     * 208, covering the 160–200 string span, and fret lines are 22 px apart.
     */
    private void drawWood(Ink ink) {
        ink.box(152, nutY - 4, 56, 116, 7, DARK, EDGE, 2);
        if (tuning.family != Tuning.Family.BOWED) {
            for (int i = 1; i < 5; i++) {
                ink.line(154, nutY + i * 22f, 206, nutY + i * 22f, 0xFF96775A, 1);
            }
        }
        float[] body;
        switch (tuning.family) {
            case BOWED:
                body = new float[]{147, 68, 155, 45, 205, 45, 213, 68, 208, nutY, 152, nutY};
                break;
            case BALALAIKA:
                body = new float[]{139, 40, 216, 62, 207, nutY, 153, nutY};
                break;
            case DOMBRA:
                body = new float[]{156, 34, 204, 34, 216, 65, 205, nutY, 155, nutY, 144, 65};
                break;
            case MANDOLIN:
                body = new float[]{151, 46, 164, 28, 180, 43, 196, 28, 209, 46, 218, 70,
                        207, nutY, 153, nutY, 142, 70};
                break;
            case BASS:
                body = new float[]{145, 45, 164, 30, 213, 38, 229, 62, 213, 100, 207,
                        nutY, 153, nutY, 139, 74};
                break;
            case UKULELE:
                body = new float[]{151, 42, 209, 42, 222, 60, 207, nutY, 153, nutY, 138, 60};
                break;
            case DOMRA:
                body = new float[]{148, 43, 178, 30, 205, 43, 222, 74, 207, nutY, 153,
                        nutY, 138, 74};
                break;
            case BANJO:
                body = new float[]{151, 35, 170, 47, 180, 30, 190, 47, 209, 35, 225, 65,
                        213, nutY - 35, 207, nutY, 153, nutY, 147, nutY - 35, 135, 65};
                break;
            default:
                body = new float[]{145, 44, 163, 34, 180, 42, 197, 34, 215, 44, 225, 67,
                        207, nutY, 153, nutY, 135, 67};
                break;
        }
        ink.polygon(body, WOOD, DARK, 2);
        ink.line(165, 74, 163, nutY - 12, 0xFFBD8B59, 1);
        ink.line(193, 74, 197, nutY - 12, 0xFFBD8B59, 1);
        if (tuning.family == Tuning.Family.BOWED) {
            ink.box(162, 70, 36, nutY - 87, 10, DARK, EDGE, 1);
            ink.oval(156, 23, 48, 42, WOOD, DARK, 2);
            ink.oval(164, 29, 32, 29, EDGE, DARK, 1.5f);
            ink.oval(173, 34, 14, 16, WOOD, DARK, 1.5f);
        }
        float neck = bottom - 7;
        if (tuning.family == Tuning.Family.BALALAIKA) {
            float bodyY = neck + 9;
            ink.polygon(new float[]{180, neck - 30, 125, bodyY, 235, bodyY}, 0, DARK, 2);
        } else if (tuning.family == Tuning.Family.DOMRA || tuning.family == Tuning.Family.BANJO) {
            ink.oval(148, neck - 22, 64, 38, 0, DARK, 2);
        } else if (tuning.family == Tuning.Family.DOMBRA) {
            float by = neck - 12;
            float bottomBowl = neck + 8;
            ink.polygon(new float[]{180, neck - 33, 159, by, 148, bottomBowl,
                    212, bottomBowl, 201, by}, 0, DARK, 2);
        }
    }

    /** Platform drawing boundary. */
    interface Ink {
        void box(float x, float y, float width, float height, float radius,
                 int fill, int stroke, float strokeWidth);

        void oval(float x, float y, float width, float height, int fill,
                  int stroke, float strokeWidth);

        void line(float x1, float y1, float x2, float y2, int colour, float width);

        void polygon(float[] points, int fill, int stroke, float strokeWidth);

        void text(String value, float x, float y, float size, int colour, boolean bold);
    }

    static final class Peg {
        final int index;
        final boolean left;
        final float x;
        final float y;
        final float stringX;
        final float labelX;

        Peg(int index, boolean left, float y, float stringX) {
            this.index = index;
            this.left = left;
            this.y = y;
            this.stringX = stringX;
            // The post x and label centre depend only on the side. Each label sits 84 px outside
            // its post.
            this.x = left ? 146 : 214;
            this.labelX = left ? 62 : 298;
        }

        boolean contains(float hitX, float hitY) {
            // The hit box is 92 px wide, matching the drawn label width. Its 44 px height exceeds
            // the 34 px label and equals the row spacing, so vertically adjacent boxes meet.
            return Math.abs(hitX - labelX) <= 46 && Math.abs(hitY - y) <= 22;
        }
    }
}
