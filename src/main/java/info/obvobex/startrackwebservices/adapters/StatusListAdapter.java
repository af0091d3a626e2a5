/*
 * Lists the vehicle statuses that can be chosen for one asset. Each row shows a status name with
 * its icon, and a check mark appears on the row whose id matches the asset's current status. Rows
 * are inflated once and recycled, so the check mark's visibility is set on every bind.
 */
package info.obvobex.startrackwebservices.adapters;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.VehicleStatus;

import java.util.ArrayList;

public class StatusListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<VehicleStatus> statuses;
    private final AssetModel assetModel;

    public StatusListAdapter(Activity activity, ArrayList<VehicleStatus> items, AssetModel asset) {
        this.activity = activity;
        this.statuses = items;
        this.assetModel = asset;
    }

    @Override
    public int getCount() {
        // statuses must be non-null.
        return statuses.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions outside the list give null rather than an exception.
        if (i >= 0 && i < getCount())
            return statuses.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        if (convertView == null)
        {
            rowView = activity.getLayoutInflater().inflate(R.layout.change_state_dialog_item_layout, parent, false);
            // The 100 ms layout transition is attached only when a row is first inflated. A
            // recycled row keeps the one it already has.
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setDuration(100);
            RelativeLayout parentLayout = (RelativeLayout) rowView.findViewById(R.id.parentLayout);
            parentLayout.setLayoutTransition(layoutTransition);
        }
        VehicleStatus vehicleStatus = statuses.get(position);
        TextView textView = (TextView)rowView.findViewById(R.id.text);
        ImageView checkImage = (ImageView) rowView.findViewById(R.id.imgCheck);
        // INVISIBLE rather than GONE keeps the check mark's space reserved in the row layout when
        // it is not the current status.
        if (assetModel.getVehicleStatus() == vehicleStatus.getId())
            checkImage.setVisibility(View.VISIBLE);
        else
            checkImage.setVisibility(View.INVISIBLE);
        textView.setText(vehicleStatus.getName());
        // The status id is narrowed to int to look up the drawable resource, which is drawn to the
        // left of the text. The zeros leave the other three sides empty.
        int icon = VehicleStatus.getVehicleStatusDrawable((int)vehicleStatus.getId());
        textView.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);

        return rowView;
    }
}
