/*
 * Lists the points of a trip, one row per point, each with an icon, a reason label, a time and an
 * address. Heading arrows are rotated once in the constructor and cached by whole degree. getView
 * uses an arrow only when getTripPointIcon finds no specific icon for the point. getTripPointIcon
 * is static and needs only the point, its index and the trip length.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.Trip;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

public class PointsListAdapter extends BaseAdapter {
    private SparseArray<Bitmap> arrowsHash = new SparseArray<Bitmap>();
    private final Context context;
    private final Trip trip;
    
	public PointsListAdapter (Context context, Trip trip) {
		this.context = context;
        this.trip=trip;
        if (trip != null) {
	        for (TripPoint tripPoint : trip.getTripPoints()) {
	        	// The int cast happens before the modulo, so a heading of 370.6 becomes 370 and
	        	// then key 10; getView derives the key the same way to find the bitmap.
	        	int heading = (int) tripPoint.getHeading() % 360; // one cached arrow per whole degree
	        	// Each distinct heading is rendered only once, however many points share it.
	        	if (arrowsHash.get(heading)==null) {
	        		Bitmap icon = ImageHelper.getThumbnailBitmap(false, 14, 14, 0, 0, context.getResources(), R.drawable.arrow, 0, true, heading);
	        		arrowsHash.append(heading, icon);
	        	}
	        }
        }
	}
	@Override
	public int getCount() {
		return trip != null && trip.getTripPoints() != null ? trip.getTripPoints().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return trip != null && trip.getTripPoints() != null && position >= 0 && position < trip.getTripPoints().size() ? 
				trip.getTripPoints().get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, with -1 for a missing trip or an out-of-range position.
		return trip != null && trip.getTripPoints() != null && position >= 0 && position < trip.getTripPoints().size() ? 
				position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.trip_point_layout, parent, false);
		}
		// Relies on a non-null trip with points, which getCount requires before it reports any
		// rows.
		TripPoint tripPoint = trip.getTripPoints().get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.imgPoint);
		TextView event = (TextView) convertView.findViewById(R.id.txtPointName);
		TextView address = (TextView) convertView.findViewById(R.id.txtAddress);
		TextView hour = (TextView) convertView.findViewById(R.id.txtHour);
		int imageResource = getTripPointIcon(tripPoint, position, getCount());
		// Zero means no specific icon applies, so the cached arrow for the point's heading is
		// shown instead.
		if (imageResource==0) {
			int degrees = (int) tripPoint.getHeading() % 360;
			image.setImageBitmap(arrowsHash.get(degrees));
		} else {
			image.setImageResource(imageResource);
		}
		event.setText(TripPoint.getReasonLabel(tripPoint.getReason(), tripPoint.getStopDuration(), ""+tripPoint.getSpeed(),context));
		// A recycled row may have hidden these fields, so each bind sets them visible again.
		hour.setVisibility(View.VISIBLE);
		address.setVisibility(View.VISIBLE);
		if (tripPoint.getDate() != null) hour.setText(DateTool.prettyDateTime(tripPoint.getDate(), context));
		else hour.setVisibility(View.GONE);
		if (tripPoint.getPlace() != null) address.setText(tripPoint.getPlace());
		else address.setVisibility(View.GONE);
		return convertView;
	}
	/**
	 * Picks an icon in priority order: any alert gives the red flag, then the first point gets the
	 * start icon and the last gets the end icon, and otherwise the reason decides. Reasons not
	 * listed return 0.
	 */
	public static int getTripPointIcon(TripPoint tripPoint, int position, int length) {
		int icon=0;
		if (tripPoint.getNumberOfAlerts() != null && tripPoint.getNumberOfAlerts() >= 1) icon = R.drawable.redflag;
		else if (position == 0) icon=R.drawable.trip_start;
		else if (position == length -1) icon = R.drawable.trip_end;
		else {
			int reason = tripPoint.getReason();
			switch (reason) {
			case TripPoint.RSN_IGNON:
			case TripPoint.RSN_IGNON_NOGPS: 
				icon=R.drawable.start;
				break;
			case TripPoint.RSN_BATLOW:
			case TripPoint.RSN_POWERSAVE_INITIATED: 
				icon=R.drawable.trip_end;
				break;
			case TripPoint.RSN_STOP:
				// Stops are graded by duration: 2000 gives stop2, 1000 gives stop1 and 600 gives
				// stop0.
				long duration = tripPoint.getStopDuration();
				if (duration >= 1800) icon=R.drawable.stop2;
				else if (duration >= 900) icon=R.drawable.stop1;
				else icon=R.drawable.stop0;
			    break;
			case TripPoint.RSN_CHECK_IN: icon=R.drawable.checkin;
		    	break;
			case TripPoint.RSN_IGNOFF: 
			case TripPoint.RSN_IGNOFF_NOGPS:
				icon=R.drawable.park;
			    break;
			}
			
		}
		return icon;
	}
}
