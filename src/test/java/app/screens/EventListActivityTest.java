/*
 * Tests EventListActivity's entries page against live location fixes and its search menu. Page 1
 * is fetched by list type once its events have loaded. A fix next to one event must put that event
 * first, with the rest ordered by non-decreasing distance from the fix. With tab 1 shown, the
 * search action starts EventSearchActivity carrying that tab's list type.
 */
package app.screens;

import static app.screens.EventsTestSupport.page;
import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The results/entries tabs: each location fix sorts the events by distance; the search menu opens the event search. */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

    @Test
    public void aLocationFixSortsByDistanceAndSearchOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        // Events load after setup, so the test waits until there are at least two and the ordering
        // check has something to compare.
        EventListFragment entries = page(activity, 1);
        waitFor(() -> entries.events.size() > 1);

        // at Islands Brygge the night run (55.6640, 12.5770) is the nearest event
        Location fix = new Location("gps");
        // The fix is a ten-thousandth of a degree from the night run's coordinates, so event 2702
        // must come first.
        fix.setLatitude(55.6641);
        fix.setLongitude(12.5771);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        activity.onLocationChanged(fix);
        // Idling lets any work the fix posted to the main looper finish before the order is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2702, entries.events.get(0).eventId);
        // previous starts at 0. Each event's distance to the fix, written by
        // Location.distanceBetween into a one-element array, must be at least the one before it.
        // Ties pass.
        float[] previous = {0};
        for (int i = 1; i < entries.events.size(); i++) {
            float[] d = new float[1];
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), entries.events.get(i).location.latitude, entries.events.get(i).location.longitude, d);
            assertTrue(d[0] >= previous[0]);
            previous = d;
        }

        // Selecting tab 1 first is what makes the search intent carry event_list_type 1.
        activity.viewPager.setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("dk.jaldedex.event_list_type", 0));
    }
}
