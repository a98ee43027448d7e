/*
 * Handles a radio group change on the map screen. The checked button's tag becomes the selected
 * stop index, the route is shown again, and the change is logged with the button id and label.
 */
package app.screens;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import dk.jaldedex.common.activities.MapsActivity;

public final class MapToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final MapsActivity activity;

    public MapToggleListener(MapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        MapsActivity activity = this.activity;

        RadioButton button = (RadioButton) activity.findViewById(checkedId);
        // The tag must hold an integer string; otherwise Integer.parseInt throws
        // NumberFormatException.
        activity.selectedStopIndex = Integer.parseInt(button.getTag().toString());
        activity.showRoute(true, false, true);

        BaseActivity.logIndexedEventSecondary("map_toggle_section", checkedId, button.getText().toString());
    }
}
