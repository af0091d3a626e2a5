/*
 * Drives the places tab of MainActivity through its list adapter and the toolbar search view. It
 * checks which places are listed with their asset counts, the server search results, opening a
 * place profile, and regrouping after a live position update. Every test starts with
 * openPlacesTab, which fills the shared main and list fields that names and search then read, so
 * those helpers must not be called before it. Items are read from the adapter rather than from
 * visible rows, and rows are built by calling getView directly with no recycled view.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import info.obvobex.startrackwebservices.models.PlaceModel;

public class PlacesFragmentTest extends AppTestCase {

    /**
     * Both fields are set by openPlacesTab and stay null until it runs, so names and search would
     * fail if called first.
     */
    private MainActivity main;
    private ListView list;

    /** Logs in and opens tab 1 (places), as a user swiping to it. */
    private void openPlacesTab() throws Exception {
        main = logIn();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // The lookup is wrapped in a wait because the page's view may not exist right after
        // setCurrentItem; the field below is assigned only once it is found.
        waitFor(() -> main.findViewById(R.id.placesListView) != null);
        list = (ListView) main.findViewById(R.id.placesListView);
    }

    /**
     * Returns the names in adapter order, casting each item to PlaceModel; an empty adapter gives
     * an empty list. Tests that check sorting and grouping rely on this order.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((PlaceModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void search(String text) throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The search item may not be in the toolbar menu yet, so the wait keeps the lookup below
        // from returning null.
        waitFor(() -> toolbar.getMenu().findItem(R.id.placesMenuSearch) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.placesMenuSearch).getActionView();
        // Submit is false, so only the query text changes; the tests rely on that text change
        // alone to start or clear a search.
        searchView.setQuery(text, false);
    }

    @Test
    public void tabListsThePlacesWhereAssetsAre() throws Exception {
        openPlacesTab();
        // 101 is in Main Depot, 103 in North Yard, 104 in Harbor Client; 102 and 105 are in none
        List<String> names = names();
        assertEquals(3, names.size());
        assertTrue(names.containsAll(java.util.Arrays.asList("Main Depot", "North Yard", "Harbor Client")));
        // A null convertView makes the adapter build a fresh row at North Yard's position; its
        // label reads the count, then a space, then the assets string, here "1 ".
        View row = list.getAdapter().getView(names.indexOf("North Yard"), null, list);
        assertEquals("1 " + main.getString(R.string.assets),
                ((TextView) row.findViewById(R.id.lblVehiclesInPlace)).getText().toString());
    }

    @Test
    public void searchAsksTheServerAndClearingRestoresThePlacesWithAssets() throws Exception {
        openPlacesTab();
        // The wait below also checks that the loading indicator is gone and which name comes
        // first, because the count alone is 3 both before and after this search.
        search("o");
        // every seeded place has an "o"; results come sorted by name
        waitFor(() -> main.findViewById(R.id.loadingPlaces).getVisibility() == View.GONE
                && list.getAdapter().getCount() == 3
                && names().get(0).equals("Harbor Client"));
        assertEquals(java.util.Arrays.asList("Harbor Client", "Main Depot", "North Yard"), names());
        View row = list.getAdapter().getView(0, null, list);
        // Search results hide the asset-count label, while the grouped list shows it, as the last
        // check of this test confirms.
        assertEquals(View.GONE, row.findViewById(R.id.lblVehiclesInPlace).getVisibility());

        // A query with no matches empties the adapter and shows the no-results layout.
        search("nowhere");
        waitFor(() -> main.findViewById(R.id.noPlacesFoundLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());

        // An empty query brings back the grouped places with assets; the no-results layout must
        // hide again, and rows show their count label again.
        search("");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, main.findViewById(R.id.noPlacesFoundLayout).getVisibility());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lblVehiclesInPlace).getVisibility());
    }

    @Test
    public void searchResultOpensThePlaceProfile() throws Exception {
        openPlacesTab();
        // Only North Yard comes back for this query, so position 0, clicked below, is that place.
        search("yard");
        waitFor(() -> list.getAdapter().getCount() == 1 && names().get(0).equals("North Yard"));
        // The shadow's performItemClick fires the list's item click listener; the test expects
        // that click to start PlaceProfileActivity showing the same name.
        shadowOf(list).performItemClick(0);
        PlaceProfileActivity profile = started(PlaceProfileActivity.class);
        assertEquals("North Yard", ((TextView) profile.findViewById(R.id.txtPlaceTitle)).getText().toString());
    }

    @Test
    public void liveUpdateRegroupsThePlacesMostAssetsFirst() throws Exception {
        openPlacesTab();
        // Van 3 parks at Harbor Client, which then holds two assets
        server.report(102, -34.62, -58.365, 0, 0, 2);
        // After the report, a fast update is requested on the updater the app started. Harbor
        // Client must then come first because it holds two assets, against one each in Main Depot
        // and North Yard.
        startedUpdater().requestFastUpdate();
        waitFor(() -> names().get(0).equals("Harbor Client"));
        // Row 0 now reads "2 " followed by the assets string.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2 " + main.getString(R.string.assets),
                ((TextView) row.findViewById(R.id.lblVehiclesInPlace)).getText().toString());
    }
}
