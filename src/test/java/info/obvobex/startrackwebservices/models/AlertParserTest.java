/*
 * Checks how Alert.getAlertList reads the server's alert reply, and how Alert and TripInformation
 * survive a Parcel round trip. The parse helper passes the Robolectric application as the context.
 * The parcel helper writes an object and rewinds, so that CREATOR reads it back from the start.
 */
package info.obvobex.startrackwebservices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertParserTest {

    private static ArrayList<Alert> parse(String json, boolean ignoreMd5) throws Exception {
        return Alert.getAlertList(RuntimeEnvironment.getApplication(), new JSONObject(json), ignoreMd5);
    }

    @Test
    public void listSkipsBadEntriesAndKeepsFieldsOfPartialOnes() throws Exception {
        // The bare string entry is dropped. The second object keeps only the fields it has.
        ArrayList<Alert> alerts = parse("{\"success\":true,\"data\":["
                + "{\"id\":1,\"vid\":101,\"rid\":7,\"eid\":55,\"m\":\"Speeding\",\"tid\":3,\"pid\":4,\"cd\":1500000000,\"cb\":-1},"
                + "\"not an alert\","
                + "{\"id\":2,\"cb\":9,\"m\":null}]}", true);
        assertEquals(2, alerts.size());
        Alert a = alerts.get(0);
        assertEquals(101, a.getVehicleId());
        assertEquals(7, a.getType());
        // The cd value is in seconds: 1500000000 × 1000 gives 1500000000000 ms.
        assertEquals(1500000000000L, a.getDateEpoc().getTime());
        // A cb of -1 means not claimed, while 9 in the second entry means claimed.
        assertFalse(a.isClimedBy());
        Alert b = alerts.get(1);
        assertTrue(b.isClimedBy());
        assertNull(b.getMessage());
        // Without cd, the date is null.
        assertNull(b.getDateEpoc());
    }

    @Test
    public void failureOrAnUnchangedMd5SumGivesNull() throws Exception {
        // A reply with success false gives null.
        assertNull(parse("{\"success\":false,\"error\":\"not logged in\"}", true));
        assertEquals(1, parse("{\"success\":true,\"md5sum\":\"abc\",\"data\":[{\"id\":1}]}", false).size());
        assertNull(parse("{\"success\":true,\"md5sum\":\"abc\",\"data\":[{\"id\":1}]}", false));
        // With ignoreMd5 true, the same sum gives the list again.
        assertEquals(1, parse("{\"success\":true,\"md5sum\":\"abc\",\"data\":[{\"id\":1}]}", true).size());
    }

    @Test
    public void parcelKeepsAlertTypeAndMissingDateAndTripDriverFuelAndAlertPoint() throws Exception {
        // Both the type taken from rid and a missing date survive the parcel.
        Alert alert = Alert.CREATOR.createFromParcel(parcel(parse("{\"success\":true,\"data\":[{\"id\":2,\"rid\":7}]}", true).get(0)));
        assertEquals(7, alert.getType());
        assertNull(alert.getDateEpoc());
        TripInformation sent = TripInformation.getTripsList(new JSONObject(
                "{\"success\":true,\"data\":[{\"id\":9,\"did\":7,\"fc\":12.5}]}")).get(0);
        // An alert point id set after parsing is written to the parcel as well and comes back as
        // the Long 44.
        sent.setAlertPointId(44);
        TripInformation trip = (TripInformation) TripInformation.CREATOR.createFromParcel(parcel(sent));
        assertEquals(7, trip.getDriverId());
        assertEquals(12.5, trip.getFuelConsumption(), 0);
        assertEquals(Long.valueOf(44), trip.getAlertPointId());
    }

    private static Parcel parcel(Parcelable sent) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        return parcel;
    }
}
