/*
 * Binds trips to list rows, each showing the from and to places, the day and hour the trip
 * started, distance, duration and fuel consumption. getView inflates a row only when none is
 * recycled and hands the filling to the static setTripInfoOnView. That method also reads app
 * preferences for the fuel unit and for the vehicles whose odometer counts in miles.
 */
package info.obvobex.startrackwebservices.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TripsListAdapter extends BaseAdapter {

    /**
     * Shared by reference with the caller, and it must be non-null for getCount.
     */
    ArrayList<TripInformation> trips;

    Activity activity;

    public final static int NO_POINT = 0;
    public final static int END_POINT = 1;
    public final static int START_POINT = 2;
    public static final int DP_TOP_PADDING = 10;


    public TripsListAdapter(Activity activity, ArrayList<TripInformation> trips)
    {
        super();
        this.trips = trips;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int i) {
        if (i>=0 && i<trips.size())
            return trips.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the trip id. This throws on a position outside the list.
        return trips.get(position).getTripId();
    }

    public static void setTripInfoOnView(Activity activity, View tripView, TripInformation trip)
    {
        StartrackApp app = (StartrackApp)activity.getApplicationContext();
        //Obtain screen width
        int titleViewWidth = activity.getResources().getDisplayMetrics().widthPixels;

        TextView txtTripStartLocation = (TextView)tripView.findViewById(R.id.txtTripFrom);
        TextView txtTripEndLocation = (TextView)tripView.findViewById(R.id.txtTripTo);
        TextView txtTripDate = (TextView)tripView.findViewById(R.id.txtTripDate);
        TextView txtTripHour = (TextView)tripView.findViewById(R.id.txtTripHour);
        TextView txtTripDistance = (TextView)tripView.findViewById(R.id.txtTripDistance);
        TextView txtTripDuration = (TextView)tripView.findViewById(R.id.txtTripDuration);
        TextView txtGas = (TextView)tripView.findViewById(R.id.txtTripGas);

        // Each place label is capped at half the screen width in pixels, e.g. 540 px on a 1080 px
        // wide screen, so the start and end can share a row.
        txtTripStartLocation.setMaxWidth(titleViewWidth / 2);
        txtTripEndLocation.setMaxWidth(titleViewWidth / 2);


        txtTripStartLocation.setText(trip.getStartPoint());
        txtTripEndLocation.setText(trip.getEndPoint());
        Locale locale = Locale.getDefault();
        // The start date is multiplied by 1000 because Date takes milliseconds, so the stored
        // value is in seconds. The day is formatted relative to now and upper-cased in the default
        // locale.
        txtTripDate.setText(
                DateTool.prettyDay(new Date(), new Date(trip.getStartPointDate()*1000L), activity).toUpperCase(locale));
        txtTripHour.setText(DateTool.prettyTimeOfDay(trip.getStartPointDate()));
        // Kilometres by default. The label is overwritten below for vehicles listed in the miles
        // preference.
        txtTripDistance.setText(""+trip.getDistance()+" km");
        //Check distance units
        Long assetID = trip.getVehicleId();
        Long[] milesIDs = app.getPreferences().getMilesOdometerIDs();
        // Only the unit label changes and the number is not converted, so a distance of 12 for a
        // listed vehicle shows "12 mi". The loop stops at the first match.
        for (Long milesID : milesIDs)
            if (milesID.longValue()==assetID.longValue())
            {
                txtTripDistance.setText("" + trip.getDistance() + " mi");
                break;
            }

        txtTripDuration.setText(DateTool.prettyShortDuration(trip.getDuration(), activity));
        // A negative consumption means unknown and shows "N/A". Otherwise the preference's fuel
        // unit, if set, follows the number.
        if (trip.getFuelConsumption()>=0.0) {
            String fuelConsumption = "" + trip.getFuelConsumption() + " ";
            if (app.getPreferences() != null && app.getPreferences().getFuelCostUnits() != null)
                fuelConsumption = fuelConsumption + app.getPreferences().getFuelCostUnits();
            txtGas.setText(fuelConsumption);
        }
        else
            txtGas.setText("N/A");

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuse a recycled row when one is given. setTripInfoOnView rewrites all seven text
        // fields, so no data from an earlier trip remains.
        if (convertView==null)
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trip_layout, parent, false);
        TripInformation trip =  trips.get(position);
        setTripInfoOnView(activity, convertView, trip);

        return convertView;
    }

}
