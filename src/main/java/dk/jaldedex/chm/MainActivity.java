/*
 * Home screen that reuses HomeActivity's behavior, shows its own content layout and hides the
 * action-bar title.
 */
package dk.jaldedex.chm;

import android.os.Bundle;

import dk.jaldedex.common.activities.HomeActivity;

/**
 * UI entry point that realizes HomeActivity
 *
 */
public class MainActivity extends HomeActivity {

    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /** {@inheritDoc} */
    @Override
    public final int getContentLayoutId() {
        // Replaces HomeActivity's activity_home layout with fragment_earth.
        return R.layout.fragment_earth;
    }
}
