/*
 * Wraps the fleet web service: static URL templates, rebuilt for the chosen server host, are
 * filled with String.format and fetched through one OkHttpClient whose cookie jar keeps what the
 * login POST sets and replays it on later calls from the same instance. Reads go through okHttpGet
 * and form updates through okHttpPost. Each public method then parses the body into a JSONObject
 * and either hands it to a model factory or checks its "success" flag. Network calls run
 * synchronously on the calling thread and report failure by returning null, false or a response
 * marked as failed after printing the stack trace, never by throwing. Because the templates are
 * static, constructing an Api or calling setServer retargets every instance at once.
 */
package info.obvobex.startrackwebservices.http;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetStatus;
import info.obvobex.startrackwebservices.models.Command;
import info.obvobex.startrackwebservices.models.CommandHistoryItem;
import info.obvobex.startrackwebservices.models.CommandParameter;
import info.obvobex.startrackwebservices.models.EventReceiver;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.models.Server;
import info.obvobex.startrackwebservices.models.Stop;
import info.obvobex.startrackwebservices.models.Trip;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.models.UpdateDriverResponse;
import info.obvobex.startrackwebservices.models.VehicleStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the server and the HTTP client for one session; the URL templates it reads are static and
 * therefore shared by all instances.
 */
public class Api {

    /**
     * Default host used only to seed the initial templates below; setURLs rebuilds the templates
     * from server.url but never rewrites this field.
     */
    public static String ROOT_URL = "fleet.example";
    public static String HTTP_PROTOCOL = "https://";

    //URLs
    public static String URL_LOGIN = HTTP_PROTOCOL + ROOT_URL + "/login.php";
    public static String URL_COMMAND_LIST = HTTP_PROTOCOL + ROOT_URL +
            "/ajax/cmdList.php?vehId=%s";
    public static String URL_COMMAND_PARAMS = HTTP_PROTOCOL + ROOT_URL +
            "/ajax/cmdParams.php?vehId=%s&cmdName=%s";
    public static String URL_COMMAND_SEND = HTTP_PROTOCOL + ROOT_URL +
            "/ajax/cmdSend.php?vehId=%s&cmdName=%s";
    /**
     * Holds only scheme and host, with no path or placeholder.
     */
    public static String URL_COMMAND_ICON = HTTP_PROTOCOL + ROOT_URL;

    /**
     * getTrip fills the trip id first and the vehicle id second.
     */
    public static String URL_TRIP_GET = HTTP_PROTOCOL + ROOT_URL + "/ajax/tripPoints.php?tripId=%s&vehId=%s";
    public static String URL_GET_TRIP_INFO = HTTP_PROTOCOL + ROOT_URL + "/ajax/trip.php?tid=%s";
    public static String URL_FAST_UPDATE = HTTP_PROTOCOL + ROOT_URL + "/ajax/fsupdate.php?mobile=1";
    public static String URL_STATUS = HTTP_PROTOCOL + ROOT_URL + "/ajax/status.php?vehId=%s";
    /**
     * setDriver fills this with the vehicle id first and the new driver id second.
     */
    public static String URL_SET_DRIVER = HTTP_PROTOCOL + ROOT_URL + "/ajax/drivers.php?s=1&vehId=%s&objId=%s";
    public static String URL_DRIVER_PICTURE_THUMBNAIL = HTTP_PROTOCOL + ROOT_URL + "/images/attribs/driver/picture_%s_thumb.jpg";
    public static String URL_DRIVER_PICTURE = HTTP_PROTOCOL + ROOT_URL + "/images/attribs/driver/picture_%s.jpg";
    public static String URL_UPDATE_DRIVER = HTTP_PROTOCOL + ROOT_URL + "/ajax/drivers.php?update=1&driver_id=%s";
    public static String URL_UPDATE_ASSET = HTTP_PROTOCOL + ROOT_URL + "/ajax/vehicles.php?update=1&vehicle_id=%s";
    public static String URL_ASSET_PICTURE = HTTP_PROTOCOL + ROOT_URL + "/images/attribs/vehicle/picture_%s";

    public static String URL_RESET_DRIVER = HTTP_PROTOCOL + ROOT_URL + "/ajax/drivers.php?d=1&vehId=%s";
    public static String URL_PREFERENCES = HTTP_PROTOCOL + ROOT_URL + "/ajax/prefs.php?mobile=1";
    /**
     * Base of the create request; storeCircularReferencePoint and storePolygonalReferencePoint
     * append CIRCULAR_TAIL or POLYGONAL_TAIL after formatting it, so the tail follows the radius
     * parameter.
     */
    public static String URL_REF_POINTS_CREATE = HTTP_PROTOCOL + ROOT_URL +
            "/ajax/refpoints.php?s=1&type=%s&name=%s&contact=%s&use_as_address=%s&radius=%s";
    /**
     * x takes the longitude and y the latitude, in that order.
     */
    public static String CIRCULAR_TAIL = "&x=%s&y=%s";
    public static String POLYGONAL_TAIL = "&corners=%s";
    /**
     * getReferencePoints fills the bounding box as bottom-left longitude, bottom-left latitude,
     * upper-right longitude, upper-right latitude.
     */
    public static String URL_REF_POINTS_GET = HTTP_PROTOCOL + ROOT_URL +
            "/ajax/refpoints.php?c=1&bb=%s,%s,%s,%s";
    public static String URL_REF_POINT_GET = HTTP_PROTOCOL + ROOT_URL + "/ajax/refpoints.php?id=%s";
    public static String URL_GET_TRIP_POINT_ALERTS = HTTP_PROTOCOL + ROOT_URL + "/ajax/alerts.php?pId=%s";

    public static String URL_REF_POINT_SEARCH = HTTP_PROTOCOL + ROOT_URL + "/ajax/refpoints.php?c=1&n=%s";
    /**
     * Has no placeholder and ends in '?', so it is fetched as is.
     */
    public static String URL_RED_FLAGS = HTTP_PROTOCOL + ROOT_URL + "/ajax/redflags.php?";
    public static String URL_GET_TRIPS_LIST = HTTP_PROTOCOL + ROOT_URL + "/ajax/trips.php?vehId=%s&pLen=%s";

    public static String URL_DRIVERS_LIST = HTTP_PROTOCOL + ROOT_URL + "/ajax/drivers.php?l=1";

    public static String URL_EVENT_ARRAY = HTTP_PROTOCOL + ROOT_URL + "/ajax/alerts.php?eId=%s";
    /**
     * Private, unlike the other templates, yet still static, so setURLs rewrites them through the
     * class name like the rest.
     */
    private static String URL_GET_STOPS_LIST = HTTP_PROTOCOL + ROOT_URL + "/ajax/stops.php?vehId=%s&pLen=%s";
    private static String URL_GET_STOPS_IN_PLACE_LIST = HTTP_PROTOCOL + ROOT_URL + "/ajax/stopsAtRef.php?rpid=%s&pLen=%s";
    public static String URL_RED_FLAGS_DELETE = HTTP_PROTOCOL + ROOT_URL + "/ajax/redflags.php?act=d&ids=%s";
    /**
     * Uses %d for id, type and use_as_address, so setPlace has to pass integral values there; a
     * String in a %d slot makes String.format throw IllegalFormatConversionException.
     */
    public static String URL_SET_PLACE = HTTP_PROTOCOL + ROOT_URL +
            "/ajax/refpoints.php?s=1&id=%d&type=%d&name=%s&contact=%s&use_as_address=%d";
    public static String URL_VEHICLE_STATUSES = HTTP_PROTOCOL + ROOT_URL + "/ajax/status.php?vehId=%s&l=1";
    public static String URL_SET_VEHICLE_STATUS = HTTP_PROTOCOL + ROOT_URL + "/ajax/status.php?vehId=%s&s=1&status=%s";
    /**
     * pLen in this and the other list templates carries the page length passed by the caller.
     */
    public static String URL_COMMAND_HISTORY = HTTP_PROTOCOL + ROOT_URL + "/ajax/cmdHist.php?vehId=%s&pLen=%s";
    public static String URL_TRIPS_BY_DRIVER = HTTP_PROTOCOL + ROOT_URL + "/ajax/trips.php?driverId=%s&pLen=%s";
    public static String URL_SAVE_TICKET = HTTP_PROTOCOL + ROOT_URL + "/ajax/tickets.php?vehId=%s&cmd=save";
    public static String URL_SAVE_TICKET_NO_VEHICLE = HTTP_PROTOCOL + ROOT_URL + "/ajax/tickets.php?cmd=save";

    /**
     * Holds a path only, with no scheme or host; setURLs resets it to the same literal.
     */
    public static String LOGO = "/images/logo.gif";

    /**
     * Server whose url the templates were last built from; replaced together with the templates in
     * setServer.
     */
    private Server server;
    /**
     * One client per Api, so every request made through this instance shares its connection pool
     * and cookie jar.
     */
    private OkHttpClient okHttpClient;

    public Api(Server server) {
        this.server = server;
        // ACCEPT_ALL stores every cookie the server sets, so cookies from the login response are
        // replayed on later requests through this client.
        final CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieJar cookieJar = new JavaNetCookieJar(cookieManager);
        // A request waits up to 30 seconds to connect and up to 3 minutes between reads, so a slow
        // reply can block the caller that long before an IOException.
        okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.MINUTES)
                .build();
        // This writes static fields, so creating a second Api for another server also retargets
        // the first one.
        setURLs(server.url);
    }

    // Rebuilds every endpoint URL for the given server host.
    private void setURLs(String url) {
        Api.HTTP_PROTOCOL = "https://";
        Api.URL_LOGIN = Api.HTTP_PROTOCOL + url + "/login.php";
        Api.URL_COMMAND_LIST = Api.HTTP_PROTOCOL + url + "/ajax/cmdList.php?vehId=%s";
        Api.URL_COMMAND_PARAMS = Api.HTTP_PROTOCOL + url + "/ajax/cmdParams.php?vehId=%s&cmdName=%s";
        Api.URL_COMMAND_SEND = Api.HTTP_PROTOCOL + url + "/ajax/cmdSend.php?vehId=%s&cmdName=%s";
        Api.URL_COMMAND_ICON = Api.HTTP_PROTOCOL + url;
        Api.URL_TRIP_GET = Api.HTTP_PROTOCOL + url + "/ajax/tripPoints.php?tripId=%s&vehId=%s";
        Api.URL_GET_TRIP_INFO = Api.HTTP_PROTOCOL + url + "/ajax/trip.php?tid=%s";
        Api.URL_FAST_UPDATE = Api.HTTP_PROTOCOL + url + "/ajax/fsupdate.php?mobile=1";
        Api.URL_STATUS = Api.HTTP_PROTOCOL + url + "/ajax/status.php?vehId=%s";
        Api.URL_SET_DRIVER = Api.HTTP_PROTOCOL + url + "/ajax/drivers.php?s=1&vehId=%s&objId=%s";
        Api.URL_DRIVER_PICTURE_THUMBNAIL = Api.HTTP_PROTOCOL + url + "/images/attribs/driver/picture_%s_thumb.jpg";
        Api.URL_DRIVER_PICTURE = Api.HTTP_PROTOCOL + url + "/images/attribs/driver/picture_%s.jpg";
        Api.URL_UPDATE_DRIVER = Api.HTTP_PROTOCOL + url + "/ajax/drivers.php?update=1&driver_id=%s";
        Api.URL_UPDATE_ASSET = Api.HTTP_PROTOCOL + url + "/ajax/vehicles.php?update=1&vehicle_id=%s";
        Api.URL_ASSET_PICTURE = Api.HTTP_PROTOCOL + url + "/images/attribs/vehicle/picture_%s";
        Api.URL_RESET_DRIVER = Api.HTTP_PROTOCOL + url + "/ajax/drivers.php?d=1&vehId=%s";
        Api.URL_PREFERENCES = Api.HTTP_PROTOCOL + url + "/ajax/prefs.php?mobile=1";
        Api.URL_REF_POINTS_CREATE = Api.HTTP_PROTOCOL + url +
                "/ajax/refpoints.php?s=1&type=%s&name=%s&contact=%s&use_as_address=%s&radius=%s";
        // The tails carry no host and are simply reset to their literal values.
        Api.CIRCULAR_TAIL = "&x=%s&y=%s";
        Api.POLYGONAL_TAIL = "&corners=%s";
        Api.URL_REF_POINTS_GET = Api.HTTP_PROTOCOL + url + "/ajax/refpoints.php?c=1&bb=%s,%s,%s,%s";
        Api.URL_REF_POINT_GET = Api.HTTP_PROTOCOL + url + "/ajax/refpoints.php?id=%s";
        Api.URL_GET_TRIP_POINT_ALERTS = Api.HTTP_PROTOCOL + url + "/ajax/alerts.php?pId=%s";

        Api.URL_REF_POINT_SEARCH = Api.HTTP_PROTOCOL + url + "/ajax/refpoints.php?c=1&n=%s";
        Api.URL_RED_FLAGS = Api.HTTP_PROTOCOL + url + "/ajax/redflags.php?";
        Api.URL_GET_TRIPS_LIST = Api.HTTP_PROTOCOL + url + "/ajax/trips.php?vehId=%s&pLen=%s";

        Api.URL_DRIVERS_LIST = Api.HTTP_PROTOCOL + url + "/ajax/drivers.php?l=1";
        Api.URL_EVENT_ARRAY = Api.HTTP_PROTOCOL + url + "/ajax/alerts.php?eId=%s";
        Api.URL_GET_STOPS_LIST = Api.HTTP_PROTOCOL + url + "/ajax/stops.php?vehId=%s&pLen=%s";
        Api.URL_GET_STOPS_IN_PLACE_LIST = Api.HTTP_PROTOCOL + url + "/ajax/stopsAtRef.php?rpid=%s&pLen=%s";

        Api.URL_RED_FLAGS_DELETE = Api.HTTP_PROTOCOL + url + "/ajax/redflags.php?act=d&ids=%s";
        Api.URL_SET_PLACE = Api.HTTP_PROTOCOL + url +
                "/ajax/refpoints.php?s=1&id=%d&type=%d&name=%s&contact=%s&use_as_address=%d";
        Api.URL_VEHICLE_STATUSES = Api.HTTP_PROTOCOL + url + "/ajax/status.php?vehId=%s&l=1";
        Api.URL_SET_VEHICLE_STATUS = Api.HTTP_PROTOCOL + url + "/ajax/status.php?vehId=%s&s=1&status=%s";
        Api.URL_COMMAND_HISTORY = Api.HTTP_PROTOCOL + url + "/ajax/cmdHist.php?vehId=%s&pLen=%s";
        Api.URL_TRIPS_BY_DRIVER = Api.HTTP_PROTOCOL + url + "/ajax/trips.php?driverId=%s&pLen=%s";
        Api.URL_SAVE_TICKET = Api.HTTP_PROTOCOL + url + "/ajax/tickets.php?vehId=%s&cmd=save";
        Api.URL_SAVE_TICKET_NO_VEHICLE = Api.HTTP_PROTOCOL + url + "/ajax/tickets.php?cmd=save";

        Api.LOGO = "/images/logo.gif";
    }

    //region Internal and private methods
    private String okHttpGet(String url) throws IOException {
        // Only spaces are escaped here; other reserved characters in an argument must already be
        // encoded by the caller, as getReferencePointsSearch and setPlace do with URLEncoder.
        String _url = url.replace(" ", "%20");
        Request request = new Request.Builder()
                .url(_url)
                .build();

        Log.d("GET_REQUEST", "URL: " + _url);

        // execute runs the call synchronously, blocking this thread until the response arrives or
        // a timeout fires.
        Response response = okHttpClient.newCall(request).execute();
        // Any non-2xx status becomes an IOException, so callers cannot tell an HTTP error from a
        // network failure.
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        // string() reads the whole body into memory; the full body is then written to the debug
        // log.
        String resp = response.body().string();
        Log.d("GET_REQUEST", "Get Response: " + resp);
        return resp;
    }

    /**
     * Like okHttpGet, a network error or a non-2xx status throws IOException, which every caller
     * turns into a failed result.
     */
    private String okHttpPost(String url, ContentValues values) throws IOException {
        // The same space escaping as okHttpGet is applied to the URL; form values are not touched
        // by it.
        String _url = url.replace(" ", "%20");
        RequestBody formBody = null;
        FormBody.Builder b = new FormBody.Builder();
        // Each value is read back as a String via getAsString; an empty ContentValues still
        // produces a POST with an empty form body.
        for (String key : values.keySet()) {
            b.add(key, values.getAsString(key));
        }
        formBody = b.build();
        Request request = new Request.Builder()
                .url(_url)
                .post(formBody)
                .build();

        Response response = okHttpClient.newCall(request).execute();
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

        return response.body().string();
    }

    //endregion
    //region Api methods
    public String sendLoginRequest(String client, String user, String password) {
        // Returns the raw login response body, or null on any failure; the body is not parsed
        // here, so deciding whether the login worked is left to the caller. rememberMe is always
        // sent as 1.
        String response = null;
        Log.d("LOGIN", "URL: " + URL_LOGIN);
        Log.d("LOGIN", "Client: " + client + " User: " + user);
        RequestBody formBody = new FormBody.Builder()
                .add("client", client)
                .add("username", user)
                .add("password", password)
                .add("rememberMe", "1")
                .build();

        Request request = new Request.Builder()
                .url(URL_LOGIN)
                .post(formBody)
                .build();

        // Cookies set by this response land in the client's cookie jar, which is what lets later
        // calls on this instance carry the session.
        try {
            Response _response = okHttpClient.newCall(request).execute();
            if (!_response.isSuccessful())
                throw new IOException("Unexpected code " + _response);
            response = _response.body().string();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * context and forceUpdate are handed unchanged to Alert.getAlertList; the result stays null
     * when either the request or the JSON parse throws.
     */
    public ArrayList<Alert> getAlertsList(Context context, boolean forceUpdate) {
        ArrayList<Alert> alertList = null;
        try {
            String resp = okHttpGet(URL_RED_FLAGS);
            JSONObject json = new JSONObject(resp);
            alertList = Alert.getAlertList(context, json, forceUpdate);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return alertList;
    }

    /**
     * assetID is formatted with %s, so a null Long yields vehId=null in the URL; e.g. 42 and 10
     * give trips.php?vehId=42&pLen=10.
     */
    public ArrayList<TripInformation> getTripsList(Long assetID, int numberOfTrips) {
        ArrayList<TripInformation> tripsList = null;
        try {
            String resp = okHttpGet(String.format(URL_GET_TRIPS_LIST, assetID, numberOfTrips));
            JSONObject json = new JSONObject(resp);
            tripsList = TripInformation.getTripsList(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return tripsList;
    }

    /**
     * Same parsing as getTripsList, but the query is keyed by driver instead of vehicle.
     */
    public ArrayList<TripInformation> getTripsByDriver(Long driverID, int pageLength) {
        ArrayList<TripInformation> tripsList = null;
        try {
            String resp = okHttpGet(String.format(URL_TRIPS_BY_DRIVER, driverID, pageLength));
            JSONObject json = new JSONObject(resp);
            tripsList = TripInformation.getTripsList(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return tripsList;
    }

    /**
     * Alerts for a single trip point; forceUpdate is fixed to false here.
     */
    public ArrayList<Alert> getTripPointAlertsList(Context context, long pointId) {
        ArrayList<Alert> alertList = null;
        try {
            String resp = okHttpGet(
                    String.format(URL_GET_TRIP_POINT_ALERTS, pointId));
            JSONObject json = new JSONObject(resp);
            alertList = Alert.getAlertList(context, json, false);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return alertList;
    }

    /**
     * Returns the whole fast-update object without checking any success flag, or null if the
     * request or the parse fails.
     */
    public JSONObject getFSUpdateJson() {
        JSONObject json = null;
        try {
            String resp = okHttpGet(Api.URL_FAST_UPDATE);
            json = new JSONObject(resp);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Fetches one trip's information by id alone; getTrip below also needs the vehicle id.
     */
    public TripInformation findTrip(long tripId) {
        TripInformation tripInformation = null;
        try {
            String resp = okHttpGet(String.format(URL_GET_TRIP_INFO, tripId));
            JSONObject json = new JSONObject(resp);
            tripInformation = TripInformation.getTripInformation(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return tripInformation;
    }

    public Trip getTrip(long tripId, long vehId) {
        Trip trip = null;
        try {
            String resp = okHttpGet(String.format(URL_TRIP_GET, tripId, vehId));
            JSONObject json = new JSONObject(resp);
            trip = Trip.getTrip(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return trip;
    }

    /**
     * Returns null not only on failure but also when success is missing or false; only the nested
     * data object reaches Preferences.getPreferences.
     */
    public Preferences getPreferences() {
        try {
            String resp = okHttpGet(URL_PREFERENCES);
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                return Preferences.getPreferences(json.getJSONObject("data"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The raw response is logged before parsing; the list stays null when either the request or
     * the parse throws.
     */
    public ArrayList<Command> getCommandList(long vehId) {
        ArrayList<Command> commandList = null;
        try {
            String resp = okHttpGet(String.format(URL_COMMAND_LIST, vehId));
            Log.d("COMMANDSLST", "json: " + resp);
            JSONObject json = new JSONObject(resp);
            commandList = Command.getCommandList(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return commandList;
    }

    /**
     * commandName is inserted as given, with only spaces escaped later by okHttpGet.
     */
    public ArrayList<CommandParameter> getCommandParams(long vehId, String commandName) {
        ArrayList<CommandParameter> commandParameters = null;
        try {
            String resp = okHttpGet(String.format(URL_COMMAND_PARAMS, vehId, commandName));
            JSONObject json = new JSONObject(resp);
            commandParameters = CommandParameter.getCommandParameters(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return commandParameters;
    }

    /**
     * Doubles are formatted with %s, i.e. Double.toString, so they keep a dot whatever the locale;
     * e.g. bottom-left (lat 50.0, lng 14.0) and upper-right (lat 50.1, lng 14.2) give
     * bb=14.0,50.0,14.2,50.1.
     */
    public ArrayList<ReferencePoint> getReferencePoints(LatLng bottomLeft, LatLng upperRight) {
        ArrayList<ReferencePoint> referencePointsList = null;
        try {
            String resp = okHttpGet(String.format(Api.URL_REF_POINTS_GET,
                    bottomLeft.longitude, bottomLeft.latitude, upperRight.longitude, upperRight.latitude));
            JSONObject json = new JSONObject(resp);
            referencePointsList = ReferencePoint.getReferencePointsList(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return referencePointsList;
    }

    /**
     * URLEncoder turns spaces into '+', e.g. hint "main depot" becomes n=main+depot, so
     * okHttpGet's space replacement finds nothing left to change. UnsupportedEncodingException is
     * an IOException, so the catch below covers it.
     */
    public ArrayList<ReferencePoint> getReferencePointsSearch(String hint) {
        ArrayList<ReferencePoint> referencePointsList = null;
        try {
            String resp = okHttpGet(String.format(Api.URL_REF_POINT_SEARCH, URLEncoder.encode(hint, "UTF-8")));
            JSONObject json = new JSONObject(resp);
            referencePointsList = ReferencePoint.getReferencePointsList(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return referencePointsList;
    }

    /**
     * Expects a fully built URL. On success only the first element of the data array is parsed; an
     * empty array makes getJSONObject(0) throw JSONException, which ends in null.
     */
    public ReferencePoint storeReferencePoint(String url) {
        try {
            String resp = okHttpGet(url);
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                return ReferencePoint.getReferencePoint(json.getJSONArray("data").getJSONObject(0));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * name and contact are URL-encoded and useAsAddress is sent as 1 or 0; an encoding failure
     * returns null before any request is made.
     */
    public ReferencePoint storeCircularReferencePoint(String name, String contact, boolean useAsAddress, int type, int radius, double longitude, double latitude) {
        String url = null;
        try {
            String encodedName = URLEncoder.encode(name, "UTF-8");
            String encodedContact = URLEncoder.encode(contact, "UTF-8");
            url = String.format(Api.URL_REF_POINTS_CREATE,
                    type,
                    encodedName,
                    encodedContact,
                    useAsAddress ? 1 : 0,
                    radius);
            // The coordinates go in as Double.toString values, unrounded; e.g. longitude 14.42 and
            // latitude 50.08 append &x=14.42&y=50.08.
            url += String.format(Api.CIRCULAR_TAIL, longitude, latitude);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return storeReferencePoint(url);
    }

    /**
     * radius is sent for polygons too, and the corner list is appended after it.
     */
    public ReferencePoint storePolygonalReferencePoint(String name, String contact, boolean useAsAddress, int type, int radius, ArrayList<LatLng> points) {
        String url, polygonalTail = "";
        try {
            String encodedName = URLEncoder.encode(name, "UTF-8");
            String encodedContact = URLEncoder.encode(contact, "UTF-8");
            url = String.format(Api.URL_REF_POINTS_CREATE,
                    type,
                    encodedName,
                    encodedContact,
                    useAsAddress ? 1 : 0,
                    radius);
            // Each corner becomes longitude, an escaped space, latitude and a comma; the %20
            // survives String.format because it sits in an argument, not in the format string.
            for (LatLng latLng : points) {
                polygonalTail += latLng.longitude + "%20" + latLng.latitude + ",";
            }
            // Drops the final comma, so points must hold at least one corner: with none,
            // substring(0, -1) throws StringIndexOutOfBoundsException, which this catch does not
            // handle. E.g. corners (lat 50.0, lng 14.0) and (lat 51.0, lng 15.0) give
            // &corners=14.0%2050.0,15.0%2051.0.
            polygonalTail = polygonalTail.substring(0, polygonalTail.length() - 1);
            url += String.format(Api.POLYGONAL_TAIL, polygonalTail);
            Log.d("PURL", "Polygonal url = "+url);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return storeReferencePoint(url);
    }

    /**
     * Same success check and first-element parse as storeReferencePoint; id is a String inserted
     * without encoding.
     */
    public ReferencePoint getReferencePoint(String id) {
        try {
            String resp = okHttpGet(String.format(Api.URL_REF_POINT_GET, id));
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                return ReferencePoint.getReferencePoint(json.getJSONArray("data").getJSONObject(0));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a failed call, for a missing or false success flag and for a null data
     * field.
     */
    public ArrayList<VehicleStatus> getVehicleStatusList(Long vehicleID) {
        try {
            String resp = okHttpGet(String.format(URL_VEHICLE_STATUSES, vehicleID));
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                if (!json.isNull("data")) {
                    return VehicleStatus.getVehicleStatuses(json.getJSONArray("data"));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the server reports success true; a transport error, a parse error or a
     * missing flag gives false.
     */
    public boolean setVehicleStatus(long id, long status) {
        try {
            String resp = okHttpGet(String.format(URL_SET_VEHICLE_STATUS, id, status));
            JSONObject json = new JSONObject(resp);
            return !json.isNull("success") && json.getBoolean("success");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * stopsPreviewNumber becomes the pLen page length in the query.
     */
    public ArrayList<Stop> getStopsList(long assetID, int stopsPreviewNumber) {
        ArrayList<Stop> stopsList = null;
        try {
            String resp = okHttpGet(String.format(URL_GET_STOPS_LIST, assetID, stopsPreviewNumber));
            JSONObject json = new JSONObject(resp);
            stopsList = Stop.getStopsList(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return stopsList;
    }

    /**
     * Same parsing as getStopsList, but for stops at one reference point.
     */
    public ArrayList<Stop> getStopsInPlaceList(long refPointID, int stopsPreviewNumber) {
        ArrayList<Stop> stopsList = null;
        try {
            String resp = okHttpGet(String.format(URL_GET_STOPS_IN_PLACE_LIST, refPointID, stopsPreviewNumber));
            JSONObject json = new JSONObject(resp);
            stopsList = Stop.getStopsList(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return stopsList;
    }

    /**
     * assetID is passed to AssetStatus.getStatus along with the data object; null covers failure,
     * a false or missing success flag and missing data.
     */
    public AssetStatus getStatus(long assetID) {
        try {
            String resp = okHttpGet(String.format(URL_STATUS, assetID));
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                if (!json.isNull("data")) {
                    return AssetStatus.getStatus(json.getJSONObject("data"), assetID);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike its neighbours it reads success with getBoolean directly, so a missing flag throws
     * JSONException and the method returns null through the catch.
     */
    public ArrayList<CommandHistoryItem> getCommandHistory(long assetID, int length) {
        try {
            String resp = okHttpGet(String.format(URL_COMMAND_HISTORY, assetID, length));
            JSONObject json = new JSONObject(resp);
            if (json.getBoolean("success")) {
                if (!json.isNull("data")) {
                    return CommandHistoryItem.getCommandHistory(json.getJSONArray("data"));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * params is appended verbatim after cmdName, so it has to be a query fragment that already
     * carries its own separators and encoding. The raw response body is returned unparsed, or null
     * if the request fails.
     */
    public String sendCommand(long vehicleId, Command command, String params) {
        String url, resp = null;
        try {
            url = String.format(URL_COMMAND_SEND, vehicleId, command.getCommandName());
            if (params != null)
                url += params;
            resp = okHttpGet(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Returns a LinkedList, unlike the ArrayList of most other list calls; null covers failure, a
     * false or missing success flag and missing data.
     */
    public LinkedList<AssetDriver> getDriversList() {
        try {
            String resp = okHttpGet(URL_DRIVERS_LIST);
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                if (!json.isNull("data")) {
                    return AssetDriver.getDriversList(json.getJSONArray("data"));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * newDriverID is sent as objId after the vehicle id.
     */
    public boolean setDriver(long assetID, long newDriverID) {
        try {
            String resp = okHttpGet(String.format(URL_SET_DRIVER, assetID, newDriverID));
            JSONObject json = new JSONObject(resp);
            return !json.isNull("success") && json.getBoolean("success");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same success check as setDriver, with only the vehicle id in the query.
     */
    public boolean resetDriver(long assetID) {
        try {
            String resp = okHttpGet(String.format(URL_RESET_DRIVER, assetID));
            JSONObject json = new JSONObject(resp);
            return !json.isNull("success") && json.getBoolean("success");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null unless the reply has success true and a non-null data array.
     */
    public LinkedList<EventReceiver> getEventPersonsList(long eventID) {
        try {
            String resp = okHttpGet(String.format(URL_EVENT_ARRAY, eventID));
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                if (!json.isNull("data")) {
                    return EventReceiver.getPersonsList(json.getJSONArray("data"));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The delete response itself is parsed as an alert list with forceUpdate false, so the caller
     * gets whatever alerts that response carries.
     */
    public ArrayList<Alert> deleteAlert(Context context, long alertID) {
        ArrayList<Alert> alertList = null;
        try {
            String resp = okHttpGet(String.format(URL_RED_FLAGS_DELETE, alertID));
            JSONObject json = new JSONObject(resp);
            alertList = Alert.getAlertList(context, json, false);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return alertList;
    }

    /**
     * alertIDs is inserted as given, so its separator format is up to the caller.
     */
    public ArrayList<Alert> deleteAlerts(Context context, String alertIDs) {
        ArrayList<Alert> alertList = null;
        try {
            String resp = okHttpGet(String.format(URL_RED_FLAGS_DELETE, alertIDs));
            JSONObject json = new JSONObject(resp);
            alertList = Alert.getAlertList(context, json, false);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return alertList;
    }

    /**
     * Formats with Locale.getDefault() into the %d slots; the encoded name and contact fill the %s
     * slots.
     */
    public boolean setPlace(long placeID, int type, String name, String contact, boolean useAsAddress) {
        try {
            String encodedName = URLEncoder.encode(name, "UTF-8");
            String encodedContact = URLEncoder.encode(contact, "UTF-8");
            String resp = okHttpGet(String.format(Locale.getDefault(), Api.URL_SET_PLACE,
                    placeID,
                    type,
                    encodedName,
                    encodedContact,
                    useAsAddress ? 1 : 0));
            JSONObject json = new JSONObject(resp);
            return !json.isNull("success") && json.getBoolean("success");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only non-null fields are posted, so a null leaves that field out of the request; the picture
     * is sent only when non-empty.
     */
    public UpdateDriverResponse updateDriver(long driverID, String firstName, String lastName, String mobile, String license, String expiration, String base64Picture) {
        UpdateDriverResponse response;
        String url = String.format(Locale.getDefault(), URL_UPDATE_DRIVER, driverID);
        ContentValues postVars = new ContentValues(6);
        if (firstName != null) {
            postVars.put("first_name", firstName);
        }
        if (lastName != null) {
            postVars.put("last_name", lastName);
        }
        if (mobile != null) {
            postVars.put("mobile_number", mobile);
        }
        if (license != null) {
            postVars.put("license", license);
        }
        if (expiration != null) {
            postVars.put("license_expiration", String.valueOf(expiration));
        }
        if (base64Picture != null && !base64Picture.isEmpty()) {
            postVars.put("picture", base64Picture);
        }

        // The response starts as failed and becomes true only on success true, when the raw JSON
        // is kept as well.
        response = new UpdateDriverResponse();
        response.setResult(false);

        try {
            String resp = okHttpPost(url, postVars);
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                response.setJsonResponse(resp);
                response.setResult(true);
                // The image id stays unset when the reply has no picture field.
                if (!json.isNull("picture")) {
                    String picture = json.getString("picture");
                    response.setImageID(picture);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Reuses UpdateDriverResponse for assets; description and picture follow the same null and
     * empty rules as updateDriver.
     */
    public UpdateDriverResponse updateAsset(long assetID, String description, String base64Picture) {
        UpdateDriverResponse response;
        String url = String.format(Locale.getDefault(), URL_UPDATE_ASSET, assetID);
        ContentValues postVars = new ContentValues(6);
        if (description != null) {
            postVars.put("description", description);
        }
        if (base64Picture != null && !base64Picture.isEmpty()) {
            postVars.put("picture", base64Picture);
        }
        response = new UpdateDriverResponse();
        response.setResult(false);
        try {
            String resp = okHttpPost(url, postVars);
            JSONObject json = new JSONObject(resp);
            if (!json.isNull("success") && json.getBoolean("success")) {
                response.setJsonResponse(resp);
                response.setResult(true);

                // A failure reading the picture is caught on its own, so the result stays true
                // even when no image id can be read.
                if (!json.isNull("picture")) {
                    try {
                        String picture = json.getString("picture");
                        response.setImageID(picture);
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * A null vehicleID selects the template without vehId; otherwise the id is formatted in.
     * Screenshots are posted only when non-empty, and any failure returns false.
     */
    public boolean createTicket(Long vehicleID,
                                String comment,
                                String screenshot1_base64,
                                String screenshot2_base64) {
        String url;
        if (vehicleID == null) {
            url = Api.URL_SAVE_TICKET_NO_VEHICLE;
        } else {
            url = String.format(Locale.getDefault(), Api.URL_SAVE_TICKET, vehicleID);
        }

        ContentValues postVars = new ContentValues(3);
        if (comment != null) {
            postVars.put("comment", comment);
        }
        if (screenshot1_base64 != null && !screenshot1_base64.isEmpty()) {
            postVars.put("screenshot_1", screenshot1_base64);
        }
        if (screenshot2_base64 != null && !screenshot2_base64.isEmpty()) {
            postVars.put("screenshot_2", screenshot2_base64);
        }

        try {
            String resp = okHttpPost(url, postVars);
            JSONObject json = new JSONObject(resp);
            return !json.isNull("success") && json.getBoolean("success");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Retargets every static template to the new host; the HTTP client and its cookie jar are kept
     * as they are.
     */
    public void setServer(Server server) {
        this.server = server;
        setURLs(server.url);
    }

    public Server getServer() {
        return server;
    }

    //endregion
}
