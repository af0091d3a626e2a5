/*
 * Holds one alert decoded from a server JSON object and can be passed between Android components
 * as a Parcelable. getAlertList unwraps a response envelope with success, md5sum and data fields.
 * It compares md5sum with the checksum stored on the application object so that a repeated payload
 * is skipped, then turns each element of data into an Alert through getAlert. The short string
 * constants are the JSON keys that getAlert reads. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package info.obvobex.startrackwebservices.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import info.obvobex.startrackwebservices.app.StartrackApp;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert implements Parcelable {

	public static final String MESSAGE = "m";
	public static final String RULE_OWNER = "ro";
	public static final String RULE_TYPE = "rid";
	public static final String RULE_OWNER_ID = "roi";
	public static final String TRIP_ID = "tid";
	public static final String POINT_ID = "pid";
	public static final String EVENT_ID = "eid";
	public static final String ID = "id";
	public static final String DATE = "cd";
	public static final String CLAIMED_BY = "cb";
	public static final String VEHICLE_ID = "vid";

	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
		public Alert createFromParcel(Parcel in) {
			return new Alert(in);
		}

		public Alert[] newArray(int size) {
			return new Alert[size];
		}
	};
	private String message;
	private String ruleOwner;
	private long ruleOwnerId;
	private long tripId;
	private long pointId;
	private long eventId;
	private long id;
	private Date dateEpoc;
	/**
	 * Stays false unless a claimed-by value is present in the JSON and differs from -1.
	 */
	private boolean climedBy = false;
	private long vehicleId;
	private int type;

	public Alert() {

	}

	/**
	 * The read order must match writeToParcel field for field. The date comes last, as epoch
	 * milliseconds after a byte of 1; a byte of 0 means the date is absent and stays null.
	 */
	public Alert(Parcel in) {
		message = in.readString();
		ruleOwner = in.readString();
		climedBy = (in.readByte() == 1);
		ruleOwnerId = in.readLong();
		tripId = in.readLong();
		pointId = in.readLong();
		eventId = in.readLong();
		id = in.readLong();
		vehicleId = in.readLong();
		type = in.readInt();
		// A presence byte of 0 leaves dateEpoc null and reads no further long.
		if (in.readByte() == 1) {
			dateEpoc = new Date();
			dateEpoc.setTime(in.readLong());
		}
	}

	/**
	 * Reads each key on its own. A missing or null key leaves that field at its default, and a
	 * value of the wrong type is logged and skipped. One bad field therefore never drops the
	 * alert, and the method never returns null.
	 */
	public static Alert getAlert(JSONObject jsonAlert) {
		Alert alert = new Alert();
		try {
			alert.setId(jsonAlert.getLong(ID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!jsonAlert.isNull(DATE)) {
			try {
				// The server sends seconds since the epoch, and multiplying by 1000 gives the
				// milliseconds that Date expects; for example, 90 becomes 90000.
				alert.setDateEpoc(new Date(jsonAlert.getLong(DATE) * 1000));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(EVENT_ID)) {
			try {
				alert.setEventId(jsonAlert.getLong(EVENT_ID));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(MESSAGE)) {
			try {
				alert.setMessage(jsonAlert.getString(MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(POINT_ID)) {
			try {
				alert.setPointId(jsonAlert.getLong(POINT_ID));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(TRIP_ID)) {
			try {
				alert.setTripId(jsonAlert.getLong(TRIP_ID));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(RULE_OWNER)) {
			try {
				alert.setRuleOwner(jsonAlert.getString(RULE_OWNER));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(RULE_OWNER_ID)) {
			try {
				alert.setRuleOwnerId(jsonAlert.getLong(RULE_OWNER_ID));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(CLAIMED_BY)) {
			try {
				// Any value other than -1 counts as claimed, so a value of 0 also marks the alert
				// as claimed.
				alert.setClimedBy(jsonAlert.getLong(CLAIMED_BY) != -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(VEHICLE_ID)) {
			try {
				alert.setVehicleId(jsonAlert.getLong(VEHICLE_ID));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!jsonAlert.isNull(RULE_TYPE)) {
			try {
				alert.setType(jsonAlert.getInt(RULE_TYPE));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return alert;
	}

	/**
	 * Returns null in any of these cases: jsonData is null, success is missing or false, data is
	 * absent, or the md5sum equals the stored one. Otherwise it returns a list, which may be
	 * empty. Elements of data that are not JSON objects are logged and skipped.
	 */
	public static ArrayList<Alert> getAlertList(Context context, JSONObject jsonData, boolean ignoreMD5SUM) {
		ArrayList<Alert> alerts = null;
		if (jsonData != null) {
			try {
				if (!jsonData.isNull("success")) {
					if (jsonData.getBoolean("success")) {
						// Passing ignoreMD5SUM as true forces a full parse and leaves the stored
						// checksum untouched.
						if (!ignoreMD5SUM && !jsonData.isNull("md5sum")) {
							String newMD5Sum = jsonData.getString("md5sum");
							StartrackApp app = (StartrackApp) context.getApplicationContext();
							String currentMD5SUm = app.getCurrentMD5SUM();
							// A checksum equal to the stored one stops parsing and returns null. A
							// new checksum, or the first one seen, is stored on the application
							// before the data is parsed.
							if (currentMD5SUm != null && currentMD5SUm.equals(newMD5Sum)) {
								Log.d("ALERTSERROR", "currentMD5Sum: " + currentMD5SUm);
								return null;
							} else {
								app.setCurrentMD5SUM(newMD5Sum);
							}
						}
						if (!jsonData.isNull("data")) {
							// The list is created before data is fetched, so if data is not an
							// array the caught exception leads to an empty list rather than null.
							alerts = new ArrayList<Alert>();
							JSONArray jsonAlerts = jsonData.getJSONArray("data");
							int length = jsonAlerts.length();
							for (int i = 0; i < length; i++) {
								try {
									Alert a = Alert.getAlert(jsonAlerts.getJSONObject(i));
									if (a != null) {
										alerts.add(a);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return alerts;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRuleOwner() {
		return ruleOwner;
	}

	public void setRuleOwner(String ruleOwner) {
		this.ruleOwner = ruleOwner;
	}

	public long getRuleOwnerId() {
		return ruleOwnerId;
	}

	public void setRuleOwnerId(long ruleOwnerId) {
		this.ruleOwnerId = ruleOwnerId;
	}

	public long getTripId() {
		return tripId;
	}

	public void setTripId(long tripId) {
		this.tripId = tripId;
	}

	public long getPointId() {
		return pointId;
	}

	public void setPointId(long pointId) {
		this.pointId = pointId;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDateEpoc() {
		return dateEpoc;
	}

	public void setDateEpoc(Date dateEpoc) {
		this.dateEpoc = dateEpoc;
	}

	public boolean isClimedBy() {
		return climedBy;
	}

	public void setClimedBy(boolean climedBy) {
		this.climedBy = climedBy;
	}

	/**
	 * Shows only the id, for example "Id: 42".
	 */
	public String toString() {
		return "Id: " + this.id;
	}

	public long getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(long vehicleId) {
		this.vehicleId = vehicleId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(this.message);
		dest.writeString(this.ruleOwner);
		// The boolean is written as a byte because the Parcel constructor reads a byte back; 1
		// means claimed.
		dest.writeByte((byte) (this.climedBy ? 1 : 0));
		dest.writeLong(this.ruleOwnerId);
		dest.writeLong(this.tripId);
		dest.writeLong(this.pointId);
		dest.writeLong(this.eventId);
		dest.writeLong(this.id);
		dest.writeLong(this.vehicleId);
		dest.writeInt(this.type);
		// The presence flag tells the reader whether a long follows. With a null date, nothing
		// more is written.
		dest.writeByte((byte) (this.dateEpoc != null ? 1 : 0));
		if (this.dateEpoc != null) {
			dest.writeLong(this.dateEpoc.getTime());
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * A checked exception whose message names the repeated md5sum. getAlertList itself signals a
	 * repeat by returning null instead.
	 */
	public static class SameMd5SumException extends Exception {

		public SameMd5SumException(String md5sum) {
			super("md5sum: " + md5sum + " is the same as previously downloaded.");
		}

	}
}
