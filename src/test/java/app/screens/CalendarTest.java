/*
 * Robolectric tests for the calendar flow. ProgramActivity2 is built from the program_data.xml
 * extra, and the third pager tab's CalendarListFragment is found by its pager tag. A row click on
 * that tab starts CalendarDetailActivity, whose labels and buttons are then checked. openItem
 * drives this path for the first two tests, and text reads a label's string. A program file
 * overwritten with unparsable XML must still open, with zero tabs instead of a crash.
 */
package app.screens;

import static dk.jaldedex.chm.HostState.storeDataFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.feed.Item;

import dk.jaldedex.common.activities.WebViewActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.TimeUtils;

/** Calendar: tabs of program_data.xml, every row opens the calendar item with its period, place, price and buttons. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void calendarRowOpensTheItemWithItsButtons() {
        // Row 1 of the third tab is the item with an end date and an enabled register button; the
        // expected strings come from the shipped data.
        CalendarDetailActivity detail = openItem(1);
        Item race = detail.calendarItem;
        assertEquals("City Half Marathon", text(detail, R.id.title_label));
        assertEquals(detail.getString(R.string.calendar_location) + ": Start and finish, Fælledparken", text(detail, R.id.location_label));
        assertEquals(detail.getString(R.string.calendar_price) + ": DKK 450", text(detail, R.id.price_label));
        // The expected value is built with TimeUtils.formatTime from the item's own date, so the
        // check does not depend on the time zone the test runs in.
        assertEquals(TimeUtils.formatTime(race.date), text(detail, R.id.time_label));

        View register = detail.findViewById(R.id.button_register);
        assertTrue(register.isEnabled());
        register.performClick();
        // getNextStartedActivity takes the intent off the queue, so each click is read right after
        // it. Register opens the browser with ACTION_VIEW, and info opens WebViewActivity with the
        // item's url under the url_string extra.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://timing.example/pages/register.html", next.getDataString());
        detail.findViewById(R.id.button_info).performClick();
        next = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(race.url, next.getStringExtra("dk.jaldedex.url_string"));
    }

    @Test
    public void periodShowsTheEndDayOnlyWhenTheItemHasOne() {
        CalendarDetailActivity race = openItem(1);
        // The period is the label, a colon, the start day, and then " - " plus the end day. Row 0
        // has no end day in the data, so its text stops after the start day and its register
        // button is disabled.
        assertEquals(race.getString(R.string.calendar_period) + ": " + TimeUtils.formatDay(race.calendarItem.date) + " - "
                + TimeUtils.formatDay(race.calendarItem.endDate), text(race, R.id.date_time_label));
        CalendarDetailActivity baggage = openItem(0);
        assertEquals(baggage.getString(R.string.calendar_period) + ": " + TimeUtils.formatDay(baggage.calendarItem.date),
                text(baggage, R.id.date_time_label));
        assertFalse(baggage.findViewById(R.id.button_register).isEnabled());
    }

    @Test
    public void unreadableCalendarFileOpensWithNoTabs() throws Exception {
        // The data file must be replaced before the activity is built. The truncated XML cannot be
        // parsed, and the screen has to fall back to an empty pager.
        storeDataFile("program_data.xml", "<CONTENT><LANGUAGE>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity2.class).putExtra("program_data.xml", "program_data.xml");
        assertEquals(0, Robolectric.buildActivity(ProgramActivity2.class, intent).setup().get().pagerAdapter.getCount());
    }

    /** Opens the calendar (as the drawer does), taps row {@code row} of the Sunday tab and opens the started item. */
    private static CalendarDetailActivity openItem(int row) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity2.class).putExtra("program_data.xml", "program_data.xml");
        ProgramActivity2 calendar = Robolectric.buildActivity(ProgramActivity2.class, intent).setup().get();
        // Three tabs are expected, and index 2 is the one the helper's comment calls the Sunday
        // tab.
        assertEquals(3, calendar.pagerAdapter.getCount());
        calendar.viewPager.setCurrentItem(2);
        // Changing the page lets the pager create its fragment through the main looper; idling it
        // makes the fragment exist before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this lookup depends on that adapter type.
        CalendarListFragment sunday = (CalendarListFragment) calendar.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + calendar.viewPager.getId() + ":2");
        // The row must be an enabled one. Tapping a disabled row would start no activity, and the
        // next assertion would fail on a null intent.
        assertTrue(sunday.adapter.isEnabled(row));
        // The listener is called directly with null parent and view, and with the id equal to the
        // position. The fragment must therefore pick the item by position alone.
        sunday.onItemClick(null, null, row, row);
        Intent next = shadowOf(calendar).getNextStartedActivity();
        assertEquals(CalendarDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen is built from the intent the list started, so it reads exactly the
        // extras the list put there.
        return Robolectric.buildActivity(CalendarDetailActivity.class, next).setup().get();
    }

    private static String text(CalendarDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
