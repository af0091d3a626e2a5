/*
 * Summarises one trip, with ids, start and end places and times, distance, duration, fuel use and
 * view state. It is parsed from a server reply and passed between Android components as a
 * Parcelable. getTripInformation reads a single data object and getTripsList a data array; both
 * hand each object to getTripInfo. writeToParcel and readFromParcel share a fixed field order that
 * CREATOR relies on. tripSequence, selectedPoint and alertPointId travel through the Parcel but
 * are never read from JSON.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripInformation implements Parcelable {
    public static final String TRIP_INFORMATION = "trip_information";
    public static final String TRIP_SEQUENCE = "tsequence";
    /**
     * Values for selectedPoint, with NO_POINT as the default.
     */
    public static final int START_POINT = 2;
    public static final int END_POINT = 1;
    public static final int NO_POINT = 0;
    private long tripId;
    private double distance;
    private long duration;
    private String startPoint;
    private String endPoint;
    private long startPointDate;
    private long endPointDate;
    private long vehicleId;
    private long tripSequence;
    private long driverId;

    /**
     * Boxed so that having no alert point can be told apart from id 0; the Parcel carries the null
     * through writeValue.
     */
    private Long alertPointId = null;

    private int selectedPoint = NO_POINT;

    /**
     * A value of -1 means no fc value was received, because getTripInfo overwrites it only when
     * that key is present.
     */
    private double fuelConsumption = -1;

    public TripInformation() {
    }

    /**
     * Only CREATOR calls this; the field order is kept in readFromParcel.
     */
    private TripInformation(Parcel p) {
        readFromParcel(p);
    }

    /**
     * Returns null unless the reply is non-null, success is true and data is present. data must be
     * an object; otherwise the JSONException is logged and null is returned.
     */
    public static TripInformation getTripInformation(JSONObject jsonObjectTripInfo) {
        TripInformation tripInformation = null;

        try {
            if (jsonObjectTripInfo != null) {
                if (!jsonObjectTripInfo.isNull("success") && jsonObjectTripInfo.getBoolean("success")) {
                    if (!jsonObjectTripInfo.isNull("data")) {
                        JSONObject data = jsonObjectTripInfo.getJSONObject("data");
                        tripInformation = getTripInfo(data);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tripInformation;
    }

    /**
     * Applies the same checks as getTripInformation, but data must be an array. An element that is
     * not an object ends the loop, and the list parsed so far is returned; an empty array gives an
     * empty list.
     */
    public static ArrayList<TripInformation> getTripsList(JSONObject jsonObjectTripInfo) {
        ArrayList<TripInformation> tripInformationList = null;
        JSONArray jsonArray;
        int length;
        JSONObject jsonTripInfo;
        TripInformation tripInformation;

        try {
            if (jsonObjectTripInfo != null) {
                if (!jsonObjectTripInfo.isNull("success") && jsonObjectTripInfo.getBoolean("success")) {
                    if (!jsonObjectTripInfo.isNull("data")) {
                        jsonArray = jsonObjectTripInfo.getJSONArray("data");
                        tripInformationList = new ArrayList<>();
                        length = jsonArray.length();

                        for (int i = 0; i < length; i++) {
                            jsonTripInfo = jsonArray.getJSONObject(i);
                            tripInformation = getTripInfo(jsonTripInfo);

                            tripInformationList.add(tripInformation);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tripInformationList;
    }

    /**
     * Every key is read on its own, so a bad value loses only that field. Missing keys leave 0 or
     * null, except driverId, which becomes -1 when did is absent or JSON null; a present but
     * unreadable did leaves it at 0.
     */
    private static TripInformation getTripInfo(JSONObject data) {
        TripInformation tripInformation = new TripInformation();

        if (!data.isNull("id")) {
            try {
                tripInformation.setTripId(data.getLong("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("vid")) {
            try {
                tripInformation.setVehicleId(data.getLong("vid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("did")) {
            try {
                tripInformation.setDriverId(data.getLong("did"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            tripInformation.setDriverId(-1);
        }

        if (!data.isNull("sd")) {
            try {
                tripInformation.setStartPointDate(data.getLong("sd"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("sp")) {
            try {
                tripInformation.setStartPoint(data.getString("sp"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("ed")) {
            try {
                tripInformation.setEndPointDate(data.getLong("ed"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("ep")) {
            try {
                tripInformation.setEndPoint(data.getString("ep"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("d")) {
            try {
                tripInformation.setDistance(data.getDouble("d"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!data.isNull("du")) {
            try {
                tripInformation.setDuration(data.getLong("du"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // "XSASP" marks an end point equal to the start point
        if ("XSASP".equals(tripInformation.getEndPoint())) {
            // Runs after both sp and ep are read, so the copy sees the final start place; with no
            // sp the end point becomes null.
            tripInformation.setEndPoint(tripInformation.getStartPoint());
        }

        if (!data.isNull("fc")) {
            try {
                tripInformation.setFuelConsumption(data.getDouble("fc"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tripInformation;
    }

    /**
     * Takes a primitive, so once set, the id cannot be cleared back to null through this setter.
     */
    public void setAlertPointId(long alertPointId) {
        this.alertPointId = alertPointId;
    }

    public Long getAlertPointId() {
        return alertPointId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public long getStartPointDate() {
        return startPointDate;
    }

    public void setStartPointDate(long startPointDate) {
        this.startPointDate = startPointDate;
    }

    public long getEndPointDate() {
        return endPointDate;
    }

    public void setEndPointDate(long endPointDate) {
        this.endPointDate = endPointDate;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match readFromParcel field for field. alertPointId goes last through
     * writeValue, which records its type so that a null can be written and read back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(tripId);
        parcel.writeDouble(distance);
        parcel.writeLong(duration);
        parcel.writeLong(startPointDate);
        parcel.writeLong(endPointDate);
        parcel.writeString(startPoint);
        parcel.writeString(endPoint);
        parcel.writeLong(vehicleId);
        parcel.writeLong(tripSequence);
        parcel.writeInt(selectedPoint);
        parcel.writeLong(driverId);
        parcel.writeDouble(fuelConsumption);
        parcel.writeValue(alertPointId);
    }

    private void readFromParcel(Parcel p) {
        this.tripId = p.readLong();
        this.distance = p.readDouble();
        this.duration = p.readLong();
        this.startPointDate = p.readLong();
        this.endPointDate = p.readLong();
        this.startPoint = p.readString();
        this.endPoint = p.readString();
        this.vehicleId = p.readLong();
        this.tripSequence = p.readLong();
        this.selectedPoint = p.readInt();
        this.driverId = p.readLong();
        this.fuelConsumption = p.readDouble();
        // The cast yields null when null was written, restoring the no-alert state.
        this.alertPointId = (Long) p.readValue(Long.class.getClassLoader());
    }

    /**
     * Delegates to the private Parcel constructor, which reads through readFromParcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public TripInformation createFromParcel(Parcel parcel) {
            return new TripInformation(parcel);
        }

        @Override
        public TripInformation[] newArray(int i) {
            return new TripInformation[i];
        }
    };

    public long getTripSequence() {
        return tripSequence;
    }

    public void setTripSequence(long tripSequence) {
        this.tripSequence = tripSequence;
    }

    public int getSelectedPoint() {
        return selectedPoint;
    }

    /**
     * Expected to hold START_POINT, END_POINT or NO_POINT; the setter stores any int as given.
     */
    public void setSelectedPoint(int selectedPoint) {
        this.selectedPoint = selectedPoint;
    }

    public double getFuelConsumption() {
        return fuelConsumption;
    }

    public void setFuelConsumption(double fuelConsumption) {
        this.fuelConsumption = fuelConsumption;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }
}
