/*
 * Tests EventsPagerActivity from the drawer. It has two pages found by list type: 0 for completed
 * events and 1 for upcoming ones, filled after the served registration list arrives. Upcoming
 * events must lie after now in ascending start order, completed ones before now. Hidden events and
 * other organisers' events must be left out. Tapping the race sets App.currentEvent and starts
 * CalendarDetailActivity2, which shows the fee whose sale window holds the current time and an
 * enabled register button.
 */
package app.screens;

import static app.screens.EventsTestSupport.page;
import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.feed.Event;

import dk.jaldedex.common.data.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The events pager as the drawer opens it: completed and upcoming events from the event data and the served registration list. */
@RunWith(RobolectricTestRunner.class)
public class EventsPagerActivityTest {

    /**
     * A linear search by event id over the page's events, returning null when the event is absent
     * so absence can be asserted.
     */
    private static Event find(EventListFragment page, int eventId) {
        for (Event event : page.events) {
            if (event.eventId == eventId) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void servedEventsSplitByDateAndTheDetailShowsFeeAndSale() throws Exception {
        // The US default locale makes prices format with a dot, as in "DKK 395.00".
        Locale.setDefault(Locale.US);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventsPagerActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", true);
        intent.putExtra(Intent.EXTRA_TITLE, "Events");
        EventsPagerActivity activity = Robolectric.buildActivity(EventsPagerActivity.class, intent).setup().get();
        assertEquals(2, activity.pagerAdapter.getCount());

        EventListFragment upcoming = page(activity, 1);
        EventListFragment completed = page(activity, 0);
        // The test waits for the served registration list, not only the event data, because the
        // race and its entry fees come from that list.
        waitFor(() -> !upcoming.registrationEvents.isEmpty());
        Date now = new Date();
        for (int i = 0; i < upcoming.events.size(); i++) {
            assertTrue(upcoming.events.get(i).startDate.after(now));
            // The order check uses !before, so two events with equal start dates pass.
            assertTrue(i == 0 || !upcoming.events.get(i).startDate.before(upcoming.events.get(i - 1).startDate));
        }
        for (Event event : completed.events) {
            assertTrue(event.startDate.before(now));
        }
        // the race comes from the served list (it has entry fees), hidden and other organisers' events don't show
        Event race = find(upcoming, 2701);
        assertNotNull(race);
        assertFalse(race.sessions.get(0).entryFees.isEmpty());
        // 2705 and 3101 are the hidden event and the other organiser's event named in the comment
        // above; the page must drop both.
        assertEquals(null, find(upcoming, 2705));
        assertEquals(null, find(upcoming, 3101));

        int row = upcoming.events.indexOf(race);
        // The row is fetched and clicked on the wrapped ListView, so the page's real item-click
        // listener runs.
        View rowView = upcoming.adapter.getView(row, null, upcoming.listView.getWrappedList());
        assertEquals("City Half Marathon 2027", ((TextView) rowView.findViewById(R.id.text3)).getText().toString());
        upcoming.listView.getWrappedList().performItemClick(rowView, row, row);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarDetailActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(race, App.currentEvent);

        CalendarDetailActivity2 screen = Robolectric.buildActivity(CalendarDetailActivity2.class, detail).setup().get();
        assertEquals("City Half Marathon 2027", screen.views.title.getText().toString());
        assertEquals("Half Marathon", screen.views.locationText.getText().toString());
        // the fee whose sale window holds now: 395 until the end of March, then 475
        Date secondFee = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2027-04-01 00:00:00");
        assertEquals(now.before(secondFee) ? "DKK 395.00" : "DKK 475.00", screen.views.priceText.getText().toString());
        assertEquals(View.VISIBLE, screen.views.priceRow.getVisibility());
        // entry open (sale state 2): the register button is on
        assertEquals(2, race.getSaleState());
        assertTrue(screen.views.registerButton.isEnabled());
        assertEquals(screen.getString(R.string.event_detail_register), screen.views.registerButton.getText().toString());
    }
}
