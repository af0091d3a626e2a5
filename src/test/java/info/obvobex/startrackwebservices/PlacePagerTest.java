package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import info.obvobex.startrackwebservices.adapters.PlaceSectionsAdapter;
import info.obvobex.startrackwebservices.fragments.place.AssetsHereFragment;
import info.obvobex.startrackwebservices.fragments.place.AssetsNearbyFragment;
import info.obvobex.startrackwebservices.fragments.place.UpdatableViewPager;
import info.obvobex.startrackwebservices.models.PlaceModel;

/** The place-profile pager (HERE / NEARBY / STOPS), which no screen hosts yet: a minimal host does. */
public class PlacePagerTest extends AppTestCase {

    public static class Host extends Activity implements AssetsHereFragment.OnFragmentInteractionListener,
            AssetsNearbyFragment.OnFragmentInteractionListener, UpdatableViewPager {
        ViewPager pager;
        int updates;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pager = new ViewPager(this);
            pager.setId(R.id.pager);
            setContentView(pager);
        }

        @Override
        public void onFragmentInteraction(String id) {
        }

        @Override
        public void OnViewPagerUpdate() {
            updates++;
        }
    }

    private static String description(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.lblDescription)).getText().toString();
    }

    @Test
    public void hereAndNearbyPagesListTheAssets() throws Exception {
        logIn();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PlaceSectionsAdapter adapter = new PlaceSectionsAdapter(host, host.getFragmentManager(), 3,
                new PlaceModel(12, "Main Depot"));
        host.pager.setAdapter(adapter);
        waitFor(() -> adapter.getItem(1).getView() != null);

        LinearLayout here = (LinearLayout) adapter.getItem(0).getView().findViewById(R.id.assetsListLayout);
        assertEquals(1, here.getChildCount());
        assertEquals("Truck 12", description(here, 0));

        // nearby loads the place from the server, then lists the other four assets nearest first
        Fragment nearbyPage = adapter.getItem(1);
        LinearLayout nearby = (LinearLayout) nearbyPage.getView().findViewById(R.id.assetsNearbyListLayout);
        waitFor(() -> nearby.getChildCount() == 4 && host.updates > 0);
        assertEquals("Van 3", description(nearby, 0));
        assertEquals("1.6 km", ((TextView) nearby.getChildAt(0).findViewById(R.id.txtDistanceFromPlace)).getText().toString());
        assertEquals(View.VISIBLE, nearby.getVisibility());

        nearby.getChildAt(0).performClick();
        AssetProfileActivity asset = started(AssetProfileActivity.class);
        assertEquals("Van 3", ((TextView) asset.findViewById(R.id.assetProfileDescription)).getText().toString());
    }
}
