/*
 * Tests EventSelectActivity opened from the drawer: it lists every event of the shared event data,
 * and tapping row 0 makes that event (2701) the app's active event. The tap then returns RESULT_OK
 * and finishes the screen.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import dk.jaldedex.common.data.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing the app's active event from the event data, as the drawer's "event_select" opens it. */
@RunWith(RobolectricTestRunner.class)
public class EventSelectActivityTest {

    @Test
    public void aTapMakesTheEventActive() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventSelectActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", true);
        intent.putExtra(Intent.EXTRA_TITLE, "Event");
        EventSelectActivity activity = Robolectric.buildActivity(EventSelectActivity.class, intent).setup().get();
        assertEquals(App.getEventData().events.size(), activity.adapter.getCount());

        // The click alone has to store the active event id, set the result and finish; the test
        // triggers no further step.
        shadowOf(activity.listView).performItemClick(0);
        assertEquals(2701, App.getActiveEventId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
