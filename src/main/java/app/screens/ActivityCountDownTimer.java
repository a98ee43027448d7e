/*
 * Drives timed behaviour for three screens through one CountDownTimer subclass, and the
 * constructor that is used fixes the type code and the target activity. Type 0 serves a route map:
 * while its locationMode is 3, every tick turns the camera to the compass azimuth, and on finish
 * the timer replaces itself with a fresh 60-second timer. Type 1 advances a participant's race
 * results late in the countdown and reloads data on finish. Type 2 counts an overlay button down
 * and then turns it into a clickable close button.
 */
package app.screens;

import android.os.CountDownTimer;
import android.widget.Button;

import app.feed.Organizer;
import app.feed.Result;
import app.feed.RaceTracker;
import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ResultActivity;

import java.util.List;

public final class ActivityCountDownTimer extends CountDownTimer
{
   /**
    * Selects the branch in onTick and onFinish: 0 is the route map, 1 the participant screen and 2
    * the result screen. Any other value takes the participant branch.
    */
   public final int type;
   public final ThemedActivity target;

   public ActivityCountDownTimer(ResultActivity activity, long millisInFuture)
   {
      // Ticks once a second, so each tick in onTick takes one second off the event's duration.
      super(millisInFuture, 1000L);
      this.type = 2;
      this.target = activity;
   }

   public ActivityCountDownTimer(ParticipantActivity activity, long millisInFuture, long countDownInterval)
   {
      super(millisInFuture, countDownInterval);
      this.type = 1;
      this.target = activity;
   }

   public ActivityCountDownTimer(RouteMapActivity activity)
   {
      super(60000L, 1000L);
      this.type = 0;
      this.target = activity;
   }

   @Override
   public final void onFinish()
   {
      int type = this.type;
      ThemedActivity target = this.target;
      switch(type)
      {
      case 1:
      default:
         ((ParticipantActivity)target).reloadData();
         return;
      case 0:
         RouteMapActivity routeActivity = (RouteMapActivity)target;
         // Outside locationMode 3 the timer ends without restarting, so no further camera turns
         // come from this timer.
         if(routeActivity.locationMode == 3)
         {
            CountDownTimer timer = routeActivity.countDownTimer;
            if(timer != null)
            {
               timer.cancel();
            }

            routeActivity.countDownTimer = null;
            // The old timer is cancelled and replaced rather than reused, so the map keeps one
            // live timer turning the camera in 60-second cycles.
            routeActivity.countDownTimer = new ActivityCountDownTimer(routeActivity);
            routeActivity.countDownTimer.start();
            return;
         }
         break;
      case 2:
         Button closeButton = (Button)target.findViewById(R.id.overlay_button);
         closeButton.setText("X");
         closeButton.setClickable(true);
         // Clearing the activity's reference after cancelling marks the countdown as finished for
         // any code that checks splashTimer for null.
         CountDownTimer splashTimer = ((ResultActivity)target).splashTimer;
         if(splashTimer != null)
         {
            splashTimer.cancel();
         }

         ((ResultActivity)target).splashTimer = null;
         return;
      }

   }

   @Override
   public final void onTick(long millisUntilFinished)
   {
      int type = this.type;
      ThemedActivity target = this.target;
      switch(type)
      {
      case 1:
      default:
         ParticipantActivity participantActivity = (ParticipantActivity)target;
         Organizer settings = participantActivity.event.organizer;
         // Results advance only once the time left falls below a threshold from the organizer.
         // That threshold is recordedSeconds when preferRecorded is set and liveSeconds otherwise,
         // and it is compared directly with the milliseconds remaining.
         if(millisUntilFinished < (settings.preferRecorded ? settings.recordedSeconds : settings.liveSeconds))
         {
            RaceTracker results = participantActivity.results;
            if(results != null)
            {
               List<Result> items = results.entries;
               if(items != null && items.size() > 0)
               {
                  // Entries are read again after tick. The first element, or null when the list is
                  // empty, becomes the shown participant and reloads the adapter.
                  participantActivity.results.tick(false);
                  RaceTracker updatedResults = participantActivity.results;
                  List<Result> updatedItems = updatedResults.entries;
                  Result firstResult;
                  if(updatedItems != null && updatedItems.size() > 0)
                  {
                     firstResult = updatedResults.entries.get(0);
                  }
                  else
                  {
                     firstResult = null;
                  }

                  participantActivity.participant = firstResult;
                  participantActivity.listAdapter.reload(firstResult);
               }
            }
         }
         return;
      case 0:
         RouteMapActivity routeActivity = (RouteMapActivity)target;
         if(routeActivity.locationMode == 3)
         {
            routeActivity.updateCameraBearing(routeActivity.azimuth);
            return;
         }
         break;
      case 2:
         Button closeButton = (Button)target.findViewById(R.id.overlay_button);
         Object[] args = new Object[1];
         long secondsLeft = ((ResultActivity)target).currentEvent.duration;
         boolean hasTimeLeft;
         if(secondsLeft > 0L)
         {
            hasTimeLeft = true;
         }
         else
         {
            hasTimeLeft = false;
         }

         Long boxedSeconds = secondsLeft;
         args[0] = boxedSeconds;
         // Shows the seconds before decrementing. A duration of 3 displays 3, 2, 1, 0 over four
         // ticks and then stays at 0 until onFinish sets the text to X.
         closeButton.setText(String.format("%d", args));
         if(hasTimeLeft)
         {
            ((ResultActivity)target).currentEvent.duration = secondsLeft - 1L;
            return;
         }
      }

   }
}
