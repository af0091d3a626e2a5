/*
 * Shows the signed-in client's assets as a list that switches between recently opened assets and
 * the full list, plus a Google map that slides in over the list and draws vehicle, reference point
 * and geofence overlays. The app's fast-update asset array feeds both list adapters.
 * updateAssetsList refreshes the list and, once the map has loaded, builds a new AssetsOverlay
 * whose background computation ends in onComputationReady, where it is drawn. The map is created
 * only when the map menu item is first chosen: getMapAsync leads to onMapReady, which registers
 * the listeners, and the map-loaded callback leads to onMapLoaded, which draws the first vehicles
 * and loads the reference points of the visible region. Recent assets are kept as a serialized id
 * list in shared preferences, valid only for the stored client id and user. Swiping a row opens a
 * status dialog backed by StatusesListTask and ChangeStatusTask, and network tasks tracked in
 * cancelableTasks are cancelled in onDestroyView.
 */
package info.obvobex.startrackwebservices.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.google.android.gms.maps.model.Marker;

import info.obvobex.startrackwebservices.AssetProfileActivity;
import info.obvobex.startrackwebservices.FilteredMapActivity;
import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.PlaceProfileActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter;
import info.obvobex.startrackwebservices.adapters.AssetsListAdapter;
import info.obvobex.startrackwebservices.adapters.MapListAdapter;
import info.obvobex.startrackwebservices.adapters.STSASectionsPagerAdapter;
import info.obvobex.startrackwebservices.adapters.StatusListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.headerlistview.HeaderListView;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.interfaces.SwipeListListener;
import info.obvobex.startrackwebservices.interfaces.UpdateableFromAssetsList;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.models.VehicleStatus;
import info.obvobex.startrackwebservices.overlays.AssetsOverlay;
import info.obvobex.startrackwebservices.overlays.PlaceOverlay;
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay;
import info.obvobex.startrackwebservices.swipe_layout.SwipeLayout;
import info.obvobex.startrackwebservices.util.ObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The fragment itself is the listener for list clicks, segmented buttons, swipes, map events and
 * overlay readiness; these are registered in onCreateView, onMapReady and onMapLoaded, so none of
 * them fires before its view or map exists.
 */
public class AssetsFragment extends ExtendedFragment implements
        AdapterView.OnItemClickListener,
        GoogleMap.OnMapLoadedCallback,
        ReadyToDrawCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener,
        UpdateableFromAssetsList,
        View.OnClickListener,
        SwipeListListener,
        OnMapReadyCallback {

    /**
     * The three keys below work as a unit: the stored id list is only read back when the stored
     * client id and user match the current login, and all three are cleared together when they do
     * not.
     */
    private static final String RECENT_CLIENT_ID = "info.obvobex.startrackwebservices.recent_client_id";
    private static final String RECENT_USER = "info.obvobex.startrackwebservices.recent_user";
    private static final String RECENT_IDS = "info.obvobex.startrackwebservices.recent_ids";

    /**
     * Null until onMapReady; setMapCenter and updateMapType check it before use.
     */
    private GoogleMap mMap;
    /**
     * Null until the map menu item is first selected; updateAssetsList and updateMapType treat a
     * non-null value as meaning the map has been created.
     */
    private MapFragment fragment;
    /**
     * Flipped by the map menu item; the search listener only shows or hides the map search list
     * while this is true.
     */
    private boolean showingMap = false;
    private RelativeLayout mapLayout;
    ListView assetsList;
    private AssetsListAdapter listAdapter;
    public RelativeLayout mapListLayout;
    private MapListAdapter mapListAdapter;
    StartrackApp app;
    SearchManager searchManager;
    SearchView searchView;
    /**
     * The overlay whose computation result will be drawn; onComputationReady ignores any other
     * AssetsOverlay. Reassigned under lock in updateAssetsList.
     */
    public AssetsOverlay currentVehiclesOverlay;
    /**
     * Holds the overlay still on screen while a newer one computes; cleared once the newer one has
     * been drawn.
     */
    private AssetsOverlay previousVehiclesOverlay;
    private Handler handler;
    private LinearLayout noRecentAssetsLayout;
    /**
     * Last tapped marker. Its snippet prefix ("v" or "rp") decides how it is re-found after a
     * redraw and what an info window tap opens.
     */
    public Marker lastMakerSelected;
    /**
     * True from a marker tap until a map tap; while true, every redraw or camera change reopens
     * the selected marker's info window.
     */
    boolean showingSelectedMarker = false;
    private View lowerBar;
    private TextView nameSegmentedBtn;
    private TextView recentSegmentedBtn;
    /**
     * True while the list shows recentAssets, false while it shows the full asset array;
     * updateAssetsList uses it to pick which array to refresh.
     */
    private boolean inRecentMode = true;
    /**
     * Tasks added here are cancelled with interruption in onDestroyView.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    STSASectionsPagerAdapter adapter;
    /**
     * Guards the swap of currentVehiclesOverlay and previousVehiclesOverlay in updateAssetsList.
     */
    private final Object lock = new Object();
    /**
     * Non-null while a status dialog is showing, so a second swipe cannot open another one.
     */
    private AlertDialog swipeAlertDialog;
    private ImageButton showRefPointsToggle;
    /**
     * Starts true in onCreateView, so the first tap on the toggle hides the reference point
     * markers.
     */
    boolean showingRefPoints;
    /**
     * Geofence of the selected reference point. Replaced by GetSingleReferencePointTask, and
     * removed on a map tap or when another marker is tapped after a reference point.
     */
    public PlaceOverlay currentRPGeofence;
    /**
     * At most one status change is pending: picking another status cancels this task first, and
     * the task clears the field only if it still refers to itself.
     */
    private ChangeStatusTask changeStatusTask;
    /**
     * Starts at 0, so the first camera change at any other zoom recomputes the geofence.
     */
    float lastZoom = 0;
    /**
     * Created from the first reference point result and reused after that, so the toggle listener
     * and the app keep pointing at the same overlay.
     */
    public RPMarkersOverlay currentRPOverlay;
    private LinearLayout noAssetsFoundLayout;
    /**
     * hideAnim and showAnim are non-null only while running. They stop the same animation from
     * being restarted on every keystroke and let each one cancel the other.
     */
    private Animation hideAnim;
    private Animation showAnim;
    private Button viewInMapButton;

    public AssetsFragment() {
        setParentTabNumber(0);
        setDepth(0);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The pager adapter is only taken from a MainActivity host; any other host leaves it null.
        if (activity instanceof MainActivity) {
            adapter = ((MainActivity)activity).getSectionPagerAdapter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (StartrackApp)getActivity().getApplicationContext();
        // Created on the UI thread, so the runnables it posts (the delayed reference point reload,
        // the row close) and the overlays given this handler run there.
        handler = new Handler();

        View rootView = inflater.inflate(R.layout.assets_list_layout, container, false);
        assetsList = (ListView)rootView.findViewById(R.id.assetsListView);
        mapLayout = (RelativeLayout)rootView.findViewById(R.id.mapLayout);
        HeaderListView assetsMapList = (HeaderListView)rootView.findViewById(R.id.lstMapSearch);
        mapListLayout = (RelativeLayout)rootView.findViewById(R.id.mapSearchLayout);
        showRefPointsToggle = (ImageButton)rootView.findViewById(R.id.btnShowRefPoints);
        showingRefPoints = true;


        // Both adapters start on the same fast-update array; listAdapter is switched to
        // recentAssets below when recent mode applies.
        listAdapter = new AssetsListAdapter(getActivity(), app.getFastUpdateItemModelsArray());
        listAdapter.setSwipeListListener(this);
        assetsList.setAdapter(listAdapter);

        mapListAdapter = new MapListAdapter(getActivity(), this, app.getFastUpdateItemModelsArray(), null);
        assetsMapList.setAdapter(mapListAdapter);

        assetsList.setOnItemClickListener(this);

        lowerBar = rootView.findViewById(R.id.lowerBar);

        // Hide the lower bar when scrolling down, show it again when flinging up or reaching the top
        assetsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last reported scroll state, so onScroll can tell whether an upward move is a fling.
            private int currentScrollState;
            private int previousFirstVisibleItem = 0;
            // Non-null only while the matching animation runs, which keeps repeated scroll events
            // from restarting it.
            public Animation slideUp;
            public Animation slideDown;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // A larger first visible index means the list moved down. For example, going
                    // from item 3 to item 5 hides the bar if it is still showing.
                    if (firstVisibleItem > previousFirstVisibleItem) {
                        if (lowerBar.getVisibility() != View.GONE && slideDown == null) {
                            slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_slide_down);
                            slideDown.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The bar becomes GONE only when the slide ends, so it stays
                                    // drawn during the animation; clearing the field allows the
                                    // next hide.
                                    lowerBar.setVisibility(View.GONE);
                                    slideDown = null;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            lowerBar.startAnimation(slideDown);
                        }
                    } else if (firstVisibleItem < previousFirstVisibleItem) {
                        // Scrolling up brings the bar back only on a fling or on reaching the top.
                        // A slow drag from item 4 to item 2 leaves it hidden, while reaching item
                        // 0 shows it.
                        if (currentScrollState == SCROLL_STATE_FLING || firstVisibleItem == 0) {
                            if (lowerBar.getVisibility() != View.VISIBLE && slideUp == null) {
                                slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.show_slide_up);
                                slideUp.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        lowerBar.setVisibility(View.VISIBLE);
                                        slideUp = null;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                lowerBar.startAnimation(slideUp);
                            }
                        }
                    }
                    // Remembered so the next scroll event can compare its direction.
                    previousFirstVisibleItem = firstVisibleItem;
            }
        });

        recentSegmentedBtn = (TextView)rootView.findViewById(R.id.segBtnRecent);
        nameSegmentedBtn = (TextView)rootView.findViewById(R.id.segBtnName);
        // Both segmented buttons go to this fragment's onClick, which tells them apart by view id.
        recentSegmentedBtn.setOnClickListener(this);

        nameSegmentedBtn.setOnClickListener(this);

        noRecentAssetsLayout = (LinearLayout)rootView.findViewById(R.id.noRecentAssetsLayout);
        noAssetsFoundLayout = (LinearLayout)rootView.findViewById(R.id.noAssetsFoundLayout);
        viewInMapButton =  (Button)rootView.findViewById(R.id.btnViewInMap);
        // Opens a separate map activity with the assets that pass the current search filter,
        // passed under the extra "assets_list".
        viewInMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FilteredMapActivity.class);
                intent.putExtra("assets_list", listAdapter.getFilteredArray());
                startActivity(intent);
            }
        });


        SharedPreferences prefs = getActivity().getSharedPreferences("stsaws_preferences", Context.MODE_PRIVATE);
        final boolean sameUser;
        // The defaults (-2 and an empty user) are what is read back when no login has been
        // recorded yet.
        int recentClientID = prefs.getInt(RECENT_CLIENT_ID, -2);
        String recentUser = prefs.getString(RECENT_USER, "");
        // With no current client id or user the login counts as different, so the stored recents
        // are cleared below.
        if (app.getCurrentClientID() == null || app.getCurrentUser() == null) {
            sameUser = false;
        } else {
            Log.d("CURRENTCREDENTIALS", "current: " + app.getCurrentClientID() + ":" + app.getCurrentUser());
            Log.d("CURRENTCREDENTIALS", "recent: " + recentClientID + ":" + recentUser);
            // The stored client id is an int and is compared as text: a stored 17 matches a
            // current "17" but not "017".
            if (app.getCurrentClientID().equals("" + recentClientID) && app.getCurrentUser().equals(recentUser)) {
                sameUser = true;
            } else {
                sameUser = false;
            }
        }

        ArrayList<Long> set;
        if (sameUser) {
            try {
                // No stored list means an empty one; a failed read also falls back to an empty
                // list.
                String s = prefs.getString(RECENT_IDS, null);
                if (s == null) {
                    set = new ArrayList<>();
                } else {
                    // The stored string is expected to hold the serialized ArrayList of Long
                    // written by storeAssets.
                    set = (ArrayList<Long>) ObjectSerializer.deserialize(s);
                }
            } catch (IOException e) {
                e.printStackTrace();
                set = new ArrayList<>();
            }
            if (set.isEmpty()) {
                recentAssets = new ArrayList<>();
                // With nothing recent, the view opens in name mode; onClick sets the full array
                // and clears inRecentMode.
                onClick(nameSegmentedBtn);
            } else {
                recentAssets = new ArrayList<>(set.size());
                ArrayList<AssetModel> assets = app.getFastUpdateItemModelsArray();
                Log.d("RECENT", "Starting Get");
                // Rebuilds the recents in their stored order, keeping only ids still found in the
                // current asset array. For example, stored ids [7, 3] with only asset 3 present
                // give [asset 3]; id 7 is gone for good after the next storeAssets.
                for (long id : set) {
                    for (AssetModel asset : assets) {
                        if (asset.getId() == id) {
                            Log.d("RECENT", " - Adding: " + asset.getDescription());
                            recentAssets.add(asset);
                            break;
                        }
                    }
                }
                ((AssetsListAdapter) assetsList.getAdapter()).setArray(recentAssets);
                inRecentMode = true;
            }
        } else {
            // A different login drops the previous user's recents before this login's client id
            // and user are recorded.
            prefs.edit().remove(RECENT_CLIENT_ID).remove(RECENT_USER).remove(RECENT_IDS).apply();
            recentAssets = new ArrayList<>();
            int client = 0;
            try {
                // Only a numeric client id can be stored. Any other value stores -2, and since a
                // non-numeric current id never equals "-2", recents then restart each time this
                // view is created.
                client = Integer.parseInt(app.getCurrentClientID());
                prefs.edit().putInt(RECENT_CLIENT_ID, client).putString(RECENT_USER, app.getCurrentUser()).apply();

                Log.d("RECENT", "correct client: " + client + " " + app.getCurrentUser());
            } catch (NumberFormatException e) {
                prefs.edit().putInt(RECENT_CLIENT_ID, -2).putString(RECENT_USER, app.getCurrentUser()).apply();
                Log.d("RECENT", "incorrect client");
            }
            onClick(nameSegmentedBtn);
        }

        return rootView;
    }

    /**
     * Most recent first; AssetModel instances are the ones taken from the app's asset array.
     * Persisted as ids by storeAssets.
     */
    private ArrayList<AssetModel> recentAssets;

    @Override
    public void onResume() {
            // Refreshes the list, and the map overlay if the map is loaded, with whatever data
            // arrived while the fragment was paused.
            updateAssetsList(app.getFastUpdateItemModelsArray());
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.assets_menu, menu);
        searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchViewItem = menu.findItem(R.id.assetsMenuSearch);
        searchView = (SearchView) searchViewItem.getActionView();
        searchView.setIconifiedByDefault(true);
        // When the menu is rebuilt with the map showing, the map item shows the list icon, the
        // same icon onOptionsItemSelected gives it when the map opens.
        if (mapLayout.getVisibility() == View.VISIBLE) {
            menu.findItem(R.id.assetsMenuMap).setIcon(R.drawable.ic_action_assets_listview);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search configuration comes from the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search clears the empty-result notice and slides back the lower bar
                // hidden when the search item was chosen.
                noAssetsFoundLayout.setVisibility(View.GONE);

                final Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.show_slide_up);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lowerBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                lowerBar.startAnimation(slideUp);

                return true;
            }
        });

        SearchView.OnQueryTextListener queryListener =  new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling; only the
                // keyboard is dismissed here.
                hideKeyboard();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The map search list appears only while the map is visible and some text is
                // typed.
                if (showingMap) {
                    if (newText.isEmpty()) {
                        mapListLayout.setVisibility(View.GONE);
                    } else {
                        mapListLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Captured for the filter callback, which runs later, after filtering has
                // finished.
                final String filterText = newText;
                // Filtering is asynchronous and the count arrives in onFilterComplete. No matches
                // shows the notice and hides the map button; matches with text show the button;
                // matches with empty text hide it. For example, "ab" with 3 matches shows the
                // button and clearing the box hides it again.
                listAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        if (count == 0) {
                            noAssetsFoundLayout.setVisibility(View.VISIBLE);
                            // Starting a hide cancels a running show so the two do not fight, and
                            // an already running hide is not restarted.
                            if (viewInMapButton.getVisibility() == View.VISIBLE && hideAnim == null) {
                                if (showAnim != null) {
                                    showAnim.cancel();
                                    showAnim = null;
                                }
                                hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_slide_down);
                                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        viewInMapButton.setVisibility(View.GONE);
                                        hideAnim = null;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                viewInMapButton.startAnimation(hideAnim);
                            }
                        } else {
                            noAssetsFoundLayout.setVisibility(View.GONE);
                            // The map button is only offered while a non-empty query narrows the
                            // list.
                            if (!filterText.isEmpty()) {
                                if (viewInMapButton.getVisibility() != View.VISIBLE && showAnim == null) {
                                    showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.show_slide_up);
                                    if (hideAnim != null) {
                                        hideAnim.cancel();
                                        hideAnim = null;
                                    }
                                    showAnim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            viewInMapButton.setVisibility(View.VISIBLE);
                                            showAnim = null;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    viewInMapButton.startAnimation(showAnim);
                                }
                            } else {
                                if (viewInMapButton.getVisibility() == View.VISIBLE && hideAnim == null) {
                                    if (showAnim != null) {
                                        showAnim.cancel();
                                        showAnim = null;
                                    }
                                    hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_slide_down);
                                    hideAnim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            viewInMapButton.setVisibility(View.GONE);
                                            hideAnim = null;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    viewInMapButton.startAnimation(hideAnim);
                                }
                            }
                        }
                    }
                });
                // The map search list is filtered in parallel with the same text; its count is
                // only logged.
                mapListAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        Log.d("FILTER", "Map Count: " + count);
                    }
                });
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryListener);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.assetsMenuMap) {
            //show map
                if (mapLayout != null) {
                    // The map fragment is created once and then reused; later taps only slide its
                    // layout in or out.
                    if (fragment == null) {
                        FragmentManager fm = getFragmentManager();
                        // The map type comes from the app; compass and gestures are on and zoom
                        // buttons are off.
                        GoogleMapOptions options = (new GoogleMapOptions())
                                .mapType(app.getMapType()).compassEnabled(true).rotateGesturesEnabled(true).scrollGesturesEnabled(true)
                                .tiltGesturesEnabled(true).zoomControlsEnabled(false).zoomGesturesEnabled(true);
                        // With saved preferences the camera starts at the home position and zoom;
                        // otherwise the map uses its default camera.
                        if (app.getPreferences() != null) {
                            Preferences prefs = app.getPreferences();
                            LatLng position = new LatLng(prefs.getHomeLatitude(), prefs.getHomeLongitude());
                            int zoomLevel = prefs.getZoomLevel();
                            options.camera(CameraPosition.fromLatLngZoom(position, zoomLevel));
                        }
                        fragment = MapFragment.newInstance(options);
                        // Map setup goes on asynchronously in onMapReady.
                        fragment.getMapAsync(this);
                        fm.beginTransaction().add(R.id.assetsMap,
                                fragment).commit();
                        // The toggle acts on currentRPOverlay, which exists only after the first
                        // reference point result has arrived.
                        showRefPointsToggle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (showingRefPoints) {
                                    showRefPointsToggle.setBackgroundResource(R.drawable.off_background);
                                    showingRefPoints = false;
                                    currentRPOverlay.setVisible(false);
                                } else {
                                    showRefPointsToggle.setBackgroundResource(R.drawable.on_background);
                                    showingRefPoints = true;
                                    currentRPOverlay.setVisible(true);
                                }
                                // Both the overlay's visible flag and its markers change, then the
                                // overlay is redrawn on the map.
                                currentRPOverlay.toggleVisibilityOfMarkers();
                                currentRPOverlay.draw(mMap);
                            }
                        });
                    }

                    // Hiding sets GONE only once the slide-down ends so the animation is seen;
                    // showing sets VISIBLE first so the slide-up is drawn.
                    if (showingMap) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        animation.setDuration(250);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mapLayout.setVisibility(View.GONE);
                            }
                        });
                        item.setIcon(R.drawable.ic_action_map_view);
                        mapLayout.startAnimation(animation);
                        showingMap = false;
                    } else {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                        animation.setDuration(250);
                        mapLayout.setVisibility(View.VISIBLE);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        item.setIcon(R.drawable.ic_action_assets_listview);
                        mapLayout.startAnimation(animation);
                        showingMap = true;
                    }
            }
            return true;
        } else if (item.getItemId() == R.id.assetsMenuSearch) {
            // Searching always runs in name mode, so the query filters the full asset list, and
            // the lower bar slides away during the search.
            onClick(nameSegmentedBtn);
            Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_slide_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lowerBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            lowerBar.startAnimation(slideDown);
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses searchView's window token, so it relies on the options menu having been created.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AssetModel asset = listAdapter.getItem(position);
        if (recentAssets.contains(asset)) {
            recentAssets.remove(asset);
        }
        recentAssets.add(0, asset);
        storeAssets();
        Intent intent = new Intent(getActivity(), AssetProfileActivity.class);
        intent.putExtra("asset", asset);
        startActivity(intent);
    }

    /**
     * Saves only the ids, in list order, as one serialized string; onCreateView maps them back to
     * assets in that order.
     */
    private void storeAssets() {
        SharedPreferences prefs = getActivity().getSharedPreferences("stsaws_preferences", Context.MODE_PRIVATE);
        Log.d("RECENT", "Starting Store");
        ArrayList<Long> set = new ArrayList<>(recentAssets.size());
        for (AssetModel asset : recentAssets) {
            Log.d("RECENT", " - Storing: " + asset.getDescription());
            set.add(asset.getId());
        }
        try {
            String serialized = ObjectSerializer.serialize(set);
            Log.d("PREFSRECENT", "Storing: " + serialized);
            prefs.edit().putString(RECENT_IDS, serialized).apply();
        } catch (IOException e) {
            Log.d("PREFSRECENT", "Storing error: " + e.getMessage());
            prefs.edit().remove(RECENT_IDS);
        }
    }

    @Override
    public void updateAssetsList(ArrayList<AssetModel> assets) {
        Log.d("SETVEHICLEARRAY", "setting assets adapters");
        if (listAdapter != null) {
            // The list's scroll offset is read before the array is replaced and set back
            // afterwards if it was non-zero.
            int scroll = assetsList.getScrollY();
            if (inRecentMode) {
                // Recents that are no longer in the new array are dropped in place, so recent mode
                // never lists stale assets.
                for (Iterator<AssetModel> iterator = recentAssets.iterator(); iterator.hasNext(); ) {
                    if (!assets.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
                listAdapter.setArray(recentAssets);
            } else {
                listAdapter.setArray(assets);
            }
            if (scroll > 0) {
                assetsList.setScrollY(scroll);
            }
        }
        // A new vehicle overlay is built only after onMapLoaded has created the first one. The old
        // overlay is kept in previousVehiclesOverlay and removed only once the new one is drawn,
        // so the markers never disappear between updates; while a previous one is still waiting,
        // the current one was never drawn and is simply replaced.
        if (fragment != null && app.getFastUpdateItemModelsArray() != null && currentVehiclesOverlay != null) {
            synchronized (lock) {
                if (previousVehiclesOverlay == null)
                    previousVehiclesOverlay = currentVehiclesOverlay;
                currentVehiclesOverlay = new AssetsOverlay(getActivity(), handler, this, assets);
                // The overlay computes off the UI thread (onDestroyView interrupts its compute
                // thread) and reports back through onComputationReady.
                currentVehiclesOverlay.preCompute();
            }
        }
    }

    @Override
    public void updateMapType() {
        if (fragment != null && mMap != null)
            mMap.setMapType(app.getMapType());
        super.updateMapType();
    }

    @Override
    public void onMapLoaded() {
        Log.d("MAP", "onMapLoaded");
        mMap.setOnCameraChangeListener(this);
        currentVehiclesOverlay = new AssetsOverlay(getActivity(), handler, this, app.getFastUpdateItemModelsArray());
        currentVehiclesOverlay.preCompute();
        ReferencePoint refPoint = app.getCurrentReferencePoint();
        // The task reads the visible region in its constructor, so it must be created on the UI
        // thread after the map has loaded. The app's current reference point, if any, is added to
        // the result and tapped when it arrives.
        cancelableTasks.add(new GetReferencePointsTask(mMap).execute(refPoint));
    }

    @Override
    public void onComputationReady(DrawableMapOverlay overlay) {
        if (overlay instanceof AssetsOverlay) {
            // An overlay replaced while it was still computing is not drawn.
            if (overlay != currentVehiclesOverlay)
                return;
            // The new vehicle markers are drawn before the old overlay is removed, so markers
            // never vanish between updates.
            overlay.draw(mMap);
            if (previousVehiclesOverlay != null) {
                previousVehiclesOverlay.removeFromMap();
                previousVehiclesOverlay = null;
            }
        } else if (overlay instanceof RPMarkersOverlay) {
            overlay.draw(mMap);
            // Markers of the previous reference point set are removed only after the new set is
            // drawn.
            currentRPOverlay.removeOldFromMap();
            // A pending tap comes from GetReferencePointsTask called with a specific point. It is
            // cleared before use so it fires once; tapping selects the marker, centers the camera
            // and loads its geofence.
            if (currentRPOverlay.refPointIdToTap != null) {
                Marker markerToTap = currentRPOverlay.getMarkersHashMap().get(currentRPOverlay.refPointIdToTap);
                currentRPOverlay.refPointIdToTap = null;
                if (markerToTap != null)
                    onMarkerClick(markerToTap);
            }
            // The reference point toggle becomes visible once reference points have been drawn.
            showRefPointsToggle.setVisibility(View.VISIBLE);
        } else if (overlay instanceof PlaceOverlay) {
            // When a zoom change recomputes currentRPGeofence, this removes its previous drawing
            // before the new one goes on the map.
            if (currentRPGeofence != null)
                currentRPGeofence.removeFromMap();
            overlay.draw(mMap);
        }
        showBalloonIfItIsCorrect();
    }

    /**
     * Redrawn overlays create new Marker objects, so the selected one is found again by the id
     * after the first "-" in its snippet and its info window reopened. For a snippet "v-42",
     * indexOf gives 1 and substring(2) parses to 42.
     */
    public void showBalloonIfItIsCorrect() {
        if (showingSelectedMarker && lastMakerSelected != null) {
            String snippet = lastMakerSelected.getSnippet();
            // "v" is tested first; a snippet starting with "rp" never matches it, so the order is
            // harmless.
            if (snippet.startsWith("v")) {
                long vehicleId = Long.parseLong(snippet.substring(snippet.indexOf("-") + 1));
                if (currentVehiclesOverlay != null) {
                    Marker marker = currentVehiclesOverlay.getVehiclesHashMap().get(vehicleId);
                    if (marker != null) {
                        marker.showInfoWindow();
                        // The selection now points to the new marker, so later lookups and
                        // geofence removal use it.
                        lastMakerSelected = marker;
                    }
                }
            } else if (snippet.startsWith("rp")) {
                long referencPointId = Long.parseLong(snippet.substring(snippet.indexOf("-") + 1));
                if (currentRPOverlay != null) {
                    ReferencePoint refPoint = currentRPOverlay.getReferencePointsHashMap().get(referencPointId);
                    if (refPoint != null) {
                        // Reference points are looked up first and their marker is then found by
                        // the point's own id.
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

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Leaving a selected reference point removes its geofence before the new marker is
        // selected.
        if (lastMakerSelected != null && lastMakerSelected.getSnippet().startsWith("rp") && currentRPGeofence != null) {
            currentRPGeofence.removeFromMap();
        }
        lastMakerSelected = marker;
        showingSelectedMarker = true;
        if (marker != null) {
            marker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            String snippet = marker.getSnippet();
            if (snippet.startsWith("rp")) {
                // Only reference point taps start a request: the geofence shape is fetched in the
                // background and drawn through a PlaceOverlay.
                long referencPointId = Long.parseLong(snippet.substring(snippet.indexOf("-") + 1));
                if (currentRPOverlay != null) {
                    ReferencePoint refPoint = currentRPOverlay.getReferencePointsHashMap().get(referencPointId);
                    GetSingleReferencePointTask getReferencePointTask = new GetSingleReferencePointTask();
                    cancelableTasks.add(getReferencePointTask.execute(refPoint));
                }
            }
            // Returning true consumes the tap, so the map does not also apply its own default
            // centering and info window behaviour.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the map search list. currentVehiclesOverlay must already exist, which means
     * onMapLoaded has run; an asset without a marker gives a null marker and only clears the
     * selection.
     */
    public void goToAsset(long assetID) {
        Log.d("GOTO", "Going to asset: " + assetID);
        Marker auxMarker = currentVehiclesOverlay.getVehiclesHashMap().get(assetID);
        mapListLayout.setVisibility(View.GONE);
        hideKeyboard();
        onMarkerClick(auxMarker);
    }

    /**
     * Looks the place up by id, centers the map on it, then reloads the reference points of that
     * region with the place included and tapped.
     */
    public void goToPlace(long placeID) {
        mapListLayout.setVisibility(View.GONE);
        hideKeyboard();
        GetReferencePointFromSearchTask getReferencePointsSearchTask = new GetReferencePointFromSearchTask();
        getReferencePointsSearchTask.execute(placeID);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
            String snippet = marker.getSnippet();
            if (snippet.startsWith("v")) {
                long vehicleId = Long.parseLong(snippet.substring(snippet.indexOf("-") + 1));
                // The asset comes from the app's id-to-vehicle data rather than from the overlay.
                AssetModel lastAssetSelected = app.getCurrentVehiclesData().get(vehicleId);
                if (recentAssets.contains(lastAssetSelected)) {
                    recentAssets.remove(lastAssetSelected);
                }
                recentAssets.add(0, lastAssetSelected);
                Intent intent = new Intent(getActivity(), AssetProfileActivity.class);
                intent.putExtra("asset", lastAssetSelected);
                startActivity(intent);
                storeAssets();
            } else if (snippet.startsWith("rp")) {
                if (currentRPGeofence != null) {
                    PlaceModel place = currentRPGeofence.getPlace();
                    Intent intent = new Intent(getActivity(), PlaceProfileActivity.class);
                    intent.putExtra("place", place);
                    startActivity(intent);
                }
            }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // The geofence is recomputed only when the zoom level changes; plain panning leaves it
        // alone.
        if (lastZoom != position.zoom) {
            if (currentRPGeofence != null)
                currentRPGeofence.preCompute();
            lastZoom = position.zoom;
        }
        // Reload the reference points once the camera has been idle for a moment
        handler.removeCallbacks(executeRPTask);
        // Each camera change pushes the reload back by 1.5 s. Moves at 0 s, 0.5 s and 1.0 s give a
        // single reload at 2.5 s.
        handler.postDelayed(executeRPTask, 1500);
        // Keeps the selected marker's info window open while the camera moves.
        showBalloonIfItIsCorrect();
    }

    /**
     * Fetches the full reference point to learn its shape and copies either the vertices (polygon)
     * or the radius into the point that was tapped, then builds a geofence overlay for it in
     * onPostExecute.
     */
    public class GetSingleReferencePointTask extends AsyncTask<ReferencePoint, Integer, ReferencePoint> {

        ReferencePoint refPoint;
        private boolean isPolygon;

        @Override
        protected ReferencePoint doInBackground(ReferencePoint... referencePoints) {
            refPoint = referencePoints[0];
            // refPoint and isPolygon are written here and read in onPostExecute, which AsyncTask
            // runs on the UI thread after doInBackground.
            isPolygon = false;
            ReferencePoint newRefPoint = app.getApi().getReferencePoint("" + refPoint.getId());
            // A null answer is taken as an expired session: the app logs in again and the request
            // is retried once.
            if (newRefPoint == null) {
                app.sendLoginRequest();
                newRefPoint = app.getApi().getReferencePoint("" + refPoint.getId());
            }
            if (newRefPoint == null) {
                return null;
            }
            // Non-empty vertices make a polygon; otherwise a positive radius is copied, and with
            // neither the point keeps the shape data it already had.
            if (newRefPoint.getVertices() != null && !newRefPoint.getVertices().isEmpty()) {
                refPoint.setVertices(newRefPoint.getVertices());
                isPolygon = true;
            } else if (newRefPoint.getRadius() > 0) {
                refPoint.setRadius(newRefPoint.getRadius());
            }
            return refPoint;
        }

        @Override
        protected void onPostExecute(ReferencePoint result) {
            if (result != null) {
                // The place is built from the tapped point, which now carries the fetched shape.
                PlaceModel place = new PlaceModel(refPoint);
                currentRPGeofence = new PlaceOverlay(getActivity(), AssetsFragment.this, handler, place, isPolygon);
                currentRPGeofence.preCompute();
            }
        }
    }

    /**
     * Loads the reference points inside the map's visible region, optionally adding one point that
     * must be shown and tapped, and hands the list to the shared RPMarkersOverlay.
     */
    public class GetReferencePointsTask extends AsyncTask<ReferencePoint, Integer, ArrayList<ReferencePoint>> {

        ReferencePoint refPoint = null;
        LatLng bottomLeft, upperRight;

        /**
         * The region corners are read here, on the UI thread where the map projection is
         * available, for use in the background.
         */
        public GetReferencePointsTask(GoogleMap map) {
            bottomLeft = map.getProjection().getVisibleRegion().nearLeft;
            upperRight = map.getProjection().getVisibleRegion().farRight;
        }

        @Override
        protected ArrayList<ReferencePoint> doInBackground(ReferencePoint... referencePointsToTap) {
            // Callers pass null varargs (executeRPTask) or one point; with null, refPoint stays
            // null and no tap is scheduled.
            if (referencePointsToTap != null && referencePointsToTap.length >= 1)
                refPoint = referencePointsToTap[0];
            ArrayList<ReferencePoint> response = app.getApi().getReferencePoints(bottomLeft, upperRight);
            if (response == null) {
                app.sendLoginRequest();
                response = app.getApi().getReferencePoints(bottomLeft, upperRight);
            }
            // Make sure the point to tap is part of the result even if it lies outside the visible region
            if (refPoint != null && response != null) {
                boolean found = false;
                for (ReferencePoint rp : response) {
                    // The flag is reassigned on each pass and the loop stops at the first match.
                    // With ids [5, 9], point 9 is found; point 12 is appended to the list.
                    found = (rp.getId() == refPoint.getId());
                    if (found)
                        break;
                }
                if (!found)
                    response.add(refPoint);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ArrayList<ReferencePoint> result) {
            if (result != null) {
                // The first result creates the overlay. Later results replace its points, so
                // toggles and listeners bound to currentRPOverlay stay valid. Each result registers
                // it with the app again, as another map may have registered its own meanwhile.
                if (currentRPOverlay == null) {
                    currentRPOverlay = new RPMarkersOverlay(app, mMap, handler, AssetsFragment.this, result);
                } else {
                    currentRPOverlay.setReferencePoints(result);
                }
                app.setReferencePointMarkersOverlay(currentRPOverlay);
                // Recorded for onComputationReady, which taps the marker once it has been drawn.
                if (refPoint != null)
                    currentRPOverlay.refPointIdToTap = refPoint.getId();
                currentRPOverlay.preCompute();
            }
        }
    }

    /**
     * Reloads reference points for whatever region is visible when it finally runs; scheduled by
     * onCameraChange and removed in onDestroyView.
     */
    Runnable executeRPTask = new Runnable() {
        @Override
        public void run() {
            GetReferencePointsTask getReferencePointsTask = new GetReferencePointsTask(mMap);
            cancelableTasks.add(getReferencePointsTask.execute((ReferencePoint[]) null));
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == recentSegmentedBtn.getId()) {
            recentSegmentedBtn.setBackgroundResource(R.drawable.segmented_btn_right_on);
            nameSegmentedBtn.setBackgroundResource(R.drawable.segmented_btn_left_off);
            recentSegmentedBtn.setTextColor(ContextCompat.getColor(app, R.color.stsa_darkblue));
            nameSegmentedBtn.setTextColor(ContextCompat.getColor(app, R.color.stsa_white));
            ((AssetsListAdapter)assetsList.getAdapter()).setArray(recentAssets);
            inRecentMode = true;
            if (recentAssets.isEmpty()) {
                if (noRecentAssetsLayout.getVisibility() != View.VISIBLE)
                    noRecentAssetsLayout.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == nameSegmentedBtn.getId()) {
            recentSegmentedBtn.setBackgroundResource(R.drawable.segmented_btn_right_off);
            nameSegmentedBtn.setBackgroundResource(R.drawable.segmented_btn_left_on);
            recentSegmentedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.stsa_white));
            nameSegmentedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.stsa_darkblue));
            ((AssetsListAdapter)assetsList.getAdapter()).setArray(app.getFastUpdateItemModelsArray());
            inRecentMode = false;
            if (noRecentAssetsLayout.getVisibility() == View.VISIBLE)
                noRecentAssetsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only a fully opened row (onItemOpen) does anything; the other swipe callbacks need no
     * action.
     */
    @Override
    public void onItemClose(int position, SwipeLayout layout) {

    }

    @Override
    public void onItemUpdate(int position, SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onItemStartOpen(int position, SwipeLayout layout) {

    }

    @Override
    public void onItemOpen(final int position, final SwipeLayout layout) {
        if (swipeAlertDialog == null) {
            final AssetModel assetModel = listAdapter.getItem(position);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = View.inflate(getActivity(), R.layout.change_state_dialog_layout, null);
            builder.setView(view);
            TextView name = (TextView) view.findViewById(R.id.assetName);
            name.setText(assetModel.getDescription());
            ListView listView = (ListView) view.findViewById(R.id.lstDialog);

            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarStatus);
            // The constructor shows the progress bar and hides the list until the statuses arrive.
            cancelableTasks.add(new StatusesListTask(assetModel, listView, progressBar).execute(assetModel.getId()));

            swipeAlertDialog = builder.create();
            swipeAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The swiped row closes 250 ms after the dialog appears, so it slides back
                    // behind the dialog.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.close(true);
                        }
                    }, 250);
                }
            });
            swipeAlertDialog.setCanceledOnTouchOutside(true);
            swipeAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field lets the next swipe open a new dialog.
                    swipeAlertDialog = null;
                    layout.close(true);
                }
            });
            swipeAlertDialog.show();
        }
    }

    @Override
    public void onItemStartClose(int position, SwipeLayout layout) {

    }

    @Override
    public void onItemHandRelease(int position, SwipeLayout layout, float xvel, float yvel) {

    }

    /**
     * Loads the possible statuses of one asset into the dialog list, retrying once after a new
     * login when the first answer is null, and wires a tap on a status to start ChangeStatusTask.
     */
    public class StatusesListTask extends AsyncTask<Long, Integer, ArrayList<VehicleStatus>> {

        private final AssetModel assetModel;
        private final ProgressBar progressBar;
        private final ListView listView;

        public StatusesListTask(AssetModel assetModel, ListView listView, ProgressBar progressBar) {
            this.assetModel = assetModel;
            this.listView = listView;
            this.progressBar = progressBar;
            if (this.progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            if (this.listView != null)
                listView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<VehicleStatus> doInBackground(Long... id) {
            ArrayList<VehicleStatus> statuses = app.getApi().getVehicleStatusList(id[0]);
            if (statuses == null) {
                app.sendLoginRequest();
                statuses = app.getApi().getVehicleStatusList(id[0]);
            }
            return statuses;
        }

        @Override
        protected void onPostExecute(final ArrayList<VehicleStatus> result) {
            // Removes itself from the tracked tasks once it has finished.
            cancelableTasks.remove(this);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (listView != null)
                listView.setVisibility(View.VISIBLE);
            if (result != null && listView != null) {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(new StatusListAdapter(getActivity(), result, assetModel));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing the asset's current status does nothing; any other status
                        // starts a change.
                        VehicleStatus status = (VehicleStatus)listView.getAdapter().getItem(position);
                        if (StatusesListTask.this.assetModel.getVehicleStatus() != status.getId()) {
                            // Only the rows currently on screen are children, so the check marks
                            // cleared here are the visible ones.
                            for (int i = 0; i < listView.getChildCount(); i++) {
                                View checkView = listView.getChildAt(i).findViewById(R.id.imgCheck);
                                if (checkView.getVisibility() == View.VISIBLE) {
                                    checkView.setVisibility(View.INVISIBLE);
                                }
                            }
                            // A change still running is cancelled before the new one starts, so
                            // only the latest choice updates the model.
                            if (changeStatusTask != null) {
                                changeStatusTask.cancel(true);
                            }
                            ImageView checkView = (ImageView) view.findViewById(R.id.imgCheck);
                            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBarStatusItem);
                            changeStatusTask = new ChangeStatusTask(assetModel, checkView, progressBar);
                            changeStatusTask.execute(status.getId());
                        }
                    }
                });
            }
        }

    }

    /**
     * Sends a new status for one asset, retrying once after a new login when the first call
     * returns false, then updates the row's check mark, the model and the app's data.
     */
    public class ChangeStatusTask extends AsyncTask<Long, Void, Boolean> {

        private final AssetModel assetModel;
        private final ImageView checkView;
        private final ProgressBar progressBar;
        private Long status;

        public ChangeStatusTask(AssetModel assetModel, ImageView checkView, ProgressBar progressBar) {
            this.assetModel = assetModel;
            this.checkView = checkView;
            this.progressBar = progressBar;
            if (this.progressBar != null)
                this.progressBar.setVisibility(View.VISIBLE);
            if (this.checkView != null && this.checkView.getVisibility() != View.INVISIBLE)
                this.checkView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Boolean doInBackground(Long... status) {
            // Kept so onPostExecute can store the chosen status in the model.
            this.status = status[0];
            Boolean result = app.getApi().setVehicleStatus(assetModel.getId(), this.status);
            if (!result) {
                app.sendLoginRequest();
                result = app.getApi().setVehicleStatus(assetModel.getId(), this.status);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            cancelableTasks.remove(this);
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            // A cancelled task leaves the check mark and model alone; the replacing task handles
            // them.
            if (!isCancelled()) {
                if (result != null && result) {
                    if (checkView != null)
                        checkView.setVisibility(View.VISIBLE);
                    assetModel.setVehicleStatus(status);
                    // Asks for a fast update so every list gets the changed status.
                    app.getUpdaterService().requestFastUpdate();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.could_not_change_vehicle_state), Toast.LENGTH_LONG).show();
                }
            }
            // A newer task may already be stored in the field, so it is only cleared when it still
            // refers to this one.
            if (changeStatusTask == this)
                changeStatusTask = null;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            if (checkView != null)
                checkView.setVisibility(View.INVISIBLE);
            if (changeStatusTask == this)
                changeStatusTask = null;
            super.onCancelled(aBoolean);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setInfoWindowAdapter(new AssetsInfoWindowAdapter(app));
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);
    }

    @Override
    public void onMapClick(LatLng point) {
        showingSelectedMarker = false;
        lastMakerSelected = null;
        if (currentRPGeofence != null) {
            currentRPGeofence.removeFromMap();
            currentRPGeofence = null;
        }
    }

    @Override
    public void onDestroyView() {
        // cancel(true) also interrupts running background work. Overlay compute threads are
        // interrupted too, and a pending place reload is dropped, so no callback reaches a
        // destroyed view.
        handler.removeCallbacks(executeRPTask);
        // Drains the list so each tracked task is cancelled once; tasks that have already finished
        // ignore the cancel.
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true);
        }
        if (currentVehiclesOverlay != null && currentVehiclesOverlay.getComputeThread() != null && currentVehiclesOverlay.getComputeThread().isAlive()) {
            currentVehiclesOverlay.getComputeThread().interrupt();
        }
        if (currentRPGeofence != null && currentRPGeofence.getComputeThread() != null && currentRPGeofence.getComputeThread().isAlive()) {
            currentRPGeofence.getComputeThread().interrupt();
        }
        super.onDestroyView();
    }

    /**
     * Does nothing before the map is ready; otherwise either animates or jumps the camera to the
     * position.
     */
    public void setMapCenter(LatLng position, boolean animate) {
        if (mMap != null) {
            if (animate)
                mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
            else
                mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    /**
     * Fetches one reference point by id for the search, retrying once after a new login when the
     * first answer is null.
     */
    public class GetReferencePointFromSearchTask extends AsyncTask<Long, Integer, ReferencePoint> {

        @Override
        protected ReferencePoint doInBackground(Long... id) {
            ReferencePoint result = app.getApi().getReferencePoint("" + id[0]);
            if (result == null) {
                app.sendLoginRequest();
                result = app.getApi().getReferencePoint("" + id[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ReferencePoint result) {
            if (result != null) {
                LatLng latLng = new LatLng(result.getLatitude(), result.getLongitude());
                // The camera moves without animation before the next task's constructor reads the
                // visible region.
                setMapCenter(latLng, false);
                GetReferencePointsTask getReferencePointsTask = new GetReferencePointsTask(mMap);
                // Passing the found point makes sure it is in the list and that its marker is
                // tapped once drawn.
                getReferencePointsTask.execute(result);
            }
        }
    }

}
