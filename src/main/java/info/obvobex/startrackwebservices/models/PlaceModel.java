/*
 * Extends ReferencePoint with map-screen state: a vehicle count, the vehicles themselves, and
 * flags for whether the reference point details and polygon vertices are loaded. Instances come
 * from an id and name, from a ReferencePoint whose fields are copied in, or from a Parcel.
 * zoomInReferencePoint moves a GoogleMap camera to the place, choosing a zoom level for circles
 * and fitting a bounding box for polygons. compareTo orders places by vehicle count.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class PlaceModel extends ReferencePoint implements Comparable<PlaceModel>, Parcelable {

    /**
     * Kept in step with vehicles by addVehicle; setVehiclesInPlace changes only the count, so the
     * two can differ after it is called.
     */
    private int vehiclesInPlace = 0;
    private boolean refPointInfoLoaded;
    private ArrayList<AssetModel> vehicles;
    private boolean verticesLoaded;

    public PlaceModel() {
        super();
        setId(0);
        setName("");
        refPointInfoLoaded = false;
        setVehiclesInPlace(0);
        vehicles = new ArrayList<>();
    }

    public PlaceModel(long id, String name) {
        super();
        setId(id);
        setName(name);
        refPointInfoLoaded = false;
        setVehiclesInPlace(0);
        vehicles = new ArrayList<>();
    }

    public PlaceModel(long id, String name, int vehiclesNum) {
        super();
        setId(id);
        setName(name);
        refPointInfoLoaded = false;
        setVehiclesInPlace(vehiclesNum);
        vehicles = new ArrayList<>();
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them: superclass data, the count, the
     * two flags as bytes, then the vehicle list; a change to one side needs the same change on the
     * other.
     */
    public PlaceModel(Parcel in) {
        super(in);
        vehiclesInPlace = in.readInt();
        refPointInfoLoaded = in.readByte() == 1;
        verticesLoaded = in.readByte() == 1;
        vehicles = new ArrayList<>();
        in.readTypedList(vehicles, AssetModel.CREATOR);
    }

    /**
     * Vertices are copied into a fresh list, so later changes to either list leave the other
     * alone; verticesLoaded ends true only when the source has at least one vertex. A null contact
     * on the source leaves this object's contact unchanged.
     */
    public PlaceModel(ReferencePoint refPoint) {
        super();
        latitude = refPoint.latitude;
        longitude = refPoint.longitude;
        radius = refPoint.radius;
        id = refPoint.id;
        type = refPoint.type;
        name = refPoint.name;
        if (refPoint.contact != null) {
            contact = refPoint.contact;
        }
        useAsAddress = refPoint.useAsAddress;
        vertices = new ArrayList<>();
        setVerticesLoaded(false);
        // vertices
        if (refPoint.vertices != null) {
            setVerticesLoaded(!refPoint.vertices.isEmpty());
            for (LatLng vertex : refPoint.vertices) {
                vertices.add(vertex);
            }
        }
        refPointInfoLoaded = true;
        setVehiclesInPlace(0);
        vehicles = new ArrayList<>();
    }

    /**
     * Copies the same fields as the ReferencePoint constructor but leaves vehicles and
     * vehiclesInPlace as they were.
     */
    public void setParams(ReferencePoint refPoint) {
        latitude = refPoint.latitude;
        longitude = refPoint.longitude;
        radius = refPoint.radius;
        id = refPoint.id;
        type = refPoint.type;
        name = refPoint.name;
        if (refPoint.contact != null) {
            contact = refPoint.contact;
        }
        useAsAddress = refPoint.useAsAddress;
        vertices = new ArrayList<>();
        setVerticesLoaded(false);
        // vertices
        if (refPoint.vertices != null) {
            setVerticesLoaded(!refPoint.vertices.isEmpty());
            for (LatLng vertex : refPoint.vertices) {
                vertices.add(vertex);
            }
        }
        refPointInfoLoaded = true;
    }
    /**
     * Adds the vehicle to current area
     * @param vehicle
     */
    public void addVehicle(AssetModel vehicle) {
        if (vehicle != null) {
            vehiclesInPlace++;
            vehicles.add(vehicle);
        }
    }
    public int getVehiclesInPlace() {
        return vehiclesInPlace;
    }
    public void setVehiclesInPlace(int vehiclesInPlace) {
        this.vehiclesInPlace = vehiclesInPlace;
    }

    public boolean isVehicleInPlace(AssetModel vehicle) {
        return false;
    }

    public boolean isInfoLoaded() {
        return refPointInfoLoaded;
    }

    public boolean equals(PlaceModel otherPlace) {
        return this.id == otherPlace.id;
    }

    @Override
    public String toString() {
        return (id + "-" + name + "-" + type);
    }

    /**
     * Sorts in descending order of vehiclesInPlace: a place with 5 vehicles comes before one with
     * 2, and equal counts compare as 0.
     */
    @Override
    public int compareTo(@NonNull PlaceModel another) {
        return Integer.valueOf(another.getVehiclesInPlace()).compareTo(this.getVehiclesInPlace());
    }
    /**
     * A positive radius selects the circle branch; a zero or negative radius is handled as a
     * polygon.
     */
    public void zoomInReferencePoint(GoogleMap mMap, int screenWidth, int screenHeight) {
        LatLng refPointLocation = new LatLng(latitude, longitude);
        // If the place is circle
        if (radius>0) {
            double EQUATOR_LENGTH = 40075004;
            int zoomLevel = 1; // globe view
            // Starts at the equator length spread over 256 pixels (about 156543) and halves it,
            // raising the level each time, until it times screenWidth is at most 2000. For
            // screenWidth 1000 this takes 17 halvings and gives level 18; a screenWidth of 0 or
            // less skips the loop and leaves level 1.
            double zoomLength = EQUATOR_LENGTH/256;
            while (zoomLength*screenWidth > 2000) {
                zoomLength = zoomLength/2;
                zoomLevel++;
            }
            Log.i("ZOOM", "zoom level = "+zoomLevel);
            // The loop only raises the level from 1, so only the upper bound can be crossed, which
            // happens for very wide screens; the camera then uses level 15.
            if (zoomLevel>=1 && zoomLevel<=20) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(refPointLocation, zoomLevel));
            } else {
                // fall to default in case zoom is not correct
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(refPointLocation, 15));
            }
        }
        // Place is a polygon
        else {
            // With no vertices the camera centres on the stored latitude and longitude at level
            // 17.
            if (vertices==null || vertices.isEmpty()) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(refPointLocation, 17));
            } else {
                // get bounding box
                double lefter_longitude = vertices.get(0).longitude;
                double righter_longitude = vertices.get(0).longitude;
                double lower_latitude = vertices.get(0).latitude;
                double higher_latitude = vertices.get(0).latitude;
                // Tracks the smallest and largest longitude and latitude over all vertices to form
                // the south-west and north-east corners of the box.
                for (int i=1; i<vertices.size(); i++) {
                    LatLng vertex = vertices.get(i);
                    lefter_longitude = lefter_longitude>vertex.longitude?vertex.longitude:lefter_longitude;
                    righter_longitude = righter_longitude<vertex.longitude?vertex.longitude:righter_longitude;
                    lower_latitude = lower_latitude>vertex.latitude?vertex.latitude:lower_latitude;
                    higher_latitude = higher_latitude<vertex.latitude?vertex.latitude:higher_latitude;
                }
                LatLng bounds_sw = new LatLng(lower_latitude, lefter_longitude);
                LatLng bounds_ne = new LatLng(higher_latitude, righter_longitude);
                LatLngBounds zoomBoundingBox = new LatLngBounds(
                        bounds_sw,       // SW bounds
                        bounds_ne     // NE bounds
                );
                // newLatLngBounds without a size throws IllegalStateException when the map has not
                // been laid out yet; the fallback passes the screen size explicitly with 3 pixels
                // of padding.
                try {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(zoomBoundingBox, 0));
                } catch (java.lang.IllegalStateException e) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(zoomBoundingBox, screenWidth, screenHeight, 3));
                }
            }
        }
    }

    public boolean isVerticesLoaded() {
        return verticesLoaded;
    }

    public void setVerticesLoaded(boolean verticesLoaded) {
        this.verticesLoaded = verticesLoaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(vehiclesInPlace);
        dest.writeByte((byte) (refPointInfoLoaded ? 1 : 0));
        dest.writeByte((byte) (verticesLoaded ? 1 : 0));
        dest.writeTypedList(vehicles);
    }

    public static final Parcelable.Creator<PlaceModel> CREATOR = new Parcelable.Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel in) {
            return new PlaceModel(in);
        }

        @Override
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }
    };
}
