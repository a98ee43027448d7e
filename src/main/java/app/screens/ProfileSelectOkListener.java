/*
 * Positive button handler of a profile selection dialog: it returns the selected profile to the
 * caller as the activity result.
 */
package app.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import dk.jaldedex.common.activities.SearchProfileActivity;

import app.util.Analytics;

public final class ProfileSelectOkListener implements DialogInterface.OnClickListener {
	public final SearchProfileActivity activity;

	public ProfileSelectOkListener(SearchProfileActivity activity) {
		this.activity = activity;		
	}

	@Override
	public final void onClick(DialogInterface dialog, int ignored) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("dk.jaldedex.profile", activity.selectedProfile);
		// The result is set before onBackPressed closes the activity, so the caller receives the
		// profile with RESULT_OK.
		activity.setResult(Activity.RESULT_OK, returnIntent);
		Analytics.logEvent("profile_select", "profile_select_ok", "Profile select ok");
		activity.onBackPressed();
	}
}
