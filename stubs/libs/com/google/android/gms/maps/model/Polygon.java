// Stand-in for Google Maps' Polygon: a polygon kept in its GoogleMap's list (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final String id;
    private final MapObjectOwner owner;
    private final List<LatLng> points;
    private boolean removed;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(String id, PolygonOptions options, MapObjectOwner owner) {
        this.id = id;
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.onRemove(this);
        }
    }
}
