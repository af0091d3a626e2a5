// Stand-in helper (no counterpart in Google Maps): how a Marker, Circle, Polygon or Polyline reaches the GoogleMap that holds it.
package com.google.android.gms.maps.model;

import android.view.View;

public interface MapObjectOwner {

    /** Drops the shape from the map's lists. */
    void onRemove(Object shape);

    /** Asks the map's InfoWindowAdapter for the marker's window; the map keeps it as the one shown. */
    View onShowInfoWindow(Marker marker);

    /** Forgets the marker's window if it is the one shown. */
    void onHideInfoWindow(Marker marker);

    /** True while the marker's window is the one shown. */
    boolean isInfoWindowShown(Marker marker);
}
