/*
 * Robolectric tests of the pace calculator. The activity links time, distance and pace, so moving
 * the slider in one mode recomputes the other labels. The tests drive it through
 * onProgressChanged, the mode click handlers and onStopTrackingTouch, then read the labels, slider
 * offset and range back. The locale is set to US first so the figures print with a decimal point.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import dk.jaldedex.common.R;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pace calculator as the drawer opens it, with the race's remote-config presets (half marathon in 2:00:00). */
@RunWith(RobolectricTestRunner.class)
public class PaceActivityTest {
    private PaceActivity activity;

    @Before
    public void open() {
        Locale.setDefault(Locale.US);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaceActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", true);
        intent.putExtra(Intent.EXTRA_TITLE, "Pace");
        activity = Robolectric.buildActivity(PaceActivity.class, intent).setup().get();
    }

    /**
     * Turns an absolute value in the current mode's unit into slider progress by subtracting
     * sliderOffset, and reports it as a user change.
     */
    private void drag(int value) {
        activity.onProgressChanged(activity.seekBar, value - activity.sliderOffset, true);
    }

    private void assertLabels(String time, String distance, String pace) {
        assertEquals(time, activity.timeLabel.getText().toString());
        assertEquals(distance, activity.distanceLabel.getText().toString());
        assertEquals(pace, activity.paceLabel.getText().toString());
    }

    @Test
    public void workedExampleOfTheSlidersAndPresets() {
        assertEquals(4, activity.segmentedGroup.getChildCount());
        assertEquals("Half", ((RadioButton) activity.segmentedGroup.getChildAt(2)).getText().toString());
        assertEquals(true, ((RadioButton) activity.segmentedGroup.getChildAt(2)).isChecked());
        // 7200 s over 21.097 km is 341.28 s/km, shown as 5:41.
        assertLabels("2:00:00", "21.097", "5:41");

        // time steps of 30 s from the half marathon on
        drag(6797);
        // 6797 s falls to the 30 s step at 6780 s, which is 1:53:00, and 6780 / 21.097 = 321.4
        // s/km, or 5:21.
        assertLabels("1:53:00", "21.097", "5:21");

        // the 10 km preset keeps the pace
        ((RadioButton) activity.segmentedGroup.getChildAt(1)).setChecked(true);
        // 10 km at 321.4 s/km is 3214 s, which is 53:34.
        assertLabels("53:34", "10.00", "5:21");

        activity.onPaceClick(null);
        // In pace mode the slider starts at the fast limit of 150 s/km. 230 s/km shows as 3:50 and
        // gives 2300 s, or 38:20, over 10 km.
        assertEquals(150, activity.sliderOffset);
        drag(230);
        assertLabels("38:20", "10.00", "3:50");

        // a dragged distance snaps to 100 m and drops the preset
        activity.onDistanceClick(null);
        // 13345 m snaps to 13300 m, and at 230 s/km that is 3059 s, or 50:59.
        drag(13345);
        assertLabels("50:59", "13.30", "3:50");
        assertEquals(-1, activity.segmentedGroup.getCheckedRadioButtonId());
    }

    @Test
    public void releaseCentresTheSliderWindow() {
        // time: a one hour window around 2:00:00 inside the pace limits 150..600 s/km
        activity.onStopTrackingTouch(activity.seekBar);
        // The window runs from 5400 to 9000 s, and progress 1800 puts 7200 s in its middle.
        assertEquals(5400, activity.sliderOffset);
        assertEquals(3600, activity.seekBar.getMax());
        assertEquals(1800, activity.seekBar.getProgress());

        // pace near the fast limit: the two-minute window starts at the limit
        activity.onPaceClick(null);
        drag(160);
        activity.onStopTrackingTouch(activity.seekBar);
        // A two-minute window centred on 160 s/km would start at 100, below the limit, so it
        // starts at 150 and 160 sits at progress 10.
        assertEquals(150, activity.sliderOffset);
        assertEquals(120, activity.seekBar.getMax());
        assertEquals(10, activity.seekBar.getProgress());
    }

    @Test
    public void splitsOpenWithTheCurrentFigures() {
        activity.onPaceSplitClick(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaceSplitActivity.class.getName(), next.getComponent().getClassName());
        // The extras carry metres, seconds and seconds per km, and the split screen opens without
        // the drawer.
        assertEquals(21097, next.getIntExtra("pace_split_dist", 0));
        assertEquals(7200.0, next.getDoubleExtra("pace_split_time", 0), 0.0);
        assertEquals(341.28, next.getDoubleExtra("pace_split_pace", 0), 0.01);
        assertEquals(false, next.getBooleanExtra("dk.jaldedex.navigation.drawer", true));
    }
}
