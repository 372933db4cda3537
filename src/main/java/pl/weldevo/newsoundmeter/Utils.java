/*
 * Shows the app's dialogs, toasts and outside links from a given Activity. tryShowDialog checks
 * AppSettings before handing an id to showDialog, which picks one of three dialog builders. The
 * rate dialog reaches openMarketLink, which builds a store link and passes it to openLink. The
 * calibration dialog writes each seekbar change to AppSettings and, on OK, broadcasts the stored
 * offset to RecordingService. Every method is static and needs a live Activity for inflating
 * views, reading strings and starting intents.
 */
package pl.weldevo.newsoundmeter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.newsoundmeter.services.RecordingService;

class Utils {

    /**
     * Shows the dialog only when AppSettings reports that id as enabled; otherwise nothing
     * happens.
     */
    public static void tryShowDialog(int dialog, Activity activity) {
        if (AppSettings.getInstance()
                .isDialogEnabled(dialog))
            showDialog(dialog, activity);
    }

    /**
     * Id 0 shows the about text, 1 the rate dialog and 2 the calibration dialog; any other id
     * falls to the default branch and shows nothing.
     */
    public static void showDialog(int dialog, final Activity activity) {
        switch (dialog) {
            case 0:
                Utils.showLinkifyDialog(activity, R.string.about_title, R.string.about_txt);
                break;
            case 1:
                Utils.showRateUsDialog(activity);
                break;
            case 2:
                Utils.showCalibrateDialog(activity);
                break;
            default:
                break;
        }
    }

    /**
     * Uses a custom layout with its own title, text and OK button instead of the builder's title
     * and buttons.
     */
    private static void showLinkifyDialog(final Activity activity, int titleId, int stringID) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_CustomAlertDialog);
        final AlertDialog dialog;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.linkify_dialog, null);
        builder.setView(view);
        // The dialog is created before the OK listener is set so that the listener can capture the
        // final reference and dismiss it.
        dialog = builder.create();
        ((TextView) view.findViewById(R.id.title)).setText(activity.getString(titleId));
        TextView infoText = ((TextView) view.findViewById(R.id.infoText));
        infoText.setText(activity.getString(stringID));
        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static void showInfoDialog(Activity activity, int titleId, int stringID) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_CustomAlertDialog);
        // Uses the builder's own title, message and OK button, with no custom layout; OK only
        // dismisses.
        builder.setTitle(titleId);
        builder.setMessage(activity.getString(stringID))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void showRateUsDialog(final Activity activity) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_CustomAlertDialog);
        final AlertDialog dialog;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rate_us, null);
        builder.setView(view);
        // Created before the listeners so that both buttons can dismiss the same dialog instance.
        dialog = builder.create();

        view.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the store page for this app's own package, then closes the dialog.
                Utils.openMarketLink(activity, activity.getPackageName());
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static void showCalibrateDialog(final Activity activity) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_CustomAlertDialog);

        View view = LayoutInflater.from(activity).inflate(R.layout.calibrate_dialog, null);
        builder.setView(view);
        builder.setTitle(R.string.calibrate_title);

        // Seekbar range 0..10 maps to a calibration offset of -5..+5 dB
        final SeekBar calibrationSeekbar = (SeekBar) view.findViewById(R.id.calibrate_seekbar);
        final TextView calibrationValue = (TextView) view.findViewById(R.id.calibrate_textView);
        calibrationValue.setText(AppSettings.getInstance().getCalibrationArg() + " dB");
        calibrationSeekbar.setMax(10);
        // The progress is set before the listener is attached, so this initial positioning does
        // not write the offset back. For a stored offset of -2 the thumb starts at 3.
        calibrationSeekbar.setProgress(AppSettings.getInstance().getCalibrationArg() + 5);
        calibrationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Each move is saved at once, so the new offset stays in AppSettings even if the
                // dialog is closed without OK. Dragging to 7 shows and stores +2 dB.
                calibrationValue.setText(String.valueOf(progress - 5) + " dB");
                AppSettings.getInstance().setCalibrationArg(progress - 5);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The builder's message and OK button are laid out together with the custom seekbar view
        // set above.
        builder.setMessage(activity.getString(R.string.calibrate_info))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // The running service only learns the new offset here, from the value
                        // already saved, and applies it through its calibration receiver.
                        Intent calibrationIntent = new Intent(RecordingService.ACTION_CALIBRATION);
                        calibrationIntent.putExtra(RecordingService.CALIBRATION_ARG, AppSettings.getInstance().getCalibrationArg());
                        activity.sendBroadcast(calibrationIntent);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public static void openMarketLink(Activity activity, String packageName) {
        openLink(activity, getMarketLink(activity, packageName));
    }

    @NonNull
    private static String getMarketLink(Activity activity, String packageName) {
        // Appends the package name to the store link prefix held in the string resources.
        return activity.getString(R.string.play_app_id_link) + packageName;
    }

    /**
     * The two toast helpers differ only in display length.
     */
    public static void showLongToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The analytics event is sent only after startActivity returns. Any exception from parsing,
     * starting or tracking skips the rest and shows the browser-not-found toast instead.
     */
    public static void openLink(Activity activity, String string) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(string));
            activity.startActivity(intent);
            AnalyticsTrackers.getInstance(activity).get().send(new HitBuilders.EventBuilder()
                    .setCategory("Open Link")
                    .setLabel(string)
                    .build());
        } catch (Exception e) {
            showShortToast(activity, activity.getResources().getString(R.string.msg_browser_not_found));
        }
    }



}
