/*
 * Shows a list of AssetModel rows inside SwipeLayouts and sends swipe events to a
 * SwipeListListener. Each row holds a description, a time, a type icon tinted by reason, a state
 * label, a place name and, for one asset type, a battery icon. The full data lives in
 * listToDisplay, and the rows drawn come from filteredModelItemsArray. setArray refills both lists
 * and, when a search text is remembered, runs ModelFilter again. ModelFilter matches the lowercase
 * text against description and place name and swaps in the result. getView, setArray and the
 * filter's scans all lock on the adapter instance.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.interfaces.SwipeListListener;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.swipe_layout.SwipeLayout;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.Locale;

public class AssetsListAdapter extends ArrayAdapter<AssetModel> implements Filterable {
    Context context;
    private ArrayList<AssetModel> listToDisplay;

    /**
     * Rows are counted and served from this list, not from the ArrayAdapter's own storage;
     * ModelFilter replaces it with each published result.
     */
    private ArrayList<AssetModel> filteredModelItemsArray;
    private ModelFilter filter;
    /**
     * Static, so every instance of this adapter shares it; it holds the lowercase text of the last
     * filter run so setArray can apply it again after new data arrives.
     */
    private static String lastFilteredText;
    /**
     * May be null; each swipe callback checks it before forwarding.
     */
    private SwipeListListener swipeListListener;

    public AssetsListAdapter(Context context, ArrayList<AssetModel> list) {
        // The base ArrayAdapter starts with an empty list of its own; publishResults fills it
        // later, while counts and items come from filteredModelItemsArray.
        super(context, R.layout.fast_updat_item_layout, new ArrayList<AssetModel>());
        this.context = context;

        // A null list leaves both lists empty but non-null, so getCount returns 0 and setArray can
        // still clear them.
        if (list != null) {
            listToDisplay = new ArrayList<>();
            filteredModelItemsArray = new ArrayList<>();
            listToDisplay.addAll(list);
            filteredModelItemsArray.addAll(listToDisplay);
        } else {
            listToDisplay = new ArrayList<>(0);
            filteredModelItemsArray = new ArrayList<>(0);
        }
        // Creates the ModelFilter up front so it exists before the first search.
        getFilter();
    }


    /**
     * Replaces the data. listToDisplay gets a new AssetModel built from each input item, while
     * filteredModelItemsArray holds the input items themselves.
     */
    public synchronized void setArray(ArrayList<AssetModel> list) {
        listToDisplay.clear();
        filteredModelItemsArray.clear();
        System.gc();

        for (AssetModel vehicleModel : list) {
            listToDisplay.add(new AssetModel(vehicleModel));
            filteredModelItemsArray.add(vehicleModel);
        }
        // With no remembered search text, the new data is shown as is. Otherwise the filter runs
        // again over listToDisplay, and because Filter.filter works asynchronously its result
        // replaces filteredModelItemsArray later.
        if (lastFilteredText == null || lastFilteredText.equals("")) {
            notifyDataSetChanged();
        } else {
            getFilter().filter(lastFilteredText);
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
    }

    public ArrayList<AssetModel> getArray() {
        return listToDisplay;
    }

    public ArrayList<AssetModel> getFilteredArray() {
        return filteredModelItemsArray;
    }

    /**
     * Counts only the filtered rows, so an active search shortens the list.
     */
    @Override
    public int getCount() {
        return (filteredModelItemsArray == null) ? 0 : filteredModelItemsArray.size();
    }

    @Override
    public AssetModel getItem(int i) {
        return filteredModelItemsArray.get(i);
    }

    /**
     * Row ids are asset ids rather than positions.
     */
    @Override
    public long getItemId(int position) {
        return filteredModelItemsArray.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Locks the adapter while reading filteredModelItemsArray so setArray cannot clear it
        // midway through binding.
        synchronized (this) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.asset_list_item_layout, parent, false);
            }

            TextView txtDescription = (TextView) convertView
                    .findViewById(R.id.lblDescription);
            txtDescription.setText(filteredModelItemsArray.get(position)
                    .getDescription());

            TextView upDateTextView = (TextView) convertView
                    .findViewById(R.id.lblDate);
            upDateTextView.setText(DateTool.prettyDateTime(
                    filteredModelItemsArray.get(position).getDate(), context));
            TextView txtState = (TextView) convertView.findViewById(R.id.lblState);
            ImageView stateImage = (ImageView) convertView.findViewById(R.id.stateImage);

            AssetModel vehicleModel = filteredModelItemsArray.get(position);

            // The icon is chosen by asset type and its tint by the reason code.
            int dr = AssetModel.getDrawableFromVehicleType(vehicleModel.getTypeOfVehicle());
            stateImage.setImageResource(dr);

            stateImage.setColorFilter(AssetModel.getFilterFormReason(vehicleModel.getReason()));
            // The label is built from the reason code, stop duration and speed.
            String reasonLabel = TripPoint.getReasonLabel(vehicleModel.getReason(),
                    vehicleModel.getStopDuration(), vehicleModel.getSpeed(), context);

            // Hide the state label when there is no usable reason text
            if (reasonLabel.trim().equals("") || reasonLabel.contains("?")) {
                txtState.setVisibility(View.GONE);
            } else {
                txtState.setText(reasonLabel);
                txtState.setVisibility(View.VISIBLE);
            }

            TextView lblPlacename = (TextView) convertView
                    .findViewById(R.id.lblPlacename);

            lblPlacename.setText(filteredModelItemsArray.get(position)
                    .getPlaceName());

            ImageView batteryImage = (ImageView) convertView.findViewById(R.id.imgBattery);
            // Only type 14 assets show a battery icon, picked in 20-point bands: 65 gives the 75
            // icon, 81 the full icon, exactly 20 the empty icon, and a negative value hides the
            // icon.
            if (vehicleModel.getTypeOfVehicle() == 14) {
                int batteryPercentage = vehicleModel.getBatteryPercentage();
                if (batteryPercentage > 80) {
                    batteryImage.setImageResource(R.drawable.ic_battery100);
                    batteryImage.setVisibility(View.VISIBLE);
                } else if (batteryPercentage > 60) {
                    batteryImage.setImageResource(R.drawable.ic_battery75);
                    batteryImage.setVisibility(View.VISIBLE);
                } else if (batteryPercentage > 40) {
                    batteryImage.setImageResource(R.drawable.ic_battery50);
                    batteryImage.setVisibility(View.VISIBLE);
                } else if (batteryPercentage > 20) {
                    batteryImage.setImageResource(R.drawable.ic_battery25);
                    batteryImage.setVisibility(View.VISIBLE);
                } else if (batteryPercentage >= 0) {
                    batteryImage.setImageResource(R.drawable.ic_battery0);
                    batteryImage.setVisibility(View.VISIBLE);
                } else {
                    batteryImage.setVisibility(View.GONE);
                }
            } else {
                batteryImage.setVisibility(View.GONE);
            }
        }

        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipeLayout);
        // Views are recycled, so the listeners from the row's previous position are removed first;
        // otherwise the old listeners would still fire with that stale position.
        swipeLayout.removeAllSwipeListeners();

        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Dragging from the left edge pulls out bottom_wrapper.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        // Each callback forwards the event with the position this row was bound to.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onClose(SwipeLayout layout) {
                if (swipeListListener != null) {
                    swipeListListener.onItemClose(position, layout);
                }
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                if (swipeListListener != null) {
                    swipeListListener.onItemUpdate(position, layout, leftOffset, topOffset);
                }
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                if (swipeListListener != null) {
                    swipeListListener.onItemStartOpen(position, layout);
                }
            }

            @Override
            public void onOpen(SwipeLayout layout) {

                if (swipeListListener != null) {
                    swipeListListener.onItemOpen(position, layout);
                }
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                if (swipeListListener != null) {
                    swipeListListener.onItemStartClose(position, layout);
                }
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                if (swipeListListener != null) {
                    swipeListListener.onItemHandRelease(position, layout, xvel, yvel);
                }
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Lazily creates one ModelFilter that is reused for every search.
        if (filter == null) {
            filter = new ModelFilter();
        }
        return filter;
    }

    private class ModelFilter extends Filter {
        /**
         * Runs on the Filter's worker thread. It lowercases the text with the default locale and
         * remembers it. A non-empty text keeps assets whose description or place name contains it,
         * so "Depot" becomes "depot" and matches a place name "North Depot". An empty text returns
         * a copy of every asset.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            constraint = constraint.toString().toLowerCase(Locale.getDefault());
            lastFilteredText = constraint.toString();
            FilterResults result = new FilterResults();
            ArrayList<AssetModel> filteredItems = new ArrayList<>();
            if (constraint.toString().length() > 0) {
                synchronized (AssetsListAdapter.this) {
                    for (AssetModel vehicleModel : listToDisplay) {
                        if ((vehicleModel.getDescription() != null &&
                                vehicleModel.getDescription().toLowerCase(Locale.getDefault())
                                        .contains(constraint))
                                ||
                                vehicleModel.getPlaceName() != null &&
                                        vehicleModel.getPlaceName().toLowerCase(Locale.getDefault())
                                                .contains(constraint)) {
                            filteredItems.add(vehicleModel);
                        }
                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                }
            } else {
                synchronized (AssetsListAdapter.this) {
                    filteredItems.addAll(listToDisplay);
                    result.values = filteredItems;
                    result.count = filteredItems.size();
                }
            }
            return result;
        }

        /**
         * Runs on the main thread. The result becomes the rows served by getCount and getItem, and
         * the base ArrayAdapter's own list is refilled with the same items so both stay in step.
         */
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            filteredModelItemsArray = (ArrayList<AssetModel>) results.values;
            notifyDataSetChanged();
            if (filteredModelItemsArray != null) {
                clear();
                addAll(filteredModelItemsArray);
            }
            notifyDataSetInvalidated();
        }

    }


    public SwipeListListener getSwipeListListener() {
        return swipeListListener;
    }

    /**
     * Passing null stops the forwarding of swipe events.
     */
    public void setSwipeListListener(SwipeListListener swipeListListener) {
        this.swipeListListener = swipeListListener;
    }
}
