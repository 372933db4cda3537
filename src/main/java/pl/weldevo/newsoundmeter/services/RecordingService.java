/*
 * Runs audio recording in the background and broadcasts each sound level that processing produces.
 * onStartCommand builds a SoundProcessor, starts a processing HandlerThread, and starts a
 * RecordThread tied to that thread's looper. Recorded samples come back through samplesRead into
 * the processor, and results leave through SPLProcessed as broadcasts. Two receivers, registered
 * in onCreate and removed in onDestroy, let the app change calibration and filtering on the live
 * processor. The service marks itself active in AppSettings while recording runs.
 */
package pl.weldevo.newsoundmeter.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;

import io.paperdb.Paper;

import pl.weldevo.newsoundmeter.AppSettings;
import pl.weldevo.newsoundmeter.soundProcessing.RecordThread;
import pl.weldevo.newsoundmeter.soundProcessing.SoundProcessor;
import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesProcessedCallback;
import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesReadCallback;

public class RecordingService extends Service implements OnSamplesProcessedCallback, OnSamplesReadCallback {

    public static final String ACTION_CALIBRATION = "CalibrationAction";
    public static final String CALIBRATION_ARG = "CalibrationArg";
    public static final String ACTION_FILTER = "FilterAction";
    public static final String FILTER_ARG = "FilterArg";
    /** Signature permission a sender must hold, so only this app reaches the two receivers. */
    private static final String SETTINGS_PERMISSION = "pl.weldevo.newsoundmeter.permission.RECORDING_SETTINGS";
    private static final String SOUND_PROCESSOR_THREAD = "SoundProcessorThread";

    private SoundProcessor soundProcessor;
    private RecordThread recordThread;
    private HandlerThread soundProcessorThread;
    /**
     * Only intents with the calibration action and its int extra reach the processor. The 0
     * default is never used, because the extra's presence is checked first.
     */
    public BroadcastReceiver calibrationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ACTION_CALIBRATION)) {

                if (intent.hasExtra(CALIBRATION_ARG)) {

                    soundProcessor.calibrate(intent.getIntExtra(CALIBRATION_ARG, 0));
                }
            }
        }
    };
    /**
     * Follows the same pattern as the calibration receiver, passing the boolean extra to the
     * processor's filtration setting.
     */
    public BroadcastReceiver filterBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ACTION_FILTER)) {

                if (intent.hasExtra(FILTER_ARG)) {

                    soundProcessor.setFiltration(intent.getBooleanExtra(FILTER_ARG, false));
                }
            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CALIBRATION);
        // With the permission given here, the system delivers only broadcasts whose sender holds
        // it.
        registerReceiver(calibrationBroadcastReceiver, intentFilter, SETTINGS_PERMISSION, null);
        IntentFilter aIntentFilter = new IntentFilter();
        aIntentFilter.addAction(ACTION_FILTER);
        registerReceiver(filterBroadcastReceiver, aIntentFilter, SETTINGS_PERMISSION, null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Recording stops before the processing thread's looper quits, since RecordThread was
        // given a handler bound to that looper.
        recordThread.stopRecording();
        AppSettings.getInstance().setServiceActive(false);
        recordThread = null;
        soundProcessorThread.quit();
        soundProcessorThread = null;
        unregisterReceiver(calibrationBroadcastReceiver);
        unregisterReceiver(filterBroadcastReceiver);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // Initialises the Paper storage library with this service's context.
        Paper.init(this);

        soundProcessor = new SoundProcessor(this);
        soundProcessor.setFiltration(AppSettings.getInstance().getAFilter());
        // The processor starts with the saved filter flag and offset, so values changed while the
        // service was stopped take effect.
        soundProcessor.calibrate(AppSettings.getInstance().getCalibrationArg());
        soundProcessorThread = new HandlerThread(SOUND_PROCESSOR_THREAD, Process.THREAD_PRIORITY_FOREGROUND);
        soundProcessorThread.start();
        recordThread = new RecordThread(this, new Handler(soundProcessorThread.getLooper()));
        recordThread.startRecording();
        AppSettings.getInstance().setServiceActive(true);
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and rebuilds the pipeline.
        return START_STICKY;
    }

    @Override
    public void SPLProcessed(double SPL) {

        // Sent with no permission, so any receiver registered for this action gets every value.
        Intent intent = new Intent("lepSent");
        intent.putExtra("lepArg", SPL);
        sendBroadcast(intent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {

        // Returning null means clients can start the service but cannot bind to it.
        return null;
    }

    @Override
    public void samplesRead(short[] samples, int offset, int length) {

        soundProcessor.analyseSamples(samples, offset, length);
    }
}
