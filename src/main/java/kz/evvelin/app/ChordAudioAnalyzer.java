/*
 * Builds a 12-bin pitch-class profile from a block of 16-bit samples and tests it against chord
 * names. chroma runs goertzel at every semitone of a fixed MIDI range and folds the results into
 * pitch classes. score and hasChordTones parse the root and quality through root and rootLength,
 * then read the root, third and fifth bins. Their thresholds assume a profile from chroma whose
 * bins sum to 1.
 */
package kz.evvelin.app;

final class ChordAudioAnalyzer {
  private ChordAudioAnalyzer() {
  }

  // Pitch-class profile over MIDI notes 40..83, normalized to sum 1.
  static double[] chroma(short[] samples, int count, int sampleRate) {
    double[] chroma = new double[12];
    // Below 512 samples the all-zero profile is returned, which also keeps goertzel's division by
    // count - 1 away from zero.
    if (count < 512) return chroma;
    for (int midi = 40; midi <= 83; midi++) {
      // Equal-tempered pitch: midi 69 gives 440 Hz and lands in bin 69 % 12 = 9, and midi 40 lands
      // in bin 4.
      double freq = 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
      double power = 0;
      // Probe slightly detuned frequencies to tolerate imperfect tuning.
      for (double ratio : new double[]{0.9885, 1.0, 1.0116}) {
        power = Math.max(power, goertzel(samples, count, sampleRate, freq * ratio));
      }
      // Dividing the amplitude by sqrt(freq) lowers the weight of higher octaves before they add
      // into a shared pitch class.
      chroma[midi % 12] += Math.sqrt(power) / Math.sqrt(freq);
    }
    double total = 0;
    for (double value : chroma) total += value;
    if (total > 0) {
      for (int i = 0; i < 12; i++) chroma[i] /= total;
    }
    return chroma;
  }

  // Goertzel power at a single frequency with a Hann window.
  private static double goertzel(short[] samples, int count, int sampleRate, double freq) {
    double coeff = 2.0 * Math.cos(2.0 * Math.PI * freq / sampleRate);
    double q1 = 0;
    double q2 = 0;
    for (int i = 0; i < count; i++) {
      double window = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (count - 1));
      double q0 = samples[i] * window + coeff * q1 - q2;
      q2 = q1;
      q1 = q0;
    }
    return Math.max(0, q1 * q1 + q2 * q2 - coeff * q1 * q2);
  }

  static double score(double[] chroma, String chord) {
    int root = root(chord);
    if (root < 0) return 0;
    String suffix = chord.substring(Math.min(chord.length(), rootLength(chord)));
    // A suffix starting with m but not maj means a minor third: "Am" gives root 9, third 0, fifth
    // 4, and "Bb7" gives root 10, third 2, fifth 5.
    int interval = suffix.startsWith("m") && !suffix.startsWith("maj") ? 3 : 4;
    int third = (root + interval) % 12;
    int fifth = (root + 7) % 12;
    double required = chroma[root] * .43 + chroma[third] * .34 + chroma[fifth] * .23;
    // Any 7 in the name blends in the seventh's bin, ten semitones above the root or eleven after
    // maj, so "Bb7" adds bin 8 and "Cmaj7" bin 11.
    if (chord.contains("7")) required = required * .82 + chroma[(root + (suffix.startsWith("maj") ? 11 : 10)) % 12] * .18;
    double used = 0;
    for (int i = 0; i < 12; i++) {
      if (i != root && i != third && i != fifth) used += chroma[i];
    }
    // Energy outside the triad lowers the result, so higher means a closer match, and an
    // unparsable name scores 0.
    return required - used * .055;
  }

  static boolean hasChordTones(double[] chroma, String chord) {
    int root = root(chord);
    if (root < 0 || chroma == null || chroma.length < 12) return false;
    String suffix = chord.substring(Math.min(chord.length(), rootLength(chord)));
    int interval = suffix.startsWith("m") && !suffix.startsWith("maj") ? 3 : 4;
    int third = (root + interval) % 12;
    int fifth = (root + 7) % 12;
    double strongest = 0;
    for (double value : chroma) strongest = Math.max(strongest, value);
    int present = 0;
    if (chroma[root] > 0.038) present++;
    if (chroma[third] > 0.026) present++;
    if (chroma[fifth] > 0.024) present++;
    double energy = chroma[root] + chroma[third] + chroma[fifth];
    // Passes only when at least two triad tones clear their floors, the triad holds enough energy,
    // and no single bin dominates the profile.
    return present >= 2 && energy > 0.145 && strongest < 0.66;
  }

  private static int rootLength(String chord) {
    return chord.length() > 1 && (chord.charAt(1) == '#' || chord.charAt(1) == 'b') ? 2 : 1;
  }

  private static int root(String chord) {
    if (chord == null || chord.isEmpty()) return -1;
    int value;
    switch (chord.charAt(0)) {
      case 'C':
        value = 0;
        break;
      case 'D':
        value = 2;
        break;
      case 'E':
        value = 4;
        break;
      case 'F':
        value = 5;
        break;
      case 'G':
        value = 7;
        break;
      case 'A':
        value = 9;
        break;
      case 'B':
        value = 11;
        break;
      default:
        return -1;
    }
    if (chord.length() > 1 && chord.charAt(1) == '#') value += 1;
    else if (chord.length() > 1 && chord.charAt(1) == 'b') value -= 1;
    // Adding 12 before the modulo wraps flats below C: "Cb" gives 11, and "B#" gives 0.
    return (value + 12) % 12;
  }
}
