/*
 * Parses vehicle status entries, each an id and a name, from JSON and maps a numeric state ID to a
 * drawable resource. getVehicleStatuses walks a JSONArray and hands each object to
 * getVehicleStatus. getVehicleStatus puts -1 or "N/A" in place of missing or unreadable fields, so
 * one bad field never drops its entry.
 */
package info.obvobex.startrackwebservices.models;

import info.obvobex.startrackwebservices.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleStatus {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads keys "id" and "n"; a key that is absent, JSON null or not readable as the needed type
	 * gives -1 or "N/A", so {"n":"Active"} yields id -1 and name "Active".
	 */
	public static VehicleStatus getVehicleStatus(JSONObject json) {
		VehicleStatus vehicleStatus = new VehicleStatus();
		if(!json.isNull("id")) {
			try {
				vehicleStatus.setId(json.getLong("id"));
			} catch (JSONException ex) {
				vehicleStatus.setId(-1);
				ex.printStackTrace();
			}
		} else {
			vehicleStatus.setId(-1);
		}

		if(!json.isNull("n")) {
			try {
				vehicleStatus.setName(json.getString("n"));
			} catch (JSONException ex) {
				vehicleStatus.setName("N/A");
				ex.printStackTrace();
			}
		} else {
			vehicleStatus.setName("N/A");
		}

		return vehicleStatus;
	}

	public static ArrayList<VehicleStatus> getVehicleStatuses(JSONArray json) {
		ArrayList<VehicleStatus> vehicleStatuses = new ArrayList<VehicleStatus>(json.length());
		for(int i = 0; i < json.length(); i++) {
			JSONObject vehicleStatusJSON = null;
			try {
				vehicleStatusJSON = json.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				// An element that is not a JSON object is logged and skipped, so the returned list
				// can be shorter than json.length().
				continue;
			}
			VehicleStatus vehicleStatus = getVehicleStatus(vehicleStatusJSON);
			vehicleStatuses.add(vehicleStatus);
		}
		return vehicleStatuses;
	}

	/**
	 * State IDs 0 to 4 map to drawables; any other ID returns 0.
	 */
	public static int getVehicleStatusDrawable(int stateID) {
		int drawableID = 0;

		switch (stateID) {
			case 0:
				drawableID = R.drawable.state_normal;
				break;
			case 1:
				drawableID = R.drawable.state_maintenance;
				break;
			case 2:
				drawableID = R.drawable.state_out_of_service;
				break;
			case 3:
				drawableID = R.drawable.state_in_repair;
				break;
			case 4:
				drawableID = R.drawable.state_occasional;
				break;
		}
		return drawableID;
	}
}
