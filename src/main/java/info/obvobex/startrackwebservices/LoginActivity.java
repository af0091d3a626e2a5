/*
 * Runs the login screen: it checks the client, user and password entries and starts a background
 * LoginTask. That task sends the login request, stores the returned preferences, saves or drops
 * the credentials, and loads the fast-update vehicle list. On success it starts UpdaterService and
 * MainActivity. onCreate first passes any deep-link extra to onNewServer, which can add or replace
 * a saved server and turns off auto-login. It then restores saved credentials and logs in by
 * itself when all three are present. Shared state lives on the StartrackApp instance, and every
 * started task is kept in cancelableTasks so onDestroy can cancel it.
 */
package info.obvobex.startrackwebservices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.http.Api;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.Preferences;
import info.obvobex.startrackwebservices.models.Server;
import info.obvobex.startrackwebservices.services.UpdaterService;
import info.obvobex.startrackwebservices.util.DeviceInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity to show Login Page Starts LoginTask Which handles the
 * Authentication
 **/
public class LoginActivity extends AppCompatActivity {
    /**
     * The client, user and password keys are removed from the app's preferences file after a
     * successful login with the save-password box unchecked. The toggle key is written to
     * PREFERENCES_FILE each time the checkbox changes.
     */
    public static final String PREFERENCES_CLIENT = "stsaws_client";
    public static final String PREFERENCES_USER = "stsaws_user";
    public static final String PREFERENCES_PASSWORD = "stsaws_password";
    public static final String PREFERENCES_PASSWORD_TOGGLE = "stsaws_passwordToggle";
    public static final String PREFERENCES_FILE = "stsaws_preferences";
    /**
     * Ids passed straight to onCreateDialog. 1 is not used.
     */
    private static final int LEGAL_NOTICES_DIALOG = 0;
    private static final int PROGRESS_DIALOG = 2;
    /**
     * Request code that onActivityResult matches to recognise the server picker's reply.
     */
    private static final int REQUEST_SELECT_SERVER = 3;
    Api api;
    /**
     * Holds login tasks from execute until onPostExecute or a progress-dialog cancel removes them.
     * onDestroy cancels whatever is left.
     */
    LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    EditText client;
    EditText user;
    EditText password;
    CheckBox passwordToggle;
    /* Cleared when a deep link supplies a new server, so saved credentials are not used */
    private boolean attemptLogin = true;
    private StartrackApp app;
    private TextView server;
    private ImageView logo;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Api is built only once per application, so a recreated activity reuses the existing
        // instance instead of calling initApp again.
        this.app = (StartrackApp) getApplicationContext();
        app.initAnalyticsTracker();
        if (app.getApi() == null) {
            app.initApp();
        }
        api = app.getApi();
        setContentView(R.layout.login_layout);
        /*
        Android fires onNewIntent if the activity is still running, and onCreate otherwise.
        If we want to come here after accepting a deep link, we need to check the intent manually
         */
        Bundle extras = getIntent().getExtras();
        // The deep link arrives as an extra under the key "deep/". It is handled before the saved
        // credentials are read, so onNewServer can clear them and attemptLogin before the
        // auto-login check runs. A missing key gives null, which onNewServer ignores.
        if (extras != null) {
            String data = extras.getString("deep/");
            Log.d("DEEP_LINK_SPLASH", "Login > data: " + data);
            onNewServer(data);
        }
        client = (EditText) findViewById(R.id.entryClient);
        user = (EditText) findViewById(R.id.entryUser);
        password = (EditText) findViewById(R.id.entryPassword);
        passwordToggle = (CheckBox) findViewById(R.id.checkBox);
        server = (TextView) findViewById(R.id.txtServerName);
        TextView forgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        Button btnChangeServer = (Button) findViewById(R.id.btnChangeServer);
        //noinspection ConstantConditions
        onNewIntent(getIntent());

        /* Make forgot password clickable */
        SpannableString forgotPasswordStr = new SpannableString
                (getString(R.string.forgot_password));
        // The span covers the whole forgot-password text, and clicking it only shows a toast.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Toast.makeText(LoginActivity.this, "Clicked forgot password!",
                        Toast.LENGTH_SHORT).
                        show();
            }
        };
        forgotPasswordStr.setSpan(clickableSpan, 0, forgotPasswordStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        forgotPassword.setText(forgotPasswordStr);
        // Without LinkMovementMethod the TextView would not send touches to the ClickableSpan.
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());

        // The toggle is written with commit, so it is on disk before the listener returns,
        // independent of any login attempt.
        passwordToggle.setOnCheckedChangeListener
                (new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged (CompoundButton buttonView,
                            boolean isChecked) {
                        getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE)
                                .edit()
                                .putBoolean(PREFERENCES_PASSWORD_TOGGLE, isChecked)
                                .commit();
                    }
                });

        // Enter in the password field runs the same checks as the login button. Matching only
        // ACTION_UP fires once per key press. Returning false lets the EditText still handle the
        // key itself.
        findViewById(R.id.entryPassword).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_ENTER) {

                    String clientStr = LoginActivity.this.client.getText().
                            toString().trim();
                    String userStr = LoginActivity.this.user.getText().
                            toString().trim();
                    String passwordStr = LoginActivity.this.password.getText().
                            toString().trim();

                    // Every empty field gets its own error before the result is checked, so all
                    // missing entries are flagged in one pass rather than only the first.
                    boolean okLogin = true;

                    if (clientStr.length() == 0) {
                        LoginActivity.this.client.setError(getString(R.string.error_client));
                        okLogin = false;
                    }
                    if (userStr.length() == 0) {
                        LoginActivity.this.user.setError(getString(R.string.error_user));
                        okLogin = false;
                    }
                    if (passwordStr.length() == 0) {
                        LoginActivity.this.password.setError(getString(R.string.error_password));
                        okLogin = false;
                    }

                    // Values are trimmed, so an entry of only spaces counts as empty and never
                    // reaches doLogin.
                    if (okLogin) {
                        UserParams userParams = new UserParams();

                        userParams.setClient(clientStr);
                        userParams.setUser(userStr);
                        userParams.setPassword(passwordStr);
                        LoginActivity.this.doLogin(userParams, LoginActivity.this.passwordToggle.
                                isChecked());
                    }
                }
                return false;
            }
        });

        // Login button path, identical in checks and outcome to the Enter-key listener above.
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String clientStr = LoginActivity.this.client.getText().
                        toString().trim();
                String userStr = LoginActivity.this.user.getText().
                        toString().trim();
                String passwordStr = LoginActivity.this.password.getText().
                        toString().trim();

                boolean okLogin = true;

                if (clientStr.isEmpty()) {
                    LoginActivity.this.client.setError(getString(R.string.error_client));
                    okLogin = false;
                }
                if (userStr.isEmpty()) {
                    LoginActivity.this.user.setError(getString(R.string.error_user));
                    okLogin = false;
                }
                if (passwordStr.isEmpty()) {
                    LoginActivity.this.password.setError(getString(R.string.error_password));
                    okLogin = false;
                }

                if (okLogin) {
                    UserParams userParams = new UserParams();

                    userParams.setClient(clientStr);
                    userParams.setUser(userStr);
                    userParams.setPassword(passwordStr);
                    LoginActivity.this.doLogin(userParams, LoginActivity.this.passwordToggle.
                            isChecked());
                }
            }
        });

        logo = (ImageView) findViewById(R.id.startrackLogo);

        // Play services are checked at startup. If getErrorDialog produced a dialog it is shown,
        // and the screen keeps loading behind it.
        Dialog d = googlePlayServicesCheck();

        if (d != null) {
            d.show();
        }

        String savedClient = app.getSavedClient();
        String savedUser = app.getSavedUser();
        app.decryptCredentials();
        String savedPassword = app.getSavedPassword();
        boolean isSavePassword = app.isSavedPasswordToggle();

        passwordToggle.setChecked(isSavePassword);

        // Auto-login needs no deep link in this launch and all three saved values non-null. The
        // values go through the EditTexts without trimming, so UserParams.isUserDataOk is the only
        // check left on them.
        if(attemptLogin && (savedClient != null && savedUser != null && savedPassword != null)) {
            client.setText(savedClient);
            user.setText(savedUser);
            password.setText(savedPassword);

            UserParams params = new UserParams();
            params.setClient(client.getText().toString());
            params.setUser(user.getText().toString());
            params.setPassword(password.getText().toString());

            doLogin(params, isSavePassword);
        }

        // Shows the current server's URL and loads its logo into the header image.
        if (app.getCurrentServer() != null) {
            server.setText(app.getCurrentServer().url);
            Picasso.with(this).load(app.getCurrentServer().urlImage)
                   .into(logo);
        }

        // Server switching is offered only when more than one server is saved. Otherwise the
        // button keeps its layout visibility and gets no listener.
        if (app.getSavedServers() != null && app.getSavedServers().size() > 1) {
            btnChangeServer.setVisibility(View.VISIBLE);
            btnChangeServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this,
                            ServersActivity.class);
                    // The chosen server comes back through onActivityResult with
                    // REQUEST_SELECT_SERVER.
                    startActivityForResult(intent, REQUEST_SELECT_SERVER);
                    LoginActivity.this.overridePendingTransition(R.anim
                                    .server_activity_enter_up,
                            android.R.anim.fade_out);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.d("DEEP", "Test test test!!!!");
        String action = intent.getAction();
        String data = intent.getDataString();
        Log.d("DEEP_LINK_LOGIN", "action: " + action + " data: " + data);
    }

    /**
     * Reads a server from the text after the last "deep/" in data, split on "/". For example,
     * ".../deep/A/B" gives parts [A, B], so name is A and url is B. The logo URL becomes
     * Api.HTTP_PROTOCOL + B + Api.LOGO. Any part count other than two leaves the new Server
     * unfilled before isValid judges it.
     */
    protected void onNewServer(String data) {
        Log.d("DEEP_LINK", " data: " + data);
        if (data != null) {
            // Auto-login is turned off and stored credentials removed as soon as any deep link
            // arrives, before its server is validated. A rejected link therefore still clears
            // them.
            attemptLogin = false;
            app.removeCredentials();
            HashMap<String, Server> serversHash = app.getSavedServers();
            int index = data.lastIndexOf("deep/");
            String servers = data.substring(index + "deep/".length());
            boolean setChanged = false;
            String parts[] = servers.split("/");
            Log.d("DEEP_LINK", "parts: " + Arrays.toString(parts));
            Server server = new Server();
            if (parts.length == 2) {
                server.name = parts[0];
                server.url = parts[1];
                server.urlImage = Api.HTTP_PROTOCOL + server.url + Api.LOGO;
            }
            // An invalid server only shows the warning dialog. The saved server map and the
            // current server stay unchanged.
            if (!server.isValid()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.invalid_server_title);
                builder.setMessage(R.string.invalid_server_message);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            } else {
                // Saved servers are keyed by URL. An entry with the same URL but unequal content
                // is replaced, a new URL is added, and an equal entry leaves the map alone. The
                // map is saved back only when one of the first two cases set setChanged, but the
                // server always becomes current.
                if (serversHash.containsKey(server.url)
                        && !serversHash.get(server.url).equals(server)) {
                    /*
                    If not equal, replace the stored server
                     */
                    serversHash.remove(server.url);
                    serversHash.put(server.url, server);
                    setChanged = true;
                } else if (!serversHash.containsKey(server.url)) {
                    serversHash.put(server.url, server);
                    setChanged = true;
                }
                app.setCurrentServer(server);
                Log.d("DEEP_LINK", "servers: " + serversHash.values());
                if (setChanged) {
                    app.setSavedServers(serversHash);
                }
            }

        }
    }

    /**
     * Call to start Login in background
     **/
    private void doLogin(UserParams userParams, boolean passwordChecked) {
        // isUserDataOk rejects null or empty fields. An offline device gets a short toast and no
        // task. execute returns the task itself, which is what cancelableTasks keeps.
        if (userParams.isUserDataOk()) {
            if (DeviceInformation.IsOnline(app)) {
                LoginTask loginTask = new LoginTask(passwordChecked);
                cancelableTasks.add(loginTask.execute(userParams));
            } else {
                makeToast(getString(R.string.deviceIsNotOnline), false);
            }
        }
    }

    private Dialog googlePlayServicesCheck() {
        // Request code 1111 is passed to the error dialog so a resolution started from it reports
        // back under that code.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
        // null when Google Play services are available
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this,
                1111);

        return errorDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Dialog d;

        // Only the legal-notices item is handled here. Every item, handled or not, still goes on
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.legalNotices:
                // onCreateDialog is called directly instead of through showDialog, so this dialog
                // is not managed or restored by the activity.
                d = this.onCreateDialog(LEGAL_NOTICES_DIALOG);
                d.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case LEGAL_NOTICES_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                // The dialog's message is the open-source license text supplied by Play services.
                builder.setMessage(GooglePlayServicesUtil
                        .getOpenSourceSoftwareLicenseInfo(app));

                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });


                dialog = builder.create();
                break;

            case PROGRESS_DIALOG:
                // ProgressDialog.show both creates and displays the dialog, indeterminate. It
                // starts non-cancelable, but LoginTask.onPreExecute makes it cancelable again.
                dialog = ProgressDialog.show(this, "", getString(R.string.startingSession), true);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("SERVERS", "requestCode: " + requestCode + " resultCode: " + resultCode + " data: " +
                data);
        // A cancelled picker or one with no data is ignored. Otherwise the parcelable
        // "server_selected" becomes the current server, and its URL and logo replace those shown.
        if (requestCode == REQUEST_SELECT_SERVER && resultCode ==
                RESULT_OK && data != null) {
            Server serverSelected = data.getParcelableExtra("server_selected");
            app.setCurrentServer(serverSelected);
            server.setText(serverSelected.url);
            Picasso.with(this).load(app.getCurrentServer().urlImage)
                   .into(logo);
        }
    }

    public void makeToast(String text, boolean longTime) {
        Toast.makeText(getApplicationContext(), text, (longTime) ? Toast.LENGTH_LONG : Toast
                .LENGTH_SHORT).
                show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each task is removed before cancel(true), so the loop drains the list even if a task is
        // already finished or cancelled.
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Plain holder that carries one set of credentials from the UI into LoginTask.
     */
    private class UserParams {
        private String client;
        private String user;
        private String password;

        public String getClient() {
            return client;
        }

        public void setClient(String client) {
            this.client = client;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Each field must be non-null and non-empty. Whitespace is not trimmed here, so " "
         * passes. The button and Enter paths have already trimmed their values, but auto-login has
         * not.
         */
        public boolean isUserDataOk() {
            return (client != null && !client.equals("")
                    && user != null && !user.equals("")
                    && password != null && !password.equals(""));
        }
    }

    /**
     * An Asynctask which handles the Authortication login in bacground
     **/
    public class LoginTask extends AsyncTask<UserParams, Integer, Boolean> {
        boolean executeCodeInBackground = false;
        HashMap<Long, AssetModel> vehiclesHashMap = null;
        UserParams user;
        private ArrayList<AssetModel> result;
        private JSONObject jsonObject;
        /**
         * Holds the save-password choice as it was when the task was created. Later checkbox
         * changes do not affect what gets saved.
         */
        private final boolean passwordChecked;

        public LoginTask(boolean passwordChecked) {
            this.passwordChecked = passwordChecked;
        }

        @Override
        protected void onPreExecute() {

            // Check google play services
            Dialog d = googlePlayServicesCheck();
            // A null dialog means Play services are available, and only then is the progress
            // dialog shown. Otherwise the Play services error dialog is shown instead.
            if (d == null) {
                executeCodeInBackground = true;
                progressDialog = (ProgressDialog) onCreateDialog(PROGRESS_DIALOG);
                progressDialog.show();
                progressDialog.setCancelable(true);
                // Cancelling the dialog cancels the task and drops it from cancelableTasks. A
                // cancelled AsyncTask never reaches onPostExecute, so the removal there would not
                // happen.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                        cancelableTasks.remove(LoginTask.this);
                    }
                });
            } else {
                d.show();
            }
        }

        @Override
        protected Boolean doInBackground(UserParams... params) {
            // Only the first UserParams is used; doLogin always passes exactly one.
            user = params[0];

            String response = api.sendLoginRequest(user.getClient(), user.getUser(),
                    user.getPassword());
            Boolean success = false;
            Log.d("ERROR", "Response: " + response);
            // Success depends on getPreferences returning non-null after the request, not on the
            // response string, which is only logged.
            Preferences prefs = api.getPreferences();
            app.setPreferences(prefs);

            if (prefs != null) {
                /* If the checkbox 'Save password' is checked,
                   save it into the shared preferences */
                if (passwordChecked) {
                    app.setSavedClient(user.client);
                    app.setSavedUser(user.user);
                    app.setSavedPassword(user.password);
                } else {
                    SharedPreferences preferencesFile = app.getSharedPreferencesFile();
                    preferencesFile.edit().remove(PREFERENCES_CLIENT).remove
                            (PREFERENCES_USER).
                            remove(PREFERENCES_PASSWORD).apply();
                }

                app.setSavedPasswordToggle(passwordChecked);

                // The alert list and the fast-update JSON are fetched here on the worker thread,
                // so onPostExecute only parses data already in memory.
                app.setCurrentAlertList(api.getAlertsList(getApplicationContext(), true));

                jsonObject = api.getFSUpdateJson();
                app.setMapType(prefs.getMapType());
                success = true;
            }
            return success;
        }

        private void loginErrorDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

            builder.setMessage(getString(R.string.login_failed));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The finished task leaves cancelableTasks before anything else, so onDestroy will not
            // cancel it later.
            cancelableTasks.remove(this);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                if (jsonObject != null) {
                    try {
                        // Vehicles are read only when "success" is present and true and "data" is
                        // present. The map is keyed by AssetModel id, so a duplicate id keeps the
                        // last vehicle in the map while the list keeps both.
                        if (!jsonObject.isNull("success") &&
                                jsonObject.getBoolean("success")) {
                            if (!jsonObject.isNull("data")) {
                                result = AssetModel.getFastUpdateArray(jsonObject.getJSONArray("data"));
                                vehiclesHashMap = new HashMap<>();
                                for(AssetModel vehicle : result){
                                    vehiclesHashMap.put(vehicle.getId(),vehicle);
                                }
                                // The check reads the checkbox as it is now, not the
                                // passwordChecked value captured when the task started.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!passwordToggle.isChecked()) {
                                            client.setText("");
                                            LoginActivity.this.user.setText("");
                                            password.setText("");
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure normally leaves result null, so the error toast below
                        // runs instead of the hand-off.
                        e.printStackTrace();
                    }
                }

                // Any non-null list, even an empty one, counts as a completed login. Credentials,
                // vehicle data and the map and list update flags are stored on the app, where the
                // next screens read them.
                if (result != null) {
                    Log.d("SETVEHICLEARRAY", "Calling set");
                    app.setCurrentVehiclesData(vehiclesHashMap , result);
                    app.setLoggedIn(true);
                    app.setListUpdatedForMap(true);
                    app.setListUpdatedForVehicles(false);
                    app.setCurrentClientID(user.getClient());
                    app.setCurrentUser(user.getUser());
                    app.setCurrentPassword(user.getPassword());

                    // The password field is cleared even when the save-password box is checked;
                    // the stored copy stays in the app.
                    password.setText("");

                    Intent updateService = new Intent(LoginActivity.this, UpdaterService.class);
                    startService(updateService);

                    // MainActivity is started from the application context, and finish() removes
                    // the login screen from the back stack.
                    Intent tabActivity = new Intent(app, MainActivity.class);
                    startActivity(tabActivity);
                    finish();
                } else {
                    // The fast update failed, was refused or could not be read.
                    Toast.makeText(app, R.string.error_loggin, Toast.LENGTH_LONG).show();
                }
            } else {
                // Null preferences, meaning the login was refused or failed, show the generic
                // failure dialog and keep the entered values in place.
                loginErrorDialog();
            }
        }
    }
}
