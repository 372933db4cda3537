package inside.android.sdk.ads;

import android.app.Activity;
import android.view.ViewGroup;

/** Stand-in for the ad SDK, which is not served: no ad loads, so each container stays empty. */
public class InsideAd {

    public static void loadBannerAd(Activity activity, ViewGroup container) {
    }

    public static void loadCrossAd(Activity activity, ViewGroup container, String size) {
    }

    public static void loadNativeAd(Activity activity, ViewGroup container, String size) {
    }
}
