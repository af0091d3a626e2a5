/*
 * Tests the single-vehicle alerts screen reached through the tab's show-more on Van 3, and also
 * the same screen started without a list. openVanAlerts() walks the tab as a user would, captures
 * the intent that MainActivity started for a result, and builds the screen from a parcel copy of
 * that intent. It leaves the screen, its inner ListView and its delete button in fields for the
 * tests. Unlike the tab, this list has no header card, so positions start at the first alert.
 * Search, multi-select, select all, cancel and delete are checked against the stub server and the
 * app's alert list.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import info.obvobex.startrackwebservices.fragments.AlertsFragment;
import info.obvobex.startrackwebservices.models.Alert;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The alerts of one vehicle, opened from the Alerts tab's "show more" (Van 3: alerts 9003 and 9004). */
@Config(qualifiers = "h1600dp")
public class AlertsListActivityTest extends AppTestCase {

    /**
     * openVanAlerts() fills all three; the test without a list sets screen and list itself and
     * leaves delete unset.
     */
    private AlertsListActivity screen;
    private ListView list;
    private Button delete;

    /** An intent as the other process gets it: its extras written to a parcel and read back. */
    static Intent viaParcel(Intent intent) {
        // obtain takes a parcel from the pool, and recycle returns it once the copy has been read.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinding to the start lets createFromParcel read back what writeToParcel wrote.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // The copy's extras stay parcelled until they are first read, and this class loader lets
        // them be rebuilt as the app's own classes such as Alert and AssetModel.
        copy.setExtrasClassLoader(AlertsListActivityTest.class.getClassLoader());
        return copy;
    }

    private void openVanAlerts() throws Exception {
        MainActivity main = logIn();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertsFragment tab = (AlertsFragment) main.getSectionPagerAdapter().getItem(3);
        tab.getView().findViewById(R.id.txtAssetSelector).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView tabList = ((StickyListHeadersListView) tab.getView().findViewById(R.id.alertsListView)).getWrappedList();
        AlertsFragmentTest.row(tabList, "Van 3").findViewById(R.id.btnShowMoreAlerts).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Built from the parcel copy, the screen gets fresh Alert objects rather than the tab's
        // instances.
        screen = Robolectric.buildActivity(AlertsListActivity.class, viaParcel(intent)).setup().get();
        // This lets the screen fill its list before the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        list = ((StickyListHeadersListView) screen.findViewById(R.id.alertsListView)).getWrappedList();
        delete = (Button) screen.findViewById(R.id.btnDeleteAlerts);
    }

    private SearchView search() {
        return (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.alertsMenuSearch).getActionView();
    }

    private long idAt(int pos) {
        return ((Alert) list.getItemAtPosition(pos)).getId();
    }

    @Test
    public void showsTheVehicleAlertsAndOpensOne() throws Exception {
        openVanAlerts();
        // The title joins the alerts string and the vehicle's name.
        assertEquals(app.getString(R.string.alerts) + ": Van 3", screen.getSupportActionBar().getTitle());
        assertEquals(2, list.getCount());
        assertEquals(9003, idAt(0));
        assertEquals(9004, idAt(1));

        // Position 1 here is 9004, since this list has no header row.
        AlertsFragmentTest.touch(list, 1, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(9004, ((Alert) intent.getParcelableExtra("alert")).getId());
    }

    @Test
    public void withNoListItShowsEveryAlertOrThoseOfTheGivenRule() throws Exception {
        logIn();
        int all = app.getCurrentAlertList().size();
        // Built with no extras, the screen has no list of its own, and it shows every alert of the
        // app once the update broadcast has been handled.
        screen = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        list = ((StickyListHeadersListView) screen.findViewById(R.id.alertsListView)).getWrappedList();
        app.sendBroadcast(new Intent(app.getString(R.string.info_obvobex_REQUEST_ALERTS_UPDATE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(all, list.getCount());

        // rule 7: the speeding alerts 9001 and 9003
        screen = Robolectric.buildActivity(AlertsListActivity.class,
                new Intent(app, AlertsListActivity.class).putExtra("rule_id", 7)).setup().get();
        // No broadcast is needed here: both rows show right after setup.
        list = ((StickyListHeadersListView) screen.findViewById(R.id.alertsListView)).getWrappedList();
        assertEquals(2, list.getCount());
    }

    @Test
    public void searchFiltersOnceAndSettles() throws Exception {
        openVanAlerts();
        SearchView search = search();
        // "88 km" matches only 9003's message.
        search.setQuery("88 km", false);
        waitFor(() -> list.getCount() == 1);
        assertEquals(9003, idAt(0));
        // the results are shown once: no new filtering keeps coming (other screens' late tasks may still post)
        int[] changes = {0};
        // The observer is added only after the first result, so any onChanged it sees is a later,
        // extra filtering pass.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The real sleep lets background filtering finish, and idle then delivers whatever it
        // posted to the main thread; zero changes means the search has settled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changes[0]);

        search.setQuery("no such alert", false);
        waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void searchKeepsToTheVehiclesAlerts() throws Exception {
        openVanAlerts();
        // "speeding" matches 9001 and 9003 across the app, but only 9003 is Van 3's.
        search().setQuery("speeding", false);
        waitFor(() -> list.getCount() == 1);
        assertEquals(9003, idAt(0));
    }

    @Test
    public void longPressSelectAllAndCancel() throws Exception {
        openVanAlerts();
        AlertsFragmentTest.touch(list, 0, 1000);
        waitFor(() -> delete.getText().toString().endsWith("(1)"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteAlertLayout).getVisibility());

        Button selectAll = (Button) screen.findViewById(R.id.btnSelectAllAlerts);
        // With two alerts, select all gives a count of two and the button flips to unselect-all.
        selectAll.performClick();
        assertEquals(app.getString(R.string.delete_all) + " (2)", delete.getText().toString());
        assertEquals(app.getString(R.string.unselect_all), selectAll.getText().toString());

        screen.findViewById(R.id.btnCancel).performClick();
        // The idle lets the work that cancel posts run before the panel and the button texts are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, screen.findViewById(R.id.deleteAlertLayout).getVisibility());
        assertEquals(app.getString(R.string.delete_all), delete.getText().toString());
        assertEquals(app.getString(R.string.select_all), selectAll.getText().toString());
        // out of multi-select mode a tap opens the alert again
        AlertsFragmentTest.touch(list, 0, 0);
        assertEquals(AlertProfileActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteBarDeletesTheSelectedAlertsOnTheServer() throws Exception {
        openVanAlerts();
        AlertsFragmentTest.touch(list, 0, 1000);
        waitFor(() -> delete.getText().toString().endsWith("(1)"));
        // In multi-select a tap adds the second row.
        AlertsFragmentTest.touch(list, 1, 0);
        assertEquals(app.getString(R.string.delete_all) + " (2)", delete.getText().toString());

        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both van alerts are gone: the list is empty, the server keeps six with none for vehicle
        // 102, and the app's list also holds six.
        waitFor(() -> list.getCount() == 0);
        JSONArray left = server.alerts();
        assertEquals(6, left.length());
        for (int i = 0; i < left.length(); i++) {
            assertTrue(left.getJSONObject(i).getLong("vid") != 102);
        }
        assertEquals(6, app.getCurrentAlertList().size());
        // After a delete the screen sets RESULT_OK as the result its caller gets back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aSearchAfterADeleteListsOnlyTheRemainingAlerts() throws Exception {
        // A third Van 3 alert is added, and its id is kept so the two original alerts can be found
        // whatever order the list sorts them in.
        long rest = server.addAlert(102, 7, "Speeding: 120 km/h");
        openVanAlerts();
        // first is the position of the first row that is not the added alert, and the tap that
        // follows skips it as well. With rows [rest, a, b], first is 1 and the tap goes to 2; with
        // [a, rest, b], first is 0, idAt(1) is rest, and the tap goes to 2; with [a, b, rest] it
        // goes to 1.
        int first = idAt(0) == rest ? 1 : 0;
        AlertsFragmentTest.touch(list, first, 1000);
        waitFor(() -> delete.getText().toString().endsWith("(1)"));
        AlertsFragmentTest.touch(list, idAt(first + 1) == rest ? first + 2 : first + 1, 0);
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After both originals are deleted, only the added alert remains.
        waitFor(() -> list.getCount() == 1);

        SearchView search = search();
        search.setQuery("no such alert", false);
        waitFor(() -> list.getCount() == 0);
        // Clearing the query must rebuild from the current alerts, not from the list as it was
        // before the delete: one row, the added alert.
        search.setQuery("", false);
        waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        assertEquals(rest, idAt(0));
    }
}
