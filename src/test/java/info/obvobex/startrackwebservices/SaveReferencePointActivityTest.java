/*
 * Tests SaveReferencePointActivity, which saves a named circle or polygon to the test server. The
 * screen is opened either through AssetProfileActivity's save-place menu item or directly with
 * location, shape type, radius, zoom and, for polygons, bounds and corner extras. cameraOnceLoaded
 * waits for the map preview to reach the expected target, and save fills in the name, contact and
 * type and clicks save. Tests then check the result code, the toast and the stored JSON fields,
 * and also cover a blank name, a stopped server, and filling the contact from the Contacts
 * provider registered under the contacts authority.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import info.obvobex.startrackwebservices.app.StartrackApp;

public class SaveReferencePointActivityTest extends AppTestCase {

    /** Logs in, opens trailer 9's profile and taps "save place", as the app starts the circle. */
    private SaveReferencePointActivity openForTrailer() throws Exception {
        logIn();
        // Vehicle 105, taken from the app's current data, is passed to the profile as its asset
        // extra.
        Intent intent = new Intent(app, AssetProfileActivity.class).putExtra("asset", app.getCurrentVehiclesData().get(105L));
        AssetProfileActivity assetProfile = Robolectric.buildActivity(AssetProfileActivity.class, intent).setup().get();
        // The menu item is selected directly, without an inflated menu; the profile then starts
        // the save screen, which started returns.
        assetProfile.onOptionsItemSelected(new RoboMenuItem(R.id.assetProfileSavePlaceMenuButton));
        return started(SaveReferencePointActivity.class);
    }

    /** Logs in and starts the screen with the extras AssetProfileActivity sends for trailer 9. */
    private SaveReferencePointActivity openCircle() throws Exception {
        logIn();
        // The centre matches the trailer's position checked in circleAroundTheAssetIsSaved, and
        // radius 50 is what the server stores as r for a circle.
        Intent intent = new Intent(app, SaveReferencePointActivity.class)
                .putExtra(StartrackApp.LOCATION_EXTRA, new LatLng(-34.64, -58.41))
                .putExtra(StartrackApp.RPTYPE_EXTRA, (byte) 1)
                .putExtra(StartrackApp.RADIUS_EXTRA, 50)
                .putExtra(StartrackApp.ZOOM_EXTRA, 16f);
        return Robolectric.buildActivity(SaveReferencePointActivity.class, intent).setup().get();
    }

    private CameraPosition cameraOnceLoaded(SaveReferencePointActivity save, LatLng expectedTarget) throws Exception {
        // A one-element array lets the asynchronous callback hand the map back, since a lambda can
        // only capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) save.getSupportFragmentManager().findFragmentById(R.id.mapView2)).getMapAsync(m -> map[0] = m);
        // The wait requires the target latitude to be within 1e-6 of the expected value, not just
        // a ready map, because a ready map alone does not show that the preview has been
        // positioned.
        waitFor(() -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - expectedTarget.latitude) < 1e-6);
        return map[0].getCameraPosition();
    }

    /**
     * The type argument is a spinner position; in both saving tests the stored t equals it, and
     * the contact text is always the same.
     */
    private void save(SaveReferencePointActivity save, String name, int type) {
        ((EditText) save.findViewById(R.id.edtRefPointName)).setText(name);
        ((EditText) save.findViewById(R.id.edtRefPointContact)).setText("Yard 555-0177");
        ((Spinner) save.findViewById(R.id.spinRefPointType)).setSelection(type);
        save.findViewById(R.id.btnSaveRefPoint).performClick();
    }

    @Test
    public void circleAroundTheAssetIsSaved() throws Exception {
        SaveReferencePointActivity save = openForTrailer();
        CameraPosition camera = cameraOnceLoaded(save, new LatLng(-34.64, -58.41));
        // The profile's zoom reaches the preview as 16, within 0.01.
        assertEquals(16f, camera.zoom, 0.01f);
        save(save, "Ruta Yard", 4);
        // A successful save finishes the activity with RESULT_OK and shows the saved toast.
        waitFor(save::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        assertEquals(save.getString(R.string.referencePointSaved), ShadowToast.getTextOfLatestToast());

        // The circle is stored with t equal to spinner position 4, r equal to radius 50, the
        // centre as y for latitude and x for longitude, and v empty because a circle has no
        // polygon text.
        JSONObject rp = server.refPoint("Ruta Yard");
        assertEquals(4, rp.getInt("t"));
        assertEquals(50, rp.getInt("r"));
        assertEquals(-34.64, rp.getDouble("y"), 1e-6);
        assertEquals(-58.41, rp.getDouble("x"), 1e-6);
        assertEquals("Yard 555-0177", rp.getString("c"));
        assertEquals("", rp.getString("v"));
        // the asset's place is now the new circle
        waitFor(() -> server.vehicle(105).getLong("rpid") == rp.getLong("id"));
    }

    @Test
    public void polygonIsSaved() throws Exception {
        logIn();
        // The corners form a square 0.02 degrees on each side; corners 0 and 2 are opposite, so
        // they serve as the bounds' south-west and north-east.
        ArrayList<LatLng> corners = new ArrayList<>(Arrays.asList(new LatLng(-34.65, -58.42),
                new LatLng(-34.65, -58.40), new LatLng(-34.63, -58.40), new LatLng(-34.63, -58.42)));
        // a polygon drawn on a map: its first corner, the shape type byte 0, the zoom, its bounds and corners
        Intent intent = new Intent(app, SaveReferencePointActivity.class)
                .putExtra(StartrackApp.LOCATION_EXTRA, corners.get(0))
                .putExtra(StartrackApp.RPTYPE_EXTRA, (byte) 0)
                .putExtra(StartrackApp.ZOOM_EXTRA, 15f)
                .putExtra(StartrackApp.BOUNDS_EXTRA, new LatLngBounds(corners.get(0), corners.get(2)))
                .putParcelableArrayListExtra(StartrackApp.POINTS_EXTRA, corners);
        SaveReferencePointActivity save = Robolectric.buildActivity(SaveReferencePointActivity.class, intent).setup().get();
        // the preview fits the polygon's bounds
        CameraPosition camera = cameraOnceLoaded(save, new LatLng(-34.64, -58.41));
        // -58.41 is midway between -58.42 and -58.40, just as -34.64, checked by cameraOnceLoaded,
        // is midway between the latitudes.
        assertEquals(-58.41, camera.target.longitude, 1e-6);
        save(save, "South Lot", 1);
        waitFor(save::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());

        JSONObject rp = server.refPoint("South Lot");
        assertEquals(1, rp.getInt("t"));
        // A polygon is stored with radius 0.
        assertEquals(0, rp.getInt("r"));
        // v is WKT text with longitude before latitude for each corner, and the first corner
        // repeated at the end to close the ring; -58.40 prints as -58.4.
        assertEquals("POLYGON((-58.42 -34.65,-58.4 -34.65,-58.4 -34.63,-58.42 -34.63,-58.42 -34.65))", rp.getString("v"));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        SaveReferencePointActivity save = openCircle();
        // A name of three spaces must be refused just like an empty one.
        save(save, "   ", 0);
        // Idling the main looper runs anything the click posted before the error is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = (EditText) save.findViewById(R.id.edtRefPointName);
        assertEquals(save.getString(R.string.enter_name_error), String.valueOf(name.getError()));
        assertFalse(save.isFinishing());
        // RESULT_CANCELED is an activity's default result code, so this shows that no result was
        // set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
    }

    @Test
    public void failedSaveStaysOpenAndSaysSo() throws Exception {
        SaveReferencePointActivity save = openCircle();
        // With the server stopped the save fails, the screen stays open, and the typed name
        // remains in the field.
        server.stop();
        save(save, "Ruta Yard", 0);
        waitFor(() -> save.getString(R.string.referencePointNotSaved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(save.isFinishing());
        assertTrue(((EditText) save.findViewById(R.id.edtRefPointName)).getText().toString().equals("Ruta Yard"));
    }

    @Test
    public void pickedContactFillsTheContactField() throws Exception {
        // The provider is registered before the screen opens, so the resolver finds it under the
        // contacts authority.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SaveReferencePointActivity save = openCircle();
        save.findViewById(R.id.btnAddContact).performClick();
        // The button starts an ACTION_PICK for a result, which the test answers with the URI of
        // contact 1.
        Intent pick = shadowOf(save).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(save).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        // The field combines the display name, the phones joined by a comma and a space, and the
        // email after a dash.
        assertEquals("Ann Lee: 555-0101, 555-0102 - ann@yard.example",
                ((EditText) save.findViewById(R.id.edtRefPointContact)).getText().toString());
    }

    /** The device's contacts: one contact with two phones and an email. */
    public static class Contacts extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // URIs are matched by prefix, so phone and email lookups with extra path segments
            // still match; selection and args are ignored, so every contact id gets the same rows.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{"555-0101"});
                phones.addRow(new Object[]{"555-0102"});
                return phones;
            }
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                emails.addRow(new Object[]{"ann@yard.example"});
                return emails;
            }
            // Any other URI, including the picked contact's URI, returns one row with id 1 and
            // HAS_PHONE_NUMBER 1, after which the test expects phone numbers in the result.
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{"1", "Ann Lee", "1"});
            return contact;
        }
    }
}
