/*
 * Lets the user file a problem ticket made of a comment and, when the screen is opened as a system
 * report, up to two photos taken with the camera or picked from the gallery. onCreate reads the
 * "report_type" and "asset" extras and wires both clickable views to onClick. Adding a photo goes
 * from the option dialog, through a permission check or request, to the camera or picker, and back
 * into onActivityResult, which fills one of two screenshot slots and adds a thumbnail row with its
 * own delete handler. mCurrentPhotoUri links createImageFile to onActivityResult and survives
 * recreation through the saved instance state. The create button encodes the stored slots and runs
 * CreateTicketTask, which is kept in cancelableTasks until it finishes or onDestroy cancels it.
 */
package info.obvobex.startrackwebservices;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.util.EncodingTools;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Acts as the click listener for both the add-photo row and the create-ticket button; onClick
 * tells them apart by view id.
 */
public class ReportProblemActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * choose how the photo is loaded.
     */
    private static final int REQUEST_TAKE_PHOTO = 0;
    private static final int REQUEST_SELECT_PICTURE = 1;
    /**
     * Number of screenshot slots; once currentPhotoCount reaches it the add-photo row is hidden,
     * so a third photo cannot be requested.
     */
    private static final int PHOTO_LIMIT = 2;

    /**
     * Codes matched in onRequestPermissionsResult to resume the camera or picker action that was
     * waiting on the permission.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 3;

    private RelativeLayout addPhoto;
    private LinearLayout photosLayout;

    /**
     * Count of photo rows currently shown, kept between 0 and PHOTO_LIMIT; it decides which slot a
     * new photo fills and is decremented by the delete handlers.
     */
    private int currentPhotoCount = 0;

    /**
     * True enables photos and sends the ticket with a null vehicle id; false hides photos and
     * sends the asset's id.
     */
    private boolean isSystemReport;
    /**
     * Tickets still running; onPostExecute removes its own task and onDestroy cancels whatever is
     * left.
     */
    private LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    private StartrackApp app;
    private ProgressDialog progressDialog;
    private AssetModel asset;

    /**
     * Slot 1 is filled first; deleting slot 1 while both are filled moves slot 2 into it, so slot
     * 2 is only ever set while slot 1 is.
     */
    private String mScreenshot1Path;
    private int mScreenshot1Orientation;
    private String mScreenshot2Path;
    private int mScreenshot2Orientation;

    /**
     * Set to the camera target file before launch and read when the result arrives; a picker
     * result overwrites it with the chosen content URI.
     */
    private Uri mCurrentPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);

        app = (StartrackApp) getApplicationContext();
        // The camera app can cause this activity to be destroyed; without restoring the URI, a
        // camera result would arrive with no file to read.
        if (savedInstanceState != null)
            mCurrentPhotoUri = savedInstanceState.getParcelable("photo_uri");

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A missing flag counts as an asset report, which has no photo option.
            isSystemReport = extras.getBoolean("report_type", false);
            asset = extras.getParcelable("asset");

            if (asset != null) {
                String title = getString(R.string.report_for) + ": " + asset.getDescription();
                TextView txtTitle = (TextView) this.findViewById(R.id.txtTitle);
                txtTitle.setText(title);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.report_a_problem);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        photosLayout = (LinearLayout)findViewById(R.id.photosLayout);
        addPhoto = (RelativeLayout) findViewById(R.id.addPhotoLayout);
        // Only system reports may attach photos, so the row gets no listener otherwise.
        if (!isSystemReport)
            addPhoto.setVisibility(View.GONE);
        else
            addPhoto.setOnClickListener(this);

        Button btnCreateTicket = (Button)findViewById(R.id.btnCreateTicket);
        btnCreateTicket.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be open when the activity is recreated.
        outState.putParcelable("photo_uri", mCurrentPhotoUri);
    }

    @Override
    protected void onDestroy() {
        // Cancelling each pending task keeps its onPostExecute from running after the activity is
        // gone, since AsyncTask calls onCancelled instead.
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar Up arrow behaves like the Back button.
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

        if (v.getId() == R.id.addPhotoLayout) {
            // The labels and ids are parallel arrays; the tapped index selects the id, so the
            // switch below depends on the id values and not on item order.
            String[] items = getResources().getStringArray(R.array.photo_options_no_remove);
            final int[] itemsIds = getResources().getIntArray(R.array.photo_options_no_remove_ids);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.photo_options);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int id = itemsIds[which];
                    switch (id) {
                        // The camera writes into the public Pictures directory, so write
                        // permission is needed before takePicture.
                        case 1: {

                            if (StartrackApp.checkPermission(ReportProblemActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                takePicture();
                            } else {

                                ActivityCompat.requestPermissions(ReportProblemActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                            break;
                        }
                        case 2: {
                            if (StartrackApp.checkPermission(ReportProblemActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                selectPicture();
                            } else {
                                // Below Jelly Bean the read permission is not enforced, so the
                                // picker can start without asking.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    ActivityCompat.requestPermissions(ReportProblemActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
                                } else {
                                    selectPicture();
                                }
                            }
                            break;
                        }
                    }
                }
            });

            builder.show();
        }

        else if (v.getId() == R.id.btnCreateTicket) {
            // An indeterminate, non-cancelable dialog that stays up until CreateTicketTask's
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.creating_ticket), true, false);
            progressDialog.show();

            EditText edtComment = (EditText)findViewById(R.id.edtTicketComment);
            String comment = edtComment.getText().toString();
            String screenshot1 = null;
            String screenshot2 = null;

            // Images are reduced and encoded on the UI thread before the task starts; an empty
            // slot is sent as null.
            if (mScreenshot1Path != null)
                screenshot1 = EncodingTools.reduceAndEncodeImage(mScreenshot1Path, mScreenshot1Orientation);
            if (mScreenshot2Path != null)
                screenshot2 = EncodingTools.reduceAndEncodeImage(mScreenshot2Path, mScreenshot2Orientation);

            if (isSystemReport) {
                CreateTicketTask createTicketTask = new CreateTicketTask(null, comment, screenshot1, screenshot2);
                cancelableTasks.add(createTicketTask.execute());
            } else {
                CreateTicketTask createTicketTask = new CreateTicketTask(asset.getId(), comment, screenshot1, screenshot2);
                cancelableTasks.add(createTicketTask.execute());
            }
        }
    }

    private void selectPicture() {
        // Show all options for selecting a picture
        Intent intent = new Intent();
        // Any app that can return an image is offered through a chooser; its result comes back
        // under REQUEST_SELECT_PICTURE.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        String chooseTitle = getResources().getString(R.string.add_photo_title);
        Intent chooseIntent = Intent.createChooser(intent, chooseTitle);
        startActivityForResult(chooseIntent, REQUEST_SELECT_PICTURE);
    }

    private void takePicture() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app installed the call does nothing at all.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(this, R.string.cannot_create_file, Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the full image into this file, which is why
                // onActivityResult reads it through mCurrentPhotoUri instead of the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // A denied or cancelled request (empty results) simply leaves the action undone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            }
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectPicture();
                }
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Saved here so onActivityResult can find the photo once the camera returns.
        mCurrentPhotoUri = Uri.fromFile(image);
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results skip everything and only reach the super call.
        if ((requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_SELECT_PICTURE) && resultCode == RESULT_OK) {
            boolean photoAdded = false;
            String currentPhotoPath = null;
            Bitmap thumbnail = null;
            int currentPhotoOrientation = 0;

            if (requestCode == REQUEST_TAKE_PHOTO) {
                // Tells observers of this URI that the file now has content.
                getContentResolver().notifyChange(mCurrentPhotoUri, null);
                currentPhotoPath = mCurrentPhotoUri.getPath();
                // The rotation in degrees is used both for the thumbnail below and later by
                // reduceAndEncodeImage when the ticket is sent.
                currentPhotoOrientation = EncodingTools.getOrientation(mCurrentPhotoUri);

                try {
                    // The image is decoded scaled down to about the size of a MINI_KIND thumbnail. A
                    // load that throws shows a message and adds no photo.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the dimensions; with them calculateInSampleSize
                    // picks a factor for a 512x384 target, e.g. 4 turns a 4096x3072 photo into a
                    // 1024x768 bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(currentPhotoPath, options);
                    options.inSampleSize = ImageHelper.calculateInSampleSize(options, 512, 384);
                    options.inJustDecodeBounds = false;
                    thumbnail = BitmapFactory.decodeFile(currentPhotoPath, options);

                    // A non-zero angle rotates the bitmap, e.g. 90 degrees turns a 1024x768
                    // thumbnail into 768x1024.
                    if (currentPhotoOrientation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(currentPhotoOrientation);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    }

                    photoAdded = true;
                } catch (Exception e) {
                    String message = getResources().getString(R.string.failed_to_load_photo);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
            else if(requestCode == REQUEST_SELECT_PICTURE) {

                if (data != null) {

                    if (data.getData() != null) {
                        // From here on the field holds the picker's content URI instead of a
                        // camera file.
                        mCurrentPhotoUri = data.getData();
                        // The id finds the MediaStore thumbnail, DATA gives the file path to
                        // encode later, and ORIENTATION gives the rotation.
                        String[] filePathColumn = { MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };

                        Cursor cursor = this.getContentResolver().
                                query(mCurrentPhotoUri, filePathColumn, null, null, null);

                        if (cursor != null){
                            try {
                                // The moveToFirst result is not checked; on an empty cursor the
                                // reads below throw, which the catch turns into the failure toast.
                                cursor.moveToFirst();

                                int idColumnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                                long id = cursor.getLong(idColumnIndex);

                                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[1]);
                                currentPhotoPath = cursor.getString(columnIndex);

                                currentPhotoOrientation = cursor.getInt(cursor.getColumnIndexOrThrow(filePathColumn[2]));

                                // May return null, in which case the row is added with an empty
                                // image.
                                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(this.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);

                                // The null check avoids createBitmap failing when no thumbnail
                                // exists.
                                if (currentPhotoOrientation != 0 && thumbnail != null) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(currentPhotoOrientation);
                                    thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                                }

                                // Without a file path there is nothing to send with the ticket.
                                photoAdded = currentPhotoPath != null;
                            } catch (Exception e) {
                                // A provider without these columns, e.g. a document or cloud one.
                            } finally {
                                cursor.close();
                            }
                            if (!photoAdded)
                                Toast.makeText(this, R.string.failed_to_load_photo, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            if (photoAdded) {
                // Rows are appended in slot order, so the first row's delete handler can treat
                // child 1 as the second photo.
                final View inflatedView = View.inflate(this, R.layout.ticket_photo_item_layout, null);
                photosLayout.addView(inflatedView);

                // With no photo yet the new one goes to slot 1, otherwise to slot 2.
                if (currentPhotoCount == 0) {
                    mScreenshot1Path = currentPhotoPath;
                    mScreenshot1Orientation = currentPhotoOrientation;
                    ((TextView)inflatedView.findViewById(R.id.txtScreenshot)).setText(getString(R.string.screenshot1));
                    inflatedView.findViewById(R.id.imgDeletePhoto).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Example: A in row 0 and B in row 1; deleting A copies B's path,
                            // orientation and drawable into row 0 and removes row 1, leaving B
                            // shown as screenshot 1 with this handler.
                            if (currentPhotoCount > 1) {
                                mScreenshot1Path = mScreenshot2Path;
                                mScreenshot1Orientation = mScreenshot2Orientation;
                                mScreenshot2Path = null;
                                mScreenshot2Orientation = 0;
                                Drawable drawable = ((ImageView)photosLayout.getChildAt(1).findViewById(R.id.imgThumbnail)).getDrawable();
                                ((ImageView)inflatedView.findViewById(R.id.imgThumbnail)).setImageDrawable(drawable);

                                photosLayout.removeViewAt(1);
                            } else {
                                // Only one photo is shown, so its slot is cleared and its row
                                // removed.
                                mScreenshot1Path = null;
                                mScreenshot1Orientation = 0;
                                photosLayout.removeView(inflatedView);
                            }

                            currentPhotoCount--;

                            // After any delete the count is below the limit, so the add-photo row
                            // comes back.
                            if (currentPhotoCount < PHOTO_LIMIT)
                                addPhoto.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    mScreenshot2Path = currentPhotoPath;
                    mScreenshot2Orientation = currentPhotoOrientation;
                    ((TextView)inflatedView.findViewById(R.id.txtScreenshot)).setText(getString(R.string.screenshot2));
                    inflatedView.findViewById(R.id.imgDeletePhoto).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second row is cleared in place; slot 1 stays as it is.
                            mScreenshot2Path = null;
                            mScreenshot2Orientation = 0;
                            photosLayout.removeView(inflatedView);
                            currentPhotoCount--;

                            if (currentPhotoCount < PHOTO_LIMIT)
                                addPhoto.setVisibility(View.VISIBLE);
                        }
                    });
                }
                ((ImageView)inflatedView.findViewById(R.id.imgThumbnail)).setImageBitmap(thumbnail);

                // Counting after the row is set up keeps the slot choice above based on the number
                // of photos before this one.
                currentPhotoCount++;

                if (currentPhotoCount == PHOTO_LIMIT)
                    addPhoto.setVisibility(View.GONE);
            }
        }

        // Every result is forwarded to the superclass, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inner class so it can reach app, progressDialog and cancelableTasks; its inputs come through
     * the constructor and the execute parameters are not used.
     */
    class CreateTicketTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * Null for system reports, otherwise the asset's id.
         */
        private final Long vehicleID;
        private final String comment;
        private final String screenshot1;
        private final String screenshot2;

        public CreateTicketTask(Long vehicleID, String comment, String screenshot1, String screenshot2) {
            this.vehicleID = vehicleID;
            this.comment = comment;
            this.screenshot1 = screenshot1;
            this.screenshot2 = screenshot2;
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // Runs off the UI thread; the Boolean result goes straight to onPostExecute.
            return app.getApi().createTicket(vehicleID, comment, screenshot1, screenshot2);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Removing itself means onDestroy will not try to cancel a finished task.
            cancelableTasks.remove(this);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // A null result is shown as a failure, the same as false.
            if (aBoolean != null && aBoolean)
                Toast.makeText(ReportProblemActivity.this, getString(R.string.ticket_success), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(ReportProblemActivity.this, getString(R.string.error_creating_ticket), Toast.LENGTH_LONG).show();

            super.onPostExecute(aBoolean);
        }
    }
}
