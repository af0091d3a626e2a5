/*
 * Tests the driver profile screen as reached from the Drivers tab: each test logs in, starts the
 * requested updater service, opens the tab with DriversFragmentTest's helper and taps a row, then
 * works the edit form, the asset buttons and the trips button. Checks cover the stub server's
 * driver and vehicle records, the text the screen shows, and the result code and "driver_result"
 * extra it sets for its caller. The main screen and drivers list are kept in fields so that
 * returnToDriversTab can hand that result back to the main screen and the tab's rows be read
 * afterwards.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetDriver;

/** The driver profile, opened from a row of the Drivers tab as the tab opens it. */
public class DriverActivityTest extends AppTestCase {

    /**
     * Set by openDriver and read by returnToDriversTab, so each test calls openDriver before
     * returning a result.
     */
    private MainActivity main;
    private ListView driversList;

    /** Row 0 = Doe, John (Truck 12), 1 = Moe, Max (available), 2 = Roe, Jane (Van 3). */
    private DriverActivity openDriver(int row) throws Exception {
        main = logIn();
        // The service the login asked the host to start is started here, before the tab is opened,
        // as the host would.
        startedUpdater();
        driversList = DriversFragmentTest.openDriversTab(this, main);
        driversList.performItemClick(driversList.getAdapter().getView(row, null, driversList), row, row);
        return started(DriverActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the driver screen's result back to the Drivers tab's host, as Android does on return. */
    private void returnToDriversTab(DriverActivity driver) {
        // The driver screen's own intent stands as the request, with the result code and intent
        // that screen set, so the main screen handles it as a return from this driver.
        shadowOf(main).receiveResult(driver.getIntent(), shadowOf(driver).getResultCode(),
                shadowOf(driver).getResultIntent());
    }

    @Test
    public void editSavesFieldsAndPictureOnTheServerAndShowsThem() throws Exception {
        // Row 1 is Max Moe, driver 9, with no asset; saving sends first name, phone, licence and
        // picture to the server as "fn", "m", "l" and "p".
        DriverActivity screen = openDriver(1);
        assertEquals("Moe, Max", text(screen, R.id.txtDriverName));
        screen.findViewById(R.id.btnEditDriver).performClick();
        assertEquals("Max", text(screen, R.id.edtDriverFirstName));
        type(screen, R.id.edtDriverFirstName, "Maxwell");
        type(screen, R.id.edtDriverPhone, "+15550199");
        type(screen, R.id.edtDriverLicense, "E-1111");
        screen.findViewById(R.id.btnChangeDriverPicture).performClick();
        GalleryPick.pickFromGallery(screen);
        screen.findViewById(R.id.btnSaveDriver).performClick();

        waitFor(() -> "Maxwell".equals(server.driver(9).optString("fn")));
        assertEquals("+15550199", server.driver(9).getString("m"));
        assertEquals("E-1111", server.driver(9).getString("l"));
        assertEquals("9_2", server.driver(9).getString("p"));
        // After a successful save the info layout shows again with the name in "Last, First" form,
        // and the edit layout is hidden.
        waitFor(() -> screen.findViewById(R.id.driverInfoLayout).getVisibility() == View.VISIBLE);
        assertEquals("Moe, Maxwell", text(screen, R.id.txtDriverName));
        assertEquals("+15550199", text(screen, R.id.txtDriverPhone));
        assertEquals(View.GONE, screen.findViewById(R.id.editDriverLayout).getVisibility());
    }

    @Test
    public void removingTheAssetReturnsOkAndTheTabShowsTheDriverAvailable() throws Exception {
        // Row 0 is John Doe, driver 7, on Truck 12 (vehicle 101); removing the asset asks for
        // confirmation first.
        DriverActivity screen = openDriver(0);
        assertEquals("Truck 12", text(screen, R.id.txtDriverAsset));
        screen.findViewById(R.id.btnRemoveAsset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> server.vehicle(101).getLong("did") == -1);
        waitFor(() -> app.getString(R.string.available).equals(text(screen, R.id.txtDriverAsset)));
        assertEquals(View.GONE, screen.findViewById(R.id.btnRemoveAsset).getVisibility());
        // Removing the asset sets RESULT_OK with driver 7 in "driver_result", and handing that
        // back makes the tab list him as available.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        AssetDriver result = shadowOf(screen).getResultIntent().getParcelableExtra("driver_result");
        assertEquals(7, result.getId());

        returnToDriversTab(screen);
        assertTrue(DriversFragmentTest.rows(driversList).contains("Doe, John / Available"));
    }

    @Test
    public void assigningAnAssetReturnsOneAndTheTabShowsIt() throws Exception {
        DriverActivity screen = openDriver(1);
        screen.findViewById(R.id.btnAssignAsset).performClick();
        DriversFragmentTest.pickAsset("Bus 7");

        waitFor(() -> server.vehicle(103).getLong("did") == 9);
        waitFor(() -> "Bus 7".equals(text(screen, R.id.txtDriverAsset)));
        // Assigning sets result code 1, not RESULT_OK, with the driver's new asset id 103 in
        // "driver_result".
        assertEquals(1, shadowOf(screen).getResultCode());
        AssetDriver result = shadowOf(screen).getResultIntent().getParcelableExtra("driver_result");
        assertEquals(103, result.getAssetID());

        returnToDriversTab(screen);
        assertTrue(DriversFragmentTest.rows(driversList).contains("Moe, Max / Bus 7"));
    }

    @Test
    public void tripsButtonOpensTheDriversTrips() throws Exception {
        DriverActivity screen = openDriver(0);
        screen.findViewById(R.id.btnDriverTrips).performClick();
        TripListActivity trips = started(TripListActivity.class);
        Intent intent = trips.getIntent();
        // The trips list is opened for the driver entity with driver 7 in its extras, and its
        // title is "TRIPS: " followed by the driver name.
        assertEquals(StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY, intent.getSerializableExtra("entity"));
        assertEquals(7, ((AssetDriver) intent.getParcelableExtra("driver")).getId());
        assertEquals("TRIPS: Doe, John", trips.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void failedSaveShowsTheFailureToastAndKeepsTheForm() throws Exception {
        DriverActivity screen = openDriver(1);
        screen.findViewById(R.id.btnEditDriver).performClick();
        type(screen, R.id.edtDriverFirstName, "Maxwell");
        // The server goes down after the form has opened, so only the save fails: the toast shows,
        // the form stays open and the name shown is unchanged.
        server.stop();
        screen.findViewById(R.id.btnSaveDriver).performClick();
        String failed = app.getString(R.string.driver_activity_could_not_save);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editDriverLayout).getVisibility());
        assertEquals("Moe, Max", text(screen, R.id.txtDriverName));
    }

    @Test
    public void saveWithoutAnyNameIsRefusedOnTheScreen() throws Exception {
        DriverActivity screen = openDriver(1);
        screen.findViewById(R.id.btnEditDriver).performClick();
        // A first name of one space with an empty last name counts as no name, so the toast shows
        // at once, with no wait, and the server's "fn" stays "Max".
        type(screen, R.id.edtDriverFirstName, " ");
        type(screen, R.id.edtDriverLastName, "");
        screen.findViewById(R.id.btnSaveDriver).performClick();
        assertEquals(app.getString(R.string.driver_activity_name_required), ShadowToast.getTextOfLatestToast());
        assertEquals("Max", server.driver(9).getString("fn"));
    }
}
