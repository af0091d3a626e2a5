/*
 * Opens a place's profile the way a user does: log in, switch the pager to the places tab and tap
 * the row with the wanted name. It waits for the contact text the server returns, then checks the
 * details and map geometry and the dial and directions intents. It also checks the here, nearby
 * and stops tabs with their clicks, refreshes driven by UpdaterService with reported positions,
 * and the edit dialog, whose result is read back from the server with refPoint. Started activities
 * are taken one at a time from the application's shadow queue.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.services.UpdaterService;

public class PlaceProfileActivityTest extends AppTestCase {

    private PlaceProfileActivity profile;

    /** Logs in, opens the places tab and taps the place's row; waits for the server's details. */
    private void openPlace(String name, String contact) throws Exception {
        // The pager page at index 1 is the places tab; its list view exists only after the page is
        // created, hence the wait.
        MainActivity main = logIn();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> main.findViewById(R.id.placesListView) != null);
        ListView list = (ListView) main.findViewById(R.id.placesListView);
        // Clicks every row whose name matches; if none does, started() gets no
        // PlaceProfileActivity.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PlaceModel) list.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        profile = started(PlaceProfileActivity.class);
        // The contact text comes from the server's details, so its arrival marks the profile as
        // loaded.
        waitFor(() -> text(R.id.txtContactName).equals(contact));
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void detailsAndGeometryComeFromTheServer() throws Exception {
        openPlace("Harbor Client", "Ms. Smith 555-0142");
        assertEquals("Harbor Client", text(R.id.txtPlaceTitle));
        assertEquals("CLIENT", text(R.id.txtTypeOfPlace));
        assertEquals(profile.getString(R.string.using_as_address), text(R.id.txtUsingAsAddress));
        // the circle is drawn and the camera zooms in on its centre
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) profile.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        // The latitude check adds 34.62 and compares the absolute value within 1e-6, so it waits
        // for the camera to reach the circle's centre.
        waitFor(() -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude + 34.62) < 1e-6);
        assertEquals(-58.365, map[0].getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void contactPhoneDials() throws Exception {
        openPlace("Harbor Client", "Ms. Smith 555-0142");
        TextView contact = (TextView) profile.findViewById(R.id.txtContactName);
        ClickableSpan[] spans = ((Spanned) contact.getText()).getSpans(0, contact.length(), ClickableSpan.class);
        // Exactly one clickable span is expected in the contact text, the phone number, and the
        // dial intent carries only the number.
        assertEquals(1, spans.length);
        spans[0].onClick(contact);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0142", dial.getDataString());
    }

    @Test
    public void directionsOpenTheMapsAppAtThePlace() throws Exception {
        openPlace("Harbor Client", "Ms. Smith 555-0142");
        profile.findViewById(R.id.fabDirections).performClick();
        Intent geo = nextStarted();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI names the place's point twice: as the map position and as the query.
        assertEquals("geo:-34.62,-58.365?q=-34.62,-58.365", geo.getDataString());
    }

    @Test
    public void hereNearbyAndStopsOpenTheirScreens() throws Exception {
        openPlace("Main Depot", "Gate 555-0100");
        LinearLayout here = (LinearLayout) profile.findViewById(R.id.assetsListLayout);
        // The "here" list holds only the asset inside the place.
        assertEquals(1, here.getChildCount());
        assertEquals("Truck 12", text(here.getChildAt(0), R.id.lblDescription));

        // nearby: the four other assets, nearest first, all shown at once
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(1).select();
        LinearLayout nearby = (LinearLayout) profile.findViewById(R.id.assetsNearbyListLayout);
        // The nearby list shows all four other assets at once, nearest first; the first is 1.6 km
        // away.
        assertEquals(4, nearby.getChildCount());
        assertEquals("Van 3", text(nearby.getChildAt(0), R.id.lblDescription));
        assertEquals("1.6 km", text(nearby.getChildAt(0), R.id.txtDistanceFromPlace));
        assertEquals("trailer 9", text(nearby.getChildAt(3), R.id.lblDescription));
        assertEquals("4 " + profile.getString(R.string.nearest), text(R.id.txtAssetsNearbyTitle));
        // none left: "more" adds nothing and greys out
        profile.findViewById(R.id.btnMoreAssets).performClick();
        assertEquals(4, nearby.getChildCount());
        assertFalse(profile.findViewById(R.id.btnMoreAssets).isEnabled());
        nearby.getChildAt(0).performClick();
        assertEquals(102, ((AssetModel) nextStarted().getParcelableExtra("asset")).getId());

        // stops at the place (stopsAtRef), newest first; a stop opens its trip at that point
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(2).select();
        LinearLayout stops = (LinearLayout) profile.findViewById(R.id.lastStopsLayout);
        // Stops load asynchronously, so the wait is for all three rows.
        waitFor(() -> stops.getChildCount() == 3);
        assertEquals("Truck 12", text(stops.getChildAt(0), R.id.txtTitle));
        assertEquals("Bus 7", text(stops.getChildAt(2), R.id.txtTitle));
        stops.getChildAt(0).performClick();
        Intent trip = nextStarted();
        assertEquals(TripProfileActivity.class.getName(), trip.getComponent().getClassName());
        // A stop opens its trip at that stop's point, carrying the trip id, point id and asset.
        assertEquals(3002, trip.getLongExtra("trip_id", 0));
        assertEquals(700010, trip.getLongExtra("trip_point_id", 0));
        assertEquals(101, ((AssetModel) trip.getParcelableExtra("asset")).getId());

        here.getChildAt(0).performClick();
        AssetProfileActivity asset = started(AssetProfileActivity.class);
        assertEquals("Truck 12", ((TextView) asset.findViewById(R.id.assetProfileDescription)).getText().toString());
    }

    @Test
    public void nearbyRowsComeBackAfterARefreshWithNoneOutside() throws Exception {
        openPlace("Main Depot", "Gate 555-0100");
        UpdaterService updater = startedUpdater();
        // All four other assets are reported at one point, which the following wait shows lies
        // inside the place: the "here" list grows to all five assets.
        for (long id : new long[] {102, 103, 104, 105}) {
            server.report(id, -34.6037, -58.3816, 0, 0, 1);
        }
        updater.requestFastUpdate();
        LinearLayout here = (LinearLayout) profile.findViewById(R.id.assetsListLayout);
        waitFor(() -> here.getChildCount() == 5);
        // Moving asset 105 away takes it out of "here" (five rows to four) and puts it back in the
        // nearby list as its only row.
        server.report(105, -34.64, -58.41, 0, 0, 2);
        updater.requestFastUpdate();
        waitFor(() -> here.getChildCount() == 4);
        assertEquals(1, ((LinearLayout) profile.findViewById(R.id.assetsNearbyListLayout)).getChildCount());
        assertFalse(profile.findViewById(R.id.btnMoreAssets).isEnabled());
    }

    /** Opens the edit dialog and changes the name, the contact and the type. */
    private AlertDialog edit(String name, String contact, int type) {
        // The menu handler is called directly with a fake item rather than through a menu click.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.editPlaceMenuButton));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.edtDialogName)).setText(name);
        ((TextView) dialog.findViewById(R.id.edtDialogContact)).setText(contact);
        ((Spinner) dialog.findViewById(R.id.spinDialogType)).setSelection(type);
        return dialog;
    }

    @Test
    public void editedPlaceIsSavedOnTheServer() throws Exception {
        openPlace("Harbor Client", "Ms. Smith 555-0142");
        edit("Harbor Office", "Mr. Jones 555-0199", 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.txtPlaceTitle).equals("Harbor Office"));
        assertEquals("MECHANIC", text(R.id.txtTypeOfPlace));
        assertEquals("Mr. Jones 555-0199", text(R.id.txtContactName));
        // The saved place is found on the server by its new name; its id stays 14, and t, c and
        // uaa hold the type, contact and flag sent.
        JSONObject rp = server.refPoint("Harbor Office");
        assertNotNull(rp);
        assertEquals(14, rp.getLong("id"));
        assertEquals(3, rp.getInt("t"));
        assertEquals("Mr. Jones 555-0199", rp.getString("c"));
        assertEquals(1, rp.getInt("uaa"));
        // No entry under the old name remains, so the edit renamed the place rather than adding
        // one.
        assertNull(server.refPoint("Harbor Client"));
    }

    @Test
    public void thePlaceIsDrawnOnceAndRecolouredInPlace() throws Exception {
        openPlace("Harbor Client", "Ms. Smith 555-0142");
        GoogleMap[] map = MapTaps.mapOf(profile.getFragmentManager().findFragmentById(R.id.mapFragment));
        waitFor(() -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude + 34.62) < 1e-6);
        // Reads the map's "circles" list by reflection: one circle before the edit and still one
        // after, so the recolour reuses the circle rather than adding a new one.
        Field circles = GoogleMap.class.getDeclaredField("circles");
        circles.setAccessible(true);
        assertEquals(1, ((List<?>) circles.get(map[0])).size());
        edit("Harbor Client", "Ms. Smith 555-0142", 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.txtTypeOfPlace).equals("MECHANIC"));
        assertEquals(1, ((List<?>) circles.get(map[0])).size());
    }

    @Test
    public void failedEditKeepsThePlaceAndSaysSo() throws Exception {
        openPlace("Harbor Client", "Ms. Smith 555-0142");
        AlertDialog dialog = edit("Harbor Office", "Ms. Smith 555-0142", 2);
        // The server is stopped after the dialog is filled and before it is confirmed, so only the
        // save request fails.
        server.stop();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> profile.getString(R.string.errorEditingPlace).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the shown title keeps the old name.
        assertEquals("Harbor Client", text(R.id.txtPlaceTitle));
    }
}
