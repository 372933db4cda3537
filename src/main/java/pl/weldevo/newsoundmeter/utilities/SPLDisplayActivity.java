package pl.weldevo.newsoundmeter.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Activity that receives the levels RecordingService broadcasts (action "lepSent", double extra
 * "lepArg") while it is resumed, and hands each one to SPLReady.
 */
public abstract class SPLDisplayActivity extends Activity {

    private final BroadcastReceiver SPLBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SPLReady(intent.getDoubleExtra("lepArg", 0));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(SPLBroadcastReceiver, new IntentFilter("lepSent"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(SPLBroadcastReceiver);
        super.onPause();
    }

    protected abstract void SPLReady(double SPL);
}
