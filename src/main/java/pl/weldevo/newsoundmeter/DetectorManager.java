package pl.weldevo.newsoundmeter;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Locale;

/**
 * Shows the sound level on the SurfaceView: the latest value with its unit, dB or dB(A) while the
 * A-weighting filter is on, above a graph of the recent levels. Paused, it takes no readings.
 */
public class DetectorManager implements AppSettingsFragment.CustomPreferenceListener {

    private static final int GRAPH_POINTS = 100;
    /** Levels from 0 to this fill the graph's height. */
    private static final float GRAPH_MAX_DB = 120;

    private final float[] recentLevels = new float[GRAPH_POINTS];
    private int levelsCount;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SurfaceHolder surfaceHolder;
    private String unit;
    private boolean paused;

    public DetectorManager(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(48 * density);
        graphPaint.setColor(Color.GREEN);
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setStrokeWidth(2 * density);
        onAFilterChanged(AppSettings.getInstance().getAFilter());
    }

    public void initSurfaceView(SurfaceView surfaceView) {
        surfaceHolder = surfaceView.getHolder();
    }

    /** The newest level goes last; the oldest drops out once the graph is full. */
    public void onSPLDataChanged(float SPL) {
        if (paused) {
            return;
        }
        System.arraycopy(recentLevels, 1, recentLevels, 0, GRAPH_POINTS - 1);
        recentLevels[GRAPH_POINTS - 1] = SPL;
        levelsCount = Math.min(levelsCount + 1, GRAPH_POINTS);
        redraw();
    }

    /** The new unit shows from the next reading on. */
    @Override
    public void onAFilterChanged(boolean aFilter) {
        unit = aFilter ? "dB(A)" : "dB";
    }

    /** lockCanvas gives null while the surface does not exist; nothing is drawn then. */
    private void redraw() {
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            drawMeter(canvas);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /** The graph spans the canvas: oldest level at the left, 0 dB at the bottom. */
    void drawMeter(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        float step = canvas.getWidth() / (float) (GRAPH_POINTS - 1);
        Path graph = new Path();
        for (int i = GRAPH_POINTS - levelsCount; i < GRAPH_POINTS; i++) {
            float y = canvas.getHeight() * (1 - recentLevels[i] / GRAPH_MAX_DB);
            if (i == GRAPH_POINTS - levelsCount) {
                graph.moveTo(i * step, y);
            } else {
                graph.lineTo(i * step, y);
            }
        }
        canvas.drawPath(graph, graphPaint);
        canvas.drawText(String.format(Locale.US, "%.1f %s", recentLevels[GRAPH_POINTS - 1], unit),
                textPaint.getTextSize() / 2, textPaint.getTextSize() * 1.5f, textPaint);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    /** Lets go of the surface, which ends with the activity. */
    public void onDestroy() {
        surfaceHolder = null;
    }
}
