/*
 * Exercises ReportProblemActivity opened as a system report. It covers attaching photos from the
 * gallery and the camera, rejecting picks that have no readable file, and sending the comment and
 * photo bytes to the test server as a ticket. The two nested providers are registered with
 * Robolectric under the media authority and a test documents authority, so the activity's lookups
 * of captured or picked images get answers. choosePhotoOption opens the photo options dialog and
 * returns the request the activity started, which tests answer with receiveResult or
 * callOnActivityResult. The failure paths check for an error toast while the screen stays open.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportProblemActivityTest extends AppTestCase {

    /** Opens the screen as the settings tab does (a system report). */
    private ReportProblemActivity openSystemReport() throws Exception {
        logIn();
        // A report_type of true selects the system report; setup takes the activity through
        // create, start and resume so its views exist.
        Intent intent = new Intent(app, ReportProblemActivity.class).putExtra("report_type", true);
        return Robolectric.buildActivity(ReportProblemActivity.class, intent).setup().get();
    }

    @Test
    public void commentWithAGalleryPhotoIsSentAsATicket() throws Exception {
        ReportProblemActivity report = openSystemReport();
        report.findViewById(R.id.addPhotoLayout).performClick();
        // The gallery helper completes the pick started by the click above; one photo row labelled
        // with the first screenshot string is expected.
        GalleryPick.pickFromGallery(report);

        LinearLayout photos = (LinearLayout) report.findViewById(R.id.photosLayout);
        assertEquals(1, photos.getChildCount());
        assertEquals(report.getString(R.string.screenshot1),
                ((TextView) photos.getChildAt(0).findViewById(R.id.txtScreenshot)).getText().toString());

        type(report, R.id.edtTicketComment, "Map froze on the alerts tab");
        report.findViewById(R.id.btnCreateTicket).performClick();
        // The test waits twice, first for the ticket to reach the server and then for the success
        // toast, because the send completes after the click returns.
        waitFor(() -> server.tickets().length() == 1);
        waitFor(() -> report.getString(R.string.ticket_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject ticket = server.tickets().getJSONObject(0);
        assertEquals("Map froze on the alerts tab", ticket.getString("comment"));
        // A system report carries no asset, and its ticket's vid is -1.
        assertEquals(-1, ticket.getLong("vid"));
        JSONArray shots = ticket.getJSONArray("screenshotBytes");
        assertEquals(1, shots.length());
        // The single screenshotBytes entry must be greater than 0, which shows that a non-empty
        // photo was attached.
        assertTrue(shots.getInt(0) > 0);
    }

    /** Chooses item {@code which} of the photo options dialog (0 camera, 1 gallery) and returns the app's request. */
    private static ShadowActivity.IntentForResult choosePhotoOption(Activity activity, int which) {
        activity.findViewById(R.id.addPhotoLayout).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, a position and an id; the adapter builds the row, and
        // the chosen index is passed as both the position and the id.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        // Robolectric returns null here if the chosen option started nothing.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void cameraPhotoTakenWhileTheScreenIsRecreatedIsAddedScaledDown() throws Exception {
        logIn();
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent resolves,
        // and write permission lets the activity create its output file in the public pictures
        // directory.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(app, ReportProblemActivity.class).putExtra("report_type", true);
        ActivityController<ReportProblemActivity> controller =
                Robolectric.buildActivity(ReportProblemActivity.class, intent).setup();

        ShadowActivity.IntentForResult request = choosePhotoOption(controller.get(), 0);
        // The activity must already have created exactly one file in pictures, or listFiles()[0]
        // fails; the test fills it with a 4000 by 3000 JPEG, as a camera would.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpeg", pictures.listFiles()[0]);
        // Recreating the activity before the result arrives means the output file's location has
        // to survive into the new instance, which controller.get() now returns.
        controller.recreate();
        // The result intent is empty, so the activity must use the file it chose before the
        // capture, not data carried in the result.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());

        LinearLayout photos = (LinearLayout) controller.get().findViewById(R.id.photosLayout);
        assertEquals(1, photos.getChildCount());
        ImageView thumbnail = (ImageView) photos.getChildAt(0).findViewById(R.id.imgThumbnail);
        // The 4000-pixel-wide photo is shown as a 1000-pixel-wide bitmap, a quarter of its width.
        assertEquals(1000, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickWithNoFileToSendShowsTheLoadErrorAndAddsNoPhoto() throws Exception {
        ReportProblemActivity report = openSystemReport();
        // Documents answers both URIs below under test.documents, and read permission lets the
        // activity query them.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both picks must fail. The document row has only its id and display-name columns, and the
        // cloud row holds a null in the second requested column.
        for (String picked : new String[]{"content://test.documents/document/1", "content://test.documents/cloud/1"}) {
            // The toast is reset so the check sees only this pick's toast and not one left over
            // from the previous pass.
            ShadowToast.reset();
            // Option 1 is the gallery; the request it started is answered with the picked URI.
            shadowOf(report).receiveResult(choosePhotoOption(report, 1).intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse(picked)));
            assertEquals(report.getString(R.string.failed_to_load_photo), ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((LinearLayout) report.findViewById(R.id.photosLayout)).getChildCount());
        }
    }

    /** The device's media provider, which the camera request asks to scan its output file. */
    public static class Media extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Queries get no cursor; only call returns data.
            return null;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is asked for, call returns a bundle holding a media content URI
            // under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    /** A document provider (its own columns only) and a cloud one (media columns, but no file on the device). */
    public static class Documents extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().startsWith("/cloud/")) {
                // The caller's projection becomes the columns, so the three values fill the first
                // three requested columns; addRow throws if the projection does not have exactly
                // three.
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{1L, null, 0});
                return cursor;
            }
            // Any other path gets this fixed two-column row, whatever projection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"document_id", "_display_name"});
            cursor.addRow(new Object[]{"image:1", "photo.jpg"});
            return cursor;
        }
    }

    @Test
    public void failedSendShowsTheErrorInsteadOfCrashing() throws Exception {
        ReportProblemActivity report = openSystemReport();
        type(report, R.id.edtTicketComment, "Nothing loads");
        // With the server stopped, sending fails; the error toast must appear, and the activity
        // must not be finishing.
        server.stop();
        report.findViewById(R.id.btnCreateTicket).performClick();
        waitFor(() -> report.getString(R.string.error_creating_ticket).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!report.isFinishing());
    }
}
