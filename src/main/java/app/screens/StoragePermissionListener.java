/*
 * Asks for write access to external storage when its dialog button is pressed. It passes a fixed
 * request code so the activity's permission result can be matched to this request.
 */
package app.screens;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import dk.jaldedex.common.activities.ParticipantActivity;

/**
 * Task for requesting permissions by user
 */
public final class StoragePermissionListener implements DialogInterface.OnClickListener {
  public StoragePermissionListener(final ParticipantActivity p_activity) {
    this.activity = p_activity;
    this.permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // The activity's permission callback receives 1234 and can use it to tell this request from
    // others.
    this.requestCode = 1234;
  }

  @Override
  public void onClick(DialogInterface p_dialog, int p_which) {
    final String[] notificationPermissions = {this.permission};
    // Exactly one permission is requested, and the answer arrives in the activity's permission
    // result callback.
    ActivityCompat.requestPermissions(this.activity, notificationPermissions, this.requestCode);
  }

  public final ParticipantActivity activity;
  public final int requestCode;
  public final String permission;
}
