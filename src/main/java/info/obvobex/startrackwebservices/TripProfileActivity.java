/*
 * Shows one trip of an asset or a driver on a Google map, with a horizontal strip of recent trips
 * and a list of the trip's points that can move the camera from point to point. onCreate reads the
 * launching extras, builds the toolbar title and creates the map fragment; onMapReady then wires
 * the map listeners. A trip is loaded by GetTrip into a TripWithMarkersOverlay, which is
 * registered for camera events and precomputed; its onComputationReady callback draws it, and
 * onDrawFinished together with onMapLoaded decides when a pending point's balloon can open. The
 * trips strip is filled lazily by GetTripsListAndAddListAdapterTask the first time it is expanded.
 * Background tasks are tracked in cancelableTasks and cancelled in onDestroy.
 */
package info.obvobex.startrackwebservices;

import android.animation.Animator;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter;
import info.obvobex.startrackwebservices.adapters.PointsListAdapter;
import info.obvobex.startrackwebservices.adapters.TripInfoWindowAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.interfaces.ClientToRegister;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.interfaces.RegisterToCameraEvents;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.models.Trip;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.widgets.CalendarScrollView;
import info.obvobex.startrackwebservices.widgets.TandemScrollView;
import info.obvobex.startrackwebservices.widgets.TripsWithMapAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Acts as the map's listener for loading, camera, marker, info-window and click events, as the
 * overlay's ready-to-draw and draw-finished callback, as the camera-event hub for registered
 * clients, and as the click and item-click listener for the buttons and the points list.
 */
public class TripProfileActivity extends AppCompatActivity implements View.OnClickListener, ReadyToDrawCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener, RegisterToCameraEvents, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, TripWithMarkersOverlay.OnDrawFinishedListener, AdapterView.OnItemClickListener, OnMapReadyCallback {

    /**
     * Upper bound on trips asked for in one list request; passed as the count to getTripsList or
     * getTripsByDriver.
     */
    public static final int TRIPS_TO_DOWNLOAD = 50;
    private TandemScrollView horizontalScrollView;
    /**
     * The trips-list task while it runs; reset to null when it finishes or when the strip is
     * collapsed, so at most one runs at a time.
     */
    private GetTripsListAndAddListAdapterTask tripsTask;
    private RelativeLayout scrollTripsLayout, pointsLayout;
    private ProgressBar loadingBar;
    private StartrackApp app;
    private GoogleMap mMap;
    private TextView dateTextView;
    private Handler handler;
    private TextView collapseButton;
    /**
     * Height of the trips strip, used with collapseButtonHeight as the map's bottom padding so the
     * camera centres on the part of the map not covered by the strip.
     */
    private int scrollViewHeight;
    /**
     * Button height plus its bottom margin, set in onMapLoaded; it is the whole bottom padding
     * while the strip is hidden.
     */
    private int collapseButtonHeight;
    /**
     * Receivers of every camera change; created on the first register call, so it stays null until
     * something registers.
     */
    private LinkedList<ClientToRegister> clients;
    /**
     * Zoom of the last camera change; starts at 0 so the first change at any non-zero zoom
     * recomputes the overlay.
     */
    private float lastZoom;
    private TripWithMarkersOverlay currentTrip;
    /**
     * Marker whose balloon should stay open; paired with showingSelectedMarker, which a map click
     * clears.
     */
    private Marker lastMakerSelected;
    private boolean showingSelectedMarker;
    /**
     * Tasks cancelled with interruption in onDestroy; tasks add themselves at execute time.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    private boolean isTripListCollapsed;
    private TripInfoWindowAdapter infoWindowAdapter;
    /**
     * Set from the trips-list task once a non-empty list arrives, which keeps later expands from
     * downloading again.
     */
    private boolean isTripsLoaded;
    /**
     * mapLoaded and overlayDrawn must both be true before a pending point's marker is opened in
     * tryToShowMarker.
     */
    private boolean mapLoaded;
    private boolean overlayDrawn;
    private TripInformation selectedTrip;
    private ArrayList<TripInformation> trips;
    private ListView pointsListView;
    private ActionBar actionBar;
    private LinearLayout navigationButtonsLayout;
    /**
     * True while the points panel is open; onMapLoaded then leaves the map padding as the panel
     * set it.
     */
    private boolean isInDetailMode = false;

    private String title;
    private Long selectedTripID, selectedTripPointID;
    private StartrackApp.TRIPS_ENTITIES entity;
    private AssetModel asset;
    private AssetDriver driver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Flags are reset before anything else so a recreated activity starts with no map or
        // overlay state.
        isTripsLoaded = false;
        mapLoaded = false;
        overlayDrawn = false;
        lastZoom = 0;
        isPointsListCollapsed = false;
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        super.onCreate(savedInstanceState);

        app = (StartrackApp) getApplicationContext();

        setContentView(R.layout.scroll_trips_view);

        handler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.bringToFront();

        Bundle bundle = getIntent().getExtras();

        String subtitle = "";
        //Check which Activity called it to show a single trip
        if (bundle != null) {
            // Extras say which asset or driver the trips belong to and, optionally, the trip or
            // trip point to open first.
            asset = bundle.getParcelable("asset");
            this.driver = bundle.getParcelable("driver");
            selectedTrip = bundle.getParcelable("trip");
            trips = (ArrayList<TripInformation>) bundle.getSerializable("trips_list");
            // Bundle.getLong returns 0 for a missing key, so once extras exist these two Longs are
            // never null, even when no ids were passed.
            selectedTripID = bundle.getLong("trip_id");
            selectedTripPointID = bundle.getLong("trip_point_id");
            entity = (StartrackApp.TRIPS_ENTITIES) bundle.getSerializable("entity");
            // An explicit title extra wins; otherwise the title comes from the asset or driver,
            // and the subtitle names the other side of the trip.
            title = bundle.getString("title", null);
            if (title == null) {
                if (entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY) {
                    title = asset.getDescription();
                    if (selectedTrip != null) {
                        //Find the driver for this trip
                        for (AssetDriver d : app.getDriversList()) {
                            // Ids are compared with ==, so this matches only when both getters
                            // return primitives or the same boxed value.
                            if (selectedTrip.getDriverId() == d.getId()) {
                                subtitle = d.getName();
                                break;
                            }
                        }
                    }
                } else if (entity == StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY) {
                    title = driver.getName();
                    if (selectedTrip != null) {
                        //Find the asset for this trip
                        for (AssetModel a : app.getFastUpdateItemModelsArray()) {
                            if (selectedTrip.getVehicleId() == a.getId()) {
                                subtitle = a.getDescription();
                                break;
                            }
                        }
                    }
                } else {
                    title = "";
                }
            }
        }

        //Add back button to actionbar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // With title "Truck 7" this shows the trips label, a colon and "Truck 7"; the
            // transparent icon keeps the bar free of a visible logo.
            actionBar.setTitle(getString(R.string.trips_upper) + ": " + title);
            actionBar.setSubtitle(subtitle);
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(TripProfileActivity.this, android.R.color.transparent)));
        }

        navigationButtonsLayout = (LinearLayout) findViewById(R.id.navigationButtonsLayout);
        // Previous and next step through the points list; both go to onClick.
        findViewById(R.id.btnPreviousTripPoint).setOnClickListener(this);
        findViewById(R.id.btnNextTripPoint).setOnClickListener(this);

        pointsLayout = (RelativeLayout) findViewById(R.id.pointsListLayout);
        LinearLayout tripsView = (LinearLayout) this.findViewById(R.id.horizontalTripsLayout);
        horizontalScrollView = (TandemScrollView) this.findViewById(R.id.scrollableTrips);
        // The scroll view is given its inner row so it can lay out and scroll to trip items
        // itself.
        horizontalScrollView.setInnerLinearLayout(tripsView);
        scrollTripsLayout = (RelativeLayout) this.findViewById(R.id.scrollTripsLayout);
        dateTextView = (TextView) this.findViewById(R.id.txtSelectedDate);
        loadingBar = (ProgressBar) this.findViewById(R.id.loadingTripsView);

        //SetupMap
        FragmentManager fm = getFragmentManager();
        // The map fragment is created only here, with the app's map type and, if preferences
        // exist, the home position and zoom as the initial camera. After a recreation (rotation)
        // the framework has restored it already.
        fragment = (MapFragment) fm.findFragmentById(R.id.mapFragment);
        if (fragment == null) {
            GoogleMapOptions options = new GoogleMapOptions()
                    .mapType(app.getMapType())
                    .zoomControlsEnabled(false);

            Preferences preferences = app.getPreferences();
            if (preferences != null) {
                LatLng position = new LatLng(preferences.getHomeLatitude(), preferences.getHomeLongitude());
                int zoom = preferences.getZoomLevel();
                options.camera(CameraPosition.fromLatLngZoom(position, zoom));
            }

            fragment = MapFragment.newInstance(options);
            fm.beginTransaction().add(R.id.mapFragment, fragment).commit();
        }

        // onMapReady runs later on the main thread; until then mMap is null and map calls must
        // wait.
        fragment.getMapAsync(this);

        collapseButton = (TextView) this.findViewById(R.id.btnCollapseTrips);
        // The collapse button is disabled while the first trip load is started and enabled again
        // right after.
        collapseButton.setClickable(false);
        // The collapsed flag follows the strip's visibility from the layout, so a strip that
        // starts hidden needs one click to expand.
        isTripListCollapsed = !(scrollTripsLayout.getVisibility() == View.VISIBLE);
        collapseButton.setOnClickListener(this);

        // A passed trip loads straight away; otherwise, since selectedTripPointID is non-null
        // whenever extras exist, the trip is loaded by selectedTripID.
        if (selectedTrip != null) {
            executeTripTask(selectedTrip);
        } else if (selectedTripPointID != null) {
            cancelableTasks.add(new GetTrip().execute(selectedTripID));
        }
        collapseButton.setClickable(true);
    }

    /**
     * Updates the subtitle for the given trip and starts GetTrip for it; a null trip does nothing.
     * The subtitle is the trip's driver for an asset and the trip's vehicle for a driver, and it
     * is cleared when no match is found.
     */
    public void executeTripTask(TripInformation selectedTrip) {
        if (selectedTrip != null) {
            String subtitle = null;
            if (entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY) {
                for (AssetDriver d : app.getDriversList()) {
                    if (selectedTrip.getDriverId() == d.getId()) {
                        subtitle = d.getName();
                        break;
                    }
                }
            } else if (entity == StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY) {
                for (AssetModel a : app.getFastUpdateItemModelsArray()) {
                    if (selectedTrip.getVehicleId() == a.getId()) {
                        subtitle = a.getDescription();
                        break;
                    }
                }
            }
            // An empty or missing name clears the subtitle so a stale name from the previous trip
            // is not kept.
            if (subtitle == null || subtitle.isEmpty()) {
                actionBar.setSubtitle(null);
            } else {
                actionBar.setSubtitle(subtitle);
            }
            // The task is recorded so onDestroy can cancel it if the activity closes while it
            // loads.
            cancelableTasks.add(new GetTrip().execute(Long.valueOf(selectedTrip.getTripId())));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.trip_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean action = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.centerTripMenu: {
                // Only a loaded overlay can centre the camera; before GetTrip finishes this does
                // nothing.
                if (currentTrip != null) {
                    currentTrip.centerMap(true);
                }
                break;
            }
            case R.id.infoMenu: {
                // The info item toggles the points panel: visible means hide it, hidden means show
                // it, and the icon switches between outline and filled.
                if (pointsLayout.getVisibility() == View.VISIBLE) {
                    isInDetailMode = false;
                    item.setIcon(R.drawable.ic_info_outline);
                    Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_slide_down);
                    hideAnimation.setInterpolator(new AccelerateInterpolator());
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Hiding at animation start and cutting padding to the button height
                            // gives the map its space back while the panel slides away.
                            pointsLayout.setVisibility(View.GONE);
                            mMap.setPadding(0, 0, 0, collapseButtonHeight);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    pointsLayout.startAnimation(hideAnimation);

                    // The previous and next buttons slide out with the panel, as they only make
                    // sense while the points list is open.
                    Animation slideOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
                    slideOut.setInterpolator(new AccelerateInterpolator());
                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            navigationButtonsLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    navigationButtonsLayout.startAnimation(slideOut);

                } else {
                    isInDetailMode = true;
                    item.setIcon(R.drawable.ic_info_filled);
                    pointsLayout.setVisibility(View.VISIBLE);
                    // A point tap shrinks and translates the panel; before showing it again that
                    // height and both translations are reset so it reopens at full size.
                    if (isPointsListCollapsed) {
                        pointsLayout.setTranslationY(0);
                        pointsLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        isPointsListCollapsed = false;
                        navigationButtonsLayout.setTranslationY(0);
                        pointsLayout.requestLayout();
                    }
                    Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_slide_up);
                    showAnimation.setInterpolator(new DecelerateInterpolator());
                    pointsLayout.startAnimation(showAnimation);
                    // performClick runs onClick, so the trips strip collapses with its animation
                    // and padding change instead of only flipping the flag.
                    if (!isTripListCollapsed) {
                        collapseButton.performClick();
                    }
                }
            }
            default: {
                action = super.onOptionsItemSelected(item);
                break;
            }
        }
        return action;
    }

    @Override
    public void onDestroy() {
        // remove() takes the head each time until the list is empty; cancel(true) also interrupts
        // a task still in doInBackground.
        while (!cancelableTasks.isEmpty()) {
            AsyncTask task = cancelableTasks.remove();
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void register(ClientToRegister client) {
        // The list is created lazily, so unregister and onCameraChange must check for null.
        if (clients == null) {
            clients = new LinkedList<>();
        }
        clients.add(client);
    }

    @Override
    public void unregister(ClientToRegister client) {
        if (clients != null) {
            clients.remove(client);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        if (clients != null) {
            // Every registered client sees every camera change, pans included.
            for (ClientToRegister client : clients) {
                client.cameraEvent(cameraPosition);
            }
        }

        // Only a zoom change recomputes the overlay; a pan with the same zoom skips preCompute.
        if (lastZoom != cameraPosition.zoom) {
            if (currentTrip != null) {
                Log.d("OVERLAY", "currentTrip preCompute(): " + currentTrip);
                currentTrip.preCompute();
            }
            lastZoom = cameraPosition.zoom;
        }

        // The overlay may have rebuilt its markers, so the selected balloon is looked up again and
        // reopened.
        showBalloonIfItIsCorrect();
    }

    /**
     * Shows the selected marker's balloon again after the camera changes
     */
    public void showBalloonIfItIsCorrect() {
        // Does nothing unless a marker is marked selected. Snippets of trip-point markers start
        // with "tp" and carry the id after the first dash: "tp-42" parses to 42, which finds the
        // overlay's current marker for that point.
        if (showingSelectedMarker) {
            if (lastMakerSelected != null) {
                String snippetIdString = lastMakerSelected.getSnippet();

                if (snippetIdString.startsWith("tp")) {
                    long tripPointID = Long.parseLong(snippetIdString.substring(snippetIdString.indexOf("-") + 1));
                    if (currentTrip != null) {
                        Marker marker = currentTrip.getMarkersHashMap().get(tripPointID);
                        if (marker != null) {
                            marker.showInfoWindow();
                            // The stored marker is replaced by the one now on the map, as the old
                            // object may no longer be drawn.
                            lastMakerSelected = marker;
                        }
                    }
                }
            }
        }
    }


    /**
     * Gets called when the user clicks in a balloon. It opens the trips point alerts if there are alerts.
     *
     * @param marker Marker that had the balloon clicked
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String snippetIdString = marker.getSnippet();

        // Only trip-point markers are handled; any other snippet is ignored.
        if (snippetIdString.startsWith("tp")) {

            long tripPointID = Long.parseLong(snippetIdString.substring(snippetIdString.indexOf("-") + 1));
            if (currentTrip != null) {
                // Opens the first alert raised at the clicked point. If no alert matches,
                // nothing opens.
                openOptionsMenu();
                // The id parsed from the snippet keys the trip's own point map, and the point's id
                // is then matched against the app's current alert list.
                TripPoint clickedTripPoint = currentTrip.getTrip().getTripPointsHashMap().get(tripPointID);
                if (app.getCurrentAlertList() != null) {
                    for (Alert a : app.getCurrentAlertList()) {
                        if (a.getPointId() == clickedTripPoint.getId()) {
                            Intent intent = new Intent(TripProfileActivity.this, AlertProfileActivity.class);
                            intent.putExtra("alert", a);
                            startActivity(intent);
                            break;
                        }
                    }
                }
            }
        }
    }



    /**
     * Informs us if the map was clicked, and clears the selected marker.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // A map click drops the selection, so later camera changes no longer reopen a balloon.
        showingSelectedMarker = false;
        lastMakerSelected = null;

    }

    /**
     * Gets called when the Map loads. Sets some needed paddings and adds the custom InfoAdapter
     */
    @Override
    public void onMapLoaded() {
        // Layout sizes are read here because by map load the views have been measured; earlier
        // they may still be 0.
        mapLoaded = true;
        scrollViewHeight = scrollTripsLayout.getHeight();
        int buttonHeight = collapseButton.getHeight();
        RelativeLayout.LayoutParams buttonParms = (RelativeLayout.LayoutParams) collapseButton.getLayoutParams();
        // For a 48 px button with an 8 px bottom margin this is 56, and with a 240 px strip the
        // padding below becomes 296.
        collapseButtonHeight = buttonHeight + buttonParms.bottomMargin;
        if (!isInDetailMode) {
            mMap.setPadding(0, 0, 0, scrollViewHeight + collapseButtonHeight);
        }

        // If GetTrip already built an overlay, the trip info window adapter replaces the assets
        // adapter set in onMapReady, and a pending marker may now be shown.
        if (currentTrip != null) {
            if (infoWindowAdapter == null) {
                infoWindowAdapter = new TripInfoWindowAdapter(this, currentTrip);
            }
            mMap.setInfoWindowAdapter(infoWindowAdapter);
            tryToShowMarker();
        }
    }

    /**
     * Called from both onMapLoaded and onDrawFinished, so whichever comes last opens the pending
     * marker. A pending id of -1 means none; after opening it is reset to -1 so it opens only
     * once.
     */
    private void tryToShowMarker() {
        if (mapLoaded && overlayDrawn) {
            if (currentTrip.getPendentToShow() >= 0) {
                Marker markerToShow = currentTrip.getMarkersHashMap().get(currentTrip.getPendentToShow());
                // Going through onMarkerClick also sets the selection flags and fetches alert text
                // if needed; a null marker only sets the flags.
                onMarkerClick(markerToShow);
                currentTrip.setPendentToShow(-1L);
            }
        }
    }

    /**
     * Always returns false, so the map also runs its default marker handling on top of what is
     * done here.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        lastMakerSelected = marker;
        showingSelectedMarker = true;

        if (marker != null) {
            marker.showInfoWindow();

            // The camera pans to the marker and keeps the current zoom.
            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

            String snippetIdString = marker.getSnippet();

            if (snippetIdString.startsWith("tp")) {
                // Same "tp-<id>" parsing as in showBalloonIfItIsCorrect.
                long tripPointID = Long.parseLong(snippetIdString.substring(snippetIdString.indexOf("-") + 1));
                if (currentTrip != null) {

                    TripPoint clickedTripPoint = currentTrip.getTrip().getTripPointsHashMap().get(tripPointID);

                    if (clickedTripPoint != null) {
                        Log.d("TRIPWINDOW", "TripPoint selected: " + clickedTripPoint.getReason());
                        // Alert text is fetched only when the point reports at least one alert and
                        // has no text yet; GetAlertMessage stores it so the next click skips the
                        // request.
                        if (clickedTripPoint.getNumberOfAlerts() != null) {
                            if (clickedTripPoint.getNumberOfAlerts() >= 1) {
                                Log.d("TRIPWINDOW", "has alerts");
                                if (clickedTripPoint.getAlertMessage() == null) {
                                    Log.d("TRIPWINDOW", "Alert message is null");
                                    GetAlertMessage task = new GetAlertMessage();
                                    task.execute(clickedTripPoint);
                                }
                            }
                        }
                    } else {
                        // A trip-point marker whose id is not in the trip is removed and the
                        // selection cleared, so its balloon is not reopened.
                        marker.remove();
                        lastMakerSelected = null;
                        showingSelectedMarker = false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs when an overlay finished precomputing. The current trip overlay is taken off the map
     * before drawing, even when it is the same object, so each computation redraws from scratch.
     */
    @Override
    public void onComputationReady(DrawableMapOverlay overlay) {
        if (overlay instanceof TripWithMarkersOverlay) {
            Log.d("OVERLAY", "currentTrip: " + currentTrip);
            if (currentTrip != null) {
                currentTrip.removeFromMap();
                currentTrip = null;
            }
            currentTrip = (TripWithMarkersOverlay) overlay;
            // The listener is set before draw so onDrawFinished can flag overlayDrawn.
            currentTrip.setOnDrawFinishedListener(this);
        }
        overlay.draw(mMap);
        showBalloonIfItIsCorrect();
    }

    @Override
    public void onDrawFinished(TripWithMarkersOverlay currentTrip) {
        overlayDrawn = true;
        tryToShowMarker();
    }

    /**
     * Handles three views: the collapse button toggles the trips strip, and previous and next step
     * through the points list.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == collapseButton.getId()) {
            // Expanding: the strip slides up, and only at animation end is it made visible,
            // measured and used for the map padding.
            if (isTripListCollapsed) {
                Animation slide = AnimationUtils.loadAnimation(TripProfileActivity.this, R.anim.slide_up);
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollTripsLayout.setVisibility(View.VISIBLE);

                        scrollViewHeight = scrollTripsLayout.getMeasuredHeight();

                        collapseButton.setText(R.string.hide_details);

                        mMap.setPadding(0, 0, 0, scrollViewHeight + collapseButtonHeight);

                        // The list downloads once: not after a successful load, and not while a
                        // task is already running.
                        if (!isTripsLoaded) {
                            if (tripsTask == null) {
                                tripsTask = new GetTripsListAndAddListAdapterTask(dateTextView, loadingBar);
                                // The strip's owner id decides the request: the asset id for
                                // assets, the driver id for drivers.
                                if (entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY) {
                                    cancelableTasks.add(tripsTask.execute(Long.valueOf(asset.getId())));
                                } else if (entity == StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY) {
                                    cancelableTasks.add(tripsTask.execute(Long.valueOf(driver.getId())));
                                }
                            }
                        }

                        Animation slide = AnimationUtils.loadAnimation(TripProfileActivity.this, R.anim.slide_up);
                        collapseButton.startAnimation(slide);
                    }
                });
                scrollTripsLayout.startAnimation(slide);
            } else {
                // Collapsing cancels a running download, so tripsTask is null and the next expand
                // starts a new one.
                if (tripsTask != null) {
                    tripsTask.cancel(true);
                    cancelableTasks.remove(tripsTask);
                    tripsTask = null;
                }
                // The button is hidden during the slide and brought back with its own slide once
                // the strip is gone.
                collapseButton.setVisibility(View.INVISIBLE);
                Animation slide = AnimationUtils.loadAnimation(TripProfileActivity.this, R.anim.slide_down);
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollTripsLayout.setVisibility(View.GONE);

                        mMap.setPadding(0, 0, 0, collapseButtonHeight);

                        collapseButton.setText(R.string.show_details);

                        collapseButton.setVisibility(View.VISIBLE);
                        Animation slide = AnimationUtils.loadAnimation(TripProfileActivity.this, R.anim.slide_up);
                        collapseButton.startAnimation(slide);
                    }
                });
                scrollTripsLayout.startAnimation(slide);
            }
            // The flag flips at once, before the animations end, so a second click during an
            // animation acts on the new state.
            isTripListCollapsed = !isTripListCollapsed;
        } else if (view.getId() == R.id.btnPreviousTripPoint) {
            // Bounds are 0 and count-1. performItemClick calls onItemClick, which sets
            // lastPositionSelectedInList again. With 5 points at position 3, next goes to 4 and
            // disables next.
            if (lastPositionSelectedInList > 0) {
                lastPositionSelectedInList--;
                pointsListView.performItemClick(pointsListView.getChildAt(lastPositionSelectedInList), lastPositionSelectedInList, pointsListView.getItemIdAtPosition(lastPositionSelectedInList));
                findViewById(R.id.btnNextTripPoint).setEnabled(true);
                if (lastPositionSelectedInList == 0) {
                    findViewById(R.id.btnPreviousTripPoint).setEnabled(false);
                }
            }
        } else if (view.getId() == R.id.btnNextTripPoint) {
            if (lastPositionSelectedInList < pointsListView.getCount() - 1) {
                lastPositionSelectedInList++;
                pointsListView.performItemClick(pointsListView.getChildAt(lastPositionSelectedInList), lastPositionSelectedInList, pointsListView.getItemIdAtPosition(lastPositionSelectedInList));
                findViewById(R.id.btnPreviousTripPoint).setEnabled(true);
                if (lastPositionSelectedInList == pointsListView.getCount() - 1) {
                    findViewById(R.id.btnNextTripPoint).setEnabled(false);
                }
            }
        }
    }

    /**
     * Set when a point tap shrinks the points panel to a few rows; the info item clears it when it
     * reopens the panel at full height.
     */
    private boolean isPointsListCollapsed = false;
    /**
     * Index of the last tapped or stepped point, used by the previous and next buttons.
     */
    private int lastPositionSelectedInList;

    /**
     * A points-list tap shrinks the panel on the first tap, moves the camera to the point, and
     * opens or creates its marker.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        if (adapterView.getId() == R.id.pointsListView) {
            lastPositionSelectedInList = position;
            Log.d("POINTSLIST", "isPointsListCollapsed: " + isPointsListCollapsed);
            if (!isPointsListCollapsed) {

                int listHeight;
                // The panel keeps room for up to three rows: with 2 points of 100 px it is 200 px,
                // with 10 points 300 px.
                if (pointsListView.getCount() < 3) {
                    listHeight = view.getMeasuredHeight() * pointsListView.getCount();
                } else {
                    listHeight = view.getMeasuredHeight() * 3;
                }
                // For a 1200 px panel and 300 px of rows the panel slides down 900 px, leaving the
                // rows where its bottom was.
                final int translationY = pointsLayout.getHeight() - listHeight;
                final int finalListHeight = listHeight;

                pointsLayout.animate()
                        .setInterpolator(new DecelerateInterpolator())
                        .translationY(translationY)
                        .setDuration(300)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // After the slide the panel's real height shrinks to the rows; the
                                // buttons move only after the next layout pass so they follow the
                                // new size.
                                pointsLayout.getLayoutParams().height = finalListHeight;
                                pointsLayout.requestLayout();
                                pointsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {

                                        navigationButtonsLayout.setVisibility(View.VISIBLE);
                                        navigationButtonsLayout.animate()
                                                .setInterpolator(new DecelerateInterpolator())
                                                .translationY(translationY)
                                                .setDuration(300)
                                                .start();

                                        // removeOnGlobalLayoutListener exists from API 16; older
                                        // versions use the earlier name. Removing the listener
                                        // keeps this from running again on each layout.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            pointsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        } else {
                                            pointsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                        pointsListView.smoothScrollToPositionFromTop(position - 1, 0);
                                    }
                                });

                                // The bottom padding matches the remaining panel so the camera
                                // centres points above it.
                                mMap.setPadding(0, 0, 0, finalListHeight);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();

                isPointsListCollapsed = true;

            }
            TripPoint point = (TripPoint) pointsListView.getAdapter().getItem(position);
            LatLng tripPointLatLng = new LatLng(point.getLatitude(), point.getLongitude());

            // Any older pending point is cleared; if the point is off screen it becomes pending
            // and the map-loaded callback is set again, so onMapLoaded opens it after the camera
            // move loads.
            currentTrip.setPendentToShow(-1L);
            if (!isInsideMapProjection(mMap, tripPointLatLng)) {
                currentTrip.setPendentToShow(point.getId());
                mMap.setOnMapLoadedCallback(this);
            }

            float zoom = mMap.getCameraPosition().zoom;
            // The zoom is raised to at least 17: 12 becomes 17, while 18 stays 18.
            zoom = zoom > 17 ? zoom : 17;

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tripPointLatLng, zoom));

            Marker marker = currentTrip.getMarkersHashMap().get(point.getId());
            if (marker == null) {
                // The overlay may not have a marker for this point yet, so one is added for it.
                marker = currentTrip.addMarker(point, position);
            }

            if (marker != null) {
                lastMakerSelected = marker;
                showingSelectedMarker = true;
                marker.showInfoWindow();

                if (point.getNumberOfAlerts() != null && point.getNumberOfAlerts() >= 1 && point.getAlertMessage() == null) {
                    GetAlertMessage task = new GetAlertMessage();
                    task.execute(point);
                }
            }

            // The list scrolls so the row before the tapped one is at the top, keeping one row of
            // context; the first row has no row before it.
            if (position == 0) {
                pointsListView.smoothScrollToPositionFromTop(position, 0);
            } else {
                pointsListView.smoothScrollToPositionFromTop(position - 1, 0);
            }

        }
    }

    /**
     * Checks if a point in the globe, belongs to the map projection
     *
     * @param googleMap Loaded map
     * @param position  GPS position in the globe
     * @return True if it belongs, false otherwise
     */
    private boolean isInsideMapProjection(GoogleMap googleMap, LatLng position) {
        // The view's top-left and bottom-right pixels are turned into coordinates; the builder
        // includes both, so the bounds cover the visible area whatever order the corners come in.
        Point swScreenPoint = new Point(0, 0);
        Point neScreenPoint = new Point(fragment.getView().getMeasuredWidth(), fragment.getView().getMeasuredHeight());

        LatLng sw = googleMap.getProjection().fromScreenLocation(swScreenPoint);
        LatLng ne = googleMap.getProjection().fromScreenLocation(neScreenPoint);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(sw).include(ne);
        LatLngBounds bounds = boundsBuilder.build();

        return bounds.contains(position);
    }

    /**
     * Fetches the alerts of one trip point, joins their messages into the point's alert text and
     * reopens the marker balloon to show it.
     */
    private class GetAlertMessage extends AsyncTask<TripPoint, Integer, ArrayList<Alert>> {

        TripPoint tripPoint;

        @Override
        protected ArrayList<Alert> doInBackground(TripPoint... params) {
            // The point is kept in a field so onPostExecute can store the text on it.
            tripPoint = params[0];
            return app.getApi().getTripPointAlertsList(getApplicationContext(), tripPoint.getId());
        }

        @Override
        protected void onPostExecute(ArrayList<Alert> result) {
            if (result != null) {

                StringBuilder alertsString = new StringBuilder();
                // Each non-null alert adds a dash and its message, with newlines between entries:
                // alerts "A" and "B" give "-A\n-B".
                for (int i = 0; i < result.size(); i++) {
                    Alert alert = result.get(i);
                    if (alert != null) {
                        alertsString.append("-").append(alert.getMessage());
                    }
                    if (i + 1 < result.size()) {
                        alertsString.append("\n");
                    }
                }
                Log.d("ALERTMESSAGE", "AlertMessage: " + alertsString.toString());
                // Storing the text, even an empty one, stops onMarkerClick and onItemClick from
                // fetching again.
                tripPoint.setAlertMessage(alertsString.toString());
                if (currentTrip != null) {
                    Marker marker = currentTrip.getMarkersHashMap().get(tripPoint.getId());
                    if (marker != null) {
                        // Reopening the info window makes the adapter draw it again with the new
                        // text.
                        marker.showInfoWindow();
                    }
                }
            } else {
                // A null result means the request failed; the point keeps no text, so the next
                // click tries again.
                Toast.makeText(TripProfileActivity.this, getString(R.string.errorGettingAlertMessages), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The map fragment, kept so the projection check can read the map view's size.
     */
    private MapFragment fragment;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // An assets adapter is set first; onMapLoaded or GetTrip replaces it with the trip adapter
        // once an overlay exists.
        mMap.setInfoWindowAdapter(new AssetsInfoWindowAdapter(this));
        mMap.setOnMapLoadedCallback(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
    }

    /**
     * Downloads the owner's trips, finds the index of the selected trip and fills the horizontal
     * strip and the calendar. One instance runs per expand; the activity's tripsTask field holds
     * it while it runs.
     */
    class GetTripsListAndAddListAdapterTask extends AsyncTask<Long, Integer, Boolean> {

        TextView date;
        private View loadingView;
        /**
         * Index of the selected trip in the list; stays 0 when no trip matches, which scrolls to
         * the first item.
         */
        int position;

        public GetTripsListAndAddListAdapterTask(TextView date, View loadingView) {
            this.date = date;
            this.loadingView = loadingView;
        }

        @Override
        protected void onPreExecute() {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            // The strip is hidden, not gone, while loading so its space stays laid out under the
            // progress bar.
            horizontalScrollView.setVisibility(View.INVISIBLE);

        }

        @Override
        protected Boolean doInBackground(Long... longs) {

            ArrayList<TripInformation> loadedTrips = null;
            // The request depends on the owner type; any other entity leaves the list null, which
            // counts as a failure.
            if (entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY) {
                loadedTrips = app.getApi().getTripsList(longs[0], TRIPS_TO_DOWNLOAD);
            } else if (entity == StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY) {
                loadedTrips = app.getApi().getTripsByDriver(longs[0], TRIPS_TO_DOWNLOAD);
            }

            // An empty list has no trip to show and counts as a failure.
            if (loadedTrips != null && !loadedTrips.isEmpty()) {
                // The downloaded list replaces the activity's trips, so the strip and the calendar
                // below read the same list.
                trips = loadedTrips;
                if (trips != null && trips.size() > 0) {
                    for (int i = 0; i < trips.size(); i++) {
                        TripInformation t = trips.get(i);
                        // The selected trip is looked up by its own id if one was passed, else by
                        // selectedTripID.
                        if (selectedTrip != null) {
                            if (t.getTripId() == selectedTrip.getTripId()) {
                                position = i;
                                break;
                            }
                        } else if (selectedTripPointID != null) {
                            if (t.getTripId() == selectedTripID) {
                                position = i;
                                break;
                            }
                        }
                    }
                }
                tripsTask = null;
                isTripsLoaded = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The task removes itself from the tracked list whether or not it succeeded.
            cancelableTasks.remove(this);
            if (success != null && success) {

                // If the strip was never measured, the padding is set here from the now-measured
                // layout.
                if (scrollViewHeight <= 0) {
                    scrollViewHeight = scrollTripsLayout.getMeasuredHeight();
                    mMap.setPadding(0, 0, 0, scrollViewHeight + collapseButtonHeight);
                }

                // Trip dates are seconds and are multiplied by 1000 for milliseconds:
                // 1,500,000,000 becomes 1,500,000,000,000. The label shows the month and year of
                // trip 0's end date.
                date.setText(DateTool.prettyMonthYear(TripProfileActivity.this.trips.get(0).getEndPointDate() * 1000L, app));

                if (entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY) {
                    if (selectedTrip != null) {
                        // The strip gets the list, the trip to highlight and a vehicle id: the
                        // asset's id for assets, the trip's vehicle for drivers, and -1 when a
                        // driver's trip is known only by id.
                        horizontalScrollView.setItems(TripProfileActivity.this, TripProfileActivity.this.trips, selectedTrip, Long.valueOf(asset.getId()));
                    } else if (selectedTripID != null) {
                        horizontalScrollView.setItems(TripProfileActivity.this, TripProfileActivity.this.trips, selectedTripID, Long.valueOf(asset.getId()));
                    }
                } else if (entity == StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY) {
                    if (selectedTrip != null) {
                        horizontalScrollView.setItems(TripProfileActivity.this, TripProfileActivity.this.trips, selectedTrip, Long.valueOf(selectedTrip.getVehicleId()));
                    } else if (selectedTripID != null) {
                        horizontalScrollView.setItems(TripProfileActivity.this, TripProfileActivity.this.trips, selectedTripID, Long.valueOf(-1L));
                    }
                }



                // The scroll is posted to run in a later main-thread message rather than inline
                // right after setItems.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollView.smoothScrollToPosition(position);
                    }
                });


                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                horizontalScrollView.setVisibility(View.VISIBLE);
                findViewById(R.id.tripCalendar).setVisibility(View.VISIBLE);

                // The calendar range runs from the start of the last trip in the list to the end
                // of the first, with trip 0 taken as the latest.
                Date minimumDate = new Date(TripProfileActivity.this.trips.get(TripProfileActivity.this.trips.size() - 1).getStartPointDate() * 1000L);
                Date maximumDate = new Date(TripProfileActivity.this.trips.get(0).getEndPointDate() * 1000L);

                //Setup the calendar
                LinearLayout calendar = (LinearLayout) findViewById(R.id.calendarList);
                CalendarScrollView calendarScrollView = (CalendarScrollView) findViewById(R.id.calendarScroll);
                TripsWithMapAdapter tripsWithMapAdapter = new TripsWithMapAdapter(minimumDate, maximumDate, calendarScrollView, calendar, app, position, horizontalScrollView, TripProfileActivity.this.trips, date);
                horizontalScrollView.setTripsAdapter(tripsWithMapAdapter);


                scrollTripsLayout.findViewById(R.id.tripCalendar).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads one full trip by id behind a cancelable progress dialog, then replaces the current
     * overlay with one built from it and fills the points list.
     */
    public class GetTrip extends AsyncTask<Long, Integer, Trip> {

        private ProgressDialog progressDialog;
        boolean lastTrip = false;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TripProfileActivity.this);
            progressDialog.setMessage(getString(R.string.loadingTrip));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The Cancel button cancels the dialog, and the dialog's cancel listener then cancels
            // the task with interruption, so back and Cancel act the same.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.cancel();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    GetTrip.this.cancel(true);
                }
            });
            progressDialog.show();
            // The old trip leaves the map as soon as loading starts, so it is not shown together
            // with the new one.
            if (currentTrip != null) {
                currentTrip.removeFromMap();
            }
        }

        @Override
        protected Trip doInBackground(final Long... ids) {

            long currentID = ids[0];

            // For a driver, the trip is first looked up to learn its vehicle, and selectedTrip is
            // replaced as a side effect; for an asset, the asset's id is used directly. Any other
            // entity, or a trip not found, returns null.
            if (entity == StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY) {
                selectedTrip = app.getApi().findTrip(currentID);
                if (selectedTrip != null) {
                    return app.getApi().getTrip(currentID, selectedTrip.getVehicleId());
                }
            } else if (entity == StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY) {
                return app.getApi().getTrip(currentID, asset.getId());
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(TripProfileActivity.this, R.string.trip_load_canceled, Toast.LENGTH_LONG).show();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(final Trip trip) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A cancelled load only shows the toast; a null trip leaves the map empty, since the
            // old overlay was removed in onPreExecute.
            if (isCancelled()) {
                Toast.makeText(TripProfileActivity.this, R.string.trip_load_canceled, Toast.LENGTH_LONG).show();
            } else if (trip != null && !lastTrip) {
                // The old overlay stops receiving camera events before the new one takes its
                // place.
                unregister(currentTrip);
                currentTrip = new TripWithMarkersOverlay(TripProfileActivity.this, handler, mMap, trip, TripProfileActivity.this);
                // Set when extras exist, as getLong gives 0 when no point id was passed.
                if (selectedTripPointID != null) {
                    currentTrip.setPendentToShow(selectedTripPointID);
                }

                app.setCurrentTrip(currentTrip);

                // The existing adapter is pointed at the new overlay; a new adapter is set on the
                // map only if the map is ready, otherwise onMapLoaded sets it.
                if (infoWindowAdapter != null) {
                    infoWindowAdapter.setOverlay(currentTrip);
                } else {
                    infoWindowAdapter = new TripInfoWindowAdapter(TripProfileActivity.this, currentTrip);
                    if (mMap != null) {
                        mMap.setInfoWindowAdapter(infoWindowAdapter);
                    }
                }

                pointsListView = (ListView) TripProfileActivity.this.findViewById(R.id.pointsListView);
                // The list adapter is built from the same trip, so list positions match the
                // overlay's points for onItemClick.
                pointsListView.setAdapter(new PointsListAdapter(TripProfileActivity.this, trip));
                pointsListView.setOnItemClickListener(TripProfileActivity.this);

                register(currentTrip);
                // preCompute leads to onComputationReady, which draws the overlay and then to
                // onDrawFinished, which may open the pending point.
                currentTrip.preCompute();
            }
        }
    }
}
