package pl.weldevo.newsoundmeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import pl.weldevo.newsoundmeter.services.RecordingService;

/**
 * Starts the app as a phone would, with Robolectric as the host: a 1 kHz tone on the microphone,
 * the splash, the main screen and the service it asks for. Prints the levels and saves the main
 * screen as target/main-screen.png. Run it as README says; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        TestMicrophone microphone = new TestMicrophone();
        microphone.amplitude = 3000;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent serviceIntent = shadowOf(main).getNextStartedService();
        ServiceController<RecordingService> service =
                Robolectric.buildService(RecordingService.class, serviceIntent).create().startCommand(0, 1);
        for (int reading = 0; reading < 10; reading++) {
            System.out.printf("level on the main screen: %.1f dB%n", microphone.nextLevel());
            microphone.amplitude *= 1.3;
        }

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        // Robolectric gives the SurfaceView no surface: the meter is drawn where it stands, and
        // the resize image, which lies above it, is drawn again on top.
        View surfaceView = main.findViewById(R.id.surfaceView);
        Bitmap graph = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        Field detectorManager = MainActivity.class.getDeclaredField("detectorManager");
        detectorManager.setAccessible(true);
        ((DetectorManager) detectorManager.get(main)).drawMeter(new Canvas(graph));
        int[] location = new int[2];
        surfaceView.getLocationInWindow(location);
        canvas.drawBitmap(graph, location[0], location[1], null);
        View resizeImage = main.findViewById(R.id.graphResizeImage);
        resizeImage.getLocationInWindow(location);
        canvas.translate(location[0], location[1]);
        resizeImage.draw(canvas);
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("main screen saved as target/main-screen.png");
        service.destroy();
    }
}
