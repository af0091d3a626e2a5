/*
 * Shows a list of alerts with sticky headers and lets the user search it, open one alert's
 * profile, or pick several and delete them. The list comes from the launching intent, or else from
 * the app's current alert list narrowed to one asset or one rule. A long press starts multi-select
 * mode. From then on, inMultiSelectMode, alertsToDeleteCounter, allSelected and the adapter's
 * selected set are kept in step by hand across the click handlers. A broadcast receiver, live only
 * between onResume and onPause, refreshes the list. DeleteAlertsTask sends the chosen ids to the
 * API, stores the returned list as the app's current list and sets RESULT_OK.
 */
package info.obvobex.startrackwebservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import info.obvobex.startrackwebservices.adapters.AlertsListAdapter;
import info.obvobex.startrackwebservices.adapters.AlertsStickyListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.ArrayList;
import java.util.LinkedList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as click listener for list rows, row long presses, the three bottom buttons and each
 * row's selection marker (passed to the adapter). onClick tells these apart by view id.
 */
public class AlertsListActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnClickListener {

    StartrackApp app;

    StickyListHeadersListView listView;

    private AlertsStickyListAdapter listAdapter;

    private ArrayList<Alert> alerts;

    /**
     * Set by a long press. While true, a plain tap selects a row instead of opening its profile.
     * Cancel or a confirmed delete sets it back to false.
     */
    private boolean inMultiSelectMode = false;

    /**
     * Counted by hand next to the adapter's selection and shown on the delete button through
     * setDeleteText.
     */
    private int alertsToDeleteCounter = 0;

    private View deleteView;
    private Button deleteButton;
    private Button cancelButton;
    private Button selectAllButton;

    SearchManager searchManager;
    SearchView searchView;

    /**
     * When both filters are present, the asset filter wins everywhere it is tested. A ruleFilter
     * of -1 means no rule filter.
     */
    private AssetModel filteredByAsset;
    private int ruleFilter = -1;

    /**
     * Decides whether the select-all button selects or unselects, and which label it shows.
     */
    private boolean allSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (StartrackApp) getApplicationContext();
        setContentView(R.layout.alerts_list_activity);

        // Canceled by default, so the caller sees RESULT_OK only after a delete returns a list.
        setResult(Activity.RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A list passed in the extras is shown as given. In that case the asset and rule
            // extras only change the title, and later refreshes through updateAlertsList.
            alerts = (ArrayList<Alert>) extras.getSerializable("alerts_list");
            filteredByAsset = extras.getParcelable("asset");
            ruleFilter = extras.getInt("rule_id", -1);
        }

        // With no list passed in, alerts come from the app's current list, narrowed to the asset
        // when one was given, else to the rule.
        if (alerts == null) {

            if (filteredByAsset != null) {
                LinkedList<Alert> alertsList = new LinkedList<>();
                for (Alert alert :
                        app.getCurrentAlertList()) {
                    if (alert.getVehicleId() == filteredByAsset.getId()) {
                        alertsList.add(alert);
                    }
                }
                // Copies the filtered alerts into an ArrayList sized to the match count, since the
                // adapter takes an ArrayList.
                alerts = new ArrayList<>(alertsList.size());
                alerts.addAll(alertsList);
            } else if (ruleFilter >= 0) {
                alerts = new ArrayList<>();
                for (Alert alert : app.getCurrentAlertList()) {
                    if (alert.getType() == ruleFilter) {
                        alerts.add(alert);
                    }
                }
            } else {
                // With no filter, the field refers to the list object that app.getCurrentAlertList
                // returns.
                alerts = app.getCurrentAlertList();
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            if (filteredByAsset != null) {
                actionBar.setTitle(getString(R.string.alerts) + ": " + filteredByAsset.getDescription());
            } else if (ruleFilter >= 0) {
                // Looks up the rule's description by its id, falling back to the system alerts
                // label when the rules have no entry for that id.
                String ruleDescription = app.getPreferences().getRules().get(ruleFilter, getString(R.string.system_alerts));
                actionBar.setTitle(getString(R.string.alerts) + ": " + ruleDescription);
            }

            // A transparent drawable leaves the toolbar with no visible icon.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        }

        listView = (StickyListHeadersListView) findViewById(R.id.alertsListView);
        listAdapter = new AlertsStickyListAdapter(this, alerts, filteredByAsset);
        // The activity receives clicks on each row's selection marker, which reach the
        // alertSelected branch of onClick.
        listAdapter.setViewOnClickListener(this);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        deleteView = findViewById(R.id.deleteAlertLayout);

        deleteButton = (Button) findViewById(R.id.btnDeleteAlerts);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        selectAllButton = (Button) findViewById(R.id.btnSelectAllAlerts);

        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);

        allSelected = false;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alerts_menu, menu);

        // Both searchManager and searchView are set here, and onPrepareOptionsMenu and
        // HideKeyboard use them, so the menu must be created before either runs.
        searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchViewItem = menu.findItem(R.id.alertsMenuSearch);
        searchView = (SearchView) searchViewItem.getActionView();

        searchView.setIconifiedByDefault(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The searchable info and query listener are set again each time the menu is prepared.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                HideKeyboard();
                // Returning false lets the SearchView carry out its default submit handling after
                // the keyboard is hidden.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // filter alerts shown in list
                listAdapter.getFilter().filter(newText);
                // Filtering runs as the user types, so each keystroke narrows or widens the rows
                // shown.
                return false;
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void HideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                app.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the search view's window token, so it depends on searchView having been set in
        // onCreateOptionsMenu.
        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // Receiver of alerts updates
    BroadcastReceiver alertsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only when the app holds a list, because updateAlertsList iterates over it.
            if (app.getCurrentAlertList() != null) {
                updateAlertsList();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Broadcast receiver for alerts updates
        IntentFilter filter = new IntentFilter(getString(R.string.info_obvobex_REQUEST_ALERTS_UPDATE));
        // Registered on every resume and paired with the unregister in onPause, so updates arrive
        // only while the activity is in front.
        registerReceiver(alertsUpdateReceiver, filter);


    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregister for updates cause activity is no longer visible/in front
        unregisterReceiver(alertsUpdateReceiver);
    }

    /**
     * Delete tasks started from the confirm dialog. onDestroy cancels each with interruption, so
     * AsyncTask skips their onPostExecute once the activity is gone.
     */
    LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();

    @Override
    protected void onDestroy() {
        // remove() takes the head each time, so the loop empties the list as it cancels.
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Applies the same asset or rule filter as onCreate, but to the app's latest list. For
     * example, with asset id 7 and alerts whose vehicle ids are 7, 3 and 7, the adapter gets the
     * two alerts for 7. Only the unfiltered branch also updates the alerts field.
     */
    public void updateAlertsList() {
        ArrayList<Alert> appAlerts = app.getCurrentAlertList();

        if (filteredByAsset != null) {
            LinkedList<Alert> alertsFromAsset = new LinkedList<>();
            for (Alert alert : appAlerts) {
                if (alert.getVehicleId() == filteredByAsset.getId()) {
                    alertsFromAsset.add(alert);
                }
            }

            ArrayList<Alert> alertsArray = new ArrayList<>(alertsFromAsset);
            listAdapter.updateAlerts(alertsArray);
        } else if (ruleFilter >= 0) {
            LinkedList<Alert> list = new LinkedList<>();
            for (Alert a : app.getCurrentAlertList()) {
                if (a.getType() == ruleFilter){
                    list.add(a);
                }
            }
            ArrayList<Alert> alertsArray = new ArrayList<>(list.size());
            alertsArray.addAll(list);
            listAdapter.updateAlerts(alertsArray);
        } else {
            alerts = appAlerts;
            listAdapter.updateAlerts(appAlerts);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Alert alert = (Alert) listAdapter.getItem(position);

        // In multi-select mode a tap only adds a row, never removes one. The id check stops a
        // second tap from counting the same alert twice. Unselecting happens by tapping the row's
        // marker (see onClick).
        if (inMultiSelectMode) {
            view.findViewById(R.id.alertSelected).setVisibility(View.VISIBLE);
            if (!listAdapter.getSelectedAlerts().contains(alert.getId())) {
                listAdapter.addSelectedAlert(alert);
                setDeleteText(++alertsToDeleteCounter);
            }
        } else {
            Intent intent = new Intent(this, AlertProfileActivity.class);
            intent.putExtra("alert", alert);

            startActivity(intent);
        }
    }

    /**
     * Toggles the row's selection with a fade of its marker. The adapter's selection and the
     * counter change only when the fade ends, so the button text lags the animation.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   final View view, int position, long id) {

        // Telling class we're in multiselect mode
        inMultiSelectMode = true;

        final Alert alert = (Alert) listAdapter.getItem(position);
        Log.d("ALERTSACT", "position: " + position + " - message: " + alert.getMessage());

        final View localDeleteView = view.findViewById(R.id.alertSelected);
        // A GONE marker means the row is not selected yet.
        if (localDeleteView.getVisibility() == View.GONE) {
            localDeleteView.setVisibility(View.VISIBLE);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    listAdapter.addSelectedAlert(alert);
                    setDeleteText(++alertsToDeleteCounter);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty
                }
            });
            localDeleteView.startAnimation(slide);
        } else {
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    localDeleteView.setVisibility(View.GONE);
                    listAdapter.removeFromSelectedAlerts(alert);
                    setDeleteText(--alertsToDeleteCounter);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty
                }
            });
            localDeleteView.startAnimation(slide);
        }

        // The delete bar is shown whether this press selected or unselected the row.
        deleteStarted();

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    private void deleteStarted() {
        // Only slides the bar in when it is hidden, so later long presses do not replay the
        // animation.
        if (deleteView.getVisibility() != View.VISIBLE) {
            deleteView.setVisibility(View.VISIBLE);
            Animation slideIn = AnimationUtils.loadAnimation(this,
                    android.R.anim.slide_in_left);
            slideIn.setDuration(250);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // nothing needs to be done here
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    deleteView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing needs to be done here
                }
            });
            deleteView.startAnimation(slideIn);

        }
    }

    @Override
    public void onClick(View v) {
        // Cancel hides the bar, clears every selection and resets the select-all label, the mode
        // flag and the counter.
        if (v.getId() == cancelButton.getId()) {
            deleteView.setVisibility(View.GONE);
            Animation slideOut = AnimationUtils.loadAnimation(this,
                    android.R.anim.slide_out_right);
            slideOut.setDuration(250);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // nothing needs to be done here
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    deleteView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing needs to be done here
                }
            });
            deleteView.startAnimation(slideOut);

            listAdapter.clearSelectedAlerts();
            // Redraws the rows so their selection markers reflect the cleared selection.
            listAdapter.notifyDataSetChanged();
            selectAllButton.setText(R.string.select_all);
            allSelected = false;

            inMultiSelectMode = false;

            // Reset Counter
            alertsToDeleteCounter = 0;
            setDeleteText(alertsToDeleteCounter);

        } else if (v.getId() == deleteButton.getId()) {
            // Delete asks for confirmation first. The ids are checked only when OK is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.sure_to_delete_title));
            builder.setMessage(getString(R.string.sure_to_delete));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // validate alerts list with selected alerts (to prevent wrong IDs send)
                    LinkedList<Long> validIDs = new LinkedList<>();
                    for (Alert alert :
                            listAdapter.getAlerts()) {
                        validIDs.add(alert.getId());
                    }

                    // One selected id that is still in the adapter's list is enough to proceed.
                    // For example, with ids 5 and 9 selected and the adapter holding 9 and 12, the
                    // match on 9 starts the task.
                    boolean alertsAreSelected = false;
                    for (Long alertID :
                            listAdapter.getSelectedAlerts()) {
                        if (validIDs.contains(alertID)) {
                            alertsAreSelected = true;
                            break;
                        }
                    }

                    // If there is at least one alert with valid ID, proceed with delete task
                    if (alertsAreSelected) {
                        deleteView.setVisibility(View.GONE);

                        // start AsyncTask to delete selected alerts (if any actually selected)
                        cancelableTasks.add(new DeleteAlertsTask()
                                .execute(listAdapter.getSelectedAlerts()));

                        //Telling list we're out of multiSelect mode
                        inMultiSelectMode = false;

                        // Reset Counter
                        alertsToDeleteCounter = 0;
                        setDeleteText(alertsToDeleteCounter);
                    } else {
                        // Shown when none of the selected ids matches an alert in the adapter's
                        // list.
                        Toast.makeText(AlertsListActivity.this,
                                getString(R.string.no_alerts_to_delete),
                                Toast.LENGTH_LONG).show();
                    }
                }

            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else if (v.getId() == selectAllButton.getId()) {
            // Unselect-all sets the counter to 0. Select-all sets it from the adapter's selected
            // count once all are selected.
            if (allSelected) {
                selectAllButton.setText(R.string.select_all);
                listAdapter.setAllUnselected();
                allSelected = false;
                alertsToDeleteCounter = 0;
            } else {
                selectAllButton.setText(R.string.unselect_all);
                listAdapter.setAllSelected();
                allSelected = true;
                alertsToDeleteCounter = listAdapter.getSelectedAlerts().size();
            }

            setDeleteText(alertsToDeleteCounter);
        } else if (v.getId() == R.id.alertSelected) {
            // Tapping a row's marker unselects that row. Select-all goes back to its select label
            // because at least one row is now unselected.
            v.setVisibility(View.GONE);
            selectAllButton.setText(R.string.select_all);
            allSelected = false;

            // Finds which list row the tapped marker belongs to.
            int position = listView.getPositionForView(v);
            Log.d("ROOTVIEW", "ACTIVITY: Position in listview: " + position);
            Alert alert = (Alert) listAdapter.getItem(position);
            listAdapter.removeFromSelectedAlerts(alert);
            setDeleteText(--alertsToDeleteCounter);
        }
    }

    /**
     * A count of 0 or below shows the plain label. For example, 3 shows the label followed by "
     * (3)".
     */
    public void setDeleteText(int number) {
        if (number <= 0) {
            deleteButton.setText(getString(R.string.delete_all));
        } else {
            deleteButton.setText(getString(R.string.delete_all) + " (" + number + ")");
        }
    }

    /**
     * Takes the selected ids as its only parameter and returns the list that the API's
     * deleteAlerts call gives back. The result is null when no id was sent.
     */
    public class DeleteAlertsTask extends AsyncTask<LinkedList<Long>, Void, ArrayList<Alert>> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show already displays the dialog. It is made non-cancelable so it
            // stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(AlertsListActivity.this, "",
                    getString(R.string.deleting_alerts), true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected ArrayList<Alert> doInBackground(LinkedList<Long>... params) {

            // Only the first parameter is read.
            LinkedList<Long> list = params[0];

            // Checks the ids again against the adapter's current alerts, as the confirm dialog
            // did.
            LinkedList<Long> validIDs = new LinkedList<>();
            for (Alert alert :
                    listAdapter.getAlerts()) {
                validIDs.add(alert.getId());
            }

            // Builds a comma-separated id string. For example, selected ids 4, 8 and 4 against
            // alerts 4 and 8 give "4,8," and then "4,8". The second 4 is skipped because the first
            // match removed it from validIDs.
            String ids = "";
            for (Long alertID :
                    list) {
                if (validIDs.contains(alertID)) {
                    ids += alertID + ",";
                    // remove already matched ID in order to prevent duplication
                    validIDs.remove(alertID);
                }
            }

            ArrayList<Alert> deletedAlerts = null;
            // An empty string means no id matched, so no API call is made and null is returned.
            if (!ids.equals("")) {
                // remove last comma
                ids = ids.substring(0, ids.length() - 1);
                deletedAlerts = app.getApi()
                        .deleteAlerts(AlertsListActivity.this, ids);
            }

            return deletedAlerts;
        }

        @Override
        protected void onPostExecute(ArrayList<Alert> result) {
            // Dismisses the dialog only if it exists and is still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // A null result leaves the list, the selection and the canceled result unchanged.
            if (result != null) {
                setResult(Activity.RESULT_OK);
                // The returned list replaces the app's current list. The screen's asset or rule
                // filter is then applied to it, as in updateAlertsList.
                app.setCurrentAlertList(result);
                if (filteredByAsset != null) {
                    LinkedList<Alert> alertsFromAsset = new LinkedList<>();
                    for (Alert alert : result) {
                        if (alert.getVehicleId() == filteredByAsset.getId()) {
                            alertsFromAsset.add(alert);
                        }
                    }
                    listAdapter.updateAlerts(new ArrayList<>(alertsFromAsset));
                } else if (ruleFilter >= 0) {
                    LinkedList<Alert> list = new LinkedList<>();
                    for (Alert a : result) {
                        if (a.getType() == ruleFilter){
                            list.add(a);
                        }
                    }
                    ArrayList<Alert> alertsArray = new ArrayList<>(list.size());
                    alertsArray.addAll(list);
                    listAdapter.updateAlerts(alertsArray);
                } else {
                    listAdapter.updateAlerts(result);
                }
                // The selection is cleared only after the new list is in the adapter, and the rows
                // are then redrawn without markers.
                listAdapter.clearSelectedAlerts();
                listAdapter.notifyDataSetChanged();
            }

            super.onPostExecute(result);
        }
    }
}
