/*
 * Shows drivers with a round photo or initials badge, the assigned asset or an available label,
 * and an assign button on unassigned rows. assetDrivers holds the full list and filteredDrivers
 * the rows shown. DriversFilter builds a new filtered list off the main thread, and its
 * publishResults swaps that list in. The filter remembers its last non-blank text so setItems can
 * apply it again when new drivers arrive. All assign buttons share one click listener and carry
 * their row position as the tag.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.http.Api;
import info.obvobex.startrackwebservices.models.AssetDriver;

import java.util.ArrayList;
import java.util.LinkedList;

public class DriversListAdapter extends BaseAdapter implements Filterable {

    private DriversFilter filter;
    private final StartrackApp app;
    private ArrayList<AssetDriver> assetDrivers;
    private ArrayList<AssetDriver> filteredDrivers;

    /**
     * Shared by every row's assign button, which carries its position in the view's tag.
     */
    private View.OnClickListener mOnClickListener;

    public DriversListAdapter(Context context, ArrayList<AssetDriver> assetDrivers, View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
        // Keeps the application context, used for inflating, colors, strings and Picasso.
        app = (StartrackApp) context.getApplicationContext();
        this.assetDrivers = assetDrivers;
        // A separate list, so filtering never changes the caller's list.
        filteredDrivers = new ArrayList<>(assetDrivers.size());
        filteredDrivers.addAll(assetDrivers);
    }

    @Override
    public int getCount() {
        return (filteredDrivers != null) ? filteredDrivers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (filteredDrivers != null && position >= 0 && position < filteredDrivers.size())
                ? filteredDrivers.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) app
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.driver_item_layout, parent, false);
        }
        AssetDriver driver = filteredDrivers.get(position);

        TextView txtDriver = (TextView) convertView.findViewById(R.id.txtDriverName);
        TextView txtExtra = (TextView) convertView.findViewById(R.id.txtExtra);
        txtDriver.setText(driver.getName());

        //set asset or keep available
        if (driver.getAssetID() != -1) {
            txtExtra.setText(driver.getAssetDescription());
            int labelColor = ContextCompat.getColor(app, R.color.v3_gray);
            txtExtra.setTextColor(labelColor);
            convertView.findViewById(R.id.btnChangeDriver).setVisibility(View.GONE);
            convertView.findViewById(R.id.imgArrowRight).setVisibility(View.VISIBLE);
        } else {
            txtExtra.setText(app.getString(R.string.available));
            int labelColor = ContextCompat.getColor(app, R.color.driver_green_phone);
            txtExtra.setTextColor(labelColor);
            convertView.findViewById(R.id.btnChangeDriver).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.imgArrowRight).setVisibility(View.GONE);
        }

        String userInitials = getInitials(driver.getName());
        CircleImageView driverPhoto = (CircleImageView) convertView.findViewById(R.id.imgDriver);

        //define background
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // The badge color is derived from the driver's name by the MATERIAL palette.
        int color = generator.getColor(driver.getName());
        // The badge is sized to the photo view's layout width and height.
        int width = driverPhoto.getLayoutParams().width;
        int height = driverPhoto.getLayoutParams().height;
        TextDrawable drawable;
        drawable = TextDrawable.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .bold()
                .fontSize(30)
                .endConfig()
                .buildRound(userInitials, color);
        //load driver photo
        if (driver.getImageID() != null) {
            String thumbnailImage = driver.getImageID();
            String url = String.format(Api.URL_DRIVER_PICTURE_THUMBNAIL, thumbnailImage);
            Picasso.with(app).load(url)
                    .placeholder(drawable)
                    .into(driverPhoto);
        } else {
            driverPhoto.setImageDrawable(drawable);
        }

        Button assignButton = (Button) convertView.findViewById(R.id.btnChangeDriver);
        // The tag is the position in filteredDrivers, so the listener must look the driver up
        // through getItem, not through the unfiltered list.
        assignButton.setTag(position);
        assignButton.setOnClickListener(mOnClickListener);

        return convertView;
    }

    /**
     * With a comma, takes the first letters of the parts before and after the first comma, so
     * "Doe, Jane" gives "DJ". Without a comma, takes the first letters of the first two words, so
     * "Ana Lee" gives "AL" and "Mary Ann Lee" gives "MA". A single word gives one letter. Null or
     * empty names give an empty string.
     */
    private String getInitials(String fullName) {
        String result = "";
        if (fullName != null && !fullName.isEmpty()) {
            String[] splited = fullName.trim().split(",");
            if (splited.length == 1) {
                String[] splited2 = splited[0].trim().split("\\s+");
                if (splited2.length == 1) {
                    result = splited2[0].trim().substring(0, 1).toUpperCase();
                } else {
                    result = result + splited2[0].trim().substring(0, 1).toUpperCase();
                    result = result + splited2[1].trim().substring(0, 1).toUpperCase();
                }
            } else {
                result = result + splited[0].trim().substring(0, 1).toUpperCase();
                result = result + splited[1].trim().substring(0, 1).toUpperCase();
            }
        }
        return result;
    }

    /**
     * Replaces the full list and shows it unfiltered at once. When a search text is remembered,
     * the filter runs again and its result replaces the rows once it is published.
     */
    public void setItems(ArrayList<AssetDriver> drivers) {
        assetDrivers = drivers;
        filteredDrivers = new ArrayList<>(drivers.size());
        filteredDrivers.addAll(drivers);
        if (filter != null && filter.constraint != null) {
            filter.filter(filter.constraint);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new DriversFilter();
        }
        return filter;
    }

    class DriversFilter extends Filter {

        /**
         * The last non-blank search text, or null after a blank one; setItems uses it to filter
         * again.
         */
        CharSequence constraint;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A blank text clears the remembered text and returns the full list itself;
            // publishResults copies it, so filteredDrivers never becomes the same object as
            // assetDrivers.
            if (constraint.toString().trim().isEmpty()) {
                this.constraint = null;
                results.values = assetDrivers;
                results.count = assetDrivers.size();
            } else {
                this.constraint = constraint;
                //do filtering
                LinkedList<AssetDriver> newDrivers = new LinkedList<>();
                // Matching is trimmed and case-insensitive: the name is checked first, then the
                // asset description if the driver is assigned. For example, "van" matches an
                // assigned driver whose asset is "Van 3".
                for (AssetDriver driver : assetDrivers) {
                    //driver name
                    if (driver.getName().trim().toLowerCase()
                            .contains(constraint.toString().trim().toLowerCase())) {
                        newDrivers.add(driver);
                    } else {
                        //asset name
                        if (driver.getAssetID() != -1 && driver.getAssetDescription()
                                .trim().toLowerCase().contains(
                                        constraint.toString().trim().toLowerCase())) {
                            newDrivers.add(driver);
                        }
                    }
                }
                Log.d("DRIVERSLIST", "filteredList: " + newDrivers.size());
                // Copied into an ArrayList because publishResults casts the values to ArrayList.
                ArrayList<AssetDriver> driversArray = new ArrayList<>(newDrivers.size());
                driversArray.addAll(newDrivers);
                results.values = driversArray;
                results.count = driversArray.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread and replaces the row list with a fresh copy of the result.
            ArrayList<AssetDriver> result = (ArrayList<AssetDriver>) results.values;
            filteredDrivers = new ArrayList<>(results.count);
            filteredDrivers.addAll(result);

            notifyDataSetChanged();
        }
    }

}
