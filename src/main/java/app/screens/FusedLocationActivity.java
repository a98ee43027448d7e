/*
 * Gives subclasses a stream of location fixes from the fused location provider and keeps the best
 * one. onCreate builds the client and a callback that picks the best fix of each batch by
 * isBetterLocation and passes it to onLocationChanged. onLocationChanged stores the fix in
 * lastLocation and App.lastLocation when it beats the current one. startLocationUpdates checks the
 * fine-location permission, asking for it when told to, and registers the callback. The permission
 * result and onResume call it again, and stopLocationUpdates unregisters. onCreate must have run
 * before any of these, since they use the client and callback it sets.
 */
package app.screens;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.WorkSource;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import common.LastLocationListener;
import dk.jaldedex.common.data.App;
import util.TimeUtils;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity base that owns a fused location client and keeps the best fix seen so far.
 */
public class FusedLocationActivity extends ThemedActivity
{
   public FusedLocationProviderClient locationClient;
   /**
    * The same callback object must be passed to removeLocationUpdates, so it is built once and
    * never replaced.
    */
   public LocationCallback locationCallback;
   /**
    * The best fix this activity has seen; it is null until the first fix, which then always wins.
    */
   public Location lastLocation;
   /**
    * Set once updates are registered and cleared by stopLocationUpdates. onResume re-registers
    * while it is true.
    */
   public boolean locationUpdatesActive;

   public FusedLocationActivity()
   {
      this.lastLocation = null;
      this.locationUpdatesActive = false;
   }

   /**
    * A null currentBest always loses. A fix more than two minutes (120000 ms) newer wins, and one
    * more than two minutes older loses. Inside that window, a more accurate fix wins, and a newer
    * fix wins if it is no less accurate. A newer fix from the same provider also wins if it is at
    * most 200 m worse. Example: 60 s newer, same provider, accuracy 250 vs 100 gives a delta of
    * 150, which wins; 350 vs 100 loses.
    */
   public static boolean isBetterLocation(Location location, Location currentBest)
   {
      boolean result;
      if(currentBest == null)
      {
         result = true;
      }
      else
      {
         // getTime is in milliseconds, so 120000 is a two-minute window, and a positive delta
         // means location is the newer fix.
         long timeDelta = location.getTime() - currentBest.getTime();
         // The bounds are strict: a fix exactly 120000 ms newer is not significantly newer and
         // goes on to the accuracy checks.
         boolean isSignificantlyNewer = timeDelta > 120000L;
         boolean isSignificantlyOlder;
         if(timeDelta < -120000L)
         {
            isSignificantlyOlder = true;
         }
         else
         {
            isSignificantlyOlder = false;
         }

         boolean isNewer;
         // Equal timestamps count as not newer, so a fix identical to the current best never
         // replaces it.
         if(timeDelta > 0L)
         {
            isNewer = true;
         }
         else
         {
            isNewer = false;
         }

         if(isSignificantlyNewer)
         {
            result = true;
         }
         else if(isSignificantlyOlder)
         {
            result = false;
         }
         else
         {
            // The accuracy delta is truncated to int, so a difference under one metre counts as
            // neither more nor less accurate.
            int accuracyDelta = (int)(location.getAccuracy() - currentBest.getAccuracy());
            boolean isLessAccurate;
            // getAccuracy is a radius in metres, so a positive delta means the new fix is less
            // accurate.
            if(accuracyDelta > 0)
            {
               isLessAccurate = true;
            }
            else
            {
               isLessAccurate = false;
            }

            boolean isMoreAccurate;
            if(accuracyDelta < 0)
            {
               isMoreAccurate = true;
            }
            else
            {
               isMoreAccurate = false;
            }

            boolean isSignificantlyLessAccurate;
            if(accuracyDelta > 200)
            {
               isSignificantlyLessAccurate = true;
            }
            else
            {
               isSignificantlyLessAccurate = false;
            }

            String provider = location.getProvider();
            String currentProvider = currentBest.getProvider();
            boolean isSameProvider;
            // Null providers match only when both are null.
            if(provider == null)
            {
               if(currentProvider == null)
               {
                  isSameProvider = true;
               }
               else
               {
                  isSameProvider = false;
               }
            }
            else
            {
               isSameProvider = provider.equals(currentProvider);
            }

            // Greater accuracy wins even for an older fix inside the window. Example: 90 s older
            // with accuracy 10 against 30 gives a delta of -20 and wins. A fix 30 s newer with
            // accuracy 30 against 10 from another provider loses.
            if(isMoreAccurate)
            {
               result = true;
            }
            else if(isNewer && !isLessAccurate)
            {
               result = true;
            }
            else if(isNewer && !isSignificantlyLessAccurate && isSameProvider)
            {
               result = true;
            }
            else
            {
               result = false;
            }
         }
      }

      return result;
   }

   /**
    * Returns true only when fine location is granted (0 is PERMISSION_GRANTED). The alert needs
    * the "did_request_location" flag. With both arguments true, the flag is written first, so the
    * alert shows alongside the request.
    */
   public final boolean checkLocationPermission(boolean requestIfNeeded, boolean alertIfDenied)
   {
      // Only fine location is checked; coarse permission alone counts as not granted.
      if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
      {
         if(requestIfNeeded)
         {
            // Request code 888 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 888);
            // The flag is written right after the request, whatever the user answers, and nothing
            // in this class clears it.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("dk.jaldedex.did_request_location", true);
            // commit() writes synchronously, so the read just below already sees the flag.
            editor.commit();
         }

         // Without requestIfNeeded, the alert shows only if some earlier call already asked, so a
         // first silent check raises no alert.
         if(alertIfDenied && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dk.jaldedex.did_request_location", false))
         {
            this.showAlert(R.string.app_location_service_disabled_title, R.string.app_location_service_disabled_message, "app_location_service_disabled_alert");
         }

         return false;
      }

      return true;
   }

   public final void checkLocationSettings(boolean requestIfNeeded, boolean alertIfDenied)
   {
      if(this.checkLocationPermission(requestIfNeeded, alertIfDenied))
      {
         // addOnSuccessListener with an activity removes the listener when this activity stops, so
         // a late answer is dropped. Without permission nothing is asked.
         this.locationClient.getLastLocation().addOnSuccessListener(this, new LastLocationListener(this));
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
      this.locationClient = client;
      this.locationCallback = new LocationCallback()
      {
         @Override
         public final void onLocationResult(LocationResult locationResult)
         {
            // A null result is ignored, and onLocationChanged is not called.
            if(locationResult != null)
            {
               FusedLocationActivity activity = FusedLocationActivity.this;
               Location best = null;

               Location candidate;
               // Keeps the best fix in the batch. best starts null, so the first fix is always
               // taken. A candidate that is not better is replaced by the current best before the
               // loop assigns it.
               for(Iterator iterator = locationResult.getLocations().iterator(); iterator.hasNext(); best = candidate)
               {
                  candidate = (Location)iterator.next();
                  activity.getClass();
                  if(!FusedLocationActivity.isBetterLocation(candidate, best))
                  {
                     candidate = best;
                  }
               }

               // Only the winner of the batch reaches onLocationChanged, which compares it again
               // with lastLocation.
               activity.onLocationChanged(best);
            }
         }
      };
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Other request codes are left to the superclass.
      if(requestCode == 888)
      {
         // An empty grantResults, as on a cancelled dialog, is treated as a denial.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            boolean requestIfNeeded;
            // Asks for permission again only if it was never requested before.
            if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dk.jaldedex.did_request_location", false))
            {
               requestIfNeeded = true;
            }
            else
            {
               requestIfNeeded = false;
            }

            this.startLocationUpdates(requestIfNeeded);
         }
         else
         {
            this.onLocationUpdateFailure();
         }
      }

   }

   @Override
   public void onResume()
   {
      super.onResume();
      // locationUpdatesActive is cleared only by stopLocationUpdates, so updates come back here
      // until that is called.
      if(this.locationUpdatesActive)
      {
         boolean requestIfNeeded;
         if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dk.jaldedex.did_request_location", false))
         {
            requestIfNeeded = true;
         }
         else
         {
            requestIfNeeded = false;
         }

         // Calling requestLocationUpdates again with the same callback replaces the earlier
         // request rather than adding one, so resuming does not double the updates.
         this.startLocationUpdates(requestIfNeeded);
      }

   }

   /**
    * An overridable hook for a denied or unavailable permission; this base version only logs.
    */
   public void onLocationUpdateFailure()
   {
      Log.d("BaseLocationV2Activity", "onLocationUpdateFailure");
   }

   public final void startLocationUpdates(boolean requestIfNeeded)
   {
      Log.d("DEBUG", "startLocationUpdates()");
      // No alert is shown from here, whatever requestIfNeeded is.
      if(this.checkLocationPermission(requestIfNeeded, false))
      {
         // Priority 100 is high accuracy with a 5000 ms interval. min(2000, 5000) = 2000 and
         // max(0, 5000) = 5000.
         LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L).setMinUpdateIntervalMillis(2000L).build();
         // Callbacks are delivered on this thread's looper, so this must run on a looper thread
         // such as the main thread.
         Looper looper = Looper.myLooper();
         this.locationClient.requestLocationUpdates(request, this.locationCallback, looper);
         // The flag is set only after a successful registration, so a call without permission does
         // not make onResume retry.
         this.locationUpdatesActive = true;
      }
      else if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dk.jaldedex.did_request_location", false))
      {
         this.onLocationUpdateFailure();
      }
   }

   public final void stopLocationUpdates()
   {
      Log.d("DEBUG", "stopLocationUpdates()");
      // Unregisters by the same callback and type name used at registration. The task result is
      // discarded.
      this.locationClient.removeLocationUpdates(this.locationCallback);
      // After this, onResume no longer restarts updates.
      this.locationUpdatesActive = false;
   }

   /**
    * lastLocation and App.lastLocation change only for a better fix. The log line is written for
    * every fix.
    */
   public void onLocationChanged(Location location)
   {
      // age and accuracy are used only in the log line.
      long age = TimeUtils.elapsedSince(location.getTime());
      float accuracy = location.getAccuracy();
      // The fix is compared with this activity's own lastLocation, not App.lastLocation, so the
      // first fix in a new activity always replaces the shared value.
      boolean isBetter = isBetterLocation(location, this.lastLocation);
      if(isBetter)
      {
         this.lastLocation = location;
         App.lastLocation = location;
      }

      Log.d("BaseLocationV2Activity", String.format("onLocationChanged: {%s, %s}, age=%d, accuracy=%f, bearing=%f, best=%s", Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()), Long.valueOf(age), Float.valueOf(accuracy), Float.valueOf(location.getBearing()), isBetter ? "true" : "false"));
   }
}
