package info.obvobex.startrackwebservices.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.interfaces.ClientToRegister;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.models.Trip;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

import java.util.ArrayList;

public class TripWithMarkersOverlay implements ClientToRegister, DrawableMapOverlay {

    /**
     * Padding in pixels around the trip bounds when fitting the camera.
     */
    public final static int MAP_PADDING = 80;

    Context context;
    GoogleMap map;
    Trip trip;
    PolylineOptions tripDraw;
    MarkerOptions[] markers;
    private static volatile int oneInstance = 0;
    boolean showBitmaps = true;
    boolean zoomedOnce = false;
    private OnDrawFinishedListener onDrawFinishedListener;
    // Markers already added to the map, keyed by trip point id
    LongSparseArray<Marker> markersHashMap = new LongSparseArray<>();
    // Cache of arrow bitmaps per heading degree, for lazy load
    private BitmapDescriptor arrows[] = new BitmapDescriptor[360];
    private static final String TAG = "TRIP";
    Projection projection;
    private int strokeWidth;
    private float lastZoomLvl;
    public Long pendentToShow = -1l;
    private Polyline polyline;
    ReadyToDrawCallback readyToDrawCallback;

    private Handler timer;

    private double righterX = 0;
    private double lowerY = 0;
    private double higherY = 0;
    private double lefterX = 0;

    public TripWithMarkersOverlay(Context context, Handler timer, GoogleMap map, Trip trip, ReadyToDrawCallback readyToDrawCallback) {
        super();
        this.context = context;
        this.map = map;
        this.trip = trip;
        this.timer = timer;
        this.readyToDrawCallback = readyToDrawCallback;
        projection = this.map.getProjection();
        // Calculate Stroke Width
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int height = point.y;
        int width = point.x;
        int result = height * width;
        // Stroke width grows with the screen's pixel count. A 480x800 screen gives 384000, above
        // 307200, so the width is 6.
        if (result <= 136320) {
            strokeWidth = 3;
        } else if (result > 136320 && result <= 150400) {
            strokeWidth = 4;
        } else if (result > 150400 && result <= 307200) {
            strokeWidth = 5;
        } else {
            strokeWidth = 6;
        }
        lastZoomLvl = map.getCameraPosition().zoom;
        initialize();
    }

    // =========================================== Methods ===================================== //

    /**
     * This method initializes the MarkerOptions Array
     */
    private void initialize() {
        // Markers size is equal to tripPoints.size
        int tripPointsLength = trip.getTripPoints().size();
        markers = new MarkerOptions[tripPointsLength];
        LatLng latLng;
        TripPoint tripPoint;
        ArrayList<TripPoint> tripPoints = trip.getTripPoints();

        lefterX = 0;
        higherY = 0;
        lowerY = 0;
        righterX = 0;

        for (int i = 0; i < tripPointsLength; i++) {
            tripPoint = tripPoints.get(i);

            // Update the boundaries for current TRIP
            if (lefterX == 0) {
                lefterX = tripPoint.getLongitude();
            } else if (lefterX > tripPoint.getLongitude()) {
                lefterX = tripPoint.getLongitude();
            }
            if (righterX == 0) {
                righterX = tripPoint.getLongitude();
            } else if (righterX < tripPoint.getLongitude()) {
                righterX = tripPoint.getLongitude();
            }
            if (lowerY == 0) {
                lowerY = tripPoint.getLatitude();
            } else if (lowerY > tripPoint.getLatitude()) {
                lowerY = tripPoint.getLatitude();
            }
            if (higherY == 0) {
                higherY = tripPoint.getLatitude();
            } else if (higherY < tripPoint.getLatitude()) {
                higherY = tripPoint.getLatitude();
            }

            // START THE INITIALIZATION
            latLng = new LatLng(tripPoint.getLatitude(), tripPoint.getLongitude());
            markers[i] = new MarkerOptions().position(latLng);
            markers[i].snippet("tp-" + tripPoint.getId());
            if (tripPoint.getNumberOfAlerts() != null && tripPoint.getNumberOfAlerts() >= 1) {
                markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.redflag));
            } else {
                // The start and end icons are anchored at opposite bottom corners, so they sit on
                // opposite sides of their point instead of stacking.
                if (i == 0) {
                    markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_start)).anchor(1.0f, 1.0f);
                } else if (i == (tripPointsLength - 1)) {
                    markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end)).anchor(0.0f, 1.0f);
                } else {
                    int reason = tripPoint.getReason();
                    // Reason codes without a case here leave the icon unset; such points only get
                    // an icon later, as an arrow from LazyLoad or addMarker.
                    switch (reason) {
                        case TripPoint.RSN_POWERSAVE_INITIATED:
                        case TripPoint.RSN_BATLOW:
                            markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end));
                            break;
                        case TripPoint.RSN_IGNON_NOGPS:
                        case TripPoint.RSN_IGNON:
                            markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.start));
                            break;
                        case TripPoint.RSN_IGNOFF_NOGPS:
                        case TripPoint.RSN_IGNOFF:
                            markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.park));
                            break;
                        case TripPoint.RSN_CHECK_IN:
                            markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.checkin));
                            markers[i].anchor(0.5f, 0.5f);
                            break;
                        case TripPoint.RSN_STOP:
                            long duration = tripPoint.getStopDuration();
                            // Duration 1800 or more picks stop2, 900 to 1799 picks stop1, anything
                            // lower stop0.
                            if (duration >= 1800) {
                                markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.stop2));
                            } else if (duration >= 900) {
                                markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.stop1));
                            } else {
                                markers[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.stop0));
                            }
                            markers[i].anchor(0.5f, 0.5f);
                            break;
                    }
                }
            }
        }
        // The camera is fitted to the trip only once per overlay; later calls keep the user's
        // camera. newLatLngBounds with padding needs the map to be laid out already.
        if (!zoomedOnce) {
            LatLng southwest = new LatLng(lowerY, lefterX);
            LatLng northeast = new LatLng(higherY, righterX);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), MAP_PADDING);
            map.moveCamera(update);
            zoomedOnce = true;
        }
    }

    /**
     * This method simply show the trip all at once. i.e
     * to make sure resuming map will not render to any other location
     */
    public void centerMap(boolean withAnimation) {
        LatLng southwest = new LatLng(lowerY, lefterX);
        LatLng northeast = new LatLng(higherY, righterX);
        LatLngBounds latLngBounds = new LatLngBounds(southwest, northeast);
        if (withAnimation) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, MAP_PADDING));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, MAP_PADDING));
        }
        zoomedOnce = true;
    }


    /**
     * Draw all markers on tripPoints.
     */
    private void drawMarkers() {
        for (int i = 0; i < markers.length; i++) {
            Marker marker = null;
            TripPoint tripPoint = trip.getTripPoints().get(i);
            // A point that already has a tracked marker (e.g. from LazyLoad) gets no second one.
            if (markersHashMap.get(tripPoint.getId()) != null) continue;
            // Alert points with reason 0 are always drawn. Other reason 0 points are drawn only
            // above zoom 16 and once they have an icon. Points with other reasons are drawn
            // whenever they have an icon.
            if (tripPoint.getNumberOfAlerts() != null && tripPoint.getNumberOfAlerts() >= 1 && tripPoint.getReason() == TripPoint.IN_MOVEMENT) {
                marker = map.addMarker(markers[i]);
            } else {
                if (tripPoint.getReason() == TripPoint.IN_MOVEMENT) {
                    if (showBitmaps) {
                        if (markers[i].getIcon() != null) {
                            marker = map.addMarker(markers[i]);
                        }
                    }
                } else {
                    if (markers[i].getIcon() != null) {
                        marker = map.addMarker(markers[i]);
                    }
                }
            }
            // Only the first marker per trip point id is kept in markersHashMap.
            if (marker != null && markersHashMap.get(tripPoint.getId()) == null) {
                markersHashMap.put(tripPoint.getId(), marker);
            }
        }
    }

    /**
     * Check the screen distance between current point and the last point stored on tripDraw.
     * If the distance is greater than 25 pixels, the point will be stored, otherwise it will be ignored.
     * For each stored point an arrow is added at the middle of the segment, unless it
     * would be 40 pixels or less away from the previous arrow.
     */
    public PolylineOptions calculateTripPolylineAndSpan() {
        boolean shouldAdd;
        LatLng midPoint;// Half way between
        Point auxPoint, beforePoint = null, arrowPoint = null;
        LatLng beforeLatLng = null;
        LatLng actualLatLng;
        TripPoint tp;
        PolylineOptions pOpt = new PolylineOptions();
        pOpt.width(strokeWidth);
        pOpt.color(Color.argb(255, 77, 122, 255));
        shouldAdd = true;
        int tripSize = trip.getTripPoints().size();
        for (int i = 0; i < tripSize; i++) {
            tp = trip.getTripPoints().get(i);
            actualLatLng = new LatLng(tp.getLatitude(), tp.getLongitude());
            // Screen positions come from the projection saved at construction or on the last zoom
            // change, so thinning and arrow size depend on the zoom of that projection.
            auxPoint = projection.toScreenLocation(actualLatLng);
            // If first element, add to the polyline
            if (beforePoint != null) {
                // Distance is measured from the last accepted point, not the last seen one. With
                // points 10 px apart, the next two are dropped and the one 30 px away is kept.
                double d = cartesianDistance(auxPoint, beforePoint);
                if (d > 25) {
                    shouldAdd = true;
                } else {
                    shouldAdd = false;
                }
                if (shouldAdd) {
                    // Find MidPoint and add an arrow based on beforeLatLng and actualLatLng
                    midPoint = findMidVertex(beforeLatLng, actualLatLng);
                    Point lastPointMid = projection.toScreenLocation(midPoint);
                    // Arrows closer than 40 px to the previous arrow are skipped, though the point
                    // itself is still added to the line.
                    if (arrowPoint == null || cartesianDistance(arrowPoint, lastPointMid) > 40) {
                        Point finalArrowPt = projection.toScreenLocation(actualLatLng);
                        addArrow(pOpt, lastPointMid, finalArrowPt);
                        arrowPoint = new Point(lastPointMid);
                    }
                    pOpt.add(actualLatLng);
                }
            } else {// Adds first coordinate
                pOpt.add(actualLatLng);
            }
            // shouldAdd starts true, so the first point always becomes the reference; a dropped
            // point leaves the reference where it was.
            if (shouldAdd) {
                beforePoint = new Point(auxPoint);
                beforeLatLng = new LatLng(actualLatLng.latitude, actualLatLng.longitude);
            }
        }
        return pOpt;
    }

    /**
     * Adds a triangle on polyline around the median point, with its tip
     * pointing towards pAux.
     * <p/>
     * The tip follows the slope of the line from the median to pAux; the base
     * follows the perpendicular slope.
     *
     * @param pOpt   Polyline options to build the trip draw.
     * @param median Median point of the triangle.
     * @param pAux   Point the arrow points to.
     */
    public void addArrow(PolylineOptions pOpt, Point median, Point pAux) {
        Point corner1;
        Point corner2;
        Point corner3;
        int m;
        int n;
        double a1 = 0;
        double a2 = 0;
        double cos1;
        double sin1;
        double cos2;
        double sin2;
        // Screen y grows downward, so div >= 0 means pAux is below the median on screen; the signs
        // of sub and div, not the atan result, set the direction of each offset below.
        double sub = pAux.x - median.x;
        double div = pAux.y - median.y;
        // A vertical segment would divide by zero in the slope, so the angles are set directly:
        // plus or minus pi/2 for the tip and pi/4 for the base.
        if (sub == 0) {// Vertical line, paralel to side
            if (pAux.y > median.y) {
                a1 = Math.PI / 2;
                a2 = Math.PI / 4;
            } else {
                a1 = -1 * Math.PI / 2;
                a2 = Math.PI / 4;
            }
        } else {// Normal line, diagonal
            double inclination1 = div / sub;
            double inclination2;
            // A horizontal segment has no finite perpendicular slope, so the base angle falls back
            // to atan(1), a 45 degree base.
            if (inclination1 == 0) {
                inclination2 = Math.atan(1);
            } else {
                inclination2 = -1 / inclination1;
                inclination2 = Math.atan(inclination2);
            }
            a1 = Math.atan(inclination1);
            a2 = (inclination2);
        }
        cos1 = Math.cos(a1);
        sin1 = Math.sin(a1);
        cos2 = Math.cos(a2);
        sin2 = Math.sin(a2);
        // Calculates diff
        m = (int) Math.abs(sin1 * (strokeWidth + 1.5));
        n = (int) Math.abs(cos1 * (strokeWidth + 1.5));
        int m2 = (int) Math.abs(sin2 * (strokeWidth + 1.5));
        int n2 = (int) Math.abs(cos2 * (strokeWidth + 1.5));
        int x1;
        int x2;
        int x3;
        int y1;
        int y2;
        int y3;
        if (sub >= 0) {
            x1 = median.x + n;
            x2 = median.x + n2;
            x3 = median.x - n2;
        } else {
            x1 = median.x - n;
            x2 = median.x - n2;
            x3 = median.x + n2;
        }
        if (div >= 0) {
            y1 = median.y + m;
            y2 = median.y - m2;
            y3 = median.y + m2;
        } else {
            y1 = median.y - m;
            y2 = median.y + m2;
            y3 = median.y - m2;
        }
        corner1 = new Point(x1, y1);
        corner2 = new Point(x3, y3);
        corner3 = new Point(x2, y2);
        // The triangle is written into the trip polyline itself and closed back on corner1; the
        // caller then adds the real point, so the line runs from corner1 on to it.
        pOpt.add(projection.fromScreenLocation(corner1));
        pOpt.add(projection.fromScreenLocation(corner2));
        pOpt.add(projection.fromScreenLocation(corner3));
        pOpt.add(projection.fromScreenLocation(corner1));
    }

    /**
     * Finds the middle point between two given coordinates.
     * This is used to get the triangle median.
     *
     * @return The coordinates of the middle point.
     */
    public static LatLng findMidVertex(LatLng line1, LatLng line2) {
        return new LatLng((line1.latitude + line2.latitude) / 2, (line1.longitude + line2.longitude) / 2);
    }

    /**
     * Finds the euclidean distance between these two points.
     *
     * @param line1 First location
     * @param line2 Second location
     * @return The cartesian distance between those two points.
     */
    public static double cartesianDistance(Point line1, Point line2) {
        return Math.sqrt(Math.pow((line2.x - line1.x), 2) + Math.pow((line2.y - line1.y), 2));
    }

    /**
     * What to do when camera updates?
     */
    @Override
    public void cameraEvent(CameraPosition newCameraPosition) {
        // Plain points are only shown above zoom 16, and arrows are only loaded there.
        showBitmaps = (newCameraPosition.zoom > 16.0f);
        // oneInstance keeps a new LazyLoad from starting while it is 1; the constructor sets it
        // and run() resets it once it has gone through every point.
        if (oneInstance == 0 && showBitmaps) {
            // farLeft and nearRight are used as the top-left and bottom-right corners of a
            // latitude/longitude box.
            LazyLoad lazyLoad = new LazyLoad(map.getProjection().getVisibleRegion().farLeft, map.getProjection().getVisibleRegion().nearRight);
            lazyLoad.start();
        }
        // Re project
        if (newCameraPosition.zoom != lastZoomLvl) {
            projection = map.getProjection();
        }
    }


    public void setOnDrawFinishedListener(OnDrawFinishedListener onDrawFinishedListener) {
        this.onDrawFinishedListener = onDrawFinishedListener;
    }


    public Marker addMarker(TripPoint tp, int index) {
        Marker m = null;
        // A point LazyLoad has not reached yet gets its arrow here, so it is added all the same.
        if (markers[index].getIcon() == null) {
            markers[index].icon(arrow(tp)).anchor(0.5f, 0.5f);
        }
        m = map.addMarker(markers[index]);
        if (m != null && markersHashMap.get(tp.getId()) == null) {
            markersHashMap.put(tp.getId(), m);
        }
        return m;
    }


    /**
     * The point's arrow. The heading is truncated to int and used as an index into the 360-entry
     * arrow cache, so it must lie in 0 to 359. Each heading's arrow bitmap is built once and reused
     * for every later point with the same heading.
     */
    private BitmapDescriptor arrow(TripPoint tp) {
        int arrowHead = (int) tp.getHeading();
        if (arrows[arrowHead] == null) {
            Bitmap arrowBitmap = ImageHelper.getThumbnailBitmap(false, 14, 14, 0, 0, context.getResources(), R.drawable.arrow, 0, true, arrowHead);
            arrows[arrowHead] = BitmapDescriptorFactory.fromBitmap(arrowBitmap);
        }
        return arrows[arrowHead];
    }

    public Trip getTrip() {
        return trip;
    }


    @Override
    public void draw(GoogleMap map) {
        Log.d("OVERLAY", "tripDraw: " + tripDraw);
        // Nothing is drawn until preCompute has produced tripDraw; the listener is still notified.
        if (tripDraw != null && map != null) {
            polyline = map.addPolyline(tripDraw);
            drawMarkers();
        }
        if (onDrawFinishedListener != null) {
            onDrawFinishedListener.onDrawFinished(this);
        }

    }

    public void removeFromMap() {
        for (int i = 0; i < markersHashMap.size(); i++) {
            markersHashMap.get(markersHashMap.keyAt(i)).remove();
        }
        if (polyline != null) {
            polyline.remove();
        }
        // Clearing lets a later draw add the markers again.
        markersHashMap.clear();
    }

    public LongSparseArray<Marker> getMarkersHashMap() {
        return markersHashMap;
    }

    public void setPendentToShow(Long pendingPointIdToShow) {
        this.pendentToShow = pendingPointIdToShow;
    }

    public Long getPendentToShow() {
        return this.pendentToShow;
    }

    // ====================================== Internal Classes ================================= //

    /**
     * Thread that lazily adds arrow markers for the trip points
     * inside the area of the map currently visible on the device.
     */
    class LazyLoad extends Thread {
        LatLng bottomRight, topLeft;

        /**
         * Default constructor for LazyLoad
         *
         * @param topLeft     current top-left point of map, visible to client
         * @param bottomRight current bottom-right point of map, visible to client
         */
        public LazyLoad(LatLng topLeft, LatLng bottomRight) {
            super();
            oneInstance = 1;
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
        }

        @Override
        public void run() {
            Log.d(TAG, "Starting thread. markers.length: " + markers.length + ", tripPointsLength: " + trip.getTripPoints().size());
            TripPoint tp;
            // Locks the trip point list while markers are read and icons assigned.
            synchronized (trip.getTripPoints()) {
                for (int superIndex = 0; superIndex < markers.length; superIndex++) {
                    Log.d(TAG, ">> superIndex: " + superIndex);
                    if (superIndex > trip.getTripPoints().size()){
                        break;
                    }
                    tp = trip.getTripPoints().get(superIndex);
                    LatLng arrowGeoPoint = markers[superIndex].getPosition();
                    boolean isOnCurrentVisibleArea = arrowGeoPoint.longitude >= topLeft.longitude &&
                            arrowGeoPoint.latitude <= topLeft.latitude &&
                            arrowGeoPoint.longitude <= bottomRight.longitude &&
                            arrowGeoPoint.latitude >= bottomRight.latitude;

                    if (isOnCurrentVisibleArea) {
                        // Icons already set by reason or alert are kept; only points without one
                        // get an arrow.
                        if (markers[superIndex].getIcon() == null) {
                            markers[superIndex].icon(arrow(tp)).anchor(0.5f, 0.5f);
                        }
                        // Map calls are posted to the handler rather than made from this thread.
                        timer.postDelayed(new AddMarkerRunnable(superIndex, tp), 0);
                    }
                }
            }
            oneInstance = 0;
        }
    }

    /**
     * Adds the marker of a single trip point, posted to the handler.
     */
    private class AddMarkerRunnable implements Runnable {
        final int indexR;
        final TripPoint tripPoint;

        public AddMarkerRunnable(int i, TripPoint tripPoint) {
            this.tripPoint = tripPoint;
            this.indexR = i;
        }

        @Override
        public void run() {
            Marker m = null;
            // A point that already has a tracked marker is skipped, so repeated LazyLoad runs add
            // no second marker for it.
            if (markersHashMap.get(tripPoint.getId()) == null) {
                if (tripPoint.getReason() == TripPoint.IN_MOVEMENT && (tripPoint.getNumberOfAlerts() == null || tripPoint.getNumberOfAlerts() == 0)) {
                    if (showBitmaps) {
                        if (markers[indexR].getIcon() != null) {
                            m = map.addMarker(markers[indexR]);
                        }
                    }
                } else {
                    if (markers[indexR].getIcon() != null)
                        m = map.addMarker(markers[indexR]);
                }
            }
            if (m != null) {
                markersHashMap.put(tripPoint.getId(), m);
            }
        }
    }

    @Override
    public void preCompute() {
        ComputeStuff cs = new ComputeStuff();
        cs.start();
    }

    class ComputeStuff extends Thread {

        @Override
        public void run() {
            // tripDraw is set before the callback is posted, so draw() run from the callback sees
            // the computed polyline.
            tripDraw = calculateTripPolylineAndSpan();
            timer.post(new Runnable() {
                @Override
                public void run() {
                    readyToDrawCallback.onComputationReady(TripWithMarkersOverlay.this);
                }
            });
        }
    }

    /**
     * Listener notified when the overlay has been drawn on the map.
     */
    public interface OnDrawFinishedListener {
        void onDrawFinished(TripWithMarkersOverlay drawableMapOverlay);
    }


}
