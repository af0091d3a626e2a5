/*
 * Shows a list of alerts in a sticky-header list. A header card holds three grouping selectors
 * (type, date, asset), the action bar holds a search box that filters the adapter, and a long
 * press starts a multi-select delete mode. The alerts come from the fragment arguments or, if
 * absent, from the application object, and are replaced by updateAlerts or after a delete. In
 * multi-select the selector card is detached from the header, selections live in the adapter, and
 * alertsToDeleteCounter mirrors their count to the hosting activity through setDeleteText. The
 * activity ends the mode with doMultiDelete or cancelDelete; both put the card back, the delete
 * path only after its background task finishes.
 */
package info.obvobex.startrackwebservices.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.AlertProfileActivity;
import info.obvobex.startrackwebservices.AlertsListActivity;
import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.adapters.AlertsStickyListAdapter;
import info.obvobex.startrackwebservices.adapters.STSASectionsPagerAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.headerlistview.OnAlertItemClickListener;
import info.obvobex.startrackwebservices.interfaces.OnDeleteAlertsListener;
import info.obvobex.startrackwebservices.interfaces.UpdateableFromAlertsList;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.ArrayList;
import java.util.LinkedList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Two pairs of click and long-click handlers exist: the six-argument ones come from
 * OnAlertItemClickListener and receive a section, row and alert, while the four-argument ones come
 * from the AdapterView listeners registered on the list view in onCreateView and receive a raw
 * list position.
 */
public class AlertsFragment extends ExtendedFragment implements UpdateableFromAlertsList, View.OnClickListener,
        OnAlertItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{

    /**
     * Bundle keys written by both newInstance methods and read back in onCreate.
     */
    private static final String ALERTS_LIST = "alerts_list";
    private static final String PARENT = "parent";
    private static final String DEPTH = "depth";
    private static final String ASSET = "assetSelector";

    private TextView alertTypeSelector;
    private TextView dateSelector;
    private TextView assetSelector;
    private AlertsStickyListAdapter listAdapter;
    private TextView noAlerts;
    private LinearLayout noAlertsFoundLayout;

    /**
     * Alerts shown when no asset filter is set; taken from the arguments, else from the app's
     * current list, and replaced on each unfiltered updateAlerts.
     */
    private ArrayList<Alert> alerts;

    /**
     * Set by a long press; while true, a tap selects a row instead of opening its profile.
     * cancelDelete and doMultiDelete clear it.
     */
    private boolean inMultiSelectMode = false;
    /**
     * Count of selected alerts, kept in step by hand with the adapter's selection and pushed to
     * the activity through setDeleteText.
     */
    private int alertsToDeleteCounter = 0;
    /**
     * Holds the selector card while it is detached from the header in multi-select mode, so it can
     * be added back at index 0.
     */
    private CardView selectorCardView;

    SearchView searchView;
    SearchManager searchManager;

    private OnDeleteAlertsListener deleteAlertsListener;
    /**
     * When non-null, updateAlerts and the delete task keep only alerts whose vehicle id equals
     * this asset's id.
     */
    private AssetModel filteredByAsset;
    StartrackApp app;
    STSASectionsPagerAdapter adapter;
    private View headerView;
    StickyListHeadersListView listView;

    /**
     * Each delete task started by doMultiDelete is appended here.
     */
    LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();

    /**
     * These defaults equal what the first newInstance passes; onCreate overwrites both whenever
     * arguments are present.
     */
    public AlertsFragment() {
        setParentTabNumber(3);
        setDepth(0);
    }

    /**
     * Passes tab 3 and depth 0, so after onCreate's increment the fragment sits at depth 1.
     */
    public static AlertsFragment newInstance(ArrayList<Alert> alerts, AssetModel filteredBy){
        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();
        args.putInt(PARENT,3);
        args.putInt(DEPTH,0);
        args.putSerializable(ALERTS_LIST, alerts);
        args.putParcelable(ASSET, filteredBy);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * parentDepth is the caller's own depth; onCreate stores parentDepth + 1, so a parent at depth
     * 1 yields a fragment at depth 2.
     */
    public static AlertsFragment newInstance(int parentTabNum, int parentDepth, ArrayList<Alert> alerts, AssetModel filteredBy) {
        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();
        args.putInt(PARENT,parentTabNum);
        args.putInt(DEPTH,parentDepth);
        args.putSerializable(ALERTS_LIST, alerts);
        args.putParcelable(ASSET, filteredBy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof MainActivity){
            adapter = ((MainActivity) activity).getSectionPagerAdapter();
        }

        if(activity instanceof  OnDeleteAlertsListener){
            deleteAlertsListener = (OnDeleteAlertsListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called and the search view
        // gets wired.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if(args!=null){
            int parent = args.getInt(PARENT);
            int depth = args.getInt(DEPTH);
            setParentTabNumber(parent);
            // Pre-increment: the stored depth is one more than the value in the arguments.
            setDepth(++depth);

            // May still be null if the caller passed no list; onCreateView then falls back to the
            // application's list.
            this.alerts = (ArrayList<Alert>) args.getSerializable(ALERTS_LIST);
            this.filteredByAsset = args.getParcelable(ASSET);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The alert source, the API, the updater service and system services are all reached
        // through this application object.
        app = (StartrackApp) getActivity().getApplicationContext();

        if(alerts == null){
            alerts = app.getCurrentAlertList();
        }

        View rootView = inflater.inflate(R.layout.alerts_list_layout, container, false);
        listView = (StickyListHeadersListView) rootView.findViewById(R.id.alertsListView);

        // Both listeners are the four-argument overloads below; because the header holds position
        // 0, they subtract one before asking the adapter.
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        noAlerts = (TextView) rootView.findViewById(R.id.txtNoAlerts);
        noAlertsFoundLayout = (LinearLayout) rootView.findViewById(R.id.noAlertsFoundLayout);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        headerView = View.inflate(getActivity(), R.layout.alerts_header_card, null);
        // The header is added before the adapter is set and takes list position 0. It is not
        // selectable, so taps on it don't reach the item listeners.
        listView.addHeaderView(headerView, null, false);

        alertTypeSelector = (TextView)  headerView.findViewById(R.id.txtAlertTypeSelector);
        dateSelector = (TextView)  headerView.findViewById(R.id.txtDateSelector);
        assetSelector = (TextView)  headerView.findViewById(R.id.txtAssetSelector);

        alertTypeSelector.setOnClickListener(this);
        dateSelector.setOnClickListener(this);
        assetSelector.setOnClickListener(this);

        // The adapter also gets this fragment as click listener for views inside rows; onClick
        // handles the row ids txtAlertMessage, btnShowMoreAlerts and alertSelected besides the
        // three selectors.
        listAdapter = new AlertsStickyListAdapter(getActivity(), alerts);
        listAdapter.setViewOnClickListener(this);
        listView.setAdapter(listAdapter);

        // This message reflects only the initial list; a search that matches nothing uses the
        // separate noAlertsFoundLayout.
        if(alerts == null || alerts.isEmpty()){
            noAlerts.setVisibility(View.VISIBLE);
        } else{
            noAlerts.setVisibility(View.GONE);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.alerts_menu, menu);

        // Kept in a field because onPrepareOptionsMenu builds the searchable info from it.
        searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchViewItem = menu.findItem(R.id.alertsMenuSearch);
        searchView = (SearchView) searchViewItem.getActionView();
        searchView.setIconifiedByDefault(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // onPrepareOptionsMenu can run more than once; each run sets fresh listeners, replacing
        // the previous ones.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                HideKeyboard();
                // Returning false leaves the SearchView's default submit handling in place after
                // the keyboard is hidden.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filtering runs on every keystroke through the adapter's Filter; the match count
                // arrives later in onFilterComplete.
                AlertsStickyListAdapter adapter = (AlertsStickyListAdapter) listView.getAdapter();
                adapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // A zero count shows the not-found layout only when the list was not
                        // already empty, so the two messages never stack. Example: 5 alerts and a
                        // query matching none hides the list and shows the layout; with 0 alerts
                        // the noAlerts text stays alone.
                        if (count == 0) {
                            if (noAlerts.getVisibility() == View.GONE) {
                                noAlertsFoundLayout.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        } else {
                            noAlertsFoundLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                return true;

            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                AlertsStickyListAdapter adapter = (AlertsStickyListAdapter) listView.getAdapter();
                // An empty query restores the full list; the views are reset at once instead of
                // waiting for the filter result.
                adapter.getFilter().filter("");
                noAlertsFoundLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Returning true tells SearchView the close was handled, which overrides its
                // default clearing and collapsing.
                return true;
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like the back key, so it pops whatever the activity would pop.
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ALERTS_LIST_ACTIVITY is used by both "show more" screens. RESULT_OK from either
        // asks the updater service for fresh alerts.
        if(requestCode == StartrackApp.REQUEST_ALERTS_LIST_ACTIVITY){
            if(resultCode == Activity.RESULT_OK){
                app.getUpdaterService().requestAlertsUpdate();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void HideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was forced open.
        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void updateAlerts() {
        Log.d("ALERTLIST", "update alerts");
        ArrayList<Alert> appAlerts = app.getCurrentAlertList();

        if(filteredByAsset==null){
            this.alerts = appAlerts;
            listAdapter.updateAlerts(this.alerts);

            if(alerts == null || alerts.isEmpty()){
                noAlerts.setVisibility(View.VISIBLE);
                // Hides the search-miss layout so only the empty message shows.
                noAlertsFoundLayout.setVisibility(View.INVISIBLE);
            } else{
                noAlerts.setVisibility(View.GONE);
            }
        } else {
            LinkedList<Alert> alertsFromAsset = new LinkedList<>();
            for (Alert a : appAlerts) {
                // Example: with filteredByAsset id 42, only alerts whose vehicle id is 42 reach
                // the adapter.
                if (a.getVehicleId() == filteredByAsset.getId()) {
                    alertsFromAsset.add(a);
                }
            }
            ArrayList alertsArray = new ArrayList<>(alertsFromAsset);

            listAdapter.updateAlerts(alertsArray);
        }
    }

    /**
     * Resets all three selectors to gray text and inactive icons; onClick calls it first and then
     * highlights the tapped one, so after a selector tap exactly one looks active.
     */
    private void disableSelector() {
        alertTypeSelector.setTextColor(getResources().getColor(R.color.v3_darkgray));
        dateSelector.setTextColor(getResources().getColor(R.color.v3_darkgray));
        assetSelector.setTextColor(getResources().getColor(R.color.v3_darkgray));

        alertTypeSelector.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alerts_by_type, 0, 0);
        dateSelector.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alerts_by_date, 0, 0);
        assetSelector.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alerts_by_vehicle, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == alertTypeSelector.getId()) {

            disableSelector();

            alertTypeSelector.setTextColor(getResources().getColor(R.color.v3_stsa_red));
            alertTypeSelector.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alerts_by_type_active, 0, 0);
            // Organizer codes used here: FILTER_DATE, FILTER_ASSET, FILTER_TYPE. Other methods branch on
            // these same codes.
            listAdapter.changeOrganizer(AlertsStickyListAdapter.FILTER_TYPE);

        } else if(v.getId() == dateSelector.getId()) {

            disableSelector();

            dateSelector.setTextColor(getResources().getColor(R.color.v3_stsa_red));
            dateSelector.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alerts_by_date_active, 0, 0);
            listAdapter.changeOrganizer(AlertsStickyListAdapter.FILTER_DATE);

        } else if(v.getId() == assetSelector.getId()) {

            disableSelector();

            Log.d("ALERTSELECTOR", "By Asset");
            assetSelector.setTextColor(getResources().getColor(R.color.v3_stsa_red));
            assetSelector.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alerts_by_vehicle_active, 0, 0);

            Log.d("ALERTSELECTOR", "Changing Organizer");
            listAdapter.changeOrganizer(AlertsStickyListAdapter.FILTER_ASSET);

        } else if(v.getId() == R.id.txtAlertMessage){

            Log.d("ROOTVIEW", "Position in listview: " + listView.getPositionForView(v));
            // getPositionForView returns the list position of the row containing the clicked child
            // view.
            int position = listView.getPositionForView(v);

            // List positions include the header view
            Alert alert = (Alert) listAdapter.getItem(position-1);

            Intent intent = new Intent(getActivity(), AlertProfileActivity.class);
            intent.putExtra("alert", alert);
            startActivity(intent);

        } else if(v.getId() == R.id.btnShowMoreAlerts){

            // The button's list position is mapped to an alert the same way; only its vehicle id
            // or its position's rule id is used next.
            int position = listView.getPositionForView(v);

            Alert alert = (Alert) listAdapter.getItem(position - 1);

            // Show more acts only in asset and type grouping; in date grouping the tap does
            // nothing further.
            if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_ASSET){

                AssetModel asset = null;

                // Finds the alert's asset among the app's fast-update models by id; the first
                // match wins.
                for(AssetModel a : app.getFastUpdateItemModelsArray()){
                    if(a.getId() == alert.getVehicleId()){
                        asset = a;
                        break;
                    }
                }

                // When no model matches, an asset with id -1 and the system-alerts label is built,
                // and alerts whose vehicle id is -1 are then collected for it.
                if(asset == null){
                    asset = new AssetModel();
                    asset.setId(-1L);
                    asset.setDescription(getString(R.string.system_alerts));
                }

                LinkedList<Alert> alertsFromAsset = new LinkedList<>();
                // Collects from the app's full current list, not from the adapter, so the next
                // screen gets every alert for that asset.
                for(Alert a : app.getCurrentAlertList()){
                    if(a.getVehicleId() == asset.getId()){
                        alertsFromAsset.add(a);
                    }
                }
                ArrayList alertsArray = new ArrayList<>(alertsFromAsset.size());
                alertsArray.addAll(alertsFromAsset);

                Intent intent = new Intent(getActivity(), AlertsListActivity.class);
                intent.putExtra("asset", asset);
                intent.putExtra("alerts_list", alertsArray);

                // REQUEST_ALERTS_LIST_ACTIVITY makes onActivityResult refresh alerts when the list
                // screen returns RESULT_OK.
                startActivityForResult(intent,StartrackApp.REQUEST_ALERTS_LIST_ACTIVITY);

            } else if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_TYPE){

                // The value at position - 1 in the adapter's sections-by-type list is used as the
                // rule id; alerts whose type equals it are sent along with that id.
                int ruleID  = listAdapter.getSectionsByTypeList().get(position - 1);

                LinkedList<Alert> list = new LinkedList<>();
                for(Alert a : app.getCurrentAlertList()){
                    if(a.getType() == ruleID){
                        list.add(a);
                    }
                }

                ArrayList alertsArray = new ArrayList<>(list.size());
                alertsArray.addAll(list);

                Intent intent = new Intent(getActivity(), AlertsListActivity.class);
                intent.putExtra("alerts_list",alertsArray);
                intent.putExtra("rule_id", ruleID);

                startActivityForResult(intent,StartrackApp.REQUEST_ALERTS_LIST_ACTIVITY);
            }
        } else if(v.getId() == R.id.alertSelected){

            // Tapping the selection mark unselects the row: the mark is hidden, the alert leaves
            // the adapter's selection and the counter drops by one before being reported.
            v.setVisibility(View.GONE);

            if(getActivity() instanceof MainActivity){
                ((MainActivity) getActivity()).setToSelectAllMode();
            }

            int position = listView.getPositionForView(v);
            Log.d("ROOTVIEW", "Position in listview: " + position);
            Alert alert = (Alert) listAdapter.getItem(position-1);
            listAdapter.removeFromSelectedAlerts(alert);
            alertsToDeleteCounter--;
            setDeleteText(alertsToDeleteCounter);
        }
    }

    /**
     * Leaves multi-select without deleting: puts the selector card back at the top of the header,
     * clears and redraws the selection, clears the flag, and reports zero. It relies on a prior
     * long press having stored selectorCardView.
     */
    public void cancelDelete() {
        ((LinearLayout) headerView).addView(selectorCardView, 0);
        listAdapter.clearSelectedAlerts();
        listAdapter.notifyDataSetChanged();
        inMultiSelectMode = false;
        this.alertsToDeleteCounter = 0;
        setDeleteText(alertsToDeleteCounter);
    }

    /**
     * The selected ids go to a background DeleteAlertsTask; its onPostExecute re-adds the selector
     * card, and resets the selection and counter when the delete returned a list.
     */
    public void doMultiDelete() {
        LinkedList<Long> list = listAdapter.getSelectedAlerts();
        cancelableTasks.add(new DeleteAlertsTask().execute(list));
        inMultiSelectMode = false;
    }

    /**
     * The counter is read from the adapter's selection size rather than incremented, so it matches
     * the selection after select-all.
     */
    public void selectAll() {
        listAdapter.setAllSelected();
        alertsToDeleteCounter = listAdapter.getSelectedAlerts().size();
        setDeleteText(alertsToDeleteCounter);
    }

    public void deselectAll() {
        listAdapter.setAllUnselected();
        this.alertsToDeleteCounter = 0;
        setDeleteText(alertsToDeleteCounter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id, Alert alert) {
        if(inMultiSelectMode){
            view.findViewById(R.id.alertSelected).setVisibility(View.VISIBLE);
        } else{
            Intent intent = new Intent(getActivity(), AlertProfileActivity.class);
            intent.putExtra("alert", alert);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int section, int rowInSection, long id, Alert alert) {
        {
            inMultiSelectMode = true;

            final View deleteView = view.findViewById(R.id.alertSelected);
            // A hidden mark is shown at once and faded in; a visible one is faded out and hidden
            // only when the animation ends.
            if(deleteView.getVisibility()==View.GONE){

                deleteView.setVisibility(View.VISIBLE);
                Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                });
                deleteView.startAnimation(slide);

            } else{

                Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        deleteView.setVisibility(View.GONE);
                    }
                });

                deleteView.startAnimation(slide);
            }

            // Before removing child 0, the selector card is looked up and saved so cancelDelete or
            // the delete task can add it back at index 0.
            LinearLayout head = (LinearLayout)headerView;
            if(head.getChildCount()>0){
                selectorCardView = (CardView) headerView.findViewById(R.id.selector_card_view);
                head.removeViewAt(0);
            }

            // Lets the activity, if it implements the listener, react to the start of
            // multi-select.
            if(deleteAlertsListener!=null){
                deleteAlertsListener.OnDeleteStarted();
            }

            return true;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d("CLICKS","LONGCLICK position: "+ position +" - id: " + id);

        if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_DATE) {

            inMultiSelectMode = true;

            // Final so the fade-out listener below can unselect this same alert.
            final Alert alert = (Alert) listAdapter.getItem(position - 1);

            final View deleteView = view.findViewById(R.id.alertSelected);
            // Toggles selection: an unselected row is added and counted at once, while a selected
            // row is removed only when its fade-out ends. Example: with the counter at 2,
            // long-pressing a selected row keeps 2 during the fade, then reports 1.
            if(deleteView.getVisibility()==View.GONE){

                deleteView.setVisibility(View.VISIBLE);
                listAdapter.addSelectedAlert(alert);
                alertsToDeleteCounter++;
                setDeleteText(alertsToDeleteCounter);
                Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                });
                deleteView.startAnimation(slide);

            } else{

                Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        deleteView.setVisibility(View.GONE);
                        listAdapter.removeFromSelectedAlerts(alert);
                        alertsToDeleteCounter--;
                        setDeleteText(alertsToDeleteCounter);
                    }
                });

                deleteView.startAnimation(slide);
            }

            LinearLayout head = (LinearLayout)headerView;
            if(head.getChildCount()>0){
                selectorCardView = (CardView) headerView.findViewById(R.id.selector_card_view);
                head.removeViewAt(0);
            }

            if(deleteAlertsListener!=null){
                deleteAlertsListener.OnDeleteStarted();
            }

            return true;
        } else if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_ASSET){

        } else if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_TYPE){

        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d("CLICKS","CLICK position: "+ position +" - id: " + id);

        if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_DATE) {

            final Alert alert = (Alert) listAdapter.getItem(position - 1);

            if (inMultiSelectMode) {
                view.findViewById(R.id.alertSelected).setVisibility(View.VISIBLE);
                // The selection holds alert ids, so the check uses getId; with the counter at 3,
                // tapping an already selected row leaves it at 3.
                if (!listAdapter.getSelectedAlerts().contains(alert.getId())) {
                    listAdapter.addSelectedAlert(alert);
                    setDeleteText(++alertsToDeleteCounter);
                }
            } else {
                Intent intent = new Intent(getActivity(), AlertProfileActivity.class);
                intent.putExtra("alert", alert);
                startActivity(intent);
            }

        } else if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_ASSET){

        } else if(listAdapter.getOrganizer() == AlertsStickyListAdapter.FILTER_TYPE){

        }
    }

    /**
     * Forwards the count to the delete listener; with no listener attached the number is dropped.
     */
    public void setDeleteText(int number){
        if(deleteAlertsListener!=null){
            deleteAlertsListener.setDeleteText(number);
        }
    }

    /**
     * Runs the delete request off the main thread: shows a blocking progress dialog, sends only
     * ids still present in the adapter, and on success replaces the app and adapter lists with the
     * alerts the API returns.
     */
    public class DeleteAlertsTask extends AsyncTask<LinkedList<Long>, Void, ArrayList<Alert>> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Not cancelable and not closed by an outside touch, so the user waits until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(getActivity(),
                    "", getActivity().getString(R.string.deleting_alerts), true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Alert> doInBackground(LinkedList<Long>... params) {

            ArrayList<Alert> deleted = null;

            LinkedList<Long> list = params[0];

            // Ids of alerts currently in the adapter; selected ids not among them are skipped.
            LinkedList<Long> validIDs = new LinkedList<>();
            for(Alert a : listAdapter.getAlerts()){
                validIDs.add(a.getId());
            }

            String ids = "";
            for(Long alertID : list){
                // Each accepted id is removed from validIDs, so a duplicate in the selection is
                // sent once. Example: selection [7, 9, 7, 12] with adapter ids {7, 9} builds
                // "7,9,".
                if(validIDs.contains(alertID)) {
                    ids = ids + alertID + ",";
                    validIDs.remove(alertID);
                }
            }

            // With nothing to send, no request is made and null is returned, which onPostExecute
            // handles like a failed delete.
            if(!ids.equals("")){

                // Drops the trailing comma: "7,9," becomes "7,9".
                ids = ids.substring(0,ids.length()-1);

                deleted = app.getApi().deleteAlerts(getActivity(),ids);

                // A null result triggers sendLoginRequest and one retry; a second null is returned
                // as is.
                if(deleted == null){
                    app.sendLoginRequest();
                    deleted = app.getApi().deleteAlerts(getActivity(),ids);
                }
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(ArrayList<Alert> result) {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // On a null result the lists, selection and counter stay unchanged; the selector card
            // is re-added below either way.
            if(result!=null){
                app.setCurrentAlertList(result);
                // The same asset filter as updateAlerts, applied to the list the API returned.
                if(filteredByAsset == null){
                    listAdapter.setAlertsList(result);
                } else{
                    LinkedList<Alert> alertsFromAsset = new LinkedList<>();
                    for(Alert a : result){
                        if(a.getVehicleId() == filteredByAsset.getId()){
                            alertsFromAsset.add(a);
                        }
                    }
                    listAdapter.setAlertsList(new ArrayList<>(alertsFromAsset));
                }
                listAdapter.clearSelectedAlerts();
                alertsToDeleteCounter = 0;
                setDeleteText(alertsToDeleteCounter);
                listAdapter.notifyDataSetChanged();
            }

            ((LinearLayout) headerView).addView(selectorCardView, 0);

            super.onPostExecute(result);
        }
    }

    public AlertsStickyListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Ids come from the same adapter selection that doMultiDelete sends.
     */
    public Iterable<? extends Long> getSelectedAlerts() {
        return listAdapter.getSelectedAlerts();
    }
}
