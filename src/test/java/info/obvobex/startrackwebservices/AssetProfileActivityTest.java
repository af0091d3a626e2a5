/*
 * Exercises the asset profile screen against the stub server: each test logs in through the base
 * class, opens the profile for a seeded asset, then drives its menu items, buttons and support
 * AlertDialogs and checks both the screen and the server's stored vehicle, command and driver
 * data. Results of actions that reach the server are read through waitFor, since they show only
 * after the main looper has run. The helpers find each new dialog by waiting until one other than
 * the last shows, find the lone text field inside a dialog's view tree, and read the first row of
 * the history or stops lists. Failure cases stop the server after the screen has loaded, so only
 * the action under test fails.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.Command;

/** The asset profile, started with "asset" as the Assets tab starts it. */
public class AssetProfileActivityTest extends AppTestCase {

    /**
     * Logs in, then searches the app's fast-update asset array for the id and passes that model
     * itself in the "asset" extra, as the Assets tab does; an id with no asset ends in an
     * AssertionError rather than a screen.
     */
    private AssetProfileActivity open(long id) throws Exception {
        MainActivity main = logIn();
        for (AssetModel asset : app.getFastUpdateItemModelsArray()) {
            if (asset.getId() == id) {
                Intent intent = new Intent(main, AssetProfileActivity.class).putExtra("asset", asset);
                AssetProfileActivity screen = Robolectric.buildActivity(AssetProfileActivity.class, intent).setup().get();
                // The status line is filled only once the profile has its data, so waiting for it
                // keeps tests from reading a half-filled screen.
                waitFor(() -> text(screen, R.id.assetProfileStatusName).length() > 0);
                return screen;
            }
        }
        throw new AssertionError("no asset " + id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a support AlertDialog other than {@code previous} to show. */
    private AlertDialog nextDialog(Dialog previous) throws Exception {
        // The last dialog stays the latest until a new one is made, so comparing with previous
        // keeps a caller from taking back the dialog it just answered; isShowing skips one made
        // but not yet shown, and null for previous accepts any showing AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText met, or null when there
     * is none; the loop tests for ViewGroup, so a leaf that is not an EditText ends at once with
     * null.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** First line of the first row of a history or stops list. */
    private static String firstRow(Activity activity, int layoutId, int textId) {
        LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
        // An empty list, or a first row without that text view, gives "" so that waitFor keeps
        // polling instead of failing on a cast or null.
        if (layout.getChildCount() == 0 || layout.getChildAt(0).findViewById(textId) == null) {
            return "";
        }
        // Only the first line is kept, so a row reading "Request position" followed by more lines
        // compares equal to "Request position".
        return ((TextView) layout.getChildAt(0).findViewById(textId)).getText().toString().split("\n")[0];
    }

    @Test
    public void showsTheAssetItsStatusHistoryAndStops() throws Exception {
        // Asset 101 is seeded with a driver, so the remove-driver button is visible; its history
        // and stops load after the header, hence the two waits before the stops count of 4 is
        // checked.
        AssetProfileActivity screen = open(101);
        assertEquals("Truck 12", text(screen, R.id.assetProfileDescription));
        assertEquals("Status: Normal", text(screen, R.id.assetProfileStatusName));
        assertEquals("Driver: Doe, John", text(screen, R.id.assetProfileDriver));
        assertEquals("Odometer: 123456.7 km", text(screen, R.id.assetProfileOdometer));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAssetProfileRemoveDriver).getVisibility());
        waitFor(() -> firstRow(screen, R.id.assetProfileHistoryLayout, R.id.assetProfileHistoryDescription)
                .equals("Request position"));
        waitFor(() -> firstRow(screen, R.id.assetProfileStopsLayout, R.id.txtTitle).equals("Main Depot"));
        assertEquals(4, ((LinearLayout) screen.findViewById(R.id.assetProfileStopsLayout)).getChildCount());
    }

    @Test
    public void sendsACommandWithItsParameterAndShowsItInTheHistory() throws Exception {
        AssetProfileActivity screen = open(101);
        shadowOf(screen).clickMenuItem(R.id.assetProfileSendCommandMenuButton);
        AlertDialog commands = nextDialog(null);
        ListView list = commands.getListView();
        // The loop keeps the last index whose command name is SetSpeedLimit; pick stays -1 if no
        // command has that name.
        int pick = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("SetSpeedLimit".equals(((Command) list.getAdapter().getItem(i)).getCommandName())) {
                pick = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
        AlertDialog params = nextDialog(commands);
        // The parameter dialog shows the command's current value, "80", which is replaced by "60"
        // before it is confirmed.
        EditText limit = field(params.getWindow().getDecorView());
        assertEquals("80", limit.getText().toString());
        limit.setText("60");
        ok(params);

        String accepted = app.getString(R.string.asset_profile_command_accepted);
        waitFor(() -> accepted.equals(ShadowToast.getTextOfLatestToast()));
        // Index 0 of the server's history for 101 is the command just sent, and its description
        // carries the parameter, giving "Set speed limit (limit=60)", the same text the history
        // list then shows at its top.
        JSONObject sent = server.commandHistory(101).getJSONObject(0);
        assertEquals("SetSpeedLimit", sent.getString("cmd"));
        assertEquals("Set speed limit (limit=60)", sent.getString("d"));
        waitFor(() -> firstRow(screen, R.id.assetProfileHistoryLayout, R.id.assetProfileHistoryDescription)
                .equals("Set speed limit (limit=60)"));
    }

    @Test
    public void changesAndRemovesTheDriver() throws Exception {
        AssetProfileActivity screen = open(101);
        // The change-driver dialog lists the app's drivers, so the test waits until that list has
        // loaded before tapping the button.
        waitFor(() -> app.getDriversList() != null);
        screen.findViewById(R.id.btnAssetProfileChangeDriver).performClick();
        AlertDialog drivers = nextDialog(null);
        ListView list = drivers.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AssetDriver) list.getAdapter().getItem(i)).getId() == 9) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The server keeps the asset's driver id in "did"; after choosing driver 9 it reads 9, and
        // after removal it reads -1.
        waitFor(() -> server.vehicle(101).getLong("did") == 9);
        waitFor(() -> text(screen, R.id.assetProfileDriver).equals("Driver: Moe, Max"));

        screen.findViewById(R.id.btnAssetProfileRemoveDriver).performClick();
        // Removal first asks for confirmation; passing the drivers dialog makes sure the
        // confirmation, not the earlier list, is the one answered.
        ok(nextDialog(drivers));
        waitFor(() -> server.vehicle(101).getLong("did") == -1);
        waitFor(() -> text(screen, R.id.assetProfileDriver).equals(app.getString(R.string.asset_profile_no_driver)));
        assertEquals(View.GONE, screen.findViewById(R.id.btnAssetProfileRemoveDriver).getVisibility());
    }

    @Test
    public void editsTheDescription() throws Exception {
        AssetProfileActivity screen = open(101);
        shadowOf(screen).clickMenuItem(R.id.assetProfileEditDescriptionMenuButton);
        AlertDialog dialog = nextDialog(null);
        field(dialog.getWindow().getDecorView()).setText("Truck 12b");
        ok(dialog);
        // The server keeps the asset description in "vd", and the header shows the new text once
        // the update has gone through.
        waitFor(() -> "Truck 12b".equals(server.vehicle(101).getString("vd")));
        waitFor(() -> text(screen, R.id.assetProfileDescription).equals("Truck 12b"));
    }

    @Test
    public void changesThePictureFromTheGallery() throws Exception {
        // Asset 102 starts with no picture, so its picture view is GONE until a picked image makes
        // it visible.
        AssetProfileActivity screen = open(102);
        assertEquals(View.GONE, screen.findViewById(R.id.assetProfilePicture).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.assetProfileChangePictureMenuButton);
        GalleryPick.pickFromGallery(screen);
        waitFor(() -> screen.findViewById(R.id.assetProfilePicture).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedUpdateShowsTheFailureToast() throws Exception {
        AssetProfileActivity screen = open(101);
        // The server goes down only after the profile has loaded, so the description update is
        // what fails, and the header keeps "Truck 12".
        server.stop();
        shadowOf(screen).clickMenuItem(R.id.assetProfileEditDescriptionMenuButton);
        AlertDialog dialog = nextDialog(null);
        field(dialog.getWindow().getDecorView()).setText("Truck 12b");
        ok(dialog);
        String failed = app.getString(R.string.asset_profile_error_update);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Truck 12", text(screen, R.id.assetProfileDescription));
    }

    @Test
    public void tappingAStopOpensItsTrip() throws Exception {
        AssetProfileActivity screen = open(101);
        LinearLayout stops = (LinearLayout) screen.findViewById(R.id.assetProfileStopsLayout);
        // The stops are drawn after the header, so the tap waits until all four rows are in place.
        waitFor(() -> stops.getChildCount() == 4);
        stops.getChildAt(0).performClick();
        // the intent only: TripProfileActivity draws a trip that loads before its map is ready on a null map
        Intent trip = shadowOf(app).getNextStartedActivity();
        assertEquals(TripProfileActivity.class.getName(), trip.getComponent().getClassName());
        // The extras identify the tapped stop: trip 3002 and trip point 700010, opened for the
        // asset entity.
        assertEquals(3002, trip.getLongExtra("trip_id", 0));
        assertEquals(700010, trip.getLongExtra("trip_point_id", 0));
        assertEquals(StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY, trip.getSerializableExtra("entity"));
    }

    @Test
    public void menuOpensTripsAlertsAndProblemReportOfTheAsset() throws Exception {
        AssetProfileActivity screen = open(101);
        shadowOf(screen).clickMenuItem(R.id.assetProfileTripsMenuButton);
        // Each menu item starts one activity, and started() takes the next started intent, so the
        // three checks must run in this order; the trips title is "TRIPS: " followed by the asset
        // description.
        TripListActivity trips = started(TripListActivity.class);
        assertEquals(StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY, trips.getIntent().getSerializableExtra("entity"));
        assertEquals("TRIPS: Truck 12", trips.getSupportActionBar().getTitle().toString());

        shadowOf(screen).clickMenuItem(R.id.assetProfileAlertsMenuButton);
        AlertsListActivity alerts = started(AlertsListActivity.class);
        assertEquals(101, ((AssetModel) alerts.getIntent().getParcelableExtra("asset")).getId());

        shadowOf(screen).clickMenuItem(R.id.assetProfileReportProblemMenuButton);
        ReportProblemActivity report = started(ReportProblemActivity.class);
        assertEquals(101, ((AssetModel) report.getIntent().getParcelableExtra("asset")).getId());
    }

    @Test
    public void savesThePositionAsAPlaceAndToastsOnReturn() throws Exception {
        AssetProfileActivity screen = open(101);
        shadowOf(screen).clickMenuItem(R.id.assetProfileSavePlaceMenuButton);
        // The save-place screen is started for a result, so its intent is read from the profile's
        // started-for-result queue, not from the app's.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SaveReferencePointActivity.class.getName(), intent.getComponent().getClassName());
        SaveReferencePointActivity save = Robolectric.buildActivity(SaveReferencePointActivity.class, intent)
                .setup().get();
        // The place screen does not finish on setup when given this intent, whose radius extra is
        // 50.
        assertFalse(save.isFinishing());
        assertEquals(50, intent.getIntExtra(StartrackApp.RADIUS_EXTRA, 0));
        // Returning RESULT_OK to the profile makes it show the place-saved toast while its own
        // screen stays shown.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.asset_profile_place_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.assetProfileDescription).isShown());
    }
}
