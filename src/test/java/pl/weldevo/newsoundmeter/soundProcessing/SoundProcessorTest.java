/*
 * Feeds SoundProcessor synthetic samples and keeps the last level its callback reports in level,
 * which each test then checks.
 */
package pl.weldevo.newsoundmeter.soundProcessing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesProcessedCallback;

public class SoundProcessorTest {

    private double level;
    private final SoundProcessor soundProcessor = new SoundProcessor(new OnSamplesProcessedCallback() {
        @Override
        public void SPLProcessed(double SPL) {
            level = SPL;
        }
    });

    /** Level of a second of the tone, read in blocks as RecordThread hands them on. */
    private double toneLevel(double frequency) {
        for (int block = 0; block < 10; block++) {
            // 4410 samples is a tenth of a second at 44100 Hz, so ten blocks make one second;
            // indexing by block*4410+i keeps the tone continuous across blocks.
            short[] samples = new short[4410];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) (1000 * Math.sin(2 * Math.PI * frequency * (block * 4410 + i) / 44100));
            }
            soundProcessor.analyseSamples(samples, 0, samples.length);
        }
        return level;
    }

    @Test
    public void silenceReadsZeroPlusCalibration() {
        soundProcessor.calibrate(-2);
        soundProcessor.analyseSamples(new short[100], 0, 100);
        // All-zero samples report exactly the calibration offset.
        assertEquals(-2, level, 0);
    }

    @Test
    public void onlyTheValidSliceCounts() {
        // Only 100 and -100 are read, whose RMS is 100, and 20·log10(100) gives 40 dB; the 32767
        // ends must not count.
        soundProcessor.analyseSamples(new short[]{32767, 100, -100, 32767}, 1, 2);
        assertEquals(40, level, 1e-9);
    }

    @Test
    public void aWeightingFollowsTheStandardCurve() {
        double unweighted = toneLevel(1000);
        soundProcessor.setFiltration(true);
        // The A-curve is near zero at 1 kHz and about -39.4, -19.1 and -2.5 dB at 31.5 Hz, 100 Hz
        // and 10 kHz.
        assertEquals(unweighted, toneLevel(1000), 0.1);
        assertEquals(unweighted - 39.4, toneLevel(31.5), 0.5);
        assertEquals(unweighted - 19.1, toneLevel(100), 0.5);
        assertEquals(unweighted - 2.5, toneLevel(10000), 1.0);
    }
}
