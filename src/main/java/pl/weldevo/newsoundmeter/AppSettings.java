package pl.weldevo.newsoundmeter;

import io.paperdb.Paper;

/**
 * Settings kept in Paper's default book, so they survive a restart. Paper.init must have run
 * before any of them is read.
 */
public class AppSettings {

    private static final String SERVICE_ACTIVE = "serviceActive";
    private static final String A_FILTER = "aFilter";
    private static final String CALIBRATION_ARG = "calibrationArg";
    private static final String DIALOG_ENABLED = "dialogEnabled";
    private static AppSettings instance;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public boolean getServiceActive() {
        return Paper.book().read(SERVICE_ACTIVE, false);
    }

    public void setServiceActive(boolean serviceActive) {
        Paper.book().write(SERVICE_ACTIVE, serviceActive);
    }

    public boolean getAFilter() {
        return Paper.book().read(A_FILTER, false);
    }

    public void setAFilter(boolean aFilter) {
        Paper.book().write(A_FILTER, aFilter);
    }

    /** Calibration offset in dB, from -5 to +5. */
    public int getCalibrationArg() {
        return Paper.book().read(CALIBRATION_ARG, 0);
    }

    public void setCalibrationArg(int calibrationArg) {
        Paper.book().write(CALIBRATION_ARG, calibrationArg);
    }

    /** Dialogs are enabled unless a flag stored under their id says otherwise. */
    public boolean isDialogEnabled(int dialog) {
        return Paper.book().read(DIALOG_ENABLED + dialog, true);
    }
}
