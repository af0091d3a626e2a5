/*
 * Presents alerts for a sticky-header list in one of three modes: one row per alert with a header
 * per calendar day, or one row per asset or per alert type, each row showing that group's first
 * alert and its count. setAlertsList rebuilds both groupings and their sorted section orders, and
 * getCount, getItem, getView and the header methods all read them. ModelFilter searches
 * originalAlerts and feeds the matches back through setAlertsList, and its remembered search text
 * is reapplied whenever new data or a mode change goes through setAlertsList. Selection is a list
 * of alert ids that date-mode rows read when they are drawn.
 */
package info.obvobex.startrackwebservices.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AlertsStickyListAdapter extends  BaseAdapter implements StickyListHeadersAdapter{

	/**
	 * Values of currentFilterMode; any other value makes getCount return 0 and getView return
	 * convertView unchanged.
	 */
	public static final int FILTER_DATE=0,FILTER_ASSET=1,FILTER_TYPE=2;
	private int currentFilterMode=FILTER_DATE;	
	/**
	 * Created on demand by getFilter; lastFilteredText can only become non-null once a search has
	 * run through it.
	 */
	ModelFilter filter;
	/**
	 * Lower-cased text of the latest search; a non-empty value makes setAlertsList rerun the
	 * search.
	 */
	private String lastFilteredText;
	/**
	 * Holds ids rather than Alert objects, so a row is shown as selected whenever its alert's id
	 * is listed, even after a new alert list arrives.
	 */
	private LinkedList<Long> selectedAlerts = new LinkedList<Long>();
	
	private final Context context;
	/**
	 * List currently shown; after a search it holds only the matches, while originalAlerts keeps
	 * the full list that searches run over.
	 */
	ArrayList<Alert> alerts;
	private ArrayList<Alert> originalAlerts;
	/**
	 * Alerts grouped by vehicle id; each group keeps the input order, so getFirst gives that
	 * vehicle's first alert in the list passed to setAlertsList.
	 */
	private LongSparseArray<LinkedList<Alert>> alertsByAssetHashMap;
	/**
	 * Distinct vehicle ids in display order; a position in asset mode indexes this list.
	 */
	private LinkedList<Long> sectionsByAsset;
	SparseArray<LinkedList<Alert>> alertsByTypeHashMap;
	/**
	 * Distinct alert types sorted by rule description; a position in type mode indexes this list.
	 */
	LinkedList<Integer> sectionsByType;
	private OnClickListener viewOnClickListener;
	/**
	 * When set, updateAlerts and setAllSelected keep only alerts whose vehicle id matches this
	 * asset's id.
	 */
	private AssetModel filteredByAsset;
	
	/**
	 * Both alerts and originalAlerts start as the very list passed in, with no copy made.
	 */
	public AlertsStickyListAdapter(Context context,ArrayList<Alert> values) {
		this.context=context;
		alerts=values;
		originalAlerts=values;
		setAlertsList(alerts);
	}
	
	/**
	 * The initial list is not narrowed to filteredByAsset here; only updateAlerts and
	 * setAllSelected apply it.
	 */
	public AlertsStickyListAdapter(Context context,ArrayList<Alert> values,AssetModel filteredByAsset) {
		this.context=context;
		alerts=values;
		originalAlerts=values;
		this.filteredByAsset=filteredByAsset;
		setAlertsList(alerts);
	}
	
	/**
	 * A null list is ignored and the previous groupings stay. Otherwise both groupings are rebuilt
	 * from scratch; this method notifies only when it reruns a search, so the callers in this
	 * class notify afterwards.
	 */
	public void setAlertsList(ArrayList<Alert>alertsArray){		
		if(alertsArray!=null){
			alerts=alertsArray;			
			//group by asset and order by asset name
			Log.d("ALERTSELECTOR","Hash");
			
			//create hashMap
			alertsByAssetHashMap=new LongSparseArray<LinkedList<Alert>>();
			sectionsByAsset=new LinkedList<Long>();
			// The first sight of a vehicle id appends it to sectionsByAsset, so before sorting the
			// sections follow first appearance; e.g. vehicles 7, 3, 7 give sections [7, 3], with
			// group 7 holding two alerts.
			for (Alert alert:alertsArray) {				
				Long assetId=alert.getVehicleId();
				if(alertsByAssetHashMap.indexOfKey(assetId)>=0){					
					LinkedList<Alert> assetAlerts = alertsByAssetHashMap.get(assetId);
					assetAlerts.add(alert);					
				}else{
					sectionsByAsset.add(assetId);
					LinkedList<Alert> assetAlertsList=new LinkedList<Alert>();
					assetAlertsList.add(alert);					
					alertsByAssetHashMap.put(assetId, assetAlertsList);
				}
			}
			Log.d("ALERTSELECTOR","Sorting");
			// Sections are ordered by asset description from the app's fast-update models. Assets
			// without a model come before them, ordered by id.
			final StartrackApp app=(StartrackApp)context.getApplicationContext();
			//sort
			Collections.sort(sectionsByAsset,new Comparator<Long>() {
				@Override
				public int compare(Long lhs, Long rhs) {
					//get asset names
					String lhsName=null;
					String rhsName=null;
					for (AssetModel asset : app.getFastUpdateItemModelsArray()) {
						if(asset.getId()==lhs){
							lhsName=asset.getDescription();
						}
						if(asset.getId()==rhs){
							rhsName=asset.getDescription();
						}
						if(lhsName!=null && rhsName!=null){
							break;
						}
					}
					if(lhsName!=null && rhsName!=null){
						return lhsName.compareTo(rhsName);
					}				
					else if(lhsName!=null || rhsName!=null){
						return lhsName==null ? -1 : 1;
					}
					else{
						return lhs.compareTo(rhs);
					}
				}				
			});	
			
			//hashMap by alert type
			alertsByTypeHashMap= new SparseArray<LinkedList<Alert>>();
			sectionsByType=new LinkedList<Integer>();
			for (Alert alert:alertsArray) {				
				int ruleId = alert.getType();
				if(alertsByTypeHashMap.indexOfKey(ruleId)>=0){					
					LinkedList<Alert> typeAlerts = alertsByTypeHashMap.get(ruleId);
					typeAlerts.add(alert);					
				}else{
					sectionsByType.add(ruleId);
					LinkedList<Alert> typeAlertsList=new LinkedList<Alert>();
					typeAlertsList.add(alert);										
					alertsByTypeHashMap.put(ruleId, typeAlertsList);
				}
			}
			//sort by rule description
			Collections.sort(sectionsByType,new Comparator<Integer>() {				
				@Override
				public int compare(Integer lhs, Integer rhs) {
					//get text values
					SparseArray<String> rules = app.getPreferences().getRules();

					String lhsName = rules.get(lhs,"");
					String rhsName = rules.get(rhs,"");
					return lhsName.compareTo(rhsName);
				}				
			});	
			
			
			Log.d("ALERTSELECTOR","Notify ");
			// With an active search, rerun it over originalAlerts; Filter.filter works
			// asynchronously, and its publishResults calls back into this method with the matches,
			// so the list is invalidated before the filtered results arrive.
			if(lastFilteredText!=null && !lastFilteredText.equals("")){				
				filter.filter(lastFilteredText);
				notifyDataSetInvalidated();
			}
			
		}
	}
	
	@Override
	public int getCount() {
		switch (currentFilterMode) {
			case FILTER_DATE:{
					return alerts.size();
				}
			case FILTER_ASSET:{
				return sectionsByAsset.size();
			}
			case FILTER_TYPE:{
				return sectionsByType.size();
			}
			default:
				return 0;
		}
	}	
	
	@Override
	public Object getItem(int position) {
		switch (currentFilterMode) {
		case FILTER_DATE:{
			return alerts.get(position);
		}			
		case FILTER_ASSET:{
			Long assetId = sectionsByAsset.get(position);
			Alert firstAlert = alertsByAssetHashMap.get(assetId).getFirst();			
			return firstAlert;
		}
		case FILTER_TYPE:{
			int ruleId = sectionsByType.get(position);
			Alert firstAlert = alertsByTypeHashMap.get(ruleId).getFirst();			
			return firstAlert;
		}
		default:
			return null;
		}		
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow an alert when the list changes.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(currentFilterMode==FILTER_DATE){
			if(convertView==null || convertView.getId()!=R.id.alertByDateItem){  
				final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        
				convertView=inflater.inflate(R.layout.alert_item_v3,parent, false);
			}
			// The row layout's delete controls are hidden on every bind.
			convertView.findViewById(R.id.alertDeleteLayout).setVisibility(View.GONE);   
			convertView.findViewById(R.id.btnDeleteAlert).setVisibility(View.GONE);   				
			TextView hour = (TextView)convertView.findViewById(R.id.txtAlertHour);
			TextView text = (TextView)convertView.findViewById(R.id.txtAlertMessage);			
			final Alert alert= alerts.get(position);


			// The indicator is set in both cases because a recycled row may still show the
			// previous alert's state.
			if(selectedAlerts.contains(alert.getId())){
				convertView.findViewById(R.id.alertSelected).setVisibility(View.VISIBLE);   
			}
			else{
				convertView.findViewById(R.id.alertSelected).setVisibility(View.GONE);  
			}			
			String hours = context.getString(R.string.hours_abbreviated);				
			final String hourStr=DateTool.prettyTimeOfDay(alert.getDateEpoc())+" "+hours;			
			hour.setText(hourStr);		
			text.setText(alert.getMessage());
			text.setClickable(false);
			// Only the selection indicator gets the listener; the message text is made
			// non-clickable.
			if(viewOnClickListener!=null){
				convertView.findViewById(R.id.alertSelected).setOnClickListener(viewOnClickListener);
			}							
			
		}
		else if (currentFilterMode==FILTER_ASSET){
			//one row per asset, showing its first alert
			final StartrackApp app= (StartrackApp) context.getApplicationContext();
			if(convertView==null || convertView.getId()!=R.id.alertByAssetItem){
				final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        
				convertView=inflater.inflate(R.layout.alert_item_v3_asset,parent, false);
			}
			// The position indexes the sorted sections, not alerts.
			final Long vehicleID=sectionsByAsset.get(position);
			Log.d("ALERTSELECTOR","Filtering item by asset "+vehicleID);
			
			AssetModel asset=null;
			// Linear search of the fast-update models; a vehicle with no model is labelled with
			// the system-alerts string.
			for (AssetModel assetModel : app.getFastUpdateItemModelsArray()) {
				if(assetModel.getId()==vehicleID){
					asset = assetModel;
					break;
				}
			}			
			
			TextView assetName = (TextView)convertView.findViewById(R.id.txtAssetName);			
			
			if(asset==null){
				Log.d("ALERTSELECTOR","Returning null "+vehicleID);
				assetName.setText(context.getString(R.string.system_alerts));			
			}
			else{
				assetName.setText(asset.getDescription());
			}									
					
			LinkedList<Alert> assetAlerts = alertsByAssetHashMap.get(vehicleID);			
			Alert alert=assetAlerts.getFirst();		
			
			TextView hour = (TextView)convertView.findViewById(R.id.txtAlertDate);
			TextView text = (TextView)convertView.findViewById(R.id.txtAlertMessage);	
			TextView counter = (TextView)convertView.findViewById(R.id.txtAlertsCounter);			
			Button showMoreAlerts = (Button)convertView.findViewById(R.id.btnShowMoreAlerts);
			View alertsShortDivider = convertView.findViewById(R.id.divider2);
			
			hour.setText(DateTool.prettyShortestDate(alert.getDateEpoc(),app));			
			text.setText(alert.getMessage());			
			counter.setText(String.valueOf(assetAlerts.size()));
			
			// A group of two or more shows its count and the show-more button instead of the date;
			// e.g. three alerts show "3" and hide the date. Both branches set every view's
			// visibility because rows are recycled.
			if(assetAlerts.size()>1){
				hour.setVisibility(View.GONE);
				counter.setVisibility(View.VISIBLE);
				showMoreAlerts.setVisibility(View.VISIBLE);
				alertsShortDivider.setVisibility(View.VISIBLE);
			}
			else{
				hour.setVisibility(View.VISIBLE);
				counter.setVisibility(View.GONE);
				showMoreAlerts.setVisibility(View.GONE);
				alertsShortDivider.setVisibility(View.GONE);		
			}	
			if(viewOnClickListener!=null){								
				text.setOnClickListener(viewOnClickListener);	
				showMoreAlerts.setOnClickListener(viewOnClickListener);
			}	
		}
		else if (currentFilterMode==FILTER_TYPE){
			//one row per alert type, showing its first alert
			final StartrackApp app= (StartrackApp) context.getApplicationContext();
			// Type rows reuse the asset row layout, so the same root id check applies.
			if(convertView==null || convertView.getId()!=R.id.alertByAssetItem){
				final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        
				convertView=inflater.inflate(R.layout.alert_item_v3_asset,parent, false);
			}
			final int ruleId=sectionsByType.get(position);
			SparseArray<String> rules = app.getPreferences().getRules();
			// A type missing from the preferences' rules falls back to the system-alerts label.
			final String ruleDescription = rules.get(ruleId,context.getString(R.string.system_alerts));
			
			TextView assetName = (TextView)convertView.findViewById(R.id.txtAssetName);			
			assetName.setText(ruleDescription);		
							
			LinkedList<Alert> sectionAlerts = alertsByTypeHashMap.get(ruleId);			
			Alert alert=sectionAlerts.getFirst();		
			
			TextView hour = (TextView)convertView.findViewById(R.id.txtAlertDate);
			TextView text = (TextView)convertView.findViewById(R.id.txtAlertMessage);	
			TextView counter = (TextView)convertView.findViewById(R.id.txtAlertsCounter);			
			Button showMoreAlerts = (Button)convertView.findViewById(R.id.btnShowMoreAlerts);
			View alertsShortDivider = convertView.findViewById(R.id.divider2);
			
			hour.setText(DateTool.prettyShortestDate(alert.getDateEpoc(),app));			
			text.setText(alert.getMessage());			
			counter.setText(String.valueOf(sectionAlerts.size()));
			
			// Same count-or-date rule as the asset rows.
			if(sectionAlerts.size()>1){
				hour.setVisibility(View.GONE);
				counter.setVisibility(View.VISIBLE);
				showMoreAlerts.setVisibility(View.VISIBLE);
				alertsShortDivider.setVisibility(View.VISIBLE);
			}
			else{
				hour.setVisibility(View.VISIBLE);
				counter.setVisibility(View.GONE);
				showMoreAlerts.setVisibility(View.GONE);
				alertsShortDivider.setVisibility(View.GONE);		
			}	
			if(viewOnClickListener!=null){								
				text.setOnClickListener(viewOnClickListener);	
				showMoreAlerts.setOnClickListener(viewOnClickListener);
			}	
		}
		
		return convertView;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Date mode titles each header from the day of the alert at this position; the grouped
		// modes inflate a header but set no text on it.
		if(currentFilterMode==FILTER_DATE){
			if(convertView==null || convertView.getId()!=R.id.alertsByDateHeader){  
				final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.alert_header_v3_faded,parent, false);
			}			
			Alert alert = (Alert) getItem(position);		
            Calendar cal = Calendar.getInstance();
            cal.setTime(alert.getDateEpoc());            
            String headerTitle = DateTool.dayFromNowString(cal.getTime(), context);
            TextView headerTitleText = (TextView) convertView.findViewById(R.id.txtSectionTitle);
            headerTitleText.setText(headerTitle);
		}
		else if (currentFilterMode==FILTER_ASSET || currentFilterMode==FILTER_TYPE){
			if(convertView==null || convertView.getId()!=R.id.alertsByAssetHeader){  
				final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.alert_header_v3_asset,parent, false);
			}			
		}        
        return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows with equal ids share a header. In date mode the id is midnight of the alert's day
		// in the default time zone; e.g. alerts at 09:10 and 14:35 on the same day both give that
		// day's 00:00:00.000 in milliseconds.
		if(currentFilterMode==FILTER_DATE){
			Alert alert = (Alert) getItem(position);		
			Calendar cal = Calendar.getInstance();
			cal.setTime(alert.getDateEpoc());					
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();
		}else if (currentFilterMode==FILTER_ASSET || currentFilterMode==FILTER_TYPE){
			//no need to make the headers different, we want them all sticky.
			return 0;
		}
		else{
			return 0;
		}
	}
	
	public void setViewOnClickListener(OnClickListener listener) {
		this.viewOnClickListener=listener;		
	}
	
	public void addSelectedAlert(Alert alert){
		this.selectedAlerts.add(alert.getId());
	}

	public void removeFromSelectedAlerts(Alert alert){
		this.selectedAlerts.remove(alert.getId());
	}

	public void clearSelectedAlerts(){
		this.selectedAlerts.clear();
	}

	/**
	 * Returns the adapter's own list, not a copy, so a caller's changes alter which rows show as
	 * selected.
	 */
	public LinkedList<Long> getSelectedAlerts(){
		return this.selectedAlerts;
	}
	
	public int getOrganizer(){
		return currentFilterMode;
	}
	
	/**
	 * A mode switch rebuilds the groupings from the current alerts, which also reapplies any
	 * active search, and then redraws.
	 */
	public void changeOrganizer(int newMode){
		if(newMode!=currentFilterMode){
			this.currentFilterMode=newMode;
			setAlertsList(alerts);			
			notifyDataSetChanged();
		}
	}

	/**
	 * Selects every alert in alerts, which after a search means only the matches; with
	 * filteredByAsset, only that asset's alerts are selected.
	 */
	public void setAllSelected() {
		selectedAlerts.clear();
		if(filteredByAsset==null){
			for (Alert alert : alerts) {
				selectedAlerts.add(alert.getId());
			}
		}else{
			for (Alert alert : alerts) {
				if(alert.getVehicleId()==filteredByAsset.getId()){
					selectedAlerts.add(alert.getId());
				}
			}
		}
		notifyDataSetChanged();
	}

	public void setAllUnselected() {
		selectedAlerts.clear();
		notifyDataSetChanged();
	}
	
	public ArrayList<Alert> getAlerts(){
		return this.alerts;
	}

	public Filter getFilter() {        
        if (filter == null){
            filter = new ModelFilter();
        }
        return filter;
	}
	
	/**
	 * Replaces the full list that searches run over. With filteredByAsset, only that vehicle's
	 * alerts are kept in a new ArrayList; e.g. alerts for vehicles 5, 9, 5 with asset 5 keep two
	 * alerts.
	 */
	public void updateAlerts(ArrayList<Alert> alertsArryList){
		if(filteredByAsset==null){
			originalAlerts=alertsArryList;
			setAlertsList(alertsArryList);
			notifyDataSetChanged();			
		}
		else{			
			LinkedList<Alert> alertsArrList=new LinkedList<Alert>();
			for (Alert alert : alertsArryList) {
				if(alert.getVehicleId()==filteredByAsset.getId()){
					alertsArrList.add(alert);
				}
			}
			ArrayList<Alert> newAlertList = new ArrayList<Alert>(alertsArrList.size());
			newAlertList.addAll(alertsArrList);			
			originalAlerts=newAlertList;
			setAlertsList(newAlertList);
			notifyDataSetChanged();
		}
	}
	
	
	public LinkedList<Integer> getSectionsByTypeList() {
		return sectionsByType;
	}

	/**
	 * Case-insensitive substring search on alert messages; every mode filters the same way, and
	 * the mode only decides how setAlertsList later groups the matches.
	 */
	private class ModelFilter extends Filter {
		 
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	
        	// The search runs over the list last given to the constructor or updateAlerts, not over the adapter's
        	// already filtered list. This means a new search can widen the results again.
        	ArrayList<Alert> mOriginalValues = originalAlerts;
        	
            // Lower-cased with the default locale, the same locale used for the messages, so
            // "Speed" matches a message "Over SPEED limit".
            constraint = constraint.toString().toLowerCase(Locale.getDefault());    
            // Stored so that setAlertsList can reapply it; an empty string here counts as no
            // search there.
            lastFilteredText=constraint.toString();
            
            FilterResults results = new FilterResults();
            if(constraint.toString().length() > 0){
                synchronized (AlertsStickyListAdapter.this) {                
               	 ArrayList<Alert> filteredItems = new ArrayList<Alert>();
               	 Locale l = Locale.getDefault();	               
               	switch (currentFilterMode) {
					case FILTER_DATE:
					case FILTER_ASSET:
					case FILTER_TYPE: {
						 for(int i = 0, count = mOriginalValues.size(); i < count; i++){
							 Alert item= mOriginalValues.get(i);
							 // Alerts without a message never match.
							 if(item.getMessage() != null && item.getMessage().toLowerCase(l).contains(constraint))                        		 
								 filteredItems.add(item);
						 }    
						 break;
					}
					
					default:
						break;
				}
               	 
                 results.count = filteredItems.size();
                 results.values = filteredItems;     	                                 	
                }
            } else {
                // An empty search restores the whole of originalAlerts.
                synchronized(this) {
                	results.values = mOriginalValues;               
                	results.count = mOriginalValues.size();
                }
            }
            return results;
        }
 
        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	// The results are already filtered: setAlertsList must not start the filter again.
        	String text = lastFilteredText;
        	lastFilteredText = null;
        	setAlertsList((ArrayList<Alert>) results.values);
        	// Restored so that the next setAlertsList, from new data or a mode change, reapplies
        	// this search.
        	lastFilteredText = text;
        	notifyDataSetChanged();        	
        }
	}

}
