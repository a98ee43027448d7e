/*
 * Handles the "yes" answer to the set-favorite-team dialog by starting the upload task and logging
 * the choice.
 */
package app.screens;

import android.content.DialogInterface;

import app.util.Analytics;

public final class SetTeamConfirmListener implements DialogInterface.OnClickListener {

  public SetTeamConfirmListener(MyWorkoutsActivity p_activity) {
    this.activity = p_activity;
  }

  @Override
  public void onClick(DialogInterface p_dialog, int p_which) {
    MyWorkoutsActivity t_activity = this.activity;
    // The task is an inner class, so it is created on the activity instance. Its Boolean argument
    // is not read by `doInBackground`.
    t_activity.new SetFavoriteTeamTask().execute(new Boolean[]{Boolean.FALSE});
    final String t_buttonText = t_activity.getString(R.string.app_dialog_yes_button);
    Analytics.logEvent("workout_set_team", "workout_set_team_ok", t_buttonText);
  }

  public final MyWorkoutsActivity activity;
}
