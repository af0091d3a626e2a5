/*
 * Lists the assets whose reference point id equals the id given to newInstance, one row per asset,
 * and each row opens AssetProfileActivity for its asset. The lifecycle sets the state in order:
 * onAttach takes the app's asset list, onCreate reads the id from the arguments, and onCreateView
 * inflates the layout and builds the rows. When no asset matches, the whole section is hidden.
 */
package info.obvobex.startrackwebservices.fragments.place;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.AssetProfileActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.LinkedList;

public class AssetsHereFragment extends Fragment {
    /**
     * Keys into the arguments Bundle written by newInstance and read back in onCreate.
     */
    private static final String TYPE = "type";
    private static final String ID = "id";

    private int type;
    private long id;

    private OnFragmentInteractionListener mListener;
    
    private LinkedList<AssetModel> vehiclesInPlace;
    private StartrackApp app;
    private View root;
    private LinearLayout assetsLayout;
    private ArrayList<AssetModel> assets;

    /**
     * Passes the values through setArguments rather than fields, so they are restored when the
     * system re-creates the fragment.
     */
    public static AssetsHereFragment newInstance(int type, long id) {
        AssetsHereFragment fragment = new AssetsHereFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putLong(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.asset_on_place_fragment_layout, container, false);
        assetsLayout = (LinearLayout)root.findViewById(R.id.assetsListLayout);
        setVehiclesInPlace();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, id stays 0 and only assets whose reference point id is 0 would match.
        if (getArguments() != null) {
            type = getArguments().getInt(TYPE);
            id = getArguments().getLong(ID);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows a failed cast with a message naming the host activity, so a host lacking
            // the interface fails at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        app = (StartrackApp) activity.getApplicationContext();
        // Rows are built from this list, taken from the app when attached; setVehiclesInPlace
        // filters it again on each call.
        assets = app.getFastUpdateItemModelsArray();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setVehiclesInPlace() {
		// Old rows are cleared first, so calling setVehiclesInPlace again does not duplicate them.
		if(assetsLayout.getChildCount() > 0){
			assetsLayout.removeAllViews();
		}
		
		vehiclesInPlace = getVehiclesInPlace();
		if(!vehiclesInPlace.isEmpty()){
			
			for(int i = 0; i < vehiclesInPlace.size(); i++){
				View view = View.inflate(getActivity(), R.layout.asset_for_place_layout, null);
				initAssetView(view, vehiclesInPlace.get(i));
				// Each row after the first shows its separator, so lines fall only between rows.
				if(i > 0){
					
					view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
				}
				assetsLayout.addView(view);
				// A final copy for the click listener, which passes the asset to the profile
				// screen as the "asset" extra.
				final AssetModel asset = vehiclesInPlace.get(i);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), AssetProfileActivity.class);
						intent.putExtra("asset", asset);
						startActivity(intent);
					}
				});
			}
			
		}
		else{
			// With no matching asset, the whole in-place section is hidden instead of showing an
			// empty list.
			root.findViewById(R.id.assetsInPlaceLayout).setVisibility(View.GONE);
		}
	}

	private LinkedList<AssetModel> getVehiclesInPlace() {
		LinkedList<AssetModel> result = new LinkedList<>();
		for(AssetModel asset : assets){
			// Plain long comparison of the asset's reference point id with the place id from the
			// arguments.
			if(asset.getRefPointId() == id){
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
		
		    // The icon is chosen by vehicle type and tinted by the asset's reason code.
		    reasonImage.setImageResource(AssetModel.getDrawableFromVehicleType(assetModel.getTypeOfVehicle()));
		    reasonImage.setColorFilter(AssetModel.getFilterFormReason(assetModel.getReason()));
		    
			if(assetModel.getTypeOfVehicle() == 14){
			}
			
		String reasonText = TripPoint.getReasonLabel(assetModel.getReason(), assetModel.getStopDuration(), assetModel.getSpeed(), getActivity());
		// An empty label or one containing "?" hides the state text; any other label is shown.
		if(reasonText.equals("") || reasonText.contains("?")){
			reason.setVisibility(View.GONE);
		}else{
			reason.setText(reasonText);
			reason.setVisibility(View.VISIBLE);
		}
	}
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

}
