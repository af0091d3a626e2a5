/*
 * Shows one driver taken from the launching intent and lets the user edit the driver's name,
 * phone, license, expiration and picture, or assign or remove the driver's asset through the
 * server API. onClick routes each button to a dialog or to one of three AsyncTasks. Each task
 * shows a progress dialog and calls the API on a background thread, logging in again and retrying
 * once after a failure. Back on the UI thread it updates the shared driver object and the app's
 * asset list. Running tasks sit in cancelableTasks so onDestroy can cancel them. The edit-form
 * state is reset by startEditing and stopEditing and read by saveDriver.
 */
package info.obvobex.startrackwebservices;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.adapters.AssetChoiceAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.http.Api;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.UpdateDriverResponse;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.util.EncodingTools;
import info.obvobex.startrackwebservices.util.PhotoPicker;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Driver profile, started by DriversFragment for a result with the extra "driver". It shows the
 * driver, edits the driver's fields and picture, assigns or removes the driver's asset and opens
 * the driver's trips. An asset change is returned in the extra "driver_result": RESULT_OK when the
 * asset was removed, RESULT_FIRST_USER (1) when an asset was assigned.
 */
public class DriverActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Application object that supplies the API, the login request, the updater service and the
     * shared asset list the tasks change.
     */
    private StartrackApp app;
    /**
     * Copy parceled from the intent. The tasks change it in place after a successful call, and
     * showDriver always renders from it.
     */
    private AssetDriver driver;
    /**
     * Holds each task from execute until its onPostExecute removes it. The raw AsyncTask type lets
     * the three task kinds share one list.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();

    private ImageView imgDriverPicture;
    private TextView txtDriverName;
    private TextView txtDriverPhone;
    private TextView txtDriverLicense;
    private TextView txtDriverLicenseExpiration;
    private TextView txtDriverAsset;
    /**
     * Kept as a field because showDriver shows or hides it depending on whether the driver has an
     * asset.
     */
    private View btnRemoveAsset;
    /**
     * Only one of these two layouts is visible at a time; startEditing and stopEditing swap them.
     */
    private View driverInfoLayout;
    private View editDriverLayout;
    private EditText edtDriverFirstName;
    private EditText edtDriverLastName;
    private EditText edtDriverPhone;
    private EditText edtDriverLicense;
    private TextView txtEditLicenseExpiration;

    /**
     * Expiration chosen in the edit form. Null leaves the expiration out of the update.
     */
    private Date editExpiration;

    /**
     * Picture chosen in the edit form. A null path means the picture is not changed. The
     * orientation is in degrees.
     */
    private String newPicturePath;
    private int newPictureOrientation;

    /**
     * Built with this activity, which forwards its permission and activity results to the picker.
     */
    private PhotoPicker photoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver);

        // The cast fails with a ClassCastException unless the application object is a
        // StartrackApp.
        app = (StartrackApp) getApplicationContext();
        photoPicker = new PhotoPicker(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // This parcelable is the only source of the driver's data; nothing in this class
            // reloads the driver from the server.
            driver = extras.getParcelable("driver");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.driver_activity_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // A transparent icon leaves the bar showing only the title and the up arrow.
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        }

        imgDriverPicture = (ImageView) findViewById(R.id.imgDriverPicture);
        txtDriverName = (TextView) findViewById(R.id.txtDriverName);
        txtDriverPhone = (TextView) findViewById(R.id.txtDriverPhone);
        txtDriverLicense = (TextView) findViewById(R.id.txtDriverLicense);
        txtDriverLicenseExpiration = (TextView) findViewById(R.id.txtDriverLicenseExpiration);
        txtDriverAsset = (TextView) findViewById(R.id.txtDriverAsset);
        btnRemoveAsset = findViewById(R.id.btnRemoveAsset);
        driverInfoLayout = findViewById(R.id.driverInfoLayout);
        editDriverLayout = findViewById(R.id.editDriverLayout);
        edtDriverFirstName = (EditText) findViewById(R.id.edtDriverFirstName);
        edtDriverLastName = (EditText) findViewById(R.id.edtDriverLastName);
        edtDriverPhone = (EditText) findViewById(R.id.edtDriverPhone);
        edtDriverLicense = (EditText) findViewById(R.id.edtDriverLicense);
        txtEditLicenseExpiration = (TextView) findViewById(R.id.txtEditLicenseExpiration);

        // These seven buttons and the expiration text all use onClick, which tells them apart by
        // view id.
        findViewById(R.id.btnAssignAsset).setOnClickListener(this);
        btnRemoveAsset.setOnClickListener(this);
        findViewById(R.id.btnDriverTrips).setOnClickListener(this);
        findViewById(R.id.btnEditDriver).setOnClickListener(this);
        findViewById(R.id.btnChangeDriverPicture).setOnClickListener(this);
        findViewById(R.id.btnCancelEditDriver).setOnClickListener(this);
        findViewById(R.id.btnSaveDriver).setOnClickListener(this);
        txtEditLicenseExpiration.setOnClickListener(this);

        // Runs last because it needs every view looked up above.
        showDriver();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the tasks from delivering onPostExecute to an activity that has
        // been destroyed.
        while (!cancelableTasks.isEmpty()) {
            // remove() takes tasks from the head. A cancelled task never gets onPostExecute, so it
            // would never remove itself; this loop empties the list instead.
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like the back key, so a result set by setDriverAsset is
                // delivered the same way.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnAssignAsset) {
            showAssignAssetDialog();
        } else if (id == R.id.btnRemoveAsset) {
            showRemoveAssetDialog();
        } else if (id == R.id.btnDriverTrips) {
            // Opens the trip list for this driver, passing the driver, the name as title and
            // DRIVER_ENTITY as the entity kind.
            Intent intent = new Intent(this, TripListActivity.class);
            intent.putExtra("driver", driver);
            intent.putExtra("title", driver.getName());
            intent.putExtra("entity", StartrackApp.TRIPS_ENTITIES.DRIVER_ENTITY);
            startActivity(intent);
        } else if (id == R.id.btnEditDriver) {
            startEditing();
        } else if (id == R.id.btnCancelEditDriver) {
            stopEditing();
        } else if (id == R.id.txtEditLicenseExpiration) {
            showExpirationPicker();
        } else if (id == R.id.btnChangeDriverPicture) {
            photoPicker.showPhotoOptions();
        } else if (id == R.id.btnSaveDriver) {
            saveDriver();
        }
    }

    /**
     * Fills the views from the driver.
     */
    private void showDriver() {
        // Called from onCreate, stopEditing and setDriverAsset, so the screen is always rebuilt
        // from the driver object.
        txtDriverName.setText(driver.getName());
        txtDriverPhone.setText(driver.getPhone());
        txtDriverLicense.setText(driver.getLicense());
        // A driver without an expiration date shows empty text.
        if (driver.getExpirationDate() != null) {
            txtDriverLicenseExpiration.setText(
                    DateTool.prettyDayMonthYear(driver.getExpirationDate().getTime(), this));
        } else {
            txtDriverLicenseExpiration.setText("");
        }
        // -1 means the driver has no asset.
        if (driver.getAssetID() != -1) {
            txtDriverAsset.setText(driver.getAssetDescription());
            btnRemoveAsset.setVisibility(View.VISIBLE);
        } else {
            txtDriverAsset.setText(R.string.available);
            btnRemoveAsset.setVisibility(View.GONE);
        }
        // Also restores the stored picture over a preview that was chosen but not saved.
        loadPicture();
    }

    /**
     * Loads the driver's picture, with a round drawable of the initials as placeholder, or alone
     * when the driver has no picture.
     */
    private void loadPicture() {
        // A null name becomes "", so the color generator and getInitials always get a string; an
        // empty name gives a placeholder with no letters.
        String name = driver.getName() != null ? driver.getName() : "";
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // The color is derived from the name, so the same name always gets the same color.
        int color = generator.getColor(name);
        // The layout gives the picture a fixed size, so these are pixel sizes.
        int width = imgDriverPicture.getLayoutParams().width;
        int height = imgDriverPicture.getLayoutParams().height;
        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .bold()
                .fontSize(30)
                .endConfig()
                .buildRound(getInitials(name), color);
        // A null image id means the driver has no picture on the server.
        if (driver.getImageID() != null) {
            // The picture URL is the API format string filled with the image id.
            String url = String.format(Api.URL_DRIVER_PICTURE, driver.getImageID());
            Picasso.with(this).load(url)
                    .placeholder(drawable)
                    .into(imgDriverPicture);
        } else {
            // Stops an earlier Picasso load into this view, which could otherwise replace the
            // initials drawable when it finishes.
            Picasso.with(this).cancelRequest(imgDriverPicture);
            imgDriverPicture.setImageDrawable(drawable);
        }
    }

    /**
     * Same initials as the drivers list: "Doe, John" gives "DJ", "John Doe" gives "JD" and "John"
     * gives "J". Empty parts are skipped.
     */
    private String getInitials(String fullName) {
        String result = "";
        // Null or blank names return "".
        if (fullName != null && !fullName.trim().isEmpty()) {
            // With a comma the parts are "last, first". Example: "Doe, John" splits into "Doe" and
            // " John", which are trimmed in the loop.
            String[] splited = fullName.trim().split(",");
            if (splited.length == 1) {
                // Only a name without a comma is split on runs of whitespace, so "John  Doe" gives
                // "John" and "Doe".
                splited = splited[0].trim().split("\\s+");
            }
            // Stops at two letters, so "Mary Ann Lee" gives "MA".
            for (int i = 0; i < splited.length && result.length() < 2; i++) {
                String part = splited[i].trim();
                if (!part.isEmpty()) {
                    result = result + part.substring(0, 1).toUpperCase();
                }
            }
        }
        return result;
    }

    private void startEditing() {
        // The form starts from the stored values; a null first or last name shows as an empty
        // field.
        edtDriverFirstName.setText(driver.getFirstName());
        edtDriverLastName.setText(driver.getLastName());
        edtDriverPhone.setText(driver.getPhone());
        edtDriverLicense.setText(driver.getLicense());
        // The driver's own Date object is shared here. The picker always assigns a new Date and
        // never changes it in place, so the driver's date stays as stored until a save succeeds.
        editExpiration = driver.getExpirationDate();
        showEditExpiration();
        // Drops any picture left over from an earlier edit, so only a picture chosen in this
        // session is saved.
        newPicturePath = null;
        newPictureOrientation = 0;
        driverInfoLayout.setVisibility(View.GONE);
        editDriverLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the edit form and shows the driver as stored, which also drops a picture chosen but
     * not saved.
     */
    private void stopEditing() {
        // The stored picture is restored by showDriver below through loadPicture.
        newPicturePath = null;
        newPictureOrientation = 0;
        editDriverLayout.setVisibility(View.GONE);
        driverInfoLayout.setVisibility(View.VISIBLE);
        showDriver();
    }

    private void showEditExpiration() {
        if (editExpiration != null) {
            txtEditLicenseExpiration.setText(DateTool.prettyDayMonthYear(editExpiration.getTime(), this));
        } else {
            txtEditLicenseExpiration.setText("");
        }
    }

    private void showExpirationPicker() {
        // The picker opens on the current expiration, or on today when there is none.
        Calendar calendar = Calendar.getInstance();
        if (editExpiration != null) {
            calendar.setTime(editExpiration);
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar chosen = Calendar.getInstance();
                // clear() zeroes the time fields, so the stored expiration is midnight local time
                // on the chosen day. monthOfYear is zero-based, as Calendar.set expects.
                chosen.clear();
                chosen.set(year, monthOfYear, dayOfMonth);
                editExpiration = chosen.getTime();
                showEditExpiration();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void saveDriver() {
        // Both name parts are trimmed, so a name made only of spaces counts as empty.
        String firstName = edtDriverFirstName.getText().toString().trim();
        String lastName = edtDriverLastName.getText().toString().trim();
        // The drivers list sorts and filters on the name, so a driver needs one name part.
        if (firstName.isEmpty() && lastName.isEmpty()) {
            Toast.makeText(this, R.string.driver_activity_name_required, Toast.LENGTH_LONG).show();
            return;
        }
        String phone = edtDriverPhone.getText().toString().trim();
        String license = edtDriverLicense.getText().toString().trim();
        // The expiration is sent in epoch seconds, as the drivers list delivers it.
        String expiration = editExpiration != null ? String.valueOf(editExpiration.getTime() / 1000) : null;
        // The expiration is passed in two forms: the string goes into the request, and the Date is
        // stored on the driver after a successful save.
        UpdateDriverTask task = new UpdateDriverTask(firstName, lastName, phone, license, expiration,
                editExpiration, newPicturePath, newPictureOrientation);
        // execute returns the task itself, so the list holds the same object that onPostExecute
        // later removes.
        cancelableTasks.add(task.execute());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result goes to the picker together with its request code.
        photoPicker.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null photo leaves the form and the picture unchanged.
        PhotoPicker.Photo photo = photoPicker.getPhoto(requestCode, resultCode, data);
        if (photo != null) {
            Bitmap thumbnail = null;
            // A camera photo is loaded full-size from its uri. A gallery photo uses the stored
            // MINI_KIND thumbnail for its media id, and an id of -1 gives no thumbnail.
            if (requestCode == PhotoPicker.REQUEST_TAKE_PHOTO) {
                try {
                    thumbnail = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photo.uri);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.failed_to_load_photo, Toast.LENGTH_SHORT).show();
                }
            } else if (photo.id != -1) {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(this.getContentResolver(), photo.id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            // The choice is kept only when there is both a file path to upload later and a bitmap
            // to preview; otherwise it is dropped without changing the form.
            if (photo.path != null && thumbnail != null) {
                if (photo.orientation != 0) {
                    Matrix matrix = new Matrix();
                    // Rotates the preview by the photo's orientation in degrees, e.g. 90, so it
                    // appears upright; createBitmap with filtering returns a new rotated bitmap.
                    matrix.postRotate(photo.orientation);
                    thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                }
                newPicturePath = photo.path;
                // The orientation is kept so saveDriver can pass it on when the picture is encoded
                // for upload.
                newPictureOrientation = photo.orientation;
                // A pending load of the stored picture must not replace the preview.
                Picasso.with(this).cancelRequest(imgDriverPicture);
                imgDriverPicture.setImageBitmap(thumbnail);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the driver's new asset (-1 and null when removed), refreshes the drivers list and the
     * assets and returns the driver's id and asset to DriversFragment. RESULT_OK means the asset
     * was removed and RESULT_FIRST_USER (1) that an asset was assigned; the last change wins.
     */
    private void setDriverAsset(long assetID, String assetDescription, int resultCode) {
        // The shared driver object is changed in place before showDriver renders it.
        driver.setAssetID(assetID);
        driver.setAssetDescription(assetDescription);
        // The result carries only the id and the asset fields, not the whole driver.
        AssetDriver resultDriver = new AssetDriver();
        resultDriver.setId(driver.getId());
        resultDriver.setAssetID(driver.getAssetID());
        resultDriver.setAssetDescription(driver.getAssetDescription());
        Intent data = new Intent();
        data.putExtra("driver_result", resultDriver);
        setResult(resultCode, data);
        showDriver();
        // Both updater refreshes are requested, so the drivers list and the asset data are
        // reloaded.
        app.getUpdaterService().requestDriversUpdate();
        app.getUpdaterService().requestFastUpdate();
    }

    private ProgressDialog showProgress(int messageId) {
        // The dialog cannot be dismissed by the user; only onPostExecute closes it.
        ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(messageId), true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    private void dismissProgress(ProgressDialog progressDialog) {
        // Skips the dismiss when the dialog is missing or already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showAssignAssetDialog() {
        // The assets are copied into an array so a click position indexes exactly the items handed
        // to the dialog's adapter.
        AssetModel[] items = new AssetModel[app.getFastUpdateItemModelsArray().size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = app.getFastUpdateItemModelsArray().get(i);
        }
        // Declared final so the item click listener can dismiss it.
        final Dialog vehiclesDialog = new Dialog(this);
        // The asset list dialog has no title and uses fullscreen window flags.
        vehiclesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        vehiclesDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The content view is passed only for layout parameters; with attach set to false, the
        // view is handed to the dialog by setContentView below.
        View view = inflater.inflate(R.layout.assets_dialog_layout,
                (ViewGroup) findViewById(android.R.id.content), false);
        ListView list = (ListView) view.findViewById(R.id.lstSelectAsset);
        list.setAdapter(new AssetChoiceAdapter(this, items));
        final AssetModel[] finalItems = items;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                // The position indexes the same array that feeds the adapter.
                final AssetModel assetModel = finalItems[position];
                // An asset held by another driver needs confirmation, because assigning it takes
                // it from that driver.
                if (assetModel.getDriverID() != -1 && assetModel.getDriverID() != driver.getId()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(DriverActivity.this);
                    alertDialog.setMessage(String.format(Locale.getDefault(),
                            getString(R.string.sure_to_change_driver), assetModel.getDescription()));
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            vehiclesDialog.dismiss();
                            // The task starts only after both dialogs are closed.
                            cancelableTasks.add(new ChangeAssetTask().execute(assetModel));
                        }
                    });
                    alertDialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    vehiclesDialog.dismiss();
                    cancelableTasks.add(new ChangeAssetTask().execute(assetModel));
                }
            }
        });

        vehiclesDialog.setContentView(view);
        vehiclesDialog.show();
    }

    private void showRemoveAssetDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The confirmation names the asset by its description.
        alertDialog.setMessage(String.format(Locale.getDefault(),
                getString(R.string.driver_activity_sure_to_remove_asset), driver.getAssetDescription()));
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The asset id is read when OK is tapped and passed to the task.
                cancelableTasks.add(new RemoveAssetTask().execute(driver.getAssetID()));
            }
        });
        alertDialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Sets the driver's fields and, when a path is given, the picture. On success the driver is
     * updated on screen and the drivers list is refreshed.
     */
    class UpdateDriverTask extends AsyncTask<Void, Void, UpdateDriverResponse> {

        /**
         * The values are captured when the task is built, so edits made to the form while it runs
         * do not change what is sent or stored.
         */
        private ProgressDialog progressDialog;
        private final String firstName;
        private final String lastName;
        private final String phone;
        private final String license;
        private final String expiration;
        private final Date expirationDate;
        private final String picturePath;
        private final int pictureOrientation;

        public UpdateDriverTask(String firstName, String lastName, String phone, String license,
                                String expiration, Date expirationDate, String picturePath,
                                int pictureOrientation) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.phone = phone;
            this.license = license;
            this.expiration = expiration;
            this.expirationDate = expirationDate;
            this.picturePath = picturePath;
            this.pictureOrientation = pictureOrientation;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            progressDialog = showProgress(R.string.driver_activity_saving);
            super.onPreExecute();
        }

        @Override
        protected UpdateDriverResponse doInBackground(Void... params) {
            // Stays null when no new picture was chosen.
            String picture = null;
            if (picturePath != null) {
                // The chosen file is encoded here on the background thread, using the saved
                // orientation.
                picture = EncodingTools.reduceAndEncodeImage(picturePath, pictureOrientation);
            }
            // A failed update is treated as an expired session: log in again and retry once.
            UpdateDriverResponse response = app.getApi().updateDriver(driver.getId(), firstName,
                    lastName, phone, license, expiration, picture);
            if (!response.getResult()) {
                app.sendLoginRequest();
                response = app.getApi().updateDriver(driver.getId(), firstName, lastName, phone,
                        license, expiration, picture);
            }
            return response;
        }

        @Override
        protected void onPostExecute(UpdateDriverResponse result) {
            cancelableTasks.remove(this);
            dismissProgress(progressDialog);
            if (result != null && result.getResult()) {
                // An empty name part is stored as null.
                driver.setFirstName(firstName.isEmpty() ? null : firstName);
                driver.setLastName(lastName.isEmpty() ? null : lastName);
                // The name is built as the drivers list builds it: "last, first".
                String name = lastName;
                if (!lastName.isEmpty() && !firstName.isEmpty()) {
                    name += ", " + firstName;
                } else if (lastName.isEmpty()) {
                    name = firstName;
                }
                driver.setName(name);
                driver.setPhone(phone);
                driver.setLicense(license);
                // Stores the Date chosen in the form, which may be null.
                driver.setExpirationDate(expirationDate);
                String imageID = result.getImageID();
                // The cached id is updated only when a new picture was sent and the server
                // returned an id for it.
                if (picturePath != null && imageID != null) {
                    // The picture id comes in the drivers list form, whose last two characters
                    // are dropped, e.g. "7_2" gives picture_7.jpg.
                    if (imageID.length() >= 2) {
                        imageID = imageID.substring(0, imageID.length() - 2);
                    }
                    driver.setImageID(imageID);
                    // The file name can stay the same, so the cached copy of the old picture is
                    // dropped.
                    Picasso.with(DriverActivity.this).invalidate(String.format(Api.URL_DRIVER_PICTURE, imageID));
                }
                // stopEditing resets the form and re-renders from the updated driver, so
                // loadPicture fetches the new picture.
                stopEditing();
                // Refreshes the drivers list so it shows the saved fields.
                app.getUpdaterService().requestDriversUpdate();
            } else {
                Toast.makeText(DriverActivity.this, R.string.driver_activity_could_not_save, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Assigns the asset to this driver and returns result code 1 to DriversFragment.
     */
    class ChangeAssetTask extends AsyncTask<AssetModel, Void, Boolean> {

        private ProgressDialog progressDialog;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the value visible on
         * the UI thread.
         */
        private AssetModel asset;

        @Override
        protected void onPreExecute() {
            progressDialog = showProgress(R.string.assigning_to_asset);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(AssetModel... assets) {
            // Only the first argument is used.
            asset = assets[0];
            // A false result is treated as an expired session: log in again and retry once.
            boolean result = app.getApi().setDriver(asset.getId(), driver.getId());
            if (!result) {
                app.sendLoginRequest();
                result = app.getApi().setDriver(asset.getId(), driver.getId());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            cancelableTasks.remove(this);
            dismissProgress(progressDialog);
            if (result != null && result) {
                // The driver's previous asset loses its driver and the new one gets this driver.
                for (AssetModel model : app.getFastUpdateItemModelsArray()) {
                    if (model.getId() == asset.getId()) {
                        model.setDriverID(driver.getId());
                    } else if (model.getId() == driver.getAssetID()) {
                        model.setDriverID(-1);
                    }
                }
                // Assignment reports RESULT_FIRST_USER to the caller.
                setDriverAsset(asset.getId(), asset.getDescription(), RESULT_FIRST_USER);
            } else {
                Toast.makeText(DriverActivity.this, R.string.could_not_assign_asset, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Removes the driver from the given asset and returns RESULT_OK to DriversFragment.
     */
    class RemoveAssetTask extends AsyncTask<Long, Void, Boolean> {

        private ProgressDialog progressDialog;
        /**
         * Set in doInBackground from the id passed by showRemoveAssetDialog and read in
         * onPostExecute.
         */
        private long assetID;

        @Override
        protected void onPreExecute() {
            progressDialog = showProgress(R.string.driver_activity_removing_asset);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Long... assetIDs) {
            assetID = assetIDs[0];
            // A false result is treated as an expired session: log in again and retry once.
            boolean result = app.getApi().resetDriver(assetID);
            if (!result) {
                app.sendLoginRequest();
                result = app.getApi().resetDriver(assetID);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            cancelableTasks.remove(this);
            dismissProgress(progressDialog);
            if (result != null && result) {
                // Stops at the first asset whose id matches.
                for (AssetModel model : app.getFastUpdateItemModelsArray()) {
                    if (model.getId() == assetID) {
                        model.setDriverID(-1);
                        break;
                    }
                }
                // -1 and null mark the driver as having no asset, and RESULT_OK reports the
                // removal.
                setDriverAsset(-1, null, RESULT_OK);
            } else {
                Toast.makeText(DriverActivity.this, R.string.driver_activity_could_not_remove_asset, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }
}
