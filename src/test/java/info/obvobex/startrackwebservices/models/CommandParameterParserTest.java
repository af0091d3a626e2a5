/*
 * Checks CommandParameter.getCommandParameters: the reply needs success true, each entry needs a
 * non-blank name, and each kept parameter builds a URL-encoded "&name=value" query part.
 */
package info.obvobex.startrackwebservices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class CommandParameterParserTest {

    @Test
    public void parametersNeedSuccessAndANameEach() throws Exception {
        // Of five entries, the one without a name, the one named "  " and the bare string "x" are
        // dropped, which leaves two.
        ArrayList<CommandParameter> params = CommandParameter.getCommandParameters(new JSONObject(
                "{\"success\":true,\"data\":[{\"name\":\"speed\",\"descr\":\"Max speed\",\"type\":\"int\","
                        + "\"value\":\"80\"},{\"descr\":\"no name\"},{\"name\":\"  \"},\"x\",{\"name\":\"a b&c\"}]}"));
        assertEquals(2, params.size());
        assertEquals("speed", params.get(0).getName());
        assertEquals("Max speed", params.get(0).getDescription());
        assertEquals("int", params.get(0).getType());
        assertEquals("&speed=80", params.get(0).getQueryParameter());
        assertNull(params.get(1).getValue());
        // "a b&c" is encoded as "a+b%26c", and a missing value leaves nothing after "=".
        assertEquals("&a+b%26c=", params.get(1).getQueryParameter());

        // Success without data gives an empty list, while success false, a missing success flag or
        // a null object all give null.
        assertTrue(CommandParameter.getCommandParameters(new JSONObject("{\"success\":true}")).isEmpty());
        assertNull(CommandParameter.getCommandParameters(new JSONObject("{\"success\":false,\"data\":[]}")));
        assertNull(CommandParameter.getCommandParameters(new JSONObject("{\"data\":[]}")));
        assertNull(CommandParameter.getCommandParameters(null));
    }
}
