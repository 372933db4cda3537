package pl.weldevo.netigenads;

import android.content.Context;

/** Stand-in for the maker's ad engine, which is not served: it loads no ads and no app list. */
public class WeldevoAdsEngine {

    private static WeldevoAdsEngine instance;

    public static void initialize(Context context) {
        instance = new WeldevoAdsEngine();
    }

    public static WeldevoAdsEngine getInstance() {
        return instance;
    }

    public void requestMoreApps(int count) {
    }
}
