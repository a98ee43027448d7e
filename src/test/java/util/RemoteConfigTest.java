/*
 * Reads settings through RemoteConfig's typed getters, checking a value from each defaults file,
 * one overridden by the local properties, and a missing key.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings come from the app's res/xml defaults, with this machine's values (remote-config.properties) over them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void defaultsFromXmlAndThisMachineOverThem() {
        // from the race file and the common file
        assertEquals("5000,10000,21097,42195", RemoteConfig.getString("BL_PACE_DISTANCES"));
        assertEquals(7200, RemoteConfig.getInt("BL_PACE_DEFAULT_TIME"));
        assertTrue(RemoteConfig.getBoolean("BL_HOME_CD_AUTO_HIDE"));
        assertEquals("dk.jaldedex.simple_profile", RemoteConfig.getString("BL_SIMPLE_PROFILE_KEY"));
        // the defaults name the race's host; this machine's value points at the local server
        assertTrue(RemoteConfig.getString("UL_BASE_URL").startsWith("http://127.0.0.1:"));
        // A key defined nowhere gives an empty string, not null.
        assertEquals("", RemoteConfig.getString("NO_SUCH_KEY"));
    }
}
