package info.obvobex.startrackwebservices.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera or gallery choice of a screen that changes a picture: the photo options dialog, the
 * storage permission requests and the reading of the chosen photo. The screen hands its
 * onRequestPermissionsResult and onActivityResult calls on to this.
 */
public class PhotoPicker {

    public static final int REQUEST_TAKE_PHOTO = 0;
    public static final int REQUEST_SELECT_PICTURE = 1;

    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 3;

    /**
     * The photo read from a camera or gallery result. The path is null when the photo could not be
     * read. The orientation is in degrees and the id is the gallery row's media id, -1 for the
     * camera or when the gallery gave none.
     */
    public static class Photo {
        public Uri uri;
        public String path;
        public int orientation;
        public long id = -1;
    }

    private final Activity activity;

    /**
     * Set by createImageFile before the camera starts. The camera result is read back from this
     * uri rather than from the returned intent.
     */
    private Uri mCurrentPhotoUri;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
    }

    public void showPhotoOptions() {
        String[] items = activity.getResources().getStringArray(R.array.photo_options_no_remove);
        final int[] itemsIds = activity.getResources().getIntArray(R.array.photo_options_no_remove_ids);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.photo_options);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // itemsIds maps a dialog position to an action: 1 opens the camera, 2 opens the
                // picker.
                int id = itemsIds[which];
                switch (id) {
                    case 1: {
                        if (StartrackApp.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            takePicture();
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                        break;
                    }
                    case 2: {
                        if (StartrackApp.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            selectPicture();
                        } else {
                            // READ_EXTERNAL_STORAGE exists only from API 16. Below that the picker
                            // opens without a request.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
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

    private void selectPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        String chooseTitle = activity.getResources().getString(R.string.add_photo_title);
        Intent chooseIntent = Intent.createChooser(intent, chooseTitle);
        activity.startActivityForResult(chooseIntent, REQUEST_SELECT_PICTURE);
    }

    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles the capture intent, startActivityForResult would throw, so
        // nothing happens in that case.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(activity, R.string.cannot_create_file, Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {
                // The camera writes the full-size image to this file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Kept so that getPhoto can locate the file after the camera returns.
        mCurrentPhotoUri = Uri.fromFile(image);
        return image;
    }

    /**
     * Opens the camera or the picker once its storage permission has been granted.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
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

    /**
     * Reads the photo of a successful camera or gallery result. Returns null for any other result.
     */
    public Photo getPhoto(int requestCode, int resultCode, Intent data) {
        if ((requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_SELECT_PICTURE) || resultCode != Activity.RESULT_OK) {
            return null;
        }
        Photo photo = new Photo();
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (mCurrentPhotoUri != null) {
                activity.getContentResolver().notifyChange(mCurrentPhotoUri, null);
                photo.path = mCurrentPhotoUri.getPath();
                photo.orientation = EncodingTools.getOrientation(mCurrentPhotoUri);
            }
        } else if (data != null && data.getData() != null) {
            mCurrentPhotoUri = data.getData();
            // The id selects the stored thumbnail, DATA gives the file path that is encoded and
            // ORIENTATION gives the rotation in degrees.
            String[] filePathColumn = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = activity.getContentResolver().query(mCurrentPhotoUri, filePathColumn, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    photo.path = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[1]));
                    photo.orientation = cursor.getInt(cursor.getColumnIndexOrThrow(filePathColumn[2]));
                    int idColumn = cursor.getColumnIndex(filePathColumn[0]);
                    if (idColumn != -1) {
                        photo.id = cursor.getLong(idColumn);
                    }
                }
                cursor.close();
            }
        }
        photo.uri = mCurrentPhotoUri;
        return photo;
    }
}
