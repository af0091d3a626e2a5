/*
 * Shows reference points as markers on a Google map and keeps marker objects across recomputes by
 * point id, so points that persist are updated in place rather than added again. preCompute reads
 * the visible region and starts ComputeReferencePoints. Under this object's lock, that thread
 * builds one MarkerOptions per point, moves the current markers into the old set and posts
 * onComputationReady. draw then pairs options with points by index and reuses old markers whose id
 * matches. removeOldFromMap removes whatever was not reused.
 */
package info.obvobex.startrackwebservices.overlays;

import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.models.ReferencePoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class RPMarkersOverlay implements DrawableMapOverlay {

    /**
     * When false, draw adds and reuses nothing; toggleVisibilityOfMarkers applies the flag to
     * markers already on the map.
     */
    private boolean visible;

    StartrackApp app;
    Handler timer;

    ArrayList<ReferencePoint> referencePoints;
    ReadyToDrawCallback readyToDrawCallback;
    GoogleMap map;
    LatLng upperLeft, bottomRight;

    /**
     * Points known from the last compute pass, by id; the next pass filters these against the
     * viewport.
     */
    HashMap<Long, ReferencePoint> referencePointsHashMap;
    /**
     * Points of the previous set that lay inside the viewport captured by preCompute.
     */
    HashMap<Long, ReferencePoint> auxReferencePointsHashMap;
    /**
     * Markers on the map for the current pass, by point id.
     */
    HashMap<Long, Marker> markersHashMap;
    /**
     * Markers from earlier passes waiting to be reused by draw or removed by removeOldFromMap;
     * null when none are pending.
     */
    HashMap<Long, Marker> oldMarkersHashMap;

    public Long refPointIdToTap;

    /**
     * Options built by the compute pass, index-aligned with referencePoints.
     */
    ArrayList<MarkerOptions> markers;

    public RPMarkersOverlay(StartrackApp app, GoogleMap map, Handler timer, ReadyToDrawCallback readyToDrawCallback, ArrayList<ReferencePoint> referencePoints){

        referencePointsHashMap = new HashMap<>();
        auxReferencePointsHashMap = new HashMap<>();
        markers = new ArrayList<>();
        markersHashMap = new HashMap<>();
        oldMarkersHashMap = null;

        refPointIdToTap = null;

        visible = true;

        // The list is stored, not copied, so changes to it need a new preCompute before draw.
        setReferencePoints(referencePoints);
        this.app = app;
        this.map = map;
        this.timer = timer;
        this.readyToDrawCallback = readyToDrawCallback;
    }

    @Override
    public void preCompute() {

        // The corners are read here, before the thread starts, and kept for the filter in the
        // compute pass: farLeft serves as the top-left corner and nearRight as the bottom-right.
        upperLeft = map.getProjection().getVisibleRegion().farLeft;
        bottomRight = map.getProjection().getVisibleRegion().nearRight;

        ComputeReferencePoints computeReferencePoints = new ComputeReferencePoints();
        computeReferencePoints.start();
    }

    @Override
    public synchronized void draw(GoogleMap map) {

        if(!visible || referencePoints == null || referencePoints.isEmpty()) return;

        for(int i = 0; i < referencePoints.size(); i++){

            // Index i pairs options with point i, which holds only when markers was built from the
            // current referencePoints list, so setReferencePoints must be followed by preCompute
            // before draw.
            MarkerOptions marker = markers.get(i);
            ReferencePoint referencePoint = referencePoints.get(i);

            // Reuse a marker from the previous pass instead of adding a duplicate. Whatever stays
            // in oldMarkersHashMap is what removeOldFromMap() deletes.
            // A reused marker takes the point's current position, name and icon.
            if(oldMarkersHashMap != null && oldMarkersHashMap.containsKey(referencePoint.getId())){
                Marker reused = oldMarkersHashMap.remove(referencePoint.getId());
                reused.setPosition(marker.getPosition());
                reused.setTitle(marker.getTitle());
                reused.setIcon(marker.getIcon());
                markersHashMap.put(referencePoint.getId(), reused);
            } else if(!markersHashMap.containsKey(referencePoint.getId())){
                Marker addedMarker = map.addMarker(marker);
                if(addedMarker != null) markersHashMap.put(referencePoint.getId(), addedMarker);
            }
        }

        // In-view points of the previous set that are missing from the current list keep an
        // unclaimed old marker. That marker is moved back and the point is restored to the known
        // points, so both survive removeOldFromMap.
        Collection<ReferencePoint> referencePointsInRam = auxReferencePointsHashMap.values();

        for (ReferencePoint rPoint : referencePointsInRam) {

            if(oldMarkersHashMap != null
                    && oldMarkersHashMap.containsKey(rPoint.getId())
                        && !markersHashMap.containsKey(rPoint.getId())){
                markersHashMap.put(rPoint.getId(), oldMarkersHashMap.remove(rPoint.getId()));
                referencePointsHashMap.put(rPoint.getId(), rPoint);
            }
        }
    }

    /**
     * Sets every current marker to the visible flag rather than inverting it, so setVisible must
     * be called first.
     */
    public void toggleVisibilityOfMarkers(){

        Collection<Marker> markersInRam = markersHashMap.values();

        for(Marker m : markersInRam) {

            m.setVisible(visible);

        }

    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Inclusive test: longitude between the left and right edges, latitude between the bottom and
     * top edges.
     */
    private boolean isBetweenBounds(LatLng mPos, LatLng upperLeft, LatLng bottomRight){

        if(mPos.longitude >= upperLeft.longitude && mPos.latitude <= upperLeft.latitude && mPos.longitude <= bottomRight.longitude && mPos.latitude >= bottomRight.latitude) return true;
        return false;
    }

    public synchronized void setReferencePoints(ArrayList<ReferencePoint> referencePoints) {
        this.referencePoints = referencePoints;
    }

    public HashMap<Long, Marker> getMarkersHashMap() {
        return markersHashMap;
    }

    public HashMap<Long, ReferencePoint> getReferencePointsHashMap() {
        return referencePointsHashMap;
    }

    class ComputeReferencePoints extends Thread {

        @Override
        public void run() {
            // One pass at a time, and never while draw() reads the lists.
            synchronized (RPMarkersOverlay.this) {

                // aux is filled from the points of the previous pass, before
                // referencePointsHashMap is rebuilt below.
                auxReferencePointsHashMap.clear();

                Collection<ReferencePoint> referencePointsInRam = referencePointsHashMap.values();

                for (ReferencePoint rPoint : referencePointsInRam) {
                    if(isBetweenBounds(new LatLng(rPoint.getLatitude(), rPoint.getLongitude()), upperLeft, bottomRight)) auxReferencePointsHashMap.put(rPoint.getId(), rPoint);
                }

                referencePointsHashMap.clear();

                // Swap in an empty map; draw() moves reused markers back into it. Markers of a pass
                // that was not drawn yet stay among the old ones, so removeOldFromMap() still finds them.
                if(oldMarkersHashMap == null) oldMarkersHashMap = markersHashMap;
                else oldMarkersHashMap.putAll(markersHashMap);
                markersHashMap = new HashMap<>();

                // Rebuilt in list order so index i matches referencePoints.get(i) in draw.
                markers.clear();

                for(ReferencePoint refPoint : referencePoints) {

                    MarkerOptions marker = new MarkerOptions();

                    marker.title(refPoint.getName());

                    marker.snippet("rp-" + refPoint.getId());

                    marker.position(new LatLng(refPoint.getLatitude(), refPoint.getLongitude()));

                    // Each known type has its own icon; an unknown type is changed to
                    // REFERENCE_POINT on the point itself and gets that icon.
                    switch(refPoint.getType()){
                        case ReferencePoint.REFERENCE_POINT:
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ref0));
                            break;
                        case ReferencePoint.CHECK_POINT:
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ref1));
                            break;
                        case ReferencePoint.CLIENT:
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ref2));
                            break;
                        case ReferencePoint.MECANIC:
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ref3));
                            break;
                        case ReferencePoint.PARKING:
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ref4));
                            break;
                        default:
                            refPoint.setType(ReferencePoint.REFERENCE_POINT);
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ref0));
                            break;
                    }

                    marker.anchor(0.5f, 0.5f);

                    // The first point with a given id is the one kept.
                    if(!referencePointsHashMap.containsKey(refPoint.getId())){
                        referencePointsHashMap.put(refPoint.getId(), refPoint);
                    }

                    markers.add(marker);

                }

                // The callback runs later on the handler's thread; a draw called from it takes the
                // same lock, so it runs only after this pass ends.
                timer.post(new Runnable() {
                    @Override
                    public void run() {
                        readyToDrawCallback.onComputationReady(RPMarkersOverlay.this);
                    }
                });
            }
        }
    }

    /**
     * Removes each marker left in the old set from the map and resets the set to null, so the next
     * compute pass starts a fresh old set.
     */
    public synchronized void removeOldFromMap() {
        if(oldMarkersHashMap != null){
            Collection<Marker> markers = oldMarkersHashMap.values();
            for (Marker marker : markers) {
                marker.remove();
            }
            oldMarkersHashMap.clear();
            oldMarkersHashMap = null;
        }
    }
}
