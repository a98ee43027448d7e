/*
 * Finds the event list page of an activity by its eventListType, after idling the main looper so
 * pager fragments are attached. It throws an AssertionError naming the type when no such page
 * exists.
 */
package app.screens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** Finding the event pages. */
final class EventsTestSupport {
    private EventsTestSupport() {
    }

    static EventListFragment page(FragmentActivity activity, int listType) {
        // Pager pages are added through the main looper and are missing from getFragments until it
        // has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventListFragment && ((EventListFragment) fragment).eventListType == listType) {
                return (EventListFragment) fragment;
            }
        }
        throw new AssertionError("no page of type " + listType);
    }
}
