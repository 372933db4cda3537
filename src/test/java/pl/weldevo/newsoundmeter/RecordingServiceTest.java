/*
 * Robolectric tests that run RecordingService directly through a ServiceController, with no
 * activity, and read its levels through TestMicrophone. setUp only creates the service and each
 * test issues the start command itself; tearDown destroys it only while the stored service flag is
 * still set, so a service a test already destroyed is not destroyed again.
 */
package pl.weldevo.newsoundmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pl.weldevo.newsoundmeter.services.RecordingService;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {

    private TestMicrophone microphone;
    private ServiceController<RecordingService> service;

    @Before
    public void setUp() {
        microphone = new TestMicrophone();
        service = Robolectric.buildService(RecordingService.class).create();
    }

    @After
    public void tearDown() {
        if (AppSettings.getInstance().getServiceActive()) {
            service.destroy();
        }
    }

    @Test
    public void levelsFollowLoudnessAndStopWithService() {
        service.startCommand(0, 1);
        assertTrue(AppSettings.getInstance().getServiceActive());
        microphone.amplitude = 1000;
        double level = microphone.nextLevel();
        // The expected level is 20 log10 of 1000/√2 ≈ 707.1, about 57.0 dB.
        assertEquals(20 * Math.log10(1000 / Math.sqrt(2)), level, 0.1);
        microphone.amplitude = 2000;
        // Doubling the amplitude adds 20 log10 2 ≈ 6.02 dB.
        assertEquals(level + 6.02, microphone.nextLevel(), 0.1);

        service.destroy();
        assertFalse(AppSettings.getInstance().getServiceActive());
    }

    @Test
    public void storedSettingsApplyAfterRestart() {
        // Stored before the start command, so the service must read them from AppSettings as it
        // starts.
        AppSettings.getInstance().setCalibrationArg(5);
        AppSettings.getInstance().setAFilter(true);
        service.startCommand(0, 1);
        microphone.amplitude = 1000;
        microphone.frequency = 100;
        // About 57.0 + 5 − 19.1 ≈ 42.9 dB, the last term being A-weighting at 100 Hz.
        assertEquals(20 * Math.log10(1000 / Math.sqrt(2)) + 5 - 19.1, microphone.nextLevel(), 0.5);
    }

    @Test
    public void settingsBroadcastWithoutValueKeepsLevel() {
        service.startCommand(0, 1);
        microphone.amplitude = 1000;
        double level = microphone.nextLevel();
        Application application = RuntimeEnvironment.getApplication();
        // Intents carrying no value must leave the current calibration and filter as they were.
        application.sendBroadcast(new Intent(RecordingService.ACTION_CALIBRATION));
        application.sendBroadcast(new Intent(RecordingService.ACTION_FILTER));
        assertEquals(level, microphone.nextLevel(), 0.1);
    }
}
