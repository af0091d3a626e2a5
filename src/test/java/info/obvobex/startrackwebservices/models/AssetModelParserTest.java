/*
 * Checks AssetModel.getFastUpdateArray: entries without a numeric id are dropped, fields are
 * mapped from their short keys, and missing or unusable values fall back to defaults.
 */
package info.obvobex.startrackwebservices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;

public class AssetModelParserTest {

    @Test
    public void fastUpdateSkipsEntriesWithoutIdAndKeepsDefaults() throws Exception {
        // Of five entries, the one with no id, the string id "abc" and the bare 5 are dropped,
        // which leaves 101 and 102.
        ArrayList<AssetModel> assets = AssetModel.getFastUpdateArray(new JSONArray(
                "[{\"id\":101,\"vd\":\"Truck 12\",\"y\":19.4,\"x\":-99.1,\"h\":90,\"s\":\"42.5\",\"r\":3,"
                        + "\"d\":1700000000,\"p\":\"Depot\",\"sd\":60,\"t\":1,\"rpid\":7,\"rpt\":2,\"did\":9,"
                        + "\"statId\":4,\"b\":80},"
                        + "{\"vd\":\"no id\"}, {\"id\":\"abc\"}, 5,"
                        + "{\"id\":102,\"s\":\"fast\",\"r\":null}]"));
        assertEquals(2, assets.size());
        AssetModel full = assets.get(0);
        assertEquals(101, full.getId());
        assertEquals("Truck 12", full.getDescription());
        assertEquals(19.4, full.getLatitude(), 0);
        // Speed and date stay strings: the epoch 1700000000 is kept as "1700000000" and is not
        // converted.
        assertEquals("42.5", full.getSpeed());
        assertEquals("1700000000", full.getDate());
        assertEquals(7, full.getRefPointId());
        assertEquals(9, full.getDriverID());
        assertEquals(80, full.getBatteryPercentage());

        AssetModel bare = assets.get(1);
        assertEquals(102, bare.getId());
        // A non-numeric speed "fast" becomes "0". A null reason and a missing driver or battery
        // become -1, and a missing description stays null.
        assertEquals("0", bare.getSpeed());
        assertEquals(-1, bare.getReason());
        assertEquals(-1, bare.getDriverID());
        assertEquals(-1, bare.getBatteryPercentage());
        assertNull(bare.getDescription());
        // A null array gives an empty list, not null.
        assertTrue(AssetModel.getFastUpdateArray(null).isEmpty());
    }
}
