/*
 * Holds a driver's identity, contact details, license and assigned asset, built from one of two
 * JSON shapes and passed between components as a Parcelable. getDriversList walks a JSON array and
 * calls getDriver in list mode, which reads separate first and last names plus the vehicle keys.
 * In the other mode, getDriver reads one combined name and splits it at a comma. writeToParcel and
 * the Parcel constructor share one field order, with a presence byte placed before the optional
 * expiry date.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetDriver implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AssetDriver createFromParcel(Parcel source) {
            return new AssetDriver(source);
        }

        @Override
        public AssetDriver[] newArray(int size) {
            return new AssetDriver[size];
        }
    };
    private long id;
    private String name;
    private String license;
    /**
     * Null when no le value was parsed.
     */
    private Date expires;
    private String phone;
    private String imageID;
    /**
     * Stays -1 until a vi value is parsed, and is set back to -1 when vi has the wrong type.
     */
    private long assetID = -1;
    private String assetDescription;
    private String firstName;
    private String lastName;

    public AssetDriver() {
        super();
    }

    /**
     * Mirrors writeToParcel exactly: the id, then a presence byte with the optional expiry in
     * milliseconds, then the strings and assetID in the order they were written. Changing one side
     * without the other misreads every later field.
     */
    public AssetDriver(Parcel in) {
        id = in.readLong();
        boolean isDateNotNull = in.readByte() == 1;
        if (isDateNotNull) {
            expires = new Date();
            expires.setTime(in.readLong());
        }
        name = in.readString();
        imageID = in.readString();
        license = in.readString();
        phone = in.readString();
        assetID = in.readLong();
        assetDescription = in.readString();
        firstName = in.readString();
        lastName = in.readString();
    }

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

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public Date getExpirationDate() {
        return expires;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expires = expirationDate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    /**
     * Returns null only when the i key holds text that is not a number. A missing i is logged and
     * leaves id at 0. Every other key is optional, and a wrong-typed value is logged and skipped.
     */
    public static AssetDriver getDriver(JSONObject jsonDriver, boolean fromList) {
        AssetDriver driver = new AssetDriver();
        try {
            long driverId = Long.valueOf(jsonDriver.getString("i"));
            driver.setId(driverId);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        // In list mode the display name is built as "last, first", so ln "X" and fn "Y" give "X,
        // Y". Blank parts are ignored, and when both are blank or missing, name stays null.
        if (fromList) {
            try {
                // Starting from an empty string lets the isEmpty check below skip setName when
                // neither part was usable.
                String driverName = "";
                if (!jsonDriver.isNull("ln") && !jsonDriver.getString("ln").trim().equals("")) {
                    driverName = jsonDriver.getString("ln");
                    driver.setLastName(driverName);
                    if (!jsonDriver.isNull("fn") && !jsonDriver.getString("fn").trim().equals("")) {
                        driverName += ", " + jsonDriver.getString("fn");
                        driver.setFirstName(jsonDriver.getString("fn"));
                    }
                } else if (!jsonDriver.isNull("fn") && !jsonDriver.getString("fn").trim().equals("")) {
                    // With only a first name, driverName equals it exactly, because it started
                    // empty.
                    driverName += jsonDriver.getString("fn");
                    driver.setFirstName(driverName);
                }
                if (!driverName.isEmpty()) {
                    driver.setName(driverName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // In the other mode, the n value becomes name and, by default, firstName. If n
            // contains a comma, the text before the first comma becomes lastName and the trimmed
            // rest becomes firstName, so "X, Y" gives lastName "X" and firstName "Y".
            if (!jsonDriver.isNull("n")) {
                try {
                    String name = jsonDriver.getString("n");
                    driver.setName(name);
                    driver.setFirstName(name);
                    int firstComma;
                    if ((firstComma = name.indexOf(',')) >= 0) {
                        String lastName = name.substring(0, firstComma);
                        String firstName = name.substring(firstComma + 1, name.length());
                        firstName = firstName.trim();
                        driver.setFirstName(firstName);
                        driver.setLastName(lastName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!jsonDriver.isNull("m")) {
            try {
                driver.setPhone(jsonDriver.getString("m"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Drops the last two characters of p, so "abcd2" becomes "abc". A value shorter than two
        // characters leaves imageID null. Unlike AssetStatus, no file extension is added.
        if (!jsonDriver.isNull("p")) {
            try {
                String imgID = jsonDriver.getString("p");
                if (imgID.length() >= 2) {
                    driver.setImageID(imgID.substring(0, imgID.length() - 2));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!jsonDriver.isNull("l")) {
            try {
                driver.setLicense(jsonDriver.getString("l"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // le is in epoch seconds and is scaled by 1000 to milliseconds. Any failure here,
        // including a non-numeric value, is swallowed without logging, and the date stays null.
        if (!jsonDriver.isNull("le")) {
            try {
                long dateSeconds = jsonDriver.getLong("le");
                driver.setExpirationDate(new Date(dateSeconds * 1000));
            } catch (Exception e) {
            }
        }
        // The vehicle id and description are read only in list mode.
        if (fromList) {
            if (!jsonDriver.isNull("vi")) {
                try {
                    driver.setAssetID(jsonDriver.getLong("vi"));
                } catch (JSONException e) {
                    driver.setAssetID(-1);
                    e.printStackTrace();
                }
            }
            if (!jsonDriver.isNull("vd")) {
                try {
                    driver.setAssetDescription(jsonDriver.getString("vd"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return driver;
    }

    /**
     * Never returns null; a null array gives an empty list. An entry that is not an object, or for
     * which getDriver returns null, is skipped, and the remaining entries keep their order.
     */
    public static LinkedList<AssetDriver> getDriversList(JSONArray jsonDataResponse) {
        LinkedList<AssetDriver> driversList = new LinkedList<AssetDriver>();
        if (jsonDataResponse != null) {
            for (int i = 0; i < jsonDataResponse.length(); i++) {
                try {
                    AssetDriver tmpDriver = AssetDriver.getDriver(jsonDataResponse.getJSONObject(i), true);
                    if (tmpDriver != null) {
                        driversList.add(tmpDriver);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return driversList;
    }

    public long getAssetID() {
        return assetID;
    }

    public void setAssetID(long assetID) {
        this.assetID = assetID;
    }

    public String getAssetDescription() {
        return assetDescription;
    }

    public void setAssetDescription(String assetDescription) {
        this.assetDescription = assetDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // The presence byte tells the Parcel constructor whether an expiry long follows.
        if (this.expires != null) {
            dest.writeByte((byte) 1);
            dest.writeLong(this.expires.getTime());
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeString(this.name);
        dest.writeString(this.imageID);
        dest.writeString(this.license);
        dest.writeString(this.phone);
        dest.writeLong(assetID);
        dest.writeString(assetDescription);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

}
