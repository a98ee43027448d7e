/*
 * Robolectric test of the split table. The activity is built with the distance, time and pace
 * extras the calculator sends, and its adapter is read row by row. Setting a start time through
 * the menu's TimePickerDialog adds a start row and fills a clock column with the start plus the
 * elapsed time.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import dk.jaldedex.common.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The splits of a half marathon in 2:00:00, opened from the pace calculator, with a 09:00 start set from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PaceSplitActivityTest {

    /**
     * Builds one row view under a throwaway parent and returns its distance, elapsed time and
     * clock texts, in that order.
     */
    private static String[] row(PaceSplitActivity activity, int position) {
        View view = activity.adapter.getView(position, null, new FrameLayout(activity));
        return new String[]{
                ((TextView) view.findViewById(R.id.distance_text)).getText().toString(),
                ((TextView) view.findViewById(R.id.text2)).getText().toString(),
                ((TextView) view.findViewById(R.id.text6)).getText().toString()};
    }

    @Test
    public void oneRowPerKilometreAndAClockOnceTheStartIsSet() {
        Locale.setDefault(Locale.US);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaceSplitActivity.class);
        intent.putExtra("pace_split_dist", 21097);
        intent.putExtra("pace_split_time", 7200.0);
        // The pace is computed in float and then widened: 7200 × 1000 / 21097 ≈ 341.28 s/km.
        intent.putExtra("pace_split_pace", (double) (7200 * 1000.0F / 21097));
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        PaceSplitActivity activity = Robolectric.buildActivity(PaceSplitActivity.class, intent).setup().get();

        // 21 whole kilometres plus the final 21.097 km row make 22 rows, and 1 km at 341.28 s
        // shows as 5:41.
        assertEquals(22, activity.adapter.getCount());
        assertEquals("1 km", row(activity, 0)[0]);
        assertEquals("5:41", row(activity, 0)[1]);
        assertEquals("21.097 km", row(activity, 21)[0]);
        assertEquals("2:00:00", row(activity, 21)[1]);

        shadowOf(activity).clickMenuItem(R.id.set_start_time);
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 0);
        // The picker is set to 9:00 and confirmed with its positive button.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The start row adds one row. Row 2 is 2 km at 682.6 s, or 11:23; row 21 is 21 km at
        // 7166.9 s, or 1:59:27, which gives 10:59:27; the finish reads 11:00:00.
        assertEquals(23, activity.adapter.getCount());
        assertEquals("Start", row(activity, 0)[0]);
        assertEquals("0:00", row(activity, 0)[1]);
        assertEquals("09:00:00", row(activity, 0)[2]);
        assertEquals("09:05:41", row(activity, 1)[2]);
        assertEquals("11:23", row(activity, 2)[1]);
        assertEquals("1:59:27", row(activity, 21)[1]);
        assertEquals("10:59:27", row(activity, 21)[2]);
        assertEquals("21.097 km", row(activity, 22)[0]);
        assertEquals("11:00:00", row(activity, 22)[2]);
    }
}
