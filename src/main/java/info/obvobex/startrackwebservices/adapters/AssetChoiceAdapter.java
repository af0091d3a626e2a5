/*
 * Supplies one row per asset from a fixed array, showing its description, its driver's name or an
 * available label, and a vehicle-type icon tinted by the asset's reason code. The context must be
 * an Activity, because getView casts it to reach the layout inflater.
 */
package info.obvobex.startrackwebservices.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;

@SuppressLint("InflateParams")
public class AssetChoiceAdapter extends BaseAdapter {

	private final StartrackApp app;
	private Context context;
	private AssetModel[] data;

	/**
	 * The array is used as given; a null array makes the list empty.
	 */
	public AssetChoiceAdapter(Context context, AssetModel[] data) {	
		this.context = context;
		this.data = data;
		app=(StartrackApp) context.getApplicationContext();
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = ((Activity)context).getLayoutInflater().inflate( R.layout.asset_single_choice, parent, false);
		
		// Expects a valid position and non-null data, which holds when positions come from
		// getCount, since it returns 0 for null.
		final AssetModel asset = data[position];
		final TextView assetName = (TextView) convertView.findViewById(R.id.txtAssetName);
		final TextView driverName = (TextView) convertView.findViewById(R.id.txtDriver);
				
		assetName.setText(asset.getDescription());
		// A driver id of -1 is shown as available in green; any other id is looked up in the
		// preferences' driver list.
		if(asset.getDriverID()!=-1){
			//from the assets driver list.
			LongSparseArray<String> assetDrivers = app.getPreferences().getDriversList();
			String driverDescription = assetDrivers.get(asset.getDriverID());
			driverName.setText(driverDescription);
			driverName.setTextColor(context.getResources().getColor(R.color.stsa_gray));
		}else{
			driverName.setText(context.getResources().getString(R.string.available));
			driverName.setTextColor(context.getResources().getColor(R.color.stsa_green_highlight));
		}		
		ImageView assetImage = (ImageView) convertView.findViewById(R.id.stateImage);
		assetImage.setImageResource(AssetModel.getDrawableFromVehicleType(asset.getTypeOfVehicle()));
		assetImage.setColorFilter(AssetModel.getFilterFormReason(asset.getReason()));
		
		return convertView;
	}

	@Override
	public int getCount() {
		return data!=null? data.length:0;
	}

	@Override
	public Object getItem(int position) {
		return data!=null && position>=0 && position<data.length? data[position]:null;
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions give -1 instead of throwing.
		return data!=null && position>=0 && position<data.length? position:-1;
	}
	
	

}
