/*
 * Exercises the Alerts tab of the main screen on the stub data of eight alerts: the three grouping
 * selectors, search, taps and long presses on rows, the show-more hand-off to a vehicle's list,
 * and bulk delete through MainActivity's panel. openTab() logs in, moves the pager to page 3, and
 * keeps the fragment and the plain ListView inside its sticky-header list. Row 0 of that list is
 * the selector card, so every count reads 1 plus the rows. touch() and row() act only on rows that
 * are laid out as children, which the 1600dp-high screen gives room for, and
 * AlertsListActivityTest reuses both.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.fragments.AlertsFragment;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The Alerts tab (tab 3 of the main screen) with MainActivity's bulk-delete panel. */
@Config(qualifiers = "h1600dp")
public class AlertsFragmentTest extends AppTestCase {

    /**
     * openTab() fills these fields, and JUnit builds a new instance for each test, so they never
     * carry over from one test to the next.
     */
    private MainActivity main;
    private AlertsFragment tab;
    private ListView list;

    private void openTab() throws Exception {
        main = logIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        // 300 ms of looper time lets the pager switch and the tab lay out its list before the test
        // reads it.
        idle(300);
        tab = (AlertsFragment) main.getSectionPagerAdapter().getItem(3);
        // getWrappedList gives the inner ListView, whose positions include the header card.
        list = ((StickyListHeadersListView) tab.getView().findViewById(R.id.alertsListView)).getWrappedList();
    }

    private static void idle(long ms) {
        // This runs the tasks that fall due on the main looper while moving its clock by ms; it
        // does not wait in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A finger on the list near the bottom-left corner of list position {@code pos} (below a row's
     * day header, in the header card's margin), held {@code holdMs}.
     */
    static void touch(ListView list, int pos, long holdMs) {
        // The adapter position minus the first visible position gives the child index; a row
        // scrolled out of view gives a null child and fails here.
        View child = list.getChildAt(pos - list.getFirstVisiblePosition());
        // Child edges are in the list's own coordinates, which dispatchTouchEvent on the list
        // expects, so the point sits 2 px inside the child's bottom-left corner.
        float x = child.getLeft() + 2;
        float y = child.getBottom() - 2;
        // Both events share the down time, and the up event's time is read after the hold, so 1000
        // ms of looper time makes a long press and 0 a plain tap.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Half a second afterwards lets the click or long-click work that the list posted run
        // before the caller checks.
        idle(500);
    }

    /** The shown row holding a view with this text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches without regard to case and on any part of the text, so
            // "Van 3" would also match a longer name that contains it; the first matching row
            // wins.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        // Failing with the text makes a missing row show up plainly in the report rather than as a
        // null later on.
        throw new AssertionError("no row shows " + text);
    }

    private String messageAt(int pos) {
        // This only holds where rows are single alerts, as in date grouping and search; position 0
        // is the header card.
        return ((Alert) list.getItemAtPosition(pos)).getMessage();
    }

    @Test
    public void selectorsGroupByTypeVehicleAndDate() throws Exception {
        openTab();
        // The default grouping is by date: the header card plus one row per alert.
        assertEquals(1 + 8, list.getCount());
        assertEquals("Speeding: 88 km/h", messageAt(1));

        tab.getView().findViewById(R.id.txtAlertTypeSelector).performClick();
        idle(300);
        // one row per rule (7, 12, 20, 31, 40, 90), the speeding rule with its 2 alerts
        assertEquals(1 + 6, list.getCount());
        // The speeding row counts both speeding alerts.
        View speeding = row(list, "Speeding");
        assertEquals("2", ((TextView) speeding.findViewById(R.id.txtAlertsCounter)).getText().toString());

        tab.getView().findViewById(R.id.txtAssetSelector).performClick();
        idle(300);
        // one row per vehicle (101-105) plus the system alerts
        assertEquals(1 + 6, list.getCount());
        row(list, "Van 3");
        row(list, app.getString(R.string.system_alerts));

        tab.getView().findViewById(R.id.txtDateSelector).performClick();
        idle(300);
        // Back in date grouping, all eight alert rows return.
        assertEquals(1 + 8, list.getCount());
    }

    @Test
    public void searchFiltersByMessageAndShowsNoResults() throws Exception {
        openTab();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.alertsMenuSearch).getActionView();
        // The upper-case query still finds both speeding alerts, so search ignores case.
        search.setQuery("SPEEDING", false);
        waitFor(() -> list.getCount() == 1 + 2);
        assertTrue(messageAt(1).startsWith("Speeding"));
        assertTrue(messageAt(2).startsWith("Speeding"));

        search.setQuery("no such alert", false);
        // When nothing matches, the list is hidden and the empty-result layout is shown in its
        // place.
        waitFor(() -> tab.getView().findViewById(R.id.noAlertsFoundLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.getView().findViewById(R.id.alertsListView).getVisibility());
    }

    @Test
    public void searchInTypeGroupingFindsTheMatchingAlerts() throws Exception {
        openTab();
        tab.getView().findViewById(R.id.txtAlertTypeSelector).performClick();
        idle(300);
        ((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.alertsMenuSearch)
                .getActionView()).setQuery("geofence", false);
        // In type grouping, search narrows the groups: only the geofence rule's row remains, and
        // it still counts both of its alerts.
        waitFor(() -> list.getCount() == 1 + 1);
        assertEquals("2", ((TextView) row(list, "Left geofence").findViewById(R.id.txtAlertsCounter)).getText().toString());
    }

    @Test
    public void tapOnAnAlertOpensItsProfile() throws Exception {
        openTab();
        // Position 1 is the first alert row, 9003, and a short touch opens its profile with the
        // alert as a parcelable extra.
        touch(list, 1, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(9003, ((Alert) intent.getParcelableExtra("alert")).getId());
    }

    @Test
    public void tapOnTheHeaderCardDoesNothing() throws Exception {
        openTab();
        // The touch lands in the header card's margin, so nothing may start and the main screen
        // must stay open.
        touch(list, 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void showMoreOpensTheVehicleAlertsAndRefreshesOnResultOk() throws Exception {
        openTab();
        // This runs before the result is delivered, because the check below waits for the app's
        // alert list to grow after RESULT_OK.
        startedUpdater();
        tab.getView().findViewById(R.id.txtAssetSelector).performClick();
        idle(300);
        row(list, "Van 3").findViewById(R.id.btnShowMoreAlerts).performClick();

        // The tab starts the vehicle list for a result, passing asset 102 (Van 3) and its two
        // alerts under "alerts_list".
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AlertsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, ((AssetModel) intent.getParcelableExtra("asset")).getId());
        ArrayList<?> alerts = (ArrayList<?>) intent.getSerializableExtra("alerts_list");
        assertEquals(2, alerts.size());

        // A new alert on the server for vehicle 102 under rule 7 makes nine in all, and the app
        // must fetch it after RESULT_OK.
        server.addAlert(102, 7, "Speeding: 120 km/h");
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> app.getCurrentAlertList().size() == 9);
        // In date grouping the new alert shows as a row of its own.
        tab.getView().findViewById(R.id.txtDateSelector).performClick();
        idle(300);
        assertEquals(1 + 9, list.getCount());
    }

    @Test
    public void longPressSelectsAndTheDeletePanelDeletesOnTheServer() throws Exception {
        openTab();
        // A 1000 ms hold is a long press: it enters multi-select, selects row 1, and shows the
        // delete panel with the count in the button's text.
        touch(list, 1, 1000);
        Button delete = (Button) main.findViewById(R.id.btnDeleteAlerts);
        waitFor(() -> delete.getText().toString().endsWith("(1)"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.deleteAlertLayout).getVisibility());
        // in multi-select mode a tap adds the row
        touch(list, 2, 0);
        assertEquals(app.getString(R.string.delete_all) + " (2)", delete.getText().toString());

        // Deleting the two selections, 9003 at position 1 and 9008 at position 2, leaves six
        // alerts on the server; the list then drops to the header plus six and the button loses
        // its count.
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.alerts().length() == 6);
        JSONArray left = server.alerts();
        for (int i = 0; i < left.length(); i++) {
            long id = left.getJSONObject(i).getLong("id");
            assertTrue(id != 9003 && id != 9008);
        }
        waitFor(() -> list.getCount() == 1 + 6);
        assertEquals(app.getString(R.string.delete_all), delete.getText().toString());
    }

    @Test
    public void longPressedRowKeepsItsMarkAndATapOnItCountsItOnce() throws Exception {
        openTab();
        touch(list, 1, 1000);
        Button delete = (Button) main.findViewById(R.id.btnDeleteAlerts);
        waitFor(() -> delete.getText().toString().endsWith("(1)"));
        // The long-pressed row shows its selection mark, and a tap that follows on the same row
        // keeps the count at one: it neither adds the row twice nor clears it.
        assertEquals(View.VISIBLE, row(list, "Speeding: 88 km/h").findViewById(R.id.alertSelected).getVisibility());
        touch(list, 1, 0);
        assertEquals(app.getString(R.string.delete_all) + " (1)", delete.getText().toString());
    }

    @Test
    public void selectAllThenCancelLeavesTheServerUntouched() throws Exception {
        openTab();
        touch(list, 1, 1000);
        Button delete = (Button) main.findViewById(R.id.btnDeleteAlerts);
        // Select all takes in all eight alerts and turns the button into unselect-all.
        main.findViewById(R.id.btnSelectAllAlerts).performClick();
        assertEquals(app.getString(R.string.delete_all) + " (8)", delete.getText().toString());
        assertEquals(app.getString(R.string.unselect_all),
                ((Button) main.findViewById(R.id.btnSelectAllAlerts)).getText().toString());

        main.findViewById(R.id.btnCancel).performClick();
        // The idle lets the work that cancel posts run before the panel and the button texts are
        // checked.
        idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.deleteAlertLayout).getVisibility());
        assertEquals(app.getString(R.string.delete_all), delete.getText().toString());
        assertEquals(app.getString(R.string.select_all),
                ((Button) main.findViewById(R.id.btnSelectAllAlerts)).getText().toString());
        // the header card is back and a tap opens an alert again
        assertTrue(tab.getView().findViewById(R.id.selector_card_view) != null);
        touch(list, 1, 0);
        assertEquals(AlertProfileActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Nothing reached the server: all eight alerts remain.
        assertEquals(8, server.alerts().length());
    }

    @Test
    public void deleteOfAnAlertThatIsGoneMeanwhileShowsAToast() throws Exception {
        openTab();
        startedUpdater();
        touch(list, 1, 1000);
        Button delete = (Button) main.findViewById(R.id.btnDeleteAlerts);
        waitFor(() -> delete.getText().toString().endsWith("(1)"));
        // the selected alert is deleted elsewhere and the next refresh drops it
        assertEquals(7, app.getApi().deleteAlerts(app, "9003").size());
        // deleteAlerts returned the seven remaining alerts; the app's list only loses 9003 once
        // this update request refreshes it.
        app.getUpdaterService().requestAlertsUpdate();
        waitFor(() -> list.getCount() == 1 + 7);

        // The selection still holds the removed 9003, so the delete finds nothing to send: a toast
        // says so, the panel stays open, and the server keeps seven.
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(app.getString(R.string.no_alerts_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.deleteAlertLayout).getVisibility());
        assertEquals(7, server.alerts().length());
    }
}
