/*
 * Draws one place geofence on a Google map, coloured by the place type. The shape is either a
 * polygon from the place's vertices or a circle around its centre. preCompute builds the shape
 * options on a new thread and posts onComputationReady through the handler. draw, called after
 * that, replaces any shape this overlay drew before. recolor redraws a shape already on the map in
 * a new type colour, zoomInReferencePoint moves the camera to fit the place, and removeFromMap
 * removes and forgets the drawn shapes.
 */
package info.obvobex.startrackwebservices.overlays;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.map.DrawInMapUtil;
import info.obvobex.startrackwebservices.models.PlaceModel;

public class PlaceOverlay implements DrawableMapOverlay {

    public static final int DEFAULT_ZOOM = 16;
    /**
     * Padding in dp around camera fits, converted to pixels in zoomInReferencePoint.
     */
    public static final int DEFAULT_PADDING = 20;
    public Thread computeThread;
    private Circle circularGeofence;
    private Polygon polygonalGeofence, invertedPolygonalGeofence;
    /**
     * Options built by preCompute and added to the map by draw, so draw must run after
     * onComputationReady.
     */
    private CircleOptions circularGeofenceRaw;
    private PolygonOptions geofenceRaw;
    private ReadyToDrawCallback callback;
    private Handler handler;
    private Context context;
    private boolean isPolygon;
    private PlaceModel place;

    public PlaceOverlay(Context context, ReadyToDrawCallback readyToDrawCallback, Handler handler, PlaceModel place, boolean isPolygon){
        this.context = context;
        this.callback = readyToDrawCallback;
        this.handler = handler;
        this.place = place;
        this.isPolygon = isPolygon;
        if(!isPolygon) {
            // A circle place with radius 0 gets radius 5, written onto the shared model, so the
            // camera fit below takes its radius branch.
            if(place.getRadius() == 0.0) place.setRadius(5.0);
        }
    }

    @Override
    public void preCompute() {
        if(isPolygon) {
            computeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The colour comes from the place type and is used for both the fill and the 3
                    // px stroke.
                    int colorToUse = DrawInMapUtil.getColorByType(place.getType());
                    geofenceRaw = DrawInMapUtil.getPolygon(place.getVertices(), false);
                    geofenceRaw.fillColor(colorToUse);
                    geofenceRaw.strokeColor(colorToUse);
                    geofenceRaw.strokeWidth(3f);
                    // Posting runs the callback on the handler's thread, only after geofenceRaw
                    // has been set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComputationReady(PlaceOverlay.this);
                        }
                    });
                }
            });
            computeThread.start();
        } else {
            computeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int colorToUse = DrawInMapUtil.getColorByType(place.getType());
                    circularGeofenceRaw = new CircleOptions()
                            .center(new LatLng(place.getLatitude(), place.getLongitude()))
                            .radius(place.getRadius())
                            .fillColor(colorToUse)
                            .strokeColor(colorToUse)
                            .strokeWidth(3f);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComputationReady(PlaceOverlay.this);
                        }
                    });
                }
            });
            computeThread.start();
        }
    }

    @Override
    public void draw(GoogleMap map) {
        // Removing first keeps repeated draws from stacking copies of the shape.
        remove();
        if(isPolygon) {
            polygonalGeofence = map.addPolygon(geofenceRaw);
        } else {
            circularGeofence = map.addCircle(circularGeofenceRaw);
        }
    }

    /**
     * Stores the new type on the place even when nothing is drawn. The shape is recoloured only
     * when one is on the map, by updating its options and drawing it again.
     */
    public void recolor(GoogleMap map, int type){
        place.setType(type);
        if(isPolygon) {
            if (polygonalGeofence != null) {
                geofenceRaw.fillColor(DrawInMapUtil.getColorByType(type));
                geofenceRaw.strokeColor(DrawInMapUtil.getColorByType(type));
                polygonalGeofence.remove();
                draw(map);
            }
        } else {
            if (circularGeofence != null) {
                circularGeofenceRaw.fillColor(DrawInMapUtil.getColorByType(type));
                circularGeofenceRaw.strokeColor(DrawInMapUtil.getColorByType(type));
                circularGeofence.remove();
                draw(map);
            }
        }
    }

    /**
     * Moves the camera to fit the place. A polygon fits its vertex bounding box, and a circle with
     * positive radius fits a box of that radius around its centre. Otherwise the zoom level is
     * chosen from the radius.
     */
    public void zoomInReferencePoint(GoogleMap map, int width, int height) {
        LatLng refPos = new LatLng(place.getLatitude(), place.getLongitude());
        // Converts 20 dp to pixels for the current screen density.
        float paddingZoomIn = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PADDING, context.getResources().getDisplayMetrics());
        if(isPolygon){
            double lefterX, righterX, lowerY, higherY;
            // The box starts at the first vertex, so the list must hold at least one vertex; it
            // then grows to the minimum and maximum longitude and latitude.
            LatLng firstPos = place.getVertices().get(0);
            lefterX = firstPos.longitude;
            righterX = firstPos.longitude;
            lowerY = firstPos.latitude;
            higherY = firstPos.latitude;
            for(int i = 1; i < place.getVertices().size(); i++){
                LatLng position = place.getVertices().get(i);
                if(lefterX > position.longitude) lefterX = position.longitude;
                if(righterX < position.longitude) righterX = position.longitude;
                if(lowerY > position.latitude) lowerY = position.latitude;
                if(higherY < position.latitude) higherY = position.latitude;
            }
            LatLng southWest = new LatLng(lowerY, lefterX);
            LatLng northEast = new LatLng(higherY, righterX);
            LatLngBounds latLngBounds = new LatLngBounds(southWest, northEast);
            try {
                // A camera fit with no size throws IllegalStateException when the map has no
                // layout yet; the retry passes the given width and height instead.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) paddingZoomIn));
            } catch (IllegalStateException ise){
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width,height, (int) paddingZoomIn));
            }
        } else if(place.getRadius() > 0) {
            // Dividing by 6367000 turns the radius into an angle in radians, then into degrees of
            // latitude; longitude degrees are widened by 1/cos(latitude). For example, radius 6367
            // m at latitude 60 gives 0.001 rad, about 0.0573 degrees north-south and 0.1146
            // degrees east-west.
            double radiusInRadians = place.getRadius() / 6367000.0; //radius in radians
            double realRadius = Math.toDegrees(radiusInRadians);
            double realXRadius = realRadius / Math.cos(place.getLatitude() * 0.017453292519943295);
            // sin 90 and cos 0 are 1, and sin 270 and cos 180 are -1, so the bounds run from the
            // centre minus both offsets to the centre plus both.
            LatLng northpoint = new LatLng(place.getLatitude() + realRadius * Math.sin(Math.toRadians(90)),
                    place.getLongitude() + realXRadius *Math.cos(Math.toRadians(0)));
            LatLng southpoint = new LatLng(place.getLatitude() + realRadius * Math.sin(Math.toRadians(270)),
                    place.getLongitude() + realXRadius *Math.cos(Math.toRadians(180)));
            LatLngBounds latLngBounds = new LatLngBounds(southpoint, northpoint);
            try {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) paddingZoomIn));
            } catch (IllegalStateException ise){
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width,height, (int) paddingZoomIn));
            }
        } else {
            // Starting at zoom 1, each pass halves cir and raises zoom by one while width times
            // cir exceeds the radius; the result is capped at 20.
            double meters = 40075004.0;
            double cir = meters / 256.0;
            int zoom = 1;
            // Halve meters-per-pixel for each zoom level until the map width fits the radius
            while (width * cir > place.getRadius()) {
                cir = cir / 2.0;
                zoom++;
            }
            if (zoom > 20) {
                zoom = 20;
            }
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(refPos, zoom));

        }
    }

    /**
     * Takes the shapes off the map but keeps the references, so recolor still treats them as
     * drawn.
     */
    public void remove(){
        if(polygonalGeofence != null) polygonalGeofence.remove();
        if(circularGeofence != null) circularGeofence.remove();
    }

    /**
     * Also nulls each reference, so recolor does nothing until the next draw.
     */
    public void removeFromMap() {

        if(polygonalGeofence != null) {
            polygonalGeofence.remove();
            polygonalGeofence = null;
        }
        if(invertedPolygonalGeofence != null) {
            invertedPolygonalGeofence.remove();
            invertedPolygonalGeofence = null;
        }

        if(circularGeofence != null) {
            circularGeofence.remove();
            circularGeofence = null;
        }
    }

    public PlaceModel getPlace() {
        return place;
    }

    /**
     * Replacing the place does not rebuild the shape options; preCompute must run again before
     * draw reflects it.
     */
    public void setPlace(PlaceModel place) {
        this.place = place;
    }

    /**
     * Returns the thread started by the latest preCompute call.
     */
    public Thread getComputeThread() {
        return computeThread;
    }
    
}
