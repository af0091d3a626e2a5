/*
 * Drives one background refresh through the updater and checks what it delivers. After logging in
 * and starting the updater, the test gives the stub server a new position for vehicle 101 and a
 * new alert. It then advances the main looper's clock and waits until the app's vehicle data,
 * alert list and driver list reflect the server. Last, it checks that the refresh sent the
 * update-views broadcast and the alerts and drivers request broadcasts.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import info.obvobex.startrackwebservices.models.Alert;

public class UpdaterServiceTest extends AppTestCase {

    /**
     * True only when some alert in the app's current list has exactly this message; a list that is
     * still null counts as no alerts.
     */
    private boolean hasAlert(String message) {
        if (app.getCurrentAlertList() == null) {
            return false;
        }
        for (Alert a : app.getCurrentAlertList()) {
            if (message.equals(a.getMessage())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backgroundRefreshBringsNewPositionsAlertsAndDrivers() throws Exception {
        logIn();
        startedUpdater();
        server.report(101, -34.5, -58.4, 50, 90, 0);
        server.addAlert(102, 7, "Speeding: 120 km/h");
        // Broadcasts sent before this point are dropped, so the action checks below see only what
        // the refresh itself sent.
        shadowOf(app).clearBroadcastIntents();

        // After 29 simulated seconds the stored latitude is still the earlier -34.6037, so the new
        // report of -34.5 has not been applied yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(-34.6037, app.getCurrentVehiclesData().get(101L).getLatitude(), 1e-6);

        // Waits until the reported latitude -34.5 is stored and a driver list has been loaded,
        // both within the same refresh.
        waitFor(() -> app.getCurrentVehiclesData().get(101L).getLatitude() == -34.5 && app.getDriversList() != null);
        assertEquals(-58.4, app.getCurrentVehiclesData().get(101L).getLongitude(), 1e-6);

        waitFor(() -> hasAlert("Speeding: 120 km/h"));
        // Actions are gathered into a set, so the checks pass whatever the order of the broadcasts
        // and however many times each was sent.
        Set<String> actions = new HashSet<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains(app.getString(R.string.info_obvobex_UPDATE_VIEWS)));
        assertTrue(actions.contains(app.getString(R.string.info_obvobex_REQUEST_ALERTS_UPDATE)));
        assertTrue(actions.contains(app.getString(R.string.info_obvobex_REQUEST_DRIVERS_UPDATE)));
        assertNotNull(app.getUpdaterService());
    }
}
