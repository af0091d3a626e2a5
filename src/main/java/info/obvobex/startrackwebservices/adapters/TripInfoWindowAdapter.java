/*
 * Fills the info bubble for markers on a trip map. Trip point markers are recognised by their
 * snippet: the point id is parsed from it and looked up in the current overlay's trip, and the
 * point's reason, date, place and alert fill the bubble. Other markers show only their title. One
 * inflated view is shared by every marker, and setOverlay can swap the trip it reads from.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay;
import info.obvobex.startrackwebservices.util.DateTool;

public class TripInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

    private Context context;
    private TripWithMarkersOverlay overlay;
    /**
     * Inflated once in the constructor and returned for every marker, so each call must reset
     * whatever an earlier call changed.
     */
    private View content;


    public TripInfoWindowAdapter(Context context, TripWithMarkersOverlay overlay) {
        this.context = context;
        this.overlay = overlay;
        content = View.inflate(context, R.layout.asset_infowindow_layout, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes it ask getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        TextView titleText = (TextView) content.findViewById(R.id.title);
        titleText.setText(marker.getTitle());

        TextView dateText = (TextView) content.findViewById(R.id.date);
        TextView placeText = (TextView) content.findViewById(R.id.place);
        TextView alertsText = (TextView) content.findViewById(R.id.alerts);

        // All rows are made visible again first, because a previous marker may have hidden some of
        // them with GONE.
        titleText.setVisibility(View.VISIBLE);
        dateText.setVisibility(View.VISIBLE);
        placeText.setVisibility(View.VISIBLE);
        alertsText.setVisibility(View.VISIBLE);
        String markerIdentification = marker.getSnippet();
        // Trip point markers carry a snippet of the form "tp...-<tripPointId>"
        if (markerIdentification.startsWith("tp"))
        {
            // The id is everything after the first dash: for "tp3-1542", startPos is 3 and the
            // parsed id is 1542. parseLong throws NumberFormatException if that remainder is not a
            // number.
            int startPos = markerIdentification.indexOf("-");
            String strTripPointId = markerIdentification.substring(startPos+1);
            long tripPointId = Long.parseLong(strTripPointId);
            if (overlay!=null)
            {
                TripPoint point = overlay.getTrip().getTripPointsHashMap().get(tripPointId);
                if (point!=null)
                {
                    // The title is replaced by a label built from the point's reason, its stop
                    // duration and its speed as text.
                    titleText.setText(TripPoint.getReasonLabel(point.getReason(), point.getStopDuration(), "" + point.getSpeed(), context));

                    if (point.getDate() != null)
                        dateText.setText(DateTool.prettyDateTime(point.getDate(), context));
                    else
                        dateText.setVisibility(View.GONE);

                    if (point.getPlace() != null)
                        placeText.setText(point.getPlace());
                    else
                        placeText.setVisibility(View.GONE);

                    if (point.getAlertMessage() != null)
                        alertsText.setText(point.getAlertMessage());
                    else
                        alertsText.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // Markers that are not trip points keep only their title.
            dateText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);
            alertsText.setVisibility(View.GONE);
        }
        return content;
    }

    public TripWithMarkersOverlay getOverlay() {
        return overlay;
    }

    public void setOverlay(TripWithMarkersOverlay overlay) {
        this.overlay = overlay;
    }
}
