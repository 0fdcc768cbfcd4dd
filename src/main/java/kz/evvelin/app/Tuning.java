/*
 * Defines every tuning the tuner offers as an entry of the ALL table. Each entry pairs ordered
 * note names with pitches computed once in the constructor from MIDI numbers, in equal temperament
 * with A4 at 440 Hz. An empty note list marks chromatic mode, whose 88 pitches run from MIDI 21 to
 * 108. The numbering and description helpers read the same ordered notes, so the order of names in
 * ALL fixes both each index's pitch and its displayed string number.
 */
package kz.evvelin.app;

/**
 * The instrument families and tunings offered by the tuner.
 *
 * <p>A tuning without notes is the chromatic mode, which covers all 88 piano keys.
 */
final class Tuning {

    enum Family {
        CHROMATIC, GUITAR, BASS, UKULELE, BOWED, BANJO,
        BALALAIKA, DOMRA, DOMBRA, MANDOLIN
    }

    final Family family;
    final String title;
    /**
     * Names are a letter A–G, an optional accidental, then one octave digit, kept in the order
     * given.
     */
    final String[] notes;
    final double[] frequencies;
    /** True when no notes are given; then every note from A0 to C8 is offered. */
    final boolean chromatic;

    Tuning(Family family, String title, String... notes) {
        this.family = family;
        this.title = title;
        this.notes = notes;
        chromatic = notes.length == 0;
        // Chromatic tunings get 88 entries, index i standing for MIDI 21 + i, so index 0 is A0 and
        // index 87 is C8; otherwise there is one frequency per listed note.
        frequencies = new double[chromatic ? 88 : notes.length];
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = hz(chromatic ? 21 + i : midi(notes[i]));
        }
    }

    String displayTitle() {
        return UiText.get(title);
    }

    static double hz(int midi) {
        // A4 is MIDI 69 at 440 Hz; MIDI 40 gives 440 × 2^(-29/12) ≈ 82.41 Hz.
        return 440.0 * Math.pow(2, (midi - 69) / 12.0);
    }

    /**
     * Reads the first character as the letter, the second as an accidental only when the name has
     * three characters, and the last as the octave: "E2" is (2 + 1) × 12 + 4 = 40, and "Eb2" is 40
     * − 1 = 39; any second character other than '#' lowers by one.
     */
    static int midi(String note) {
        int letter = note.charAt(0) - 'A';
        int semitone = new int[]{9, 11, 0, 2, 4, 5, 7}[letter];
        int accidental = note.length() > 2 ? (note.charAt(1) == '#' ? 1 : -1) : 0;
        return (Character.digit(note.charAt(note.length() - 1), 10) + 1) * 12
                + semitone + accidental;
    }

    String note(int index) {
        return chromatic ? noteName(21 + index) : notes[index];
    }

    static String noteName(int midi) {
        String[] names = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        // Inverse of the numbering in midi: 21 gives names[9] and octave 21 / 12 − 1 = 0, so "A0",
        // and 108 gives "C8"; black keys are always named with sharps.
        return names[midi % 12] + (midi / 12 - 1);
    }

    boolean paired() {
        return family == Family.MANDOLIN || (family == Family.GUITAR && notes.length == 12);
    }

    /** Conventional string number; the last listed note is string 1. */
    String stringNumber(int index) {
        if (chromatic) return "";
        if (paired()) {
            // Courses are counted from the end: for twelve notes, index 0 gives (12 − 0 + 1) / 2 =
            // 6 with suffix а, index 1 gives 6б, and index 11 gives 1б.
            int course = (notes.length - index + 1) / 2;
            return String.valueOf(course)
                    + UiText.get(index % 2 == 0 ? "а" : "б");
        }
        // Plain strings count down from the end, so in six-string standard index 0 (E2) is "6" and
        // index 5 (E4) is "1".
        return String.valueOf(notes.length - index);
    }

    /** Accessible description of a string, or of one string within a pair. */
    String stringDescription(int index) {
        if (paired()) {
            return UiText.format("Пара %1$d, струна %2$d · %3$s",
                    (notes.length - index + 1) / 2, index % 2 + 1, note(index));
        }
        return UiText.format("Струна %1$s · %2$s",
                stringNumber(index), note(index));
    }

    /** Five-string banjo, whose short fifth string is listed first. */
    boolean shortFifth() {
        return family == Family.BANJO && notes.length == 5;
    }

    /** Whether another string of this tuning has the same pitch. */
    boolean duplicateNote(int index) {
        if (chromatic) return false;
        for (int other = 0; other < frequencies.length; other++) {
            // Pitches are compared within 0.001 Hz rather than by name, so unison pairs such as
            // the balalaika's two E4 strings count as duplicates, while octave pairs like E2 and
            // E3 do not.
            if (other != index && Math.abs(frequencies[other] - frequencies[index]) < 0.001) {
                return true;
            }
        }
        return false;
    }

    static final Tuning[] ALL = {
            new Tuning(Family.CHROMATIC, "Хроматический · любой инструмент"),
            new Tuning(Family.GUITAR, "Гитара · стандарт", "E2", "A2", "D3", "G3", "B3", "E4"),
            new Tuning(Family.GUITAR, "Гитара · Drop D", "D2", "A2", "D3", "G3", "B3", "E4"),
            new Tuning(Family.GUITAR, "Гитара · DADGAD", "D2", "A2", "D3", "G3", "A3", "D4"),
            new Tuning(Family.GUITAR, "Гитара · Open G", "D2", "G2", "D3", "G3", "B3", "D4"),
            new Tuning(Family.GUITAR, "Гитара · Open D", "D2", "A2", "D3", "F#3", "A3", "D4"),
            new Tuning(Family.GUITAR, "Гитара · на полтона ниже",
                    "Eb2", "Ab2", "Db3", "Gb3", "Bb3", "Eb4"),
            new Tuning(Family.GUITAR, "Гитара · 7 струн", "B1", "E2", "A2", "D3", "G3", "B3", "E4"),
            new Tuning(Family.GUITAR, "Гитара · 8 струн", "F#1", "B1", "E2", "A2", "D3", "G3", "B3", "E4"),
            new Tuning(Family.GUITAR, "Гитара · русская 7 струн",
                    "D2", "G2", "B2", "D3", "G3", "B3", "D4"),
            // Twelve strings listed as six pairs.
            new Tuning(Family.GUITAR, "Гитара · 12 струн (пары)",
                    "E2", "E3", "A2", "A3", "D3", "D4", "G3", "G4", "B3", "B3", "E4", "E4"),
            new Tuning(Family.BASS, "Бас · 4 струны", "E1", "A1", "D2", "G2"),
            new Tuning(Family.BASS, "Бас · 5 струн", "B0", "E1", "A1", "D2", "G2"),
            new Tuning(Family.BASS, "Бас · 6 струн", "B0", "E1", "A1", "D2", "G2", "C3"),
            new Tuning(Family.UKULELE, "Укулеле · сопрано / концерт / тенор", "G4", "C4", "E4", "A4"),
            new Tuning(Family.UKULELE, "Укулеле · Low G", "G3", "C4", "E4", "A4"),
            new Tuning(Family.UKULELE, "Укулеле · баритон", "D3", "G3", "B3", "E4"),
            new Tuning(Family.BOWED, "Скрипка", "G3", "D4", "A4", "E5"),
            new Tuning(Family.BOWED, "Альт", "C3", "G3", "D4", "A4"),
            new Tuning(Family.BOWED, "Виолончель", "C2", "G2", "D3", "A3"),
            new Tuning(Family.BOWED, "Контрабас", "E1", "A1", "D2", "G2"),
            new Tuning(Family.BANJO, "Банджо · 5 струн Open G", "G4", "D3", "G3", "B3", "D4"),
            new Tuning(Family.BANJO, "Банджо · тенор", "C3", "G3", "D4", "A4"),
            new Tuning(Family.BALALAIKA, "Балалайка · прима", "E4", "E4", "A4"),
            new Tuning(Family.DOMRA, "Домра · 3 струны", "E4", "A4", "D5"),
            new Tuning(Family.DOMRA, "Домра · 4 струны", "G3", "D4", "A4", "E5"),
            new Tuning(Family.DOMBRA, "Домбра · D–G", "D3", "G3"),
            // Pairs of strings tuned in unison.
            new Tuning(Family.MANDOLIN, "Мандолина · парные струны",
                    "G3", "G3", "D4", "D4", "A4", "A4", "E5", "E5"),
            new Tuning(Family.MANDOLIN, "Мандола · парные струны",
                    "C3", "C3", "G3", "G3", "D4", "D4", "A4", "A4")
    };
}
