/*
 * Closes the given compass activity when a dialog button with this listener is pressed, whatever
 * the button or dialog.
 */
package app.screens;

import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener
{
   public final CompassActivity activity;

   public FinishOnClickListener(CompassActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      this.activity.finish();
   }
}
