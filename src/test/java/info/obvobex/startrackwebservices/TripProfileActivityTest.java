/*
 * Robolectric tests for the trip profile screen and for the date and reason-label helpers whose
 * text it shows. Most tests log in against the stub server, open Truck 12's trip list and tap trip
 * 3001. They then wait until the app's current trip has markers before checking the map, the
 * points panel opened from the info menu, the previous and next buttons, the map balloons and the
 * strip of the asset's other trips. Other tests open the profile for a driver, take the server
 * away mid-load or check DateTool and TripPoint labels directly. Map access goes through the
 * fragment's async map callback, and touches are dispatched to the fragment's view.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay;
import info.obvobex.startrackwebservices.util.DateTool;

public class TripProfileActivityTest extends AppTestCase {

    /** Logs in, opens Truck 12's trip list and taps the row of its older trip, 3001 (alert 9001 at point 700002). */
    private void tapTripRow() throws Exception {
        logIn();
        // These are the extras TripListActivity gets from the asset screen: asset 101, its title
        // and the asset entity kind.
        Intent intent = new Intent(app, TripListActivity.class).putExtra("asset", app.getCurrentVehiclesData().get(101L))
                .putExtra("title", "Truck 12").putExtra("entity", StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY);
        TripListActivity list = Robolectric.buildActivity(TripListActivity.class, intent).setup().get();
        ListView trips = (ListView) list.findViewById(R.id.lstTrips);
        // Rows exist only once the list has loaded, so the tap waits for the list to show.
        waitFor(() -> trips.getVisibility() == View.VISIBLE);
        // Position 1 is the older trip because the list is newest first.
        shadowOf(trips).performItemClick(1);
    }

    /** The trip opened and drawn on the map. */
    private TripProfileActivity tripOnMap() throws Exception {
        tapTripRow();
        TripProfileActivity profile = started(TripProfileActivity.class);
        // Both a current trip and at least one marker are required, so no test looks at a trip
        // that is only partly drawn.
        waitFor(() -> app.getCurrentTrip() != null && app.getCurrentTrip().getMarkersHashMap().size() > 0);
        return profile;
    }

    /** Logs in and returns the seeded driver with this id. */
    private AssetDriver loggedInDriver(long id) throws Exception {
        logIn();
        // The drivers list is filled after log-in and is awaited before the search.
        waitFor(() -> app.getDriversList() != null);
        for (AssetDriver driver : app.getDriversList()) {
            if (driver.getId() == id) {
                return driver;
            }
        }
        // Returns null when no seeded driver has the id.
        return null;
    }

    @Test
    public void aDriversTripIsFoundThenDrawnWithItsVehicle() throws Exception {
        AssetDriver jane = loggedInDriver(8);
        Intent intent = new Intent(app, TripListActivity.class).putExtra("driver", jane)
                .putExtra("title", jane.getName()).putExtra("entity", StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY);
        TripListActivity list = Robolectric.buildActivity(TripListActivity.class, intent).setup().get();
        ListView trips = (ListView) list.findViewById(R.id.lstTrips);
        waitFor(() -> trips.getVisibility() == View.VISIBLE);
        // Row 0 is the driver's newest trip, 3004.
        shadowOf(trips).performItemClick(0);
        TripProfileActivity profile = started(TripProfileActivity.class);
        waitFor(() -> app.getCurrentTrip() != null && app.getCurrentTrip().getMarkersHashMap().size() > 0);
        assertTrue(app.getCurrentTrip().getTrip().getTripPointsHashMap().containsKey(700016L)); // trip 3004
        // The subtitle names the vehicle that made the driver's trip.
        assertEquals("Van 3", profile.getSupportActionBar().getSubtitle().toString());
    }

    private GoogleMap map(Activity activity) throws Exception {
        // A one-element array lets the callback lambda hand the map out, because a lambda cannot
        // assign a local variable. The map arrives asynchronously and is awaited.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment(activity).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static MapFragment mapFragment(Activity activity) {
        // The map fragment is a framework fragment, so it is found through getFragmentManager by
        // its layout id.
        return (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment);
    }

    /** The place line of the balloon shown on the map, or null when none is shown. */
    private static String balloonPlace(Activity activity) {
        // The place view exists inside the fragment's view only while a balloon is shown.
        TextView place = (TextView) mapFragment(activity).getView().findViewById(R.id.place);
        return place == null ? null : place.getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Where point i of the shown trip is, as the server names it. */
    private String place(int i) {
        // Reads the loaded trip's points by index, in the order the points list uses.
        return app.getCurrentTrip().getTrip().getTripPoints().get(i).getPlace();
    }

    private static LatLng at(TripPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    private ListView openPointsList(TripProfileActivity profile) throws Exception {
        // Selecting the info item directly runs the same handler a menu tap would, without needing
        // an action bar view.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.infoMenu));
        ListView points = (ListView) profile.findViewById(R.id.pointsListView);
        // Rows appear only after layout, so the first child is awaited.
        waitFor(() -> points.getChildCount() > 0);
        return points;
    }

    @Test
    public void tripIsDrawnWithItsPointMarkersAndTheCameraFitsIt() throws Exception {
        TripProfileActivity profile = tripOnMap();
        assertEquals(profile.getString(R.string.trips_upper) + ": Truck 12", profile.getSupportActionBar().getTitle());
        TripWithMarkersOverlay trip = app.getCurrentTrip();
        // Trip 3001 has five points, with ids 700001 to 700005.
        assertEquals(5, trip.getTrip().getTripPoints().size());
        // start, alert flag, stop and end get markers; a plain moving point only shows up close in
        for (long id : new long[]{700001, 700002, 700003, 700005}) {
            assertNotNull("marker of " + id, trip.getMarkersHashMap().get(id));
        }
        // 700004 is the plain moving point, so it has no marker.
        assertNull(trip.getMarkersHashMap().get(700004));

        GoogleMap map = map(profile);
        // Every point must lie inside the visible region, which shows the camera fitted the whole
        // trip.
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        for (TripPoint point : trip.getTrip().getTripPoints()) {
            assertTrue(seen.contains(at(point)));
        }
        // A zoom above 13 shows the camera moved in to fit the trip.
        assertTrue("zoomed in from the home zoom", map.getCameraPosition().zoom > 13);
    }

    @Test
    public void infoMenuShowsThePointsOfTheTrip() throws Exception {
        TripProfileActivity profile = tripOnMap();
        View panel = profile.findViewById(R.id.pointsListLayout);
        // The panel starts hidden, and the info menu is what shows it.
        assertEquals(View.GONE, panel.getVisibility());
        ListView points = openPointsList(profile);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(5, points.getAdapter().getCount());
        // Row 0 shows the first point's place as the server gives it and the ignition-on label.
        // Row 1 shows the alert point's street and its speed.
        assertEquals(place(0), text(points.getChildAt(0), R.id.txtAddress));
        assertEquals("Ignition on", text(points.getChildAt(0), R.id.txtPointName));
        assertEquals("Av. Corrientes 200", text(points.getChildAt(1), R.id.txtAddress));
        assertEquals("Moving 51.5 km/h", text(points.getChildAt(1), R.id.txtPointName));
    }

    @Test
    public void nextAndPreviousStepThroughThePoints() throws Exception {
        TripProfileActivity profile = tripOnMap();
        ListView points = openPointsList(profile);
        shadowOf(points).performItemClick(0);
        // Tapping row 0 opens the first point's balloon and brings up the previous and next
        // buttons.
        waitFor(() -> place(0).equals(balloonPlace(profile)));
        waitFor(() -> profile.findViewById(R.id.navigationButtonsLayout).getVisibility() == View.VISIBLE);

        View next = profile.findViewById(R.id.btnNextTripPoint);
        View previous = profile.findViewById(R.id.btnPreviousTripPoint);
        // Each next or previous click moves one point and shows that point's balloon. The second
        // point, 700002, is the alert point on Av. Corrientes 200.
        next.performClick();
        waitFor(() -> "Av. Corrientes 200".equals(balloonPlace(profile)));
        // The marker's own info window is open, not just some balloon text.
        assertTrue(app.getCurrentTrip().getMarkersHashMap().get(700002).isInfoWindowShown());
        GoogleMap map = map(profile);
        // The camera is centred exactly on the alert point and zoomed in to at least 17.
        assertEquals(new LatLng(-34.607775, -58.37745), map.getCameraPosition().target);
        assertTrue(map.getCameraPosition().zoom >= 17);
        next.performClick();
        waitFor(() -> place(2).equals(balloonPlace(profile)));
        previous.performClick();
        waitFor(() -> "Av. Corrientes 200".equals(balloonPlace(profile)));
        previous.performClick();
        waitFor(() -> place(0).equals(balloonPlace(profile)));
        // Back at point 0, previous is disabled because there is no earlier point.
        assertFalse(previous.isEnabled());
    }

    @Test
    public void afterAMapTapEachRowShowsItsPointsBalloon() throws Exception {
        TripProfileActivity profile = tripOnMap();
        ListView points = openPointsList(profile);
        View mapView = mapFragment(profile).getView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at pixel (1, 1) make a tap on the map before any row is picked.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        for (int i = 0; i < points.getAdapter().getCount(); i++) {
            shadowOf(points).performItemClick(i);
            // This is a fixed 1.5 s of wall time rather than a condition, so a balloon that shows
            // and is then replaced or hidden is still caught by the check.
            long settled = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals("row " + i, place(i), balloonPlace(profile));
        }
    }

    @Test
    public void tripsStripListsTheAssetsOtherTripsAndLoadsThePickedOne() throws Exception {
        TripProfileActivity profile = tripOnMap();
        TextView collapse = (TextView) profile.findViewById(R.id.btnCollapseTrips);
        // Opening the strip starts a load of the asset's other trips.
        collapse.performClick();
        LinearLayout boxes = (LinearLayout) profile.findViewById(R.id.horizontalTripsLayout);
        // There are two boxes, one for each of Truck 12's trips.
        waitFor(() -> boxes.getChildCount() == 2);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.scrollTripsLayout).getVisibility());
        assertEquals(profile.getString(R.string.hide_details), collapse.getText().toString());
        // oldest on the left: 3001 (shown, selected), then 3002
        View oldest = boxes.getChildAt(0);
        View newest = boxes.getChildAt(1);
        assertEquals(place(0), text(oldest, R.id.txtTripFrom));
        // Only the box of the trip on screen shows its selected marker.
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.tripSelectedView).getVisibility());
        assertEquals(place(4), text(newest, R.id.txtTripFrom)); // 3002 starts where 3001 ended
        assertEquals(View.GONE, newest.findViewById(R.id.tripSelectedView).getVisibility());

        ((ViewGroup) newest).getChildAt(0).performClick();
        // 700006 is a point of trip 3002, and the markers show that the new trip has been drawn.
        waitFor(() -> app.getCurrentTrip().getTrip().getTripPointsHashMap().containsKey(700006L)
                && app.getCurrentTrip().getMarkersHashMap().size() > 0);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.tripSelectedView).getVisibility());
        assertEquals(View.GONE, oldest.findViewById(R.id.tripSelectedView).getVisibility());
        ListView points = (ListView) profile.findViewById(R.id.pointsListView);
        // The points list now starts at the first point of trip 3002.
        assertEquals(700006, ((TripPoint) points.getAdapter().getItem(0)).getId());
    }

    @Test
    public void theTripsStripLoadsWhenOpenedAgainAfterACollapseCutItsLoadShort() throws Exception {
        TripProfileActivity profile = tripOnMap();
        TextView collapse = (TextView) profile.findViewById(R.id.btnCollapseTrips);
        // the server takes the connection but never answers, so the strip's load is still running
        int port = server.getPort();
        // The port is kept so the stub can listen on it again later.
        server.stop();
        ServerSocket silent = new ServerSocket();
        // Address reuse lets the socket bind the port the stub has just released.
        silent.setReuseAddress(true);
        // The socket is bound but accept is never called, so the system still completes
        // connections into the backlog and each request waits with no answer.
        silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        collapse.performClick();
        // The loading view shows that the first open's load is in flight.
        waitFor(() -> profile.findViewById(R.id.loadingTripsView).getVisibility() == View.VISIBLE);
        // Collapsing now cuts that load short.
        collapse.performClick();
        // The label turning back to show details marks the strip as collapsed.
        waitFor(() -> collapse.getText().toString().equals(profile.getString(R.string.show_details)));
        silent.close();
        // The stub serves again on the same port, so the app's requests reach it once more.
        server.listen(port);

        // The third click must start a fresh load and fill both boxes rather than wait on the load
        // that was cut short.
        collapse.performClick();
        LinearLayout boxes = (LinearLayout) profile.findViewById(R.id.horizontalTripsLayout);
        waitFor(() -> boxes.getChildCount() == 2);
    }

    @Test
    public void anEmptyTripsStripLeavesTheScreenAsItWas() throws Exception {
        // Max Moe (driver 9) has no trips: the strip's list comes back empty
        AssetDriver max = loggedInDriver(9);
        // Opens the profile straight from an intent carrying a trip id and a point id, instead of
        // going through the list.
        Intent intent = new Intent(app, TripProfileActivity.class).putExtra("driver", max)
                .putExtra("entity", StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY)
                .putExtra("trip_id", 3005L).putExtra("trip_point_id", 700025L);
        TripProfileActivity profile = Robolectric.buildActivity(TripProfileActivity.class, intent).setup().get();
        waitFor(() -> app.getCurrentTrip() != null && app.getCurrentTrip().getMarkersHashMap().size() > 0);
        profile.findViewById(R.id.btnCollapseTrips).performClick();
        // AsyncTask's shared pool is checked for no running or queued task, so the strip's empty
        // result has been handled before the box count is asserted.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> profile.findViewById(R.id.scrollTripsLayout).getVisibility() == View.VISIBLE
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // No boxes are added for an empty list.
        assertEquals(0, ((LinearLayout) profile.findViewById(R.id.horizontalTripsLayout)).getChildCount());
    }

    @Test
    public void tappingAnAlertPointsBalloonOpensTheAlertRaisedThere() throws Exception {
        TripProfileActivity profile = tripOnMap();
        GoogleMap map = map(profile);
        Marker flag = app.getCurrentTrip().getMarkersHashMap().get(700002);
        // Turns the alert marker's position into screen pixels so the touch lands on it.
        Point point = map.getProjection().toScreenLocation(flag.getPosition());
        View mapView = mapFragment(profile).getView();
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
        waitFor(() -> "Av. Corrientes 200".equals(balloonPlace(profile)));

        // Climbs from the place view up to the direct child of the map view, which is the whole
        // balloon, and the balloon is what handles the click.
        View balloon = (View) mapView.findViewById(R.id.place).getParent();
        while (balloon.getParent() != mapView) {
            balloon = (View) balloon.getParent();
        }
        balloon.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertProfileActivity.class.getName(), intent.getComponent().getClassName());
        Alert alert = intent.getParcelableExtra("alert");
        // The alert started is 9001, raised at the tapped point 700002.
        assertEquals(9001, alert.getId());
        assertEquals(700002, alert.getPointId());
    }

    @Test
    public void anAlertPointsBalloonShowsItsAlerts() throws Exception {
        TripProfileActivity profile = tripOnMap();
        MapTaps.tap(mapFragment(profile), map(profile), app.getCurrentTrip().getMarkersHashMap().get(700002));
        TextView alerts = (TextView) mapFragment(profile).getView().findViewById(R.id.alerts);
        // The alerts text is filled in after the balloon shows, so it is awaited.
        waitFor(() -> "-Speeding: 96 km/h".equals(alerts.getText().toString()));
        assertEquals(View.VISIBLE, alerts.getVisibility());
    }

    @Test
    public void centerWithNoTripLoadedLeavesThePointsPanelAlone() throws Exception {
        // the trip can't load: the server is gone once the trip list has been shown
        tapTripRow();
        // The list is already shown, so only the profile's own trip request meets the stopped
        // server.
        server.stop();
        TripProfileActivity profile = started(TripProfileActivity.class);
        // A dialog that has been shown and then closed is what the failed load leaves behind.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(app.getCurrentTrip());

        // Centring with no trip loaded must not open the points panel.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.centerTripMenu));
        // Runs the work posted to the main thread, so any delayed change to the panel would
        // already have happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, profile.findViewById(R.id.pointsListLayout).getVisibility());
    }

    @Test
    public void prettyDateTimeNamesTodayAndYesterdayAndDatesOlderDays() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        // Halfway between midnight and now is always earlier today.
        long today = midnight.getTimeInMillis() + (now - midnight.getTimeInMillis()) / 2;
        // One hour before midnight is always yesterday.
        long yesterday = midnight.getTimeInMillis() - 3600 * 1000L;
        long monthAgo = now - 30 * 24 * 3600 * 1000L;
        // 400 days is more than any year, so this date falls in an earlier year. Also, 400 * 24 *
        // 3600 = 34,560,000 fits in an int before the long multiply by 1000L.
        long yearsAgo = now - 400 * 24 * 3600 * 1000L;
        assertEquals("Today " + format("H:mm", today), DateTool.prettyDateTime(seconds(today), app));
        assertEquals("Yesterday " + format("H:mm", yesterday), DateTool.prettyDateTime(seconds(yesterday), app));
        assertEquals(format("d MMM H:mm", monthAgo), DateTool.prettyDateTime(seconds(monthAgo), app));
        assertEquals(format("d MMM yyyy H:mm", yearsAgo), DateTool.prettyDateTime(seconds(yearsAgo), app));
        // An empty seconds string gives 0.
        assertEquals("0", DateTool.prettyDateTime("", app));
    }

    @Test
    public void aFutureDateOnTodaysDayOfMonthShowsItsDateNotToday() {
        Calendar ahead = Calendar.getInstance();
        // A year ahead keeps today's day of the month but is not today.
        ahead.add(Calendar.YEAR, 1);
        Date date = ahead.getTime();
        assertEquals(format("d MMM H:mm", date.getTime()), DateTool.prettyDateTime(date, app));
        // The shortest form of that date is the full month name.
        assertEquals(new SimpleDateFormat("MMMM").format(date), DateTool.prettyShortestDate(date, app));
    }

    private static String seconds(long millis) {
        // The helpers take dates as strings of whole seconds, so the millis are divided by 1000.
        return String.valueOf(millis / 1000);
    }

    private static String format(String pattern, long millis) {
        // Drops the sub-second part so the expected text uses the same whole second that
        // prettyDateTime is given.
        return new SimpleDateFormat(pattern).format(new Date(millis / 1000 * 1000));
    }

    @Test
    public void reasonLabelsComeFromTheCodeOrTheAccountsEventNames() throws Exception {
        // 3600 s shows as 1 h after the ignition-off label.
        assertEquals("Ignition off 1 h", TripPoint.getReasonLabel(TripPoint.RSN_IGNOFF, 3600, null, app));
        assertEquals("Moving 45 km/h", TripPoint.getReasonLabel(TripPoint.IN_MOVEMENT, 0, "45", app));
        // A code with no label gives its number and a question mark.
        assertEquals("77 ?", TripPoint.getReasonLabel(77, 0, null, app));
        assertEquals("181 ?", TripPoint.getReasonLabel(181, 0, null, app));
        // the account's own event names win
        app.setPreferences(Preferences.getPreferences(new JSONObject("{\"evn\":{\"181\":\"Check-in\",\"2\":\"Parked\"}}")));
        assertEquals("Check-in", TripPoint.getReasonLabel(181, 0, null, app));
        // With a custom name, the ignition-off code shows that name with the speed argument
        // instead of the duration.
        assertEquals("Parked 0.0 km/h", TripPoint.getReasonLabel(TripPoint.RSN_IGNOFF, 3600, "0.0", app));
    }
}
