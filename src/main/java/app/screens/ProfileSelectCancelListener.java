/*
 * Negative button handler of a profile selection dialog: it drops the selection held by the search
 * profile activity and logs the cancel.
 */
package app.screens;

import android.content.DialogInterface;

import dk.jaldedex.common.activities.SearchProfileActivity;

import app.util.Analytics;

public final class ProfileSelectCancelListener implements DialogInterface.OnClickListener {
	public final SearchProfileActivity activity;

	public ProfileSelectCancelListener(SearchProfileActivity activity) {
		this.activity = activity;		
	}

	@Override
	public final void onClick(DialogInterface dialog, int ignored) {
		// Clearing it means a later confirm would return no profile.
		activity.selectedProfile = null;
		Analytics.logEvent("profile_select", "profile_select_cancel", "Profile select cancel");
	}
}
