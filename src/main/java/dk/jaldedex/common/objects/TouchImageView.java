/*
 * Turns pinch and drag gestures into an image matrix. A scale detector multiplies the zoom around
 * the fingers' focus, and a gesture detector pans while zoomed and resets on a double tap. Both
 * share zoomMatrix and scale: a scale above 1 switches the view to the MATRIX scale type, and
 * resetZoom returns it to FIT_CENTER. onTouchEvent feeds every event to both detectors and tells
 * the parent whether it may intercept.
 */
package dk.jaldedex.common.objects;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that can be zoomed with two fingers (up to four times), panned while zoomed and reset
 * with a double tap. While it is zoomed in, the parent (the photo pager) does not take the swipe.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix zoomMatrix = new Matrix();
    /**
     * Zoom relative to the fitted picture; 1 means not zoomed, and onScale keeps it between 1 and
     * MAX_SCALE.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The wanted scale is clamped first, and the step applied is next / scale, so the
                // matrix never overshoots: at scale 3.5 a pinch factor of 1.5 gives next 4 and a
                // step of about 1.14.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = next / scale;
                // Pinching back to 1 or below resets instead of scaling, so the picture is fitted
                // again.
                if (next <= 1f) {
                    resetZoom();
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the fitted picture as it is shown now
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                scale = next;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed()) {
                    // When not zoomed the drag is left unused.
                    return false;
                }
                // The distances are the finger's movement reversed, hence the negation.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(zoomMatrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    /**
     * Shows the whole picture again, fitted to the view.
     */
    public void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // While the view is zoomed or two fingers are down, the parent may not intercept, so
            // the pager only swipes on unzoomed one-finger drags.
            getParent().requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);
        }
        // Always true, so the view keeps getting the rest of each gesture.
        return true;
    }
}
