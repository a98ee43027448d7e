/*
 * Tests EventListActivity2 in the two modes that open selects through its extras. In drawer mode
 * the list shows every event of App.getEventData(), and a tap starts ResultActivity for that event
 * and stores it in App.selectedEvent. In search mode a tap starts SearchProfileActivity for a
 * result with request code 100. The profile that comes back is copied into this activity's own
 * result, and the activity then finishes.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.feed.Event;
import app.feed.SimpleProfile;

import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.SearchProfileActivity;
import dk.jaldedex.common.data.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The event bar: the shipped event data (event_data.xml) as a list; a tap opens the results, or picks the event for a profile search. */
@RunWith(RobolectricTestRunner.class)
public class EventListActivity2Test {

    private static EventListActivity2 open(boolean searchMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity2.class);
        // Exactly one mode is set: search mode carries neither the drawer flag nor a title.
        if (searchMode) {
            intent.putExtra("dk.jaldedex.search_mode", true);
        } else {
            intent.putExtra("dk.jaldedex.navigation.drawer", true);
            intent.putExtra(Intent.EXTRA_TITLE, "Events");
        }
        return Robolectric.buildActivity(EventListActivity2.class, intent).setup().get();
    }

    @Test
    public void eventsOfTheEventDataOpenTheirResults() {
        EventListActivity2 activity = open(false);
        // The row count equals the size of the shared event data, so the list applies no filter.
        assertEquals(App.getEventData().events.size(), activity.adapter.getCount());
        Event event = (Event) activity.adapter.getItem(0);
        assertEquals("City Half Marathon 2027", event.category);
        // Passing a null convertView makes the adapter inflate a fresh row; text3 holds the
        // category and text4 the second line of the row.
        View row = activity.adapter.getView(0, null, activity.listView);
        assertEquals("City Half Marathon 2027", ((TextView) row.findViewById(R.id.text3)).getText().toString());
        assertEquals("Half Marathon", ((TextView) row.findViewById(R.id.text4)).getText().toString());

        shadowOf(activity.listView).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // 2701 is the id of the first event in the shipped data; the other event tests expect the
        // same id.
        assertEquals(2701, next.getIntExtra("dk.jaldedex.event_id", 0));
        // assertSame requires the very list object, not an equal copy, in the shared
        // selectedEvent.
        assertSame(event, App.selectedEvent);
    }

    @Test
    public void searchModeHandsThePickedProfileBack() {
        EventListActivity2 activity = open(true);
        shadowOf(activity.listView).performItemClick(0);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchProfileActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(100, search.requestCode);
        assertEquals(2701, search.intent.getIntExtra("dk.jaldedex.event_id", 0));
        // The time extra is the start date in epoch milliseconds taken from App.selectedEvent, so
        // a tap in search mode must set selectedEvent as well.
        assertEquals(App.selectedEvent.startDate.getTime(), search.intent.getLongExtra("dk.jaldedex.event_time", 0));

        SimpleProfile picked = new SimpleProfile(2, 2701);
        picked.name = "Anna Thomsen";
        // receiveResult feeds onActivityResult for the request this intent started. The activity
        // must put the profile extra into its own result and finish, which the following lines
        // check.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("dk.jaldedex.profile", picked));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SimpleProfile handedBack = shadowOf(activity).getResultIntent().getParcelableExtra("dk.jaldedex.profile");
        assertEquals("Anna Thomsen", handedBack.name);
    }
}
