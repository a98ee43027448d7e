/*
 * RadioGroup fixed to horizontal orientation in both constructors, whose buttons are created in
 * code by setButtonCount rather than in the layout.
 */
package dk.jaldedex.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A horizontal row of radio buttons shown as segments of one bar, e.g. the distance presets of the
 * pace calculator. setButtonCount creates the segments; each has its own view id and its index
 * ("0", "1", ...) as tag, so a checked id leads back to the preset it stands for.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Replaces the segments with count new, unchecked buttons of equal width.
	 */
	public void setButtonCount(int count) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			RadioButton button = new RadioButton(getContext());
			// Generated ids keep the buttons apart from other views, since RadioGroup tracks the
			// checked button by its id.
			button.setId(View.generateViewId());
			button.setTag(String.valueOf(i));
			button.setGravity(Gravity.CENTER);
			// Width 0 with weight 1 gives every segment the same share of the row.
			addView(button, new RadioGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}
}
