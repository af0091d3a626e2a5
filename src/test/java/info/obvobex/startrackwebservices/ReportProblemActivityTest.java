package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportProblemActivityTest extends AppTestCase {

    /** The gallery's media store: one picture, id 5, stored at {@link #path}. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION});
            c.addRow(new Object[]{5L, path, 0});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the screen as the settings tab does (a system report). */
    private ReportProblemActivity openSystemReport() throws Exception {
        logIn();
        Intent intent = new Intent(app, ReportProblemActivity.class).putExtra("report_type", true);
        return Robolectric.buildActivity(ReportProblemActivity.class, intent).setup().get();
    }

    @Test
    public void commentWithAGalleryPhotoIsSentAsATicket() throws Exception {
        File picture = File.createTempFile("shot", ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picture.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ReportProblemActivity report = openSystemReport();
        report.findViewById(R.id.addPhotoLayout).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));

        LinearLayout photos = (LinearLayout) report.findViewById(R.id.photosLayout);
        assertEquals(1, photos.getChildCount());
        assertEquals(report.getString(R.string.screenshot1),
                ((TextView) photos.getChildAt(0).findViewById(R.id.txtScreenshot)).getText().toString());

        type(report, R.id.edtTicketComment, "Map froze on the alerts tab");
        report.findViewById(R.id.btnCreateTicket).performClick();
        waitFor(() -> server.tickets().length() == 1);
        waitFor(() -> report.getString(R.string.ticket_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject ticket = server.tickets().getJSONObject(0);
        assertEquals("Map froze on the alerts tab", ticket.getString("comment"));
        assertEquals(-1, ticket.getLong("vid"));
        JSONArray shots = ticket.getJSONArray("screenshotBytes");
        assertEquals(1, shots.length());
        assertTrue(shots.getInt(0) > 0);
    }

    @Test
    public void failedSendShowsTheErrorInsteadOfCrashing() throws Exception {
        ReportProblemActivity report = openSystemReport();
        type(report, R.id.edtTicketComment, "Nothing loads");
        server.stop();
        report.findViewById(R.id.btnCreateTicket).performClick();
        waitFor(() -> report.getString(R.string.error_creating_ticket).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!report.isFinishing());
    }
}
