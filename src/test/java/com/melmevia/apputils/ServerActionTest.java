/*
 * Feeds JSON strings to ServerAction.parse and checks what the parsed action exposes: the type,
 * the target, and parameters read back as strings. A missing parameter falls back to the given
 * default, or to the empty string in the one-argument form. A "param" member that is not an object
 * counts as no parameters. parse returns null when the type or the target is missing, or when the
 * text is not JSON.
 */
package com.melmevia.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ServerAction.parse, which reads the actions of notifications, banners, the float notice and web pages. */
public class ServerActionTest {

    @Test
    public void typeTargetAndParamsAsStrings() {
        ServerAction sa = ServerAction.parse("{\"type\":\"go_app\",\"target\":\"ActivityLuckyBuy\",\"param\":{\"page\":2,\"title\":\"Home\"}}");
        assertEquals("go_app", sa.getActionType());
        assertEquals("ActivityLuckyBuy", sa.getActionTarget());
        assertTrue(sa.hasParams());
        // The JSON number 2 comes back as the string "2", so callers parse numbers themselves.
        assertEquals("2", sa.getActionParam("page", "0"));
        assertEquals("Home", sa.getActionParam("title"));
        assertEquals("", sa.getActionParam("url"));
    }

    @Test
    public void paramsAreOptional() {
        for (String json : new String[]{"{\"type\":\"go_store\",\"target\":\"com.example\"}",
                "{\"type\":\"go_store\",\"target\":\"com.example\",\"param\":\"x\"}"}) {
            ServerAction sa = ServerAction.parse(json);
            assertEquals("com.example", sa.getActionTarget());
            assertFalse(sa.hasParams());
            // With no parameters, keys() gives null rather than an empty set, so callers must
            // check hasParams first.
            assertNull(sa.keys());
            assertEquals("0", sa.getActionParam("page", "0"));
        }
    }

    @Test
    public void noActionWithoutTypeOrTargetOrFromBadJson() {
        assertNull(ServerAction.parse("{\"type\":\"go_app\"}"));
        assertNull(ServerAction.parse("{\"target\":\"ActivitySearch\"}"));
        assertNull(ServerAction.parse("go_app ActivitySearch"));
    }
}
