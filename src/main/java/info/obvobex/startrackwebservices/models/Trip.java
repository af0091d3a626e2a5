/*
 * Builds a trip from a server reply of trip points. Each point is kept both in a list, in reply
 * order, and in a map keyed by point id for direct lookup. getTrip checks the success flag and the
 * data array, reads each element's fields and passes them to addNewTripPoint, which fills both
 * collections.
 */
package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip {
    private ArrayList<TripPoint> tripPoints;
    /**
     * Keyed by trip point id. A repeated id replaces the map entry while the list keeps both
     * points, so the two collections can differ in size.
     */
    private HashMap<Long, TripPoint> tripPointsHashMap;

    public Trip() {
        tripPoints = new ArrayList<>();
        tripPointsHashMap = new HashMap<>();
    }

    /**
     * Returns null unless success is true and data is present. Keys y, x, id, p, d, r, s and h are
     * required: the first missing one throws and ends the loop, and the trip is returned with the
     * points already added. nae and sd are optional and stay null when absent or JSON null.
     */
    public static Trip getTrip(JSONObject jsonObjectTripPoints) {
        Trip trip = null;
        JSONObject jsonTripPoint;
        int lengthTripPoints;
        JSONArray jsonArrayTripPoints;
        double latitude, longitude, alpha;
        Long stopDetection;
        Integer numberOfAlerts;

        try {
            if (jsonObjectTripPoints != null) {
                if (!jsonObjectTripPoints.isNull("success") && jsonObjectTripPoints.getBoolean("success")) {
                    if (!jsonObjectTripPoints.isNull("data")) {
                        trip = new Trip();
                        jsonArrayTripPoints = jsonObjectTripPoints.getJSONArray("data");

                        lengthTripPoints = jsonArrayTripPoints.length();
                        for (int i = 0; i < lengthTripPoints; i++) {
                            jsonTripPoint = jsonArrayTripPoints.getJSONObject(i);

                            latitude = jsonTripPoint.getDouble("y");
                            longitude = jsonTripPoint.getDouble("x");
                            long id = jsonTripPoint.getLong("id");
                            String place = jsonTripPoint.getString("p");
                            // The date comes in seconds; appending "000" turns it into milliseconds
                            Date date = new Date(Long.parseLong(jsonTripPoint.getString("d") + "000"));
                            int reason = jsonTripPoint.getInt("r");
                            double speed = jsonTripPoint.getDouble("s");
                            // The heading is read with getInt, so a value like 90.7 becomes 90
                            // before widening to the double 90.0.
                            alpha = jsonTripPoint.getInt("h");
                            // Reset for each element so a previous point's optional values never
                            // carry over.
                            numberOfAlerts = null;
                            stopDetection = null;

                            if (!jsonTripPoint.isNull("nae")) {
                                numberOfAlerts = jsonTripPoint.getInt("nae");
                            }

                            if (!jsonTripPoint.isNull("sd")) {
                                stopDetection = jsonTripPoint.getLong("sd");
                            }

                            trip.addNewTripPoint(id, latitude, longitude, place,
                                    date, reason, speed, alpha, stopDetection, numberOfAlerts);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trip;
    }

    public ArrayList<TripPoint> getTripPoints() {
        return tripPoints;
    }

    public HashMap<Long, TripPoint> getTripPointsHashMap() {
        return tripPointsHashMap;
    }

    /**
     * Adds the point to both the map and the list; it returns the list's add result, which for
     * ArrayList is true.
     */
    public boolean addNewTripPoint(long id, double latitud, double longitud,
                                   String place, Date date, int reason,
                                   double speed, double alpha, Long stopDetection, Integer numberOfAlerts) {

        TripPoint tp = new TripPoint(id, latitud, longitud, place, date,
                reason, speed, alpha, stopDetection, numberOfAlerts);

        tripPointsHashMap.put(id, tp);

        return tripPoints.add(tp);
    }
}
