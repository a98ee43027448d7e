/*
 * Robolectric tests of the route map screen. openMap builds MapsActivity and idles the main looper
 * so work posted during setup has run. The tests then read the map's polylines, markers, overlays
 * and camera directly. They drive the screen through its buttons, dialogs and activity results,
 * and feed it location fixes and sensor events through the location and sensor shadows. Permission
 * grants are set on the application shadow and then handed to onRequestPermissionsResult directly,
 * and the marker-kind choice is read back from App's preferences.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.feed.MapPoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import dk.jaldedex.common.data.App;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The route map as the drawer's "map" item opens it: the route of map_data.xml (chm_route.csv,
 * chm_points.csv) drawn on the maps stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /**
     * Builds the screen from a plain intent and runs the main looper until idle; without the idle,
     * drawing work posted during setup might not have reached the map when a test reads it.
     */
    static MapsActivity openMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return maps;
    }

    /**
     * Linear search over all markers by exact title. The first match wins, and a missing title
     * fails the test with an AssertionError naming it.
     */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * Depth-first, pre-order search of a view tree for the first view of the given type. The root
     * itself counts, a view that is not a group ends its branch, and null means there is no match
     * anywhere below.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showsTheRouteWithItsMarkersAndOverlay() {
        MapsActivity maps = openMap();
        GoogleMap map = maps.map;
        assertNotNull(map);

        Polyline route = map.getPolylines().get(0);
        // The whole route has 31 points and starts at its first point, 55.7005 / 12.572.
        assertEquals(31, route.getPoints().size());
        assertEquals(new LatLng(55.7005, 12.572), route.getPoints().get(0));
        // The line colour comes from the rail colour resource.
        assertEquals(maps.getResources().getColor(R.color.lineRailColor), route.getColor());

        // every kind but the user's location: 21 km pins, start, finish, 4 drink stations,
        // 2 toilets, 4 first aid tents, 3 music points
        assertEquals(36, maps.stopMarkers.length);
        // The km pins are titled by distance. Their tag carries the MapPoint, whose order is
        // metres along the course, so "5 km" has order 5000; a vertical anchor of 0.5 centres the
        // pin on its point.
        Marker km5 = marker(map, "5 km");
        assertEquals(5000, ((MapPoint) km5.getTag()).order);
        assertEquals(0.5f, km5.getAnchorV(), 0f);
        assertEquals("Finish, Fælledparken", marker(map, "Finish").getSnippet());

        // There is exactly one ground overlay, drawn from the finish overlay drawable.
        assertEquals(1, map.getGroundOverlays().size());
        assertEquals(R.drawable.map_overlay_finish, map.getGroundOverlays().get(0).getImage().resourceId);
        // the camera is fitted to the route
        LatLng target = map.getCameraPosition().target;
        // Any target inside this latitude 55.64–55.72, longitude 12.52–12.61 box passes, so the
        // exact fitted centre is not pinned.
        assertTrue(target.latitude > 55.64 && target.latitude < 55.72 && target.longitude > 12.52 && target.longitude < 12.61);
    }

    @Test
    public void markerKindsChosenInTheDialogAreKept() {
        MapsActivity maps = openMap();
        maps.findViewById(R.id.btnMarkers).performClick();
        // Idling lets the marker dialog show before the latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The check list is found by walking the dialog's decor view for its ListView.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // all six kinds start checked; keep only "Drink stations" (index 2)
        for (int i : new int[]{0, 1, 3, 4, 5}) list.performItemClick(null, i, i);
        // Confirming with the positive button stores the choice and redraws the markers.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Keeping only drink stations is stored as 128; the default of -17 only makes a missing
        // key fail.
        assertEquals(128, App.getPreferences().getInt("dk.jaldedex.map_markersV2", -17));
        // Only the four drink station markers remain. A freshly opened map reads the same choice
        // back from preferences, so the choice outlives the activity.
        assertEquals(4, maps.stopMarkers.length);
        assertEquals(4, openMap().stopMarkers.length);
    }

    @Test
    public void sectionToggleDrawsTheChosenHalf() {
        MapsActivity maps = openMap();
        // Choosing the second section redraws the route from the halfway point on.
        maps.findViewById(R.id.section_second).performClick();
        List<LatLng> route = maps.map.getPolylines().get(0).getPoints();
        // Of the 31 points, 15 remain, starting at the halfway point at 10500 m, and every
        // remaining stop marker has an order of at least 10500.
        assertEquals(15, route.size());
        assertEquals(new LatLng(55.664085, 12.56522), route.get(0)); // "Halfway", 10500 m
        for (Marker stop : maps.stopMarkers) assertTrue(((MapPoint) stop.getTag()).order >= 10500);
    }

    @Test
    public void searchReturnsAPointAndTheMapSelectsIt() {
        MapsActivity maps = openMap();
        maps.findViewById(R.id.btnSearch).performClick();
        // The search request intent is kept so the result can later be delivered back against the
        // same request.
        Intent request = shadowOf(maps).getNextStartedActivity();
        SearchMapActivity search = Robolectric.buildActivity(SearchMapActivity.class, request).setup().get();
        // The unfiltered search list holds the 36 stop markers plus 3 further entries.
        assertEquals(36 + 3, search.mapAdapter.getCount());

        search.searchField.setText("water");
        // The query "water" narrows the list to the four drink stations.
        assertEquals(4, search.mapAdapter.getCount());
        // clearing the query shows both lists again
        search.searchField.setText("");
        assertEquals(36 + 3, search.mapAdapter.getCount());

        search.searchField.setText("water");
        // Clicking position 0 of the filtered list ends the search with RESULT_OK and the chosen
        // point's id, drink1.
        search.onItemClick(null, null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("drink1", result.getStringExtra("search_selection"));

        // Feeding the result back selects that point. The destination marker takes its title and
        // shows its info window, and the camera centres on it at zoom 17.
        shadowOf(maps).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Drink station 1", maps.destinationMarker.getTitle());
        assertTrue(maps.destinationMarker.isInfoWindowShown());
        assertEquals(maps.destinationMarker.getPosition(), maps.map.getCameraPosition().target);
        assertEquals(17f, maps.map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void locationPermissionIsAskedForAndFixesFollowTheGrant() {
        Application app = RuntimeEnvironment.getApplication();
        MapsActivity maps = openMap();
        // With no permission granted, the location button requests fine location under request
        // code 888.
        maps.findViewById(R.id.btnUserLocation).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(maps).getLastRequestedPermission();
        assertEquals(888, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The grant is set on the application shadow before the callback is invoked directly, so
        // the activity sees both a granted permission and the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps.onRequestPermissionsResult(888, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.69);
        fix.setLongitude(12.57);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix reaches the activity's listener once the main looper is idled. The
        // activity keeps it as lastLocation and also stores it in App.lastLocation.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55.69, maps.lastLocation.getLatitude(), 0);
        assertEquals(maps.lastLocation, App.lastLocation);

        // a refusal turns the location mode off again
        maps.onRequestPermissionsResult(888, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, maps.locationMode);
    }

    @Test
    public void headingModeTurnsTheCameraWithTheCompass() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted and a rotation-vector sensor is registered before the map opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        MapsActivity maps = openMap();

        View button = maps.findViewById(R.id.btnUserLocation);
        // The fix that follows shows as the "My Location" marker at its own coordinates.
        button.performClick(); // off -> following the user
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.6761);
        fix.setLongitude(12.5683);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(55.6761, 12.5683), marker(maps.map, "My Location").getPosition());

        button.performClick(); // -> heading
        // device turned 90 degrees about the vertical axis: rotation vector (0, 0, sin 45°, cos 45°)
        float s = (float) Math.sin(Math.PI / 4);
        // The rotation vector (0, 0, sin 45°, cos 45°) is a 90° turn about the vertical axis; sin
        // 45° equals cos 45°, so s fills both slots.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0f, 0f, s, s}).build());
        // The looper clock is advanced by 1.1 s, so work the activity schedules up to that long
        // after the sensor event runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        // The 90° turn reads as an azimuth of 270, the camera bearing follows it, and the target
        // stays on the user's fix.
        assertEquals(270, maps.azimuth);
        assertEquals(270f, maps.map.getCameraPosition().bearing, 0.01f);
        assertEquals(new LatLng(55.6761, 12.5683), maps.map.getCameraPosition().target);
    }

    @Test
    public void withoutCompassSensorsTheAlertClosesTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity maps = openMap();
        // Two clicks go from off to following and then to heading. No rotation sensor is
        // registered in this test, so the second click brings up the alert.
        maps.findViewById(R.id.btnUserLocation).performClick();
        maps.findViewById(R.id.btnUserLocation).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The alert's positive button, labelled Close, finishes the activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(maps.isFinishing());
    }
}
