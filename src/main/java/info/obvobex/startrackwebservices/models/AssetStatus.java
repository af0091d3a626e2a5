/*
 * Holds an asset's current status, its driver and several counters, all parsed from one JSON
 * object by getStatus. The asset id comes from the caller rather than from the JSON. Every key is
 * optional. The picture id is turned into a file name with an extension, and the nested drv object
 * is parsed by AssetDriver in its non-list mode. Only the asset id, image id and driver travel
 * through a Parcel, so every other field returns to its initial value after a parcel round trip.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetStatus implements Parcelable {


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AssetStatus createFromParcel(Parcel source) {
            return new AssetStatus(source);
        }

        @Override
        public AssetStatus[] newArray(int size) {
            return new AssetStatus[size];
        }
    };
    private AssetDriver driver;
    private long assetID;
    private int statusID;
    private String statusName;
    private String imageID;
    /**
     * Defaults to true, so an asset counts as connected unless con says otherwise. A parcel round
     * trip also resets it to true.
     */
    private boolean connected = true;
    /**
     * An Integer, so null can mean that no ca value was received. The setter takes an int, so once
     * set the field cannot be returned to null through it.
     */
    private Integer connectionAbsence;
    private double virtualOdometer;
    private double virtualHourmeter;
    /**
     * Milliseconds since the epoch at local midnight of the sd day, or 0 when sd is absent or
     * unparseable.
     */
    private long statusDate;
    private int statusDateHourmeter;
    private int statusDateMovingHours;
    private double statusDateDistance;

    public AssetStatus() {
    }

    /**
     * Reads exactly what writeToParcel writes, in the same order: assetID, imageID, then the
     * driver. All other fields keep their initial values.
     */
    public AssetStatus(Parcel in) {
        this.assetID = in.readLong();
        this.imageID = in.readString();
        // readParcelable needs a class loader that can find AssetDriver. A driver written as null
        // is read back as null.
        this.driver = (AssetDriver) in.readParcelable(AssetDriver.class.getClassLoader());
    }

    public void setAssetID(long assetID) {
        this.assetID = assetID;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    /**
     * The last two characters are dropped and the final digit picks the extension: 1 gives .gif, 2
     * gives .jpg, 3 gives .png, and anything else adds no extension. For example, "abcd2" becomes
     * "abc.jpg". An id shorter than two characters leaves imageID unchanged.
     */
    public void setImageIDWithFormat(String imgID) {
        // imgID must not be null, because length() is called on it first.
        if (imgID.length() < 2) {
            return;
        }
        int format;
        // The second-to-last character is discarded along with the format digit and is never
        // inspected.
        String pictureName = imgID.substring(0, imgID.length() - 2);
        // the last character of the raw id encodes the picture format
        String formatDigit = imgID.substring(imgID.length() - 1, imgID.length());
        switch (formatDigit) {
            case "1":
                format = 0;
                break;
            case "2":
                format = 1;
                break;
            case "3":
                format = 2;
                break;
            default:
                format = -1;
                break;

        }

        // A format of -1 matches no case, so the name keeps no extension; for example, "abcd9"
        // becomes "abc".
        switch (format) {
            case 0:
                pictureName += ".gif";
                break;
            case 1:
                pictureName += ".jpg";
                break;
            case 2:
                pictureName += ".png";
                break;
        }
        this.setImageID(pictureName);
    }

    public AssetDriver getDriver() {
        return driver;
    }

    public void setDriver(AssetDriver driver) {
        this.driver = driver;
    }

    public int getStatusID() {
        return statusID;
    }

    public void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    /**
     * The assetID argument supplies the id, not the JSON. Each key is read only when it is present
     * and non-null. A wrong-typed value is logged and that field keeps its default, so a status
     * object is always returned.
     */
    public static AssetStatus getStatus(JSONObject jsonObject, long assetID) {
        AssetStatus status = new AssetStatus();
        status.setAssetID(assetID);
        if (!jsonObject.isNull("statId")) {
            try {
                status.setStatusID(jsonObject.getInt("statId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("stat")) {
            try {
                status.setStatusName(jsonObject.getString("stat"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("p")) {
            try {
                String imgID = jsonObject.getString("p");
                status.setImageIDWithFormat(imgID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The nested drv object is parsed in non-list mode, so its single name is split at a
        // comma. If getDriver returns null, driver stays null.
        if (!jsonObject.isNull("drv")) {
            try {
                status.setDriver(AssetDriver.getDriver(jsonObject.getJSONObject("drv"), false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("con")) {
            try {
                status.setConnected(jsonObject.getBoolean("con"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("ca")) {
            try {
                status.setConnectionAbsence(jsonObject.getInt("ca"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("vo")) {
            try {
                status.setVirtualOdometer(jsonObject.getDouble("vo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Key names differ from field names here: viot fills virtualHourmeter, vmt fills
        // statusDateMovingHours, std fills statusDateDistance and siot fills statusDateHourmeter.
        if (!jsonObject.isNull("viot")) {
            try {
                status.setVirtualHourmeter(jsonObject.getDouble("viot"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!jsonObject.isNull("vmt")) {
            try {
                status.setStatusDateMovingHours(jsonObject.getInt("vmt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("sd")) {
            try {
                String stringDate = jsonObject.getString("sd");
                // Parsing uses the default locale and time zone, so the stored value is local
                // midnight of that day and depends on the device's zone. A date in a bad format is
                // logged and statusDate stays 0.
                long date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(stringDate).getTime();
                status.setStatusDate(date);
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("std")) {
            try {
                status.setStatusDateDistance(jsonObject.getDouble("std"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!jsonObject.isNull("siot")) {
            try {
                // siot is read with getInt, so a fractional value is truncated, while vo, viot and
                // std keep their fractions as doubles.
                status.setStatusDateHourmeter(jsonObject.getInt("siot"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Integer getConnectionAbsence() {
        return connectionAbsence;
    }

    public void setConnectionAbsence(int connectionAbsence) {
        this.connectionAbsence = connectionAbsence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these three fields are written, and the Parcel constructor must read them in this
        // same order.
        dest.writeLong(assetID);
        dest.writeString(imageID);
        dest.writeParcelable(driver, 0);
    }

    public double getVirtualOdometer() {
        return virtualOdometer;
    }

    public void setVirtualOdometer(double virtualOdometer) {
        this.virtualOdometer = virtualOdometer;
    }

    public double getVirtualHourmeter() {
        return virtualHourmeter;
    }

    public void setVirtualHourmeter(double virtualHourmeter) {
        this.virtualHourmeter = virtualHourmeter;
    }

    public int getStatusDateMovingHours() {
        return statusDateMovingHours;
    }

    public void setStatusDateMovingHours(int statusDateMovingHours) {
        this.statusDateMovingHours = statusDateMovingHours;
    }

    public long getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(long statusDate) {
        this.statusDate = statusDate;
    }

    public double getStatusDateDistance() {
        return statusDateDistance;
    }

    public void setStatusDateDistance(double statusDateDistance) {
        this.statusDateDistance = statusDateDistance;
    }

    public int getStatusDateHourmeter() {
        return statusDateHourmeter;
    }

    public void setStatusDateHourmeter(int statusDateHourmeter) {
        this.statusDateHourmeter = statusDateHourmeter;
    }
}
