/*
 * Holds process-wide state for the app: the session and saved login details, the list of known
 * servers, the latest asset and alert data shared between the map and list screens, and references
 * to UI objects and services. initApp must run before any member that uses the preferences file,
 * the encryption helper or the Api, because those are only built there. It reads connectivity
 * once, restores saved preferences (creating and persisting a default server when none is stored)
 * and then builds the Api for the current server. Setters for saved values write straight through
 * to the preferences file. Asset data is swapped under the instance lock, after which the main
 * activity is told to refresh.
 */
package info.obvobex.startrackwebservices.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;

import info.obvobex.startrackwebservices.MainActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.http.Api;
import info.obvobex.startrackwebservices.interfaces.NotifyChangeCallback;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.PlaceModel;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.models.Server;
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay;
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay;
import info.obvobex.startrackwebservices.services.UpdaterService;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import se.simbio.encryption.Encryption;

/**
 * SILENT mode sends crash reports without user interaction, so the toast, notification and dialog
 * resources below only apply if the mode is changed.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.SILENT,
        resToastText = R.string.crash_toast_text,
        formKey = "",
        mailTo = "crash-reports@company.example",
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifIcon = android.R.drawable.stat_notify_error, // optional. default is a warning sign
        resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. when defined, adds a user text field input with this text resource as a label
        resDialogOkToast = R.string.crash_dialog_ok_toast // optional. displays a Toast message when the user accepts to send a report.
)


public class StartrackApp extends Application {

	/**
	 * Static and null until initApp sets it from the application context.
	 */
	static public String PACKAGE_NAME;
	
	/**
	 * Stored as a string set with one Server.toString() entry per server, later parsed back by
	 * getServer.
	 */
	private static final String PREFERENCES_SERVERS				= "stsaws_servers";
	/**
	 * Holds one Server.toString() value for the selected server.
	 */
	private static final String PREFERENCES_SERVER				= "stsaws_server";
	private static final String PREFERENCES_PASSWORD_TOGGLE 	= "stsaws_passwordToggle";
	/**
	 * The value under this key is the encrypted password, written by setSavedPassword.
	 */
	public static final String PREFERENCES_PASSWORD 			= "stsaws_password";
	public static final String PREFERENCES_USER 				= "stsaws_user";
	public static final String PREFERENCES_CLIENT				= "stsaws_client";
	/**
	 * Opened with MODE_PRIVATE in restoreSharedPreferences.
	 */
	public static final String PREFERENCES_FILE					= "stsaws_preferences";

	/**
	 * Name and host used to build a server only when no current server can be restored.
	 */
	private static final String DEFAULT_SERVER_NAME = "MainServer";
	private static final String DEFAULT_SERVER = "server.example";
	
	
	/**
	 * Created in restoreSharedPreferences, so setSavedPassword and decryptCredentials throw a
	 * NullPointerException if called before initApp.
	 */
	private Encryption encryption;
	
	private int mapType;
	private boolean savedPasswordToggle;
	
	/**
	 * Session credentials used by sendLoginRequest; they are kept apart from the saved* fields,
	 * which mirror the preferences file.
	 */
	private String currentClientID;
	private String currentUser;
	private String currentPassword;
	private String currentMD5SUM;

	/**
	 * After restore, savedPassword holds the stored encrypted text until decryptCredentials
	 * replaces it with plain text.
	 */
	private String savedClient;
	private String savedUser;
	private String savedPassword;
	
	private LinkedList<AssetDriver> driversList;

	private TripWithMarkersOverlay currentTrip;
	private RPMarkersOverlay referencePointMarkersOverlay;
	private MainActivity mainActivity;
	private boolean isNetworkConnected;
	private Preferences preferences;
	private AssetModel currentVehicle;
	private PlaceModel currentPlace;	
	private	GoogleMap map;
	private UpdaterService updaterService;

	/**
	 * Both asset collections are replaced together in setCurrentVehiclesData and read through
	 * synchronized getters.
	 */
	private ArrayList<AssetModel> fastUpdateItemModelsArray = null;//stores all assets in an array for quick data retrieval
	private HashMap<Long,AssetModel> currentVehiclesData = null;//stores all assets in a hash map for updating quickly
	private ArrayList<Alert> currentAlertList;//stores all alerts for the asset that is in the current user info.
	private volatile boolean listUpdatedForMap = true;//make sure we only update when there is a request to update.
	private volatile boolean listUpdatedForVehicles = true;//make sure we only update when there is a request to update.
	
	public static final String RECENT_IDS = "info.obvobex.startrackwebservices.recent_ids";
	public static final String RECENT_CLIENT_ID = "info.obvobex.startrackwebservices.recent_client_id";
	public static final String RECENT_USER = "info.obvobex.startrackwebservices.recent_user";
	public static final String ASSETS_BROADCAST = "info.obvobex.startrackwebservices.assets_broadcast";
	
	private NotifyChangeCallback mapCallback;
	private NotifyChangeCallback listCallback;
	
	/**
	 * Volatile, and also read and written through synchronized accessors.
	 */
	private volatile boolean isLoggedIn = false;
	private float lastMapZoom = 10.0F;
	
	private SharedPreferences preferencesFile;
	
	private Tracker mTracker;
	
	private Api api;
	/**
	 * Keyed by Server.url, so two servers with the same url collapse into one entry.
	 */
	private HashMap<String, Server> serversSet;
	private Server currentServer;

	@Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
    }

	public void initApp() {
		// Must be set before anything reads PACKAGE_NAME, which stays null until here.
		PACKAGE_NAME = getApplicationContext().getPackageName();

		ConnectivityManager ConnManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = ConnManager.getActiveNetworkInfo();
		// A missing active network counts as disconnected; this is a one-time snapshot that
		// changes only through setNetworkConnected.
		setNetworkConnected(ni != null ? ni.isConnectedOrConnecting() : false);

		// Restoring must come first because it fills currentServer, which the Api is built with;
		// inside restore, api is still null so setCurrentServer skips api.setServer.
		restoreSharedPreferences();
		setApi(new Api(getCurrentServer()));
	}

	public void initAnalyticsTracker() {
		getDefaultTracker();
	}

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex.install runs after super.attachBaseContext so the base context is in place for
		// it.
		super.attachBaseContext(base);
		// Setup multidex.
		MultiDex.install(this);
	}

	/**
	 * Builds the tracker once on first call; the lock stops two threads from each creating one,
	 * and later calls return the same instance.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.track_app);
			analytics.enableAutoActivityReports(this);
		}
		return mTracker;
	}

	public SharedPreferences getSharedPreferencesFile(){
		return preferencesFile;
	}
	
	public void sendLoginRequest(){
		
		Api api = getApi();
		
		// Sends the session values, not the saved ones, so they must be set (e.g. via
		// setCurrentUser) before calling.
		api.sendLoginRequest(getCurrentClientID(), getCurrentUser(), getCurrentPassword());
				
	}
	
	public void setCurrentPassword(String password){
		currentPassword = password;
	}
	
	public String getCurrentPassword(){
		return currentPassword;
	}
		
	public HashMap<String, Server> getSavedServers(){
		return serversSet;
	}
	
	/**
	 * Each server is written as its toString() text; entries whose text is equal collapse in the
	 * set. The map itself is kept by reference, so later changes to it are not persisted until
	 * this is called again.
	 */
	public void setSavedServers(HashMap<String, Server> serversHash){		
		Collection<Server> servers = serversHash.values();
		Set<String> serversStr = new HashSet<String>(servers.size());
		for(Server server : servers){
			serversStr.add(server.toString());
		}		
		serversSet = serversHash;
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		preferencesFile.edit().putStringSet(PREFERENCES_SERVERS, serversStr).apply();
	}
	
	/**
	 * A null argument throws at toString() before anything is stored; when an Api exists it is
	 * pointed at the new server right away.
	 */
	public void setCurrentServer(Server currentServer){
		this.currentServer = currentServer;
		preferencesFile.edit().putString(PREFERENCES_SERVER, currentServer.toString()).apply();
		if(api != null){
			api.setServer(this.currentServer);
		}
	}

	public Server getCurrentServer(){
		return currentServer;
	}
	
	public static boolean checkPermission(Context context, String permission) {
		// Biz logic to verify whether the permission is present/absent
		final int res = context.checkCallingOrSelfPermission(permission);
		// Granted only when the calling process or this app holds the permission.
		return (res == PackageManager.PERMISSION_GRANTED);

	}
	
	
	/**
	 * Builds the encryption helper and preferences file, then loads saved credentials, the current
	 * server and the server list.
	 */
	private void restoreSharedPreferences(){
		
		encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "SALT_PLACEHOLDER", new byte[16]);
		preferencesFile = getSharedPreferences (PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		String client = preferencesFile.getString (PREFERENCES_CLIENT, null);
		String user = preferencesFile.getString (PREFERENCES_USER, null);
		// Stays encrypted here; decryptCredentials must be called to get the plain password.
		String password = preferencesFile.getString (PREFERENCES_PASSWORD, null);		
		savedPasswordToggle = preferencesFile.getBoolean(PREFERENCES_PASSWORD_TOGGLE, false);
		savedClient = client;
		savedUser = user;
		savedPassword = password;
		
		// Null when the key is absent.
		currentServer = getServer(preferencesFile.getString(PREFERENCES_SERVER, null));
		HashSet<String> emptySet = new HashSet<String>();
		// getServersFromSet overwrites currentServer when exactly one server is stored, so in that
		// case the one saved under PREFERENCES_SERVER is ignored.
		serversSet = getServersFromSet(preferencesFile.getStringSet(PREFERENCES_SERVERS, emptySet));
		
		Log.d("RESTORESERVERS", "currentServer: "+currentServer);
		Log.d("RESTORESERVERS", "serversSet: "+serversSet);
		// setCurrentServer persists the default server first; it is then added to the map and the
		// whole set is persisted.
		if(currentServer == null){//No saved server, use the default.
			setCurrentServer(new Server(DEFAULT_SERVER_NAME, DEFAULT_SERVER, "https://" + DEFAULT_SERVER + "/images/logo.gif"));//Set the default server
			serversSet.put(currentServer.url, currentServer);
			setSavedServers(serversSet);
		}
	}
	
	/**
	 * decryptOrNull gives null when decryption fails, which leaves savedPassword null.
	 */
	public void decryptCredentials(){
		String password = preferencesFile.getString(PREFERENCES_PASSWORD, null);
		savedPassword = encryption.decryptOrNull(password);		
	}
	
	/**
	 * Parses the text made by Server.toString(): "A,h,L" gives name A, host h, logo L. "A,h" gives
	 * a logo built as Api.HTTP_PROTOCOL + h + Api.LOGO. Four or more parts also take this branch
	 * and keep only the first two. Text without a comma has one part, and reading index 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Server getServer(String serverInfo) {
		Server server = null;
		if(serverInfo != null){
			String[] serverInfoSplit = serverInfo.split(",");
			if(serverInfoSplit.length == 3){
				server = new Server(serverInfoSplit[0], serverInfoSplit[1], serverInfoSplit[2]);
			}else{//just having name and ip
				server = new Server(serverInfoSplit[0], serverInfoSplit[1], Api.HTTP_PROTOCOL + serverInfoSplit[1] + Api.LOGO);
			}
		}
		return server;
	}	


	/**
	 * Builds a url-keyed map from the stored strings; when two entries share a url, the one
	 * iterated last wins.
	 */
	private HashMap<String, Server> getServersFromSet(
			Set<String> stringSet) {
		HashMap<String, Server> serversHash = new HashMap<String, Server>(stringSet.size());
		for(String savedServer : stringSet){
			Server server = getServer(savedServer);
			serversHash.put(server.url, server);
		}
		// Side effect: with exactly one stored server, that server becomes currentServer.
		if(stringSet.size() == 1){
			currentServer = getServer((String) stringSet.toArray()[0]);
		}
		return serversHash;
	}

	public Api getApi() {
		return api;
	}

	public void setApi(Api api) {
		this.api = api;
	}

	public Preferences getPreferences() {
		return preferences;
	}
	
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}
	
	
	
	public synchronized HashMap<Long,AssetModel> getCurrentVehiclesData() {
		return currentVehiclesData;
	}

	/**
	 * The old collections are cleared in place before the swap, so any holder of the old
	 * references sees them empty; passing the very collections already held empties them.
	 * System.gc() is only a hint to the runtime. The main activity, if set, is then told to
	 * refresh.
	 */
	public synchronized void setCurrentVehiclesData(HashMap<Long, AssetModel> currentVehiclesData, ArrayList<AssetModel> fastUpdateItemModelsArray) {
		Log.d("SETVEHICLEARRAY", "set called");
		if(this.currentVehiclesData != null){
			this.currentVehiclesData.clear();
		}
		if(this.fastUpdateItemModelsArray != null){
			this.fastUpdateItemModelsArray.clear();
		}
		System.gc();
		
		this.currentVehiclesData = currentVehiclesData;
		this.fastUpdateItemModelsArray = fastUpdateItemModelsArray;
		if(mainActivity != null){
			mainActivity.updateAssets();
		}
	}

	public synchronized boolean isLoggedIn() {
		return isLoggedIn;
	}

	public synchronized void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}
	
	/** if list has been updated */
	public synchronized boolean isListUpdatedForMap() {
		return listUpdatedForMap;
	}
	
	/** set list is updated for map */
	public synchronized void setListUpdatedForMap(boolean updated) {
		listUpdatedForMap = updated;
	}
	
	/** if list has been updated */
	public synchronized boolean isListUpdatedForVehicles() {
		return listUpdatedForVehicles;
	}
	
	/** set list is updated for vehicles */
	public synchronized void setListUpdatedForVehicles(boolean updated) {
		listUpdatedForVehicles = updated;
	}
	

	public synchronized ArrayList<AssetModel> getFastUpdateItemModelsArray() {
		return fastUpdateItemModelsArray;
	}


	public GoogleMap getMap() {
		return map;
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	public ArrayList<Alert> getCurrentAlertList() {
		return currentAlertList;
	}

	/**
	 * Stores the list and, when a main activity is attached, asks it to refresh the alert
	 * fragments.
	 */
	public void setCurrentAlertList(ArrayList<Alert> currentAlertList) {
		this.currentAlertList = currentAlertList;
		if(mainActivity != null){
			mainActivity.updateAlertsListInFragments();
		}
	}
	
	public AssetModel getCurrentVehicle() {
		return currentVehicle;
	}

	public void setCurrentVehicle(AssetModel currentVehicle) {
		this.currentVehicle = currentVehicle;
	}
	
	public PlaceModel getCurrentReferencePoint() {
		return currentPlace;
	}

	public void setCurrentReferencePoint(PlaceModel place) {
		this.currentPlace = place;
	}

	public UpdaterService getUpdaterService() {
		return updaterService;
	}

	public void setUpdaterService(UpdaterService updaterService) {
		this.updaterService = updaterService;
	}
	
	public boolean isNetworkConnected() {
		return isNetworkConnected;
	}

	public void setNetworkConnected(boolean isNetworkConnected) {
		this.isNetworkConnected = isNetworkConnected;
	}

	public NotifyChangeCallback getMapCallback() {
		return mapCallback;
	}
	public void setMapCallback(NotifyChangeCallback mapCallback) {
		this.mapCallback = mapCallback;
	}
	
	public NotifyChangeCallback getListCallback() {
		return listCallback;
	}
	public void setListCallback(NotifyChangeCallback listCallback) {
		this.listCallback = listCallback;
	}


	/**
	 * Notifies Map and List that their data has been update
	 */
	public void notifyChangeInFastUpdate() {
		// Map callback runs before the list callback; a null callback is skipped.
		if(mapCallback != null){
			mapCallback.Change();
		}
		if(listCallback != null){
			listCallback.Change();
		}
	}

	public float getLastMapZoom() {
		return lastMapZoom;
	}

	public void setLastMapZoom(float lastMapZoom) {
		this.lastMapZoom = lastMapZoom;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}


	public MainActivity getMainActivity() {
		return mainActivity;
	}


	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public RPMarkersOverlay getReferencePointMarkersOverlay() {
		return referencePointMarkersOverlay;
	}

	public void setReferencePointMarkersOverlay(
			RPMarkersOverlay referencePointMarkersOverlay) {
		this.referencePointMarkersOverlay = referencePointMarkersOverlay;
	}
	
	public TripWithMarkersOverlay getCurrentTrip() {
		return currentTrip;
	}

	public void setCurrentTrip(TripWithMarkersOverlay currentTrip) {
		this.currentTrip = currentTrip;
	}
	
	public void setCurrentClientID(String client) {
		this.currentClientID = client;
	}
	
	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public String getCurrentClientID() {
		return currentClientID;
	}
	
	public String getCurrentUser() {
		return currentUser;
	}
	
	public String getCurrentMD5SUM() {
		return currentMD5SUM;
	}

	public void setCurrentMD5SUM(String currentMD5SUM) {
		this.currentMD5SUM = currentMD5SUM;
	}



	public void setDriversList(LinkedList<AssetDriver> driversList) {
		this.driversList = driversList;
	}
	
	public LinkedList<AssetDriver> getDriversList() {
		return driversList;
	}

	public String getSavedClient() {
		return savedClient;
	}

	public void setSavedClient(String savedClient) {
		this.savedClient = savedClient;
		preferencesFile.edit().putString(PREFERENCES_CLIENT, savedClient).apply();
	}

	public String getSavedUser() {
		return savedUser;
	}

	public void setSavedUser(String savedUser) {
		this.savedUser = savedUser;
		preferencesFile.edit().putString(PREFERENCES_USER, savedUser).apply();
	}

	public String getSavedPassword() {
		return savedPassword;
	}

	/**
	 * encryptOrNull yields null on failure, and putString with null removes the key from the
	 * preferences.
	 */
	public void setSavedPassword(String savedPassword) {
		this.savedPassword = savedPassword;
		String encryptedPassword = encryption.encryptOrNull(savedPassword);
		preferencesFile.edit().putString(PREFERENCES_PASSWORD, encryptedPassword).apply();
	}

	public boolean isSavedPasswordToggle() {
		return savedPasswordToggle;
	}

	public void setSavedPasswordToggle(boolean savedPasswordToggle) {
		this.savedPasswordToggle = savedPasswordToggle;
		preferencesFile.edit().putBoolean(PREFERENCES_PASSWORD_TOGGLE, savedPasswordToggle).apply();
	}

	/**
	 * Clears only the saved credentials in memory and in the file; session credentials and server
	 * settings are left as they are.
	 */
	public void removeCredentials() {
		savedClient = null;
		savedUser = null;
		savedPassword = null;
		savedPasswordToggle = false;

		preferencesFile.edit()
				.remove(PREFERENCES_CLIENT)
				.remove(PREFERENCES_USER)
				.remove(PREFERENCES_PASSWORD)
				.remove(PREFERENCES_PASSWORD_TOGGLE)
				.apply();
	}

	/**
	 * Keys shared by components for passing values in Intent extras and bundles.
	 */
	final public static String ZOOM_EXTRA = "zoom_extra";
	final public static String LOCATION_EXTRA = "location_extra";
	final public static String BOUNDS_EXTRA = "bounds_extra";
	final public static String POINTS_EXTRA = "points_extra";
	final public static String RPTYPE_EXTRA = "rptype_extra";

	final public static String RADIUS_EXTRA = "radius_extra";

	public static final String POSITION = "position";
	public static final String BITMAP = "bitmap";

	final public static String ASSET = "asset";
	final public static String DRIVER = "driver";

	final public static String PHOTO_ID = "photo_id";
	final public static String TRIP_ID = "trip_id";
	final public static String RULE_ID = "rule_id";
	final public static String TRIP_POINT_ID = "trip_point_id";
	final public static String ENTITY = "entity";
	final public static String PLACE = "place";
	final public static String TRIP = "trip";
	final public static String ALERT = "alert";
	final public static String REPORT_TYPE = "report_type";
	final public static String TITLE = "title";

	final public static String TRIPS_LIST = "trips_list";
	final public static String ASSETS_LIST = "assets_list";
	final public static String ALERTS_LIST = "alerts_list";

	/**
	 * Request codes to tell apart results returned to onActivityResult.
	 */
	final public static int REQUEST_DRIVER_ACTIVITY = 1; // identifier for driver fetching
	final public static int REQUEST_ALERTS_LIST_ACTIVITY = 0;

	/**
	 * Tells whether a trip list is for a driver or for an asset.
	 */
	public static enum TRIPS_ENTITIES {
		DRIVER_ENTITY, ASSET_ENTITY
	}
}
