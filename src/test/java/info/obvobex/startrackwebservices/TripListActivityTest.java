/*
 * Robolectric tests for the trip list screen. It is opened with the extras the asset and driver
 * screens send: an entity object under asset or driver, a title and an entity kind. Each test logs
 * in against the stub server, builds the activity and waits for the trip list view to become
 * visible. It then checks the order of the trips, what the rows show, the intent a row tap starts,
 * and the day strip above the list with its selected day and month label.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.widgets.CalendarScrollView;

/** Native graphics and a narrow screen: the day strip gets real text widths and is wider than the screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w200dp")
public class TripListActivityTest extends AppTestCase {

    /** Opens the trip list with the extras AssetProfileActivity / DriverActivity send. */
    private TripListActivity tripList(String key, Parcelable entityObject, String title,
            StartrackApp.TRIPS_ENTITIES entity) throws Exception {
        // The entity kind is an enum sent as a Serializable and the entity object a Parcelable,
        // the same types the real callers pass.
        Intent intent = new Intent(app, TripListActivity.class)
                .putExtra(key, entityObject).putExtra("title", title).putExtra("entity", entity);
        TripListActivity list = Robolectric.buildActivity(TripListActivity.class, intent).setup().get();
        // The list view turning visible is the sign these tests use that the trips have loaded, so
        // assertions never read an empty adapter.
        waitFor(() -> list.findViewById(R.id.lstTrips).getVisibility() == View.VISIBLE);
        return list;
    }

    private TripListActivity assetTrips() throws Exception {
        logIn();
        // Id 101 is Truck 12, whose trips are 3001 and 3002.
        return tripList("asset", app.getCurrentVehiclesData().get(101L), "Truck 12",
                StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY);
    }

    private static TripInformation trip(ListView list, int position) {
        // Reads the adapter's data rather than the row views, so it also works for rows that are
        // off screen.
        return (TripInformation) list.getAdapter().getItem(position);
    }

    @Test
    public void assetTripsAreListedNewestFirstAndATapOpensTheTrip() throws Exception {
        TripListActivity list = assetTrips();
        ListView trips = (ListView) list.findViewById(R.id.lstTrips);
        assertEquals(2, trips.getAdapter().getCount());
        // Trip 3002 comes first and 3001 second, which is newest first.
        assertEquals(3002, trip(trips, 0).getTripId());
        assertEquals(3001, trip(trips, 1).getTripId());
        // The action bar title is the trips label, a colon and the title extra.
        assertEquals(list.getString(R.string.trips_upper) + ": Truck 12", list.getSupportActionBar().getTitle());
        // Child 0 is the first row laid out, which is position 0 because the list starts at the
        // top.
        View row = trips.getChildAt(0);
        assertEquals(trip(trips, 0).getStartPoint(), ((TextView) row.findViewById(R.id.txtTripFrom)).getText().toString());
        // The distance is shown with a space and km appended.
        assertEquals(trip(trips, 0).getDistance() + " km", ((TextView) row.findViewById(R.id.txtTripDistance)).getText().toString());

        // Tapping position 1, the older trip, must start the trip profile with that trip, the
        // entity kind and the tapped position.
        shadowOf(trips).performItemClick(1);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(TripProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3001, ((TripInformation) profile.getParcelableExtra("trip")).getTripId());
        assertEquals(StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY, profile.getSerializableExtra("entity"));
        assertEquals(1, profile.getIntExtra("position", -1));
    }

    @Test
    public void driverTripsAreListed() throws Exception {
        logIn();
        // The drivers list can arrive after the log-in itself, so it is awaited before the search.
        waitFor(() -> app.getDriversList() != null);
        AssetDriver jane = null;
        for (AssetDriver d : app.getDriversList()) {
            // Driver 8 is the seeded driver whose trips are 3003 and 3004.
            if (d.getId() == 8) {
                jane = d;
            }
        }
        TripListActivity list = tripList("driver", jane, jane.getName(), StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY);
        ListView trips = (ListView) list.findViewById(R.id.lstTrips);
        assertEquals(2, trips.getAdapter().getCount());
        assertEquals(3004, trip(trips, 0).getTripId());
        assertEquals(3003, trip(trips, 1).getTripId());
    }

    private static boolean highlighted(LinearLayout days, int i) {
        // Each day cell is a RelativeLayout. Child 0 holds the day number, and child 1 is black
        // only on the selected day.
        return ((TextView) ((RelativeLayout) days.getChildAt(i)).getChildAt(1)).getCurrentTextColor() == Color.BLACK;
    }

    @Test
    public void dayStripStartsOnTheNewestTripsDayAndFollowsTheChosenDay() throws Exception {
        TripListActivity list = assetTrips();
        ListView trips = (ListView) list.findViewById(R.id.lstTrips);
        LinearLayout days = (LinearLayout) list.findViewById(R.id.calendarList);
        TextView month = (TextView) list.findViewById(R.id.txtSelectedDate);
        CalendarScrollView strip = (CalendarScrollView) list.findViewById(R.id.calendarScroll);
        assertEquals(list.findViewById(R.id.tripCalendar).getVisibility(), View.VISIBLE);

        // three grey padding days either side; the newest trip's end day is the selected one
        int last = days.getChildCount() - 4;
        // Here last is the newest real day. For example, with trips on two days the strip has 3 +
        // 2 + 3 = 8 cells, so last = 8 - 4 = 4, and index 3 is the oldest real day.
        SimpleDateFormat day = new SimpleDateFormat("d", Locale.getDefault());
        // Trip dates are in seconds, hence the multiply by 1000 for Date. The newest trip's end
        // day and the oldest trip's start day bound the strip.
        String newestDay = day.format(new Date(trip(trips, 0).getEndPointDate() * 1000L));
        String oldestDay = day.format(new Date(trip(trips, 1).getStartPointDate() * 1000L));
        assertEquals(newestDay, ((TextView) ((RelativeLayout) days.getChildAt(last)).getChildAt(0)).getText().toString());
        assertEquals(oldestDay, ((TextView) ((RelativeLayout) days.getChildAt(3)).getChildAt(0)).getText().toString());
        // The highlight is awaited before the month label is checked against the newest trip's
        // month and year.
        waitFor(() -> highlighted(days, last));
        assertEquals(DateTool.prettyMonthYear(trip(trips, 0).getEndPointDate() * 1000L, app), month.getText().toString());

        // the user drags the strip to its start and lifts the finger: the day now under the centre is chosen
        strip.scrollTo(0, 0);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (0, 0) plays the finger lifting after the drag, and the strip picks its
        // day from where it is scrolled to.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // The newest day losing its highlight shows that another day was chosen.
        waitFor(() -> !highlighted(days, last));
        // No cell to the right of it, padding included, is highlighted either, so the choice moved
        // left.
        for (int i = last + 1; i < days.getChildCount(); i++) {
            assertTrue(!highlighted(days, i));
        }
        // The month label is still filled in after the change.
        assertNotEquals("", month.getText().toString());
        // The trip list is at its first row afterwards.
        assertEquals(0, trips.getFirstVisiblePosition());
    }
}
