/*
 * Lists places derived from vehicles: each vehicle with a positive reference point id is grouped
 * into one PlaceModel per id, and the sorted groups form the base list. Two lists are kept:
 * listToDisplay is the grouped base and filteredModelItemsArray is what the list actually shows.
 * setArray regroups fresh vehicle data, while setReferencePointArray swaps in remote search
 * results or, given null, restores the grouped list. The showVehiclesInPlace flag decides whether
 * vehicle counts are drawn and whether regrouping updates the shown list.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlacesListAdapter extends ArrayAdapter<PlaceModel> implements Filterable  {
	Context context;
	private ArrayList<PlaceModel> listToDisplay; // show data that don't change based on search
    private ArrayList<PlaceModel> filteredModelItemsArray; // show data that can change based on search
    /**
     * True while the grouped list is shown; false while search results are shown, which hides
     * counts and stops regrouping from replacing the results.
     */
    private boolean showVehiclesInPlace;
	
	public PlacesListAdapter(Context context, ArrayList<AssetModel> vehicleArray, boolean showVehiclesInPlace) {
		super(context,R.layout.fast_updat_item_layout);
		this.showVehiclesInPlace=showVehiclesInPlace;
		LongSparseArray<PlaceModel> placeArray = new LongSparseArray<>();
		// For example, vehicles at ids 5, 5 and 0 give one place with id 5 holding two vehicles,
		// and id 0 is skipped. When a later vehicle shares an id, its reference point type
		// overwrites the place's type.
		for (AssetModel vehicle : vehicleArray) {
			long id = vehicle.getRefPointId();
			if (id > 0) {
				if (placeArray.get(id) != null) {
					placeArray.get(id).addVehicle(vehicle);
					placeArray.get(id).setType(vehicle.getRefPointType());
				}
				else {
					PlaceModel place= new PlaceModel(id, vehicle.getPlaceName());
					place.setType(vehicle.getRefPointType());
					place.addVehicle(vehicle);
					placeArray.put(id, place);
				}
			}
		}
		// Reads the sparse array in index order, then sorts by PlaceModel's natural ordering.
		ArrayList<PlaceModel> places = new ArrayList<>(placeArray.size());
		for (int i=0; i< placeArray.size(); i++) {
			places.add(placeArray.get(placeArray.keyAt(i)));
		}
		Collections.sort(places);
		this.listToDisplay = places;
		
		this.context =context;
		this.filteredModelItemsArray = new ArrayList<>();
		// Starts by showing a copy of the grouped list, so the base and shown lists are separate
		// objects.
		this.filteredModelItemsArray.addAll(listToDisplay);
	}
	
	public synchronized void setArray(ArrayList<AssetModel> array) {
		LongSparseArray<PlaceModel> placesHash = new LongSparseArray<>();
		for (AssetModel vehicle : array) {
			long id = vehicle.getRefPointId();
			if (id > 0) {
				if (placesHash.get(id) != null) {
					placesHash.get(id).addVehicle(vehicle);
					placesHash.get(id).setType(vehicle.getRefPointType());
				}
				else {
					PlaceModel place= new PlaceModel(id, vehicle.getPlaceName());
					place.setType(vehicle.getRefPointType());
					place.addVehicle(vehicle);
					placesHash.put(id, place);
				}
			}
		}
		ArrayList<PlaceModel> places = new ArrayList<>(placesHash.size());
		for (int i=0; i< placesHash.size(); i++) {
			places.add(placesHash.get(placesHash.keyAt(i)));
		}
		Collections.sort(places);
		this.listToDisplay = places;
		// While search results are shown, the new grouping is stored but not displayed until
		// setReferencePointArray(null) restores it.
		if (showVehiclesInPlace) this.filteredModelItemsArray = listToDisplay;
		notifyDataSetChanged();
	}

	public synchronized void setReferencePointArray(ArrayList<ReferencePoint> array) {
		this.showVehiclesInPlace = false;
		ArrayList<PlaceModel> places = new ArrayList<>();
		if (array != null) {
			for (ReferencePoint refPoint : array) {
				places.add(new PlaceModel(refPoint));
			}
			// Search results are ordered by name, ignoring case.
			Collections.sort(places, new Comparator<PlaceModel>() {
	            @Override
	            public int compare(PlaceModel o1, PlaceModel o2) {
	                return (o1.getName().compareToIgnoreCase(o2.getName()));
	            }
	        });
		}
		else {
			// A null array ends the search: the grouped list is shown again with vehicle counts.
			places = listToDisplay;
			this.showVehiclesInPlace = true;
		}
		this.filteredModelItemsArray=places;
		notifyDataSetChanged();
	}
 
    @Override
    public int getCount() {
        return filteredModelItemsArray == null ? 0 : filteredModelItemsArray.size();
    }
 
    @Override
    public PlaceModel getItem(int position) {
        return filteredModelItemsArray.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Row ids are the place ids, not positions.
        return filteredModelItemsArray.get(position).getId();
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Binds under the adapter lock, which setArray and setReferencePointArray also hold, so a
		// row is not read while the shown list is being replaced.
		synchronized (this) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.place_on_list_layout, parent, false);
			}
			String name = filteredModelItemsArray.get(position).getName();
			((TextView) convertView.findViewById(R.id.lblPlaceName)).setText(name);
			String vehiclesInPlace = filteredModelItemsArray.get(position).getVehiclesInPlace()+" " +
					context.getResources().getString(R.string.assets);
			TextView txtVehiclesInPlace = (TextView) convertView.findViewById(R.id.lblVehiclesInPlace);
			// Count text such as "3 assets" appears only for the grouped list; otherwise the view
			// is removed from the layout.
			if (showVehiclesInPlace) {
				txtVehiclesInPlace.setText(vehiclesInPlace);
				txtVehiclesInPlace.setVisibility(View.VISIBLE);
			}
			else { 
				txtVehiclesInPlace.setVisibility(View.GONE);
			}
			ImageView placeImage = (ImageView) convertView.findViewById(R.id.placeImage);
			int type = filteredModelItemsArray.get(position).getType();
			Log.d("PLACESTYPE", "Place: " + name + " - Type: " + type);
			// The icon comes from the place type through ReferencePoint.getResourceImg.
			placeImage.setImageResource(ReferencePoint.getResourceImg(type));
			return convertView;
		}
	}
}
