/*
 * One Robolectric test that launches SplashActivity with a launcher intent and follows it to the
 * main screen: the images must be set at once, the logo's bitmap must change as time passes, and
 * after the wait the next activity started is MainActivity while the splash is finishing.
 */
package pl.weldevo.newsoundmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchShowsLogoFramesAndOpensMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("pl.weldevo.newsoundmeter", SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        assertNotNull(((ImageView) splash.findViewById(R.id.loader_bg)).getDrawable());
        assertNotNull(((ImageView) splash.findViewById(R.id.loader_weldevo)).getDrawable());
        ImageView logo = (ImageView) splash.findViewById(R.id.loader_logo);
        // The bitmap object itself is kept, so assertNotSame sees a new frame even if it looked
        // the same.
        Object firstFrame = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // 2.1 s of main-looper time runs the posted frame changes and the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotSame(firstFrame, ((BitmapDrawable) logo.getDrawable()).getBitmap());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
