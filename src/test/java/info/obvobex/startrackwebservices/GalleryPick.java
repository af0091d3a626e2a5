package info.obvobex.startrackwebservices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * The user's gallery for the picture screens: a JPEG file on disk, a media provider row (_id, _data, orientation)
 * pointing at it, and the pick ("Choose from gallery" in the photo options dialog, then the picker's answer).
 */
final class GalleryPick {

    private static final String AUTHORITY = "test.gallery";

    private GalleryPick() {
    }

    /** With the photo options dialog showing, chooses the gallery and answers the picker with a new image file. */
    static void pickFromGallery(Activity activity) throws Exception {
        File file = File.createTempFile("pick", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", file);
        Gallery.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + AUTHORITY + "/images/1")));
    }

    /** The media provider's answer: one row for image 1. */
    public static class Gallery extends QueryOnlyProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? path
                        : projection[i].equals(MediaStore.Images.Media._ID) ? 1L : 0;
            }
            cursor.addRow(row);
            return cursor;
        }
    }
}
