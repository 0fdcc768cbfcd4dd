/*
 * Looks up a fixed fingering for a chord name and returns it as a Shape that ChordDiagramView can
 * draw. Matching is by exact, case-sensitive name, and any unlisted name, such as "Bb" or "am",
 * yields null, so callers must handle a missing shape.
 */
package kz.evvelin.app;

final class ChordShapes {
  static final class Shape {
    final int[] frets;
    /**
     * The fret the barre lies on; 0 means no barre.
     */
    final int barre;
    /**
     * from and to are inclusive string indices into frets, 0 being the low E string; "F" uses 0 to
     * 5 to cover all six strings.
     */
    final int from;
    final int to;

    Shape(int[] frets) {
      this(frets, 0, 0, 0);
    }

    Shape(int[] frets, int barre, int from, int to) {
      this.frets = frets;
      this.barre = barre;
      this.from = from;
      this.to = to;
    }
  }

  private ChordShapes() {
  }

  // Frets per string from low E to high E; -1 is muted, 0 is open.
  static Shape find(String chord) {
    // Switching on a null name throws NullPointerException, so chord must not be null. Each case
    // builds a new array, so callers never share one.
    switch (chord) {
      case "C": return new Shape(new int[]{-1, 3, 2, 0, 1, 0});
      case "Am": return new Shape(new int[]{-1, 0, 2, 2, 1, 0});
      case "G": return new Shape(new int[]{3, 2, 0, 0, 0, 3});
      case "Em": return new Shape(new int[]{0, 2, 2, 0, 0, 0});
      case "D": return new Shape(new int[]{-1, -1, 0, 2, 3, 2});
      case "A": return new Shape(new int[]{-1, 0, 2, 2, 2, 0});
      case "B": return new Shape(new int[]{-1, 2, 4, 4, 4, 2}, 2, 1, 5);
      case "Dm": return new Shape(new int[]{-1, -1, 0, 2, 3, 1});
      case "E": return new Shape(new int[]{0, 2, 2, 1, 0, 0});
      case "F": return new Shape(new int[]{1, 3, 3, 2, 1, 1}, 1, 0, 5);
      case "Fm": return new Shape(new int[]{1, 3, 3, 1, 1, 1}, 1, 0, 5);
      case "G7": return new Shape(new int[]{3, 2, 0, 0, 0, 1});
      // A shape past the fifth fret, like C# at frets 4 to 6, makes ChordDiagramView start its
      // grid at the lowest fretted fret and label it.
      case "C#": return new Shape(new int[]{-1, 4, 6, 6, 6, 4}, 4, 1, 5);
      case "D#": return new Shape(new int[]{-1, 6, 8, 8, 8, 6}, 6, 1, 5);
      case "F#": return new Shape(new int[]{2, 4, 4, 3, 2, 2}, 2, 0, 5);
      case "G#m": return new Shape(new int[]{4, 6, 6, 4, 4, 4}, 4, 0, 5);
      case "F#m": return new Shape(new int[]{2, 4, 4, 2, 2, 2}, 2, 0, 5);
      case "Bm": return new Shape(new int[]{-1, 2, 4, 4, 3, 2}, 2, 1, 5);
      case "A#": return new Shape(new int[]{-1, 1, 3, 3, 3, 1}, 1, 1, 5);
      case "Cm": return new Shape(new int[]{-1, 3, 5, 5, 4, 3}, 3, 1, 5);
      case "Gm": return new Shape(new int[]{3, 5, 5, 3, 3, 3}, 3, 0, 5);
      case "D#m": return new Shape(new int[]{-1, 6, 8, 8, 7, 6}, 6, 1, 5);
      case "A7": return new Shape(new int[]{-1, 0, 2, 0, 2, 0});
      case "E7": return new Shape(new int[]{0, 2, 0, 1, 0, 0});
      case "B7": return new Shape(new int[]{-1, 2, 1, 2, 0, 2});
      case "D7": return new Shape(new int[]{-1, -1, 0, 2, 1, 2});
      case "Am7": return new Shape(new int[]{-1, 0, 2, 0, 1, 0});
      case "Em7": return new Shape(new int[]{0, 2, 0, 0, 0, 0});
      case "Am7+": return new Shape(new int[]{-1, 0, 2, 1, 1, 0});
      case "G6": return new Shape(new int[]{3, 2, 0, 0, 0, 0});
      case "Csus2": return new Shape(new int[]{-1, 3, 0, 0, 1, 3});
      case "Esus2": return new Shape(new int[]{0, 2, 4, 4, 0, 0});
      // A partial barre: fret 1 across strings 3 to 5 only.
      case "Dm7": return new Shape(new int[]{-1, -1, 0, 2, 1, 1}, 1, 3, 5);
      default: return null;
    }
  }
}
