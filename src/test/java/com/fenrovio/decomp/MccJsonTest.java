/*
 * The limits and syntax rules of MccJson that metadata checks rest on.
 */
package com.fenrovio.decomp;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MccJsonTest {
    @Test
    public void readsValues() throws IOException {
        Object value = MccJson.parse(" {\"a\": [true, null, -0.5e3, \"\\u00e9\\n\\/\"], \"b\": {}} ");
        List<?> a = (List<?>) MccJson.member(value, "a");
        assertEquals(List.of(true, "-0.5e3", "é\n/"), List.of(a.get(0), ((MccJson.Number) a.get(2)).text, a.get(3)));
        assertNull(a.get(1));
        assertEquals(Map.of(), MccJson.member(value, "b"));
        assertEquals("", MccJson.string(MccJson.member(value, "b")));
    }

    @Test
    public void refusesBrokenOrOversizedText() throws IOException {
        assertThrows(IOException.class, () -> MccJson.parse("[".repeat(18) + "]".repeat(18)));
        MccJson.parse("[".repeat(17) + "]".repeat(17));
        for (String bad : List.of("[" + "0,".repeat(32_768) + "0]",
                "\"" + "a".repeat(262_144) + "\"", "{} x", "{\"k\": 1, \"k\": 2}", "01", "1.",
                "\"\\x\"", "\"\\u00g0\"", "\"\\u0000\"", "\"a\tb\"", "\"open", "{\"k\" 1}", "")) {
            assertThrows(bad.length() > 40 ? bad.substring(0, 40) : bad, IOException.class, () -> MccJson.parse(bad));
        }
    }
}
