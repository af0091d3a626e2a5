/*
 * Polls the server for vehicle positions, alerts and drivers while the user is logged in, stores
 * the results on the shared application object, and broadcasts so that views can refresh. Three
 * Runnables share one Handler. Each one starts an AsyncTask and then reposts itself, and a
 * Runnable that finds the user logged out stops its own loop. The request methods and a broadcast
 * receiver let other code trigger an immediate run. Each background fetch re-logs in with saved
 * credentials and retries once when the first response fails, and results reach the app only in
 * onPostExecute.
 */
package info.obvobex.startrackwebservices.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterService extends Service {
    /**
     * Delay between vehicle polls and between driver polls. These fields are read each time a task
     * reposts, so a change takes effect from the next scheduled run.
     */
    public long UPDATE_TIME = 30000; //30 seconds (in millis)
    public long ALERT_UPDATE_TIME = 45000; //45 seconds (in millis)
    StartrackApp app;
    Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the service to run in an application whose Application class is
        // StartrackApp.
        this.app = (StartrackApp) this.getApplicationContext();

        handler = new Handler();
        // First runs wait a full interval instead of starting at once. The first alert poll comes
        // 15 seconds after the first vehicle and driver polls (45000 - 30000 ms).
        handler.postDelayed(vehicleUpdateTask, UPDATE_TIME);
        handler.postDelayed(alertUpdateTask, ALERT_UPDATE_TIME);
        handler.postDelayed(driverUpdateTask, UPDATE_TIME);

        IntentFilter filter = new IntentFilter(getString(R.string.info_obvobex_REQUEST_UPDATE));
        // Any matching broadcast starts a vehicle update outside the handler schedule. The
        // receiver is unregistered in onDestroy.
        registerReceiver(fastUpdateReceiver, filter);

        // Registers this instance with the app so other code can reach the request methods below.
        app.setUpdaterService(this);
    }

    BroadcastReceiver fastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs at once without checking login and without restarting the periodic vehicle
            // timer, unlike requestFastUpdate.
            FastUpdate fastUpdate = new FastUpdate();
            fastUpdate.execute("");
        }
    };

    Runnable vehicleUpdateTask = new Runnable() {
        @Override
        public void run() {
            // When logged out, the task neither fetches nor reposts itself, so this loop stays
            // stopped until a request method posts it again.
            if (app.isLoggedIn()) {
                FastUpdate fastUpdate = new FastUpdate();
                fastUpdate.execute("");
                handler.postDelayed(vehicleUpdateTask, UPDATE_TIME);
            }
        }
    };
    Runnable alertUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (app.isLoggedIn()) {
                AlertsUpdateTask alertsUpdateTask = new AlertsUpdateTask();
                alertsUpdateTask.execute("");
                handler.postDelayed(alertUpdateTask, ALERT_UPDATE_TIME);
            }
        }
    };

    Runnable driverUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (app.isLoggedIn()) {
                DriversUpdateTask driversUpdateTask = new DriversUpdateTask();
                driversUpdateTask.execute();
                handler.postDelayed(driverUpdateTask, UPDATE_TIME);
            }
        }
    };

    public void requestDriversUpdate() {
        // Removing the pending post first keeps a single scheduled copy. The interval then
        // restarts from this run, and the polling rate does not double.
        handler.removeCallbacks(driverUpdateTask);
        handler.post(driverUpdateTask);
    }

    public void requestAlertsUpdate() {
        // Same pattern as requestDriversUpdate: the next periodic alert poll comes
        // ALERT_UPDATE_TIME after this forced run.
        handler.removeCallbacks(alertUpdateTask);
        handler.post(alertUpdateTask);
    }

    public void requestFastUpdate() {
        // The forced run reposts itself, so periodic vehicle polling continues from now on the
        // UPDATE_TIME interval.
        handler.removeCallbacks(vehicleUpdateTask);
        handler.post(vehicleUpdateTask);
    }

    @Override
    public IBinder onBind(Intent intent) {
        //The binding of activity and service is not used here
        return null;
    }


    @Override
    public void onDestroy() {
        handler.removeCallbacks(vehicleUpdateTask);
        handler.removeCallbacks(alertUpdateTask);
        handler.removeCallbacks(driverUpdateTask);
        handler = null;
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(fastUpdateReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the fast-update packet in the background. vehiclesHashMap and array are filled in
     * doInBackground and handed to the app in onPostExecute only when the result is true.
     */
    public class FastUpdate extends AsyncTask<String, Integer, Boolean> {

        HashMap<Long, AssetModel> vehiclesHashMap = null;
        ArrayList<AssetModel> array = null;

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean update = false;
            if (app.isNetworkConnected()) {
                JSONObject jsonObject = app.getApi().getFSUpdateJson();
                if (jsonObject == null) {
                    // A null response is retried only when the user chose to save the password.
                    // Otherwise the null falls through and update stays false.
                    if (app.isSavedPasswordToggle()) {
                        //There might be a problem in the current session, login again and retry
                        app.getApi().sendLoginRequest(app.getSavedClient(),
                                app.getSavedUser(), app.getSavedPassword());
                        jsonObject = app.getApi().getFSUpdateJson();
                    }
                } else {
                    //There is a json but it may not report success
                    try {
                        // A missing or false success flag also triggers a re-login and retry. A
                        // JSONException here leaves the first response to be judged below.
                        if ((jsonObject.isNull("success") || !jsonObject.getBoolean("success")) && app.isSavedPasswordToggle()) { //Check if success is false
                            //There might be a problem in the current session, login again and retry
                            app.getApi().sendLoginRequest(app.getSavedClient(),
                                    app.getSavedUser(), app.getSavedPassword());
                            jsonObject = app.getApi().getFSUpdateJson();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Checked again because the retry may have returned null or another failed
                    // response.
                    if (jsonObject == null || jsonObject.isNull("success") || !jsonObject.getBoolean("success") ||
                            jsonObject.isNull("data")) {
                        update = false;
                    } else {
                        //Successfully got the list packet
                        array = AssetModel.getFastUpdateArray(jsonObject.getJSONArray("data"));
                        // Keyed by asset id. With duplicate ids, the vehicle that comes later in
                        // array wins.
                        vehiclesHashMap = new HashMap<>();
                        for (AssetModel vehicle : array) {
                            vehiclesHashMap.put(vehicle.getId(), vehicle);
                        }
                        // An empty list counts as no update, so the app keeps its previous vehicle
                        // data and no broadcast is sent.
                        if (array != null && !array.isEmpty()) {
                            update = true;
                        } else {
                            update = false;
                        }
                    }
                } catch (JSONException e) {
                    // Every exception path here leaves update false, because update is only set to
                    // true after all JSON reads succeed.
                    e.printStackTrace();
                }
            } else {
                update = false;
            }
            return update;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The map and list are stored, and both update flags are set, before the broadcast
                // goes out, so receivers find the new data already in place.
                app.setCurrentVehiclesData(vehiclesHashMap, array);
                app.setListUpdatedForMap(true);
                app.setListUpdatedForVehicles(true);
                app.notifyChangeInFastUpdate();
                Intent i = new Intent();
                i.setAction(getString(R.string.info_obvobex_UPDATE_VIEWS));
                app.sendBroadcast(i);
            }
        }
    }

    /**
     * A null list counts as failure and is retried once after a re-login. An empty non-null list
     * is still stored, which clears the current alerts.
     */
    public class AlertsUpdateTask extends AsyncTask<String, Integer, ArrayList<Alert>> {
        @Override
        protected ArrayList<Alert> doInBackground(String... strings) {
            ArrayList<Alert> currentAlerts = null;
            currentAlerts = app.getApi().getAlertsList(getApplicationContext(), false);
            if (currentAlerts == null) {
                if (app.isSavedPasswordToggle()) {
                    app.getApi().sendLoginRequest(app.getSavedClient(),
                            app.getSavedUser(), app.getSavedPassword());
                    currentAlerts = app.getApi().getAlertsList(getApplicationContext(), false);
                }
            }
            return currentAlerts;
        }

        @Override
        protected void onPostExecute(ArrayList<Alert> result) {
            if (result != null) {
                app.setCurrentAlertList(result);
                Intent i = new Intent();
                i.setAction(getString(R.string.info_obvobex_REQUEST_ALERTS_UPDATE));
                app.sendBroadcast(i);
            }
        }
    }

    /**
     * Uses the same single re-login retry as the alerts task. Only a non-null list replaces the
     * app's drivers list and triggers the broadcast.
     */
    public class DriversUpdateTask extends AsyncTask<Void, Integer, LinkedList<AssetDriver>> {
        @Override
        protected LinkedList<AssetDriver> doInBackground(Void... params) {
            LinkedList<AssetDriver> list = app.getApi().getDriversList();
            if (list == null) {
                if (app.isSavedPasswordToggle()) {
                    app.getApi().sendLoginRequest(app.getSavedClient(),
                            app.getSavedUser(), app.getSavedPassword());
                    list = app.getApi().getDriversList();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(LinkedList<AssetDriver> result) {
            if (result != null) {
                app.setDriversList(result);
                Intent i = new Intent();
                i.setAction(getString(R.string.info_obvobex_REQUEST_DRIVERS_UPDATE));
                app.sendBroadcast(i);
            }
        }
    }
}
