/*
 * Receives a downloaded overlay image for a ResultActivity, shows it in the overlay panel and
 * starts a countdown based on the current event's duration. Any running splash timer is cancelled
 * and replaced.
 */
package app.screens;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.feed.ImageDownloadTask;

import dk.jaldedex.common.activities.ResultActivity;

public final class ResultImageCallback implements ImageDownloadTask.BitmapCallback {
    public final ResultActivity resultActivity;

    public ResultImageCallback(final ResultActivity resultActivity) {
        this.resultActivity = resultActivity;
    }

    @Override
    public final void onBitmapLoaded(final Bitmap imageBitmap) {
        final ResultActivity resultActivity = this.resultActivity;
        if (imageBitmap != null) {
            ((ImageView) resultActivity.findViewById(R.id.overlay_image)).setImageBitmap(imageBitmap);
            ((RelativeLayout) resultActivity.findViewById(R.id.overlay_panel)).setVisibility(View.VISIBLE);
            if (resultActivity.splashTimer != null) {
                resultActivity.splashTimer.cancel();
            }
            resultActivity.splashTimer = null;
            // The duration in seconds becomes milliseconds plus 500, e.g. 5 gives 5500; a duration
            // of 0 still gives 500 and starts the countdown, while -1 gives -500 and skips it.
            final long n = resultActivity.currentEvent.duration * 1000L + 500L;
            if (n > 0L) {
                final Button button = (Button) resultActivity.findViewById(R.id.overlay_button);
                button.setText(String.format("%d", resultActivity.currentEvent.duration));
                // The button shows the seconds and starts out not clickable.
                button.setClickable(false);
                resultActivity.splashTimer = new ActivityCountDownTimer(resultActivity, n);
                resultActivity.splashTimer.start();
            }
        } else {
            // A null bitmap only logs the event's route code, and the overlay stays as it was.
            Log.e("ERROR", "Error downloading image: " + resultActivity.currentEvent.routeCode);
        }
    }
}
