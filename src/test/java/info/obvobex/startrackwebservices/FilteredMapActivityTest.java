/*
 * Drives the filtered map screen under Robolectric. Each test logs in through the shared base
 * class, then builds FilteredMapActivity with an intent that carries the chosen assets. It waits
 * until both the map and the vehicle overlay exist and the overlay holds one marker per asset.
 * Assertions read the camera and projection, the overlay's marker map, and the map's own "markers"
 * list, which is read by reflection. Place markers and asset markers are told apart by the snippet
 * prefixes "rp-" and "v-". Several tests depend on how work is ordered between the main looper and
 * the AsyncTask pool, so they wait for settled() or step the looper one task at a time.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.services.UpdaterService;

public class FilteredMapActivityTest extends AppTestCase {

    /**
     * Set by start() and read by every helper below, so they hold nothing useful until a test has
     * called open() or start().
     */
    private FilteredMapActivity activity;
    private Fragment mapFragment;
    private GoogleMap map;

    /** Logs in and opens the map with the given assets, as the Assets tab's "view in map" does. */
    private void open(long... ids) throws Exception {
        logIn();
        // Login must come first: start() picks the assets from the list the login's fast update
        // fills.
        start(ids);
    }

    private void start(long... ids) throws Exception {
        // Assets are added in the app's list order, not the order of ids. An id with no matching
        // asset is skipped, but it still counts in ids.length, so the wait at the end of start()
        // would never succeed.
        ArrayList<AssetModel> chosen = new ArrayList<>();
        for (AssetModel asset : app.getFastUpdateItemModelsArray()) {
            for (long id : ids) {
                if (asset.getId() == id) {
                    chosen.add(asset);
                }
            }
        }
        Intent intent = new Intent(app, FilteredMapActivity.class).putExtra("assets_list", chosen);
        // setup() drives the activity through create, start and resume before the map fragment is
        // looked up by its tag.
        activity = Robolectric.buildActivity(FilteredMapActivity.class, intent).setup().get();
        mapFragment = activity.getFragmentManager().findFragmentByTag("mapTag");
        // The array's slot stays null until the main looper delivers the getMapAsync callback, so
        // it is only read inside the wait.
        GoogleMap[] m = MapTaps.mapOf(mapFragment);
        // Waits for the overlay to hold exactly as many markers as ids were given; open(101, 105),
        // for example, waits for two.
        waitFor(() -> m[0] != null && activity.currentVehiclesOverlay != null
                && activity.currentVehiclesOverlay.getVehiclesHashMap().size() == ids.length);
        map = m[0];
    }

    private HashMap<Long, Marker> vehicles() {
        return activity.currentVehiclesOverlay.getVehiclesHashMap();
    }

    private void waitForPlaces() throws Exception {
        waitFor(() -> app.getReferencePointMarkersOverlay() != null
                && !app.getReferencePointMarkersOverlay().getMarkersHashMap().isEmpty());
    }

    private boolean onScreen(LatLng position) {
        // Converts the position to pixels. The bounds check is inclusive, so a point exactly on
        // the right or bottom edge still counts as on screen.
        Point p = map.getProjection().toScreenLocation(position);
        View view = mapFragment.getView();
        return p.x >= 0 && p.y >= 0 && p.x <= view.getWidth() && p.y <= view.getHeight();
    }

    @Test
    public void theChosenAssetsAreShownAndTheCameraFitsThem() throws Exception {
        open(101, 105);
        // The keys are copied into a TreeSet so the comparison does not depend on HashMap
        // iteration order.
        assertEquals(Arrays.asList(101L, 105L), new ArrayList<>(new TreeSet<>(vehicles().keySet())));
        assertEquals("trailer 9", vehicles().get(105L).getTitle());
        for (Marker marker : vehicles().values()) {
            assertTrue(marker + " off screen", onScreen(marker.getPosition()));
        }
    }

    @Test
    public void aSingleAssetIsShownCloseUp() throws Exception {
        open(103);
        // With a single asset the camera centres on it at zoom 17 rather than fitting a set of
        // bounds.
        assertEquals(17f, map.getCameraPosition().zoom, 0.01);
        assertEquals(vehicles().get(103L).getPosition(), map.getCameraPosition().target);
    }

    @Test
    public void markersFollowTheLiveUpdates() throws Exception {
        open(101, 102);
        UpdaterService updater = startedUpdater();
        // Only the position of asset 101 is checked afterwards; the other reported values are
        // passed as given.
        server.report(101, -34.61, -58.39, 40, 90, 0);
        updater.requestFastUpdate();
        // The new overlay replaces the old one once it is drawn: until then its marker may be missing.
        waitFor(() -> vehicles().get(101L) != null
                && vehicles().get(101L).getPosition().equals(new LatLng(-34.61, -58.39)));
        // The replacement overlay must still carry both assets, not just the one that moved.
        assertEquals(2, vehicles().size());
    }

    @Test
    public void twoQuickUpdatesLeaveOneMarkerPerAsset() throws Exception {
        open(101, 102);
        Intent update = new Intent(app.getString(R.string.info_obvobex_UPDATE_VIEWS));
        // The same update broadcast is sent twice back to back, so a second redraw starts before
        // the first has settled.
        app.sendBroadcast(update);
        app.sendBroadcast(update);
        waitFor(this::settled);
        int shown = 0;
        // Counts "v-" markers on the map itself rather than in the overlay, so a marker left
        // behind by the first redraw would push the count above 2.
        for (Marker marker : markers()) {
            shown += marker.getSnippet().startsWith("v-") ? 1 : 0;
        }
        assertEquals(2, shown);
    }

    @SuppressWarnings("unchecked")
    private List<Marker> markers() throws Exception {
        // Reflection on the map's "markers" field. getDeclaredField throws NoSuchFieldException if
        // the field is absent, which fails the test.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map);
    }

    /** Titles of the place markers the map shows (a reload may swap the markers at any time). */
    private Set<String> shownPlaces() throws Exception {
        Set<String> titles = new TreeSet<>();
        for (Marker marker : markers()) {
            // Only visible markers are counted, so hiding places through the button yields an
            // empty set.
            if (marker.isVisible() && marker.getSnippet().startsWith("rp-")) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    /** No place load, overlay computation or result is under way (the app's reloads race with taps). */
    private boolean settled() {
        // All four checks must hold together: no overlay computation, no active or queued pool
        // task, and an idle main looper.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return !computing() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    @Test
    public void thePlacesButtonHidesAndShowsThePlaceMarkers() throws Exception {
        open(101, 102);
        // Waits for quiet as well as for the place, so the click is not overtaken by a reload that
        // is still running.
        waitFor(() -> shownPlaces().contains("Harbor Client") && settled());
        View button = activity.findViewById(R.id.btnShowRefPoints);

        button.performClick();
        waitFor(() -> shownPlaces().isEmpty());
        // The background's source drawable is the only sign of the button's on/off state checked
        // here.
        assertEquals(R.drawable.off_background, shadowOf(button.getBackground()).getCreatedFromResId());

        button.performClick();
        waitFor(() -> shownPlaces().contains("Harbor Client"));
        assertEquals(R.drawable.on_background, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void twoQuickPansLeaveOneMarkerPerPlace() throws Exception {
        open(101, 102);
        waitFor(() -> shownPlaces().contains("Harbor Client") && settled());
        LatLng target = map.getCameraPosition().target;
        // Each camera move is expected to start a place reload. The first shifts by 0.0001 degrees
        // of latitude and the second returns to the start, so the view ends where it began.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(target.latitude + 0.0001, target.longitude)));
        map.moveCamera(CameraUpdateFactory.newLatLng(target));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs exactly two main-looper tasks, so both reloads are handed to the pool before
        // anything else on the main thread runs.
        main.runOneTask();
        main.runOneTask();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Busy-waits with no timeout until the pool has neither running nor queued tasks.
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            Thread.sleep(5);
        }
        // the first reload's markers are computed, and the second reload answers before they are drawn
        main.runOneTask();
        // Waits, again with no timeout, until the overlay computation reports it is done.
        while (computing()) {
            Thread.sleep(5);
        }
        // Delivers the remaining result; settled() then drains anything still posted.
        main.runOneTask();
        waitFor(this::settled);
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        int placeMarkers = 0;
        for (Marker marker : (List<Marker>) markers.get(map)) {
            placeMarkers += marker.getSnippet().startsWith("rp-") ? 1 : 0;
        }
        // The map must hold exactly as many "rp-" markers as the overlay tracks, so no marker from
        // the earlier reload may survive.
        assertEquals(app.getReferencePointMarkersOverlay().getMarkersHashMap().size(), placeMarkers);
    }

    @Test
    public void theButtonDoesNothingWhilePlacesCouldNotLoad() throws Exception {
        logIn();
        // The server is stopped after login, so only the place load made by the map screen fails.
        server.stop();
        start(101, 102);
        View button = activity.findViewById(R.id.btnShowRefPoints);
        button.performClick();
        // With no loaded places the overlay stays null and the click leaves the button's
        // background on.
        assertNull(app.getReferencePointMarkersOverlay());
        assertEquals(R.drawable.on_background, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void balloonsOpenThePlaceOrTheAsset() throws Exception {
        open(101, 102);
        waitFor(() -> shownPlaces().contains("Harbor Client") && settled());
        Marker harbor = null;
        // If several markers share the title, the last one iterated wins.
        for (Marker marker : app.getReferencePointMarkersOverlay().getMarkersHashMap().values()) {
            if (marker.getTitle().equals("Harbor Client")) {
                harbor = marker;
            }
        }
        // tap() dispatches at the marker's projected pixel, so the marker must lie inside the
        // view.
        assertTrue(onScreen(harbor.getPosition()));
        MapTaps.tap(mapFragment, map, harbor);
        // The balloon is taken as the fragment view's last child.
        View balloon = MapTaps.balloon(mapFragment);
        assertEquals("Harbor Client", ((TextView) balloon.findViewById(R.id.title)).getText().toString());
        // the place's shape has not loaded yet: its balloon opens nothing
        balloon.performClick();
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Clicks repeatedly until the place's shape has loaded and a start is recorded. peek
        // leaves the intent queued for the getNextStartedActivity call that follows.
        waitFor(() -> {
            balloon.performClick();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent place = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaceProfileActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(14, ((PlaceModel) place.getParcelableExtra("place")).getId());

        // Unlike the place balloon, the asset balloon opens the asset profile on the first click,
        // with no wait.
        MapTaps.tap(mapFragment, map, vehicles().get(102L));
        assertEquals("Van 3", ((TextView) MapTaps.balloon(mapFragment).findViewById(R.id.title)).getText().toString());
        MapTaps.balloon(mapFragment).performClick();
        Intent asset = shadowOf(app).getNextStartedActivity();
        assertEquals(AssetProfileActivity.class.getName(), asset.getComponent().getClassName());
        assertEquals(102, ((AssetModel) asset.getParcelableExtra("asset")).getId());
    }
}
