package pl.weldevo.newsoundmeter.soundProcessing;

import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesProcessedCallback;

/**
 * Turns blocks of 16-bit samples into a sound level: 20 log10 of their RMS plus the calibration
 * offset. With filtration on, the samples first pass an A-weighting filter (IEC 61672): the
 * curve's six real poles, each a first-order section made digital by the bilinear transform at
 * the recording rate, with the gain set to 0 dB at 1 kHz.
 */
public class SoundProcessor {

    /** Pole frequencies in Hz: the first four are high-pass sections, the last two low-pass. */
    private static final double[] A_WEIGHTING_POLES =
            {20.598997, 20.598997, 107.65265, 737.86223, 12194.217, 12194.217};
    private static final int HIGH_PASS_SECTIONS = 4;

    private final OnSamplesProcessedCallback onSamplesProcessedCallback;
    private final double[] b0 = new double[A_WEIGHTING_POLES.length];
    private final double[] b1 = new double[A_WEIGHTING_POLES.length];
    private final double[] a1 = new double[A_WEIGHTING_POLES.length];
    private final double[] lastInput = new double[A_WEIGHTING_POLES.length];
    private final double[] lastOutput = new double[A_WEIGHTING_POLES.length];
    private final double aWeightingGain;
    private volatile int calibration;
    private volatile boolean filtration;

    public SoundProcessor(OnSamplesProcessedCallback onSamplesProcessedCallback) {
        this.onSamplesProcessedCallback = onSamplesProcessedCallback;
        final double k = 2.0 * RecordThread.SAMPLE_RATE;
        for (int i = 0; i < A_WEIGHTING_POLES.length; i++) {
            // Pre-warped, so each digital pole lies at the analog pole's frequency.
            double w = k * Math.tan(Math.PI * A_WEIGHTING_POLES[i] / RecordThread.SAMPLE_RATE);
            b0[i] = (i < HIGH_PASS_SECTIONS ? k : w) / (k + w);
            b1[i] = i < HIGH_PASS_SECTIONS ? -b0[i] : b0[i];
            a1[i] = (w - k) / (k + w);
        }
        aWeightingGain = 1.0 / sectionsGain(1000);
    }

    /**
     * Magnitude of the filter sections at the given frequency, before aWeightingGain.
     */
    private double sectionsGain(double frequency) {
        double omega = 2.0 * Math.PI * frequency / RecordThread.SAMPLE_RATE;
        double gain = 1.0;
        for (int i = 0; i < A_WEIGHTING_POLES.length; i++) {
            gain *= Math.hypot(b0[i] + b1[i] * Math.cos(omega), b1[i] * Math.sin(omega))
                    / Math.hypot(1.0 + a1[i] * Math.cos(omega), a1[i] * Math.sin(omega));
        }
        return gain;
    }

    /**
     * Passes one sample through the sections in turn; their state carries over between blocks.
     */
    private double aWeight(double sample) {
        for (int i = 0; i < A_WEIGHTING_POLES.length; i++) {
            double output = b0[i] * sample + b1[i] * lastInput[i] - a1[i] * lastOutput[i];
            lastInput[i] = sample;
            lastOutput[i] = output;
            sample = output;
        }
        return sample * aWeightingGain;
    }

    /**
     * Levels below one quantisation step of RMS read 0 dB, so silence gives 0 dB plus the
     * calibration rather than minus infinity.
     */
    public void analyseSamples(short[] samples, int offset, int length) {
        double sumOfSquares = 0;
        for (int i = offset; i < offset + length; i++) {
            double sample = filtration ? aWeight(samples[i]) : samples[i];
            sumOfSquares += sample * sample;
        }
        double rms = Math.sqrt(sumOfSquares / length);
        onSamplesProcessedCallback.SPLProcessed(20.0 * Math.log10(Math.max(rms, 1.0)) + calibration);
    }

    public void calibrate(int dB) {
        calibration = dB;
    }

    public void setFiltration(boolean filtration) {
        this.filtration = filtration;
    }
}
