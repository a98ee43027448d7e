/*
 * Builds a ShareOptionAdapter from two options and checks the row it renders for position 1: a
 * TextView whose text is that option's label, with the icon as its left compound drawable and 8dp
 * between the two.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import dialogs.ShareOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The participant screen's share choices as its dialog lists them: label with the option's icon beside it. */
@RunWith(RobolectricTestRunner.class)
public class ShareOptionAdapterTest {

    @Test
    public void rowsShowLabelAndIcon() {
        Context context = RuntimeEnvironment.getApplication();
        ShareOption[] options = {
                new ShareOption("Share photo", android.R.drawable.ic_menu_camera),
                new ShareOption("Share result", android.R.drawable.ic_menu_share)};
        ShareOptionAdapter adapter = new ShareOptionAdapter(context, options, options);

        // A null convertView means no earlier row is reused, so the checks see only what getView
        // builds for this position.
        TextView row = (TextView) adapter.getView(1, null, new FrameLayout(context));
        assertEquals("Share result", row.getText().toString());
        assertNotNull(row.getCompoundDrawables()[0]);
        // 8dp converted to pixels and rounded: 8 at density 1, 12 at density 1.5.
        assertEquals(Math.round(8 * context.getResources().getDisplayMetrics().density), row.getCompoundDrawablePadding());
    }
}
