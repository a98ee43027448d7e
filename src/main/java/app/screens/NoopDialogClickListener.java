/*
 * Dialog click listener that takes no action on any click.
 */
package app.screens;

import android.content.DialogInterface;

public final class NoopDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // nop
    }

}
