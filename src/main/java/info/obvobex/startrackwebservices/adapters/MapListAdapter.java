/*
 * Shows a two-section list of search matches beside a map: section 0 holds assets and section 1
 * holds places, each capped at the first three entries. The full lists are kept in assets and
 * places, and setArraysToShow derives the capped assetsToShow and placesToShow that the row,
 * header and click methods read. ModelFilter narrows assets locally on a worker thread and also
 * starts a GetReferencePointsSearchTask that fetches places remotely. Both paths replace the shown
 * lists and notify the list. The last filter text is static, so a new adapter or a call to
 * setLists applies it again.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.fragments.AssetsFragment;
import info.obvobex.startrackwebservices.headerlistview.SectionAdapter;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class MapListAdapter extends SectionAdapter {
	public static final int SECTIONS = 2;
	StartrackApp app;
	Context context;
	LinkedList<AsyncTask> cancelableTasks = new LinkedList<AsyncTask>();
	ModelFilter filter;
	private ArrayList<AssetModel> assets;
	private ArrayList<AssetModel> assetsToShow;
	private AssetsFragment assetsFragment;
	private ArrayList<PlaceModel> places;
	private ArrayList<PlaceModel> placesToShow;
	GetReferencePointsSearchTask placeTask;
	/**
	 * Static, so the text survives across adapter instances; performFiltering stores it
	 * lowercased, and the constructor and setLists replay it when it is non-empty.
	 */
	private static String lastFilteredText = null; 
	
	public MapListAdapter(Context context, AssetsFragment assetsFragment, ArrayList<AssetModel> assets, ArrayList<PlaceModel> places) {
		this.context = context;
		this.app = (StartrackApp) context.getApplicationContext();
		this.assetsFragment = assetsFragment;
		// Copies the caller's lists element by element so later changes to them do not alter what
		// the adapter holds; a null argument becomes an empty list.
		if (assets != null) {
			this.assets = new ArrayList<AssetModel>(assets.size());
			for (AssetModel asset : assets) this.assets.add(asset);	
		} else this.assets = new ArrayList<AssetModel>();	
		if (places != null) {
			this.places = new ArrayList<PlaceModel>(places.size());
			for (PlaceModel place : places) this.places.add(place);
		} else this.places = new ArrayList<PlaceModel>();
		setArraysToShow(this.assets,this.places);
		// Reapplying the stored search makes a recreated adapter show the same matches. The filter
		// runs asynchronously, so the unfiltered first three show until it publishes.
		if (lastFilteredText!=null && !lastFilteredText.equals("")) {
			getFilter().filter(lastFilteredText);	
			super.notifyDataSetChanged();
			super.notifyDataSetInvalidated();
		}
	}

	/**
	 * Keeps at most the first three items of each list: for example, 5 assets give an assetsToShow
	 * of entries 0 to 2, while 2 places are copied whole. If either argument is null, neither
	 * shown list changes.
	 */
	private void setArraysToShow(ArrayList<AssetModel> assets, ArrayList<PlaceModel> places) {
		if (assets != null && places != null) {
			if (assets.size() >=3) {
				// subList is a view of the source, so it is copied into a new list before being
				// kept.
				this.assetsToShow = new ArrayList<AssetModel>(assets.subList(0, 3));
			}
			else {
				this.assetsToShow = new ArrayList<AssetModel>(assets);
			}
			if (places.size() >=3) {
				this.placesToShow = new ArrayList<PlaceModel>(places.subList(0, 3));
			}
			else {
				this.placesToShow = new ArrayList<PlaceModel>(places);
			}
		}
	}

	public void setLists(ArrayList<AssetModel> assets, ArrayList<PlaceModel> places) {
		if (assets != null) this.assets = new ArrayList<AssetModel>(assets);
		else this.assets = new ArrayList<AssetModel>();
		if (places != null) this.places = new ArrayList<PlaceModel>(places);
		else this.places = new ArrayList<PlaceModel>();
		setArraysToShow(this.assets,this.places);
		// Notifies first so the new unfiltered lists appear at once; the stored filter, if any,
		// narrows them later.
		super.notifyDataSetChanged();

		if (lastFilteredText!=null && !lastFilteredText.equals("")) {
			getFilter().filter(lastFilteredText);	
			super.notifyDataSetInvalidated();
		}
	}

	@Override
	public int numberOfSections() {
		return SECTIONS;
	}

	@Override
	public int numberOfRows(int section) {
		// Row counts come from the capped lists, so no section reports more than three rows, and
		// out-of-range sections have none.
		if (section >= 0 && section < SECTIONS) {
			switch (section) {
			case 0: return this.assetsToShow.size();
			case 1: return this.placesToShow.size();
			}
		}
		return 0;
	}

	@Override
	public Object getRowItem(int section, int row) {
		return null; // NOT USED (onRowItemClick overridden)
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		// assume all sections have
		if (section >= 0 && section < numberOfSections()) {
			return true;
		}
		return false;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.map_list_item_layout, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.txtNameOfAssetOrPlace);
		if (section == 0) {
			// The row indexes into the capped list that numberOfRows sized, so it stays in range
			// as long as that list is unchanged between counting and binding.
			AssetModel asset = this.assetsToShow.get(row);
			name.setText(asset.getDescription());
		}			
		else if (section == 1) {
			PlaceModel place = this.placesToShow.get(row);
			name.setText(place.getName());
		}
		return convertView;
	}


	@Override
	public int getSectionHeaderViewTypeCount() {
		// assume section header views are all the same, for simplicity
		return 1;
	}

	@Override
	public int getSectionHeaderItemViewType(int section) {
		// assume section header views are all the same, for simplicity
		return 0;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.map_list_header_layout, parent, false);
		}
		convertView.setVisibility(View.VISIBLE);
		Locale l = Locale.getDefault();
		TextView title = (TextView) convertView.findViewById(R.id.txtSectionTitle);
		String titleStr = "";
		// The header doubles as the empty-state message: an empty section shows a "not found"
		// title instead of its name, uppercased in the default locale.
		if (section == 0) {
			if (assetsToShow == null || assetsToShow.size() ==0) titleStr = context.getResources().getString(R.string.no_assets_found);
			else titleStr = context.getResources().getString(R.string.assets);
		}
		else if (section == 1) {
			if (placesToShow == null || placesToShow.size() ==0) titleStr = context.getResources().getString(R.string.no_places_found);
			else titleStr = context.getResources().getString(R.string.places);
		}
		title.setText(titleStr.toUpperCase(l));
		return convertView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
		Log.d("GOTO", "RowItemClick section: " + section + " row: " + row);
		// Clicks go straight to the fragment by model id, so getRowItem is not needed to resolve
		// the row.
		if (section == 0) {
			AssetModel asset = this.assetsToShow.get(row);
			assetsFragment.goToAsset(asset.getId());
		}			
		else if (section == 1) {
			PlaceModel place = this.placesToShow.get(row);
			assetsFragment.goToPlace(place.getId());
		}
	}

	public Filter getFilter() {
		// Created once and reused, so every call filters through the same ModelFilter.
		if (filter == null) {
			filter = new ModelFilter();
		}
		return filter;
	}

	private class ModelFilter extends Filter {
		public ModelFilter() {
		}
		@Override  
	    protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on the filter's worker thread. The lowercased text is the key matched against
			// lowercased asset descriptions.
			CharSequence filterText = constraint.toString().toLowerCase(Locale.getDefault());
			lastFilteredText = filterText.toString();
			FilterResults result = new FilterResults();
			if (filterText != null && filterText.toString().length() > 0) {
				SearchLists lists;
				// Holds the adapter lock while replacing placeTask and reading assets.
				synchronized(MapListAdapter.this) {
					ArrayList<AssetModel> filteredAssetItems = new ArrayList<AssetModel>();					
					// places are searched remotely; assets are filtered locally
					if (placeTask!=null) placeTask.cancel(true);
					placeTask = new GetReferencePointsSearchTask();
					placeTask.execute(filterText.toString());
					Locale l = Locale.getDefault();
					// Case-insensitive substring match; assets with a null description never
					// match. For example, "ab" matches "Cab 12" and skips "Truck".
					for (AssetModel asset : assets) {
						if (asset.getDescription() != null && asset.getDescription().toLowerCase(l).contains(filterText)) {
							filteredAssetItems.add(asset);
						}
					}
					// Places pass through unfiltered here; the remote search task supplies the
					// narrowed places later.
					lists = new SearchLists(filteredAssetItems, places);
				
					result.count = lists.getSize();
					result.values = lists;
				}
			} else {
				// Empty text restores the full lists, which publishResults still caps at three.
				synchronized(this) {  
					SearchLists lists = new SearchLists(assets, places); 
					result.count = lists.getSize();
					result.values = lists;
				}
			}
			return result;
		}
	
	    @Override  
	    protected void publishResults(CharSequence constraint, FilterResults results) {  
	    	// Runs on the UI thread: rebuilds the capped shown lists from the result, then signals
	    	// that the data has both changed and been invalidated.
	    	SearchLists lists = (SearchLists)results.values;
	    	ArrayList<AssetModel> assets = lists.assets; 
	    	ArrayList<PlaceModel> places = lists.places; 
	    	setArraysToShow(assets, places);
	    	MapListAdapter.super.notifyDataSetChanged();  
	    	MapListAdapter.super.notifyDataSetInvalidated();  
	    }
	    private class SearchLists {
	    	ArrayList<AssetModel> assets;
	    	ArrayList<PlaceModel> places;
	    	public SearchLists (ArrayList<AssetModel> assets, ArrayList<PlaceModel> places) {
	    		this.assets=assets;
	    		this.places=places;
	    	}
	    	/**
	    	 * Counts both lists, treating a null list as empty; the sum becomes the FilterResults
	    	 * count.
	    	 */
	    	public int getSize() {
	    		int result = 0;
	    		if (assets!=null) result+=assets.size();
	    		if (places!=null) result+=places.size();
	    		return result;
	    	}
	    }
	}
	
	public class GetReferencePointsSearchTask extends AsyncTask<String, Integer, ArrayList<ReferencePoint>> {
		@Override
		protected ArrayList<ReferencePoint> doInBackground(String... hints) {
			String hint = hints[0];
			return app.getApi().getReferencePointsSearch(hint);
		}

		@Override
		protected void onPostExecute(ArrayList<ReferencePoint> result) {
			// On the UI thread, converts each reference point to a PlaceModel, replaces the full
			// places list and repeats the three-item cap, leaving assets untouched.
			if (result!=null) {
				ArrayList<PlaceModel> filteredPlacesItems = new ArrayList<PlaceModel>();			
				for (ReferencePoint refPoint : result) {
					filteredPlacesItems.add(new PlaceModel(refPoint));
				}
				places=filteredPlacesItems;
				ArrayList<PlaceModel> placesToShow;
				if (places.size() >=3) {
					placesToShow = new ArrayList<PlaceModel>(places.subList(0, 3));
				}
				else {
					placesToShow = new ArrayList<PlaceModel>(places);
				}
				MapListAdapter.this.placesToShow=placesToShow;
				MapListAdapter.super.notifyDataSetChanged();  
				MapListAdapter.super.notifyDataSetInvalidated();  
			}
		}
	}
	/**
	 * Holds a section index and a row index within that section.
	 */
	class SectionAndRow {
		private int section;
		private int rowInSection;
		public SectionAndRow(int section, int rowInSection) {
			setSection(section);
			setRowInSection(rowInSection);
		}
		public int getSection() {
			return section;
		}
		public void setSection(int section) {
			this.section = section;
		}
		public int getRowInSection() {
			return rowInSection;
		}
		public void setRowInSection(int rowInSection) {
			this.rowInSection = rowInSection;
		}
	}


}
