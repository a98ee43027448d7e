/*
 * Handles the dialog button that toggles the push subscription. On Android 13 and later it first
 * makes sure the notification permission is granted, and launches the permission request when it
 * is not.
 */
package app.screens;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import dk.jaldedex.common.activities.ParticipantActivity;

/**
 * Interface definition for a callback to be invoked when certain action has been performed from a dialog-view (button-panel).
 * Toggles the push subscription, asking for the notification permission first where needed.
 */
public final class NotificationPermissionListener implements DialogInterface.OnClickListener {

  public NotificationPermissionListener(final ParticipantActivity p_activity) {
    this.activity = p_activity;
  }

  @Override
  public void onClick(DialogInterface p_dialog, int p_which) {
    // Before Android 13, posting notifications needs no runtime permission, so the subscription is
    // toggled directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this.activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
        this.activity.togglePushSubscription(); // Permission already granted
      } else {
        this.activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
        // The activity's launcher shows the system prompt; what follows depends on how the
        // activity handles the result.
        this.activity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
      }
    } else {
      this.activity.togglePushSubscription();
    }
  }

  public final ParticipantActivity activity;
}
