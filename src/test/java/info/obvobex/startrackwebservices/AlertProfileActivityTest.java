/*
 * Checks the single-alert screen against the stub server's data: the texts and receivers it shows,
 * the trip it draws with the alert's point opened whichever of map and trip arrives first, the
 * vehicle button, and delete through the menu. open() logs in, takes the alert from the app's
 * current list by id, and builds the screen from an intent passed through a parcel, so the screen
 * reads its extra as it would after a real start. Tests read the screen's trip from its private
 * currentTrip field by reflection and poll it through waitFor.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay;
import info.obvobex.startrackwebservices.util.DateTool;

/** One alert's screen, opened with "alert" as the alert lists open it. */
public class AlertProfileActivityTest extends AppTestCase {

    /**
     * Set by open() and reused by the tests that build a second intent or compute the expected
     * date and time.
     */
    private Alert alert;

    private AlertProfileActivity open(long alertId) throws Exception {
        logIn();
        // The last alert with a matching id is kept, and if none matches, alert keeps its earlier
        // value, so the id has to be in the logged-in list.
        for (Alert a : app.getCurrentAlertList()) {
            if (a.getId() == alertId) {
                alert = a;
            }
        }
        Intent intent = new Intent(app, AlertProfileActivity.class).putExtra("alert", alert);
        return Robolectric.buildActivity(AlertProfileActivity.class, AlertsListActivityTest.viaParcel(intent))
                .setup().get();
    }

    private static TripWithMarkersOverlay trip(AlertProfileActivity screen) throws Exception {
        // getDeclaredField throws if the activity's field is renamed; the value read is null until
        // the screen has a trip.
        Field f = AlertProfileActivity.class.getDeclaredField("currentTrip");
        f.setAccessible(true);
        return (TripWithMarkersOverlay) f.get(screen);
    }

    /** Whether the trip is drawn and the alert's point (9001's, 700002) has its balloon open. */
    private static boolean pointOpened(AlertProfileActivity screen) throws Exception {
        return trip(screen) != null && trip(screen).getMarkersHashMap().get(700002L) != null
                && trip(screen).getMarkersHashMap().get(700002L).isInfoWindowShown();
    }

    private static String text(AlertProfileActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aRecreatedScreenShowsOneMap() throws Exception {
        open(9001);
        Intent intent = new Intent(app, AlertProfileActivity.class).putExtra("alert", alert);
        // A second screen is built for the same alert, and recreate() tears it down and builds a
        // fresh activity as a rotation does; the open() call above only serves to fill alert.
        ActivityController<AlertProfileActivity> rotated =
                Robolectric.buildActivity(AlertProfileActivity.class, AlertsListActivityTest.viaParcel(intent)).setup();
        rotated.recreate();
        AlertProfileActivity screen = rotated.get();
        waitFor(() -> pointOpened(screen));
        int maps = 0;
        // Once the recreated screen has opened its point, exactly one MapFragment must be present.
        for (android.app.Fragment fragment : screen.getFragmentManager().getFragments()) {
            maps += fragment instanceof MapFragment ? 1 : 0;
        }
        assertEquals(1, maps);
    }

    @Test
    public void showsTheAlertAndItsReceivers() throws Exception {
        AlertProfileActivity screen = open(9001);
        assertEquals(app.getString(R.string.alert_uppercase), screen.getSupportActionBar().getTitle());
        assertEquals("Truck 12", text(screen, R.id.txtUserTitle));
        assertEquals("Speeding: 96 km/h", text(screen, R.id.txtAlertMessage));
        // The expected date and time come from the same DateTool calls applied to the alert's own
        // epoch date, so the check does not hang on the time zone or locale the tests run in.
        assertEquals(DateTool.prettyDayMonthYear(alert.getDateEpoc().getTime(), screen), text(screen, R.id.txtAlertDate));
        assertEquals(DateTool.prettyTimeOfDay(alert.getDateEpoc()), text(screen, R.id.txtAlertTime));

        LinearLayout receivers = (LinearLayout) screen.findViewById(R.id.receiversLayout);
        // Receivers are filled in after the screen opens, so the test waits for both rows before
        // reading the counter; row 0 is the e-mail receiver and row 1 the phone number.
        waitFor(() -> receivers.getChildCount() == 2);
        assertEquals("2 " + app.getString(R.string.multiple_receivers), text(screen, R.id.txtHowManyReceivers));
        assertEquals("ops@example.com",
                ((TextView) receivers.getChildAt(0).findViewById(R.id.txtReceiverName)).getText().toString());
        assertEquals("+15550100",
                ((TextView) receivers.getChildAt(1).findViewById(R.id.txtReceiverName)).getText().toString());
    }

    @Test
    public void drawsTheTripAndOpensTheAlertsPoint() throws Exception {
        AlertProfileActivity screen = open(9001);
        // This waits only for the marker and not for the balloon, so onMapLoaded can then be
        // called by hand to act out the map finishing last.
        waitFor(() -> trip(screen) != null && trip(screen).getMarkersHashMap().get(700002L) != null);
        // the map finishes loading after the trip has come
        screen.onMapLoaded();
        assertTrue(trip(screen).getMarkersHashMap().get(700002L).isInfoWindowShown());
        // the point's alert texts are loaded for its balloon
        TripPoint point = trip(screen).getTrip().getTripPointsHashMap().get(700002L);
        // The point's alert message arrives separately, and the screen stores it with a leading
        // "-".
        waitFor(() -> point.getAlertMessage() != null);
        assertEquals("-Speeding: 96 km/h", point.getAlertMessage());
    }

    @Test
    public void opensTheAlertsPointWhenTheMapHasLoadedBeforeTheTrip() throws Exception {
        AlertProfileActivity screen = open(9001);
        // onMapLoaded is not called here, so the point must open through the path where the map
        // loaded first and the trip came later.
        waitFor(() -> pointOpened(screen));
    }

    @Test
    public void vehicleButtonOpensTheAsset() throws Exception {
        AlertProfileActivity screen = open(9001);
        screen.findViewById(R.id.btnVehicle).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AssetProfileActivity.class.getName(), intent.getComponent().getClassName());
        // Alert 9001's vehicle is asset 101, passed as the parcelable "asset" extra.
        assertEquals(101, ((AssetModel) intent.getParcelableExtra("asset")).getId());
    }

    @Test
    public void systemAlertHasNoAssetToOpen() throws Exception {
        AlertProfileActivity screen = open(9008);
        // Alert 9008 has no vehicle: its title shows the no_asset text and the vehicle button
        // starts nothing.
        assertEquals(app.getString(R.string.no_asset), text(screen, R.id.txtUserTitle));
        screen.findViewById(R.id.btnVehicle).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deleteFromTheMenuDeletesOnTheServerAndGoesBack() throws Exception {
        AlertProfileActivity screen = open(9001);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAlertMenuButton));
        // The positive button confirms the delete, and the screen finishes only after the server
        // call, which waitFor waits on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        JSONArray left = server.alerts();
        // Eight alerts before and seven after, both on the server and in the app's own list.
        assertEquals(7, left.length());
        for (int i = 0; i < left.length(); i++) {
            assertTrue(left.getJSONObject(i).getLong("id") != 9001);
        }
        assertEquals(7, app.getCurrentAlertList().size());
    }

    @Test
    public void failedDeleteShowsAnErrorAndStays() throws Exception {
        AlertProfileActivity screen = open(9001);
        // the screen settles first (trip drawn, the alert's point opened, its message loaded): only the delete fails
        waitFor(() -> pointOpened(screen)
                && trip(screen).getTrip().getTripPointsHashMap().get(700002L).getAlertMessage() != null);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAlertMenuButton));
        // The server is stopped after the dialog opens but before it is confirmed, so only the
        // delete request meets a dead server.
        server.stop();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.errorDeletingAlert).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // Nothing was removed locally: the app's list still holds all eight alerts and the screen
        // stays open.
        assertEquals(8, app.getCurrentAlertList().size());
    }
}
