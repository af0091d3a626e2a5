/*
 * Exercises the assets tab of the main screen against a stub server that holds five assets. The
 * tests cover listing by name or by recent use, search filtering, starting the profile and
 * filtered-map activities, the tab's map markers and map search, and swipe-to-change status. Every
 * test starts with openTab, which sets main and tab. Map tests then call openMap, which sets
 * mapFragment and map, so openMap must follow openTab. The helpers read items from the list
 * adapter rather than from laid-out rows, and the @Before step clears the adapters' remembered
 * search text so an earlier query cannot filter a new test's list.
 */
package info.obvobex.startrackwebservices.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.AppTestCase;
import info.obvobex.startrackwebservices.AssetProfileActivity;
import info.obvobex.startrackwebservices.FilteredMapActivity;
import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.MapTaps;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.adapters.AssetsListAdapter;
import info.obvobex.startrackwebservices.adapters.MapListAdapter;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.VehicleStatus;
import info.obvobex.startrackwebservices.stubserver.StubServer;

public class AssetsFragmentTest extends AppTestCase {

    private MainActivity main;
    private AssetsFragment tab;

    /** The adapters keep the last search text in static fields, which outlive one test's app. */
    @Before
    public void forgetLastSearch() throws Exception {
        // Clears the field on both adapter classes; set(null, null) passes no instance because the
        // field is static.
        for (Class<?> adapter : new Class<?>[] {AssetsListAdapter.class, MapListAdapter.class}) {
            Field text = adapter.getDeclaredField("lastFilteredText");
            text.setAccessible(true);
            text.set(null, null);
        }
    }

    private void openTab() throws Exception {
        main = logIn();
        // Page 0 of the section pager is taken as the assets tab. The wait ends once its view
        // exists and the list has laid out at least one row.
        tab = (AssetsFragment) main.getSectionPagerAdapter().getItem(0);
        waitFor(() -> tab.getView() != null && tab.assetsList.getChildCount() > 0);
    }

    /**
     * Reads descriptions from the adapter, so the result follows the adapter's order and includes
     * rows that are not on screen.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tab.assetsList.getAdapter().getCount(); i++) {
            names.add(((AssetModel) tab.assetsList.getAdapter().getItem(i)).getDescription());
        }
        return names;
    }

    private void click(int id) throws Exception {
        tab.getView().findViewById(id).performClick();
        // The condition is already true, so waitFor returns at its first check.
        waitFor(() -> true);
    }

    /**
     * Gives the adapter position of the first shown asset with this description, or -1 if none is
     * shown.
     */
    private int position(String description) {
        return shown().indexOf(description);
    }

    /** The next activity the app asked to start: checks its class and returns the Intent. */
    private Intent nextStarted(Class<?> activityClass) throws Exception {
        // Peeking leaves the intent queued and getNextStartedActivity then takes it off the queue,
        // so each call checks the next start in order.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void search(String text) throws Exception {
        // The menu item opens the tab's search view. The query is set without submitting, so
        // filtering follows from the text change alone.
        shadowOf(main).clickMenuItem(R.id.assetsMenuSearch);
        tab.searchView.setQuery(text, false);
        waitFor(() -> true);
    }

    private Fragment mapFragment;
    private GoogleMap map;

    /** Opens the tab's map and waits for the vehicle and reference point markers. */
    private void openMap() throws Exception {
        shadowOf(main).clickMenuItem(R.id.assetsMenuMap);
        // The map layout must be visible right after the menu click, before the map fragment is
        // found.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.mapLayout).getVisibility());
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.assetsMap) != null);
        mapFragment = main.getFragmentManager().findFragmentById(R.id.assetsMap);
        // The map arrives later through m[0], so it is read inside the wait and copied into the
        // field only once it is non-null.
        GoogleMap[] m = MapTaps.mapOf(mapFragment);
        // Ready means one vehicle marker per asset (five) and at least one place marker.
        waitFor(() -> m[0] != null && tab.currentVehiclesOverlay != null
                && tab.currentVehiclesOverlay.getVehiclesHashMap().size() == 5
                && tab.currentRPOverlay != null && !tab.currentRPOverlay.getMarkersHashMap().isEmpty());
        map = m[0];
    }

    private Set<String> titles(Collection<Marker> markers) {
        // A TreeSet sorts the titles and drops duplicates, so results compare equal to sorted sets
        // whatever the marker order.
        Set<String> titles = new TreeSet<>();
        for (Marker marker : markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The texts of the map search list's rows and headers, in order. */
    private List<String> mapSearchRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with no view to reuse. Enabled positions are assets or
            // places read from the name field, and disabled positions are section headers read
            // from the title field.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(list.getAdapter().isEnabled(i) ? R.id.txtNameOfAssetOrPlace : R.id.txtSectionTitle);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void byNameShowsEveryAssetAndRecentShowsTheOpenedOnes() throws Exception {
        openTab();
        // By name, all five stub assets are listed.
        assertEquals(5, shown().size());

        click(R.id.segBtnRecent);
        // Nothing has been opened yet, so recent mode lists nothing and shows the empty-state
        // layout.
        assertEquals(0, shown().size());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.noRecentAssetsLayout).getVisibility());

        click(R.id.segBtnName);
        shadowOf(tab.assetsList).performItemClick(position("Bus 7"));
        nextStarted(AssetProfileActivity.class);
        shadowOf(tab.assetsList).performItemClick(position("Van 3"));
        nextStarted(AssetProfileActivity.class);

        click(R.id.segBtnRecent);
        // Van 3 was opened after Bus 7 and is listed first, so recent mode lists the most recently
        // opened asset first.
        assertEquals(Arrays.asList("Van 3", "Bus 7"), shown());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.noRecentAssetsLayout).getVisibility());
    }

    @Test
    public void savedRecentsOpenTheTabInRecentModeNextTime() throws Exception {
        openTab();
        shadowOf(tab.assetsList).performItemClick(position("Courier phone"));
        nextStarted(AssetProfileActivity.class);

        // the main screen again, as when the app comes back
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab = (AssetsFragment) main.getSectionPagerAdapter().getItem(0);
        waitFor(() -> tab.getView() != null);
        assertEquals(Arrays.asList("Courier phone"), shown());
    }

    @Test
    public void searchFiltersByDescriptionOrPlace() throws Exception {
        openTab();
        search("TR");
        waitFor(() -> shown().size() == 2);
        // "TR" matches "trailer 9" and "Truck 12" regardless of case.
        assertEquals(Arrays.asList("trailer 9", "Truck 12"), shown());
        waitFor(() -> tab.getView().findViewById(R.id.btnViewInMap).getVisibility() == View.VISIBLE);

        tab.searchView.setQuery("yard", false);
        // "yard" matches none of the descriptions shown above, so Bus 7 is found through its
        // place.
        waitFor(() -> shown().equals(Arrays.asList("Bus 7")));

        tab.searchView.setQuery("nothing like it", false);
        waitFor(() -> shown().isEmpty());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.noAssetsFoundLayout).getVisibility());
        // With no results the empty-state layout shows and the view-in-map button is hidden again.
        waitFor(() -> tab.getView().findViewById(R.id.btnViewInMap).getVisibility() == View.GONE);
    }

    @Test
    public void searchLeavesTheAppWideListWhole() throws Exception {
        openTab();
        search("van");
        waitFor(() -> shown().equals(Arrays.asList("Van 3")));
        // Filtering changes only what the adapter shows; the app-wide list still holds all five
        // assets.
        assertEquals(5, app.getFastUpdateItemModelsArray().size());
    }

    @Test
    public void viewInMapShowsTheSearchResultsOnTheirOwnMap() throws Exception {
        openTab();
        search("tr");
        waitFor(() -> tab.getView().findViewById(R.id.btnViewInMap).getVisibility() == View.VISIBLE);
        click(R.id.btnViewInMap);
        // the Intent crosses processes as a Parcel
        Parcel parcel = Parcel.obtain();
        nextStarted(FilteredMapActivity.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras hold AssetModel objects, so they need that class's loader to be unparcelled.
        received.setExtrasClassLoader(AssetModel.class.getClassLoader());

        FilteredMapActivity filtered = Robolectric.buildActivity(FilteredMapActivity.class, received).setup().get();
        waitFor(() -> filtered.currentVehiclesOverlay != null
                && filtered.currentVehiclesOverlay.getVehiclesHashMap().size() == 2);
        // The filtered map shows only the two matches for "tr", vehicles 101 and 105.
        assertEquals(new TreeSet<>(Arrays.asList(101L, 105L)),
                new TreeSet<>(filtered.currentVehiclesOverlay.getVehiclesHashMap().keySet()));
    }

    @Test
    public void rowClickOpensTheAssetProfile() throws Exception {
        openTab();
        shadowOf(tab.assetsList).performItemClick(position("Truck 12"));
        Intent intent = nextStarted(AssetProfileActivity.class);
        // The profile receives the tapped asset as the "asset" extra; Truck 12 has id 101.
        assertEquals(101, ((AssetModel) intent.getParcelableExtra("asset")).getId());
    }

    @Test
    public void markerBalloonOpensTheAssetProfile() throws Exception {
        openTab();
        openMap();
        // Taps the marker of vehicle 102 and waits for its info balloon.
        MapTaps.tap(mapFragment, map, tab.currentVehiclesOverlay.getVehiclesHashMap().get(102L));
        waitFor(() -> MapTaps.balloon(mapFragment) != null);
        assertEquals("Van 3", ((TextView) MapTaps.balloon(mapFragment).findViewById(R.id.title)).getText().toString());

        MapTaps.balloon(mapFragment).performClick();
        Intent intent = nextStarted(AssetProfileActivity.class);
        assertEquals(102, ((AssetModel) intent.getParcelableExtra("asset")).getId());
        // Opening a profile from the map also adds the asset to the recent list.
        click(R.id.segBtnRecent);
        assertEquals(Arrays.asList("Van 3"), shown());
    }

    @Test
    public void mapShowsTheVehiclesAndThePlacesInView() throws Exception {
        openTab();
        openMap();
        // Every asset's marker carries its description as the title and its latitude and longitude
        // as the position.
        for (AssetModel asset : app.getFastUpdateItemModelsArray()) {
            Marker marker = tab.currentVehiclesOverlay.getVehiclesHashMap().get(asset.getId());
            assertEquals(asset.getDescription(), marker.getTitle());
            assertEquals(new LatLng(asset.getLatitude(), asset.getLongitude()), marker.getPosition());
        }
        // the home view (zoom 13 on Main Depot) takes in Harbor Client but not North Yard
        assertEquals(new TreeSet<>(Arrays.asList("Harbor Client", "Main Depot")),
                titles(tab.currentRPOverlay.getMarkersHashMap().values()));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.btnShowRefPoints).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void twoQuickUpdatesLeaveOneMarkerPerVehicle() throws Exception {
        openTab();
        openMap();
        // The same broadcast is sent twice in a row, so the second update starts before the first
        // has finished.
        Intent update = new Intent(app.getString(R.string.info_obvobex_REQUEST_UPDATE));
        app.sendBroadcast(update);
        app.sendBroadcast(update);
        // Waits until no background work is running and the main looper has nothing left to run.
        waitFor(() -> !computing() && shadowOf(Looper.getMainLooper()).isIdle());
        // The map's private markers list is read by reflection to count every marker placed on it,
        // rather than only those the overlay keeps in its map.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        int shown = 0;
        for (Marker marker : (List<Marker>) markers.get(map)) {
            // Markers whose snippet starts with "v-" are the ones counted; five means one per
            // vehicle after both updates.
            shown += marker.getSnippet().startsWith("v-") ? 1 : 0;
        }
        assertEquals(5, shown);
    }

    @Test
    public void placesStillLoadWhenTheSessionHasExpired() throws Exception {
        openTab();
        // Logs in again with a wrong password. The request runs on its own thread, and join makes
        // sure it has finished before the map opens.
        Thread expire = new Thread(() -> app.getApi().sendLoginRequest(StubServer.CLIENT, StubServer.USER, "wrong"));
        expire.start();
        expire.join();
        openMap();
        assertTrue(titles(tab.currentRPOverlay.getMarkersHashMap().values()).contains("Main Depot"));
    }

    @Test
    public void mapSearchFindsAssetsAndPlacesAndGoesToThePickedPlace() throws Exception {
        openTab();
        openMap();
        // "r" matches assets and places, which the map search list groups under its ASSETS and
        // PLACES headers.
        search("r");
        assertEquals(View.VISIBLE, tab.mapListLayout.getVisibility());
        ListView list = (ListView) ((ViewGroup) tab.getView().findViewById(R.id.lstMapSearch)).getChildAt(0);
        waitFor(() -> mapSearchRows(list).contains("Harbor Client"));
        assertEquals(Arrays.asList("ASSETS", "Courier phone", "trailer 9", "Truck 12", "PLACES", "North Yard", "Harbor Client"),
                mapSearchRows(list));

        // Choosing a place closes the search list, loads the place's geofence, opens its balloon
        // and moves the camera to -34.62, -58.365.
        list.performItemClick(null, mapSearchRows(list).indexOf("Harbor Client"), 0);
        assertEquals(View.GONE, tab.mapListLayout.getVisibility());
        waitFor(() -> tab.currentRPGeofence != null && MapTaps.balloon(mapFragment) != null);
        assertEquals("Harbor Client", ((TextView) MapTaps.balloon(mapFragment).findViewById(R.id.title)).getText().toString());
        assertEquals(-34.62, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-58.365, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void placeBalloonAfterTheFilteredMap() throws Exception {
        openTab();
        openMap();
        // A second click on the map menu item comes before the search, so this search runs on the
        // tab and the view-in-map button appears.
        shadowOf(main).clickMenuItem(R.id.assetsMenuMap);
        search("bus");
        waitFor(() -> tab.getView().findViewById(R.id.btnViewInMap).getVisibility() == View.VISIBLE);
        click(R.id.btnViewInMap);
        started(FilteredMapActivity.class);
        // Waits until the app-wide place overlay is no longer the tab's, which shows the filtered
        // map has put its own in place.
        waitFor(() -> app.getReferencePointMarkersOverlay() != tab.currentRPOverlay);

        // back on the tab's map, the place picked in the map search loads the places and shows its balloon
        shadowOf(main).clickMenuItem(R.id.assetsMenuMap);
        search("harbor");
        ListView list = (ListView) ((ViewGroup) tab.getView().findViewById(R.id.lstMapSearch)).getChildAt(0);
        waitFor(() -> mapSearchRows(list).contains("Harbor Client"));
        list.performItemClick(null, mapSearchRows(list).indexOf("Harbor Client"), 0);
        waitFor(() -> MapTaps.balloon(mapFragment) != null);
        // The balloon's date field holds the place's contact text, which includes the 555-0142
        // number of Harbor Client.
        assertEquals("Ms. Smith 555-0142", ((TextView) MapTaps.balloon(mapFragment).findViewById(R.id.date)).getText().toString());
    }

    /** Drags the row's surface from its left edge to the right, as a finger would. */
    private void swipeOpen(String description) throws Exception {
        // Selecting the row scrolls the list to it. The row's child index is its adapter position
        // minus the first visible position.
        tab.assetsList.setSelection(position(description));
        waitFor(() -> true);
        View row = tab.assetsList.getChildAt(position(description) - tab.assetsList.getFirstVisiblePosition());
        View swipe = row.findViewById(R.id.swipeLayout);
        long t = SystemClock.uptimeMillis();
        float y = swipe.getHeight() / 2f;
        // The finger goes down at x 5 and halfway down the row, then moves to x 25, 65 and so on
        // up to 305 in eight steps with times t+x, and lifts at 305 at t+400.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int x = 25; x <= 305; x += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 305, y, 0));
    }

    /** The status list of the change-status dialog, once loaded. */
    private ListView statusList() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lstDialog);
        // Waits until every status in the adapter has a laid-out row, so item clicks reach a real
        // child view.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    private int statusPosition(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((VehicleStatus) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        // An unknown status name fails the test with this message instead of returning a position.
        throw new AssertionError("no status " + name);
    }

    @Test
    public void swipingARowChangesTheVehicleStatus() throws Exception {
        openTab();
        startedUpdater();
        swipeOpen("Truck 12");
        ListView list = statusList();
        // The change-status dialog offers five statuses.
        assertEquals(5, list.getAdapter().getCount());

        shadowOf(list).performItemClick(statusPosition(list, "Maintenance"));
        // Picking "Maintenance" makes the stub server store status id 1 for vehicle 101.
        waitFor(() -> server.vehicle(101).getInt("statId") == 1);
    }

    @Test
    public void aFailedStatusChangeSaysSo() throws Exception {
        openTab();
        swipeOpen("Van 3");
        ListView list = statusList();
        // The server stops after the status list has loaded, so only the change request itself
        // fails.
        server.stop();
        shadowOf(list).performItemClick(statusPosition(list, "In repair"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.could_not_change_vehicle_state), ShadowToast.getTextOfLatestToast());
    }
}
