/*
 * Estimates the fundamental frequency of a block of 16-bit samples and returns it in Hz, or -1
 * when the block is too short, too quiet, sampled below 8 kHz or has no clear period. It computes
 * a squared difference for each lag and normalises it by its running mean. It then picks a lag by
 * threshold, or by a fallback minimum, and checks multiples of that lag for a much deeper dip.
 * Finally it refines the lag to a fractional value before converting it to Hz.
 */
package kz.evvelin.app;

/** YIN pitch detector with parabolic interpolation. */
final class PitchDetector {
    /**
     * THRESHOLD is the normalised difference below which a lag counts as periodic. MIN_RMS is
     * measured against full scale as computed by rms.
     */
    private static final double THRESHOLD = 0.20;
    private static final double MIN_RMS = 0.002;

    static double detect(short[] samples, int count, int sampleRate) {
        return detect(samples, count, sampleRate, 65.0, 700.0);
    }

    static double detect(short[] samples, int count, int sampleRate, double lowHz, double highHz) {
        if (samples == null || count < 1024 || count > samples.length || sampleRate < 8000) {
            return -1.0;
        }
        if (rms(samples, count) < MIN_RMS) return -1.0;

        // Only every second sample pair is summed, which halves the work. Every lag uses the same
        // stride, so the values stay comparable with each other.
        int step = 2;
        // Lags are periods in samples. At 44100 Hz, 700 Hz gives minTau 63 and 65 Hz gives 678.
        // maxTau is capped at count/2 so that each lag is compared over at least half the block.
        int minTau = (int) (sampleRate / highHz);
        int maxTau = Math.min((int) (sampleRate / lowHz), count / 2);
        double[] difference = new double[maxTau + 1];
        for (int tau = 1; tau <= maxTau; tau++) {
            double sum = 0.0;
            for (int i = 0; i < count - tau; i += step) {
                double delta = samples[i] - samples[i + tau];
                sum += delta * delta;
            }
            difference[tau] = sum;
        }

        double[] cumulative = new double[maxTau + 1];
        cumulative[0] = 1.0;
        double runningSum = 0.0;
        for (int tau = 1; tau <= maxTau; tau++) {
            runningSum += difference[tau];
            // Each value is the difference at tau times tau, divided by the sum up to tau. It
            // stays near 1 for noise and falls toward 0 at a true period. A running sum of zero,
            // as in a silent buffer, yields 1 instead of dividing by zero.
            cumulative[tau] = runningSum == 0.0 ? 1.0 : difference[tau] * tau / runningSum;
        }

        // First lag below the threshold is the YIN rule; otherwise take the lowest
        // value under 0.55.
        int selected = -1;
        // After the first lag under the threshold, the inner loop slides downhill to the bottom of
        // that dip.
        for (int tau = minTau; tau < maxTau; tau++) {
            if (cumulative[tau] < THRESHOLD) {
                selected = tau;
                while (selected + 1 <= maxTau && cumulative[selected + 1] < cumulative[selected]) {
                    selected++;
                }
                break;
            }
        }
        if (selected < 0) {
            double lowest = 0.55;
            for (int tau = minTau; tau <= maxTau; tau++) {
                if (cumulative[tau] < lowest) {
                    lowest = cumulative[tau];
                    selected = tau;
                }
            }
        }
        if (selected < 0) return -1.0;

        // Parabolic estimate of how far the true minimum lies below the selected value.
        double curvature = selected > 1 && selected < maxTau
                ? cumulative[selected - 1] + cumulative[selected + 1] - cumulative[selected] * 2.0
                : 0.0;
        double dip = curvature > 0.0
                ? Math.pow(cumulative[selected + 1] - cumulative[selected - 1], 2) / (8.0 * curvature)
                : 0.0;
        // Unless the minimum is already close to zero, look at 1.5x, 2x and 3x the
        // selected lag and move to a clearly deeper local minimum there.
        if (cumulative[selected] - dip > 0.005) {
            int best = selected;
            for (double multiple : new double[]{1.5, 2.0, 3.0}) {
                // For example, with selected at 100, the windows are 150±7, 200±8 and 300±11. The
                // loop stops at the first window that would pass maxTau, since every later window
                // lies further out.
                int center = (int) Math.round(selected * multiple);
                int radius = (int) Math.ceil(multiple * 3.0) + 2;
                if (center + radius > maxTau) break;
                int localBest = center - radius;
                for (int tau = localBest + 1; tau <= center + radius; tau++) {
                    if (cumulative[tau] < cumulative[localBest]) localBest = tau;
                }
                // A harmonic only wins if it is below 0.06 and below a fifth of the current best.
                // best is updated as the loop goes, so each later multiple must beat the one
                // already chosen.
                boolean sharpHarmonic = cumulative[localBest] < 0.06
                        && cumulative[localBest] < cumulative[best] * 0.20;
                if (sharpHarmonic) {
                    best = localBest;
                }
            }
            selected = best;
        }

        double refined = selected;
        // Fits a parabola through the three neighbouring values and moves to its vertex. For
        // example, left 0.3, middle 0.1 and right 0.2 give (0.2 - 0.3) / (2 × (0.2 - 0.5)) ≈
        // +0.167, a shift toward the lower neighbour.
        if (selected > 1 && selected < maxTau) {
            double left = cumulative[selected - 1];
            double middle = cumulative[selected];
            double right = cumulative[selected + 1];
            double denominator = 2.0 * (2.0 * middle - left - right);
            if (Math.abs(denominator) > 1.0e-12) {
                refined += (right - left) / denominator;
            }
        }
        return sampleRate / refined;
    }

    /**
     * Root mean square divided by 32768, so a full-scale signal comes out near 1.0. A count of
     * zero or less returns 0.
     */
    static double rms(short[] samples, int count) {
        if (count <= 0) return 0.0;
        double sum = 0.0;
        for (int i = 0; i < count; i++) sum += (double) samples[i] * samples[i];
        return Math.sqrt(sum / count) / 32768.0;
    }
}
