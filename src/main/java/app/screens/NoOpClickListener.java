/*
 * Dialog click listener whose onClick is empty, so any button does nothing.
 */
package app.screens;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
