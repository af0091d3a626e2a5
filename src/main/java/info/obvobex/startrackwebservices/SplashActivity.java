/*
 * Startup screen that either opens the login screen or logs in with saved credentials and goes
 * straight to the main screen. onStart starts a Branch session; when the referring parameters
 * carry both "d" and "name", a deep-link string is built and handed to LoginActivity, otherwise
 * InitTask runs. InitTask initialises the app and API, loads the saved client, user and password,
 * and checks that all three are non-empty and that the device is online. If so, it runs LoginTask,
 * which logs in, stores preferences, alerts and vehicle data in StartrackApp, starts
 * UpdaterService and opens MainActivity; a failed check or login opens LoginActivity. Started
 * tasks are kept in cancelableTasks so that onStop and onDestroy can cancel them.
 */
package info.obvobex.startrackwebservices;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.http.Api;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.services.UpdaterService;
import info.obvobex.startrackwebservices.util.DeviceInformation;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private StartrackApp app;
    private Api api;
    /**
     * Holds InitTask and LoginTask instances. LoginTask removes itself when it finishes, but
     * InitTask stays until onStop or onDestroy empties the list.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    /**
     * Used both as the start of the deep-link string and as the extra key that carries it to
     * LoginActivity.
     */
    public static final String DEEP_LINK_PREFIX = "deep/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        app = (StartrackApp) getApplication();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Routes the launch intent through onNewIntent so it is stored with setIntent, and
        // getIntent().getData() in onStart sees it.
        onNewIntent(getIntent());
    }



    @Override
    public void onStart() {
        super.onStart();
        Branch branch;

        // Branch init
        branch = Branch.getInstance();
        // The session is started with the current intent's data URI, and the callback below
        // decides which screen follows.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                boolean link_d_info = false;
                if (error == null) {
                    // referringParams should now include any extra data you added to the link
                    Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
                    // isNull is true for a missing key as well as for a JSON null, so both "d" and
                    // "name" must be present with values.
                    if (!referringParams.isNull("d") && !referringParams.isNull("name")) {
                        link_d_info = true;
                        try {
                            // With name "truck7" and d "abc", data becomes "deep/truck7/abc".
                            String data = DEEP_LINK_PREFIX +
                                    referringParams.getString("name") + "/" +
                                    referringParams.getString("d");
                            Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
                            loginIntent.putExtra(DEEP_LINK_PREFIX, data);
                            startActivity(loginIntent);
                            finish();
                        } catch (JSONException e) {
                            // A failed read drops back to the normal start, and InitTask runs
                            // below.
                            link_d_info = false;
                            e.printStackTrace();
                        }
                    }
                }
                if (!link_d_info) {
                    cancelableTasks.add((new InitTask()).execute());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keeps the newest intent so that the data URI read in onStart belongs to the latest
        // launch.
        this.setIntent(intent);
    }



    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every task registered so far and empties the list. onStart starts them again.
        while (!cancelableTasks.isEmpty())
            cancelableTasks.remove().cancel(true);
    }

    @Override
    protected void onDestroy() {
        // Repeats the cancellation from onStop in case tasks are still registered when the
        // activity is destroyed.
        while (!cancelableTasks.isEmpty())
            cancelableTasks.remove().cancel(true);
        super.onDestroy();
    }

    /**
     * Carries the saved credentials from InitTask to LoginTask as the single execute argument.
     */
    private class UserParams {
        String client;
        String user;
        String password;

        /**
         * True only when client, user and password are each non-null and non-empty.
         */
        public boolean isUserDataOk() {
            return client != null && !client.equals("") &&
                    user != null && !user.equals("") &&
                    password != null && !password.equals("");
        }
    }

    /**
     * Finishes the splash screen, so going back from the login screen does not return here.
     */
    private void goToLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs before LoginTask and sets the outer api field that LoginTask uses, so LoginTask must
     * only start from its onPostExecute.
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean> {

        private UserParams params;
        /**
         * Starts as true so that missing credentials alone do not produce the offline toast; only
         * a real connectivity check can set it to false.
         */
        private boolean online = true;
        private boolean isSavePassword;

        @Override
        protected Boolean doInBackground(Void[] voids) {
            // Initialize Application
            app.initApp();

            // Initialize API
            api = app.getApi();

            // Get Client ID, User and Password
            String client = app.getSavedClient();
            String user = app.getSavedUser();
            String password = app.getSavedPassword();
            isSavePassword = app.isSavedPasswordToggle();

            // Set UserParams
            params = new UserParams();
            params.client = client;
            params.user = user;
            params.password = password;

            // The connectivity check runs only when the credentials are complete, so the result is
            // true only when both hold.
            boolean result = params.isUserDataOk();
            if (result) {
                // Check if is online
                online = DeviceInformation.IsOnline(app);
                result = online;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                //do the login, if worked go to main screen, if not to login screen
                LoginTask loginTask = new LoginTask(isSavePassword);
                cancelableTasks.add(loginTask.execute(params));
            }
            else{
                // Missing credentials or device offline
                if(!online)
                    Toast.makeText(SplashActivity.this, getString(R.string.deviceIsNotOnline), Toast.LENGTH_LONG).show();
                goToLoginActivity();
            }
        }
    }


    /**
     * Logs in and fetches data on a background thread, then on the UI thread parses the
     * fast-update JSON and opens MainActivity, or opens LoginActivity on failure.
     */
    public class LoginTask extends AsyncTask<UserParams, Integer, Boolean> {

        boolean executeCodeInBackground = false;
        /**
         * Maps each vehicle id to its AssetModel and is built in onPostExecute from the parsed
         * fast update.
         */
        HashMap<Long, AssetModel> vehiclesHashMap = null;
        UserParams userParams;
        private ArrayList<AssetModel> result;
        private JSONObject jsonObject;
        private final boolean passwordChecked;

        public LoginTask( boolean passwordChecked) {

            this.passwordChecked = passwordChecked;
        }


        @Override
        protected void onPreExecute() {
            executeCodeInBackground = true;
        }

        @Override
        protected Boolean doInBackground(UserParams... params) {

            //decrypt credentials
            app.decryptCredentials();

            // The password read by InitTask is replaced with the one read after decryptCredentials
            // has run.
            userParams = params[0];
            userParams.password = app.getSavedPassword();

            String loginResponse = api.sendLoginRequest(userParams.client, userParams.user, userParams.password);
            Log.d("ERROR","Response: "+loginResponse);

            // Success is judged by whether preferences come back; the login response string is
            // only logged.
            Preferences preferences = api.getPreferences();

            // Preferences are stored even when null, before the success check.
            app.setPreferences(preferences);

            boolean result;

            //if login attempt succeed and preferences were get, store data in app and give it to the activity
            if (preferences!=null) {

                // When the toggle is on, the credentials used for this login are saved; otherwise
                // the three stored keys are removed.
                if (passwordChecked) {
                    app.setSavedClient(userParams.client);
                    app.setSavedUser(userParams.user);
                    app.setSavedPassword(userParams.password);
                }else{
                    //Erase the saved credentials
                    SharedPreferences mPrefs = app.getSharedPreferencesFile();
                    mPrefs.edit()
                            .remove("stsaws_client")
                            .remove("stsaws_user")
                            .remove("stsaws_password")
                            .apply();
                }

                app.setSavedPasswordToggle(passwordChecked);

                app.setCurrentAlertList(api.getAlertsList(getApplicationContext(), true));

                // May be null; onPostExecute treats a null fast update as a failed login.
                jsonObject = api.getFSUpdateJson();

                app.setMapType(preferences.getMapType());
                result = true;

            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A finished task needs no cancelling, so it drops itself from the list.
            cancelableTasks.remove(this);

            if (result && jsonObject != null) {

                try {
                    // The main screen needs this data: a fast update that failed (null) or cannot
                    // be parsed opens the login screen instead, the latter with a toast.
                    this.result = AssetModel.getFastUpdateArray(jsonObject.getJSONArray("data"));
                    vehiclesHashMap = new HashMap<>();
                    // If two vehicles share an id, the later one replaces the earlier in the map,
                    // while the list keeps both.
                    for (AssetModel vehicle : this.result) {
                        vehiclesHashMap.put(vehicle.getId(), vehicle);
                    }
                } catch (JSONException e) {
                    Toast.makeText(app, R.string.error_loggin, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    goToLoginActivity();
                    return;
                }

                //Store the credentials

                app.setCurrentVehiclesData(vehiclesHashMap, this.result);
                // The session state is stored in StartrackApp before UpdaterService and
                // MainActivity start, so both can read it.
                app.setLoggedIn(true);
                app.setListUpdatedForMap(true);
                app.setListUpdatedForVehicles(false);
                app.setCurrentClientID(userParams.client);
                app.setCurrentUser(userParams.user);
                app.setCurrentPassword(userParams.password);


                Intent intentService = new Intent(SplashActivity.this, UpdaterService.class);
                startService(intentService);

                //Start MainActivity
                Intent i = new Intent(app, MainActivity.class);

                startActivity(i);
                finish();
            } else {
                // There was an ERROR and account couldn't login
                goToLoginActivity();
            }
        }
    }
}
