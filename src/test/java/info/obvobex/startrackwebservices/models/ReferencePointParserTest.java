/*
 * Checks ReferencePoint parsing of polygon and circle places, how a PlaceModel built from a
 * reference point reports what is loaded, and how the list parser treats partial entries and
 * failed replies.
 */
package info.obvobex.startrackwebservices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class ReferencePointParserTest {

    @Test
    public void polygonVerticesAreLongitudeLatitudePairs() throws Exception {
        // The vertices come from a POLYGON text in which each vertex is written as longitude then
        // latitude.
        ReferencePoint rp = ReferencePoint.getReferencePoint(new JSONObject("{\"id\":13,\"n\":\"North Yard\",\"t\":1,"
                + "\"uaa\":0,\"r\":0,\"v\":\"POLYGON((-58.425 -34.575,-58.415 -34.575,-58.415 -34.585))\"}"));
        assertEquals(3, rp.getVertices().size());
        // "-58.425 -34.575" becomes LatLng(-34.575, -58.425), so the order is swapped into
        // latitude first.
        assertEquals(new LatLng(-34.575, -58.425), rp.getVertices().get(0));
        assertEquals(new LatLng(-34.585, -58.415), rp.getVertices().get(2));
        // With no x or y given, latitude stays 0.
        assertEquals(0, rp.getLatitude(), 0);
        PlaceModel place = new PlaceModel(13, "North Yard");
        // Giving the place its parsed reference point marks both its info and its vertices as
        // loaded.
        place.setParams(rp);
        assertTrue(place.isInfoLoaded());
        assertTrue(place.isVerticesLoaded());

        ReferencePoint circle = ReferencePoint.getReferencePoint(new JSONObject(
                "{\"id\":12,\"n\":\"Main Depot\",\"t\":4,\"x\":-58.3816,\"y\":-34.6037,\"r\":300,\"uaa\":1,\"v\":\"\"}"));
        // An empty v gives no vertices, and the radius 300 is read from r.
        assertTrue(circle.getVertices().isEmpty());
        assertEquals(300, circle.getRadius(), 0);
        // A PlaceModel built from a circle with no vertices does not count its vertices as loaded.
        assertFalse(new PlaceModel(circle).isVerticesLoaded());
    }

    @Test
    public void listKeepsAPartlyParsedEntryAndRefusesAFailedReply() throws Exception {
        // The second entry lacks "uaa", yet it is still kept in the list.
        ArrayList<ReferencePoint> list = ReferencePoint.getReferencePointsList(new JSONObject("{\"success\":true,\"data\":["
                + "{\"id\":14,\"n\":\"Harbor Client\",\"t\":2,\"uaa\":1,\"c\":\"555-0142\"},"
                + "{\"id\":15,\"n\":\"No flag\",\"t\":0,\"c\":\"555-0000\"}]}"));
        assertEquals(2, list.size());
        assertEquals("555-0142", list.get(0).getContact());
        // parsing stops at the missing "uaa": the contact after it is never read
        assertEquals("No flag", list.get(1).getName());
        assertNull(list.get(1).getContact());
        // A reply with success false gives null, not an empty list.
        assertNull(ReferencePoint.getReferencePointsList(new JSONObject("{\"success\":false,\"data\":[]}")));
    }
}
