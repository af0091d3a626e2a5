/*
 * Robolectric tests for how the splash screen routes the app at start-up. Each test sets up state
 * through the inherited app object and stub server, launches SplashActivity with a launcher intent
 * or a view intent, and then checks which activity it hands over to. The launcher cases cover
 * automatic log-in with saved credentials, a pause during that log-in, a failing fast-update
 * request and an offline start. The view-intent cases feed a server link and check what the login
 * screen and shared preferences hold afterwards.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.stubserver.StubServer;

public class SplashActivityTest extends AppTestCase {

    /** Saves the seeded account with "save password" on, through the app's own setters. */
    private void saveCredentials() {
        // The client, user and password are the stub server's seeded account, so a log-in using
        // them can succeed against it.
        app.initApp();
        app.setSavedClient(StubServer.CLIENT);
        app.setSavedUser(StubServer.USER);
        app.setSavedPassword(StubServer.PASSWORD);
        app.setSavedPasswordToggle(true);
    }

    private ActivityController<SplashActivity> launch(Intent intent) {
        // Points any intent at SplashActivity while keeping its action, data and categories, and
        // setup drives the activity through create, start and resume, so each test begins with the
        // screen running.
        intent.setClass(app, SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    private ActivityController<SplashActivity> launchFromLauncher() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void savedCredentialsLogInAtStart() throws Exception {
        saveCredentials();
        launchFromLauncher();
        started(MainActivity.class);
        HashSet<String> names = new HashSet<>();
        for (AssetModel asset : app.getFastUpdateItemModelsArray()) {
            names.add(asset.getDescription());
        }
        // Descriptions are compared as sets, so the order in which the fast update returns assets
        // does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Truck 12", "Van 3", "Bus 7", "Courier phone", "trailer 9")), names);
        // The vehicles map is keyed by asset id, 101 to 105, and id 101 is Truck 12.
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L, 103L, 104L, 105L)), app.getCurrentVehiclesData().keySet());
        assertEquals("Truck 12", app.getCurrentVehiclesData().get(101L).getDescription());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void pauseAndResumeDuringTheAutomaticLoginStillOpensTheMainScreen() throws Exception {
        saveCredentials();
        ActivityController<SplashActivity> splash = launchFromLauncher();
        shadowOf(Looper.getMainLooper()).idle(); // the link service answers and the log-in starts
        // Pausing and resuming while the log-in request is in flight must not keep the splash from
        // reaching the main screen.
        splash.pause().resume();
        started(MainActivity.class);
    }

    @Test
    public void failedFastUpdateAtStartEndsOnTheLoginScreen() throws Exception {
        // Only the fast-update path is made to fail, so the other requests still get answers and
        // the failure comes at that step.
        server.failRequests("/ajax/fsupdate.php");
        saveCredentials();
        launchFromLauncher();
        started(LoginActivity.class);
    }

    @Test
    public void offlineStartShowsToastAndLoginScreenThenLogsInWithSavedPassword() throws Exception {
        saveCredentials();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the offline launch.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info, the device reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        launchFromLauncher();
        // Peeking leaves the started activity queued, so the started checks below can still read
        // it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.deviceIsNotOnline), ShadowToast.getTextOfLatestToast());
        // back online, the login screen (reached without the splash decrypting) logs in by itself
        shadowOf(cm).setActiveNetworkInfo(network);
        started(LoginActivity.class);
        started(MainActivity.class);
        // A current password equal to the saved one shows that the login screen used the stored
        // password.
        assertEquals(StubServer.PASSWORD, app.getCurrentPassword());
    }

    @Test
    public void serverLinkAddsTheServerOnTheLoginScreen() throws Exception {
        // A second stub server gives the link a real host that differs from the default server.
        StubServer server2 = StubServer.start(0);
        try {
            // A view intent whose query carries a server name and the second server's host, as a
            // shared server link would.
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/s?name=Local2&d=" + server2.host())));
            LoginActivity login = started(LoginActivity.class);
            // The saved form joins, with commas, the name, the host and a logo address served from
            // that host.
            String saved = "Local2," + server2.host() + ",https://" + server2.host() + "/images/logo.gif";
            assertEquals(saved, app.getCurrentServer().toString());
            assertEquals(server2.host(), ((TextView) login.findViewById(R.id.txtServerName)).getText().toString());
            assertEquals(saved, app.getSharedPreferencesFile().getString("stsaws_server", null));
            // The servers set holds two entries, and the next line checks that one of them is the
            // linked server.
            assertEquals(2, app.getSharedPreferencesFile().getStringSet("stsaws_servers", null).size());
            assertTrue(app.getSharedPreferencesFile().getStringSet("stsaws_servers", null).contains(saved));
            assertEquals(View.VISIBLE, login.findViewById(R.id.btnChangeServer).getVisibility());
        } finally {
            // Stopped in finally so the extra server's port is released even when an assertion
            // fails.
            server2.stop();
        }
    }

    @Test
    public void linkWithEmptyNameShowsInvalidServerDialog() throws Exception {
        // An empty name parameter makes the link invalid.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/s?name=&d=localhost:1")));
        started(LoginActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.invalid_server_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The current server stays the default one, named Local.
        assertEquals("Local", app.getCurrentServer().name);
        // A saved server string that begins with a comma would mean a server with an empty name
        // was stored.
        assertFalse(app.getSharedPreferencesFile().getString("stsaws_server", "").startsWith(","));
    }
}
