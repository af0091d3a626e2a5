/*
 * Tests the settings tab of MainActivity: the stored map type, the rate button with its store and
 * web fallbacks, the suggestions mail, opening a system problem report, and logging out. The
 * settings helper moves the pager to the settings page, waits for its views and clears intents
 * already started, so each test sees only what its own clicks start. Logging out is checked from a
 * login with remembered credentials through to cleared preferences and a new login screen.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.stubserver.StubServer;

public class SettingsFragmentTest extends AppTestCase {

    /**
     * Moves the pager to the SETTINGS_ACTIONS page and waits until the map type spinner exists
     * before returning the same activity.
     */
    private MainActivity settings(MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.SETTINGS_ACTIONS);
        waitFor(() -> main.findViewById(R.id.mapTypeSpinner) != null);
        // Clearing drops intents started during login and setup, so getNextStartedActivity returns
        // the one the tested click starts.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    @Test
    public void chosenMapTypeIsUsedAndShownAgainOnReopen() throws Exception {
        MainActivity main = settings(logIn());
        ((Spinner) main.findViewById(R.id.mapTypeSpinner)).setSelection(1);
        // Spinner position 1 must lead the app to MAP_TYPE_HYBRID.
        waitFor(() -> app.getMapType() == GoogleMap.MAP_TYPE_HYBRID);

        // A new MainActivity must read the stored type back and select position 1 again.
        MainActivity reopened = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.mapTypeSpinner)).getSelectedItemPosition());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, app.getMapType());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        MainActivity main = settings(logIn());
        main.findViewById(R.id.rateButton).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store is addressed with a market details URI carrying this app's package id.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
    }

    @Test
    public void rateWithoutAStoreAppOpensTheStoreWebPageOfThisApp() throws Exception {
        MainActivity main = settings(logIn());
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves throws. The market
        // intent has no resolver, so the button must fall back to the web intent, which the
        // registered browser resolves.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.rateButton).performClick();
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void suggestionsOpenAMailToTheFeedbackAddress() throws Exception {
        MainActivity main = settings(logIn());
        main.findViewById(R.id.suggestionsButton).performClick();
        // The mail is wrapped in a chooser, and the SEND intent is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(main.getResources().getStringArray(R.array.feedback_mail_to),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body must contain a Package line with this app's id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package: " + app.getPackageName()));
    }

    @Test
    public void reportAProblemOpensASystemReport() throws Exception {
        MainActivity main = settings(logIn());
        main.findViewById(R.id.txtReportProblem).performClick();
        ReportProblemActivity report = started(ReportProblemActivity.class);
        // A report_type of true marks a system report, and the add-photo option must be visible
        // for it.
        assertTrue(report.getIntent().getBooleanExtra("report_type", false));
        assertTrue(report.findViewById(R.id.addPhotoLayout).isShown());
    }

    @Test
    public void logOutForgetsTheSavedCredentialsAndOpensTheLoginScreen() throws Exception {
        // Logging in through the form with the checkbox ticked saves the user, which the
        // assertions after logging out expect to be cleared.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.entryClient, StubServer.CLIENT);
        type(login, R.id.entryUser, StubServer.USER);
        type(login, R.id.entryPassword, StubServer.PASSWORD);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        // started returns the MainActivity the login launched, and settings then opens its
        // settings page.
        MainActivity main = settings(started(MainActivity.class));
        assertEquals(StubServer.USER, app.getSavedUser());

        main.findViewById(R.id.btnLogOut).performClick();
        // Logging out asks for confirmation, and the positive button is pressed to continue.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the confirm button before the started intent
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Masking with the two flags checks that both are set while ignoring any other flags on
        // the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertNull(app.getSavedUser());
        // The password key must be removed from the preferences, not just emptied.
        assertFalse(app.getSharedPreferences(StartrackApp.PREFERENCES_FILE, Context.MODE_PRIVATE)
                .contains(StartrackApp.PREFERENCES_PASSWORD));
        // The main screen must be finishing once the login screen has been started.
        assertTrue(main.isFinishing());
    }
}
