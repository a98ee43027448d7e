/*
 * Handles a dialog button by downloading the current participant's photo for sharing. It acts only
 * if the activity has a participant whose photoUrl is not empty. It shows a progress message, then
 * starts an ImageDownloadTask with the photo URL, the activity's shareBitmap and a
 * ShareImageCallback bound to the same activity.
 */
package app.screens;

import android.content.DialogInterface;

import app.feed.ImageDownloadTask;
import app.feed.Result;

import dk.jaldedex.common.activities.ImageShareActivity;

public final class SendImageClickListener implements DialogInterface.OnClickListener {
   public final ImageShareActivity activity;

   public SendImageClickListener(ImageShareActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ImageShareActivity activity = this.activity;
      Result participant = activity.participant;
      // The participant is checked for null before photoUrl is read. photoUrl itself is expected
      // to be non-null.
      if(participant != null && participant.photoUrl.length() > 0) {
         String message = activity.getString(R.string.downloading_image);
         activity.showProgress(message);
         (new ImageDownloadTask(activity.participant.photoUrl, activity.shareBitmap, new ShareImageCallback(activity))).execute(new Void[0]);
      }
   }
}
