/*
 * Tests EventSearchActivity filtering the shared event data as the search field changes. An empty
 * field lists every event, a word matching nothing lists none, and "HALF" leaves the single event
 * 2701. Tapping the hit sets App.currentEvent and starts EventHubActivity. That hub lists the
 * event's venueInfo rows, and its third row opens the race site in the browser.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import app.feed.Event;

import dk.jaldedex.common.data.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event search over the app's event data: filtering as one types, and the event's hub from a hit. */
@RunWith(RobolectricTestRunner.class)
public class EventSearchActivityTest {

    @Test
    public void filtersAsYouTypeAndOpensTheEventHub() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventSearchActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        intent.putExtra("dk.jaldedex.event_list_type", 0);
        EventSearchActivity activity = Robolectric.buildActivity(EventSearchActivity.class, intent).setup().get();
        int all = App.getEventData().events.size();
        // Before any text is typed, the adapter holds every event.
        assertEquals(all, activity.adapter.getCount());

        activity.searchField.setText("xyz");
        // setText fires the filter at once; nothing matches "xyz", so the count is 0.
        assertEquals(0, activity.adapter.getCount());
        // a word of the name, by its start, in any case
        activity.searchField.setText("HALF");
        // Upper-case "HALF" still matches, because the match is on a word's start in any case.
        // Exactly one event qualifies.
        assertEquals(1, activity.adapter.getCount());
        Event race = (Event) activity.adapter.getItem(0);
        assertEquals(2701, race.eventId);

        // The listener is called directly, so the hub intent is the next started activity, and
        // currentEvent must equal the hit.
        activity.onItemClick(null, null, 0, 0);
        Intent hub = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventHubActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(race, App.currentEvent);

        // the hub lists the event's menu items and opens them as the drawer does
        EventHubActivity screen = Robolectric.buildActivity(EventHubActivity.class, hub).setup().get();
        ListView list = screen.listView;
        // One hub row for each of the event's venueInfo rows. Row 2 is the website row, and it
        // opens through ACTION_VIEW rather than an in-app web view.
        assertEquals(race.venueInfo.rows.size(), list.getAdapter().getCount());
        assertEquals("Race website", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/halfmarathon", web.getDataString());
    }
}
