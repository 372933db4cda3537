/*
 * Robolectric tests that drive MainActivity through its lifecycle controller and check what the
 * user gets: meter text, toasts, dialogs, drawer and back-key behaviour, the fragment in the
 * placeholder, and the services and activities started or stopped. Each test calls launch first;
 * tests needing real levels then create the requested service with startRequestedService and read
 * levels through TestMicrophone. The helpers idle the main looper after each broadcast, click or
 * key so posted work has run before the assertions.
 */
package pl.weldevo.newsoundmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.weldevo.newsoundmeter.services.RecordingService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every rating action must start an activity whose data string equals this.
     */
    private static final String STORE_LINK =
            "https://play.google.com/store/apps/details?id=pl.weldevo.newsoundmeter";

    /**
     * Replaced in setUp for each test; tests set its amplitude and frequency and compare the level
     * nextLevel returns.
     */
    private TestMicrophone microphone;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Stays null unless startRequestedService ran, which is why tearDown checks it.
     */
    private ServiceController<RecordingService> service;

    @Before
    public void setUp() {
        microphone = new TestMicrophone();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * With false the RECORD_AUDIO permission is never granted, so the activity starts without it.
     */
    private void launch(boolean microphoneGranted) {
        if (microphoneGranted) {
            // Granted before setup so the permission is already held while the activity is created
            // and resumed.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Creates the service the activity asked for, as the system would. */
    private void startRequestedService() {
        // Robolectric hands out recorded start intents in order and drops each one it returns, so
        // a second call sees only a later request.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(RecordingService.class.getName(), intent.getComponent().getClassName());
        // Creates the service from the activity's own intent and delivers one start command with
        // no flags and start id 1.
        service = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
    }

    /** The text the meter draws, read from a canvas it is given. */
    private String shownLevel() throws Exception {
        // detectorManager is private in MainActivity, so the lookup works only while the field
        // keeps that name.
        Field field = MainActivity.class.getDeclaredField("detectorManager");
        field.setAccessible(true);
        // A fresh 100 by 100 canvas; drawMeter redraws the graph and the latest level onto it,
        // apart from the activity's surface.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ((DetectorManager) field.get(activity)).drawMeter(canvas);
        // drawMeter calls drawText once, so the first text event is the level, for example "50.0
        // dB" after a broadcast of 50.
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    private void sendLevel(double level) {
        // Action and extra match the ones SPLDisplayActivity listens for, so this reaches the
        // activity only while it is resumed.
        activity.sendBroadcast(new Intent("lepSent").putExtra("lepArg", level));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames, as the system would, so the drawer's slide runs to its end. */
    private void drawFrames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Forty frames of 16 ms give 640 ms of animation time, and drawing the decor view after
        // each step lets the slide advance.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private Fragment shownFragment() {
        return activity.getFragmentManager().findFragmentById(R.id.fragments_placeholder);
    }

    private ViewPager shownPager() {
        // ViewPagerFragment returns the ViewPager as its root view, so the cast holds only while
        // the pager fragment is shown.
        return (ViewPager) shownFragment().getView();
    }

    private void clickDrawerItem(int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressKey(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedMicrophoneLevelsReachTheScreen() throws Exception {
        launch(true);
        startRequestedService();
        microphone.amplitude = 1000;
        double level = microphone.nextLevel();
        // The meter must show the level the microphone produced, to one decimal, with the plain dB
        // unit.
        assertEquals(String.format(java.util.Locale.US, "%.1f dB", level), shownLevel());
    }

    @Test
    public void refusedMicrophoneShowsToastAndCloses() {
        launch(false);
        assertNull(shadowOf(activity).getNextStartedService());
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("This app won't work without Microphone permission", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsServiceAndComingBackStartsIt() {
        launch(true);
        startRequestedService();
        // Leaving the screen must send a stop request for RecordingService.
        controller.pause().stop();
        assertEquals(RecordingService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Destroyed by hand, as the system would after the stop, before the activity comes back.
        service.destroy();
        // Coming back must issue a fresh start request, which the next helper call consumes.
        controller.restart().resume();
        startRequestedService();
        assertTrue(AppSettings.getInstance().getServiceActive());
    }

    @Test
    public void drawerOpensAndClosesAndPausesReadings() throws Exception {
        launch(true);
        ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        // Five entries; the later tests use index 0 for rating, 1 for more apps, 2 for the rating
        // page, 3 for settings and 4 for about.
        assertEquals(5, drawerList.getAdapter().getCount());
        sendLevel(50);
        activity.findViewById(R.id.setting_button).performClick();
        drawFrames();
        // Sent while the drawer is open: the meter is paused and drops it, so 50.0 dB stays shown.
        sendLevel(70);
        assertEquals("50.0 dB", shownLevel());
        // The menu key closes the drawer, which resumes readings, so the next 70 shows.
        pressKey(KeyEvent.KEYCODE_MENU);
        drawFrames();
        sendLevel(70);
        assertEquals("70.0 dB", shownLevel());
    }

    @Test
    public void resizeImageSwitchesFullScreenAndBackLeavesIt() {
        launch(true);
        View graph = activity.findViewById(R.id.surfaceViewRelativeLayout);
        // The graph starts square, its height equal to the screen width.
        int square = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(square, graph.getLayoutParams().height);
        activity.findViewById(R.id.graphResizeImage).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, graph.getLayoutParams().height);
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(square, graph.getLayoutParams().height);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesPagerThenShowsRatingPageThenLeaves() {
        launch(true);
        activity.findViewById(R.id.more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shownPager().getCurrentItem());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertNull(shownFragment());
        // With nothing shown, back opens the pager on the rating page instead of leaving.
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(0, shownPager().getCurrentItem());
        assertFalse(activity.isFinishing());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calibrateDialogStoresOffsetAndOkShiftsLevels() {
        launch(true);
        startRequestedService();
        microphone.amplitude = 1000;
        double level = microphone.nextLevel();
        activity.findViewById(R.id.calibrate_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.calibrate_seekbar);
        // Progress 5 stands for an offset of 0 dB; the stored offset is progress minus 5.
        assertEquals(5, seekBar.getProgress());
        seekBar.setProgress(8);
        // Progress 8 is stored at once as 8 − 5 = +3, before OK is pressed.
        assertEquals(3, AppSettings.getInstance().getCalibrationArg());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK must pass the offset to the running service, lifting the next level by 3 dB.
        assertEquals(level + 3, microphone.nextLevel(), 0.1);
    }

    @Test
    public void settingsSwitchIsStoredAndBackSendsFilterToService() throws Exception {
        launch(true);
        startRequestedService();
        microphone.amplitude = 1000;
        microphone.frequency = 100;
        double level = microphone.nextLevel();
        clickDrawerItem(3);
        ListView settingsList = (ListView) shownFragment().getView().findViewById(android.R.id.list);
        // Clicking the first row flips the A-weighting switch; onPreferenceChange stores it and
        // tells the listener.
        settingsList.performItemClick(null, 0, 0);
        assertTrue(AppSettings.getInstance().getAFilter());
        assertTrue(shownLevel().endsWith(" dB(A)"));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertNull(shownFragment());
        // At 100 Hz A-weighting lowers the level by about 19.1 dB; back must have sent the filter
        // to the service.
        assertEquals(level - 19.1, microphone.nextLevel(), 0.5);
    }

    @Test
    public void rateDialogAndDrawerOpenStoreLink() {
        launch(true);
        activity.findViewById(R.id.rate_us_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_no).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.rate_us_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        assertEquals(STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
        clickDrawerItem(0);
        assertEquals(STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());

        // From here Robolectric throws ActivityNotFoundException when no activity resolves an
        // intent, so the activity must catch it and show this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickDrawerItem(0);
        assertEquals(activity.getString(R.string.msg_browser_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreAppsOpensPagerOnMoreAppsPage() {
        launch(true);
        clickDrawerItem(1);
        ViewPager pager = shownPager();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shownFragment().getChildFragmentManager().getFragments().get(0) instanceof MoreAppsFragment);
    }

    @Test
    public void ratingPageButtonOpensStoreLink() {
        launch(true);
        clickDrawerItem(2);
        ViewPager pager = shownPager();
        assertEquals(0, pager.getCurrentItem());
        pager.findViewWithTag("RateUsYes").performClick();
        assertEquals(STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutClosesSettingsAndShowsText() {
        launch(true);
        clickDrawerItem(3);
        clickDrawerItem(4);
        assertNull(shownFragment());
        TextView infoText = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infoText);
        assertEquals(activity.getString(R.string.about_txt), infoText.getText().toString());
    }
}
