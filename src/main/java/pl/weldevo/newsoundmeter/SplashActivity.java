/*
 * Shows an animated splash while analytics, Paper and the ad libraries start. onCreate decodes ten
 * logo frames plus the background and text images, each scaled to the screen, then queues every
 * animation frame on the main-thread handler. After that it gives AdmobManager an Intent for
 * MainActivity to launch around a full-screen ad. A static State, read through getState, tracks
 * progress: STARTED, then LOADED, then STOPPED on pause. onDestroy cancels pending frames and
 * recycles the bitmaps.
 */
package pl.weldevo.newsoundmeter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.paperdb.Paper;

import pl.weldevo.netigenads.AdmobManager;
import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.WeldevoAdsEngine;

public class SplashActivity extends Activity {

    /**
     * Frames come from drawables named loader_logo1 to loader_logo10, looked up by name in
     * loadLogos.
     */
    private static final int ANIM_FRAMES = 10;
    /**
     * Static so getState can be read without an instance; onCreate sets STARTED, then LOADED once
     * assets are decoded, and onPause sets STOPPED.
     */
    private static State state;
    private Bitmap[] logoBitmaps;
    private int screenWidth;
    private int screenHeight;
    private ImageView logo;
    // Created on the main thread, so the animation runnables run there and may touch the view.
    private final Handler handler = new Handler();
    /**
     * Fractions of screen width: the logo is a square 0.33 of it and the text 0.55. On 1080 px
     * that gives 356 px (356.4 truncated) and 594 px.
     */
    private static final double LOGO_DIM_X = 0.33;
    private static final double TEXT_DIM_X = 0.55;

    public static State getState() {
        return state;
    }

    public enum State {
        STARTED, LOADED, STOPPED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_loader);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        state = State.STARTED;

        //Set screen size
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //Preload assets
        logoAnimStuff();
        // LOADED is set after all bitmaps are decoded and the animation is queued, before ad
        // loading starts.
        state = State.LOADED;

        //Start another activity after everything is loaded
        StartLoadingStuff();

        //Initialize analytics
        AnalyticsTrackers.getInstance(getApplicationContext());

        Paper.init(this);


        //Start ad libraries
        WeldevoAdsEngine.initialize(getApplicationContext());
        WeldevoAdsEngine.getInstance().requestMoreApps(200);

    }

    private void logoAnimStuff() {
        loadLogos();
        setUpLayout();
        startLogoAnimation();
    }

    private void StartLoadingStuff() {
        AdmobManager admobManager = AdmobManager.getInstance(this);

        admobManager.splashScreenOnCreate(this.getApplicationContext());

        // MainActivity is not started here; the Intent is handed to AdmobManager, which launches
        // it.
        admobManager.waitOrShowFullScreen(new Intent(
                        getBaseContext(),
                        MainActivity.class),
                true,
                true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        state = State.STOPPED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Avoid memory leaking
        handler.removeCallbacksAndMessages(null);
        if (logoBitmaps != null) {
            for (Bitmap bmp : logoBitmaps) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
        // Walks the view tree to release the bitmaps set on image views, such as the background
        // and text images.
        clearMemory((ViewGroup) findViewById(R.id.loader_root));
    }


    /**
     * Two-pass decode: the first reads only the bounds, a power-of-two sample size is then chosen,
     * and the second decodes subsampled. The result is scaled to exactly reqHeight, with width
     * reqWidth, or kept in proportion when reqWidth is 0. Example: 2000x1000 at height 500, width
     * 0 gives sample 1, pct 2, result 1000x500.
     */
    private Bitmap getScaledBitmap(int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();


        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeResource(getResources(), resId, options);


        final int fullHeight = scaledBitmap.getHeight();
        final double pct = fullHeight/(double)reqHeight;
        final int scaledWidth = 0 == reqWidth ? (int)(scaledBitmap.getWidth()/pct) : reqWidth;

        scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledWidth, reqHeight, true);
        return scaledBitmap;
    }


    /**
     * Returns the largest power of two that still keeps both halved dimensions above the request.
     * Example: 1024x1024 for 356x356 gives halves 512; 512>356 gives 2, then 256 fails, so 2,
     * decoding at 512x512.
     */
    private int calculateInSampleSize(

            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    /**
     * Clear bitmaps from memory
     * @param viewGroup root view
     */

    private void clearMemory(ViewGroup viewGroup) {

        // Both checks run for each child, so nested groups are searched recursively at any depth.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ImageView) {
                releaseBitmap((ImageView) child);
            }
            if (child instanceof ViewGroup) {
                clearMemory((ViewGroup) child);
            }
        }

    }

    private void releaseBitmap(ImageView imageView) {
        if (imageView != null) {
            // The drawable must be a BitmapDrawable; any other type makes this cast throw
            // ClassCastException.
            final BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                final Bitmap bmp = drawable.getBitmap();
                // The view is detached from the bitmap before recycling, so it never draws a
                // recycled bitmap.
                imageView.setImageBitmap(null);
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }


    private void loadLogos() {
        logoBitmaps = new Bitmap[ANIM_FRAMES];

        for (int i = 0; i < ANIM_FRAMES; i++) {
            final int id = getResources().getIdentifier("loader_logo" + (i + 1), "drawable", getPackageName());
            logoBitmaps[i] = getScaledBitmap(id, (int)(screenWidth*LOGO_DIM_X), (int)(screenWidth*LOGO_DIM_X));
        }
    }

    private void setUpLayout() {
        //background
        final ImageView bg = (ImageView) findViewById(R.id.loader_bg);
        bg.setImageBitmap(getScaledBitmap(R.drawable.loader_bg_portrait, screenWidth, screenHeight));

        //static weldevo logo
        final ImageView weldevo = (ImageView) findViewById(R.id.loader_weldevo);
        final int weldevoWidth = (int)(screenWidth*TEXT_DIM_X);
        // Keeps a 693:193 width-to-height proportion: 594 px wide gives 594*193/693, about 165 px
        // high.
        final int weldevoHeight = (int)(screenWidth*TEXT_DIM_X*193.0/693.0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) weldevo.getLayoutParams();
        weldevo.setLayoutParams(lp);
        weldevo.setImageBitmap(getScaledBitmap(R.drawable.loader_weldevo, weldevoWidth, weldevoHeight));

        //animated logo
        logo = (ImageView) findViewById(R.id.loader_logo);
        lp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logo.setLayoutParams(lp);
        // The first frame is shown at once; the handler swaps frames from then on.
        logo.setImageBitmap(logoBitmaps[0]);
    }


    /**
     * Queues all 950 frame changes up front. Each step adds 100 ms, and every frame 0 waits an
     * extra 2000 ms first. Trace: frame 0 at 2000 ms, frames 1–9 at 2100–2900 ms, the next frame 0
     * at 5000 ms. That makes 3000 ms per cycle over 95 cycles, ending at 284900 ms.
     */
    private void startLogoAnimation() {
        final int ANIM_FREQ = 100;  //Animation speed
        final int ANIM_PAUSE = 2000;
        int PAUSE_FRAME = 0; //Starting animation delay
        final int ANIM_LIMIT = 950;
        int finalPause = 0;

        for (int i = 0; i < ANIM_LIMIT; i++) {
            // Cycles through the frames; the final value is captured for the runnable.
            final int frame = i % ANIM_FRAMES;
            int pause = 0;

            if (frame == 0) {
                pause = PAUSE_FRAME + ANIM_PAUSE;
            }
            Runnable r = new Runnable() {
                public void run() {
                    logo.setImageBitmap(logoBitmaps[frame]);
                }
            };

            handler.postDelayed(r, finalPause + pause);

            // finalPause accumulates every step's delay, so each runnable is posted relative to
            // the start and not to the previous frame.
            finalPause += pause + ANIM_FREQ;
        }
    }
}
