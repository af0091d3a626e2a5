/*
 * Shows one place's profile: its name, type, address flag and contact (with dialable phone
 * numbers), a map with the place outline and markers for assets at the place, and tabs for assets
 * here, the nearest other assets, and recent stops. onCreate reads the place from the intent and
 * the asset list from the application, builds the views and starts GetSingleReferencePointTask;
 * that task fills in the place, builds the overlay and the nearby list. The map arrives separately
 * through onMapReady, and the overlay is drawn by whichever of onMapReady and onComputationReady
 * runs second. While resumed, a broadcast receiver rebuilds the asset lists and markers. Every
 * background task goes into cancelableTasks so that onDestroy can cancel it.
 */
package info.obvobex.startrackwebservices;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.map.DrawInMapUtil;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.models.Stop;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.overlays.PlaceOverlay;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

/**
 * Registers itself as the overlay's ready callback and as the map's ready and loaded callback, so
 * both map setup and overlay drawing run through this instance.
 */
public class PlaceProfileActivity extends AppCompatActivity implements ReadyToDrawCallback, GoogleMap.OnMapLoadedCallback,
        OnMapReadyCallback {

    /**
     * Each started AsyncTask is added here, since execute returns the task itself.
     * GetSingleReferencePointTask removes itself when it finishes, and the stops task is removed
     * when it is replaced.
     */
    private final LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; it is handed to PlaceOverlay.
     */
    private Handler handler = new Handler();
    /**
     * Width and height in pixels of the marker bitmap requested from ImageHelper.
     */
    public static final int VEHICLE_MARKER_SIZE = 37;

    private PlaceModel placeModel;
    private StartrackApp app;
    private GoogleMap mMap;
    private MapFragment fragment;
    /**
     * Markers currently drawn for the assets in the place; setAssetsToDraw removes each one before
     * it adds new ones.
     */
    private LinkedList<Marker> assetMarkers = new LinkedList<>();
    /**
     * Assets whose reference point id matches this place, rebuilt by every setVehiclesInPlace call
     * and excluded from the nearby list.
     */
    private LinkedList<AssetModel> vehiclesInPlace;
    /**
     * Snapshot of the application's fast-update list, replaced by the receiver whenever a non-null
     * list is available.
     */
    private ArrayList<AssetModel> assets;

    private TextView placeName, placeType, usingAsAddress, contactName;
    private LinearLayout assetsLayout;
    /**
     * Stays null until the stops task returns a non-null list; while it is null, every visit to
     * the stops tab starts a new request.
     */
    private ArrayList<Stop> stopsArray;
    private TextView assetsInPlace, assetsNearby;
    private CardView assetsHereCardView;
    /**
     * Tab positions, in the order the tabs are added in onCreate.
     */
    public static final int HERE_SECTION = 0, NEARBY_SECTION = 1, STOPS_SECTION = 2;
    private Button showMoreAssets;
    /**
     * Queue of nearby pairs not yet shown, nearest first; insertNearestAsset pops pairs from its
     * head.
     */
    private LinkedList<AssetDistancePair> nearestAssets;
    /**
     * Rows added per round of the nearby list. It is static and not final, and the receiver
     * changes it for a moment.
     */
    public static int NEARBY_PLACES_COUNT = 5;
    /**
     * Number of nearby rows shown so far; setNearbyLayout resets it to 0.
     */
    private int nearestCount;

    /**
     * Set by GetSingleReferencePointTask and replaced by onComputationReady. It stays null for a
     * place with neither vertices nor a radius.
     */
    private PlaceOverlay overlay;

    private LinearLayout assetsNearbyLayout;
    /**
     * The running or last stops task, kept so that a new visit to the tab can cancel it first.
     */
    private GetStopsInPlaceTask mStopsTask;

    /**
     * Registered only between onResume and onPause. It rebuilds the here list, the nearby list and
     * the markers from the application's latest array, and ignores the broadcast when that array
     * is null.
     */
    BroadcastReceiver assetsUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("SETVEHICLEARRAY", "Updating places.");
            if (app.getFastUpdateItemModelsArray() != null) {
                assets = app.getFastUpdateItemModelsArray();
                setVehiclesInPlace();
                // Makes the rebuilt nearby list open with as many rows as were shown before the
                // refresh, at least a first round. The field is static, so the round is put back
                // at once and later rounds and later instances keep it.
                int round = NEARBY_PLACES_COUNT;
                // With 12 nearby rows on screen and a round of 5, the rebuilt list opens with 12
                // rows; with 3 rows on screen it still opens with 5. The value is read here,
                // before setNearbyLayout resets nearestCount.
                NEARBY_PLACES_COUNT = Math.max(nearestCount, round);
                setNearbyLayout();
                NEARBY_PLACES_COUNT = round;
                // Before the map is ready this only removes markers, because mMap is still null.
                setAssetsToDraw(vehiclesInPlace);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_profile2);
        app = (StartrackApp) this.getApplicationContext();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The activity needs a "place" extra: without one, placeModel stays null and is
            // dereferenced below without a check.
            placeModel = extras.getParcelable("place");
        }
        // getVehiclesInPlace iterates this list, so it must be non-null by the time
        // setVehiclesInPlace runs below.
        assets = app.getFastUpdateItemModelsArray();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.places);
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        }

        placeName = (TextView) findViewById(R.id.txtPlaceTitle);
        placeType = (TextView) findViewById(R.id.txtTypeOfPlace);
        usingAsAddress = (TextView) findViewById(R.id.txtUsingAsAddress);
        contactName = (TextView) findViewById(R.id.txtContactName);

        // The tabs are added in the order that matches the HERE, NEARBY and STOPS positions used
        // in the listener.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.here)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.nearby)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.stops)));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.stsa_darkgray),
                ContextCompat.getColor(this, R.color.theme_pink));

        assetsHereCardView = (CardView) findViewById(R.id.assetsInPlaceLayout);
        final CardView assetsNearbyCardView = (CardView) findViewById(R.id.assetsNearbyLayout);
        final LinearLayout stopsTabSection = (LinearLayout) findViewById(R.id.stopsLayout);
        final ProgressBar progressBarTabs = (ProgressBar) findViewById(R.id.progressTabs);

        assetsInPlace = (TextView) findViewById(R.id.txtAssetsInPlaceTitle);
        assetsLayout = (LinearLayout) findViewById(R.id.assetsListLayout);
        final LinearLayout stopsLayout = (LinearLayout) findViewById(R.id.lastStopsLayout);
        showMoreAssets = (Button) findViewById(R.id.btnMoreAssets);
        assetsNearby = (TextView) findViewById(R.id.txtAssetsNearbyTitle);
        assetsNearbyLayout = (LinearLayout) findViewById(R.id.assetsNearbyListLayout);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every section and the spinner is hidden first, so only the section chosen below
                // ends up visible.
                assetsHereCardView.setVisibility(View.GONE);
                assetsNearbyCardView.setVisibility(View.GONE);
                stopsTabSection.setVisibility(View.GONE);
                progressBarTabs.setVisibility(View.GONE);
                switch (tab.getPosition()) {
                    case HERE_SECTION:
                        assetsHereCardView.setVisibility(View.VISIBLE);
                        break;
                    case NEARBY_SECTION:
                        assetsNearbyCardView.setVisibility(View.VISIBLE);
                        break;
                    case STOPS_SECTION:
                        stopsTabSection.setVisibility(View.VISIBLE);
                        // Stops are loaded on the first visit to the tab. A running task is
                        // cancelled and replaced, so leaving the tab and coming back while it
                        // loads restarts the request.
                        if (stopsArray == null) {
                            progressBarTabs.setVisibility(View.VISIBLE);
                            if (mStopsTask != null) {
                                cancelableTasks.remove(mStopsTask);
                                mStopsTask.cancel(true);
                                mStopsTask = null;
                            }
                            // The constructor already shows the progress bar. execute returns the
                            // task, so the list holds the same object that onDestroy cancels.
                            mStopsTask = new GetStopsInPlaceTask(stopsLayout, progressBarTabs);
                            cancelableTasks.add(mStopsTask.execute(placeModel.getId()));
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        placeName.setText(placeModel.getName());

        FloatingActionButton fabDirections = (FloatingActionButton) findViewById(R.id.fabDirections);
        fabDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same coordinates serve as the centre and the query. For example, 19.4 and
                // -99.1 give "geo:19.4,-99.1?q=19.4,-99.1", which asks a maps app to mark that
                // point.
                double lat = placeModel.getLatitude();
                double lon = placeModel.getLongitude();
                String uri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
                Intent inte = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(inte);
            }
        });

        // The type is shown at once from the parcel. The address flag and contact wait for
        // GetSingleReferencePointTask unless the parcel already holds the full info.
        changePlaceType(placeModel.getType());
        if (placeModel.isInfoLoaded()) {
            setPlaceTypeAndContact();
        }

        // Kept hidden until the reference point task succeeds and builds the list.
        assetsNearbyLayout.setVisibility(View.GONE);
        cancelableTasks.add(new GetSingleReferencePointTask(placeModel).execute());

        // The here list is built from the snapshot right away; its markers are drawn later in
        // onMapReady.
        setVehiclesInPlace();
        FragmentManager fm = getFragmentManager();
        LatLng position = new LatLng(placeModel.getLatitude(), placeModel.getLongitude());
        Log.d("PLACEMODEL", "position: " + position);
        // After a recreation (rotation) the framework has restored the map fragment already.
        fragment = (MapFragment) fm.findFragmentById(R.id.mapFragment);
        // A new fragment only allows zoom controls: scrolling, rotation, tilt and zoom gestures
        // are off. Its camera starts at the home position with the last zoom saved by onMapLoaded.
        if (fragment == null) {
            GoogleMapOptions opciones = new GoogleMapOptions();
            opciones.compassEnabled(false).rotateGesturesEnabled(false).scrollGesturesEnabled(false)
                    .tiltGesturesEnabled(false).zoomControlsEnabled(true).zoomGesturesEnabled(false).mapType(app.getMapType())
                    .camera(new CameraPosition(new LatLng(app.getPreferences().getHomeLatitude(), app.getPreferences()
                            .getHomeLongitude()), app.getLastMapZoom(), 0, 0));
            fragment = MapFragment.newInstance(opciones);
            fm.beginTransaction().add(R.id.mapFragment, fragment).commit();
        }
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws the markers for the current here list. If the overlay has already been computed it
        // is drawn now; otherwise onComputationReady draws it later.
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        setAssetsToDraw(vehiclesInPlace);
        mMap.setOnMapLoadedCallback(this);
        setOverlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts only update the views while the
        // activity is in the foreground.
        IntentFilter intFilt = new IntentFilter(getString(R.string.info_obvobex_UPDATE_VIEWS));

        this.registerReceiver(assetsUpdateReceiver, intFilt);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(assetsUpdateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_profile2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button behaves like Back.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (id == R.id.editPlaceMenuButton) {
            // The dialog opens filled with the current values. Spinner positions serve as type
            // codes both when the spinner is filled and when it is read.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this, R.layout.edit_place_layout, null);
            builder.setView(view);
            final TextView name = (TextView) view.findViewById(R.id.edtDialogName);
            final Spinner type = (Spinner) view.findViewById(R.id.spinDialogType);
            final TextView contact = (TextView) view.findViewById(R.id.edtDialogContact);
            final Switch usingAsAddress = (Switch) view.findViewById(R.id.switchDialogUseAsAdress);
            name.setText(placeModel.getName());
            type.setSelection(placeModel.getType(), true);
            contact.setText(placeModel.getContact());
            usingAsAddress.setChecked(placeModel.isUseAsAddress());
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // An edit is sent only when at least one of the four fields differs. A null
                    // contact never equals the field text, so a place without a contact sends an
                    // edit every time OK is pressed.
                    boolean changed = !(name.getText().toString().equals(placeModel.getName())
                            && type.getSelectedItemPosition() == placeModel.getType()
                            && contact.getText().toString().equals(placeModel.getContact()) && usingAsAddress.isChecked() == placeModel
                            .isUseAsAddress());
                    if (changed) {
                        cancelableTasks.add(new EditPlaceTask(name.getText().toString(), contact.getText()
                                .toString(), type.getSelectedItemPosition(), usingAsAddress.isChecked()).execute());
                    }
                }
            }).setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            final AlertDialog alertDialog = builder.create();

            alertDialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
        // onPostExecute, so no view is touched after destruction.
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Sets the type label, its colour and the type icon on the right side of the text.
     */
    private void changePlaceType(int type) {
        placeType.setText(getPlaceTypeString(type));
        placeType.setTextColor(getColorOfTextByType(type));
        placeType.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawInMapUtil.getResourceByType(type), 0);
    }

    private String getPlaceTypeString(int type) {
        String[] strArray = getResources().getStringArray(R.array.type_of_reference_points_array);
        // An out-of-range type falls back to entry 0. For example, with five entries, type 7 and
        // type -1 both show entry 0, upper-cased in the default locale.
        return strArray[type >= 0 && type < strArray.length ? type : 0].toUpperCase(Locale.getDefault());
    }

    /**
     * Types 1 to 4 each have their own colour; 0 and every other value use the ref0 colour.
     */
    private int getColorOfTextByType(int type) {
        int color;
        switch (type) {
            case 1:
                color = R.color.ref1_color;
                break;
            case 2:
                color = R.color.ref2_color;
                break;
            case 3:
                color = R.color.ref3_color;
                break;
            case 4:
                color = R.color.ref4_color;
                break;
            default:
                color = R.color.ref0_color;
                break;
        }
        return ContextCompat.getColor(this, color);
    }

    /**
     * Fills the address flag line and the contact line. Each run of digits and hyphens in the
     * contact becomes a link that opens the dialer.
     */
    private void setPlaceTypeAndContact() {
        if (placeModel.isUseAsAddress()) {
            usingAsAddress.setText(getResources().getString(R.string.using_as_address));
            usingAsAddress.setTextColor(ContextCompat.getColor(this, R.color.stsa_green_highlight));
        } else {
            usingAsAddress.setText(getResources().getString(R.string.not_using_as_address));
            usingAsAddress.setTextColor(ContextCompat.getColor(this, R.color.stsa_gray));
        }
        if (placeModel.getContact() != null) {
            SpannableString ss = new SpannableString(placeModel.getContact());
            // The delimiter is any run of characters that are neither digits nor hyphens, so "Ana
            // 555-1234 / 555 9876" yields the tokens "555-1234", "555" and "9876".
            Scanner phones = new Scanner(placeModel.getContact()).useDelimiter("[^0-9-]+");
            int it = 0;
            while (phones.hasNext()) {
                final String phone = phones.next();
                // Each search starts at the end of the previous token, so repeated numbers get
                // their own spans. In "555 or 555", the first token spans 0 to 3 and the second
                // search starts at 3 and finds 7.
                final int start = placeModel.getContact().indexOf(phone, it), end = it = start + phone.length();
                final ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call.
                        String uri = "tel:" + phone;
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    }
                };
                ss.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contactName.setText(ss);
            // Without LinkMovementMethod, taps on the text would never reach the ClickableSpans.
            contactName.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            contactName.setText(getResources().getString(R.string.no_contact));
        }
    }

    /**
     * Clears and refills the here list from the assets field and updates its count header. When
     * the place has no assets, a visible card is set to INVISIBLE.
     */
    public void setVehiclesInPlace() {
        if (assetsLayout.getChildCount() > 0) {
            assetsLayout.removeAllViews();
        }
        vehiclesInPlace = getVehiclesInPlace();
        if (!vehiclesInPlace.isEmpty()) {
            // For example, three assets give "3 " followed by the assets-in-place string.
            String assetInPlaceText = vehiclesInPlace.size() + " " + getResources().getString(R.string.assets_in_place);
            assetsInPlace.setText(assetInPlaceText);
            for (int i = 0; i < vehiclesInPlace.size(); i++) {
                View view = View.inflate(this, R.layout.asset_for_place_layout, null);
                this.initAssetView(view, vehiclesInPlace.get(i));
                if (i > 0) {
                    (view.findViewById(R.id.separator)).setVisibility(View.VISIBLE);
                }
                assetsLayout.addView(view);
                // Each row opens the asset profile with its model as the "asset" extra.
                final AssetModel asset = vehiclesInPlace.get(i);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PlaceProfileActivity.this, AssetProfileActivity.class);
                        intent.putExtra("asset", asset);
                        startActivity(intent);
                    }
                });
            }
            // Only an INVISIBLE card (hidden by the empty branch below while shown) is shown again
            // here. A card set to GONE by the tab listener is left as it is.
            if (assetsHereCardView.getVisibility() == View.INVISIBLE) {
                assetsHereCardView.setVisibility(View.VISIBLE);
            }
        } else if (assetsHereCardView.getVisibility() == View.VISIBLE) {
            assetsHereCardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the assets whose reference point id equals the place id, in the order of the assets
     * list.
     */
    private LinkedList<AssetModel> getVehiclesInPlace() {
        LinkedList<AssetModel> result = new LinkedList<>();
        for (AssetModel asset : this.assets) {
            if (asset.getRefPointId() == placeModel.getId()) {
                result.add(asset);
            }
        }
        return result;
    }

    /**
     * Fills one row with the description, a date, an icon by vehicle type tinted by reason, and a
     * state label. The same layout is used for the here rows and the nearby rows.
     */
    private void initAssetView(View view, AssetModel assetModel) {
        TextView tvd = (TextView) view.findViewById(R.id.lblDescription);
        tvd.setText(assetModel.getDescription());
        TextView tvt = (TextView) view.findViewById(R.id.lblDate);
        tvt.setText(DateTool.prettyDateTimeNoHour(assetModel.getDate(), this));
        final TextView tvs = (TextView) view.findViewById(R.id.lblState);
        ImageView ivs = (ImageView) view.findViewById(R.id.stateImage);
        ivs.setImageResource(AssetModel.getDrawableFromVehicleType(assetModel.getTypeOfVehicle()));
        ivs.setColorFilter(AssetModel.getFilterFormReason(assetModel.getReason()));
        String reason = TripPoint.getReasonLabel(assetModel.getReason(), assetModel.getStopDuration(),
                assetModel.getSpeed(), this);
        // A label that is empty or contains '?' is hidden instead of shown.
        if ("".equals(reason) || reason.contains("?")) {
            tvs.setVisibility(View.GONE);
        } else {
            tvs.setText(reason);
            tvs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the nearby list from scratch: it clears the rows, resets the count, computes a new
     * sorted queue, inserts the first round, and points the more button at the next round.
     */
    private void setNearbyLayout() {
        Log.d("TRIPS_SECTION", "setNearbyLayout(): assets: " + this.assetsNearbyLayout.getChildCount());
        if (assetsNearbyLayout.getChildCount() > 0) {
            assetsNearbyLayout.removeAllViews();
        }
        nearestCount = 0;

        nearestAssets = this.nearestAssets(vehiclesInPlace);
        if (nearestAssets != null && !nearestAssets.isEmpty()) {
            insertNearestAsset(true);
            showMoreAssets.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    insertNearestAsset(false);
                }
            });
            // For example, with 7 candidates and a round of 5, 5 rows show and the button stays
            // enabled; pressing it adds the last 2 and disables the button.
            toggleMoreAssetsButton(!nearestAssets.isEmpty());
            assetsNearbyLayout.setVisibility(View.VISIBLE);
        } else {
            // Hidden when every asset is already in the place or there are no assets at all.
            assetsNearbyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns every asset not in inPlace, paired with its distance in metres from the place as
     * given by Location.distanceBetween, sorted nearest first. Exclusion uses contains, so it
     * follows AssetModel equality.
     */
    private LinkedList<AssetDistancePair> nearestAssets(LinkedList<AssetModel> inPlace) {
        LinkedList<AssetDistancePair> result = new LinkedList<>();
        double placeLatitude = placeModel.getLatitude(), placeLongitude = placeModel.getLongitude();
        LinkedList<AssetModel> assets = new LinkedList<>();
        for (AssetModel asset : this.assets) {
            if (!inPlace.contains(asset)) {
                assets.add(asset);
            }
        }
        for (AssetModel asset : assets) {
            // A one-element array receives only the distance; a longer array would also receive
            // the bearings.
            float[] distanceResults = new float[1];
            Location.distanceBetween(placeLatitude, placeLongitude, asset.getLatitude(), asset.getLongitude(),
                    distanceResults);
            double distance = distanceResults[0];
            result.add(new AssetDistancePair(asset, distance));
        }
        int i = 0;
        for (AssetDistancePair pair : result) {
            Log.d("TRIPS_SECTION",
                    ++i + ". " + pair.getAsset().getDescription() + ", " + pair.getDistance());
        }
        // Collections.sort is stable, so assets at equal distance keep the order of the asset
        // list.
        Collections.sort(result, new Comparator<AssetDistancePair>() {

            @Override
            public int compare(AssetDistancePair lhs, AssetDistancePair rhs) {
                double lhsDistance = lhs.getDistance(), rhsDistance = rhs.getDistance();
                return Double.compare(lhsDistance, rhsDistance);
            }
        });

        return result;
    }

    /**
     * Pops up to NEARBY_PLACES_COUNT pairs and adds one row for each. Separators appear only on
     * the second and later rows of the first round; rows added by the more button have none.
     */
    private void insertNearestAsset(boolean firstRound) {
        for (int i = 0; i < PlaceProfileActivity.NEARBY_PLACES_COUNT && !nearestAssets.isEmpty(); i++) {
            nearestCount++;
            View view = View.inflate(this, R.layout.asset_for_place_layout, null);
            AssetDistancePair pair = nearestAssets.remove();
            final AssetModel asset = pair.getAsset();
            this.initAssetView(view, asset);
            assetsNearbyLayout.addView(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaceProfileActivity.this, AssetProfileActivity.class);
                    intent.putExtra("asset", asset);
                    startActivity(intent);
                }
            });
            double distance = pair.getDistance();
            String units = "km";
            // At 1000 m and above the distance shows in km with one decimal: 2345 m gives
            // round(23.45) = 23, shown as 2.3 km. Below that it shows in metres with one decimal:
            // 456.78 gives 4568 / 10.0 = 456.8.
            if (distance >= 1000) {
                distance = Math.round(distance / 100) / 10.0;
            } else {
                distance = Math.round(distance * 10) / 10.0;
                units = getResources().getString(R.string.meters);
            }
            TextView distanceFromPlace = ((TextView) view
                    .findViewById(R.id.txtDistanceFromPlace));
            // %s formats the double with Double.toString, so the decimal point is always '.',
            // whatever the locale.
            String distanceString = String.format("%s %s", distance, units);
            distanceFromPlace.setText(distanceString);
            distanceFromPlace.setVisibility(View.VISIBLE);
            if (i > 0 && firstRound) {
                (view.findViewById(R.id.separator)).setVisibility(View.VISIBLE);
            }
        }
        // The header counts every row shown so far, not just this round.
        assetsNearby.setText(String.format(Locale.getDefault(), "%d %s", nearestCount,
                getString(R.string.nearest)));
        if (nearestAssets.isEmpty()) {
            toggleMoreAssetsButton(false);
        }
    }

    /**
     * Enables or disables the more button and changes its text colour to match.
     */
    private void toggleMoreAssetsButton(boolean toggle) {
        showMoreAssets.setEnabled(toggle);
        if (toggle) {
            showMoreAssets.setTextColor(ContextCompat.getColor(this, R.color.v3_blue));
        } else {
            showMoreAssets.setTextColor(ContextCompat.getColor(this, R.color.v3_gray));
        }
    }

    @Override
    public void onComputationReady(DrawableMapOverlay overlay) {
        this.overlay = (PlaceOverlay) overlay;
        setOverlay();
    }

    @Override
    public void onMapLoaded() {
        if (mMap != null) {
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    app.setLastMapZoom((position.zoom));
                }
            });
            mMap.setPadding(0, 0, 0, 40);
        }
    }

    /**
     * Needs both the map and the overlay. Zooming to the place also needs the fragment's view
     * size, so that step is skipped until the view exists.
     */
    private void setOverlay() {
        if (mMap != null && overlay != null) {
            overlay.draw(mMap);
            if (fragment != null && fragment.getView() != null) {
                overlay.zoomInReferencePoint(mMap, fragment.getView().getWidth(), fragment.getView().getHeight());
            }
        }
    }

    /**
     * Removes the previous markers, then adds one marker per asset. Nothing is added while the
     * list or the map is null.
     */
    public void setAssetsToDraw(LinkedList<AssetModel> vehiclesInPlace) {
        for (Marker marker : assetMarkers) {
            marker.remove();
        }
        if (vehiclesInPlace != null && mMap != null) {
            for (AssetModel aVehiclesInPlace : vehiclesInPlace) {
                assetMarkers.add(mMap.addMarker(getBearingImage(aVehiclesInPlace)));
            }
        }
    }

    /**
     * Builds the drawable name from a type prefix and a reason suffix, then looks it up by name.
     * For example, type 3 with reason 5 gives "busg", and type 1 with reason 2 gives "truck". Type
     * 2 and unknown types keep "car".
     */
    private MarkerOptions getBearingImage(AssetModel asset) {
        // False for types 5, 7 and 14, whose images are never rotated; type 7 reads its heading
        // but is not rotated.
        boolean onlyRotable = true;
        // Unknown types keep a bearing of 90.
        float bearing = 90;
        String prefix = "car";
        switch (asset.getTypeOfVehicle()) {
            case 1:
                prefix = "truck";
                bearing = (float) asset.getHeading();
                break;
            case 2:
                bearing = (float) asset.getHeading();
                break;
            case 3:
                prefix = "bus";
                bearing = (float) asset.getHeading();
                break;
            case 4:
                prefix = "motorcicle";
                bearing = (float) asset.getHeading();
                break;
            case 5:
                prefix = "user_map";
                bearing = 0;
                onlyRotable = false;
                break;
            case 6:
                prefix = "tow_truck";
                bearing = (float) asset.getHeading();
                break;
            case 7:
                prefix = "building";
                bearing = (float) asset.getHeading();
                onlyRotable = false;
                break;
            case 8:
                prefix = "lift_truck";
                bearing = (float) asset.getHeading();
                break;
            case 9:
                prefix = "taxi";
                bearing = (float) asset.getHeading();
                break;
            case 10:
                prefix = "pick_up";
                bearing = (float) asset.getHeading();
                break;
            case 11:
                prefix = "tractor";
                bearing = (float) asset.getHeading();
                break;
            case 12:
                prefix = "excavator";
                bearing = (float) asset.getHeading();
                break;
            case 13:
                prefix = "patrol";
                bearing = (float) asset.getHeading();
                break;
            case 14:
                prefix = "cellphone";
                bearing = 0;
                onlyRotable = false;
                break;
            case 15:
                prefix = "trailer";
                bearing = (float) asset.getHeading();
                break;
            default:
                break;
        }
        // Reasons 1 and 106 add "r"; reasons 2, 13, 16 and 107 add no suffix; every other reason
        // adds "g".
        switch (asset.getReason()) {
            case 1:
            case 106:
                prefix += "r";
                break;
            case 2:
            case 13:
            case 16:
            case 107:
                break;
            default:
                prefix += "g";
                break;
        }
        // A rotatable marker with heading 0 and a speed that parses to 0 gets bearing 90. If the
        // speed does not parse, the bearing stays 0 and the stack trace is printed.
        if (onlyRotable && bearing == 0) {
            try {
                if (Double.parseDouble(asset.getSpeed()) == 0) {
                    bearing = 90;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // getIdentifier returns 0 when no drawable has that name, and the plain car image is then
        // used.
        int avatarImageId = this.getResources().getIdentifier(prefix, "drawable", this.getPackageName());
        if (avatarImageId == 0) {
            avatarImageId = R.drawable.car;
        }
        Bitmap miniMarker = ImageHelper.getThumbnailBitmap(true, VEHICLE_MARKER_SIZE, VEHICLE_MARKER_SIZE, 0, 0,
                getResources(), avatarImageId, 0, false, 0);
        // Only bearings in the range (0, 180] are rotated and then mirrored; 0, negative values
        // and anything above 180, such as 270, keep the unrotated image.
        if (onlyRotable && bearing > 0 && bearing <= 180) {
            miniMarker = horizontalFlip(rotateImage(miniMarker, bearing));
        }
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(miniMarker));
        LatLng vehiclePosition = new LatLng(asset.getLatitude(), asset.getLongitude());
        // Anchoring at the centre keeps the rotated image centred on the asset's position.
        return markerOptions.anchor(0.5f, 0.5f)
                .position(vehiclePosition).title(asset.getDescription());
    }

    /**
     * createBitmap grows the bounds to fit the rotated image: a 37-pixel square rotated 45 degrees
     * comes out at about 53 pixels. Filtering smooths the edges.
     */
    private Bitmap rotateImage(Bitmap image, float bearing) {
        Matrix mat = new Matrix();
        mat.setRotate(bearing);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mat, true);
    }

    /**
     * A scale of -1 on x mirrors the image left to right.
     */
    private Bitmap horizontalFlip(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Sends the edited values to the API in the background while a dialog that cannot be cancelled
     * blocks input. On success it copies the values into placeModel and refreshes the labels and
     * the overlay colour.
     */
    public class EditPlaceTask extends AsyncTask<Void, Void, Boolean> {
        private String name;
        private String contact;
        private int type;
        private boolean usingAsAddress;
        private ProgressDialog progressDialog;

        public EditPlaceTask(String name, String contact, int type, boolean usingAsAddress) {
            this.name = name;
            this.contact = contact;
            this.type = type;
            this.usingAsAddress = usingAsAddress;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlaceProfileActivity.this, "",
                    getString(R.string.editing_place), true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null result is treated as failure by the check in onPostExecute.
            return app.getApi().setPlace(placeModel.getId(), type, name, contact,
                    usingAsAddress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The model changes only after the API confirms, so a failed edit leaves the screen
            // showing the old values.
            if (result != null && result) {
                placeModel.setName(name);
                placeModel.setContact(contact);
                placeModel.setType(type);
                placeModel.setUseAsAddress(usingAsAddress);
                placeName.setText(placeModel.getName());
                changePlaceType(placeModel.getType());
                setPlaceTypeAndContact();
                // The overlay only exists once the place has vertices or a radius
                if (overlay != null) {
                    overlay.recolor(mMap, placeModel.getType());
                }
            } else {
                Toast.makeText(PlaceProfileActivity.this,
                        R.string.errorEditingPlace, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches up to 20 stops for the place id and adds a row for each. A tap on a row opens the
     * trip profile for that stop's asset.
     */
    private class GetStopsInPlaceTask extends AsyncTask<Long, Void, ArrayList<Stop>> {
        private final LinearLayout stopLayout;
        private ProgressBar progressBar = null;

        public GetStopsInPlaceTask(LinearLayout stopsLayout,
                                   ProgressBar progressBar) {
            stopLayout = stopsLayout;
            // Constructed on the UI thread from the tab listener, so the bar can be shown here,
            // before execute.
            if (progressBar != null) {
                this.progressBar = progressBar;
                this.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<Stop> doInBackground(Long... params) {
            long placeId = params[0];
            return app.getApi().getStopsInPlaceList(placeId, 20);
        }

        @Override
        protected void onPostExecute(ArrayList<Stop> stops) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // A null result leaves stopsArray null, so the next visit to the tab retries. An empty
            // list is stored and never retried.
            if (stops != null) {
                stopsArray = stops;
                // The cap repeats the limit of 20 given in the request.
                final int count = Math.min(20, stops.size());
                for (int i = 0; i < count; i++) {
                    View child = View.inflate(PlaceProfileActivity.this, R.layout.stop_layout, null);
                    stopLayout.addView(child);
                    final int index = i;
                    Stop stop = stops.get(i);
                    setStopOnView(child, stop);

                    child.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Looks up the asset by id in the application's current list; the last
                            // match wins. When no asset matches, the tap does nothing.
                            long assetID = stops.get(index).getVehicleID();
                            long selectedTrip = stops.get(index).getTripID();
                            long selectedTripPoint = stops.get(index).getTripPointID();
                            Intent intent = new Intent(PlaceProfileActivity.this, TripProfileActivity.class);
                            AssetModel asset = null;
                            for (AssetModel a : app.getFastUpdateItemModelsArray()) {
                                if (a.getId() == assetID) {
                                    asset = a;
                                }
                            }
                            if (asset != null) {
                                intent.putExtra("entity", StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY);
                                intent.putExtra("title", asset.getDescription());
                                intent.putExtra("asset", asset);
                                intent.putExtra("trip_id", selectedTrip);
                                intent.putExtra("trip_point_id", selectedTripPoint);
                                intent.putExtra("position", index);
                                startActivity(intent);
                            }
                        }
                    });
                }
                stopLayout.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(stops);
        }

        private void setStopOnView(View stopView, Stop stop) {
            TextView title = (TextView) stopView.findViewById(R.id.txtTitle);
            TextView date = (TextView) stopView.findViewById(R.id.txtDate);
            TextView duration = (TextView) stopView.findViewById(R.id.txtDuration);

            title.setText(stop.getVehicleName());
            Locale locale = Locale.getDefault();
            SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy \u00b7 HH:mm", locale);
            // Multiplying by 1000L turns the timestamp into milliseconds using long arithmetic.
            String dateStr = format.format(new Date(stop.getTimeStamp() * 1000L));
            date.setText(dateStr);
            duration.setText(DateTool.durationWithDays(stop.getDuration(), PlaceProfileActivity.this, 2));
        }
    }

    /**
     * Pairs an asset with its distance in metres from the place, so the list can be sorted and
     * shown with a distance.
     */
    private class AssetDistancePair {

        private AssetModel asset;
        private double distance;

        public AssetDistancePair(AssetModel asset, double distance) {
            setAsset(asset);
            setDistance(distance);
        }

        public AssetModel getAsset() {
            return asset;
        }

        public void setAsset(AssetModel asset) {
            this.asset = asset;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

    }

    /**
     * Loads the full reference point by id and copies it into the place. On success it refreshes
     * the address and contact, builds the overlay, starts its computation and builds the nearby
     * list; on failure the nearby list stays hidden.
     */
    class GetSingleReferencePointTask extends AsyncTask<Void, Void, PlaceModel> {

        PlaceModel place;

        public GetSingleReferencePointTask(PlaceModel place) {
            this.place = place;
        }

        @Override
        protected PlaceModel doInBackground(Void... params) {
            Log.d("PLACEMAP", "id: " + place.getId());
            ReferencePoint refPoint = app.getApi().getReferencePoint(String.valueOf(place.getId()));
            if (refPoint != null) {
                // The place passed in onCreate is the activity's placeModel, so setParams updates
                // the model that the UI reads in onPostExecute.
                place.setParams(refPoint);
                return place;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PlaceModel result) {
            if (result != null) {
                setPlaceTypeAndContact();
                // Vertices take priority over the radius. A place with neither gets no overlay, so
                // setOverlay does nothing for it.
                if (!place.getVertices().isEmpty()) {
                    overlay = new PlaceOverlay(PlaceProfileActivity.this, PlaceProfileActivity.this, handler,
                            result, true);
                    overlay.preCompute();
                } else if (place.getRadius() > 0) {
                    overlay = new PlaceOverlay(PlaceProfileActivity.this, PlaceProfileActivity.this, handler,
                            result, false);
                    overlay.preCompute();
                }
                setNearbyLayout();
            } else {
                assetsNearbyLayout.setVisibility(View.GONE);
            }
            // Only completed runs remove themselves here; cancelled tasks skip onPostExecute and
            // stay in the list until onDestroy clears it.
            cancelableTasks.remove(this);
        }
    }
}
