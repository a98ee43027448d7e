/*
 * Pins the string and time helpers: StringUtils.sanitize for URL keys, and TimeUtils' day numbers
 * and signed time-until values.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class HelpersTest {

    /** Analytics and page keys made from URLs: same page, same key, whatever the scheme or "www.". */
    @Test
    public void urlKeysDropSchemeAndSeparators() {
        assertEquals("example_com_news_item_1_x_2", StringUtils.sanitize(" https://www.Example.com/News/Item-1?x=2 "));
        assertEquals(StringUtils.sanitize("http://example.com/news/item-1?x=2"), StringUtils.sanitize("https://www.example.com/news/item-1?x=2"));
        assertEquals("", StringUtils.sanitize(""));
        // 150 NUL chars turned into 'a' make a 150-character input, which is cut to 100.
        assertEquals(100, StringUtils.sanitize(new String(new char[150]).replace('\0', 'a')).length());
    }

    /** Day numbers follow Copenhagen's calendar day (CEST here), not UTC's. */
    @Test
    public void dayNumbersChangeAtCopenhagenMidnight() {
        // These two instants are twenty minutes apart across local midnight, so their day numbers
        // differ.
        Date before = new Date(1821304200000L); // 2027-09-18 21:50 UTC = 23:50 CEST
        Date after = new Date(1821305400000L);  // 2027-09-18 22:10 UTC = 00:10 CEST on the 19th
        assertNotEquals(TimeUtils.toDayNumber(before), TimeUtils.toDayNumber(after));
        // 23 hours after 00:10 local time is 23:10 on the same day, so the day number holds.
        assertEquals(TimeUtils.toDayNumber(after), TimeUtils.toDayNumber(new Date(1821305400000L + 23 * 3600000L)));
    }

    /** Time until a date: positive ahead, negative once passed, 0 without a date. */
    @Test
    public void timeUntilIsSignedAndZeroWithoutDate() {
        assertTrue(TimeUtils.timeUntil(new Date(System.currentTimeMillis() + 60000)) > 0);
        assertTrue(TimeUtils.secondsUntil(new Date(System.currentTimeMillis() - 5000)) < 0);
        assertEquals(0L, TimeUtils.timeUntil(null));
    }
}
