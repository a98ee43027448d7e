/*
 * Logs the "no" answer to the set-favorite-team dialog, labelled with the button's text.
 */
package app.screens;

import android.content.DialogInterface;

import app.util.Analytics;

/**
 * OnClickListener, a callback to be invoked when certain action
 * has been performed from a dialog-view (button-panel).
 */
public final class SetTeamCancelListener implements DialogInterface.OnClickListener {

  public SetTeamCancelListener(final MyWorkoutsActivity p_activity) {
    this.activity = p_activity;
  }

  @Override
  public void onClick(DialogInterface p_dialog, int p_which) {
    // The label is the localized no-button text, the same string the dialog shows.
    final String t_buttonText = this.activity.getString(R.string.app_dialog_no_button);
    Analytics.logEvent("workout_set_team", "workout_set_team_cancel", t_buttonText);
  }

  public final MyWorkoutsActivity activity;
}
