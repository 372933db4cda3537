package pl.weldevo.netigenads;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/** Stand-in for the maker's analytics holder: one tracker that logs its hits. */
public class AnalyticsTrackers {

    private static AnalyticsTrackers instance;
    private final Tracker tracker = new Tracker();

    public static AnalyticsTrackers getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackers();
        }
        return instance;
    }

    public Tracker get() {
        return tracker;
    }
}
