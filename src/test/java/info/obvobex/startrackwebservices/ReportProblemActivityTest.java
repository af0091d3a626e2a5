package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReportProblemActivityTest extends AppTestCase {

    /** Opens the screen as the settings tab does (a system report). */
    private ReportProblemActivity openSystemReport() throws Exception {
        logIn();
        Intent intent = new Intent(app, ReportProblemActivity.class).putExtra("report_type", true);
        return Robolectric.buildActivity(ReportProblemActivity.class, intent).setup().get();
    }

    @Test
    public void commentWithAGalleryPhotoIsSentAsATicket() throws Exception {
        ReportProblemActivity report = openSystemReport();
        report.findViewById(R.id.addPhotoLayout).performClick();
        GalleryPick.pickFromGallery(report);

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
