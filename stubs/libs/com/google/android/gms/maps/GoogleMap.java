// Stand-in for Google Maps' GoogleMap: keeps the camera, shapes and listeners in memory so the app's own code runs; its view is a plain FrameLayout that takes taps and holds the info window, and nothing is drawn.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** The size used while the map's view has none yet. */
    static final int DEFAULT_WIDTH = 480;
    static final int DEFAULT_HEIGHT = 800;

    /** A tap this close (px) to a marker's screen point clicks the marker. */
    static final int TAP_RADIUS = 24;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Owner owner = new Owner();

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int nextMarkerId;
    private int nextShapeId;

    private int mapType;
    private CameraPosition camera;
    private final int[] padding = new int[4];
    private MapLayout view;

    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMapLoadedCallback onMapLoadedCallback;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(GoogleMapOptions options) {
        mapType = MAP_TYPE_NORMAL;
        camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM, 0, 0);
        if (options != null) {
            mapType = options.mapType;
            if (options.camera != null) {
                camera = clampZoom(options.camera);
            }
            uiSettings.apply(options);
        }
    }

    /** Called by the map fragment once its view exists (or is gone, with null). */
    void setView(MapLayout view) {
        if (this.view != null) {
            this.view.setInfoWindow(null, null);
        }
        this.view = view;
        if (view != null) {
            view.setInfoWindow(infoWindowView, infoWindowMarker);
        }
        if (view != null && onMapLoadedCallback != null) {
            scheduleMapLoaded();
        }
    }

    private static CameraPosition clampZoom(CameraPosition position) {
        float zoom = Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, position.zoom));
        if (zoom == position.zoom) {
            return position;
        }
        return new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** A snapshot of the current camera and view size. */
    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, width(), height(), padding.clone());
    }

    public void moveCamera(CameraUpdate update) {
        camera = clampZoom(update.apply(camera, width(), height(), padding.clone()));
        if (view != null) {
            view.moveInfoWindow();
        }
        scheduleCameraChange();
    }

    /** Jumps straight to the end of the animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, owner);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("ci" + nextShapeId++, options, owner);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + nextShapeId++, options, owner);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextShapeId++, options, owner);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle, polygon and polyline. */
    public void clear() {
        showInfoWindow(null, null);
        markers.clear();
        circles.clear();
        polygons.clear();
        polylines.clear();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Called once, after the map is ready and laid out; set it again to be called again. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null && view != null) {
            scheduleMapLoaded();
        }
    }

    /** Called on the main thread after each camera move. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * Called by the map's view for a tap at (x, y) in its pixels: clicks the topmost visible marker within
     * TAP_RADIUS (if its listener doesn't take the click: shows its window and centres the camera on it),
     * else hides the shown info window and clicks the map.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible()) {
                Point point = projection.toScreenLocation(marker.getPosition());
                double dx = point.x - x;
                double dy = point.y - y;
                // A hit is any point within a circle around the marker's position, whatever its
                // icon or anchor; Google Maps hit-tests the drawn icon, which by default sits
                // above the point.
                if (dx * dx + dy * dy <= TAP_RADIUS * TAP_RADIUS) {
                    hit = marker;
                }
            }
        }
        if (hit != null) {
            OnMarkerClickListener listener = onMarkerClickListener;
            if (listener == null || !listener.onMarkerClick(hit)) {
                hit.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
        } else {
            if (infoWindowMarker != null) {
                infoWindowMarker.hideInfoWindow();
            }
            OnMapClickListener listener = onMapClickListener;
            if (listener != null) {
                listener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
            }
        }
    }

    /** Makes the window (null: none) the one shown, attached to the map's view; a click on it clicks the info window. */
    private void showInfoWindow(View window, final Marker marker) {
        infoWindowMarker = marker;
        infoWindowView = window;
        if (window != null) {
            // The window stays a live view, and any click listener already on it is replaced;
            // Google Maps shows the window as a rendered image rather than a live view, and
            // reports only clicks on the whole window, through the info-window listener.
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnInfoWindowClickListener listener = onInfoWindowClickListener;
                    if (listener != null && infoWindowMarker == marker) {
                        listener.onInfoWindowClick(marker);
                    }
                }
            });
        }
        if (view != null) {
            view.setInfoWindow(window, marker);
        }
    }

    private void scheduleMapLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final View v = view;
                if (v != null && v.getWindowToken() != null && v.isLayoutRequested()) {
                    // attached but not laid out yet: wait for the layout pass
                    v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchMapLoaded();
                                }
                            });
                        }
                    });
                } else {
                    dispatchMapLoaded();
                }
            }
        });
    }

    private void dispatchMapLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    private void scheduleCameraChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = onCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(camera);
                }
            }
        });
    }

    private class Owner implements MapObjectOwner {

        @Override
        public void onRemove(Object shape) {
            if (shape instanceof Marker) {
                markers.remove(shape);
            } else if (shape instanceof Circle) {
                circles.remove(shape);
            } else if (shape instanceof Polygon) {
                polygons.remove(shape);
            } else if (shape instanceof Polyline) {
                polylines.remove(shape);
            }
        }

        @Override
        public View onShowInfoWindow(Marker marker) {
            // With no adapter, or with both adapter methods giving null, the window is null and
            // nothing is shown, yet the marker still counts as showing its window; Google Maps
            // would fall back to its default window with the marker's title and snippet.
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    // This view is used as the whole window as it is; Google Maps places it inside
                    // its default window frame.
                    window = infoWindowAdapter.getInfoContents(marker);
                }
            }
            showInfoWindow(window, marker);
            return window;
        }

        @Override
        public void onHideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                showInfoWindow(null, null);
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }
}
