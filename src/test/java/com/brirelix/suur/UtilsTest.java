/*
 * Checks the string, URL, date and clock helpers against fixed inputs and their expected outputs.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirelix.suur.utils.Clock;
import com.brirelix.suur.utils.DateUtil;
import com.brirelix.suur.utils.StringUtil;
import com.brirelix.suur.utils.UrlUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void nullTheWordNullZeroAndEmptyCountAsEmpty() throws Exception {
        assertEquals("", StringUtil.getString(null));
        assertEquals("", StringUtil.getString("null"));
        assertEquals("x", StringUtil.getString("x"));
        JSONObject json = new JSONObject("{'nul': null, 'word': 'null', 'blank': '', 'list': [], 'map': {}, 'zero': 0,"
                + " 'negative': -2, 'big': 5000000000, 'no': false, 'text': 't', 'one': [1], 'count': 3}");
        // Missing keys, JSON null, the word "null", empty strings, empty arrays and objects, zero
        // and negative numbers all count as empty.
        for (String key : new String[] {"missing", "nul", "word", "blank", "list", "map", "zero", "negative"}) {
            assertTrue(key, StringUtil.isNullOrEmpty(json, key));
        }
        // 5000000000 is beyond int range and still counts as non-empty, as do false, a non-empty
        // string and array, and a positive count.
        for (String key : new String[] {"big", "no", "text", "one", "count"}) {
            assertFalse(key, StringUtil.isNullOrEmpty(json, key));
        }
    }

    @Test
    public void parametersAreEncodedAsUtf8WithSpacesAsPercent20() {
        // A space becomes %20, not +. The characters + & = are escaped, and é becomes its two
        // UTF-8 bytes, C3 and A9.
        assertEquals("a%20b%2Bc%26d%3D%C3%A9", UrlUtil.encodeParameter("a b+c&d=é"));
    }

    @Test
    public void datesAreFormattedAndParsedFlexibly() {
        DateTime date = new DateTime(2009, 7, 29, 14, 5, DateTimeZone.UTC);
        assertEquals("Jul 29, 2009", DateUtil.formatMonthDateYear(date));
        assertEquals("2009/07/29 14:05", DateUtil.formatYearMonthDayHourMinute(date));
        assertEquals("14:05", DateUtil.formatHourMinute(date));
        assertEquals("2009/07/29", DateUtil.formatYearMonthDay(date));

        // This date is in the default zone, unlike the UTC one above. parseFlexible takes the
        // first date in the text, ignores the words around it and a later second date, and gives
        // null for an impossible month or day, for text with no date, and for null.
        DateTime day = new DateTime(2009, 7, 29, 0, 0);
        assertEquals(day, DateUtil.parseFlexible("2009/07/29"));
        assertEquals(day, DateUtil.parseFlexible("on 2009-07-29 at noon"));
        assertEquals(day, DateUtil.parseFlexible("2009-07-29 to 2009-08-01"));
        assertNull(DateUtil.parseFlexible("2009-13-45"));
        assertNull(DateUtil.parseFlexible("someday"));
        assertNull(DateUtil.parseFlexible(null));
    }

    @Test
    public void aClockGivenATimeKeepsItOtherwiseItRuns() throws Exception {
        DateTime fixed = new DateTime(2009, 7, 29, 14, 5, DateTimeZone.UTC);
        // A Clock built from a DateTime keeps exactly that instant, down to the millisecond.
        assertEquals(fixed.getMillis(), new Clock(fixed).toDate().getTime());
        Clock running = new Clock();
        long first = running.now();
        // The 5 ms sleep lets a running clock with millisecond resolution move forward before the
        // second reading.
        Thread.sleep(5);
        assertTrue(running.now() > first);
    }
}
