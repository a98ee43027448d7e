package app.screens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** Finding the event pages. */
final class EventsTestSupport {
    private EventsTestSupport() {
    }

    static RoutePoint page(FragmentActivity activity, int listType) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RoutePoint && ((RoutePoint) fragment).eventListType == listType) {
                return (RoutePoint) fragment;
            }
        }
        throw new AssertionError("no page of type " + listType);
    }
}
