package app.screens;

import maps.MapController;

/**
 * Runs once the map is ready, shows the route, then clears itself so it does not fire again.
 */
public final class CloseCallback implements MapController.ReadyCallback
{
   public final RouteMapActivity activity;

   public CloseCallback(RouteMapActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onReady()
   {
      this.activity.showRoute(true, false, false);
      this.activity.map.setReadyCallback(null);
   }
}
