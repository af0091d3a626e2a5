/*
 * Holds one vehicle stop parsed from a server reply. getStopsList checks the success flag and the
 * data key, then builds each element with getStop. getStop reads every key independently, so one
 * bad value does not stop the rest. Keys that are present but unparsable get marker values, while
 * missing or JSON-null keys keep Java defaults.
 */
package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stop {
    private long id;
    private long vehicleID;
    private String vehicleName;
    private long timeStamp;
    private long duration;
    private String placeName;
    private long tripID;
    private long tripPointID;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(long vehicleID) {
        this.vehicleID = vehicleID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public long getTripID() {
        return tripID;
    }

    public void setTripID(long tripID) {
        this.tripID = tripID;
    }

    public long getTripPointID() {
        return tripPointID;
    }

    public void setTripPointID(long tripPointID) {
        this.tripPointID = tripPointID;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }


    /**
     * Returns null for a null reply, a missing or false success flag, or a missing data key;
     * otherwise it returns a list presized to the array length. If an element is not a JSON
     * object, the JSONException ends the loop and the stops parsed so far are returned.
     */
    public static ArrayList<Stop> getStopsList(JSONObject jsonObject) {
        ArrayList<Stop> stops = null;
        JSONArray jsonArray;
        int length;
        JSONObject jsonStop;

        try {
            if (jsonObject != null) {
                if (!jsonObject.isNull("success") && jsonObject.getBoolean("success")) {
                    if (!jsonObject.isNull("data")) {
                        jsonArray = jsonObject.getJSONArray("data");
                        length = jsonArray.length();

                        stops = new ArrayList<>(length);

                        for (int i = 0; i < length; i++) {
                            jsonStop = jsonArray.getJSONObject(i);
                            stops.add(getStop(jsonStop));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stops;
    }

    /**
     * Each field follows one pattern: an absent or JSON-null key keeps the default of 0 or null,
     * while a present but unreadable value is logged and replaced by a marker, -1 for ids and 0
     * for time values. For example, {"id":"x"} yields id -1, but {} yields id 0. The vehicle name
     * has no marker and stays null.
     */
    private static Stop getStop(JSONObject data) {
        Stop stop = new Stop();

        if (!data.isNull("id")) {
            try {
                stop.setId(data.getLong("id"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setId(-1);
            }
        }

        if (!data.isNull("vd")) {
            try {
                stop.setVehicleName(data.getString("vd"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The vehicle id may come as "vid" or "vi"
        if (!data.isNull("vid") || !data.isNull("vi")) {
            // vid is tried first; when it is missing or cannot be read as a long, the
            // JSONException drops through to vi, and -1 is stored only if both fail. With only vi
            // present, getLong("vid") throws and vi is used.
            try {
                stop.setVehicleID(data.getLong("vid"));
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    stop.setVehicleID(data.getLong("vi"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    stop.setVehicleID(-1);
                }
            }
        }

        if (!data.isNull("s")) {
            try {
                stop.setTimeStamp(data.getLong("s"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setTimeStamp(0);
            }
        }

        if (!data.isNull("d")) {
            try {
                stop.setDuration(data.getLong("d"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setDuration(0);
            }
        }

        if (!data.isNull("p")) {
            try {
                stop.setPlaceName(data.getString("p"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setPlaceName(null);
            }
        }

        if (!data.isNull("spi")) {
            try {
                stop.setTripPointID(data.getLong("spi"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setTripPointID(-1);
            }
        }

        if (!data.isNull("sti")) {
            try {
                stop.setTripID(data.getLong("sti"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setTripID(-1);
            }
        }

        return stop;
    }
}
