/*
 * Builds one oriented vehicle-icon marker per asset on a worker thread, then adds those markers to
 * a Google map and tracks them by asset id. preCompute clears the pending marker list and starts a
 * ComputeThread. That thread runs addOverlay for each asset in list order and then posts
 * onComputationReady through the handler. draw, expected after that callback, waits a bounded time
 * on the shared running flag and pairs marker i with asset i. removeFromMap removes every marker
 * draw added and empties the id map.
 */
package info.obvobex.startrackwebservices.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AssetsOverlay implements DrawableMapOverlay {

    /**
     * Width and height passed to the thumbnail loader for every vehicle icon.
     */
    public static final int VEHICLE_MARKER_SIZE = 37;
    private ReadyToDrawCallback drawCallback;
    private Handler handler;
    private Context context;

    /**
     * Filled by addOverlay in the same order as vehiclesData; draw reads both lists by index, so
     * they must stay aligned.
     */
    private ArrayList<MarkerOptions> vehiclesMarkers = new ArrayList<>();
    private ComputeThread computeStuff;
    /**
     * Set true by the compute thread while it builds markers; draw polls it to know when to stop
     * waiting.
     */
    private boolean computeStuffOverlayingRunning;

    private ArrayList<AssetModel> vehiclesData;

    /**
     * Holds the markers draw placed on the map, keyed by asset id; removeFromMap removes and
     * clears them.
     */
    HashMap<Long, Marker> vehiclesHashMap = new HashMap<>();

    public AssetsOverlay(Context context, Handler handler, ReadyToDrawCallback drawCallback, ArrayList<AssetModel> vehicles){
        this.drawCallback = drawCallback;
        this.handler = handler;
        this.context = context;
        computeStuffOverlayingRunning = false;
        // Copies the list so later changes to the caller's list do not alter what is drawn; a null
        // list gives an empty overlay that draw skips.
        if(vehicles != null){
            vehiclesData = new ArrayList<>(vehicles.size());
            for (AssetModel asset : vehicles) {
                vehiclesData.add(asset);
            }
        } else {
            vehiclesData = new ArrayList<>();
        }
    }

    @Override
    public void preCompute() {
        // Clearing first keeps markers from an earlier pass from shifting the index pairing that
        // draw relies on.
        vehiclesMarkers.clear();
        computeStuff = new ComputeThread();
        computeStuff.start();
    }

    /**
     * Runs addOverlay for each asset on this thread, then posts the ready callback to the handler
     * so the callback runs on the handler's thread.
     */
    public class ComputeThread extends Thread {
        @Override
        public void run() {
            if(vehiclesData != null){
                computeStuffOverlayingRunning = true;
                for(AssetModel vehicle : vehiclesData){
                    // Once interrupted, the remaining assets get no marker, so draw later stops at
                    // the first asset that has none.
                    if(!isInterrupted() && context != null) addOverlay(vehicle);
                }
                computeStuffOverlayingRunning = false;
            }
            // An interrupted pass posts no callback, so a partial result does not request a draw.
            if(!isInterrupted() && context != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(drawCallback != null) drawCallback.onComputationReady(AssetsOverlay.this);
                    }
                });
            }
        }
    }

    @Override
    public void draw(GoogleMap map) {
        if(vehiclesData == null || vehiclesData.isEmpty()) return;

        // Wait (bounded) for the compute thread to finish building the markers
        long sleepCounter = 0, sleepTime = 250;
        // The wait limit is 100 ms per asset, clamped to 10 to 60 s. For example, 50 assets give
        // 5000 ms, raised to 10000, and 1000 assets give 100000, lowered to 60000. Each pass
        // sleeps 250 ms, so a 10000 ms limit breaks after 41 passes, when the counter reaches
        // 10250.
        long limitTime = vehiclesData.size() * 100;
        if(limitTime > 60000) limitTime = 60000;
        if(limitTime < 10000) limitTime = 10000;
        while(computeStuffOverlayingRunning){
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e){
                Log.e("ARRAY", "Thread.sleep() failed.");
            }
            sleepCounter += sleepTime;
            if(sleepCounter > limitTime) break;
        }

        int length = vehiclesData.size();
        for (int i = 0; i < length; i++) {
            AssetModel vehicle = vehiclesData.get(i);
            // Fewer markers than assets means the compute pass was cut short or was still running
            // when the wait ran out; markers added so far stay on the map.
            if(i >= vehiclesMarkers.size()){
                Log.e("ARRAY", "Index out of bounds! i: "  + i + ", vehiclesMarkers.size(): " + vehiclesMarkers.size());
                return;
            }
            // Marker i belongs to asset i because both lists share the compute order; a repeated
            // asset id replaces the earlier entry in the map.
            vehiclesHashMap.put(vehicle.getId(), map.addMarker(vehiclesMarkers.get(i)));
        }

    }

    public HashMap<Long, Marker> getVehiclesHashMap() {
        return vehiclesHashMap;
    }

    /**
     * Chooses an icon name from the vehicle type and status reason and picks a heading. It then
     * loads and orients the bitmap and appends centred MarkerOptions to vehiclesMarkers.
     * ComputeThread calls it off the main thread.
     */
    public void addOverlay(AssetModel asset) {
        // These defaults apply to any type code not listed below: the "car" icon at heading 90,
        // which can be rotated.
        float heading = 90;
        boolean canFlip = true;
        String vehicleName = "car";

        switch(asset.getTypeOfVehicle()){
            case 2:
                vehicleName = "car";
                heading = (float) asset.getHeading();
                break;
            case 1:
                vehicleName = "truck";
                heading = (float) asset.getHeading();
                break;
            case 3:
                vehicleName = "bus";
                heading = (float) asset.getHeading();
                break;
            case 4:
                vehicleName = "motorcicle";
                heading = (float) asset.getHeading();
                break;
            // Types 14 and 5 always use heading 0 and are never rotated.
            case 14:
                vehicleName = "cellphone";
                heading = 0;
                canFlip = false;
                break;
            case 10:
                vehicleName = "pick_up";
                heading = (float) asset.getHeading();
                break;
            case 15:
                vehicleName = "trailer";
                heading = (float) asset.getHeading();
                break;
            case 6:
                vehicleName = "tow_truck";
                heading = (float) asset.getHeading();
                break;
            case 8:
                vehicleName = "lift_truck";
                heading = (float) asset.getHeading();
                break;
            case 9:
                vehicleName = "taxi";
                heading = (float) asset.getHeading();
                break;
            case 11:
                vehicleName = "tractor";
                heading = (float) asset.getHeading();
                break;
            case 5:
                vehicleName = "user";
                heading = 0;
                canFlip = false;
                break;
            // Type 7 keeps the reported heading, but canFlip false means its icon is never
            // rotated.
            case 7:
                vehicleName = "building";
                heading = (float) asset.getHeading();
                canFlip = false;
                break;
            case 12:
                vehicleName = "excavator";
                heading = (float) asset.getHeading();
                break;
            case 13:
                vehicleName = "patrol";
                heading = (float) asset.getHeading();
                break;

        }

        // The reason appends a suffix to the icon name: 1 or 106 add "r", 2, 13, 16 and 107 add
        // nothing, and any other adds "g". For example, type 1 with reason 5 gives "truckg".
        switch (asset.getReason()){
            case 1:
            case 106:
                vehicleName = vehicleName + "r";
                break;
            case 2:
            case 13:
            case 16:
            case 107:
                break;
            default:
                vehicleName = vehicleName + "g";
                break;
        }

        // A rotatable asset reporting heading 0 and speed 0 is drawn at 90 instead; a speed string
        // that fails to parse leaves the heading at 0.
        if(canFlip && heading == 0.0) {
            try {
                double speed = Double.parseDouble(asset.getSpeed());
                if (speed == 0.0) {
                    heading = 90;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        int resId = 0;
        // The name is looked up as a drawable resource at runtime; 0 means no drawable has that
        // name, so the plain car icon is used.
        if(context != null) resId = context.getResources().getIdentifier(vehicleName, "drawable", context.getPackageName());
        if(resId == 0) resId = R.drawable.car;

        Bitmap thumbnailBitmap;
        thumbnailBitmap = ImageHelper.getThumbnailBitmap(true, VEHICLE_MARKER_SIZE, VEHICLE_MARKER_SIZE, 0, 0, context.getResources(), resId, 0, false, 0);
        // Only headings in (0, 180] are rotated and then mirrored left to right; 0 and headings
        // above 180 keep the unrotated icon. Heading 90 gives a 90 degree rotation followed by a
        // mirror.
        if(canFlip && heading > 0 && heading <= 180) thumbnailBitmap = horizontalFlip(rotateImage(thumbnailBitmap, heading));
        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(thumbnailBitmap));
        LatLng vehiclePosition = new LatLng(asset.getLatitude(), asset.getLongitude());
        // Anchor 0.5, 0.5 centres the icon on the position, and the "v-" snippet carries the asset
        // id.
        markerOptions.anchor(0.5f, 0.5f).position(vehiclePosition).title(asset.getDescription()).snippet("v-" + asset.getId());

        vehiclesMarkers.add(markerOptions);
    }

    /**
     * createBitmap applies the rotation matrix over the whole bitmap with filtering on.
     */
    private Bitmap rotateImage(Bitmap thumbnailBitmap, float heading) {
        Matrix mat = new Matrix();
        mat.setRotate(heading);
        return Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), mat, true);
    }

    /**
     * Scaling x by -1 mirrors the image left to right.
     */
    private Bitmap horizontalFlip(Bitmap thumbnailBitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, true);

    }

    /**
     * Removes each marker draw added and empties the id map, so a later draw starts from none;
     * System.gc only requests a collection.
     */
    public void removeFromMap(){
        Collection<Marker> markers = vehiclesHashMap.values();
        for (Marker marker : markers) {
            marker.remove();
        }
        vehiclesHashMap.clear();
        System.gc();
    }

    /**
     * Lets the caller interrupt a running pass, which skips the remaining assets and the ready
     * callback.
     */
    public ComputeThread getComputeThread() {
        return computeStuff;
    }

}
