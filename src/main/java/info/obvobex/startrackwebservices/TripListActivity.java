/*
 * Shows up to 50 recent trips of one asset or one driver with a calendar strip, and opens a trip
 * profile on tap. onCreate reads asset, driver, title and entity from the intent extras, picks the
 * matching id and starts GetTripsListAndAddListAdapterTask. That task fetches the trips on a
 * background thread, then on the UI thread fills the list, sets the month label and builds a
 * CalendarDaysCustomAdapter over the loaded date range. onItemClick forwards the same extras, plus
 * the chosen trip and position, to TripProfileActivity. setTripInfoOnView is a static helper that
 * fills one trip row.
 */
package info.obvobex.startrackwebservices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.adapters.TripsListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.widgets.CalendarDaysCustomAdapter;
import info.obvobex.startrackwebservices.widgets.CalendarScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class TripListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Upper limit passed to both the asset and the driver trip requests.
     */
    public static final int TRIPS_TO_DOWNLOAD = 50;
    private StartrackApp app;
    private AssetModel asset;
    private AssetDriver driver;
    private ArrayList<TripInformation> trips;
    /**
     * Chooses between asset and driver, both for the id sent in onCreate and for the API call in
     * the task.
     */
    private StartrackApp.TRIPS_ENTITIES entity;
    private ListView listView;
    /**
     * Holds the loading task so that onDestroy can cancel it.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (StartrackApp)getApplicationContext();
        setContentView(R.layout.trips_list_layout);

        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            asset = intentBundle.getParcelable("asset");
            driver = intentBundle.getParcelable("driver");
            title = intentBundle.getString("title","");
            entity = (StartrackApp.TRIPS_ENTITIES)intentBundle.getSerializable("entity");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            String trips_upper = getResources().getString(R.string.trips_upper);
            actionBar.setTitle(trips_upper +": "+title);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

        TextView txtSelectedDate = (TextView) findViewById(R.id.txtSelectedDate);

        // Any entity other than ASSET_ENTITY takes the driver's id, so the matching parcelable
        // must be in the extras.
        long entityID = entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY ? asset.getId() : driver.getId();

        // Position 0 means the list is not scrolled to an initial row after loading.
        cancelableTasks.add(new GetTripsListAndAddListAdapterTask(0,txtSelectedDate).execute(entityID ));

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills one trip row with the start and end points, day, time, distance, duration and fuel
     * consumption.
     */
    public static void setTripInfoOnView(Activity activity, LinearLayout tripsLayout, View row, TripInformation trip){

        StartrackApp app = (StartrackApp)activity.getApplicationContext();

        //get screen width
        DisplayMetrics display =  activity.getResources().getDisplayMetrics();
        int titleViewWidth = display.widthPixels;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tripsLayout.getLayoutParams();
        // Each endpoint label gets half of the screen width left after tripsLayout's side margins;
        // for example, 1080 px with 16 px margins gives 1048, so each label gets at most 524.
        titleViewWidth -= params.leftMargin + params.rightMargin;

        TextView txtTripFrom = (TextView)row.findViewById(R.id.txtTripFrom);
        TextView txtTripTo = (TextView)row.findViewById(R.id.txtTripTo);
        TextView txtTripDate = (TextView)row.findViewById(R.id.txtTripDate);
        TextView txtTripHour = (TextView)row.findViewById(R.id.txtTripHour);
        TextView txtTripDistance = (TextView)row.findViewById(R.id.txtTripDistance);
        TextView txtTripDuration = (TextView)row.findViewById(R.id.txtTripDuration);
        TextView txtTripGas = (TextView)row.findViewById(R.id.txtTripGas);

        txtTripFrom.setMaxWidth(titleViewWidth/2);
        txtTripTo.setMaxWidth(titleViewWidth/2);

        txtTripFrom.setText(trip.getStartPoint());
        txtTripTo.setText(trip.getEndPoint());

        Locale l = Locale.getDefault();
        // Trip dates are in seconds and are multiplied by 1000 to get milliseconds; prettyDay
        // receives the current date together with the trip date.
        txtTripDate.setText(DateTool.prettyDay(new Date(), new Date(trip.getStartPointDate()*1000L),  activity).toUpperCase(l));
        txtTripHour.setText(DateTool.prettyTimeOfDay(trip.getStartPointDate()));

        txtTripDistance.setText(trip.getDistance()+" km");

        Long assetID = trip.getVehicleId();
        Long[] milesIDs = app.getPreferences().getMilesOdometerIDs();
        // The distance is labelled in km unless the trip's vehicle id is in the miles odometer
        // list, where only the unit changes to mi and the number stays the same.
        for(Long milesId : milesIDs) {
            if (milesId.equals(assetID)){
                txtTripDistance.setText(trip.getDistance()+" mi");
                break;
            }
        }

        txtTripDuration.setText(DateTool.prettyShortDuration(trip.getDuration(), activity));
        // A negative consumption shows as N/A; the unit is appended only when preferences and
        // their fuel unit are both non-null.
        if (trip.getFuelConsumption()>=0.0) {
            String fuelConsumption = trip.getFuelConsumption()+" ";
            if(app.getPreferences()!=null && app.getPreferences().getFuelCostUnits()!=null) {
                fuelConsumption = fuelConsumption + app.getPreferences().getFuelCostUnits();
            }
            txtTripGas.setText(fuelConsumption);
        }else{
            txtTripGas.setText("N/A");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's home button acts as the back button.
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onDestroy() {
        while (!cancelableTasks.isEmpty()){
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Loads the trips for the id passed to execute, then shows the list and the calendar and
     * optionally scrolls to position.
     */
    class GetTripsListAndAddListAdapterTask extends AsyncTask<Long, Integer, ArrayList<TripInformation>> {

        TextView date;
        /**
         * Row index to select after loading; a value past the end is clamped to the last row.
         */
        int position;

        public GetTripsListAndAddListAdapterTask(int position, TextView date) {

            this.position = position;
            this.date = date;
        }

        @Override
        protected void onPreExecute() {
            // The spinner stays visible and the list stays hidden until onPostExecute has trips to
            // show.
            findViewById(R.id.loadingTripList).setVisibility(View.VISIBLE);
            findViewById(R.id.lstTrips).setVisibility(View.INVISIBLE);
        }

        @Override
        protected ArrayList<TripInformation> doInBackground(Long... params) {
            // Stays null when entity is neither asset nor driver, and onPostExecute then changes
            // nothing.
            ArrayList<TripInformation> trips = null;
            if (entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY)
                trips = app.getApi().getTripsList(params[0], TRIPS_TO_DOWNLOAD);
            else if (entity == StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY)
                trips = app.getApi().getTripsByDriver(params[0], TRIPS_TO_DOWNLOAD);

            return trips;
        }

        @Override
        protected void onPostExecute(ArrayList<TripInformation> tripsListt) {
            // On a null or empty result the views set in onPreExecute stay as they are, so the
            // spinner remains and the list stays hidden.
            if (tripsListt != null && !tripsListt.isEmpty()) {

                listView = (ListView) findViewById(R.id.lstTrips);

                trips = tripsListt;
                TextView txtSelectedDate = (TextView) findViewById(R.id.txtSelectedDate);
                // The month label starts from the end date of the trip at index 0.
                txtSelectedDate.setText(DateTool.prettyMonthYear(tripsListt.get(0).getEndPointDate() * 1000L, app));

                findViewById(R.id.loadingTripList).setVisibility(View.GONE);

                listView.setAdapter(new TripsListAdapter(TripListActivity.this, tripsListt));
                listView.setDividerHeight(0);
                listView.setDivider(null);
                findViewById(R.id.lstTrips).setVisibility(View.VISIBLE);
                findViewById(R.id.tripCalendar).setVisibility(View.VISIBLE);
                findViewById(R.id.shadow).setVisibility(View.VISIBLE);

                listView.setOnItemClickListener(TripListActivity.this);

                if(position > 0) {
                    // For example, position 60 with 50 trips is clamped to 49.
                    if (position>=tripsListt.size())
                        position = tripsListt.size()-1;

                    listView.setSelection(position);
                    date.setText(DateTool.prettyMonthYear(tripsListt.get(position).getEndPointDate() * 1000L, app));
                    ((TripsListAdapter)listView.getAdapter()).notifyDataSetChanged();
                }

                Date firstDate,lastDate;

                // The calendar spans from the start of the last trip in the list to the end of the
                // first.
                firstDate = new Date(tripsListt.get(tripsListt.size()-1).getStartPointDate()*1000L);
                lastDate = new Date(tripsListt.get(0).getEndPointDate()*1000L);

                LinearLayout calendarList = (LinearLayout) findViewById(R.id.calendarList);
                CalendarScrollView calenderScroll = (CalendarScrollView) findViewById(R.id.calendarScroll);
                // The constructor receives the views, the list, the position and the date label it
                // works on; the reference to the new object is not kept.
                new CalendarDaysCustomAdapter(firstDate, lastDate, calenderScroll, calendarList, app, position, listView, tripsListt, date);

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("TRIPS", "item clicked: " + position);
        // The trip is taken from the adapter, which holds the list loaded by the task.
        TripInformation trip = (TripInformation) listView.getAdapter().getItem(position);

        Intent intent = new Intent(this, TripProfileActivity.class);

        intent.putExtra("asset", asset);
        intent.putExtra("driver", driver);
        intent.putExtra("title", title);
        intent.putExtra("entity", entity);
        intent.putExtra("trip", trip);
        // The entity extras are passed on unchanged, so the profile screen gets the same asset or
        // driver context.
        intent.putExtra("position", position);

        startActivity(intent);
    }
}
