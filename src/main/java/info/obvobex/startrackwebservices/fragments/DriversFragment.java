/*
 * Shows the drivers as a list sorted by name, with each driver's assigned asset, and lets the user
 * change that asset. A load from the app's API starts when the view is created, and the list is
 * redrawn whenever a matching broadcast arrives while the fragment is resumed. Both paths go
 * through updateDrivers, which sorts the list and then either creates the list adapter or gives it
 * the new items. Tapping a driver opens the driver screen and patches the local list from its
 * result. The change-driver button opens a full-screen asset picker, and the chosen asset is
 * assigned by ChangeAssetForDriverTask, which updates both the drivers and the app's asset models.
 * Running tasks are kept in cancelableTasks so onDestroyView can stop them.
 */
package info.obvobex.startrackwebservices.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import info.obvobex.startrackwebservices.DriverActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.adapters.AssetChoiceAdapter;
import info.obvobex.startrackwebservices.adapters.DriversListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link DriversFragment#newInstance} factory method to create
 * an instance of this fragment.
 */
public class DriversFragment extends ExtendedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Assigned in onCreateView and then read by the receiver, the menu callbacks and both tasks.
     */
    private StartrackApp app;
    private View rootView;
    private ListView driversList;
    /**
     * A copy of the last non-null list given to updateDrivers, and the list the adapter shows;
     * null until then. onActivityResult and ChangeAssetForDriverTask edit its entries in place and
     * then pass it back through setItems.
     */
    private ArrayList<AssetDriver> drivers;
    private ProgressBar progressDrivers;
    private SearchManager searchManager;
    private SearchView searchView;
    private LinearLayout noDriversFound;
    private LinearLayout noExisitingDrivers;
    /**
     * Holds the objects returned by execute(). DriversListTask removes itself when it finishes;
     * ChangeAssetForDriverTask entries stay until onDestroyView empties the list.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DriversFragment.
     */
    public static DriversFragment newInstance(String param1, String param2) {
        // Packs the two strings into the argument bundle under ARG_PARAM1 and ARG_PARAM2.
        DriversFragment fragment = new DriversFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Broadcast receiver for data updates
     */
    BroadcastReceiver DriversUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null list in the app leaves the screen as it is. An empty list passes
            // layoutHandling true, so the progress bar is hidden and an empty list view is shown.
            // A non-empty list passes false, so only the data changes and the visibilities stay as
            // they are.
            if(app.getDriversList() != null) {
                if (app.getDriversList().isEmpty()) {
                    updateDrivers(app.getDriversList(), true);
                } else {
                    updateDrivers(app.getDriversList(), false);
                }
            }
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState){
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.drivers_menu, menu);
        // Stores the search manager and the search view from the menu's action item;
        // onPrepareOptionsMenu relies on both being set here.
        searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchViewItem = menu.findItem(R.id.driversMenuSearch);
        searchView = (SearchView) searchViewItem.getActionView();
        searchView.setIconified(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the searchable info and the query listener are set
        // again, replacing the earlier listener.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager inputManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning false lets the search view go on with its default submit handling
                // after the keyboard is hidden.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Until a load has given the list its adapter there is nothing to filter.
                if (driversList.getAdapter() == null) return true;
                ((DriversListAdapter) driversList.getAdapter()).getFilter().filter(newText, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        if(count == 0){
                            noDriversFound.setVisibility(View.VISIBLE);
                            driversList.setVisibility(View.GONE);
                            progressDrivers.setVisibility(View.GONE);
                            noExisitingDrivers.setVisibility(View.GONE);
                        }else{
                            noDriversFound.setVisibility(View.GONE);
                            driversList.setVisibility(View.VISIBLE);
                            progressDrivers.setVisibility(View.GONE);
                            noExisitingDrivers.setVisibility(View.GONE);
                        }
                    }
                });
                return true;
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        app = (StartrackApp)getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_drivers, container, false);
        driversList = (ListView)rootView.findViewById(R.id.driversListView);
        driversList.setOnItemClickListener(this);
        noDriversFound = (LinearLayout)rootView.findViewById(R.id.noDriversFound);
        progressDrivers = (ProgressBar)rootView.findViewById(R.id.progressDrivers);
        noExisitingDrivers = (LinearLayout) rootView.findViewById(R.id.noExistingDrivers);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first load runs with layoutHandling true, so the progress bar replaces the list
        // until the result arrives.
        cancelableTasks.add(new DriversListTask(true).execute());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Register broadcast receiver and update data
     */
    @Override
    public void onResume() {
        // Listens for both the view-update action and the drivers-update action. It then draws
        // whatever list the app already holds, with layoutHandling false so no visibility changes;
        // if that list is null, nothing happens.
        IntentFilter filter = new IntentFilter(getString(R.string.info_obvobex_UPDATE_VIEWS));
        filter.addAction(getString(R.string.info_obvobex_REQUEST_DRIVERS_UPDATE));
        getActivity().registerReceiver(DriversUpdateReceiver, filter);
        updateDrivers(app.getDriversList(), false);
        super.onResume();
    }

    /**
     * Unregister broadcast receivers
     */
    @Override
    public void onPause() {
        // Matches the registration in onResume, so the receiver only runs while the fragment is
        // resumed.
        getActivity().unregisterReceiver(DriversUpdateReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels every tracked load or assignment so none of them posts into views that are gone.
        // A cancelled assignment never reaches onPostExecute, so its progress dialog is closed here.
        while (!cancelableTasks.isEmpty()){
            AsyncTask task = cancelableTasks.remove();
            task.cancel(true);
            if (task instanceof ChangeAssetForDriverTask) ((ChangeAssetForDriverTask) task).progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is looked up through the adapter, so it refers to the filtered list.
        // Request code 1 is the only code that onActivityResult handles.
        AssetDriver driver = (AssetDriver) driversList.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), DriverActivity.class);
        intent.putExtra("driver", driver);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This handles only the driver screen started in onItemClick. RESULT_OK clears the
        // matching driver's asset, and RESULT_FIRST_USER copies the returned asset onto it. Either way
        // the local list is patched by driver id so the change shows at once, and a server refresh
        // is also requested.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                AssetDriver resultDriver = data.getParcelableExtra("driver_result");
                for(AssetDriver assetDriver : drivers){
                    if(assetDriver.getId() == resultDriver.getId()){
                        // An asset id of -1 with a null description is the unassigned state that
                        // ChangeAssetForDriverTask also writes.
                        assetDriver.setAssetID(-1);
                        assetDriver.setAssetDescription(null);
                        break;
                    }
                }
                ((DriversListAdapter)driversList.getAdapter()).setItems(drivers);
                // The local edit shows at once, and the server refresh later arrives through the
                // broadcast receiver.
                app.getUpdaterService().requestDriversUpdate();
            }else if(resultCode == Activity.RESULT_FIRST_USER){
                AssetDriver resultDriver = data.getParcelableExtra("driver_result");
                for(AssetDriver assetDriver : drivers){
                    if(assetDriver.getId() == resultDriver.getId()){
                        assetDriver.setAssetID(resultDriver.getAssetID());
                        assetDriver.setAssetDescription(resultDriver.getAssetDescription());
                        break;
                    }
                }
                ((DriversListAdapter)driversList.getAdapter()).setItems(drivers);
                app.getUpdaterService().requestDriversUpdate();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Log.d("BTNASSIGNDRIVER", "On click");
        if (v.getId() == info.obvobex.startrackwebservices.R.id.btnChangeDriver) {
            // Get the item that was clicked
            final int position = (Integer) v.getTag();
            final AssetDriver driver = (AssetDriver) driversList.getAdapter().getItem(position);
            showAssignDriverToAssetDialog(driver);
        }
    }

    private void showAssignDriverToAssetDialog(final AssetDriver driver) {
        // Copies the app's asset models into an array in the same order, so positions in the
        // picker list match indexes into finalItems.
        AssetModel[] items = new AssetModel[app.getFastUpdateItemModelsArray().size()];
        for(int i = 0; i < items.length; i++){
            items[i] = app.getFastUpdateItemModelsArray().get(i);
        }
        final Dialog vehiclesDialog = new Dialog(getActivity());
        // The no-title feature is requested before setContentView, because Android requires window
        // features to be set before content is added.
        vehiclesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        vehiclesDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // rootView is given only to supply layout params; attachToRoot is false, so the view goes
        // into the dialog and not into the fragment.
        View view = inflater.inflate(R.layout.assets_dialog_layout, (ViewGroup) rootView, false);
        ListView list = (ListView)view.findViewById(R.id.lstSelectAsset);
        list.setAdapter(new AssetChoiceAdapter(getActivity(), items));
        final AssetModel[] finalItems = items;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
                                    long arg3) {
                final AssetModel assetModel = finalItems[position];
                // If the chosen asset already has a driver (driverID other than -1), a
                // confirmation naming the asset is shown. OK closes both dialogs and starts the
                // assignment; Cancel closes only the alert and leaves the picker open. A free
                // asset is assigned at once.
                if(assetModel.getDriverID() != -1){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage(String.format(Locale.getDefault(),
                            getString(R.string.sure_to_change_driver), assetModel.getDescription()));
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            vehiclesDialog.dismiss();
                            cancelableTasks.add(new ChangeAssetForDriverTask(driver.getId()).execute(new
                            AssetModel[]{finalItems[position]}));
                        }
                    });
                    alertDialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }else{
                    vehiclesDialog.dismiss();
                    cancelableTasks.add(new ChangeAssetForDriverTask(driver.getId()).execute(new AssetModel[]{finalItems[position]}));
                }
            }
        });

        vehiclesDialog.setContentView(view);
        vehiclesDialog.show();
    }

    /**
     * layoutHandling chooses whether visibilities change; with false, only the data is replaced.
     */
    private void updateDrivers(LinkedList<AssetDriver> result, boolean layoutHandling) {
        if(layoutHandling)
            progressDrivers.setVisibility(View.GONE);
        if(result != null){
            // Sorts the given list in place. When the list comes from app.getDriversList(), the
            // app's own list is reordered too. For example, "bob", "Alice", "carl" become Alice,
            // bob, carl, since case is ignored.
            Collections.sort(result, new Comparator<AssetDriver>() {
                @Override
                public int compare(AssetDriver lhs, AssetDriver rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            // A list view without an adapter (a first load, or a view made again) gets a new one;
            // later loads reuse it.
            if(driversList.getAdapter() == null){
                // The ArrayList is a new container, but it holds the same AssetDriver objects, so
                // edits to an entry's asset fields also change the entry in the app's list.
                drivers = new ArrayList<>(result.size());
                drivers.addAll(result);
                driversList.setAdapter(new DriversListAdapter(getActivity(), drivers, DriversFragment.this));
            }else{
                drivers = new ArrayList<>(result.size());
                drivers.addAll(result);
                ((DriversListAdapter)driversList.getAdapter()).setItems(drivers);
            }
            if(layoutHandling)
                driversList.setVisibility(View.VISIBLE);
        }else{
            // A null result shows the noDriversFound layout only when layoutHandling is set;
            // otherwise nothing visible changes.
            if(layoutHandling)
                noDriversFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assigns one asset to the driver given in the constructor through the API, then patches the
     * local data. progressDialog is package-visible so that onDestroyView can close it.
     */
    class ChangeAssetForDriverTask extends AsyncTask<AssetModel, Void, Boolean> {

        ProgressDialog progressDialog;
        long driverID;
        private long previousDriverID;
        private AssetModel asset;

        public ChangeAssetForDriverTask(long driverID){
            this.driverID = driverID;
        }

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show already shows an indeterminate dialog. It is made non-cancelable
            // so the user cannot close it while the call runs.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.assigning_to_asset), true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(AssetModel... assets) {
            // Only the first asset is used. Its current driver is saved before the call so that
            // onPostExecute knows which driver to clear. A false result triggers a login request
            // and one retry.
            asset = assets[0];
            previousDriverID = asset.getDriverID();
            boolean result = app.getApi().setDriver(asset.getId(), driverID);
            if(!result){
                app.sendLoginRequest();
                result = app.getApi().setDriver(asset.getId(), driverID);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result == null){
                Toast.makeText(getActivity(), R.string.error_assigning_to_asset, Toast.LENGTH_LONG).show();
            }else{
                // Example: asset 7, held by driver 3, is assigned to driver 5. Driver 3 gets -1
                // and a null description, driver 5 gets asset 7 and its description, and model 7
                // in the app gets driverID 5. When the previous and the target driver are the
                // same, the entry is cleared and then set again.
                if(result){
                    // Clear the asset from its previous driver
                    if(previousDriverID != -1){
                        for(AssetDriver assetDriver : drivers){
                            if(assetDriver.getId() == previousDriverID){
                                assetDriver.setAssetID(-1);
                                assetDriver.setAssetDescription(null);
                                break;
                            }
                        }
                    }

                    // Assign the asset to the target driver
                    for(AssetDriver assetDriver : drivers){
                        if(assetDriver.getId() == driverID){
                            assetDriver.setAssetID(asset.getId());
                            assetDriver.setAssetDescription(asset.getDescription());
                            // Find the asset and update driver ID
                            for(AssetModel model : app.getFastUpdateItemModelsArray()){
                                if(model.getId() == asset.getId()){
                                    model.setDriverID(driverID);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    ((DriversListAdapter)driversList.getAdapter()).setItems(drivers);
                    // Asks for fresh driver and asset data from the server after the local patch.
                    app.getUpdaterService().requestDriversUpdate();
                    app.getUpdaterService().requestFastUpdate();
                }else{
                    // On failure no local data changes. The dialog is closed on success and on
                    // failure.
                    Toast.makeText(getActivity(), R.string.could_not_assign_asset, Toast.LENGTH_LONG).show();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Loads the drivers list from the API in the background and passes it to updateDrivers.
     * layoutHandling decides whether the progress bar and list visibility are switched.
     */
    class DriversListTask extends AsyncTask<Void, Void, LinkedList<AssetDriver>>{

        private final boolean layoutHandling;

        public DriversListTask(boolean layoutHandling){
            this.layoutHandling = layoutHandling;
        }

        @Override
        protected void onPreExecute() {
            if(layoutHandling){
                progressDrivers.setVisibility(View.VISIBLE);
                driversList.setVisibility(View.GONE);
            }
            super.onPreExecute();
        }

        @Override
        protected LinkedList<AssetDriver> doInBackground(Void... params) {
            Log.d("DRIVERSFRAG", "getting list...");
            // A null result counts as a failure: a login request is sent and the call is made once
            // more. Whatever comes back, null included, is stored in the app, which is where the
            // receiver and onResume read it.
            LinkedList<AssetDriver> drivers = app.getApi().getDriversList();
            if(drivers == null){
                app.sendLoginRequest();
                drivers = app.getApi().getDriversList();
            }
            app.setDriversList(drivers);
            return drivers;
        }

        @Override
        protected void onPostExecute(LinkedList<AssetDriver> result) {
            // Removes itself from tracking before drawing, so onDestroyView does not try to cancel
            // a task that has already finished.
            cancelableTasks.remove(this);
            updateDrivers(result, layoutHandling);
            super.onPostExecute(result);
        }
    }

}
