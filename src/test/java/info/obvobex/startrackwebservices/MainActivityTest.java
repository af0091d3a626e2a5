/*
 * Checks the main screen's toolbar titles, its back behaviour and the rate-the-app dialog. The
 * dialog's state lives in the "app_rate" preferences under install_date, launch_times and
 * show_dialog. Tests seed those values, then build MainActivity instances, each build counting as
 * one more launch. For example, seeding 8 launches and an 11-day-old install shows no dialog on
 * the first build and shows it on the next. ShadowDialog.reset() clears the record between phases,
 * so a later null means no new dialog appeared.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestCase {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void choosingATabRetitlesTheToolbarAndBackLeavesTheAppRunning() throws Exception {
        MainActivity main = logIn();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Toolbar titles are shown upper-cased.
        assertEquals(main.getString(R.string.assets).toUpperCase(), toolbar.getTitle().toString());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.ALERTS_ACTIONS);
        waitFor(() -> toolbar.getTitle().toString().equals(main.getString(R.string.alerts).toUpperCase()));

        main.onBackPressed();
        // Back moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    private SharedPreferences ratePrefs() {
        return app.getSharedPreferences("app_rate", Context.MODE_PRIVATE);
    }

    /** The rate dialog shown since the last reset, or null (the login shows only progress dialogs). */
    private AlertDialog rateDialog() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void rateDialogWaitsForEnoughDaysAndLaunchesThenLaterStartsCountingAgain() throws Exception {
        // Twenty launches but an install only two days old: the launch count alone does not bring
        // up the dialog.
        ratePrefs().edit().putLong("install_date", System.currentTimeMillis() - 2 * DAY)
                .putInt("launch_times", 20).commit();
        logIn();
        assertNull(rateDialog());

        ratePrefs().edit().putLong("install_date", System.currentTimeMillis() - 11 * DAY)
                .putInt("launch_times", 8).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(rateDialog());
        MainActivity tenth = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = rateDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tenth.getString(R.string.rate_dialog_later),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // Pressing "later" resets launch_times to 0 once the posted click work has run, so the
        // next launch is too early again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ratePrefs().getInt("launch_times", -1));
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(rateDialog());
    }

    @Test
    public void noThanksStopsTheRateDialogForGood() throws Exception {
        // Nine launches seeded, so the launch made by logIn is the one that shows the dialog.
        ratePrefs().edit().putLong("install_date", System.currentTimeMillis() - 11 * DAY)
                .putInt("launch_times", 9).commit();
        logIn();
        rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.reset();

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(rateDialog());
        // "No thanks" stores show_dialog as false, which keeps the dialog away on later launches.
        assertFalse(ratePrefs().getBoolean("show_dialog", true));
    }
}
