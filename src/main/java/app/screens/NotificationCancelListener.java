/*
 * Logs the cancel choice of the results-notification dialog and does nothing else.
 */
package app.screens;

import android.content.DialogInterface;

import dk.jaldedex.common.activities.ParticipantActivity;

import app.util.Analytics;

/**
 * OnClickListener, a callback to be invoked when certain action
 * has been performed from a dialog-view (button-panel).
 */
public final class NotificationCancelListener implements DialogInterface.OnClickListener {

  public NotificationCancelListener(final ParticipantActivity p_activity) {
    this.activity = p_activity;
  }

  @Override
  public void onClick(DialogInterface p_dialog, int p_which) {
    // The event has fixed category, action and label values, whichever button index is passed in.
    Analytics.logEvent("results_details_push", "results_details_push_cancel", "Cancel Notification");
  }

  public final ParticipantActivity activity;
}
