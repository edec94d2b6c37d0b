package osai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class MiniJsonTest {

    @Test
    public void parsesNestedValuesEscapesAndNumbersAndLeavesOutNull() {
        Hashtable h = (Hashtable) MiniJson.parse(
                " {\"a\": {\"b\": [1, -2.5e1, \"x\", true, null, {}]}, \"n\": null,"
                + " \"s\": \"q\\\"\\\\\\/\\n\\t\\u00e9\\ud83d\\ude00\"} ");
        Vector b = MiniJson.arr(MiniJson.obj(h, "a", "a"), "b", "b");
        assertEquals(5, b.size());
        assertEquals(Long.valueOf(1), b.elementAt(0));
        assertEquals(Double.valueOf(-25), b.elementAt(1));
        assertEquals(Boolean.TRUE, b.elementAt(3));
        assertTrue(b.elementAt(4) instanceof Hashtable);
        assertFalse(h.containsKey("n"));
        assertEquals("q\"\\/\n\t\u00e9\ud83d\ude00", h.get("s"));

        for (String bad : new String[] {"{", "[1,]", "{\"a\" 1}", "tru", "{} x", "\"open"}) {
            try {
                MiniJson.parse(bad);
                fail("parsed " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void escapedTextReadsBackUnchanged() {
        String text = "say \"hi\" \\ back\nslash\r\t\u0001 é";
        String escaped = MiniJson.escape(text);
        assertFalse(escaped.contains("\n"));
        assertEquals(text, MiniJson.parse("\"" + escaped + "\""));
    }

    @Test
    public void lookupsTakeTheShortKeyThenTheLongKeyThenTheDefault() {
        Hashtable h = (Hashtable) MiniJson.parse("{\"ttl\":\"short\",\"title\":\"long\",\"model_name\":\"M\","
                + "\"i\":7,\"cpm\":2.5,\"bal\":\"1.50\",\"dl\":3.9,\"upa\":true,\"u\":{},\"m\":[]}");
        assertEquals("short", MiniJson.str(h, "ttl", "title", "d"));
        assertEquals("M", MiniJson.str(h, "mdn", "model_name", "d"));
        assertEquals("d", MiniJson.str(h, "x", "y", "d"));
        assertEquals("d", MiniJson.str(h, "u", "user", "d"));
        assertEquals("d", MiniJson.str(null, "ttl", "title", "d"));
        assertEquals("7", MiniJson.str(h, "i", "id", ""));
        assertEquals("2.5", MiniJson.decStr(h, "cpm", "cost_per_message", "0"));
        assertEquals("1.50", MiniJson.decStr(h, "bal", "balance", "0"));
        assertEquals(7, MiniJson.num(h, "i", "id", 0));
        assertEquals(3, MiniJson.num(h, "dl", "daily_limit", 0));
        assertEquals(-1, MiniJson.num(h, "ttl", "title", -1));
        assertTrue(MiniJson.bool(h, "upa", "update_available", false));
        assertTrue(MiniJson.bool(h, "ttl", "title", true));
        assertEquals(new Hashtable(), MiniJson.obj(h, "u", "user"));
        assertNull(MiniJson.obj(h, "m", "messages"));
        assertEquals(new Vector(), MiniJson.arr(h, "m", "messages"));
        assertNull(MiniJson.arr(h, "u", "user"));
    }
}
