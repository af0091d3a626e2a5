/*
 * Binds an array of AssetDriver to single-choice rows showing the driver's name and either the
 * assigned asset description in gray or an available label in green. A null array gives an empty
 * list.
 */
package info.obvobex.startrackwebservices.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.AssetDriver;

public class DriverChoiceAdapter extends BaseAdapter {

    private Context context;
    private AssetDriver[] data;

    public DriverChoiceAdapter(Context context, AssetDriver[] data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context must be an Activity, because the inflater is taken from it.
            convertView = ((Activity) context).getLayoutInflater()
                    .inflate(R.layout.driver_single_choice, parent, false);
        }
        AssetDriver driver = data[position];

        TextView driverName = (TextView) convertView.findViewById(R.id.txtDriverName);
        TextView driverAsset = (TextView) convertView.findViewById(R.id.txtAvailableOrAsset);
        driverName.setText(driver.getName());
        // A null asset description is treated as an unassigned driver.
        if (driver.getAssetDescription() != null){
            driverAsset.setText(driver.getAssetDescription());
            driverAsset.setTextColor(context.getResources().getColor(R.color.stsa_gray));
        }else{
            driverAsset.setText(context.getResources().getString(R.string.available));
            driverAsset.setTextColor(context.getResources().getColor(R.color.stsa_green_highlight));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return (data!=null) ? data.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return (data!=null && position>=0 && position< data.length) ? data[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get -1 as their id.
        return (data!=null && position>=0 && position< data.length) ? position : -1;
    }
}
