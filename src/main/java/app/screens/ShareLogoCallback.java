/*
 * Download callback for a result screen: it writes the bitmap to a file whose name comes from the
 * screen's current event at the moment the download finishes.
 */
package app.screens;

import android.graphics.Bitmap;
import android.util.Log;

import app.feed.ImageDownloadTask;
import util.HttpClient;

import dk.jaldedex.common.activities.ResultActivity;

/**
 * Saves the downloaded share image as a JPEG named by event id. Id 42 gives "share_logo_42.jpg".
 */
public final class ShareLogoCallback implements ImageDownloadTask.BitmapCallback {
    public final ResultActivity resultActivity;

    public ShareLogoCallback(final ResultActivity resultActivity) {
        this.resultActivity = resultActivity;
    }

    @Override
    public final void onBitmapLoaded(final Bitmap bitmap) {
        if (bitmap != null) {
            // The event id is read when the bitmap arrives, not when the download started, so
            // currentEvent must still be set at that point.
            HttpClient.saveBitmap(bitmap, "share_logo_" + this.resultActivity.currentEvent.eventId + ".jpg", Bitmap.CompressFormat.JPEG);
        } else {
            // A null bitmap is only logged; no file is written.
            Log.e("ERROR", "Error downloading image");
        }
    }
}
