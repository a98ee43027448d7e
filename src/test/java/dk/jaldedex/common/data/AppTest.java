/*
 * Reads and writes App's active event and the saved SimpleProfile through App's shared
 * preferences, which Robolectric gives each test empty.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.feed.SimpleProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app (CHMApp from the manifest) keeps the chosen event and profile in its preferences. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void activeEventAndItsMenuEntryFollowThePreference() {
        int mainEvent = App.getSettings().mainEvent;
        // With nothing stored, the active event id is 0 and has no menu entry.
        assertEquals(0, App.getActiveEventId());
        assertNull(App.getActiveEventEntry());
        App.setActiveEventId(mainEvent);
        assertEquals(mainEvent, App.getPreferences().getInt("dk.jaldedex.active_event", 0));
        assertEquals(mainEvent, App.getActiveEventId());
        assertEquals(mainEvent, App.getActiveEventEntry().id);
    }

    @Test
    public void storedProfileIsRestoredOnlyForTheMainEvent() {
        int mainEvent = App.getSettings().mainEvent;
        SimpleProfile.saveProfile(new SimpleProfile(1, mainEvent));
        // Role 1 comes back when the profile was saved for the main event.
        assertEquals(1, SimpleProfile.restoreProfile(mainEvent).role);

        // A profile stored for another event is replaced by the main event's default and the login token goes.
        App.setLoginToken("token");
        SimpleProfile.saveProfile(new SimpleProfile(1, mainEvent + 1));
        assertEquals(SimpleProfile.KIND_DEFAULT, SimpleProfile.restoreProfile(mainEvent).role);
        // The token is read with a null default, so the empty string shows it was overwritten
        // rather than removed.
        assertEquals("", App.getPreferences().getString("dk.jaldedex.login_token", null));
    }
}
