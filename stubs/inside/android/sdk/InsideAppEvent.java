package inside.android.sdk;

import android.app.Activity;

/** Stand-in for the ad SDK's event reporter, which is not served: events are dropped. */
public class InsideAppEvent {

    public static void onCreateMainActivity(Activity activity) {
    }

    public static void onBackPressedMainActivity(Activity activity) {
    }
}
