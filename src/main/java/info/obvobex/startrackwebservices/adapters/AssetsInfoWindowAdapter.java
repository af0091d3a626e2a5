/*
 * Fills one shared info-window view for map markers and picks its content by the prefix of the
 * marker's snippet: vehicle markers show date and place from the app's current vehicle data,
 * reference points show their contact, and trip points show an alert message or a reason label.
 * The number after the first hyphen in the snippet selects the record, e.g. a snippet "rp-15"
 * gives reference point 15. A marker with any other prefix shows only its title.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.DateTool;

public class AssetsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private StartrackApp app;

	public AssetsInfoWindowAdapter(Context context) {
		this.context=context;
		app = (StartrackApp) context.getApplicationContext();
		// keep this view for later use
		// prepare views...we have only title, date, place
		content = View.inflate(context , R.layout.asset_infowindow_layout, null);		
	}

	/**
	 * Inflated once and returned for every marker, so a visibility set for one marker stays until
	 * a later call changes it.
	 */
	private View content;
	private Context context;

	@Override
	public View getInfoContents(Marker marker) {
		
		//set the marker title		
		TextView txtTitle = (TextView) content.findViewById(R.id.title);
		txtTitle.setText(marker.getTitle());
		txtTitle.setVisibility(View.VISIBLE);
		
		//get the date and place if it is a vehicle marker
		TextView txtDate = (TextView) content.findViewById(R.id.date);
		TextView txtPlace = (TextView) content.findViewById(R.id.place);
		
		// The "v" test comes first, so any snippet starting with v takes this branch.
		if(marker.getSnippet().startsWith("v")){
			if (app.getCurrentVehiclesData() != null) {
				txtDate.setVisibility(View.VISIBLE);
				txtPlace.setVisibility(View.VISIBLE);
				//get the assetID, which is written after the -
				String snippet = marker.getSnippet();
				// Everything after the first hyphen must parse as a long, or parseLong throws
				// NumberFormatException.
				long assetID = Long.parseLong(snippet.substring(snippet.indexOf("-")+1, snippet.length()));
				AssetModel assetModelWrapper = app.getCurrentVehiclesData().get(assetID);
				txtDate.setText(DateTool.prettyDateTime(assetModelWrapper.getDate(), context));
				txtPlace.setText(assetModelWrapper.getPlaceName());
			}
		}else if(marker.getSnippet().startsWith("rp")){
			txtDate.setVisibility(View.GONE);
			txtPlace.setVisibility(View.GONE);
			//set the reference point contact info, if it is not null
			String snippet = marker.getSnippet();
			
			long referencPointId=Long.parseLong(snippet.substring(snippet.indexOf("-")+1));
			if(app.getReferencePointMarkersOverlay()!=null){
				ReferencePoint referencePoint = app.getReferencePointMarkersOverlay().getReferencePointsHashMap().get(referencPointId);
				if(referencePoint.getContact()!=null){				
					txtDate.setVisibility(View.VISIBLE);
					txtDate.setText(referencePoint.getContact());
				}
			}
		}else if(marker.getSnippet().startsWith("tp")){
			String snippet = marker.getSnippet();			
			long tripPointId=Long.parseLong(snippet.substring(snippet.indexOf("-")+1));
			if(app.getCurrentTrip()!= null){
				TripPoint tripPointSelected = app.getCurrentTrip().getTrip().getTripPointsHashMap().get(tripPointId);
				if(tripPointSelected!=null){
					// An alert message replaces the title and is shown alone in the date field;
					// otherwise the title becomes a reason label built from the reason, the stop
					// duration and the speed.
					if(tripPointSelected.getAlertMessage()!=null){						
						txtDate.setText(tripPointSelected.getAlertMessage());
						txtTitle.setVisibility(View.GONE);
						txtDate.setVisibility(View.VISIBLE);
						txtPlace.setVisibility(View.GONE);
					}else{
						// The speed is passed as text by appending it to an empty string.
						txtTitle.setText(TripPoint.getReasonLabel(tripPointSelected.getReason(),tripPointSelected.getStopDuration(),tripPointSelected.getSpeed()+"",context));						
						txtTitle.setVisibility(View.VISIBLE);
						txtDate.setVisibility(View.GONE);
						txtPlace.setVisibility(View.GONE);
					}
				}
			}
			
		}
		else{
			// Other markers show only their title.
			txtDate.setVisibility(View.GONE);
			txtPlace.setVisibility(View.GONE);		
		}
		
		return content;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		// null keeps the default window frame around getInfoContents
		return null;
	}

}
