/*
 * Positive button handler of the signup dialog: it logs the choice, opens the page built by the
 * host for the signup item and marks the host as launching a page.
 */
package app.screens;

import android.content.DialogInterface;

import app.feed.Item;

import dk.jaldedex.common.R;

import app.util.Analytics;

public final class SignupOkListener implements DialogInterface.OnClickListener {
	public final BaseMainActivity host;
	public final Item signup;

	public SignupOkListener(BaseMainActivity host, Item signup) {
		this.host = host;
		this.signup = signup;
	}

	@Override
	public final void onClick(DialogInterface dialog, int ignored) {
		Analytics.logEvent("main_show_signup_dialog", "main_show_signup_dialog_ok", host.getString(R.string.signup_dialog_ok));
		host.startActivity(host.createIntentForItem(signup));
		host.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		// Set after the start call, recording on the host that a page was opened from here.
		host.launchingPage = true;
	}
}
