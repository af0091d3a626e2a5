/*
 * Backs a sectioned alert list that groups alerts either by day label or by vehicle id, chosen by
 * currentFilterMode. setAlertsList builds the grouping for the current mode, changeOrganizer
 * switches mode and regroups, and updateAlerts swaps in a new list. The text filter matches alert
 * messages and rebuilds the day grouping from the matches in publishResults, and in asset mode the
 * vehicle grouping too. The static lastFilteredText carries the last filter text into later
 * regroupings. Row clicks are mapped back to an Alert and passed to an OnAlertItemClickListener.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.headerlistview.OnAlertItemClickListener;
import info.obvobex.startrackwebservices.headerlistview.SectionAdapter;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class AlertsListAdapter extends SectionAdapter {

	/**
	 * Values for currentFilterMode, switched through changeOrganizer; setAlertsList builds a
	 * grouping only for FILTER_DATE and FILTER_ASSET.
	 */
	public static final int FILTER_DATE = 0;

	public static final int FILTER_ASSET = 1;
	public static final int FILTER_TYPE = 2;

	/**
	 * Static, so shared by every instance of this adapter; performFiltering stores the lowercased
	 * text here and setAlertsList runs it again after regrouping.
	 */
	private static String lastFilteredText;

	private int currentFilterMode = FILTER_DATE;
	Context context;
	StartrackApp app;

	ArrayList<Alert> alerts;
	/**
	 * Maps each day label to its alerts in input order; the sections array holds the same labels
	 * in order of first appearance.
	 */
	HashMap<String, LinkedList<Alert>> alertsHashMap = new HashMap<String, LinkedList<Alert>>();
	String[] sections;
	private final boolean hasHeader;

	LinkedList<AsyncTask> cancelableTasks = new LinkedList<AsyncTask>();
	ModelFilter filter;
	private AssetModel filteredByAsset;
	private OnAlertItemClickListener alertItemClickListener;
	/**
	 * Ids of selected alerts; addSelectedAlert does not check for an id already present, which the
	 * contains check in getRowView tolerates.
	 */
	private LinkedList<Long> selectedAlerts = new LinkedList<Long>();
	/**
	 * Vehicle id to its alerts; sectionsByAsset keeps the ids in order of first appearance, one
	 * row per vehicle in asset mode.
	 */
	private HashMap<Long, LinkedList<Alert>> alertsByAssetHashMap;
	private LinkedList<Long> sectionsByAsset;
	private View.OnClickListener viewOnClickListener;

	public AlertsListAdapter(Context context, ArrayList<Alert> alerts, AssetModel filteredByAsset, boolean hasHeader) {
		super();
		this.context = context;
		this.app = (StartrackApp) context.getApplicationContext();
		this.alerts = alerts;
		this.filteredByAsset = filteredByAsset;
		this.hasHeader = hasHeader;
		// currentFilterMode still has its FILTER_DATE default here, so the first grouping is by
		// day.
		this.setAlertsList(alerts);
	}

	/**
	 * A null list returns early and keeps the previous grouping. The alerts field is not replaced
	 * here, so filtering and changeOrganizer keep using the list given to the constructor or
	 * updateAlerts.
	 */
	public void setAlertsList(ArrayList<Alert> alerts) {
		if (alerts == null) {
			return;
		}
		// Example: alerts A (today 10:00), B (yesterday), C (today 08:00) give sections [today
		// label, yesterday label], with A and C in the today list in that order.
		if (currentFilterMode == FILTER_DATE) {
			// group alerts by day
			if (alertsHashMap != null) {
				alertsHashMap.clear();
			}
			else {
				alertsHashMap = new HashMap<String, LinkedList<Alert>>();
			}

			LinkedList<String> sections = new LinkedList<String>();

			for (Alert alert : alerts) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(alert.getDateEpoc());
				// Alerts that DateTool.dayFromNowString gives the same label share one section.
				String dayStr = DateTool.dayFromNowString(cal.getTime(), context);
				if (alertsHashMap.containsKey(dayStr)) {
					alertsHashMap.get(dayStr).add(alert);
				}
				else {
					sections.add(dayStr);
					LinkedList<Alert> list = new LinkedList<Alert>();
					list.add(alert);
					alertsHashMap.put(dayStr, list);
				}
			}

			// remove takes from the head, so the array keeps first-appearance order.
			this.sections = new String[sections.size()];
			int i = 0;
			while (!sections.isEmpty()) {
				this.sections[i++] = sections.remove();
			}

			// Keeps a regrouped list filtered; the filter runs asynchronously and publishResults
			// regroups again with the matches.
			if (lastFilteredText != null && !lastFilteredText.equals("")) {
				getFilter().filter(lastFilteredText);
				this.notifyDataSetInvalidated();
			}
		}
		else if (currentFilterMode == FILTER_ASSET) {
			// group alerts by asset
			alertsByAssetHashMap = new HashMap<Long, LinkedList<Alert>>();
			sectionsByAsset = new LinkedList<Long>();

			for (Alert alert : alerts) {
				Long vehicleId = Long.valueOf(alert.getVehicleId());
				if (alertsByAssetHashMap.containsKey(vehicleId)) {
					alertsByAssetHashMap.get(vehicleId).add(alert);
				}
				else {
					sectionsByAsset.add(vehicleId);
					LinkedList<Alert> list = new LinkedList<Alert>();
					list.add(alert);
					alertsByAssetHashMap.put(vehicleId, list);
				}
			}
			if (lastFilteredText != null && !lastFilteredText.equals("")) {
				getFilter().filter(lastFilteredText);
				this.notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public int numberOfSections() {
		// Date mode has one section per day label; asset mode uses a single section whose rows are
		// vehicles.
		int size = 1;
		if (currentFilterMode == FILTER_DATE) {
			size = alertsHashMap.keySet().size();
		}
		else if (currentFilterMode == FILTER_ASSET) {
			size = 1;
		}
		else if (currentFilterMode == FILTER_TYPE) {
			size = 1;
		}
		return size;
	}

	@Override
	public int numberOfRows(int section) {
		int size = 0;
		if (currentFilterMode == FILTER_DATE) {
			// A section outside the sections array has no rows.
			if (section < 0 || section >= this.sections.length) {
				return size;
			}

			LinkedList<Alert> alertsFromSection = alertsHashMap.get(this.sections[section]);
			size = alertsFromSection.size();
		}
		else if (currentFilterMode == FILTER_ASSET) {
			// In asset mode the row count is the number of distinct vehicles, whatever section is
			// asked for.
			size = this.alertsByAssetHashMap.keySet().size();
		}

		return size;
	}

	@Override
	public Object getRowItem(int section, int row) {

		String sectionStr = null;

		// With hasHeader, rows arrive shifted by one: row 3 reads item 2 of that day. A negative
		// row, or a section past the end, is read as the last alert of the section before it.
		if (hasHeader) {
			if (row > -1 && section < this.sections.length) {
				sectionStr = this.sections[section];
				row--;
			}
			else {
				sectionStr = this.sections[section - 1];
				row = this.alertsHashMap.get(sectionStr).size() - 1;

			}
		}
		else {
			sectionStr = this.sections[section];
		}

		Object o = null;
		if (currentFilterMode == FILTER_DATE) {
			o = this.alertsHashMap.get(sectionStr).get(row);
		}
		else if (currentFilterMode == FILTER_ASSET) {
			// return only the first item
			long vehicleID = sectionsByAsset.get(row);
			o = this.alertsByAssetHashMap.get(vehicleID).getFirst();
		}

		return o;
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		// Every section within range gets a header.
		if (section >= 0 && section < numberOfSections()) {
			return true;
		}

		return false;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		if (currentFilterMode == FILTER_DATE) {
			// A recycled view is reused only if its id matches the date item layout, since asset
			// rows use a different layout.
			if (convertView == null || convertView.getId() != R.id.alertByDateItem) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.alert_item_v3, parent, false);
			}

			// This list never shows the per-row delete controls.
			convertView.findViewById(R.id.alertDeleteLayout).setVisibility(View.GONE);
			convertView.findViewById(R.id.btnDeleteAlert).setVisibility(View.GONE);

			TextView hour = (TextView) convertView.findViewById(R.id.txtAlertHour);
			TextView description = (TextView) convertView.findViewById(R.id.txtAlertMessage);

			LinkedList<Alert> items = alertsHashMap.get(this.sections[section]);
			Alert alert = items.get(row);
			// The check mark follows selectedAlerts, so callers must refresh the list after
			// changing the selection.
			if (selectedAlerts.contains(Long.valueOf(alert.getId()))) {
				convertView.findViewById(R.id.alertSelected).setVisibility(View.VISIBLE);
			}
			else {
				convertView.findViewById(R.id.alertSelected).setVisibility(View.GONE);
			}

			hour.setText(DateTool.prettyTimeOfDay(alert.getDateEpoc()) + " hrs");
			description.setText(alert.getMessage());
			description.setClickable(false);
		}
		else if (currentFilterMode == FILTER_ASSET) {
			if (convertView == null || convertView.getId() != R.id.alertByAssetItem) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.alert_item_v3_asset, parent, false);
			}

			// The row index picks the vehicle, and its first alert stands for the whole row.
			Long vehicleID = sectionsByAsset.get(row);

			AssetModel assetModel = null;
			// Linear search of the app's fast-update models by id.
			for (AssetModel asset : app.getFastUpdateItemModelsArray()) {
				if (asset.getId() == vehicleID.longValue()) {
					assetModel = asset;
					break;
				}
			}

			// A vehicle missing from the app's fast-update models is shown as system alerts.
			TextView name = (TextView) convertView.findViewById(R.id.txtAssetName);
			name.setText(assetModel != null ? assetModel.getDescription() : context.getString(R.string.system_alerts));
			LinkedList<Alert> alertsOfAsset = alertsByAssetHashMap.get(vehicleID);
			Alert firstAlert = alertsOfAsset.getFirst();

			TextView hour = (TextView) convertView.findViewById(R.id.txtAlertDate);
			TextView description = (TextView) convertView.findViewById(R.id.txtAlertMessage);
			TextView counter = (TextView) convertView.findViewById(R.id.txtAlertsCounter);
			Button showMore = (Button) convertView.findViewById(R.id.btnShowMoreAlerts);
			View divider = convertView.findViewById(R.id.divider2);

			hour.setText(DateTool.prettyShortestDate(firstAlert.getDateEpoc(), app));

			description.setText(firstAlert.getMessage());
			counter.setText("" + alertsOfAsset.size());

			// A vehicle with one alert shows that alert's date; with more, say 3, the date is
			// hidden and the counter shows 3 with a show-more button.
			if (alertsOfAsset.size() > 1) {
				hour.setVisibility(View.GONE);
				counter.setVisibility(View.VISIBLE);
				showMore.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
			}
			else {
				hour.setVisibility(View.VISIBLE);
				counter.setVisibility(View.GONE);
				showMore.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}

			// With no listener set, a recycled view keeps whatever listeners it already had.
			if (viewOnClickListener != null) {
				description.setOnClickListener(viewOnClickListener);
				showMore.setOnClickListener(viewOnClickListener);
			}
		}
		return convertView;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		// Both modes share one header view type.
		return 1;
	}

	@Override
	public int getSectionHeaderItemViewType(int section) {
		return 0;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (currentFilterMode == FILTER_DATE) {
			// Reuse only a view whose id matches the date header; the title is the day label
			// uppercased in the default locale.
			if (convertView == null || convertView.getId() != R.id.alertsByDateHeader) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.alert_header_v3_faded, parent, false);
			}

			Locale l = Locale.getDefault();

			TextView title = (TextView) convertView.findViewById(R.id.txtSectionTitle);
			title.setText(this.sections[section].toUpperCase(l));
		}
		else if (currentFilterMode == FILTER_ASSET) {
			// The asset header gets no per-section text.
			if (convertView == null || convertView.getId() != R.id.alertsByAssetHeader) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.alert_header_v3_asset, parent, false);
			}
		}

		return convertView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
		String sectionStr = null;

		// Same index mapping as getRowItem, except the listener also gets the decremented section
		// in the fallback case.
		Log.d("LONGCLICK", "Click: section: " + section + ", row: " + row);
		if (hasHeader) {
			if (row > -1 && section < this.sections.length) {
				sectionStr = this.sections[section];
				row--;
			}
			else {
				section--;
				sectionStr = this.sections[section];
				row = this.alertsHashMap.get(sectionStr).size() - 1;
			}

		}
		else {
			sectionStr = this.sections[section];
		}

		// In asset mode the row is a vehicle and stands for its first alert, as in getRowItem.
		Alert alert = currentFilterMode == FILTER_ASSET ? this.alertsByAssetHashMap.get(sectionsByAsset.get(row)).getFirst() : this.alertsHashMap.get(sectionStr).get(row);
		// Clicks are dropped when no listener is set.
		if (alertItemClickListener != null) {
			alertItemClickListener.onItemClick(parent, view, section, row, id, alert);
		}
	}

	@Override
	public boolean onRowItemLongClick(AdapterView<?> parent, View view, int section, int row, long id) {
		String sectionStr = null;

		Log.d("LONGCLICK", "OnLongClick section: " + section + " row: " + row);

		if (hasHeader) {
			if (row > -1 && section < this.sections.length) {
				sectionStr = this.sections[section];
				row--;
			}
			else {
				section--;
				sectionStr = this.sections[section];
				row = this.alertsHashMap.get(sectionStr).size() - 1;
			}

		}
		else {
			sectionStr = this.sections[section];
		}

		// In asset mode the row is a vehicle and stands for its first alert, as in getRowItem.
		Alert alert = currentFilterMode == FILTER_ASSET ? this.alertsByAssetHashMap.get(sectionsByAsset.get(row)).getFirst() : this.alertsHashMap.get(sectionStr).get(row);
		if (alertItemClickListener != null) {
			// The listener decides whether the long click is consumed; without one it is not.
			return alertItemClickListener.onItemLongClick(parent, view, section, row, id, alert);
		}

		return false;
	}

	public void setOnAlertItemClickListener(OnAlertItemClickListener listener) {
		this.alertItemClickListener = listener;
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.viewOnClickListener = listener;
	}

	public void addSelectedAlert(Alert alert) {
		// Stores only the id, so any Alert with the same id counts as selected.
		this.selectedAlerts.add(Long.valueOf(alert.getId()));
	}

	public void clearSelectedAlerts() {
		this.selectedAlerts.clear();
	}

	public LinkedList<Long> getSelectedAlerts() {
		// Returns the live list, so changes made by the caller change what getRowView marks.
		return selectedAlerts;
	}

	public Filter getFilter() {
		// Created lazily and reused, so one Filter serves all filter calls on this adapter.
		if (filter == null) {
			filter = new ModelFilter();
		}
		return filter;
	}

	private class ModelFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Lowercased with the default locale and stored before filtering, so an empty
			// constraint also clears the remembered text.
			constraint = constraint.toString().toLowerCase(Locale.getDefault());
			lastFilteredText = constraint.toString();
			FilterResults result = new FilterResults();
			if (constraint.toString().length() > 0) {
				synchronized (AlertsListAdapter.this) {
					ArrayList<Alert> filteredItems = new ArrayList<Alert>();

					Locale l = Locale.getDefault();
					// perform filtering
					for (Alert alert : alerts) {
						if (alert.getMessage() != null) {
							if (alert.getMessage().toLowerCase(l).contains(constraint)) {
								filteredItems.add(alert);
							}
						}
					}
					result.count = filteredItems.size();
					result.values = filteredItems;
				}
			}
			else {
				synchronized (this) {
					// An empty constraint yields the whole list.
					result.values = alerts;
					result.count = alerts.size();
				}
			}

			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Android calls publishResults on the UI thread with the list built in
			// performFiltering.
			@SuppressWarnings("unchecked")
			ArrayList<Alert> alerts = (ArrayList<Alert>) results.values;

			// In asset mode the vehicle rows are regrouped from the filtered alerts. The text is held
			// back so setAlertsList does not start the filter again.
			if (currentFilterMode == FILTER_ASSET) {
				// The text is cleared for the call and then put back.
				String text = lastFilteredText;
				lastFilteredText = null;
				setAlertsList(alerts);
				lastFilteredText = text;
			}

			// The day grouping is rebuilt from the matches in every mode, so sections always
			// follows the filtered list.
			alertsHashMap.clear();
			AlertsListAdapter.super.notifyDataSetChanged();

			LinkedList<String> sections = new LinkedList<String>();
			for (Alert alert : alerts) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(alert.getDateEpoc());
				String dayStr = DateTool.dayFromNowString(cal.getTime(), context);
				if (alertsHashMap.containsKey(dayStr)) {
					alertsHashMap.get(dayStr).add(alert);
				}
				else {
					sections.add(dayStr);
					LinkedList<Alert> list = new LinkedList<Alert>();
					list.add(alert);
					alertsHashMap.put(dayStr, list);
				}
			}

			// Same ordering as in setAlertsList: labels in order of first appearance.
			AlertsListAdapter.this.sections = new String[sections.size()];
			int i = 0;
			while (!sections.isEmpty()) {
				AlertsListAdapter.this.sections[i++] = sections.remove();
			}

			// Invalidated rather than just changed, since the section layout may differ
			// completely.
			AlertsListAdapter.super.notifyDataSetInvalidated();
		}
	}

	public void changeOrganizer(int filterType) {
		// Choosing the current mode does nothing; otherwise regrouping starts from the full alerts
		// list and setAlertsList reapplies any stored filter text.
		if (filterType != currentFilterMode) {
			currentFilterMode = filterType;
			setAlertsList(alerts);
			notifyDataSetChanged();
		}
	}

	public void updateAlerts(ArrayList<Alert> newAlerts) {
		// A null list keeps the old alerts, and setAlertsList returns early, so only the refresh
		// runs.
		if (newAlerts != null) {
			this.alerts = newAlerts;
		}
		setAlertsList(newAlerts);
		notifyDataSetChanged();
	}

}
