/*
 * Checks StartrackApp.getServer on saved server text: a Server's toString reads back as an equal
 * Server, a two-part name,url text gets its logo address built from the host, and null gives null.
 */
package info.obvobex.startrackwebservices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.http.Api;

public class ServerSavedFormTest {

    @Test
    public void savedFormReadsBackInThreeAndTwoPartForms() {
        Server server = new Server("Local", "localhost:8443", "https://localhost:8443/images/logo.png");
        assertEquals(server, StartrackApp.getServer(server.toString()));

        Server twoPart = StartrackApp.getServer("Old,fleet.example:444");
        assertEquals("Old", twoPart.name);
        assertEquals("fleet.example:444", twoPart.url);
        // Protocol, then host and port, then the logo path.
        assertEquals(Api.HTTP_PROTOCOL + "fleet.example:444" + Api.LOGO, twoPart.urlImage);
        assertNull(StartrackApp.getServer(null));
    }
}
