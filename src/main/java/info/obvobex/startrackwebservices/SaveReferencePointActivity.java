/*
 * An activity that shows a circular or polygonal reference point passed in by the caller on a map
 * and sends it to the server. The user names it, picks a type that sets its colors, and can attach
 * contact text taken from the device contacts. Intent extras set shapeType, and that value chooses
 * the drawing method, the model built on save and the API call used. Map setup runs in two steps:
 * onMapReady stores the map and moves the camera, then onMapLoaded draws the shape. Save tasks are
 * tracked so onDestroy can cancel pending ones, and only a successful save replaces the
 * RESULT_CANCELED result with RESULT_OK.
 */
package info.obvobex.startrackwebservices;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.ReferencePoint;

import java.util.ArrayList;
import java.util.LinkedList;

public class SaveReferencePointActivity extends AppCompatActivity implements
        GoogleMap.OnMapLoadedCallback, View.OnClickListener, OnMapReadyCallback {

    private static final int PADDING = 20; // offset from edges of the map in pixels
    private static final int PICK_CONTACT_REQUEST = 0;  // The request code

    private ImageButton btnAddContact;
    private Button btnSaveRefPoint;

    private EditText edtName;
    private EditText edtContact;
    private Spinner spinRefPointType;
    private Switch switchUseAsAddress;

    /**
     * Camera bounds for a polygon. It is read only when shapeType is 0, and onMapLoaded fits the
     * camera to it.
     */
    private LatLngBounds bounds;
    /**
     * Circle center and the coordinate sent to the server. It comes from the required
     * "location_extra" extra.
     */
    private LatLng location;
    /**
     * Separate LatLng built from location in onCreate, used only to center the camera in
     * onMapReady.
     */
    private LatLng position;
    private float zoom;
    /**
     * Circle radius, passed as-is to CircleOptions.radius and cast to int again on save. The
     * default from the extras is 20.
     */
    private int radius;
    private int shapeType;  // 1: circle, 0: polygon
    /**
     * Polygon vertices from "points_extra". They are drawn as the outline and sent to the server;
     * they stay null for circles.
     */
    private ArrayList<LatLng> points;

    private GoogleMap mMap;
    private Circle mCircle;
    private Polygon mPolygon;

    /**
     * Both arrays are indexed by the spinner position, so each needs at least as many entries as
     * the spinner has items.
     */
    private int[] rpFillColors;
    private int[] rpStrokeColors;

    /**
     * Each save click adds a task here, and a task removes itself in onPostExecute. Whatever is
     * left when the activity is destroyed gets cancelled.
     */
    LinkedList<AsyncTask<ReferencePoint, Void, Boolean>> cancelableTasks = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_reference_point);
        // Set up front so that leaving by back or up without saving reports a cancel. Only a
        // successful save overrides it.
        setResult(RESULT_CANCELED);

        // Retrieve the colors for the reference point shapes.
        rpStrokeColors = getResources().getIntArray(R.array.rp_stroke_colors);
        rpFillColors = getResources().getIntArray(R.array.rp_fill_colors);

        // Setup ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Retrieve data from caller.
        if (getIntent().getExtras() != null) {
            location = (LatLng) getIntent().getExtras().get("location_extra");
            // Read as a byte and widened to int. It defaults to 1, a circle.
            shapeType = getIntent().getExtras().getByte("rptype_extra", (byte) 1);
            zoom = getIntent().getExtras().getFloat("zoom_extra", 16);

            // This line requires "location_extra" whenever extras are present, because location is
            // dereferenced here.
            position = new LatLng(location.latitude, location.longitude);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapView2);
            // The map arrives asynchronously in onMapReady, after onCreate has finished setting up
            // the views the drawing code reads.
            mapFragment.getMapAsync(this);

            // A shapeType other than 0 or 1 leaves radius, bounds and points unset, and the
            // drawing branches then draw nothing.
            if (shapeType == 1) {
                radius = getIntent().getExtras().getInt("radius_extra", 20);
            } else if (shapeType == 0) {
                bounds = getIntent().getExtras().getParcelable("bounds_extra");
                //noinspection unchecked
                points = (ArrayList<LatLng>) getIntent().getExtras().getSerializable("points_extra");
            }
        }

        // Setup views.
        edtName = findViewById(R.id.edtRefPointName);
        edtContact = findViewById(R.id.edtRefPointContact);
        spinRefPointType = findViewById(R.id.spinRefPointType);
        switchUseAsAddress = findViewById(R.id.switchUseAsAddress);
        btnAddContact = findViewById(R.id.btnAddContact);
        btnSaveRefPoint = findViewById(R.id.btnSaveRefPoint);

        btnAddContact.setOnClickListener(this);
        btnSaveRefPoint.setOnClickListener(this);
        // Redraws the shape so its fill and stroke follow the newly selected type. Before the map
        // is ready there is nothing to redraw: onMapLoaded draws the shape in the selected type.
        spinRefPointType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mMap == null) return;
                if (shapeType == 1) drawCircle();
                else if (shapeType == 0) drawPolygon();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first type so that later code always has a valid index into
                // the color arrays.
                spinRefPointType.setSelection(0, true);
            }
        });
    }

    /**
     * Removes any previous circle before adding one, so changing the type swaps the colors instead
     * of stacking circles. For example, spinner position 2 uses rpFillColors[2] and
     * rpStrokeColors[2].
     */
    private void drawCircle() {
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        CircleOptions circle = new CircleOptions();
        int type = spinRefPointType.getSelectedItemPosition();
        circle.center(location)
                .radius(radius)
                .fillColor(rpFillColors[type])
                .strokeColor(rpStrokeColors[type])
                .strokeWidth(3);
        mCircle = mMap.addCircle(circle);
    }

    /**
     * Same replace-then-add approach as drawCircle. onMapLoaded checks that points is non-null
     * before its first call.
     */
    private void drawPolygon() {
        if (mPolygon != null) {
            mPolygon.remove();
            mPolygon = null;
        }
        PolygonOptions polygon = new PolygonOptions();
        polygon.addAll(points);
        int type = spinRefPointType.getSelectedItemPosition();
        polygon.fillColor(rpFillColors[type]);
        polygon.strokeColor(rpStrokeColors[type]);
        polygon.strokeWidth(3);
        mPolygon = mMap.addPolygon(polygon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow takes the same path as the back key, so the activity closes with
        // whatever result is currently set.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapLoaded() {
        // Runs once the map has rendered. For a polygon it animates to bounds with 20 px padding,
        // overriding the center and zoom set in onMapReady. A circle keeps that initial camera.
        if (shapeType == 1) {
            drawCircle();
        } else if (shapeType == 0) {
            if (bounds != null) mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
            if (points != null) drawPolygon();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels save tasks still queued or running, interrupting them if needed, so their
        // results don't reach this destroyed activity's views.
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnAddContact.getId()) {

            pickContact();

        } else if (v.getId() == btnSaveRefPoint.getId()) {

            // A name that is empty or only whitespace puts an error on the field and skips the
            // save.
            if (edtName.getText().toString().trim().isEmpty())
                edtName.setError(getResources().getString(R.string.enter_name_error));
            else {

                String name = edtName.getText().toString().trim();
                String contact = edtContact.getText().toString().trim();
                int refPointType = spinRefPointType.getSelectedItemPosition();
                boolean useAsAddress = switchUseAsAddress.isChecked();

                ReferencePoint refPoint = null;

                // A circle keeps its radius. A polygon is stored with radius 0.0 and gets the
                // vertex list instead.
                if (shapeType == 1) {

                    refPoint = new ReferencePoint(location, name, refPointType, radius);
                    refPoint.setContact(contact);
                    refPoint.setUseAsAddress(useAsAddress);

                } else if (shapeType == 0) {

                    refPoint = new ReferencePoint(location, name, refPointType, 0.0);
                    refPoint.setContact(contact);
                    refPoint.setUseAsAddress(useAsAddress);
                    refPoint.setVertices(points);

                }

                // execute returns the task itself, which is stored so onDestroy can cancel it.
                cancelableTasks.add(new StoreReferencePointTask().execute(refPoint));
            }
        }
    }

    /**
     * The picked contact comes back through onActivityResult with PICK_CONTACT_REQUEST.
     */
    private void pickContact() {
        // Create an intent to "pick" a contact.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        // Start an activity for the intent
        startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check whether the result is ok.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Joins the parts as "name: phones - emails", adding each separator only when
                // parts on both sides are non-empty. For example, an empty name, phones "111, 222"
                // and no emails gives "111, 222".
                ContactInfo contact = getContactInfo(data);
                String result = "";
                if (!contact.getName().isEmpty()) {
                    result += contact.getName();
                    if (!contact.getPhones().isEmpty() || !contact.getEmails().isEmpty())
                        result += ": ";
                }
                if (!contact.getPhones().isEmpty()) {
                    result += contact.getPhones();
                    if (!contact.getEmails().isEmpty())
                        result += " - ";
                }
                if(!contact.getEmails().isEmpty())
                    result += contact.getEmails();

                edtContact.setText(result);
            }
        }

        // Called for every result, so request codes not handled here still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries the picked contact URI, then for each row looks up that contact's phones and emails
     * by _ID, joining each list with ", ". Each row overwrites name, while the phone and email
     * strings keep accumulating.
     */
    public ContactInfo getContactInfo(Intent intent) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(intent.getData(), null, null, null, null);
        String name = "";
        String phoneNumbers = "";
        String emails = "";

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as a string and parsed. The phone table is queried only
                // when the value is above zero.
                if (Integer.parseInt(cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                    " = ?", new String[]{contactId}, null);

                    if (phones != null) {
                        while (phones.moveToNext()) {
                            phoneNumbers += phones.getString(phones.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER)) + ", ";

                        }
                        // Drops the trailing ", " left by the loop, so "111, 222, " becomes "111,
                        // 222". When nothing was found, the string stays empty.
                        if (!phoneNumbers.isEmpty())
                            phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 2);
                        phones.close();
                    }

                }

                // Emails are looked up without a check like the phone flag above, so an empty
                // cursor simply adds nothing.
                Cursor emailCur = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);

                if (emailCur != null) {
                    while (emailCur.moveToNext()) {
                        emails += emailCur.getString(emailCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.DATA)) + ", ";
                    }
                    if (!emails.isEmpty())
                        emails = emails.substring(0, emails.length() - 2);
                    emailCur.close();
                }

            }
            cursor.close();
        }
        // Returns empty strings for any part not found, including when the first query returns
        // null.
        return new ContactInfo(name, phoneNumbers, emails);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map here is what lets the spinner listener start redrawing. moveCamera jumps
        // at once, before the onMapLoaded callback is registered.
        mMap = googleMap;
        UiSettings settings = mMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        mMap.setOnMapLoadedCallback(this);
    }

    /**
     * Shows a progress dialog the user can't dismiss, calls the API on a background thread, then
     * updates the UI on the main thread.
     */
    private class StoreReferencePointTask extends AsyncTask<ReferencePoint, Void, Boolean> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(SaveReferencePointActivity.this, "",
                    SaveReferencePointActivity.this.getString(R.string.savingReferencePoint), true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(ReferencePoint ... params) {
            // The API client is reached through the application object, so that object must be a
            // StartrackApp.
            StartrackApp app = (StartrackApp) getApplicationContext();
            ReferencePoint refPoint = params[0];

            String name = refPoint.getName();
            String contact = refPoint.getContact();
            int type = refPoint.getType();
            boolean useAsAddress = refPoint.isUseAsAddress();
            double radius = refPoint.getRadius();
            double latitude = refPoint.getLatitude();
            double longitude = refPoint.getLongitude();

            ReferencePoint refPointResponse = null;

            // The branch and the polygon vertices come from the outer shapeType and points fields,
            // not from refPoint. The radius is cast to int, which sends 0 for polygons.
            if (shapeType == 1) {
                refPointResponse = app.getApi().storeCircularReferencePoint(name, contact,
                        useAsAddress, type, (int) radius, longitude, latitude);
            } else if (shapeType == 0) {
                refPointResponse = app.getApi().storePolygonalReferencePoint(name, contact,
                        useAsAddress, type, (int) radius, points);
            }

            // A save counts as successful only when the API returns a non-null reference point.
            return refPointResponse != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            // On success the form is reset, a toast is shown, and the activity finishes with
            // RESULT_OK. On failure the activity stays open so the user can retry.
            if (result) {

                edtName.setText("");
                edtContact.setText("");
                spinRefPointType.setSelection(0);
                switchUseAsAddress.setSelected(true);

                Toast.makeText(SaveReferencePointActivity.this.getApplicationContext(),
                        SaveReferencePointActivity.this.getResources().getString(R.string.referencePointSaved), Toast.LENGTH_SHORT).show();

                SaveReferencePointActivity.this.setResult(RESULT_OK);
                SaveReferencePointActivity.this.finish();

            } else {

                Toast.makeText(SaveReferencePointActivity.this,
                        SaveReferencePointActivity.this.getResources().getString(R.string.referencePointNotSaved), Toast.LENGTH_SHORT).show();

            }

            // Removes the finished task so onDestroy does not try to cancel it.
            cancelableTasks.remove(this);
            super.onPostExecute(result);
        }
    }

    /**
     * Holds the display name and the comma-joined phone and email strings that getContactInfo
     * builds for one picked contact.
     */
    private class ContactInfo {

        String phones;
        String name;
        String emails;

        private ContactInfo(String name, String phones, String emails) {
            this.phones = phones;
            this.name = name;
            this.emails = emails;
        }

        public String getName() {
            return name;
        }

        public String getEmails() {
            return emails;
        }

        public String getPhones() {
            return phones;
        }
    }
}
