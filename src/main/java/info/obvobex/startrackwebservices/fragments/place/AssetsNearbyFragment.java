/*
 * Shows, for one place, the other assets sorted by straight-line distance from it, revealed
 * NEARBY_PLACES at a time with a "more" button. onAttach takes the app's asset list, and
 * onCreateView records the assets already at the place. It then starts a background task that
 * fetches the place's reference point into placeModel. On success, setNearbyLayout sorts the
 * remaining assets and inserts the first batch; on failure the list is hidden. The host pager is
 * notified once both onResume has run and the list is built, using two flags, and again after each
 * later batch. Running tasks are tracked and cancelled in onDestroy.
 */
package info.obvobex.startrackwebservices.fragments.place;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.AssetProfileActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class AssetsNearbyFragment extends Fragment {
	/**
	 * Rows added per batch by insertNearestAsset; a public static field, so a change applies to
	 * every instance.
	 */
	public static int NEARBY_PLACES = 5;
	private static final String PLACE_ID = "placeID";
    private OnFragmentInteractionListener mListener;    
    /**
     * Assets whose reference point is this place; nearestAssets leaves them out of the distance
     * list.
     */
    private LinkedList<AssetModel> vehiclesInPlace;
    private StartrackApp app;
    private ArrayList<AssetModel> assets;
    private PlaceModel placeModel; 
    private LinearLayout assetsNearbyLayout;
	private View root;
	private Button showMoreAssets;
	private TextView assetsNearby;
	/**
	 * Remaining pairs in ascending distance; insertNearestAsset removes from the head, so it
	 * shrinks as batches are shown.
	 */
	private LinkedList<AssetDistancePair> nearestAssets;
	/**
	 * Rows shown so far, used in the title text; reset to 0 by setNearbyLayout.
	 */
	private int nearestCount;
	/**
	 * Tasks still running; each removes itself in onPostExecute, and onDestroy cancels whatever is
	 * left.
	 */
	private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
	/**
	 * This flag and activityCreated must both be true before updateViewPager notifies the host.
	 */
	private boolean nearestAssetsSet = false;
	private boolean activityCreated = false;
    public static AssetsNearbyFragment newInstance(PlaceModel placeModel) {
    	AssetsNearbyFragment fragment = new AssetsNearbyFragment();
        Bundle args = new Bundle();
        args.putParcelable("place", placeModel);
        fragment.setArguments(args);
        return fragment;
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.assets_nearby_fragment_layout, container, false);
        assetsNearbyLayout = (LinearLayout)root.findViewById(R.id.assetsNearbyListLayout);
        // Computed before the task starts, because setNearbyLayout later uses it to exclude these
        // assets.
        vehiclesInPlace = getVehiclesInPlace();
        
        // The task writes the reference point into placeModel, whose coordinates nearestAssets
        // reads, so the nearby list is built only after the task returns.
        cancelableTasks.add(new GetSingleReferencePointTask(placeModel).execute());
        
        showMoreAssets = (Button)root.findViewById(R.id.btnMoreAssets);
        assetsNearby = (TextView)root.findViewById(R.id.txtAssetsNearbyTitle);
		return root;
		
    }
    

	@Override
	public void onResume() {
		super.onResume();
		// Whichever comes second, onResume or setNearbyLayout, triggers the pager update.
		activityCreated = true;
		updateViewPager();
	}

	private void updateViewPager(){
		if(activityCreated && nearestAssetsSet){
			if(getActivity() instanceof UpdatableViewPager){
				UpdatableViewPager updatableViewPager = (UpdatableViewPager)getActivity();
				updatableViewPager.OnViewPagerUpdate();
			}
		}
		
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	placeModel = (PlaceModel)getArguments().getParcelable("place");
        }
        
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        app = (StartrackApp) activity.getApplicationContext();
        assets = app.getFastUpdateItemModelsArray();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onDestroy() {
    	// cancel(true) makes AsyncTask skip onPostExecute, so setNearbyLayout never runs for a
    	// task cancelled here.
    	while(!cancelableTasks.isEmpty()){
			cancelableTasks.remove().cancel(true);
		}
		super.onDestroy();
	}
	private LinkedList<AssetModel> getVehiclesInPlace() {
		LinkedList<AssetModel> result = new LinkedList<>();
		for(AssetModel asset : assets){
			// The place comes from the "place" argument read in onCreate; ids are compared as
			// numbers.
			if(asset.getRefPointId() == placeModel.getId()){
				result.add(asset);
			}
		}
		
		return result;
	}
	
    private void initAssetView(View view, AssetModel assetModel) {
		((TextView)view.findViewById(R.id.lblDescription)).setText(assetModel.getDescription());
		((TextView)view.findViewById(R.id.lblDate)).setText(DateTool.prettyDateTimeNoHour(assetModel.getDate(), getActivity()));
		TextView reason = ((TextView)view.findViewById(R.id.lblState));
		ImageView reasonImage = (ImageView)view.findViewById(R.id.stateImage);
		
		    reasonImage.setImageResource(AssetModel.getDrawableFromVehicleType(assetModel.getTypeOfVehicle()));
		    reasonImage.setColorFilter(AssetModel.getFilterFormReason(assetModel.getReason()));
		    
		String reasonText = TripPoint.getReasonLabel(assetModel.getReason(), assetModel.getStopDuration(), assetModel.getSpeed(), getActivity());
		if(reasonText.equals("") || reasonText.contains("?")){
			reason.setVisibility(View.GONE);
		}else{
			reason.setText(reasonText);
			reason.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Rebuilds from scratch: clears old rows, resets the count, and recomputes the sorted queue.
     */
    private void setNearbyLayout(){
    	
    	if(assetsNearbyLayout.getChildCount() > 0){
    		assetsNearbyLayout.removeAllViews();
		}
		
    	nearestCount = 0;
    	nearestAssets = nearestAssets(vehiclesInPlace);
    	
    	if(nearestAssets != null && !nearestAssets.isEmpty()){
    		insertNearestAsset(true);
    		// Each click appends the next batch from the same queue.
    		showMoreAssets.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					insertNearestAsset(false);
				}
			});
    		// The button stays enabled only if pairs remain after the first batch; e.g. with 3
    		// nearby assets all are shown and the button is disabled.
    		toggleMoreAssetsButton(!nearestAssets.isEmpty());
    		assetsNearbyLayout.setVisibility(View.VISIBLE);
    	}
    	else{
    		assetsNearbyLayout.setVisibility(View.GONE);
    	}
    	// Marks the list as built, then lets updateViewPager notify the host if onResume has
    	// already run.
    	nearestAssetsSet = true;
    	updateViewPager();

	}
    private LinkedList<AssetDistancePair> nearestAssets(LinkedList<AssetModel> inPlace){
    	LinkedList<AssetDistancePair> result = new LinkedList<>();
    	double placeLatitude = placeModel.getLatitude();
    	double placeLongitude = placeModel.getLongitude();
    	
    	LinkedList<AssetModel> assets = new LinkedList<>();
    	for(AssetModel asset : this.assets){
    		// Exclusion uses contains, so it relies on AssetModel equality.
    		if(!inPlace.contains(asset)){
    			assets.add(asset);
    		}
    	}
    	
    	for(AssetModel asset : assets){
    		float[] distanceResults = new float[1];
    		// distanceBetween writes the distance in meters into distanceResults[0].
    		Location.distanceBetween(placeLatitude, placeLongitude, asset.getLatitude(), asset.getLongitude(), distanceResults);
    		double distance = distanceResults[0]; 
    		result.add(new AssetDistancePair(asset, distance));
    	}
    	// Logs each pair with a 1-based index in list order, before sorting.
    	int i = 0;
    	for(AssetDistancePair pair : result){
    		i++;
    		Log.d("TRIPS_SECTION", i + ". " + pair.getAsset().getDescription() + ", " + pair.getDistance());
    	}
    	
    	// Ascending by distance; Double.compare gives a consistent order.
    	Collections.sort(result, new Comparator<AssetDistancePair>() {

			@Override
			public int compare(final AssetDistancePair lhs, final AssetDistancePair rhs) {
				double lhsDistance = lhs.getDistance();
				double rhsDistance = rhs.getDistance();
				return Double.compare(lhsDistance, rhsDistance);
			}
		});
    	
    	
    	
    	return result;
    }

	private void insertNearestAsset(boolean firstRound) {
    	// Adds up to NEARBY_PLACES rows and stops early when the queue empties; e.g. with 12 pairs
    	// the first call shows 5, then clicks add 5 and then 2.
    	for(int i = 0; i < NEARBY_PLACES && !nearestAssets.isEmpty(); i++){
    		nearestCount++;
			View view = View.inflate(getActivity(), R.layout.asset_for_place_layout, null);
			AssetDistancePair pair = nearestAssets.remove();
			final AssetModel asset = pair.getAsset();
			initAssetView(view, asset);
			
			assetsNearbyLayout.addView(view);
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AssetProfileActivity.class);
					intent.putExtra("asset", asset);
					startActivity(intent);
				}
			});
			
			// Distances of 1000 m or more are shown in km, one decimal
			double distance = pair.getDistance();
			String units = "km";
			// Km are rounded to one decimal via hundreds of meters, e.g. 2345 m gives
			// round(23.45)=23, shown as 2.3 km; meters keep one decimal, e.g. 512.34 gives
			// round(5123.4)=5123, shown as 512.3 with the meters label.
			if(distance >= 1000){
				distance = Math.round(distance/100);
				distance = distance / 10; 
			}else{
				distance = Math.round(distance*10);
				distance = distance / 10;
				units = getResources().getString(R.string.meters);
			}
			TextView distanceFromPlace = (TextView)view.findViewById(R.id.txtDistanceFromPlace);
			distanceFromPlace.setText(distance + " " +units);
			distanceFromPlace.setVisibility(View.VISIBLE);
			
			// Separators appear only between rows of the first batch; rows added by later clicks
			// get none.
			if(i > 0 && firstRound){
				view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
			}
    	}
    	// The title shows the running total of rows shown, not the size of the last batch.
    	assetsNearby.setText(nearestCount + " " + getResources().getString(R.string.nearest));
    	if(nearestAssets.isEmpty()){
			toggleMoreAssetsButton(false);
		}
    	// Only later batches notify the host here; the first batch is covered by updateViewPager
    	// in setNearbyLayout.
    	if(!firstRound){
    		if(getActivity() instanceof UpdatableViewPager){
    			UpdatableViewPager updatableViewPager = (UpdatableViewPager)getActivity();
    			updatableViewPager.OnViewPagerUpdate();
    		}
    	}
			
	}
    
    /**
     * Enabled shows blue text and disabled shows gray, so the color matches whether more rows
     * remain.
     */
    private void toggleMoreAssetsButton(boolean enable){
		showMoreAssets.setEnabled(enable);
		if(enable){
			showMoreAssets.setTextColor(getResources().getColor(R.color.v3_blue));
		}else{
			showMoreAssets.setTextColor(getResources().getColor(R.color.v3_gray));
		}
	}
    
    /**
     * Holds an asset with its distance from the place in meters; used as the sort and display
     * unit.
     */
    private class AssetDistancePair {
    	private AssetModel asset;
    	private double distance;
		public AssetDistancePair(AssetModel asset, double distance) {
			super();
			this.setAsset(asset);
			this.setDistance(distance);
		}
		public AssetModel getAsset() {
			return asset;
		}
		public void setAsset(AssetModel asset) {
			this.asset = asset;
		}
		public double getDistance() {
			return distance;
		}
		public void setDistance(double distance) {
			this.distance = distance;
		}
    }
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }
    
    class GetSingleReferencePointTask extends AsyncTask<Void, Void, PlaceModel> {
		PlaceModel place;

		public GetSingleReferencePointTask(PlaceModel place) {
			super();
			this.place = place;
		}

		@Override
		protected PlaceModel doInBackground(Void... params) {
			// Runs off the main thread; on success setParams fills the same PlaceModel object that
			// placeModel refers to.
			ReferencePoint refPoint = app.getApi().getReferencePoint(String.valueOf(place.getId()));
			
			if (refPoint != null) {
				place.setParams(refPoint);
				return place;
			}

			return null;
		}

		@Override
		protected void onPostExecute(PlaceModel result) {
			// A null result means no reference point was found, so the nearby list is hidden
			// instead of built.
			if (result != null) {
				setNearbyLayout();
			}
			else{
				assetsNearbyLayout.setVisibility(View.GONE);
			}
			cancelableTasks.remove(this);
		
		}
	}

}
