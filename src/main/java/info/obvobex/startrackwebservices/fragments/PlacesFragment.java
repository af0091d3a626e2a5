/*
 * Lists places from the app's asset models, and while the search box holds text it shows reference
 * points from a server search instead. Each keystroke cancels the running
 * GetReferencePointsListTask and starts a new one for the current text. Empty text clears the
 * search results and shows the list again. updateAssetsList lets the host push a new asset list
 * into the same adapter, and tapping an item opens the place profile screen.
 */
package info.obvobex.startrackwebservices.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.PlaceProfileActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.adapters.PlacesListAdapter;
import info.obvobex.startrackwebservices.adapters.STSASectionsPagerAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.interfaces.UpdateableFromAssetsList;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;

import java.util.ArrayList;

/**
 * A class to display lists of places
 */
public class PlacesFragment extends ExtendedFragment implements AdapterView.OnItemClickListener, UpdateableFromAssetsList {

    /**
     * Set in onAttach only when the host is MainActivity; otherwise it stays null.
     */
    STSASectionsPagerAdapter adapter;
    ListView placesList;
    ProgressBar progressBar;
    SearchManager searchManager;
    SearchView searchView;
    StartrackApp app;
    private LinearLayout noPlacesFound;
    /**
     * Starts as a task that has not run, so the first cancel in onQueryTextChange has an object to
     * act on.
     */
    GetReferencePointsListTask getRefPointsTask = new GetReferencePointsListTask();

    public PlacesFragment(){
        // Tab 1 at depth 0 gives getItemId() = 1 + 0 * 10 = 1.
        setParentTabNumber(1);
        setDepth(0);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            adapter = ((MainActivity) activity).getSectionPagerAdapter();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Without this call the fragment's menu callbacks are not invoked.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("APPNULL", "onCreateView Places init");
        app = (StartrackApp) getActivity().getApplicationContext();
        View rootView = inflater.inflate(R.layout.places_list_layout, container, false);
        placesList = (ListView) rootView.findViewById(R.id.placesListView);
        // The adapter starts from the app's current asset models; updateAssetsList later replaces
        // them.
        placesList.setAdapter(new PlacesListAdapter(getActivity(), app.getFastUpdateItemModelsArray(), true));
        progressBar = (ProgressBar) rootView.findViewById(R.id.loadingPlaces);
        placesList.setOnItemClickListener(this);
        noPlacesFound = (LinearLayout)rootView.findViewById(R.id.noPlacesFoundLayout);
        Log.d("APPNULL", "onCreateView Places end");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.places_menu, menu);
        // Stores the search manager and the search view from the menu's action item for
        // onPrepareOptionsMenu.
        searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchViewItem = menu.findItem(R.id.placesMenuSearch);
        searchView = (SearchView) searchViewItem.getActionView();
        searchView.setIconified(true);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The searchable info and the query listener are set again each time the menu is prepared.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                HideKeyboard();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Cancelling first means only the search for the newest text can reach the list. A
                // cancelled AsyncTask goes to onCancelled instead of onPostExecute.
                getRefPointsTask.cancel(true);
                // Text made only of spaces counts as empty. No request is made; the adapter's
                // reference-point array is set to null and the list is shown.
                if (newText.trim().equals("")) {
                    ((PlacesListAdapter) placesList.getAdapter()).setReferencePointArray(null);
                    placesList.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    noPlacesFound.setVisibility(View.GONE);
                } else {
                    noPlacesFound.setVisibility(View.GONE);
                    getRefPointsTask = new GetReferencePointsListTask();
                    getRefPointsTask.execute(newText);
                }
                // Returning false leaves the search view's own handling of the change in place.
                return false;
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    class GetReferencePointsListTask extends AsyncTask<String, Void, ArrayList<ReferencePoint>> {
        @Override
        protected void onPreExecute() {
            // Hides the list and shows the progress bar until the search returns.
            placesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ReferencePoint> doInBackground(String... params) {
            String hint = params[0];
            // A null result counts as a failure: a login request is sent and the search is made
            // once more with the same text.
            ArrayList<ReferencePoint> referencePoints = app.getApi().getReferencePointsSearch(hint);
            if(referencePoints == null){
                app.sendLoginRequest();
                referencePoints = app.getApi().getReferencePointsSearch(hint);
            }
            return referencePoints;
        }

        @Override
        protected void onPostExecute(ArrayList<ReferencePoint> result) {
            if(!isCancelled()) {
                PlacesListAdapter adapter = (PlacesListAdapter) placesList.getAdapter();
                // A null or empty result shows the noPlacesFound layout. The list is still made
                // visible and given the result, null included.
                if (result == null || result.isEmpty()) {
                    noPlacesFound.setVisibility(View.VISIBLE);
                }
                adapter.setReferencePointArray(result);
                placesList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the soft keyboard for the search view's window; it is called after a query is
     * submitted.
     */
    private void HideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void updateAssetsList(ArrayList<AssetModel> assets) {
        Log.d("APPNULL", "updateAssetsList init");
        // A null list is ignored and the current data stays.
        if(assets != null) {
            ((PlacesListAdapter) placesList.getAdapter()).setArray(assets);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d("APPNULL", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped item is passed to the place profile screen under the "place" extra, and no
        // result is expected back.
        PlaceModel placeModel = (PlaceModel) placesList.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), PlaceProfileActivity.class);
        intent.putExtra("place", placeModel);
        startActivity(intent);
    }
}
