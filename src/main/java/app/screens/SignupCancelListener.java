/*
 * Negative button handler of the signup dialog; it only logs the cancel to analytics, labelled
 * with the dialog's localized cancel text.
 */
package app.screens;

import android.content.DialogInterface;

import dk.jaldedex.common.R;

import app.util.Analytics;

public final class SignupCancelListener implements DialogInterface.OnClickListener {
	public final BaseMainActivity host;

	public SignupCancelListener(BaseMainActivity host) {
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int ignored) {
		Analytics.logEvent("main_show_signup_dialog", "main_show_signup_dialog_cancel", host.getString(R.string.signup_dialog_cancel));
	}
}
