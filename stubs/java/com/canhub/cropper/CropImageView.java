// Stand-in for CanHub's Android Image Cropper (com.canhub.cropper), CropImageView: shows the picked
// image with a crop window that keeps the requested aspect ratio and can be dragged over the image.
// Every served version of the library needs androidx newer than this build's aapt allows.
package com.canhub.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** When the thirds lines of the crop window are drawn. */
    public enum Guidelines { OFF, ON_TOUCH, ON }

    /** Outcome of a crop: the source, the written result and any error. */
    public static class CropResult {
        /**
         * Only three values are kept; the library's CropResult also carries the cropped bitmap,
         * the crop rectangle, the crop points, the rotation and the sample size.
         */
        private final Uri originalUri;
        private final Uri uriContent;
        private final Exception error;

        public CropResult(Uri originalUri, Uri uriContent, Exception error) {
            this.originalUri = originalUri;
            this.uriContent = uriContent;
            this.error = error;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        /** The cropped image (a file Uri), null when the crop failed. */
        public Uri getUriContent() {
            return uriContent;
        }

        public Exception getError() {
            return error;
        }
    }

    private Bitmap bitmap;
    private CropImageOptions options = new CropImageOptions();
    /** Crop window in image pixels. */
    private final RectF window = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touching;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public void setImageBitmap(Bitmap image, CropImageOptions cropOptions) {
        bitmap = image;
        options = cropOptions != null ? cropOptions : new CropImageOptions();
        resetCropWindow();
        invalidate();
    }

    /** The largest window of the wanted aspect ratio inside the padded image, centred. */
    private void resetCropWindow() {
        if (bitmap == null) {
            window.setEmpty();
            return;
        }
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float availW = w * (1 - 2 * options.initialCropWindowPaddingRatio);
        float availH = h * (1 - 2 * options.initialCropWindowPaddingRatio);
        if (options.fixAspectRatio && options.aspectRatioX > 0 && options.aspectRatioY > 0) {
            float ratio = options.aspectRatioX / (float) options.aspectRatioY;
            if (availW / availH > ratio) {
                availW = availH * ratio;
            } else {
                availH = availW / ratio;
            }
        }
        window.set((w - availW) / 2, (h - availH) / 2, (w + availW) / 2, (h + availH) / 2);
    }

    public Rect getCropRect() {
        Rect rect = new Rect();
        window.round(rect);
        if (bitmap != null) {
            rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return rect;
    }

    /** The part of the image under the crop window, null without an image. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect rect = getCropRect();
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, Math.max(1, rect.width()), Math.max(1, rect.height()));
    }

    private float scale() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float s = scale();
        float left = (getWidth() - bitmap.getWidth() * s) / 2, top = (getHeight() - bitmap.getHeight() * s) / 2;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(s, s);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // dim what is cut away
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, bitmap.getWidth(), window.top, paint);
        canvas.drawRect(0, window.bottom, bitmap.getWidth(), bitmap.getHeight(), paint);
        canvas.drawRect(0, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, bitmap.getWidth(), window.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 / s);
        canvas.drawRect(window, paint);
        if (options.guidelines == Guidelines.ON || (options.guidelines == Guidelines.ON_TOUCH && touching)) {
            paint.setStrokeWidth(1 / s);
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3, y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, paint);
                canvas.drawLine(window.left, y, window.right, y, paint);
            }
        }
        canvas.restore();
    }

    /** Dragging moves the crop window; it stays inside the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch only moves the window; there are no corner or edge handles to resize it, as the
        // library's view has.
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float s = scale();
                float dx = (event.getX() - lastX) / s, dy = (event.getY() - lastY) / s;
                dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, dx));
                dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, dy));
                window.offset(dx, dy);
                break;
            default:
                touching = false;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }
}
