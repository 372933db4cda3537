package pl.weldevo.netigenads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the maker's ad manager, which is not served. No ad ever loads: the splash opens its
 * intent at once and the interstitial answers notLoaded.
 */
public class AdmobManager {

    private static AdmobManager instance;
    private Context context;
    public OnAddClosedCallback onAddClosedCallback;

    /** Keeps the context of the latest caller; the splash asks with itself. */
    public static AdmobManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdmobManager();
        }
        instance.context = context;
        return instance;
    }

    public void splashScreenOnCreate(Context context) {
    }

    /** With no full-screen ad to wait for, starts the intent now and ends the asking activity. */
    public void waitOrShowFullScreen(Intent intent, boolean finishActivity, boolean showAd) {
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public void settingsAdLoader(Activity activity) {
    }

    public void showFullScreenAndChangeFragments(boolean changeFragments) {
        onAddClosedCallback.notLoaded();
    }

    public void onBannerAdPause() {
    }
}
