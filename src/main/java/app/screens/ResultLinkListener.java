/*
 * Dialog button handler that opens the current event's locality string as a URL in an external app
 * and logs it as a browser event.
 */
package app.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import util.StringUtils;

import dk.jaldedex.common.activities.ResultActivity;

public final class ResultLinkListener implements DialogInterface.OnClickListener {
    public final ResultActivity resultActivity;

    public ResultLinkListener(final ResultActivity resultActivity) {
        this.resultActivity = resultActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final ResultActivity resultActivity = this.resultActivity;
        // An empty locality does nothing; locality must not be null, since length is called on it.
        if (resultActivity.currentEvent.locality.length() > 0) {
            try {
                // Exceptions from starting the view or logging, such as no app handling the URI,
                // are caught and printed.
                resultActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(resultActivity.currentEvent.locality)));
                resultActivity.overridePendingTransition(2130771999, 2130772002);
                // The sanitized locality serves as both key and title.
                BaseActivity.logBrowserEvent(StringUtils.sanitize(resultActivity.currentEvent.locality), StringUtils.sanitize(resultActivity.currentEvent.locality));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
