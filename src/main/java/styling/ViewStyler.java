/*
 * Static helpers that copy a style's background, padding or text appearance, or a colour resource,
 * onto list row views.
 */
package styling;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

/**
 * Applies list row looks from styles and colours.
 */
public final class ViewStyler {

    // sorted, as obtainStyledAttributes needs
    private static final int[] ROW_ATTRS = {
            android.R.attr.background, android.R.attr.paddingLeft, android.R.attr.paddingTop,
            android.R.attr.paddingRight, android.R.attr.paddingBottom};

    private ViewStyler() {
    }

    /** The style's background and, where the style gives them, its paddings. */
    public static void applyStyle(Context context, int styleRes, View view) {
        // The indices 0 to 4 below follow the order of ROW_ATTRS.
        TypedArray a = context.obtainStyledAttributes(styleRes, ROW_ATTRS);
        try {
            // A style without a background keeps the view's current one.
            if (a.hasValue(0)) {
                view.setBackground(a.getDrawable(0));
            }
            // Each padding falls back to the view's current value, so a style that sets only some
            // sides leaves the others as they were.
            view.setPadding(a.getDimensionPixelSize(1, view.getPaddingLeft()), a.getDimensionPixelSize(2, view.getPaddingTop()),
                    a.getDimensionPixelSize(3, view.getPaddingRight()), a.getDimensionPixelSize(4, view.getPaddingBottom()));
        } finally {
            // A TypedArray must be recycled; finally does it even when a read throws.
            a.recycle();
        }
    }

    public static void applyTextStyle(Context context, int styleRes, TextView view) {
        TextViewCompat.setTextAppearance(view, styleRes);
    }

    public static void applyRowColor(Context context, int colorRes, View view) {
        view.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    public static void setTextColor(Context context, int colorRes, TextView view) {
        view.setTextColor(ContextCompat.getColor(context, colorRes));
    }
}
