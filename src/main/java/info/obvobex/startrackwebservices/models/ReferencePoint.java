/*
 * Models a map reference point with a type code, a centre, a radius, a name, a contact, an address
 * flag and polygon vertices. It moves that data between a server JSON reply, Android Parcels and
 * drawable icons. getReferencePointsList checks the reply's success flag and hands each element of
 * "data" to getReferencePoint, which fills a no-arg instance through the setters. writeToParcel
 * and the Parcel constructor must keep the same field order so that CREATOR can rebuild an
 * instance.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import info.obvobex.startrackwebservices.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferencePoint implements Parcelable {
    public static final int REFERENCE_POINT = 0;
    public static final int CHECK_POINT = 1;
    public static final int CLIENT = 2;
    public static final int MECANIC = 3;
    public static final int PARKING = 4;
    /**
     * One more than the highest type code, matching the five codes 0 to 4.
     */
    public static final int QUANTITY_OF_REFERENCE_TYPES = 5;
    protected double latitude;
    protected double longitude;
    protected double radius;
    protected long id;
    protected int type;
    protected String name;
    protected String contact;
    protected boolean useAsAddress;
    /**
     * Polygon corners in the order they were parsed or read; each constructor starts it as an
     * empty list, not null.
     */
    protected ArrayList<LatLng> vertices;

    /**
     * Maps a type code to its icon; REFERENCE_POINT and any code outside 1 to 4, such as 7 or -1,
     * fall through to ref0.
     */
    public static int getResourceImg(int type) {
        int resourceID;
        switch (type) {
            case CHECK_POINT:
                resourceID = R.drawable.ref1;
                break;
            case CLIENT:
                resourceID = R.drawable.ref2;
                break;
            case MECANIC:
                resourceID = R.drawable.ref3;
                break;
            case PARKING:
                resourceID = R.drawable.ref4;
                break;
            default:
                resourceID = R.drawable.ref0;
                break;
        }
        return resourceID;
    }

    /**
     * Leaves name and contact null and every number zero; getReferencePoint builds on this and
     * fills fields through the setters.
     */
    public ReferencePoint() {
        this.vertices = new ArrayList<>();
    }

    /**
     * name must not be null, since it is copied with new String; id is left at 0 and contact is
     * set to an empty string rather than null.
     */
    public ReferencePoint(LatLng position, String name, int type, double radius) {
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.radius = radius;
        this.type = type;
        this.name = new String(name);
        this.contact = "";
        this.useAsAddress = true;
        this.vertices = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, since a mismatch would shift
     * every later value. The address flag travels as a byte, with 1 meaning true.
     */
    public ReferencePoint(Parcel p) {
        this.latitude = p.readDouble();
        this.longitude = p.readDouble();
        this.radius = p.readDouble();
        this.id = p.readLong();
        this.type = p.readInt();
        this.name = p.readString();
        this.contact = p.readString();
        this.useAsAddress = p.readByte() == 1;
        this.vertices = new ArrayList<>();
        p.readTypedList(this.vertices, LatLng.CREATOR);
    }

    /**
     * Keys id, n, t and uaa are required: if one is missing or has the wrong type, the
     * JSONException is caught and the partly filled instance is still returned rather than null,
     * with every field after the failing key left unset. Optional keys x, y, r, c and v are
     * skipped when absent or JSON null, leaving zeros, a null contact or no vertices.
     */
    public static ReferencePoint getReferencePoint(JSONObject jsonObjectReferencePoint) {
        ReferencePoint referencePoint = null;
        try {
            referencePoint = new ReferencePoint();
            referencePoint.setId(jsonObjectReferencePoint.getLong("id"));
            referencePoint.setName(jsonObjectReferencePoint.getString("n"));
            referencePoint.setType(jsonObjectReferencePoint.getInt("t"));
            if (!jsonObjectReferencePoint.isNull("x"))
                referencePoint.setLongitude(jsonObjectReferencePoint.getDouble("x"));
            if (!jsonObjectReferencePoint.isNull("y"))
                referencePoint.setLatitude(jsonObjectReferencePoint.getDouble("y"));

            if (!jsonObjectReferencePoint.isNull("r"))
                referencePoint.setRadius(jsonObjectReferencePoint.getDouble("r"));
            referencePoint.setUseAsAddress(jsonObjectReferencePoint.getInt("uaa") == 1);
            if (!jsonObjectReferencePoint.isNull("c"))
                referencePoint.setContact(jsonObjectReferencePoint.getString("c"));

            if (!jsonObjectReferencePoint.isNull("v")) {
                String vertices = jsonObjectReferencePoint.getString("v");

                // An empty string means no polygon, so the vertex list stays empty.
                if (!vertices.equals("")) {
                    // Vertices come as "((x y,x y,...))": longitude first, then latitude
                    int start = vertices.indexOf("((") + 2;
                    // lastIndexOf takes the final closing pair, so the slice spans everything
                    // between the outer brackets.
                    int end = vertices.lastIndexOf("))");
                    // Points are split on "," and each pair on a single space. For example,
                    // "((-58.4 -34.6,-58.5 -34.7))" yields LatLng(-34.6, -58.4) and LatLng(-34.7,
                    // -58.5)... two vertices.
                    String[] pointsStrings = vertices.substring(start, end).split(",");

                    for (int i = 0; i < pointsStrings.length; i++) {
                        String[] coordinates = pointsStrings[i].split(" ");

                        LatLng vertex = new LatLng(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[0]));
                        referencePoint.addVertex(vertex);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return referencePoint;
    }

    /**
     * Returns null when the reply is null, lacks success, reports false, or has no data array; a
     * successful reply with an empty array yields an empty list. If an element is not a JSON
     * object, the loop stops and the points parsed so far are returned. A malformed element that
     * is an object still adds a partly filled point.
     */
    public static ArrayList<ReferencePoint> getReferencePointsList(JSONObject jsonObjectReferencePoints) {
        ArrayList<ReferencePoint> referencePoints = null;
        ReferencePoint referencePoint;

        try {
            if (jsonObjectReferencePoints == null) return null;

            if (!jsonObjectReferencePoints.isNull("success")) {
                if (jsonObjectReferencePoints.getBoolean("success")) {
                    JSONArray jsonArrayReferencePoints = jsonObjectReferencePoints.getJSONArray("data");
                    int length = jsonArrayReferencePoints.length();

                    referencePoints = new ArrayList<>();

                    for (int i = 0; i < length; i++) {
                        referencePoint = getReferencePoint(jsonArrayReferencePoints.getJSONObject(i));
                        referencePoints.add(referencePoint);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return referencePoints;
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

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radio) {
        this.radius = radio;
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

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Returns the live list, so a caller's changes affect this point.
     */
    public ArrayList<LatLng> getVertices() {
        return vertices;
    }

    public void setVertices(ArrayList<LatLng> vertices) {
        this.vertices = vertices;
    }

    /**
     * Called only while parsing vertices from JSON.
     */
    private boolean addVertex(LatLng vertex) {
        return this.vertices.add(vertex);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isUseAsAddress() {
        return useAsAddress;
    }

    public void setUseAsAddress(boolean useAsAddress) {
        this.useAsAddress = useAsAddress;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the Parcel layout that the Parcel constructor reads back, so a new field
     * must go at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeDouble(this.radius);
        parcel.writeLong(this.id);
        parcel.writeInt(this.type);
        parcel.writeString(this.name);
        parcel.writeString(this.contact);
        parcel.writeByte((byte) (this.useAsAddress ? 1 : 0));
        parcel.writeTypedList(this.vertices);
    }

    public static final Parcelable.Creator<ReferencePoint> CREATOR = new Parcelable.Creator<ReferencePoint>() {
        @Override
        public ReferencePoint createFromParcel(Parcel parcel) {
            return new ReferencePoint(parcel);
        }

        @Override
        public ReferencePoint[] newArray(int i) {
            return new ReferencePoint[i];
        }
    };
}
