/*
 * Binds a list of trips to reusable row views in a scrolling list. Each row shows the from and to
 * places, the start and end times of day, distance in km, a short duration and fuel consumption.
 * getView inflates a row layout only when no recycled view is given, then hands all field filling
 * to the static setTripInfoOnView. Other code can call setTripInfoOnView on any view that has the
 * same text ids.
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

public class ScrollTripsAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes to the caller's list show once the adapter is notified. It
     * must be non-null because getCount reads its size directly.
     */
    ArrayList<TripInformation> trips;

    Activity activity;

    public final static int NO_POINT = 0;
    public final static int END_POINT = 1;
    public final static int START_POINT = 2;
    public static final int DP_TOP_PADDING = 10;


    public ScrollTripsAdapter(Activity activity, ArrayList<TripInformation> trips)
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
        // Out-of-range indexes return null instead of throwing.
        if (i>=0 && i<trips.size())
            return trips.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the trip's own id as the row id. Unlike getItem, this throws on a position outside
        // the list.
        return trips.get(position).getTripId();
    }

    public static void setTripInfoOnView(Activity activity, View tripView, TripInformation trip)
    {
        TextView txtTripStartLocation = (TextView)tripView.findViewById(R.id.txtTripFrom);
        TextView txtTripEndLocation = (TextView)tripView.findViewById(R.id.txtTripTo);
        TextView txtTripStartHour = (TextView)tripView.findViewById(R.id.txtTripStartTime);
        TextView txtTripEndHour = (TextView)tripView.findViewById(R.id.txtTripEndTime);
        TextView txtTripDistance = (TextView)tripView.findViewById(R.id.txtTripDistance);
        TextView txtTripDuration = (TextView)tripView.findViewById(R.id.txtTripDuration);
        TextView txtGas = (TextView)tripView.findViewById(R.id.txtTripGas);

        txtTripStartLocation.setText(trip.getStartPoint());
        txtTripEndLocation.setText(trip.getEndPoint());
        txtTripStartHour.setText(DateTool.prettyTimeOfDay(trip.getStartPointDate()));
        txtTripEndHour.setText(DateTool.prettyTimeOfDay(trip.getEndPointDate()));
        txtTripDistance.setText(""+trip.getDistance()+" km");
        txtTripDuration.setText(DateTool.prettyShortDuration(trip.getDuration(), activity));
        // A negative consumption is treated as unknown and shown as "N/A". Otherwise the number is
        // followed by the fuel unit from the app preferences when one is set: 7.5 with units "L"
        // becomes "7.5 L", and with no unit it becomes "7.5 " with a trailing space.
        if (trip.getFuelConsumption()>=0.0) {
            // The application context is cast to StartrackApp to reach the shared preferences.
            StartrackApp app = (StartrackApp) activity.getApplicationContext();
            String fuelConsumption = "" + trip.getFuelConsumption() + " ";
            if (app.getPreferences() != null && app.getPreferences().getFuelCostUnits() != null)
                fuelConsumption = fuelConsumption + app.getPreferences().getFuelCostUnits();
            txtGas.setText(fuelConsumption);
        }
        else
            txtGas.setText("N/A");

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when the list supplies no recycled row. A recycled row is fully rewritten
        // by setTripInfoOnView.
        if (convertView==null)
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scroll_trip_box_layout, parent, false);
        TripInformation trip =  trips.get(position);
        setTripInfoOnView(activity, convertView, trip);

        return convertView;
    }

}
