/*
 * Hosts the sound-level screen. Readings arrive through SPLReady from SPLDisplayActivity and go to
 * DetectorManager, which draws them on the SurfaceView. The drawer menu, the buttons and the back
 * key lead to numbered dialogs, to a ViewPagerFragment or to an AppSettingsFragment, all placed in
 * fragments_placeholder. These fragment swaps are committed only between onStart and onStop, as
 * tracked by canCommitFragments. RecordingService is started once RECORD_AUDIO is granted, on
 * create when AppSettings reports no active service and again on every restart, and onStop stops
 * it. Settings are reached only through a full-screen ad callback, either at once or on the next
 * onResume.
 */
package pl.weldevo.newsoundmeter;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import inside.android.sdk.InsideAppEvent;
import inside.android.sdk.ads.InsideAd;

import io.paperdb.Paper;

import pl.weldevo.netigenads.AdmobManager;
import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.OnAddClosedCallback;
import pl.weldevo.newsoundmeter.services.RecordingService;
import pl.weldevo.newsoundmeter.utilities.SPLDisplayActivity;

public class MainActivity extends SPLDisplayActivity {

    private static final String SETTINGS_KEY = "settingsMetalDetector";
	/**
	 * Static, so every instance of this activity shares it and it outlives recreation;
	 * changeGraphMode flips it, and it is the first case the back key checks.
	 */
	private static boolean isFullScreenGraphMode;
	/**
	 * True only between onStart and onStop; fragment transactions are skipped outside that window,
	 * because committing after the activity state is saved throws IllegalStateException.
	 */
	private boolean canCommitFragments;
    /**
     * Non-null exactly while the pager is meant to be shown; isViewPagerOpened reads it, and
     * showSettings and closeViewPagerFragment reset it to null.
     */
    private ViewPagerFragment viewPagerFragment;
    private FragmentTransaction fragmentTransaction;
    private Activity activity;
    /**
     * Armed by a back press that opens the rating page; the next back press that reaches this
     * check goes to the default handling.
     */
    private boolean shouldBeClosed = false;
    private RelativeLayout bannerLayout;
    /**
     * Guards startRecordService, so the service is never started before the permission is
     * confirmed here or in onRequestPermissionsResult.
     */
    private boolean audioPermissionGranted = false;
	/**
	 * When set, onStop leaves the recording service running once and clears the flag.
	 */
	private boolean orientationChangedByUser = false;
    private DrawerLayout drawerMenuLayout;
    private ListView drawerMenuList;
    /**
     * Set when the full-screen ad closes; onResume then shows settings and clears it, since
     * settings are not shown from the callback itself.
     */
    private boolean openSettingsOnRestart = false;
    private DetectorManager detectorManager;
    /**
     * Non-null means settings are shown; isSettingsOpened and closeSettings rely on this, and
     * closeSettings clears it only when it can commit.
     */
    private AppSettingsFragment appSettingsFragment;

    /**
     * Loads a banner into adsLayout; onResume and the drawer-closed callback call it, and
     * onBannerAdPause is its counterpart.
     */
    private void onBannerAdResume() {
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adsLayout);
        InsideAd.loadBannerAd(this, adLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_metal_detector);

        InsideAppEvent.onCreateMainActivity(this);

        activity = this;


        // Paper storage is initialised before the setup calls and the AppSettings read below.
        Paper.init(this);

        initDrawerMenu();
        // Creates detectorManager; the drawer listener built just before only uses it inside
        // callbacks, so it already exists by the time they run.
        initViewManager();
        initButtons();
        //Start recordService if this app is not running in the background
        if(!AppSettings.getInstance().getServiceActive()){
            checkForGrantedPermission();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        detectorManager.onDestroy();
    }

    /**
     * Wires the three GlowButtons: rate-us shows dialog 1, calibrate shows dialog 2 through
     * calibrate(), and more opens the pager on page 1.
     */
    private void initButtons() {
        GlowButton rateUsButton = (GlowButton) findViewById(R.id.rate_us_button);
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showDialog(1, activity);
            }
        });

        GlowButton calibrateButton = (GlowButton) findViewById(R.id.calibrate_button);
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrate();

            }
        });

        GlowButton moreButton = (GlowButton) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreApps();
            }
        });

        initResizeGraphViewButton();
    }

    private void initResizeGraphViewButton() {

        ImageView resizeGraphView = (ImageView) findViewById(R.id.graphResizeImage);

        resizeGraphView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGraphMode();
            }
        });
    }

    /**
     * Switches the graph container between the square of initViewManager and the whole screen.
     */
    private void changeGraphMode() {
        // Toggled first so the height below matches the new mode. Example: on a 1080 px wide
        // screen the container goes from 1080x1080 to full height, and back to 1080. The width is
        // left as initViewManager set it.
        isFullScreenGraphMode = !isFullScreenGraphMode;
        RelativeLayout surfaceViewRelativeLayout = (RelativeLayout) findViewById(R.id.surfaceViewRelativeLayout);
        RelativeLayout.LayoutParams layoutParams =
                ((RelativeLayout.LayoutParams) surfaceViewRelativeLayout.getLayoutParams());
        layoutParams.height = isFullScreenGraphMode
                ? RelativeLayout.LayoutParams.MATCH_PARENT : getResources().getDisplayMetrics().widthPixels;
        surfaceViewRelativeLayout.setLayoutParams(layoutParams);
	}


    /**
     * Does not open settings directly; loadAds decides, through the ad callback, when showSettings
     * runs.
     */
    private void openSettings() {
        loadAds();
    }

    /**
     * Replaces whatever is in the placeholder, including the pager, so viewPagerFragment is nulled
     * to keep isViewPagerOpened true to the screen. detectorManager becomes the preference
     * listener so changes reach it. Nothing happens while commits are blocked.
     */
    private void showSettings(){
        if (canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            appSettingsFragment = new AppSettingsFragment();
            appSettingsFragment.setCustomPreferenceListener(detectorManager);
            fragmentTransaction.replace(R.id.fragments_placeholder, appSettingsFragment).commit();
            viewPagerFragment = null;
        }
    }

    private void loadAds() {
        AdmobManager admobManager = AdmobManager.getInstance(this);
		admobManager.settingsAdLoader(this);
		// The callback is set before the ad is shown. addClosed only sets a flag so settings
		// appear in onResume, while notLoaded shows them at once.
		admobManager.onAddClosedCallback = new OnAddClosedCallback() {
			@Override
			public void addClosed() {
				openSettingsOnRestart = true;
			}

			@Override
			public void notLoaded() {
				showSettings();
			}
		};
		admobManager.showFullScreenAndChangeFragments(true);
    }

    private void calibrate() {
        Utils.showDialog(2, this);
    }

    private void openRateUs() {
        Utils.openMarketLink(activity, activity.getPackageName());
    }

    private void initDrawerMenu(){
        final String[] drawerMenuItems =
                getResources().getStringArray(R.array.leftMenuItemsArray);
        drawerMenuList = (ListView) findViewById(R.id.left_drawer);
        drawerMenuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is open, the detector and the banner are paused; closing the drawer
        // resumes both.
        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Raising the drawer and re-laying out on every slide step keeps it drawn above
                // the other children, such as the graph surface.
                drawerMenuLayout.bringChildToFront(drawerView);
                drawerMenuLayout.requestLayout();
                drawerMenuLayout.invalidate();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                detectorManager.onPause();
                onBannerAdPause();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                detectorManager.onResume();
                onBannerAdResume();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Set the adapter for the list view
        drawerMenuList.setAdapter(new ArrayAdapter<>
                (this, R.layout.drawer_list_item, drawerMenuItems));
        drawerMenuList.setOnItemClickListener(drawerMenuClickListener);

        ImageView settingsButton = (ImageView) findViewById(R.id.setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideDrawerMenu();
            }
        });
    }

    private void showHideDrawerMenu() {
        if (isDrawerMenuOpen()) {
            closeDrawerMenu();
        } else {
            openDrawerMenu();
        }
    }

    private void openDrawerMenu() {
        drawerMenuLayout.openDrawer(drawerMenuList);
    }

    // The click listener for ListView in the navigation drawer
    private final AdapterView.OnItemClickListener drawerMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (position) {
                case 0:
                    openRateUs();
                    closeDrawerMenu();
                    break;
                case 1:
                    openMoreApps();
                    closeDrawerMenu();
                    break;
                case 2:
                    openRating();
                    closeDrawerMenu();
                    break;
                case 3:
                    openSettings();
                    closeDrawerMenu();
                    break;
                case 4:
                    openAbout();
                    closeDrawerMenu();
                    break;
                case 5:
                    Utils.showDialog(3, activity);
                    closeDrawerMenu();
                    break;
                default:
                    closeDrawerMenu();
            }
        }
    };

    /**
     * Sizes the graph container to a square of the screen width (1080 px wide gives 1080x1080)
     * before handing the SurfaceView to the new DetectorManager.
     */
    private void initViewManager() {
        detectorManager = new DetectorManager(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        RelativeLayout surfaceViewRelativeLayout = (RelativeLayout) findViewById(R.id.surfaceViewRelativeLayout);
        RelativeLayout.LayoutParams layoutParams =
                ((RelativeLayout.LayoutParams) surfaceViewRelativeLayout.getLayoutParams());
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = metrics.widthPixels;
        surfaceViewRelativeLayout.setLayoutParams(layoutParams);
        detectorManager.initSurfaceView(surfaceView);
    }

    @Override
    protected void onPause() {
        // The detector and the banner are paused before super.onPause.
        detectorManager.onPause();
        AdmobManager.getInstance(this).onBannerAdPause();
        super.onPause();
    }

    /**
     * Called by SPLDisplayActivity with each new level; the double is narrowed to float for
     * DetectorManager.
     */
    @Override
    protected void SPLReady(double SPL) {
        detectorManager.onSPLDataChanged((float)SPL);
    }

    /**
     * Click handler named from a layout; the view's tag must be a String. Only "RateUsYes" acts,
     * and any other tag is ignored.
     */
    public void buttonClick(View view){
        switch ((String) view.getTag()){
            case "RateUsYes":
                Utils.openMarketLink(this, getPackageName());
                break;


        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        detectorManager.onResume();
        onBannerAdResume();
        // Runs after super.onResume, when canCommitFragments has been set by onStart, so the
        // pending settings can be committed.
        if(openSettingsOnRestart) {
            showSettings();
            openSettingsOnRestart = false;
        }
    }

    private void onBannerAdPause() {
        AdmobManager.getInstance(this).onBannerAdPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU and BACK are consumed unless a branch below hands them to super.
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                /* In case of showing sidemenu with setting button */
                showHideDrawerMenu();
                break;
            // Priority: leave full-screen graph, close drawer, close settings, default back if
            // armed, close pager, else open the rating page and arm. Example from the plain
            // screen: the first back opens the rating page, and the second reaches shouldBeClosed
            // before the pager check, so the default handling runs.
            case KeyEvent.KEYCODE_BACK:
                if (isFullScreenGraphMode) {
                    changeGraphMode();

                } else if (isDrawerMenuOpen()) {
                    closeDrawerMenu();
                } else if(isSettingsOpened()){
                    closeSettings();
                } else if (shouldBeClosed) {
                    handled = super.onKeyDown(keyCode, event);
                } else if (isViewPagerOpened()){
                    closeViewPagerFragment();
                } else {
                    openRating();
                    shouldBeClosed = true;
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Removes settings only when commits are allowed; the ACTION_FILTER broadcast with the current
     * AFilter value is sent either way, so RecordingService receives the setting after every
     * close.
     */
    private void closeSettings() {
        if(appSettingsFragment != null && canCommitFragments){
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(appSettingsFragment);
            fragmentTransaction.commit();
            appSettingsFragment = null;
        }
        Intent filterIntent = new Intent(RecordingService.ACTION_FILTER);
        filterIntent.putExtra(RecordingService.FILTER_ARG, AppSettings.getInstance().getAFilter());
        this.sendBroadcast(filterIntent);
    }

    private boolean isSettingsOpened() {
        return appSettingsFragment != null;
    }

    private void closeDrawerMenu() {
        drawerMenuLayout.closeDrawer(drawerMenuList);
    }

    private boolean isDrawerMenuOpen() {
        return drawerMenuLayout.isDrawerOpen(drawerMenuList);
    }

    /**
     * Settings are closed first, which also sends the filter broadcast, then dialog 0 is shown.
     */
    public void openAbout() {
        if (isSettingsOpened()) {
            closeSettings();
        }
        Utils.showDialog(0, activity);
    }

    public void openMoreApps() {
        // The page is set statically before openViewPager creates the fragment that uses it.
        ViewPagerFragment.setCurrentItem(1);
        openViewPager();
    }

    @Override
    protected void onStart() {
        super.onStart();
        canCommitFragments = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared right after super.onStop, so no fragment commit runs once the activity is
        // stopped.
        canCommitFragments = false;
        /* If the orientation was not changed by the user,
		 *  the recording service is stopped
        */
        if (orientationChangedByUser) {
            orientationChangedByUser = false;
        } else
            stopRecordService();
    }


    /**
     * Closes settings first, then replaces the placeholder with a new pager. Any exception is sent
     * to analytics as a "Catch exception" event with the message and is not rethrown.
     */
    private void openViewPager(){
        try {
            if (canCommitFragments) {
                if (isSettingsOpened()) {
                    closeSettings();
                }
                fragmentTransaction = getFragmentManager().beginTransaction();
                viewPagerFragment = new ViewPagerFragment();
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment).commit();
            }
        } catch (Exception e) {
            AnalyticsTrackers.getInstance(activity).get()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("Catch exception")
                            .setLabel("openViewPager(): " + e.getMessage())
                            .build());
        }
    }

    private boolean isViewPagerOpened(){
        return viewPagerFragment != null;
    }

    private void openRating() {
        ViewPagerFragment.setCurrentItem(0);
        openViewPager();
    }

    private void closeViewPagerFragment() {
        if(viewPagerFragment != null && canCommitFragments){
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(viewPagerFragment);
            fragmentTransaction.commit();
            viewPagerFragment = null;
        }
    }



    /**
     * When permission is missing, it is requested with code 0 and the answer arrives in
     * onRequestPermissionsResult; otherwise the service starts at once.
     */
    private void checkForGrantedPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            audioPermissionGranted = true;
            startRecordService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            audioPermissionGranted = true;
            startRecordService();
        } else {
            Toast.makeText(this, "This app won't work without Microphone permission", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop normally stops the service, so returning to the app restarts it through this
        // check, which also catches a permission revoked meanwhile.
        checkForGrantedPermission();
    }

    private void startRecordService(){
        if(audioPermissionGranted) {
            // The service intent is built on the application context, not on the activity.
            Intent intent = new Intent(getApplicationContext(), RecordingService.class);
            startService(intent);
        }
    }

    private void stopRecordService(){
        Intent intent = new Intent(getApplicationContext(), RecordingService.class);
        stopService(intent);
    }

    @Override
    public void onBackPressed() {
        // The event is reported before the default back handling runs.
        InsideAppEvent.onBackPressedMainActivity(this);
        super.onBackPressed();
    }
}
