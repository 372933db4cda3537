/*
 * Wipes the Paper book, makes every ShadowAudioRecord read a sine tone built from amplitude and
 * frequency, and collects each level broadcast under "lepSent". The source provider and receiver
 * are both set in the constructor, so StartExample builds this before the splash, main screen and
 * service. Afterwards it changes amplitude and calls nextLevel, which idles the main looper so the
 * receiver runs and fills levels.
 */
package pl.weldevo.newsoundmeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Looper;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import io.paperdb.Paper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part in tests: a microphone that plays a sine tone at the pace of a real one, a fresh
 * Paper book, and the levels RecordingService broadcasts.
 */
class TestMicrophone {

    /**
     * Read on every block the AudioRecord hands out, so a change from the test shows in the next
     * block read.
     */
    volatile double amplitude;
    volatile double frequency = 1000;
    private final List<Double> levels = new ArrayList<>();

    TestMicrophone() {
        Application application = RuntimeEnvironment.getApplication();
        Paper.init(application);
        Paper.book().destroy();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private long sample;

                    @Override
                    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                        // The sample counter keeps running across calls, so the sine keeps its
                        // phase from one read to the next; at 1 kHz and 44100 Hz one period is
                        // 44.1 samples.
                        for (int i = 0; i < size; i++, sample++) {
                            buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * sample / 44100));
                        }
                        // Waiting 5 ms per read paces the reading thread like a microphone instead
                        // of letting it spin.
                        LockSupport.parkNanos(5_000_000);
                        return size;
                    }
                };
            }
        });
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as level 0.
                levels.add(intent.getDoubleExtra("lepArg", 0));
            }
        }, new IntentFilter("lepSent"));
    }

    /**
     * Delivers the levels already sent, then runs the main looper until three more arrived, and
     * gives the last.
     */
    double nextLevel() {
        shadowOf(Looper.getMainLooper()).idle();
        // The first idle delivers what was already queued, so the returned level is the last of
        // three newly arrived ones.
        int wanted = levels.size() + 3;
        for (int wait = 0; levels.size() < wanted; wait++) {
            // 2000 waits of 5 ms give up after about ten seconds.
            assertTrue("no level arrived", wait < 2000);
            LockSupport.parkNanos(5_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return levels.get(levels.size() - 1);
    }
}
