package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import info.obvobex.startrackwebservices.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked vehicle as sent by the fast update. Two models are equal when their ids are equal,
 * so a fresh fast-update list can be matched against models kept from an earlier one.
 */
public class AssetModel implements Parcelable {

    public static final Parcelable.Creator<AssetModel> CREATOR = new Parcelable.Creator<AssetModel>() {

        @Override
        public AssetModel createFromParcel(Parcel source) {
            return new AssetModel(source);
        }

        @Override
        public AssetModel[] newArray(int size) {
            return new AssetModel[size];
        }
    };

    /**
     * Tints for the list icons, following the reason rule of the map icons: red when stopped,
     * grey for the neutral reasons, green otherwise.
     */
    private static final int COLOR_REASON_RED = 0xFFE53935;
    private static final int COLOR_REASON_GREY = 0xFF9E9E9E;
    private static final int COLOR_REASON_GREEN = 0xFF43A047;

    private long id;
    private String description;
    private double latitude;
    private double longitude;
    private double heading;
    /**
     * Kept as text because callers hand it to Double.parseDouble and TripPoint.getReasonLabel.
     */
    private String speed = "0";
    /**
     * -1 means no reason is known, which hides the reason label.
     */
    private int reason = -1;
    /**
     * Epoch seconds in decimal digits, as DateTool expects.
     */
    private String date;
    private String placeName;
    private long stopDuration;
    private int typeOfVehicle;
    /**
     * 0 or negative means the asset is inside no reference point.
     */
    private long refPointId;
    private int refPointType;
    /**
     * -1 means no driver is assigned.
     */
    private long driverID = -1;
    private long vehicleStatus;
    /**
     * Negative means the battery level is unknown.
     */
    private int batteryPercentage = -1;

    public AssetModel() {
        super();
    }

    /**
     * A field-by-field copy.
     */
    public AssetModel(AssetModel other) {
        id = other.id;
        description = other.description;
        latitude = other.latitude;
        longitude = other.longitude;
        heading = other.heading;
        speed = other.speed;
        reason = other.reason;
        date = other.date;
        placeName = other.placeName;
        stopDuration = other.stopDuration;
        typeOfVehicle = other.typeOfVehicle;
        refPointId = other.refPointId;
        refPointType = other.refPointType;
        driverID = other.driverID;
        vehicleStatus = other.vehicleStatus;
        batteryPercentage = other.batteryPercentage;
    }

    /**
     * The read order must match writeToParcel.
     */
    public AssetModel(Parcel in) {
        id = in.readLong();
        description = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        heading = in.readDouble();
        speed = in.readString();
        reason = in.readInt();
        date = in.readString();
        placeName = in.readString();
        stopDuration = in.readLong();
        typeOfVehicle = in.readInt();
        refPointId = in.readLong();
        refPointType = in.readInt();
        driverID = in.readLong();
        vehicleStatus = in.readLong();
        batteryPercentage = in.readInt();
    }

    /**
     * Never returns null. A null array gives an empty list. Entries that are not objects, or that
     * have no readable id, are left out; the rest keep the server order.
     */
    public static ArrayList<AssetModel> getFastUpdateArray(JSONArray data) {
        ArrayList<AssetModel> assets = new ArrayList<>();
        if (data != null) {
            assets.ensureCapacity(data.length());
            for (int i = 0; i < data.length(); i++) {
                try {
                    AssetModel asset = getAsset(data.getJSONObject(i));
                    if (asset != null) {
                        assets.add(asset);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return assets;
    }

    /**
     * Returns null when id is absent, null or not a number. Every other field is read on its own
     * and keeps its default when absent, null or unreadable.
     */
    private static AssetModel getAsset(JSONObject data) {
        if (data == null || data.isNull("id")) {
            return null;
        }
        AssetModel asset = new AssetModel();
        try {
            asset.setId(data.getLong("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (!data.isNull("vd")) {
            try {
                asset.setDescription(data.getString("vd"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("y")) {
            try {
                asset.setLatitude(data.getDouble("y"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("x")) {
            try {
                asset.setLongitude(data.getDouble("x"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("h")) {
            try {
                asset.setHeading(data.getDouble("h"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("s")) {
            try {
                // Read through getDouble first so that only numeric text is kept: callers parse
                // it back with Double.parseDouble.
                data.getDouble("s");
                asset.setSpeed(data.getString("s"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("r")) {
            try {
                asset.setReason(data.getInt("r"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("d")) {
            try {
                // Stored as whole epoch seconds in digits, since DateTool appends "000" and
                // parses the result as a long.
                asset.setDate(String.valueOf(data.getLong("d")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("p")) {
            try {
                asset.setPlaceName(data.getString("p"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("sd")) {
            try {
                asset.setStopDuration(data.getLong("sd"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("t")) {
            try {
                asset.setTypeOfVehicle(data.getInt("t"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("rpid")) {
            try {
                asset.setRefPointId(data.getLong("rpid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("rpt")) {
            try {
                asset.setRefPointType(data.getInt("rpt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("did")) {
            try {
                asset.setDriverID(data.getLong("did"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("statId")) {
            try {
                asset.setVehicleStatus(data.getLong("statId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!data.isNull("b")) {
            try {
                asset.setBatteryPercentage(data.getInt("b"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return asset;
    }

    /**
     * The list icon for a vehicle type, with the same type numbers as the map icons in
     * AssetsOverlay. An unknown type gives the car icon.
     */
    public static int getDrawableFromVehicleType(int typeOfVehicle) {
        switch (typeOfVehicle) {
            case 1:
                return R.drawable.truck;
            case 3:
                return R.drawable.bus;
            case 4:
                return R.drawable.motorcicle;
            case 5:
                return R.drawable.user;
            case 6:
                return R.drawable.tow_truck;
            case 7:
                return R.drawable.building;
            case 8:
                return R.drawable.lift_truck;
            case 9:
                return R.drawable.taxi;
            case 10:
                return R.drawable.pick_up;
            case 11:
                return R.drawable.tractor;
            case 12:
                return R.drawable.excavator;
            case 13:
                return R.drawable.patrol;
            case 14:
                return R.drawable.cellphone;
            case 15:
                return R.drawable.trailer;
            case 2:
            default:
                return R.drawable.car;
        }
    }

    /**
     * The ARGB tint for a reason, for ImageView.setColorFilter. Reasons 1 and 106 are red, the
     * neutral reasons 2, 13, 16 and 107 grey, and every other reason green, as the "r", "" and
     * "g" icon suffixes of AssetsOverlay.
     */
    public static int getFilterFormReason(int reason) {
        switch (reason) {
            case 1:
            case 106:
                return COLOR_REASON_RED;
            case 2:
            case 13:
            case 16:
            case 107:
                return COLOR_REASON_GREY;
            default:
                return COLOR_REASON_GREEN;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public long getStopDuration() {
        return stopDuration;
    }

    public void setStopDuration(long stopDuration) {
        this.stopDuration = stopDuration;
    }

    public int getTypeOfVehicle() {
        return typeOfVehicle;
    }

    public void setTypeOfVehicle(int typeOfVehicle) {
        this.typeOfVehicle = typeOfVehicle;
    }

    public long getRefPointId() {
        return refPointId;
    }

    public void setRefPointId(long refPointId) {
        this.refPointId = refPointId;
    }

    public int getRefPointType() {
        return refPointType;
    }

    public void setRefPointType(int refPointType) {
        this.refPointType = refPointType;
    }

    public long getDriverID() {
        return driverID;
    }

    public void setDriverID(long driverID) {
        this.driverID = driverID;
    }

    public long getVehicleStatus() {
        return vehicleStatus;
    }

    public void setVehicleStatus(long vehicleStatus) {
        this.vehicleStatus = vehicleStatus;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssetModel)) {
            return false;
        }
        return id == ((AssetModel) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match AssetModel(Parcel).
        dest.writeLong(id);
        dest.writeString(description);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(heading);
        dest.writeString(speed);
        dest.writeInt(reason);
        dest.writeString(date);
        dest.writeString(placeName);
        dest.writeLong(stopDuration);
        dest.writeInt(typeOfVehicle);
        dest.writeLong(refPointId);
        dest.writeInt(refPointType);
        dest.writeLong(driverID);
        dest.writeLong(vehicleStatus);
        dest.writeInt(batteryPercentage);
    }
}
