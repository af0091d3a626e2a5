/*
 * Checks the AssetDriver parsers and the picture-id rule that AssetDriver shares with AssetStatus.
 * Entries whose id is not a whole number are dropped. Names are built as "last, first" or split
 * from a combined "n" field.
 */
package info.obvobex.startrackwebservices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DriverParserTest {

    @Test
    public void listDropsNonNumericIdsAndBuildsLastFirstNames() throws Exception {
        // The entry with id "x" is dropped, which leaves drivers 7 and 8.
        LinkedList<AssetDriver> drivers = AssetDriver.getDriversList(new JSONArray(
                "[{\"i\":7,\"fn\":\"John\",\"ln\":\"Doe\",\"p\":\"7_2\",\"vi\":101,\"vd\":\"Truck 12\"},"
                        + "{\"i\":\"x\",\"fn\":\"Bad\"},"
                        + "{\"i\":8,\"fn\":\"Jane\",\"vi\":-1}]"));
        assertEquals(2, drivers.size());
        // Both name parts give "Doe, John"; only a first name gives just "Jane".
        assertEquals("Doe, John", drivers.get(0).getName());
        // The picture value "7_2" gives the image id "7".
        assertEquals("7", drivers.get(0).getImageID());
        assertEquals(101, drivers.get(0).getAssetID());
        assertEquals("Jane", drivers.get(1).getName());
        // An asset id of -1 is kept as it is.
        assertEquals(-1, drivers.get(1).getAssetID());
    }

    @Test
    public void combinedNameSplitsAtFirstComma() throws Exception {
        // The combined name is split at the first comma into last name "Doe" and first name
        // "John", with the space after the comma dropped.
        AssetDriver driver = AssetDriver.getDriver(new JSONObject("{\"i\":7,\"n\":\"Doe, John\"}"), false);
        assertEquals("Doe", driver.getLastName());
        assertEquals("John", driver.getFirstName());
        // The id "7.0" is not a whole number, so no driver is returned.
        assertNull(AssetDriver.getDriver(new JSONObject("{\"i\":\"7.0\"}"), false));
    }

    @Test
    public void pictureIdsShorterThanTwoCharactersLeaveNoPicture() throws Exception {
        LinkedList<AssetDriver> drivers = AssetDriver.getDriversList(new JSONArray(
                "[{\"i\":7,\"fn\":\"John\",\"p\":\"\"},{\"i\":8,\"fn\":\"Jane\",\"p\":\"2\"}]"));
        assertEquals(2, drivers.size());
        // The picture values "" and "2" are both shorter than two characters and leave no image
        // id.
        assertNull(drivers.get(1).getImageID());
        // AssetStatus applies the same rule: the picture value "2" gives a null image id.
        AssetStatus status = AssetStatus.getStatus(new JSONObject("{\"stat\":\"On duty\",\"p\":\"2\"}"), 101);
        assertEquals("On duty", status.getStatusName());
        assertNull(status.getImageID());
    }
}
