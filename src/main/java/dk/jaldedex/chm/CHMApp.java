/*
 * Sets the app-wide name, code and event distance at startup, then installs a StrictMode VM
 * policy.
 */
package dk.jaldedex.chm;

import android.os.StrictMode;

import dk.jaldedex.common.data.App;

/**
 * App class for handling application wide state
 *
 */
public class CHMApp extends App {

    @Override
    public final void onCreate()
    {
        super.onCreate();

        App.setAppName("CPH Half");
        App.setAppCode("CHM");
        App.setEventDistance(21097);

        // A builder with no detections enabled builds an empty policy.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
