package app.screens;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.BooleanSupplier;

/** Waiting for the screens' loaders (background threads) and finding the event pages. */
final class EventsTestSupport {
    private EventsTestSupport() {
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
