/*
 * Handles the reset dialog's button: it logs the choice, deletes the app's data directory and
 * restarts the app from its launch activity.
 */
package app.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.util.Analytics;

import dk.jaldedex.common.data.App;

import java.io.File;

public final class ResetDialogListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;

    public ResetDialogListener(final BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final BaseActivity activity = this.activity;
        Analytics.logEvent("main_reset_dialog", "main_rest_dialog_ok", activity.getString(R.string.OK));

        final Context applicationContext = activity.getApplicationContext();
        final App app = App.getInstance();
        final File file = new File(App.getDataPath());

        try {
            // Only a directory is deleted. Failures while deleting are ignored, so the restart
            // still happens.
            if (file.isDirectory()) {
                App.deleteDirectory(file);
            }
        } catch (Exception e) {
            // ignore
        }

        // Starts a fresh task for the launch activity, then exits the process so that no in-memory
        // state carries over.
        applicationContext.startActivity(Intent.makeRestartActivityTask(applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName()).getComponent()));
        Runtime.getRuntime().exit(0);
    }
}
