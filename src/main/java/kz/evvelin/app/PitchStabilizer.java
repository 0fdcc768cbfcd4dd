/*
 * Turns a stream of raw pitch estimates into steady tuner readings against a fixed set of target
 * frequencies. Each add call finds the nearest target in cents and changes the locked string only
 * after the new one wins several frames in a row. It also holds back isolated outliers, then
 * reports the median of the last seven accepted offsets along with a tuned flag that uses
 * hysteresis. All state lives in the instance, and reset drops the lock and the history before a
 * new session.
 */
package kz.evvelin.app;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Locks onto the nearest target string, ignores brief jumps and smooths the
 * reading with a median of recent frames.
 */
final class PitchStabilizer {
    /**
     * Hysteresis: tuned is set after 5 consecutive medians within ±7 cents and cleared beyond ±10;
     * a median between 7 and 10 keeps the current state.
     */
    private static final double IN_TUNE_CENTS = 7.0;
    private static final double OUT_TUNE_CENTS = 10.0;

    static final class Reading {
        final double hz;
        final double cents;
        final int stringIndex;
        final boolean tuned;

        Reading(double hz, double cents, int stringIndex, boolean tuned) {
            this.hz = hz;
            this.cents = cents;
            this.stringIndex = stringIndex;
            this.tuned = tuned;
        }
    }

    private final double[] targets;
    private final ArrayDeque<Double> recentCents = new ArrayDeque<>();
    private int locked = -1;
    private int candidate = -1;
    private int candidateFrames = 0;
    private int centeredFrames = 0;
    private boolean tuned = false;
    private double pendingCents;
    private int pendingFrames = 0;

    PitchStabilizer(double[] targetHz) {
        // Copied, so later changes to the caller's array do not move the targets.
        this.targets = targetHz.clone();
    }

    Reading add(double hz) {
        // Invalid input, including the -1 a detector returns for no pitch, gives null and leaves
        // all state unchanged.
        if (Double.isNaN(hz) || Double.isInfinite(hz) || hz <= 0) return null;
        int best = nearestString(hz);
        if (best != locked) {
            if (candidate == best) candidateFrames++;
            else {
                candidate = best;
                candidateFrames = 1;
            }
            // The first lock needs 2 consecutive frames on the same string; moving away from an
            // existing lock needs 3. Until then the method returns null.
            int required = locked < 0 ? 2 : 3;
            if (candidateFrames < required) return null;
            // Switch to the new string and start over.
            locked = best;
            candidate = -1;
            candidateFrames = 0;
            recentCents.clear();
            centeredFrames = 0;
            tuned = false;
            pendingFrames = 0;
        } else {
            candidate = -1;
            candidateFrames = 0;
        }

        double cents = cents(hz, targets[locked]);
        // Ignore a momentary jump, but accept a sustained retune.
        if (recentCents.size() >= 4 && Math.abs(cents - median(recentCents)) > 32.0) {
            if (pendingFrames > 0 && Math.abs(cents - pendingCents) <= 12.0) pendingFrames++;
            else pendingFrames = 1;
            pendingCents = cents;
            if (pendingFrames < 3) return currentReading();
            recentCents.clear();
            centeredFrames = 0;
            tuned = false;
        }
        // Reached only by an accepted frame, so any pending jump streak is dropped.
        pendingFrames = 0;
        recentCents.addLast(cents);
        while (recentCents.size() > 7) recentCents.removeFirst();
        double stable = median(recentCents);

        // Counts consecutive frames whose median is within 7 cents; any frame outside that range
        // resets the count.
        if (Math.abs(stable) <= IN_TUNE_CENTS) centeredFrames++;
        else centeredFrames = 0;
        if (!tuned && centeredFrames >= 5) tuned = true;
        if (tuned && Math.abs(stable) > OUT_TUNE_CENTS) tuned = false;
        return reading(stable);
    }

    void reset() {
        locked = -1;
        candidate = -1;
        candidateFrames = 0;
        centeredFrames = 0;
        tuned = false;
        pendingFrames = 0;
        recentCents.clear();
    }

    private Reading currentReading() {
        return recentCents.isEmpty() ? null : reading(median(recentCents));
    }

    private Reading reading(double stableCents) {
        // Hz is rebuilt from the smoothed cents rather than the raw input. For example, a 110 Hz
        // target at +12 cents gives 110 × 2^0.01 ≈ 110.76 Hz.
        return new Reading(
                targets[locked] * Math.pow(2.0, stableCents / 1200.0),
                stableCents, locked, tuned);
    }

    /**
     * Compares distances in absolute cents, so closeness is measured as a ratio. On a tie the
     * lower index wins.
     */
    private int nearestString(double hz) {
        int best = 0;
        double bestCents = Double.MAX_VALUE;
        for (int i = 0; i < targets.length; i++) {
            double absolute = Math.abs(cents(hz, targets[i]));
            if (absolute < bestCents) {
                bestCents = absolute;
                best = i;
            }
        }
        return best;
    }

    private static double cents(double hz, double target) {
        return 1200.0 * Math.log(hz / target) / Math.log(2.0);
    }

    /**
     * Sorts a copy so the deque keeps arrival order. An even count averages the two middle values,
     * for example 4, 6, 8 and 10 give 7.
     */
    private static double median(ArrayDeque<Double> values) {
        Double[] copy = values.toArray(new Double[0]);
        Arrays.sort(copy);
        int middle = copy.length / 2;
        return copy.length % 2 == 1 ? copy[middle] : (copy[middle - 1] + copy[middle]) / 2.0;
    }
}
