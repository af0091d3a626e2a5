/*
 * Builds account preferences from one JSON response in getPreferences, reading each setting under
 * its own key and falling back to a default when it is missing or cannot be parsed. Custom events,
 * rules and drivers come from JSON objects whose keys are numbers in string form. Odometer IDs
 * come from an array of numeric strings.
 */
package info.obvobex.startrackwebservices.models;

import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Account preferences: default map zoom, map type, home location,
* fuel cost units, custom events, miles-odometer IDs, rules and drivers.
*/
public class Preferences {
    private SparseArray<String> customEvents;
    private LongSparseArray<String> driversList;
    private String fuelCost;
    private int zoomLevel;
    private double homeLatitude;
    private double homeLongitude;
    private int mapType;
    /**
     * Holds null in any slot whose string was not a number; see getPreferences.
     */
    private Long[] milesOdometerIDs;
    private SparseArray<String> rules;

    /**
     * Every collection starts empty rather than null, so getters return usable objects even when
     * the response lacks the matching keys.
     */
    public Preferences() {
        super();
        customEvents = new SparseArray<>();
        milesOdometerIDs = new Long[0];
        rules = new SparseArray<>();
        driversList = new LongSparseArray<>();
    }

    /**
     * response must not be null. mapType is always set to 0 whatever the response holds, and an
     * absent "fu" key leaves the fuel cost units null.
     */
    public static Preferences getPreferences(JSONObject response) {
        Preferences model = new Preferences();
        // A missing, null or unreadable "homeZoom" gives zoom level 13.
        if (!response.isNull("homeZoom")) {
                try {
                    model.setZoomLevel(response.getInt("homeZoom"));
                } catch (Exception e) {
                    model.setZoomLevel(13);
                }
       } else {
            model.setZoomLevel(13);
       }
        if (!response.isNull("homeLat")) {
            try {
                model.setHomeLatitude(response.getDouble("homeLat"));
            } catch (Exception e) {
                model.setHomeLatitude(0);
            }
        }
        if (!response.isNull("homeLon")) {
            try {
                model.setHomeLongitude(response.getDouble("homeLon"));
            } catch (Exception e) {
                model.setHomeLongitude(0);
            }
        }
        model.setMapType(0);
        if (!response.isNull("fu")) {
            try {
                model.setFuelCostUnits(response.getString("fu"));
            } catch (Exception e) {
                model.setFuelCostUnits("n/a");
            }
        }
        if (!response.isNull("evn")) {
            try {
                JSONObject evnJSONObject = response.getJSONObject("evn");
                // names() lists the keys; each is parsed to an int and turned back into a string
                // for the lookup, so keys must be plain decimal numbers such as "15".
                // SparseArray.append falls back to put when keys arrive out of order.
                JSONArray numbers = evnJSONObject.names();
                for (int i = 0; i < evnJSONObject.length(); i++) {
                    int evNum = numbers.getInt(i);
                    String evName = evnJSONObject.getString(String.valueOf(evNum));
                    model.getCustomEvents().append(evNum, evName);
                    Log.d("EVN", "Event "+i+": "+evNum+" - "+evName);
                }
                Log.d("EVN", "Events: "+model.getCustomEvents().toString());
                Log.d("EVN", "Test(15): "+model.getCustomEventName(15));
            } catch (Exception e) {
                // Any failure while reading events discards every event already added and leaves
                // an empty map.
                model.customEvents = new SparseArray<>();
            }
        }
        model.milesOdometerIDs = new Long[0];
        if (!response.isNull("modo")) {
            try {
                JSONArray jsonArray = response.getJSONArray("modo");

                // The array is sized from the JSON length, and an entry that is not a number stays
                // null in its slot: ["12", "x"] gives {12, null}.
                model.milesOdometerIDs = new Long[jsonArray.length()];
                for (int i = 0; i< jsonArray.length(); i++) {
                    try {
                        model.milesOdometerIDs[i] = Long.parseLong(jsonArray.getString(i));
                        Log.d("PREFSMODO", "milesOdometerIDs["+i+"] : "+model.milesOdometerIDs[i]);
                        Log.d("MODO", "ID: "+jsonArray.getString(i));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Failures outside the per-entry number parse, such as "modo" not being an array,
                // leave an empty array.
                model.milesOdometerIDs = new Long[0];
            }
        }
        Log.d("PREFSMODO", "milesOdometerIDs[] : "+model.milesOdometerIDs.length);
        if (!response.isNull("rules")) {
            try {
                JSONObject rules = response.getJSONObject("rules");
                JSONArray numbers = rules.names();
                for (int i = 0; i < rules.length(); i++) {
                    int ruleNum = numbers.getInt(i);
                    String ruleDescription = rules.getString(String.valueOf(ruleNum));
                    model.getRules().append(ruleNum, ruleDescription);
                }
            } catch (Exception e) {
                // As with events, one bad rule discards all rules.
                model.rules = new SparseArray<>();
            }
        }
        if (!response.isNull("drvs")) {
            try {
                JSONObject drivers = response.getJSONObject("drvs");
                JSONArray numbers = drivers.names();
                String name;
                // Each driver entry has its own catch, so a bad entry is skipped and the others
                // are still added; IDs are read as int and widened to the long key of
                // LongSparseArray.
                for (int i = 0; i <drivers.length(); i++) {
                    try {
                        int driverID = numbers.getInt(i);
                        name = drivers.getString(String.valueOf(driverID));

                        model.getDriversList().append(driverID, name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return model;
    }

    public void setFuelCostUnits(String fuelCost) {
        this.fuelCost = fuelCost;
    }
    public String getFuelCostUnits() {
        return this.fuelCost;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
    public double getHomeLatitude() {
        return homeLatitude;
    }
    public void setHomeLatitude(double homeLatitude) {
        this.homeLatitude = homeLatitude;
    }
    public double getHomeLongitude() {
        return homeLongitude;
    }
    public void setHomeLongitude(double homeLongitude) {
        this.homeLongitude = homeLongitude;
    }
    public int getMapType() {
        return mapType;
    }
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public SparseArray<String> getCustomEvents() {
        return customEvents;
    }
    /**
     * Returns null for an event number that was not in the response.
     */
    public String getCustomEventName(int id) {
        return customEvents != null ? customEvents.get(id) : null;
    }

    /**
     * Returns the IDs of miles-odometers
     * @return array of miles-odometers IDs
     */
    public Long[] getMilesOdometerIDs() {
        return milesOdometerIDs;
    }

    public SparseArray<String> getRules() {
        return rules;
    }

    public LongSparseArray<String> getDriversList() {
        return driversList;
    }
}
