/*
 * Draws the route on the route map screen the first time its map finishes loading, then removes
 * itself from that map; the activity's map must be set by then.
 */
package app.screens;

import com.google.android.gms.maps.GoogleMap;

/**
 * Runs once the map is ready, shows the route, then clears itself so it does not fire again.
 */
public final class RouteMapLoadedCallback implements GoogleMap.OnMapLoadedCallback
{
   public final RouteMapActivity activity;

   public RouteMapLoadedCallback(RouteMapActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onMapLoaded()
   {
      this.activity.showRoute(true, false, false);
      this.activity.map.setOnMapLoadedCallback(null);
   }
}
