/*
 * Shows one alert: it finds the alert's vehicle in the app's fast-update asset list by id and
 * fills the header with its description, the alert message, and the alert's date and time. In the
 * background it loads the event's receivers into a list and the alert's trip onto a map. The map
 * arrives through getMapAsync and the trip through a task, in either order, so drawing waits until
 * both the map and the computed trip overlay exist. Trip markers carry a snippet starting with
 * "tp", and the text after its first dash is the point id used to find markers and trip points. A
 * selected marker is remembered so its info window reopens after zoom changes. Tasks kept in
 * cancelableTasks are cancelled in onDestroy.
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
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter;
import info.obvobex.startrackwebservices.adapters.TripInfoWindowAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.interfaces.ClientToRegister;
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay;
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback;
import info.obvobex.startrackwebservices.interfaces.RegisterToCameraEvents;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.EventReceiver;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.models.Trip;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Alert details activity
 */

public class AlertProfileActivity extends AppCompatActivity implements
		GoogleMap.OnMapLoadedCallback,
		ReadyToDrawCallback,
		GoogleMap.OnCameraChangeListener,
		RegisterToCameraEvents,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener,
		OnMapReadyCallback {

	/**
	 * Null until onMapReady runs, so code that draws or moves the camera checks it or runs only
	 * after that callback.
	 */
	private GoogleMap mMap;
	/**
	 * Starts at 0 so the first camera change at any real zoom level counts as a zoom change and
	 * triggers a recompute.
	 */
	private float lastZoom = 0.0f;
	/**
	 * Created on the first register call; holds the overlays that receive camera events, which is
	 * currentTrip once a trip loads.
	 */
	private LinkedList<ClientToRegister> clients;
	private TripInfoWindowAdapter infoWindowAdapter;
	private TripWithMarkersOverlay currentTrip;
	/**
	 * Set together with showingSelectedMarker by onMarkerClick and cleared together by onMapClick;
	 * while both are set, camera changes reopen this marker's info window.
	 */
	private Marker lastMakerSelected;
	private boolean showingSelectedMarker;
	/**
	 * Every task in this list is cancelled in onDestroy; GetAlertMessage tasks are not added to
	 * it.
	 */
	LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
	private TextView receiversNumber;
	private LinearLayout receiversLayout;
	private ProgressBar receiversProgress;
	/**
	 * Set only from onComputationReady, once the overlay reports that its computation is finished;
	 * currentTrip is the overlay created when the trip arrives.
	 */
	private TripWithMarkersOverlay tripOverlay;
	private Handler handler;
	Runnable clickOnMarkerRunnable;
	private Alert alert;
	private AssetModel asset;
	private StartrackApp app;
	private MapFragment fragment;

	/**
	 * Registered for the update action in onResume and unregistered in onPause, so it only
	 * receives broadcasts while the activity is in the foreground.
	 */
	BroadcastReceiver assetsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object supplies the asset list, the API client, the map type and the
		// preferences used below.
		app = (StartrackApp) getApplicationContext();
		setContentView(R.layout.alert_profile_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		handler = new Handler();
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(R.string.alert_uppercase);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
		}
		/* Get params from intent */
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The alert comes as a Parcelable under the key "alert"; everything below in onCreate
			// reads it.
			alert = bundle.getParcelable("alert");
		}
		/* Get the corresponding assets */
		for (int x = 0; x < app.getFastUpdateItemModelsArray().size(); x++) {
			AssetModel curAsset = app.getFastUpdateItemModelsArray().get(x);
			if (curAsset.getId() == alert.getVehicleId()) {
				asset = curAsset;
			}
		}
		/* All data is here, check for null */
		if (asset != null) {
			/* And asset has not been deleted fill the UI*/
			TextView assetTitle = (TextView) findViewById(R.id.txtUserTitle);
			assetTitle.setText(this.asset.getDescription());
		} else {
			/* Asset not found */
			TextView assetTitle = (TextView) findViewById(R.id.txtUserTitle);
			assetTitle.setText(
					this.getResources().getString(R.string.no_asset));
		}
		TextView assetAlert = (TextView) findViewById(R.id.txtAlertMessage);
		assetAlert.setText(this.alert.getMessage());
		String date = DateTool.prettyDayMonthYear(alert.getDateEpoc().getTime(), this);
		String time = DateTool.prettyTimeOfDay(alert.getDateEpoc());
		TextView alertDate = (TextView) findViewById(R.id.txtAlertDate);
		TextView alertTime = (TextView) findViewById(R.id.txtAlertTime);
		alertDate.setText(date);
		alertTime.setText(time);
		// Searches the list again at click time, so the profile opens with the asset as it is now
		// rather than the one found in onCreate.
		findViewById(R.id.btnVehicle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Now search again, must be formed from fastupdate */
				AssetModel alertVehicle = null;
				for (int x = 0; x < app.getFastUpdateItemModelsArray().size(); x++) {
					/* Get each asset and check if its owner */
					AssetModel curAsset = app.getFastUpdateItemModelsArray().get(x);
					if (curAsset.getId() == alert.getVehicleId()) {
						alertVehicle = curAsset;
					}
				}
				// If the vehicle is not in the list, the click does nothing.
				if (alertVehicle != null) {
					Intent assetIntent = new Intent(AlertProfileActivity.this, AssetProfileActivity.class);
					assetIntent.putExtra("asset", alertVehicle);
					startActivity(assetIntent);
				}
			}
		});
		/* Get associated persons */
		receiversNumber = (TextView) findViewById(R.id.txtHowManyReceivers);
		receiversLayout = (LinearLayout) findViewById(R.id.receiversLayout);
		receiversProgress = (ProgressBar) findViewById(R.id.progressEventReceivers);
		// Loads the receivers for the alert's event; the result fills receiversNumber and
		// receiversLayout.
		cancelableTasks.add(new GetEventTask().execute(this.alert.getEventId()));
		/* Add google map */
		FragmentManager fm =  getFragmentManager();
		// After a recreation (rotation) the framework has restored the map fragment already.
		fragment = (MapFragment) fm.findFragmentById(R.id.mapFragment);
		// A new map fragment is built only when none was restored; its starting camera uses the
		// home latitude, longitude and zoom from the preferences when they exist.
		if (fragment == null) {
			/* Add map */
			GoogleMapOptions op = new GoogleMapOptions().zoomControlsEnabled(false)
					.mapType(app.getMapType());
			Preferences preferences = app.getPreferences();
			if (preferences != null) {
				LatLng initLatLong = new LatLng(preferences.getHomeLatitude(), preferences.getHomeLongitude());
				int zoom = preferences.getZoomLevel();
				op.camera(CameraPosition.fromLatLngZoom(initLatLong, zoom));
			}
			fragment = MapFragment.newInstance(op);
			fm.beginTransaction().add(R.id.mapFragment, fragment).commit();
		}
		// onMapReady runs later with the map, which may be before or after the trip task finishes.
		fragment.getMapAsync(this);
		if (currentTrip != null) {
			currentTrip.removeFromMap();
		}
		// The argument order matters: doInBackground reads data[0] as the trip id and data[1] as
		// the vehicle id.
		cancelableTasks.add(new GetTripByIDs().execute(alert.getTripId(), alert.getVehicleId()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.alert_profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(getString(R.string.info_obvobex_REQUEST_UPDATE));
		registerReceiver(assetsUpdateReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(assetsUpdateReceiver);
	}

	@Override
	public void onDestroy() {
		Log.d("ALERTMAP", "OnDestroyView");
		/* Remove items from map */
		if (currentTrip != null) {
			currentTrip.removeFromMap();
		}
		// Each tracked task is cancelled and may be interrupted; a cancelled AsyncTask does not
		// run its onPostExecute.
		while (!cancelableTasks.isEmpty()) {
			AsyncTask task = cancelableTasks.remove();
			task.cancel(true);
		}
		/* Remove callback */
		handler.removeCallbacks(clickOnMarkerRunnable);
		super.onDestroy();
	}

	@Override
	public void register(ClientToRegister client) {
		// The list is created lazily, so unregister has to tolerate it still being null.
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
		/* Dispatch to clients */
		if (clients != null) {
			// Each registered client gets every camera position, whether the zoom changed or not.
			Iterator<ClientToRegister> itr = clients.iterator();
			while (itr.hasNext()) {
				ClientToRegister client = itr.next();
				client.cameraEvent(cameraPosition);
			}
		}
		// Only zoom changes recompute the visible points; for example, zooming from 12 to 14 runs
		// preCompute, while panning at 14 does not.
		if (lastZoom != cameraPosition.zoom) {
			/* Apply visible points based on zoom level */
			if (currentTrip != null) {
				currentTrip.preCompute();
			}
			lastZoom = cameraPosition.zoom; /* Update */
		}
		// The recompute can rebuild the markers, so the selected one is found again and its window
		// reopened.
		showBalloonIfItIsCorrect();
	}

	public void showBalloonIfItIsCorrect() {
		/* It the user had a items selected refresh it */
		if (showingSelectedMarker && lastMakerSelected != null) {
			// The snippet is parsed as "tp" plus an id after the first dash; for example "tp-42"
			// gives indexOf 2, substring "42", id 42.
			String snippet = lastMakerSelected.getSnippet();
			if (snippet.startsWith("tp")) {
				String markerIDStr = snippet.substring(snippet.indexOf("-") + 1);
				long id = Long.parseLong(markerIDStr);
				if (currentTrip != null) {
					// The marker is looked up again by id, and lastMakerSelected is pointed at the
					// current marker object.
					Marker marker = currentTrip.getMarkersHashMap().get(id);
					if (marker != null) {
						marker.showInfoWindow();
						lastMakerSelected = marker;
					}
				}
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only trip-point markers react; their info window click opens the options menu, which
		// holds the delete item.
		String snippet = marker.getSnippet();
		if (snippet.startsWith("tp")) {
			if (currentTrip != null) {
				/* Open options context menu */
				openOptionsMenu();
			}
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Tapping empty map drops the selection so later camera changes stop reopening an info
		// window.
		showingSelectedMarker = false;
		lastMakerSelected = null;
	}

	@Override
	public void onMapLoaded() {
		Log.d("ALERTMAP", "onMapLoaded");
		// This callback is only set after onMapReady has assigned mMap.
		if (fragment != null) {
			/* Show zoom controls */
			mMap.getUiSettings().setZoomControlsEnabled(true);
			if (tripOverlay != null) {
				// A pending id above -1 is the alert's own point, set when the trip arrived; it is
				// opened once, then reset to -1 so later loads do not reopen it.
				if (tripOverlay.getPendentToShow() > -1) {
					LongSparseArray<Marker> markers = tripOverlay.getMarkersHashMap();
					Marker markerToShow = markers.get(tripOverlay.getPendentToShow());
					onMarkerClick(markerToShow);
					tripOverlay.setPendentToShow(-1L);
				}
			}
			/* Create info window handler */
			if (currentTrip != null) {
				// The trip adapter is created once and reused; it replaces the asset adapter set
				// in onMapReady.
				if (infoWindowAdapter == null) {
					infoWindowAdapter = new TripInfoWindowAdapter(this, currentTrip);
				}
				mMap.setInfoWindowAdapter(infoWindowAdapter);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true tells the map the click was handled, so the default centering and info
		// window are skipped; this method shows the window and animates the camera itself.
		boolean result = false;
		lastMakerSelected = marker;
		showingSelectedMarker = true;
		// onMapLoaded can pass null when the pending id has no marker; then the result stays
		// false, but the selection flag is still set.
		if (marker != null) {
			result = true;
			marker.showInfoWindow();
			mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			String snippet = marker.getSnippet();
			if (snippet.startsWith("tp")) {
				/* This is a tripP marker, need to search for the info */
				String markerIDStr = snippet.substring(snippet.indexOf("-") + 1);
				long id = Long.parseLong(markerIDStr);
				if (currentTrip != null) {
					/* search the alerts on the trips hashmap */
					TripPoint tripPointSelected = currentTrip.getTrip().getTripPointsHashMap().get(id);
					if (tripPointSelected != null) {
						/* Is the tripPoint currently loaded */
						if (tripPointSelected.getNumberOfAlerts() != null &&
								tripPointSelected.getNumberOfAlerts() >= 1) {
							/* Does this trip point have at least one alert */
							if (tripPointSelected.getAlertMessage() == null) {
								GetAlertMessage getAlertMessage = new GetAlertMessage();
								getAlertMessage.execute(tripPointSelected);
							}
						}
					} else {
						/* Otherwise remove the marker from the map */
						marker.remove();
						lastMakerSelected = null;
						showingSelectedMarker = false;
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onComputationReady(DrawableMapOverlay mapOverlay) {
		/* If is tripOverlay save reference and if user has clicked call the draw */
		if (mapOverlay instanceof TripWithMarkersOverlay) {
			tripOverlay = (TripWithMarkersOverlay) mapOverlay;
			tryToDrawTrip();
		} else {
			mapOverlay.draw(mMap);
		}
	}

	private void tryToDrawTrip() {
		// Drawing needs both the map and the computed overlay; the previous trip is taken off
		// first so its markers are not left on the map.
		if (mMap != null && tripOverlay != null) {
			if (currentTrip != null) {
				currentTrip.removeFromMap();
			}
			tripOverlay.draw(mMap);
			// onMapLoaded runs again once the map has loaded, so a pending point opens whichever came last.
			mMap.setOnMapLoadedCallback(this);
		}
	}

	/**
	 * Loads the trip linked to the alert and turns it into the overlay that draws it and tracks
	 * the camera.
	 */
	public class GetTripByIDs extends AsyncTask<Long, Integer, Trip> {
		private ProgressDialog progressDialog;
		/**
		 * Extents of the trip points, filled by getBounds.
		 */
		private double lefterX;
		private double higherY;
		private double lowerY;
		private double righterX;

		@Override
		protected void onPreExecute() {
			// A modal, non-cancellable dialog keeps the user out of the screen until the trip
			// loads.
			progressDialog = ProgressDialog.show(AlertProfileActivity.this,
					"", getString(R.string.loadingTrip), true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			if (currentTrip != null) {
				/* Clean old trip */
				currentTrip.removeFromMap();
			}
		}

		@Override
		protected Trip doInBackground(Long... data) {
			long tripId = data[0];
			long vehicleId = data[1];
			// The API call runs off the main thread; a null result leaves the current trip in
			// place.
			Trip resultTrip = app.getApi().getTrip(tripId, vehicleId);
			return resultTrip;
		}

		@Override
		protected void onPostExecute(Trip result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			/* Treat the trip data */
			if (result != null) {
				// The old overlay stops getting camera events before it is replaced.
				unregister(currentTrip);
				currentTrip = null;
				/* Sizes */
				ArrayList<TripPoint> trippPoints = result.getTripPoints();
				getBounds(trippPoints);
				/* Trip has been received */
				currentTrip = new TripWithMarkersOverlay(AlertProfileActivity.this, handler, mMap, result,
						AlertProfileActivity.this);
				// The alert's point becomes the pending point, which onMapLoaded opens and
				// selects.
				currentTrip.setPendentToShow(alert.getPointId());
				/* Set trip for balloons */
				if (infoWindowAdapter != null) {
					infoWindowAdapter.setOverlay(currentTrip);
				} else  {
					infoWindowAdapter = new TripInfoWindowAdapter(AlertProfileActivity.this, currentTrip);
					if (mMap != null) {
						mMap.setInfoWindowAdapter(infoWindowAdapter);
					}
				}
				/* Register to camera events */
				register(currentTrip);
				/* Update visible points */
				currentTrip.preCompute();
			}
			/* Show it */
			if (currentTrip != null) {
				currentTrip.draw(mMap);
			}
		}

		/** Get limit from a spatial point of view */
		private void getBounds(ArrayList<TripPoint> trippPoints) {
			// Each extent starts at 0.0 and takes the first point's value, then keeps the minimum
			// or maximum; for example, longitudes -3.7 and -3.6 give lefterX -3.7 and righterX
			// -3.6.
			lefterX = 0.0;
			higherY = 0.0;
			lowerY = 0.0;
			righterX = 0.0;
			for (TripPoint curPoint : trippPoints) {
				/* Lowest longitude */
				if (lefterX == 0.0) {
					/* First element, set to starting point */
					lefterX = curPoint.getLongitude();
				} else if (lefterX > curPoint.getLongitude()) {
					lefterX = curPoint.getLongitude();
				}
				/* Highest longitude */
				if (righterX == 0.0) {
					/* First element, set to starting point */
					righterX = curPoint.getLongitude();
				} else if (righterX < curPoint.getLongitude()) {
					righterX = curPoint.getLongitude();
				}
				/* Lowest latitude */
				if (lowerY == 0.0) {
					/* First item, set to starting point */
					lowerY = curPoint.getLatitude();
				} else if (lowerY > curPoint.getLatitude()) {
					lowerY = curPoint.getLatitude();
				}
				/* Highest latitude */
				if (higherY == 0.0) {
					/* First item, set to starting point */
					higherY = curPoint.getLatitude();
				} else if (higherY < curPoint.getLatitude()) {
					higherY = curPoint.getLatitude();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The home button behaves like back.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			case R.id.deleteAlertMenuButton:
				result = true;
				// Deleting asks for confirmation first; cancel only closes the dialog.
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.delete_alert);
				adb.setMessage(R.string.delete_alert_confirmation);
				adb.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				/* If accepted, delete the alert */
				adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeleteAlertTask deleteAlertTask = new DeleteAlertTask();
						// The delete task is tracked so leaving the screen cancels it.
						cancelableTasks.add(deleteAlertTask.execute(alert.getId()));
					}});
				adb.create().show();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// All map listeners point at this activity; the asset info window adapter stays until a
		// trip adapter replaces it.
		mMap = googleMap;
		mMap.setInfoWindowAdapter(new AssetsInfoWindowAdapter(this));
		mMap.setOnMapLoadedCallback(this);
		mMap.setOnCameraChangeListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMapClickListener(this);
		mMap.setOnMarkerClickListener(this);
		// If the trip overlay finished computing before the map arrived, it is drawn now.
		tryToDrawTrip();
	}

	public class DeleteAlertTask extends AsyncTask<Long, Void, ArrayList<Alert>> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(AlertProfileActivity.this, "", getString(R.string.deleting_alert), true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Alert> doInBackground(Long... params) {
			/* Do asynchronous call to API */
			long alertID = params[0];
			// Returns the alert list after the delete, or null on failure.
			ArrayList<Alert> alertlist = app.getApi().deleteAlert(getApplicationContext(), alertID);
			return alertlist;
		}

		@Override
		protected void onPostExecute(ArrayList<Alert> result) {
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if (result != null) {
				/* Store the new list and go back */
				app.setCurrentAlertList(result);
				onBackPressed();
			} else {
				Toast.makeText(AlertProfileActivity.this, R.string.errorDeletingAlert, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

	private class GetAlertMessage extends AsyncTask<TripPoint, Integer, ArrayList<Alert>>{
		TripPoint tripPoint;

		/**
		 * Do asynchronous call to API
		 */
		@Override
		protected ArrayList<Alert> doInBackground(TripPoint... params) {
			// The point is kept so onPostExecute can attach the messages and find its marker.
			tripPoint = params[0];
			ArrayList<Alert> resultSet =
					app.getApi().getTripPointAlertsList(getApplicationContext(), tripPoint.getId());
			return resultSet;
		}

		/**
		 * Update UI on result
		 */
		@Override
		protected void onPostExecute(ArrayList<Alert> result) {
			if (result != null) {
				/* Set points to tripPoint obj */
				tripPoint.setAlertMessage(result);
				/* Refresh window */
				if (currentTrip != null) {
					Marker marker = currentTrip.getMarkersHashMap().get(tripPoint.getId());
					if (marker != null) {
						marker.showInfoWindow();
					}
				}
			} else {
				Toast.makeText(AlertProfileActivity.this, R.string.errorGettingAlertMessages, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class GetEventTask extends AsyncTask<Long, Void, LinkedList<EventReceiver>> {
		@Override
		protected void onPreExecute() {
			// The spinner stays visible until the receiver list returns.
			receiversProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected LinkedList<EventReceiver> doInBackground(Long... params) {
			/* Do asynchronous call to API */
			long eventID = params[0];
			LinkedList<EventReceiver> receiverList = app.getApi().getEventPersonsList(eventID);
			return receiverList;
		}

		@Override
		protected void onPostExecute(LinkedList<EventReceiver> result) {
			receiversProgress.setVisibility(View.GONE);
			// A null or empty result only hides the spinner and adds no rows.
			if (result != null && !result.isEmpty()) {
				int count = result.size();
				if (count == 0) {
					/* It is unlikely an alert with no receivers to be seen, but just in case show "no receivers" message */
					receiversNumber.setText(getResources().getString(R.string.no_receivers));
					return;
				} else if (count == 1) {
					/* 1 receiver="1" */
					String mensage = getResources().getString(R.string.one_receivers);
					receiversNumber.setText(mensage);
				} else {
					/* X receiver="2..N" */
					String mensage = result.size() + " " + getResources().getString(R.string.multiple_receivers);
					receiversNumber.setText(mensage);
				}
				/* Set first item */
				View receiverView = View.inflate(AlertProfileActivity.this, R.layout.event_receiver_layout, null);
				TextView receiverName = (TextView) receiverView.findViewById(R.id.txtReceiverName);
				// remove() consumes the list; the first row hides its separator, and later rows
				// keep theirs.
				EventReceiver firstReceiver = result.remove();
				receiverName.setText(firstReceiver.getName());
				receiverName.setCompoundDrawablesWithIntrinsicBounds(EventReceiver.getImageResource(firstReceiver.getType()), 0, 0, 0);
				View separatorView = receiverView.findViewById(R.id.separatorView);
				separatorView.setVisibility(View.GONE);
				receiversLayout.addView(receiverView);
				/* Set the rest */
				while (!result.isEmpty()) {
					receiverView = View.inflate(AlertProfileActivity.this, R.layout.event_receiver_layout, null);
					receiverName = (TextView) receiverView.findViewById(R.id.txtReceiverName);
					EventReceiver receiver = result.remove();
					receiverName.setText(receiver.getName());
					receiverName.setCompoundDrawablesWithIntrinsicBounds(EventReceiver.getImageResource(receiver.getType()), 0, 0, 0);
					receiversLayout.addView(receiverView);
				}
			}
			super.onPostExecute(result);
		}
	}
}
