/*
 * Tests the login screen against the test server. A helper builds LoginActivity and types client,
 * user and password; each test then clicks login, a menu item or a link and checks what follows:
 * the started activity, saved preferences, a dialog or a toast. Login requests finish off the main
 * thread, so results are awaited with waitFor, except for checks that never reach the server.
 * StubServer's constants are the accepted credentials, while "wrong" or a failing fast-update
 * request must leave the login screen open.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.common.GooglePlayServicesUtil;

import info.obvobex.startrackwebservices.stubserver.StubServer;

public class LoginTest extends AppTestCase {

    /**
     * Only fills the three fields; each test clicks login itself after any extra setup.
     */
    private LoginActivity loginWith(String client, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.entryClient, client);
        type(login, R.id.entryUser, user);
        type(login, R.id.entryPassword, password);
        return login;
    }

    @Test
    public void manualLoginOpensTheFiveTabsWithTheSeededAssets() throws Exception {
        MainActivity main = logIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, app.getFastUpdateItemModelsArray().size());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void emptyPasswordIsRefusedWithoutARequest() throws Exception {
        // A password of a single space is used as the empty input.
        LoginActivity login = loginWith(StubServer.CLIENT, StubServer.USER, " ");
        login.findViewById(R.id.btnLogin).performClick();
        // Idling the main looper runs whatever the click posted, so the field error is set before
        // it is read.
        shadowOf(login.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_password),
                ((EditText) login.findViewById(R.id.entryPassword)).getError().toString());
        // Only the password field gets an error; the client field, which is valid, stays clear.
        assertNull(((EditText) login.findViewById(R.id.entryClient)).getError());
        // No progress dialog and no started activity together show the login never reached the
        // server.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savePasswordKeepsTheCredentialsEncryptedAcrossARestart() throws Exception {
        LoginActivity login = loginWith(StubServer.CLIENT, StubServer.USER, StubServer.PASSWORD);
        // Ticking the checkbox before login asks for the credentials to be saved.
        login.findViewById(R.id.checkBox).performClick();
        login.findViewById(R.id.btnLogin).performClick();
        started(MainActivity.class);
        SharedPreferences prefs = app.getSharedPreferencesFile();
        assertEquals(StubServer.CLIENT, prefs.getString("stsaws_client", null));
        assertNotNull(prefs.getString("stsaws_password", null));
        // The stored password is present but differs from the plain text, so it was not saved as
        // typed.
        assertNotEquals(StubServer.PASSWORD, prefs.getString("stsaws_password", null));

        // initApp reloads the saved values from preferences, and the getters below are read only
        // after decryptCredentials.
        app.initApp(); // what a new start reads back
        app.decryptCredentials();
        assertEquals(StubServer.CLIENT, app.getSavedClient());
        assertEquals(StubServer.USER, app.getSavedUser());
        assertEquals(StubServer.PASSWORD, app.getSavedPassword());
        assertTrue(app.isSavedPasswordToggle());
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndStaysOnTheLoginScreen() throws Exception {
        LoginActivity login = loginWith(StubServer.CLIENT, StubServer.USER, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // Waits for an AlertDialog in particular, since the login may show a progress dialog
        // first.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.login_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void failedFastUpdateShowsAnErrorAndStaysOnTheLoginScreen() throws Exception {
        // Only the fast-update path fails, so the credentials themselves are valid and the error
        // comes from that later request.
        server.failRequests("/ajax/fsupdate.php");
        LoginActivity login = loginWith(StubServer.CLIENT, StubServer.USER, StubServer.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> app.getString(R.string.error_loggin).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void legalNoticesShowTheLicenceText() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.legalNotices);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected text comes from the same Play Services call, so the test does not depend on
        // the licence wording.
        assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(app),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void forgotPasswordLinkAnswers() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView link = (TextView) login.findViewById(R.id.txtForgotPassword);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals("Clicked forgot password!", ShadowToast.getTextOfLatestToast());
    }
}
