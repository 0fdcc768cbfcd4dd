/*
 * Stands in for the device microphone in tests by giving ShadowAudioRecord a source that computes
 * samples from the tones set by play. tone builds the same signal as a fixed array, for analysing
 * a chord without an AudioRecord.
 */
package kz.evvelin.app;

import org.robolectric.shadows.ShadowAudioRecord;

/** Feeds the shadow microphone a steady sum of sines, paced roughly like a real one. */
final class Microphone {
    /**
     * Read on the recording thread and set by the test thread; a later play changes what a running
     * source sends.
     */
    private static volatile double[] tones = new double[0];

    private Microphone() {}

    static void play(double... hz) {
        tones = hz;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                double[] playing = tones;
                // The sample counter carries on across reads, so the sine wave has no jump between
                // buffers.
                for (int i = 0; i < size; i++, sample++) {
                    double value = 0;
                    for (double tone : playing) value += Math.sin(2 * Math.PI * tone * sample / MainActivity.RATE);
                    // 6000 per tone keeps three tones below the short range, at most 18000.
                    data[offset + i] = (short) (value * 6000);
                }
                // An interrupt while sleeping ends the read with 0 samples.
                try { Thread.sleep(15); } catch (InterruptedException stopped) { return 0; }
                return size;
            }
        });
    }

    static short[] tone(int count, double... hz) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            double value = 0;
            for (double tone : hz) value += Math.sin(2 * Math.PI * tone * i / MainActivity.RATE);
            samples[i] = (short) (value * 6000);
        }
        return samples;
    }
}
