package pl.weldevo.newsoundmeter.soundProcessing.interfaces;

/**
 * Receives each block of samples read from the microphone. Only the slice from offset to
 * offset + length is valid.
 */
public interface OnSamplesReadCallback {

    void samplesRead(short[] samples, int offset, int length);
}
