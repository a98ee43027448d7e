/*
 * Helpers for running the app under Robolectric: clearing FileProvider's static cache, writing a
 * data file where a download would land, and pumping the paused main looper until a condition
 * holds.
 */
package dk.jaldedex.chm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import dk.jaldedex.common.data.App;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the host does differently under Robolectric. The main looper is paused: loaders finish on
 * background threads and post their results to it, so a test runs it until the screen shows them.
 * On a device each process has one files folder; Robolectric gives every test a new one in the same
 * process, while FileProvider keeps the first folder it saw. Tests that share a file forget it first.
 */
public final class HostState {

    private HostState() {
    }

    public static void resetFileProvider() throws ReflectiveOperationException {
        // Clearing this private static map by reflection makes FileProvider read the current
        // test's folder again. If the field does not exist, getDeclaredField throws
        // NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Stores a downloaded copy of a data file, which takes the bundled one's place. */
    public static void storeDataFile(String name, String text) throws IOException {
        File data = new File(App.getDataPath(), name);
        // mkdirs creates any missing parent folders and its result is ignored, so a failure shows
        // up as an IOException from the write.
        data.getParentFile().mkdirs();
        // Files.writeString writes UTF-8 and replaces any existing file.
        Files.writeString(data.toPath(), text);
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. The condition is tested before the deadline, so a
        // condition that already holds returns at once.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Each round runs the main looper's queued work, then sleeps 10 ms so background
            // loaders get time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into an AssertionError so that the test fails.
                throw new AssertionError(e);
            }
        }
    }
}
