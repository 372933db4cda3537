package pl.weldevo.newsoundmeter.soundProcessing;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesReadCallback;

/**
 * Reads 16-bit mono samples from the microphone on its own thread and hands each block to the
 * callback through the given Handler, so processing runs on that Handler's looper.
 */
public class RecordThread extends Thread {

    public static final int SAMPLE_RATE = 44100;
    /** A tenth of a second of samples per block. */
    private static final int BLOCK_SIZE = SAMPLE_RATE / 10;

    private final OnSamplesReadCallback onSamplesReadCallback;
    private final Handler handler;
    private AudioRecord audioRecord;
    private volatile boolean recording;

    public RecordThread(OnSamplesReadCallback onSamplesReadCallback, Handler handler) {
        super("RecordThread");
        this.onSamplesReadCallback = onSamplesReadCallback;
        this.handler = handler;
    }

    public void startRecording() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), BLOCK_SIZE * 2);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        recording = true;
        start();
    }

    /**
     * Each block gets a buffer of its own, since the Handler may run the callback after the next
     * read has begun.
     */
    @Override
    public void run() {
        while (recording) {
            final short[] samples = new short[BLOCK_SIZE];
            final int length = audioRecord.read(samples, 0, BLOCK_SIZE);
            if (length > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSamplesReadCallback.samplesRead(samples, 0, length);
                    }
                });
            }
        }
    }

    /**
     * Ends the read loop and waits for it before the recorder is stopped and released.
     */
    public void stopRecording() {
        recording = false;
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
    }
}
