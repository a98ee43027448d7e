/*
 * Receives the downloaded participant photo for the share screen. It dismisses the progress
 * indicator, then scales the bitmap against the size of the background image view. The scaled
 * bitmap becomes the share bitmap and the background. A null bitmap or any exception only logs the
 * photo URL.
 */
package app.screens;

import android.graphics.Bitmap;
import android.util.Log;

import app.feed.ImageDownloadTask;
import dk.jaldedex.common.activities.ImageShareActivity;

public final class ShareImageCallback implements ImageDownloadTask.BitmapCallback {
    public final ImageShareActivity activity;

    public ShareImageCallback(ImageShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        ImageShareActivity activity = this.activity;
        try {
            // Progress is dismissed at once, before the result is checked, so it closes on both
            // success and failure.
            activity.dismissProgressDelayed(0);

            if (bitmap != null) {
                int targetWidth = activity.backgroundImage.getWidth();
                int targetHeight = activity.backgroundImage.getHeight();

                // Only the side that is longer in the bitmap is stretched by the bitmap's ratio.
                // For a 400x300 view and a 600x900 bitmap, the height becomes 300*900/600 = 450,
                // giving 400x450. A square bitmap keeps the view's size.
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    targetHeight = targetHeight * bitmap.getHeight() /
                                                  bitmap.getWidth();
                }

                else if (bitmap.getWidth() > bitmap.getHeight()) {
                    targetWidth = targetWidth * bitmap.getWidth() /
                                                bitmap.getHeight();
                }

                Log.d("DEBUG", String.format("Scaled BMP from %dx%d to %dx%d", new Object[] {
                    Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight()),
                    Integer.valueOf(targetWidth), Integer.valueOf(targetHeight)
                }));
                // Passing false as the filter flag scales without bilinear filtering.
                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);

                // The share bitmap and the background change only when scaling returns a bitmap.
                if (bitmap2 != null) {
                    activity.shareBitmap = bitmap2;
                    activity.showBackground(bitmap2);
                }
            }

            else {
                Log.e("ERROR", "Error downloading image: " + activity.participant.photoUrl);
            }
        } catch (Exception e) {
            Log.e("ERROR", "Error downloading image: " + activity.participant.photoUrl);
            System.out.println(e);
        }
    }
}
