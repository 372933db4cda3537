package pl.weldevo.newsoundmeter.soundProcessing.interfaces;

/**
 * Receives the sound level, in dB, computed from one block of samples.
 */
public interface OnSamplesProcessedCallback {

    void SPLProcessed(double SPL);
}
