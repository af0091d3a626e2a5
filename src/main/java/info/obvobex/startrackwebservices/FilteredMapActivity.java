package info.obvobex.startrackwebservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.overlays.AssetsOverlay;
import info.obvobex.startrackwebservices.overlays.PlaceOverlay;
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * This class displays only selected vehicles on the map.
 */
public class FilteredMapActivity extends AppCompatActivity implements ReadyToDrawCallback,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * The vehicle overlay being built or shown. A new one replaces it on each asset update, and
     * the old one moves to previousVehiclesOverlay unless one is already waiting there.
     */
    public AssetsOverlay currentVehiclesOverlay;
    /**
     * Stays on the map until the new overlay has been drawn. onComputationReady then removes it,
     * so the vehicles never vanish between updates.
     */
    private AssetsOverlay previousVehiclesOverlay;
    private RPMarkersOverlay currentRPOverlay;
    private PlaceOverlay currentRPGeofence;

    private ImageButton showRefPointsToggle;
    boolean showingRefPoints;
    private MapFragment fragment;

    private Handler handler = new Handler();
    private Marker lastMakerSelected;

    boolean showingSelectedMarker = false;
    private GoogleMap mMap;
    /**
     * Tasks remove themselves in onPostExecute. Whatever is still listed when the activity is
     * destroyed gets cancelled in onDestroy.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    private ArrayList<AssetModel> filteredAssets;
    private StartrackApp app;
    private LatLng topLeft;
    private LatLng bottomRight;

    /**
     * onCreate
     * <p/>
     * Set title on the action bar
     * Get vehicles from the intent and initialize the map
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtered_map);

        app = (StartrackApp) getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setTitle(R.string.map);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            // filteredAssets must hold at least one asset, because setCorners and onMapReady both
            // read from it.
            filteredAssets = (ArrayList<AssetModel>) extras.getSerializable("assets_list");

            fragment = (MapFragment) getFragmentManager().findFragmentByTag("mapTag");
            // onMapLoaded reads topLeft and bottomRight, which setCorners fills just below.
            fragment.getMapAsync(this);

            setCorners(filteredAssets);

            showRefPointsToggle = (ImageButton) findViewById(R.id.btnShowRefPoints);
            showRefPointsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(currentRPOverlay != null) {
                        if (showingRefPoints) {
                            showRefPointsToggle.setBackgroundResource(R.drawable.off_background);
                            showingRefPoints = false;
                            currentRPOverlay.setVisible(false);
                        } else {
                            showRefPointsToggle.setBackgroundResource(R.drawable.on_background);
                            showingRefPoints = true;
                            currentRPOverlay.setVisible(true);
                        }

                        currentRPOverlay.toggleVisibilityOfMarkers();

                        currentRPOverlay.draw(mMap);
                    }
                }
            });
        }
    }

    /**
     * Set corners for filtered assets list in order to fit them on the camera.
     * @param filteredAssets List of assets to be drawn
     */
    private void setCorners(ArrayList<AssetModel> filteredAssets) {
        // Takes a bounding box over all assets, starting from the first one, so an empty list
        // throws here. For example, assets at lat/lng (10, 20) and (12, 18) give topLeft (12, 18)
        // and bottomRight (10, 20).
        AssetModel firstAsset = filteredAssets.get(0);
        double righterX = firstAsset.getLongitude();
        double lowerY = firstAsset.getLatitude();
        double higherY = firstAsset.getLatitude();
        double lefterX = firstAsset.getLongitude();

        for( int i = 1; i < filteredAssets.size(); i++ ) {
            AssetModel asset = filteredAssets.get(i);
            if(lefterX > asset.getLongitude())
                lefterX = asset.getLongitude();
            if(righterX < asset.getLongitude())
                righterX = asset.getLongitude();
            if(lowerY > asset.getLatitude())
                lowerY = asset.getLatitude();
            if(higherY < asset.getLatitude())
                higherY = asset.getLatitude();
        }

        // Top-left is the highest latitude with the lowest longitude. Bottom-right is the lowest
        // latitude with the highest longitude.
        topLeft = new LatLng(higherY,lefterX);
        bottomRight = new LatLng(lowerY,righterX);
    }

    /**
     * onResume
     * <p/>
     * Register the broadcast receiver that is used to check for data changes.
     * This activity simply updates the marker's position and info window's data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is resumed. onPause unregisters the same receiver, so
        // the two calls must stay paired.
        IntentFilter filter = new IntentFilter(getString(R.string.info_obvobex_UPDATE_VIEWS));
        registerReceiver(assetsUpdateReceiver, filter);
    }

    /**
     * Inflates the menu to be used in the top action bar
     *
     * @param menu Menu that will be infated
     * @return boolean true if menu was inflated
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filtered_map, menu);
        return true;
    }

    /**
     * onOptionsItemSelected
     * <p/>
     * Manages the selected options in the top action bar
     *
     * @param item MenuItem that was selected
     * @return boolean true if option selected was correct
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * onPause
     * <p/>
     * Unregister the broadcast receiver that is used to check for data changes
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(assetsUpdateReceiver);
    }

    /**
     * onComputationReady
     * <p/>
     * Handles all types of change to the map
     * @param overlay An overlay that can be drawn
     */
    @Override
    public void onComputationReady(DrawableMapOverlay overlay) {
        // The new vehicle overlay is drawn before the previous one is removed, so the markers are
        // replaced without a gap. An overlay replaced while it was still computing is not drawn.
        if(overlay instanceof AssetsOverlay) {
            if(overlay != currentVehiclesOverlay)
                return;
            overlay.draw(mMap);
            if (previousVehiclesOverlay != null) {
                previousVehiclesOverlay.removeFromMap();
                previousVehiclesOverlay = null;
            }
        } else if(overlay instanceof RPMarkersOverlay) {
            overlay.draw(mMap);
            // Old reference point markers are removed only after the new set has been drawn.
            currentRPOverlay.removeOldFromMap();
            // If one markers needs to be tapped
            if (currentRPOverlay.refPointIdToTap != null) {
                Marker markerToTap = currentRPOverlay.getMarkersHashMap().get(currentRPOverlay.refPointIdToTap);
                // The pending tap is cleared before it is used, so later redraws of this overlay
                // do not click the marker again.
                currentRPOverlay.refPointIdToTap = null;
                if (markerToTap != null) {
                    onMarkerClick(markerToTap);
                }
            }

        } else if(overlay == currentRPGeofence) {

            if(currentRPGeofence != null)
                currentRPGeofence.removeFromMap();

            overlay.draw(mMap);

        }

        // Every overlay redraw recreates markers, so the info window of the selected marker has to
        // be reopened on the new instance.
        showBalloonIfItIsCorrect();
    }


    /**
     * After the list of vehicles changes, need to reshow the balloon.
     */
    public void showBalloonIfItIsCorrect() {
        if(showingSelectedMarker && lastMakerSelected != null ) {
            String snippet = lastMakerSelected.getSnippet();
            // Marker snippets are "v-<id>" for vehicles and "rp-<id>" for reference points. The id
            // is everything after the first "-", so "v-42" gives 42. A non-numeric id makes
            // parseLong throw.
            if(snippet.startsWith("v")) {
                long vehicleId = Long.parseLong(snippet.substring(snippet.indexOf("-")+1));
                if(currentVehiclesOverlay != null) {
                    Marker marker = currentVehiclesOverlay.getVehiclesHashMap().get(vehicleId);
                    if(marker != null) {
                        marker.showInfoWindow();
                        // Points the selection at the new marker object, because the old one
                        // belonged to an overlay that has been replaced.
                        lastMakerSelected = marker;
                    }
                }
            } else if(snippet.startsWith("rp")) {
                long referencePointId = Long.parseLong(snippet.substring(snippet.indexOf("-")+1));
                if(currentRPOverlay != null) {
                    ReferencePoint refPoint = currentRPOverlay.getReferencePointsHashMap().get(referencePointId);
                    if (refPoint != null) {
                        Marker marker = currentRPOverlay.getMarkersHashMap().get(refPoint.getId());
                        if (marker != null) {
                            marker.showInfoWindow();
                            lastMakerSelected = marker;
                        }
                    }
                }
            }
        }
    }

    /**
     * onDestroy
     * <p/>
     * Cancel any pending tasks when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Cancels background requests still running so their onPostExecute does not touch a
        // destroyed activity.
        while(!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    /**
     * onMapLoaded
     * <p/>
     * Map has loaded so we can show all the vehicles and set the listeners for events on the map.
     */
    @Override
    public void onMapLoaded() {

        // Bottom map padding equal to the toggle button's height plus its bottom margin, so the
        // map controls are not hidden behind the button. This is read in onMapLoaded, after
        // layout, so the height is measured.
        int padding = showRefPointsToggle.getHeight() +((RelativeLayout.LayoutParams)showRefPointsToggle.getLayoutParams()).bottomMargin;
        mMap.setPadding(0,0,0,padding);

        // The camera is fitted here, once the map has a size: newLatLngBounds needs the map laid out.
        LatLngBounds bounds = LatLngBounds.builder().include(topLeft).include(bottomRight).build();

        // With a single asset the bounds have no area, so the camera centers on it at zoom 17.
        // With several assets it fits all of them with 100 px padding.
        if(filteredAssets.size() > 1) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
            mMap.moveCamera(cameraUpdate);
        } else {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17f);
            mMap.moveCamera(cameraUpdate);
        }

        // The vehicle overlay is created only once the map has loaded. updateAssetsList skips
        // rebuilding until this has happened.
        currentVehiclesOverlay = new AssetsOverlay(this, handler, this, filteredAssets);
        currentVehiclesOverlay.preCompute();

        mMap.setMapType(app.getMapType());

        mMap.setOnCameraChangeListener(this);

        mMap.setOnMarkerClickListener(this);

        mMap.setOnMapClickListener(this);

        mMap.getUiSettings().setZoomControlsEnabled(true);

        mMap.setOnInfoWindowClickListener(this);

        // Reference points
        cancelableTasks.add(new GetReferencePointsTask(mMap).execute());
    }

    /**
     * Camera has changed so we need to load all Reference Points in that new Latitude and Longitude
     *
     * @param cameraPosition Camera's position
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Reload reference points for the visible region
        cancelableTasks.add(new GetReferencePointsTask(mMap).execute());
    }

    /**
     * broadcastReceiver
     * <p/>
     * Manages events handled via this broadcast receiver.
     * Updates the shown assets with the latest fast update data.
     */
    BroadcastReceiver assetsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app.getFastUpdateItemModelsArray() != null) {
                updateAssetsList(app.getFastUpdateItemModelsArray());
            }
        }
    };

    /**
     * Keeps only the received assets that belong to the filtered list and redraws them on the map.
     *
     * @param assets Latest list of all assets
     */
    public void updateAssetsList(ArrayList<AssetModel> assets) {
        // Keeps the order of the incoming list and stops scanning once as many matches as filtered
        // assets have been found. An asset missing from this update is dropped from filteredAssets
        // for all later updates.
        ArrayList<AssetModel> newList = new ArrayList<>(filteredAssets.size());
        int counter = 0;
        for(AssetModel asset : assets) {
            for(AssetModel validAsset : filteredAssets) {
                if(asset.getId() == validAsset.getId()) {
                    newList.add(asset);
                    counter++;
                    break;
                }
            }
            if(counter == filteredAssets.size())
                break;
        }
        filteredAssets = newList;

        // Rebuilds only after onMapLoaded has created the first overlay. The current overlay
        // becomes previous so it stays visible until the new one is drawn; while a previous one
        // is still waiting, the current one was never drawn and is simply replaced.
        if(fragment != null && app.getFastUpdateItemModelsArray() != null && currentVehiclesOverlay != null) {
            if(previousVehiclesOverlay == null)
                previousVehiclesOverlay = currentVehiclesOverlay;
            currentVehiclesOverlay = new AssetsOverlay(this, handler, this, filteredAssets);
            currentVehiclesOverlay.preCompute();
        }
    }

    /**
     * onMarkerClick
     * <p/>
     * When marker is clicked we show its info window and center the camera on it.
     * The SnippetString tells us what type of marker was clicked.
     * GetSingleReferencePointTask is called if reference point marker is clicked
     *
     * @param marker Marker clicked.
     * @return boolean True if the click was handled here, false if the marker was null.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean handled = true;

        // Clicking any marker hides the geofence of a previously selected reference point.
        if(lastMakerSelected != null && lastMakerSelected.getSnippet().startsWith("rp") && currentRPGeofence != null)
            currentRPGeofence.removeFromMap();

        lastMakerSelected = marker;
        // Set even for non-reference markers, so showBalloonIfItIsCorrect reopens this marker's
        // window after the next redraw.
        showingSelectedMarker = true; // Used to reshow the balloon after the new list of vehicles has loaded

        if(marker != null) {
            marker.showInfoWindow();
            // Centering the camera triggers onCameraChange, which reloads reference points for the
            // new region.
            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

            String snippet = marker.getSnippet();

            if(snippet.startsWith("rp")) {
                long refPointId = Long.parseLong( snippet.substring( snippet.indexOf("-")+1 ) );
                if(currentRPOverlay != null) {
                    ReferencePoint refPoint = currentRPOverlay.getReferencePointsHashMap().get(refPointId);
                    // Fetches the point's geometry. Its result builds currentRPGeofence, which
                    // onInfoWindowClick needs.
                    GetSingleReferencePointTask getReferencePointTask = new GetSingleReferencePointTask();
                    cancelableTasks.add(getReferencePointTask.execute(refPoint));
                }
            }

        } else {
            // Returned only for a null marker, leaving the click to the map's default handling.
            handled = false;
        }

        return handled;
    }

    /**
     * onMapClick
     * <p/>
     * User touches the map, therefore we clear the selected marker and remove the shown geofence
     *
     * @param latLng LatLng of where on the screen the click happened
     */
    @Override
    public void onMapClick(LatLng latLng) {
        showingSelectedMarker = false;
        // Clears the selection so showBalloonIfItIsCorrect stops reopening the info window.
        lastMakerSelected = null;

        if (currentRPGeofence != null) {
            currentRPGeofence.removeFromMap();
            currentRPGeofence = null;
        }
    }

    /**
     * onInfoWindowClick
     * <p/>
     * An info window was clicked on the map, so we start the Asset Profile activity with the selected
     * vehicle model object, or the Place Profile activity for a reference point
     *
     * @param marker Marker clicked on which we call the info window
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String snippet = marker.getSnippet();

        // Vehicle
        if(snippet.startsWith("v")) {
            long vehicleId = Long.parseLong( snippet.substring( snippet.indexOf("-")+1 ) );
            // Vehicle details come from the application's current data, keyed by the id in the
            // snippet.
            AssetModel lastAssetSelected = app.getCurrentVehiclesData().get(vehicleId);
            Intent intent = new Intent(this, AssetProfileActivity.class);
            intent.putExtra("asset", lastAssetSelected);
            startActivity(intent);
        }
        // Reference point
        else if(snippet.startsWith("rp")) {
            // The geofence exists only after GetSingleReferencePointTask has finished. Until then
            // a click on a reference point window does nothing.
            if (currentRPGeofence != null) {
                PlaceModel place = currentRPGeofence.getPlace();
                Intent intent = new Intent(this, PlaceProfileActivity.class);
                intent.putExtra("place", place);
                startActivity(intent);
            }
        }
    }

    /**
     * onMapReady
     * <p/>
     * Sets the info window adapter and the onMapLoaded callback
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The camera, listeners and the vehicle overlay are set up in onMapLoaded, after this callback.
        mMap.setOnMapLoadedCallback(this);
        mMap.setInfoWindowAdapter(new AssetsInfoWindowAdapter(this));

        // The toggle starts in the "on" state, matching reference points being shown.
        showingRefPoints = true;
    }

    /**
     * class GetSingleReferencePointTask
     * <p/>
     * This task retrieves details (the geometry) of the selected reference point
     */
    public class GetSingleReferencePointTask extends AsyncTask<ReferencePoint, Integer, ReferencePoint> {
        ReferencePoint refPoint;
        private boolean isPolygon;

        @Override
        protected ReferencePoint doInBackground(ReferencePoint... referencePoints) {
            // The passed reference point is updated in place. Vertices win over radius, and a
            // radius is copied only when greater than zero.
            refPoint = referencePoints[0];
            isPolygon = false;
            final ReferencePoint newRefPoint = app.getApi().getReferencePoint(""+refPoint.getId());

            if(newRefPoint.getVertices() != null && !newRefPoint.getVertices().isEmpty()) {
                refPoint.setVertices(newRefPoint.getVertices());
                // Tells PlaceOverlay to draw a polygon instead of a circle.
                isPolygon = true;
            } else if(newRefPoint.getRadius() > 0.0) {
                refPoint.setRadius(newRefPoint.getRadius());
            }

            return refPoint;
        }

        @Override
        protected void onPostExecute(ReferencePoint result) {
            // Removes itself so onDestroy does not cancel a task that has already finished.
            cancelableTasks.remove(this);

            if(result != null) {
                PlaceModel place = new PlaceModel(refPoint);

                // preCompute reports back through onComputationReady, which draws this geofence
                // (only while it is still the current one). The one it replaces leaves the map.
                if(currentRPGeofence != null)
                    currentRPGeofence.removeFromMap();
                currentRPGeofence = new PlaceOverlay(FilteredMapActivity.this, FilteredMapActivity.this, handler, place, isPolygon);
                currentRPGeofence.preCompute();
            }
        }
    }

    /**
     * class GetReferencePointsTask
     * <p/>
     * Queries the webservice to get reference points in the visible region. Optionally can be called
     * with a reference point, which is added to the result if missing and then tapped on the map.
     */
    public class GetReferencePointsTask extends AsyncTask<ReferencePoint, Integer, ArrayList<ReferencePoint>> {

        LatLng bottomLeft, upperRight;
        ReferencePoint refPoint = null;

        public GetReferencePointsTask(GoogleMap map) {
            // The visible region is read here, on the calling thread, because GoogleMap must be
            // used from the main thread and doInBackground runs off it.
            bottomLeft = map.getProjection().getVisibleRegion().nearLeft;
            upperRight = map.getProjection().getVisibleRegion().farRight;

        }

        @Override
        protected ArrayList<ReferencePoint> doInBackground(ReferencePoint... referencePointsToTap) {
            // The reference point to tap is optional. Without one, the response is returned as
            // received.
            if (referencePointsToTap != null && referencePointsToTap.length >= 1) {
                refPoint = referencePointsToTap[0];
            }

            ArrayList<ReferencePoint> response = app.getApi().getReferencePoints(bottomLeft, upperRight);

            if (refPoint != null && response != null) {
                boolean found = false;
                // found is true only on a matching id, where the loop stops. A point that is
                // missing is appended so it can still be tapped.
                for(ReferencePoint rp : response){
                    if(rp.getId() == refPoint.getId()) {
                        found = true;
                    }
                    else {
                        found = false;
                    }
                    if(found) {
                        break;
                    }
                }

                if(!found) {
                    response.add(refPoint);
                }

                return response;
            }else {
                return response;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ReferencePoint> result) {
            cancelableTasks.remove(this);
            if(result != null) {
                // The first result creates the overlay and registers it with the application.
                // Later results replace the points in that same overlay.
                if(currentRPOverlay == null) {
                    currentRPOverlay = new RPMarkersOverlay(app, mMap, handler, FilteredMapActivity.this, result);
                    app.setReferencePointMarkersOverlay(currentRPOverlay);
                } else {
                    currentRPOverlay.setReferencePoints(result);
                }

                if (refPoint != null) {
                        // Consumed and cleared in onComputationReady once the markers have been
                        // drawn.
                        currentRPOverlay.refPointIdToTap = refPoint.getId();
                }

                currentRPOverlay.preCompute();
            }
        }
    }

}
