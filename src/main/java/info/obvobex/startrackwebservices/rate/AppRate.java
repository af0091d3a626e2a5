/*
 * Keeps an install date and a launch count in a private SharedPreferences file and uses them to
 * decide when to offer a rating dialog. One shared instance, fetched through with(), holds the
 * application context and the two options set by the chained setters, so those options outlive the
 * activity that set them. monitor() updates the counters on each launch.
 * showRateDialogIfMeetsConditions checks them through shouldShowRateDialog and builds a dialog
 * whose buttons either end the prompts or restart the counters.
 */
package info.obvobex.startrackwebservices.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import info.obvobex.startrackwebservices.R;

/**
 * Asks the user to rate the app once it has been installed for some days and launched some
 * times. monitor() is called on each launch; showRateDialogIfMeetsConditions then shows the
 * dialog when the conditions are met (always in debug).
 */
public class AppRate {

    private static final String PREFS_NAME = "app_rate";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    /**
     * Defaults to true. Once the rate or the cancel button writes false, the dialog is shown again
     * only in debug.
     */
    private static final String KEY_SHOW_DIALOG = "show_dialog";

    private static final int INSTALL_DAYS = 10;
    private static final int LAUNCH_TIMES = 10;
    /**
     * 86,400,000 ms, so with INSTALL_DAYS the threshold is 864,000,000 ms, computed as a long.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static AppRate instance;

    private Context context;
    private boolean showLaterButton = true;
    private boolean debug = false;

    private AppRate(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppRate with(Context context) {
        if (instance == null) {
            instance = new AppRate(context);
        } else {
            // Only the application context is kept, so the static instance holds no activity.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public AppRate setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
        return this;
    }

    public AppRate setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Records the install date on the first call and counts this launch.
     */
    public void monitor() {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the first call records the date, so later launches do not push the waiting period
        // back.
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the rate dialog if the app has been installed INSTALL_DAYS days and launched
     * LAUNCH_TIMES times and the user has not rated or refused; returns whether it was shown.
     */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate appRate = with(activity);
        // Debug skips every check, including the stored show_dialog flag.
        if (appRate.debug || appRate.shouldShowRateDialog()) {
            appRate.showRateDialog(activity);
            return true;
        }
        return false;
    }

    private boolean shouldShowRateDialog() {
        SharedPreferences prefs = getPreferences(context);
        if (!prefs.getBoolean(KEY_SHOW_DIALOG, true)) {
            return false;
        }
        // A missing install date defaults to now, giving an elapsed time of 0, so the dialog stays
        // hidden until monitor has run and ten days have passed. Example: installed at 0 and
        // checked at 864,000,000 ms with 10 launches gives true; with 9 launches it gives false.
        long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        boolean installedLongEnough = System.currentTimeMillis() - installDate >= INSTALL_DAYS * DAY_MILLIS;
        boolean launchedEnough = prefs.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES;
        return installedLongEnough && launchedEnough;
    }

    private void showRateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rate_dialog_title);
        builder.setMessage(R.string.rate_dialog_message);
        builder.setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStorePage(activity);
                // Rating ends the prompts for good, the same as refusing.
                stopShowing();
            }
        });
        // Without this button the user can only rate or refuse, and both end the prompts.
        if (showLaterButton) {
            builder.setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts counting days and launches again.
                    getPreferences(context).edit()
                            .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                            .putInt(KEY_LAUNCH_TIMES, 0)
                            .apply();
                }
            });
        }
        builder.setNegativeButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopShowing();
            }
        });
        builder.create().show();
    }

    private void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market scheme opens the store app. When no activity handles it, the web page of
            // the same listing is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void stopShowing() {
        getPreferences(context).edit().putBoolean(KEY_SHOW_DIALOG, false).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
