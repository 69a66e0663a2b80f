/*
 * Checks the key-value text parser and the duration text on fixed inputs.
 */
package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {
    @Test
    public void keyValuesWithBlocksAndTimeSpans() {
        // Comments are skipped and keys and values trimmed, a [[[ ]]] block is joined without line
        // breaks, only the first = splits, and a line without = goes under UnknownKey + 1.
        HashMap<String, String> kv = StringUtil.parseKeyValues(
                "# comment\n a = 1 \nbody=[[[\nline1\nline2\n]]]\nb=x=y\nstray\n");
        assertEquals(4, kv.size());
        assertEquals("1", kv.get("a"));
        assertEquals("line1line2", kv.get("body"));
        assertEquals("x=y", kv.get("b"));
        assertEquals("stray", kv.get(StringUtil.UnknownKey + 1));

        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms; units that are zero are left out, and a count of
        // 1 is singular.
        assertEquals("1 hour 2 minutes 3 seconds 4 milliseconds", StringUtil.timeToString(3723004L));
        assertEquals("2 hours 1 millisecond", StringUtil.timeToString(7200001L));
    }
}
