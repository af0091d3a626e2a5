/*
 * Checks the server-choice flow. Two servers are saved in the preferences set, and LoginActivity's
 * change-server button starts ServersActivity for a result. Picking a row returns that server to
 * the login screen, which shows its host and stores the whole entry as the current server. The
 * result is delivered by hand with receiveResult because the two activities are built separately.
 */
package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import info.obvobex.startrackwebservices.app.StartrackApp;

public class ServersActivityTest extends AppTestCase {

    @Test
    public void pickingASavedServerMakesItCurrentOnTheLoginScreen() throws Exception {
        // Each saved entry is a comma-joined name, host and logo address; the same text is later
        // compared with getCurrentServer().toString().
        String local = "Local," + server.host() + ",https://" + server.host() + "/images/logo.gif";
        String other = "Another,localhost:1,https://localhost:1/images/logo.gif";
        // commit writes synchronously, so the login screen built next reads both entries.
        app.getSharedPreferences(StartrackApp.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putStringSet("stsaws_servers", new HashSet<>(Arrays.asList(local, other))).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View change = login.findViewById(R.id.btnChangeServer);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();

        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ServersActivity.class.getName(), request.intent.getComponent().getClassName());
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, request.intent).setup().get();
        ListView list = (ListView) servers.findViewById(R.id.lstServers);
        // populateItems lays out the list's rows so that getChildAt returns a real row.
        shadowOf(list).populateItems();
        // A HashSet keeps no insertion order, so row 0 depends on how the activity orders the
        // entries; this test expects Another there.
        View row = list.getChildAt(0);
        assertEquals("Another", ((TextView) row.findViewById(R.id.txtServerName)).getText().toString());
        row.findViewById(R.id.card_view).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(servers).getResultCode());
        Intent result = shadowOf(servers).getResultIntent();
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The login screen shows the picked host, localhost:1, and the full entry must be both the
        // app's current server and the value stored under stsaws_server.
        assertEquals("localhost:1", ((TextView) login.findViewById(R.id.txtServerName)).getText().toString());
        assertEquals(other, app.getCurrentServer().toString());
        assertEquals(other, app.getSharedPreferencesFile().getString("stsaws_server", null));
    }
}
