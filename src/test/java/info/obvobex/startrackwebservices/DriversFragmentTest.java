/*
 * Tests the Drivers tab, the page at index 2 of the main screen's ViewPager, against the stub
 * server's three seeded drivers. Three static helpers are shared with DriverActivityTest:
 * openDriversTab selects the tab and waits for the rows, rows renders every adapter row as "name /
 * second line" text, and pickAsset taps an asset by description in the asset choice dialog. Tests
 * cover the list, search, assignment with and without a former driver, server failures, the tab's
 * view being detached and attached again, and opening a driver for a result.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import info.obvobex.startrackwebservices.models.AssetDriver;

/** Drivers tab (tab 2): list, search, assign an asset to an available driver, open a driver. */
public class DriversFragmentTest extends AppTestCase {

    /** Logs in, starts the updater as Android would, selects the Drivers tab and waits for its rows. */
    static ListView openDriversTab(AppTestCase test, MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The pager builds the page's view only after the tab is selected, so the view is awaited
        // first and then an adapter holding all three drivers.
        test.waitFor(() -> main.findViewById(R.id.driversListView) != null);
        ListView list = (ListView) main.findViewById(R.id.driversListView);
        test.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /** Name and second line ("asset" or "Available") of each shown row. */
    static String rows(ListView list) {
        // Each row is built with a null convertView, so even rows not laid out on screen are read;
        // the seeded list gives "Doe, John / Truck 12\nMoe, Max / Available\nRoe, Jane / Van 3\n".
        StringBuilder b = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            b.append(((TextView) row.findViewById(R.id.txtDriverName)).getText()).append(" / ")
                    .append(((TextView) row.findViewById(R.id.txtExtra)).getText()).append('\n');
        }
        return b.toString();
    }

    private ListView openTab() throws Exception {
        MainActivity main = logIn();
        // The service the login asked the host to start is started here, before the tab is opened,
        // as the host would.
        startedUpdater();
        return openDriversTab(this, main);
    }

    @Test
    public void listShowsServerDriversWithTheirAssetOrAvailable() throws Exception {
        ListView list = openTab();
        assertEquals("Doe, John / Truck 12\nMoe, Max / Available\nRoe, Jane / Van 3\n", rows(list));
        View maxRow = list.getAdapter().getView(1, null, list);
        // Only a driver without an asset, here Max in row 1, shows the assign button; John in row
        // 0 has Truck 12 and his is GONE.
        assertEquals(View.VISIBLE, maxRow.findViewById(R.id.btnChangeDriver).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.btnChangeDriver)
                .getVisibility());
    }

    @Test
    public void searchMatchesNameOrAssetAndShowsNoDriversFound() throws Exception {
        ListView list = openTab();
        MainActivity main = (MainActivity) list.getContext();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.driversMenuSearch).getActionView();
        // The query "van" keeps only Jane, whose asset is "Van 3", so the match ignores case; a
        // query that matches nobody hides the list and shows the no-drivers view.
        search.setQuery("van", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Roe, Jane / Van 3\n", rows(list));
        search.setQuery("nobody", false);
        waitFor(() -> main.findViewById(R.id.noDriversFound).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void assignButtonGivesTheChosenFreeAssetToTheDriver() throws Exception {
        ListView list = openTab();
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnChangeDriver).performClick();
        pickAsset("Bus 7");
        waitFor(() -> rows(list).contains("Moe, Max / Bus 7"));
        // Both sides of the assignment are stored: the driver's "vi" becomes vehicle 103 and the
        // vehicle's "did" becomes driver 9.
        assertEquals(103, server.driver(9).getLong("vi"));
        assertEquals(9, server.vehicle(103).getLong("did"));
    }

    @Test
    public void assigningAnAssetWithADriverAsksFirstAndFreesTheFormerDriver() throws Exception {
        ListView list = openTab();
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnChangeDriver).performClick();
        // Truck 12 already has John (driver 7), so a confirmation shows; once confirmed, vehicle
        // 101 points to driver 9 and driver 7's "vi" is -1.
        pickAsset("Truck 12");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).contains("Moe, Max / Truck 12"));
        assertTrue(rows(list).contains("Doe, John / Available"));
        assertEquals(9, server.vehicle(101).getLong("did"));
        assertEquals(-1, server.driver(7).getLong("vi"));
    }

    @Test
    public void failedAssignmentShowsToast() throws Exception {
        ListView list = openTab();
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnChangeDriver).performClick();
        // The server goes down after the asset dialog is open, so the assignment itself fails, the
        // toast shows and Max stays available.
        server.stop();
        pickAsset("Bus 7");
        String text = app.getString(R.string.could_not_assign_asset);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows(list).contains("Moe, Max / Available"));
    }

    @Test
    public void failedLoadShowsNoDriversFound() throws Exception {
        openTab();
        server.stop();
        // the main screen made again (all five tabs load at once) while the server is down
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        View noDrivers = main.findViewById(R.id.noDriversFound);
        waitFor(() -> noDrivers.getVisibility() == View.VISIBLE);
        // With the load failed, the progress view is hidden as well as the no-drivers view shown.
        assertEquals(View.GONE, main.findViewById(R.id.progressDrivers).getVisibility());
    }

    @Test
    public void searchWhileNoDriversHaveLoadedLeavesNoDriversFound() throws Exception {
        logIn();
        server.stop();
        // a main screen made while the server is down loses the drivers: the next one starts with none
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        // The app's drivers list is awaited until null, so the next main screen starts with no
        // drivers.
        waitFor(() -> app.getDriversList() == null);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        View noDrivers = main.findViewById(R.id.noDriversFound);
        waitFor(() -> noDrivers.getVisibility() == View.VISIBLE);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.driversMenuSearch).getActionView()).setQuery("van", false);
        // The search runs on an empty list, so the no-drivers view stays visible; this is checked
        // at once, without a wait.
        assertEquals(View.VISIBLE, noDrivers.getVisibility());
    }

    /** Tears the Drivers tab's view down, as a tab's back stack does when another fragment covers it. */
    private static Fragment detachDriversTab(MainActivity main) {
        // Detaches the fragment the adapter gives for position 2 and commits now, so its view is
        // gone before the method returns.
        Fragment drivers = main.getSectionPagerAdapter().getItem(2);
        main.getFragmentManager().beginTransaction().detach(drivers).commitNow();
        return drivers;
    }

    @Test
    public void theDriversShowAgainInAViewMadeAgain() throws Exception {
        MainActivity main = (MainActivity) openTab().getContext();
        Fragment drivers = detachDriversTab(main);
        // Attaching the same fragment again makes its view anew, and the new list fills with all
        // three drivers without another login.
        main.getFragmentManager().beginTransaction().attach(drivers).commitNow();
        ListView list = (ListView) drivers.getView().findViewById(R.id.driversListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void theAssigningDialogClosesWhenTheViewGoes() throws Exception {
        ListView list = openTab();
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnChangeDriver).performClick();
        pickAsset("Bus 7");
        // Picking an asset shows a progress dialog while the assignment runs; detaching the tab's
        // view must close it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        detachDriversTab((MainActivity) list.getContext());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rowOpensDriverActivityForResultWithTheDriver() throws Exception {
        ListView list = openTab();
        MainActivity main = (MainActivity) list.getContext();
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The driver screen is started for a result from the main screen, with row 2's driver,
        // Jane Roe (id 8), in the "driver" extra.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DriverActivity.class.getName(), intent.getComponent().getClassName());
        AssetDriver driver = intent.getParcelableExtra("driver");
        assertEquals(8, driver.getId());
        assertEquals("Roe, Jane", driver.getName());
    }

    /** Taps the asset with this description in the full-screen asset choice dialog. */
    static void pickAsset(String description) {
        // Works on the latest dialog, so it must be called right after the asset choice dialog
        // opens; it taps the first row whose asset name equals the description, or fails with an
        // AssertionError.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView assets = (ListView) dialog.findViewById(R.id.lstSelectAsset);
        for (int i = 0; i < assets.getAdapter().getCount(); i++) {
            View row = assets.getAdapter().getView(i, null, assets);
            if (description.equals(((TextView) row.findViewById(R.id.txtAssetName)).getText().toString())) {
                assets.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no asset " + description);
    }
}
