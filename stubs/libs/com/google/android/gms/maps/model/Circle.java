// Stand-in for Google Maps' Circle: a circle kept in its GoogleMap's list (nothing is drawn).
package com.google.android.gms.maps.model;

public final class Circle {

    private final String id;
    private final MapObjectOwner owner;
    private final LatLng center;
    private final double radius;
    private boolean removed;

    /** Made by GoogleMap.addCircle. */
    public Circle(String id, CircleOptions options, MapObjectOwner owner) {
        this.id = id;
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.onRemove(this);
        }
    }
}
