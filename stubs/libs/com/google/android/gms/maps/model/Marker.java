// Stand-in for Google Maps' Marker: a marker kept in its GoogleMap's list (nothing is drawn).
package com.google.android.gms.maps.model;

/**
 * The public Marker also has setTag/getTag, alpha, rotation and drag methods, which this stub
 * lacks.
 */
public final class Marker {

    private final String id;
    private final MapObjectOwner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private boolean visible;
    private boolean removed;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options, MapObjectOwner owner) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.id = id;
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public boolean isVisible() {
        return visible;
    }

    /** A hidden marker also loses its info window. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    /** Asks the map's InfoWindowAdapter for the window (getInfoWindow, then getInfoContents). */
    public void showInfoWindow() {
        if (!removed && visible) {
            owner.onShowInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        owner.onHideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    public void remove() {
        if (!removed) {
            hideInfoWindow();
            removed = true;
            owner.onRemove(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + ", title=" + title + ", snippet=" + snippet + "}";
    }
}
