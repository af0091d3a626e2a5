// Stand-in for Google Maps' CameraUpdateFactory: makes the CameraUpdates the app uses (newLatLng, newLatLngZoom, newLatLngBounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, int[] padding) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, int[] padding) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /** Fits the bounds inside the map's view (less the map's padding), with padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, int[] mapPadding) {
                int w = width - mapPadding[0] - mapPadding[2] - 2 * padding;
                int h = height - mapPadding[1] - mapPadding[3] - 2 * padding;
                return fit(bounds, w, h);
            }
        });
    }

    /** Fits the bounds inside a width x height area, with padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, int[] mapPadding) {
                return fit(bounds, width - 2 * padding, height - 2 * padding);
            }
        });
    }

    /** The camera (untilted, north up) centred on the bounds at the largest zoom at which they fit w x h pixels. */
    static CameraPosition fit(LatLngBounds bounds, int w, int h) {
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        double dx = east - west;
        if (dx < 0) dx += 1; // across the 180th meridian
        double top = Projection.mercatorY(bounds.northeast.latitude);
        double bottom = Projection.mercatorY(bounds.southwest.latitude);
        double dy = bottom - top;

        double zoomX = dx > 0 ? log2(Math.max(w, 1) / (dx * Projection.TILE_SIZE)) : Projection.MAX_ZOOM;
        double zoomY = dy > 0 ? log2(Math.max(h, 1) / (dy * Projection.TILE_SIZE)) : Projection.MAX_ZOOM;
        float zoom = (float) Math.min(zoomX, zoomY);
        zoom = Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, zoom));

        LatLng center = new LatLng(Projection.latitudeOf((top + bottom) / 2),
                Projection.longitudeOf(west + dx / 2));
        return new CameraPosition(center, zoom, 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
