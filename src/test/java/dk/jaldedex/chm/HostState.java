package dk.jaldedex.chm;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * On a device each process has one files folder; Robolectric gives every test a new one in the same
 * process, while FileProvider keeps the first folder it saw. Tests that share a file forget it first.
 */
public final class HostState {

    private HostState() {
    }

    public static void resetFileProvider() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
