/*
 * Keeps a maxTextSize taken from the view's own size and, on each layout, searches downward from
 * it one pixel at a time for the largest size that fits accepts. onTextChanged and the setters
 * request a layout, so onLayout recomputes the size. The resizing flag marks the view's own size
 * change, so that change neither becomes the new max nor starts another resize. fits builds a
 * StaticLayout at the trial size and checks the line count, the line widths and, for a
 * fixed-height view, the total height.
 */
package dk.jaldedex.common.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shrinks its text until it fits its box: never larger than the max size (the size
 * set in the layout or by setTextSize, or setMaxTextSize) and never smaller than the min size.
 * Text that still does not fit at the min size is cut with "..." when addEllipsis is set.
 */
public class AutoResizeTextView extends AppCompatTextView {
    public float maxTextSize;
    /**
     * In px; when it is above maxTextSize, resizeText uses maxTextSize as the floor.
     */
    public float minTextSize = 20;
    public boolean addEllipsis = true;
    /**
     * True only inside resizeText while the shrunk size is being applied.
     */
    public boolean resizing;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The starting size from the layout or theme becomes the max.
        maxTextSize = getTextSize();
    }

    /** Largest size in px the text may take. */
    public void setMaxTextSize(int px) {
        maxTextSize = px;
        requestLayout();
    }

    /** Smallest size in px the text may shrink to. */
    public void setMinTextSize(float px) {
        minTextSize = px;
        requestLayout();
    }

    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Sizes set from outside become the new max; the view's own shrink does not.
        if (!resizing) {
            maxTextSize = getTextSize();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // A width of zero or less, as before the view is measured, skips resizing.
        if (width > 0 && !resizing) {
            resizeText(width, height);
        }
    }

    /** Picks the largest size between min and max at which the text fits width x height. */
    public void resizeText(int width, int height) {
        CharSequence text = getText();
        // Empty text or no max leaves the size and ellipsis as they are.
        if (text == null || text.length() == 0 || maxTextSize <= 0) {
            return;
        }
        float low = Math.min(minTextSize, maxTextSize);
        float size = maxTextSize;
        // Steps of 1 px: with max 40 and min 20, the sizes 40, 39, ... are tried until one fits,
        // ending at 20 at the latest.
        while (size > low && !fits(text, size, width, height)) {
            size = Math.max(low, size - 1);
        }
        // Checked again at the final size, because the loop also stops at the floor when even that
        // size does not fit.
        boolean fits = fits(text, size, width, height);
        resizing = true;
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        // An ellipsis is set only when the floor size still does not fit; otherwise any earlier
        // ellipsis is removed.
        setEllipsize(!fits && addEllipsis ? TextUtils.TruncateAt.END : null);
        resizing = false;
    }

    public boolean fits(CharSequence text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int maxLines = getMaxLines();
        // A max line count of 0 or less is treated as no limit.
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        // A wrap_content view grows with its text; only a fixed height (layout or setHeight) limits it.
        boolean fixedHeight = getMaxHeight() > 0 && getMaxHeight() != Integer.MAX_VALUE
                || getLayoutParams() != null && getLayoutParams().height >= 0;
        return !fixedHeight || height <= 0 || layout.getHeight() <= height;
    }
}
