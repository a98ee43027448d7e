/*
 * Shows an event's course on a Google map. onCreate picks a route annotation, either from the
 * current event or from parsed event XML; setupMap asks Play Services for the map, and onMapReady
 * stores it, styles it and registers the click listeners. showRoute clears the map and rebuilds it
 * in a fixed order: the selected route polyline, an optional ground-overlay image, the labelled
 * stop markers, the user's location marker, and a dashed connector from that marker to a tapped
 * stop. The location button steps through display modes, and one bit of locationFlags decides
 * whether the user marker is drawn. Camera fits that fail before the map has a size are retried
 * from a map-loaded callback.
 */
package app.screens;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.jaldedex.common.data.App;

import app.R;
import app.util.Analytics;
import app.feed.AppConfig;
import app.feed.Checkpoint;
import app.feed.Event;
import app.feed.EventData;
import app.feed.EventXmlHandler;
import app.feed.MapAnnotation;
import app.feed.MapArea;
import app.feed.MapPoint;
import app.feed.PositionStats;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RouteMapActivity extends CompassActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        GoogleMap.OnPolylineClickListener {

    /**
     * Set only in onMapReady. showRoute, zoomToRoute, updateStopMarkers and the marker methods
     * dereference it without a null check, so they need onMapReady to have run first.
     */
    public GoogleMap map;
    public Marker myLocationMarker = null;
    /**
     * The stop the user last tapped. updateRoutePolyline draws the dashed connector to it from
     * myLocationMarker.
     */
    public Marker destinationMarker = null;
    /**
     * Holds one marker per point returned by route.getPoints, in the same order. updateStopMarkers
     * fills every slot when it builds the array.
     */
    public Marker[] stopMarkers = null;
    /**
     * Starts as an empty MapAnnotation and is replaced in onCreate when the chosen event has
     * mediaInfo.
     */
    public MapAnnotation route = null;
    /**
     * The dashed user-to-destination connector. It is removed and redrawn on every
     * updateRoutePolyline call.
     */
    public Polyline routePolyline = null;
    /**
     * Runs only in heading mode. Every mode change cancels it and drops it, so at most one timer
     * is live at a time.
     */
    public CountDownTimer countDownTimer = null;

    /**
     * Index passed to route.getRoute and route.getPoints, so it selects both the drawn polyline
     * and the stop markers. onRouteButtonClick sets it from a button tag.
     */
    public int selectedStopIndex = 0;
    // every layer except the user's location
    public int locationFlags = ~LAYER_MY_LOCATION;
    /**
     * Current display mode, one of the MODE_ constants below. setLocationMode compares against it
     * to skip a repeated mode and to decide which updates to start or stop.
     */
    public int locationMode = MODE_NONE;

    /**
     * MODE_NONE hides the user marker; MODE_USER also fits the camera around the user;
     * MODE_HEADING uses the compass sensors and turns the camera to the azimuth.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LOCATION = 1;
    private static final int MODE_USER = 2;
    private static final int MODE_HEADING = 3;
    /**
     * Single bit in locationFlags. Each test is `(locationFlags & LAYER_MY_LOCATION) > 0`, so only
     * bit 16 matters. The initial ~16 has every bit set except this one, so the user marker starts
     * hidden.
     */
    private static final int LAYER_MY_LOCATION = 16;

    /**
     * Connector dash pattern. The Maps API measures Gap and Dash lengths in pixels, and the
     * pattern begins with a gap, so the line starts 20 px clear of the user marker.
     */
    public static final List<PatternItem> STYLE_PATTERNS;

    static {
        STYLE_PATTERNS = Arrays.asList(new PatternItem[]{new Gap(20), new Dash(20)});
    }


    /**
     * Builds bounds from the route area: topLeft supplies the north latitude and west longitude,
     * bottomRight the south latitude and east longitude. LatLngBounds takes southwest then
     * northeast and rejects a south latitude above the north one, so topLeft must not lie south of
     * bottomRight. Does nothing when route.overlay is null.
     */
    public final void zoomToRoute() {
        // Despite its name, this method never moves the camera. It only lays the area's image over
        // the map as a ground overlay.
        MapArea routeArea = route.overlay;
        if (routeArea != null) {
            // latLng takes start's latitude and end's longitude, and latLng2 takes end's latitude
            // and start's longitude. They are the northeast and southwest corners respectively.
            LatLng latLng = new LatLng(routeArea.start.latitude, routeArea.end.longitude);
            LatLng latLng2 = new LatLng(routeArea.end.latitude, routeArea.start.longitude);
            LatLngBounds latLngBounds = new LatLngBounds(latLng2, latLng);

            // An image downloaded under the area's name in the app files directory takes
            // precedence over a bundled drawable of the same name.
            File file = new File(getFilesDir(), route.overlay.name + ".png");
            if (file.exists()) {
                GroundOverlayOptions overlayOptions = new GroundOverlayOptions();
                String fileName = route.overlay.name + ".png";
                Preconditions.checkNotNull(fileName, "fileName must not be null");
                // BitmapDescriptorFactory.fromFile resolves a bare name against the app's internal
                // storage, which is the same directory getFilesDir returned above.
                BitmapDescriptor bmpIcon = BitmapDescriptorFactory.fromFile(fileName);
                overlayOptions.image(bmpIcon);
                overlayOptions.positionFromBounds(latLngBounds);

                map.addGroundOverlay(overlayOptions);
            } else {
                // A result of zero or less means no drawable has that name, and then no overlay is
                // drawn.
                int resId = App.getDrawableId(route.overlay.name);
                if (resId > 0) {
                    GroundOverlayOptions overlayOptions = new GroundOverlayOptions();
                    overlayOptions.image(BitmapDescriptorFactory.fromResource(resId));
                    overlayOptions.positionFromBounds(latLngBounds);
                    map.addGroundOverlay(overlayOptions);
                }
            }
        }
    }

    /**
     * shouldZoom fits the camera to the route polyline; shouldZoomToStops then fits it to the stop
     * markers instead. When both are set, the stop fit is issued last. Any exception, including an
     * IOException from updateStopMarkers, is printed and ends the rebuild partway.
     */
    public final void showRoute(boolean shouldZoom, boolean shouldZoomToStops, boolean shouldAnimate) {
        try {
            // GoogleMap.clear removes every marker, polyline and overlay, so each layer below must
            // be redrawn, in this order, for the map to be complete again.
            map.clear();
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // The ground overlay is added after the route polyline, and the stop markers after
            // both. The user marker and connector come last, because the connector needs both of
            // its end markers to exist.
            drawRoutePolyline(route.getRoute(selectedStopIndex), shouldZoom, shouldAnimate);
            zoomToRoute();
            updateStopMarkers(true);
            onMapSettled(true);
            // This is the same show-or-remove step that setLocationMode ends with. It keeps the
            // user marker in step with the layer bit after the clear.
            if ((locationFlags & LAYER_MY_LOCATION) > 0) {
                updateMyLocationMarker(lastLocation);
            } else {
                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                }
                myLocationMarker = null;
            }
            updateRoutePolyline();
            if (shouldZoomToStops) {
                zoomToStopMarkers(shouldAnimate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a list of Checkpoint objects. With null or fewer than two points, nothing is drawn
     * and the camera stays put.
     */
    public final void drawRoutePolyline(ArrayList stops, boolean shouldUpdateCamera, boolean shouldAnimate) {
        int color = getResources().getColor(R.color.lineRailColor);

        PolylineOptions flightPath = new PolylineOptions();
        flightPath.width(dpToPx(3));
        flightPath.color(color);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Each point is added both to the polyline and to the bounds builder, so the camera fit
        // covers the whole line.
        if (stops != null && stops.size() > 1) {
            // route points
            for (int i = 0; i < stops.size(); i++) {
                LatLng latLng = ((Checkpoint)stops.get(i)).location;
                flightPath.add(latLng);
                builder.include(latLng);
            }

            map.addPolyline(flightPath);

            if (shouldUpdateCamera) {
                try {
                    LatLngBounds bounds = builder.build();
                    LatLng ne = bounds.northeast;
                    LatLng sw = bounds.southwest;
                    // Adds headroom above the route equal to 5% of its latitude span. For example,
                    // a span from 55.60 to 55.70 adds a point at 55.705 so the north end is not
                    // hidden under the top edge.
                    LatLng latLng = new LatLng(ne.latitude + (ne.latitude - sw.latitude) * 0.05f, ne.longitude);
                    builder.include(latLng);
                    // The 20 dp padding is converted with dpToPx. newLatLngBounds with padding
                    // throws IllegalStateException when the map view has not been laid out yet.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(20));

                    if (shouldAnimate) {
                        map.animateCamera(cameraUpdate);
                    } else {
                        map.moveCamera(cameraUpdate);
                    }
                }
                catch (IllegalStateException e) {
                    // the map has no size yet; retry once it has loaded
                    map.setOnMapLoadedCallback(new RouteMapLoadedCallback(this));
                }
            }
        }
    }

    /**
     * Converts dp to pixels using the display density, then truncates. At density 2.0, dp 3 gives
     * 6.75, which becomes 6; at density 1.5, dp 11 gives 17.25, which becomes 17.
     */
    public final int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.75f);
    }

    /**
     * Changes the display mode. Passing the current mode does nothing. Afterwards the user marker
     * and connector are redrawn so they match the new layer bit and icon.
     */
    public final void setLocationMode(final int mode) {
        if (mode == locationMode) {
            return;
        }
        // Sets the layer bit unconditionally, so that MODE_NONE can clear it with XOR. For
        // example, flags 0x10 XOR 0x10 gives 0, whereas XOR on an already clear bit would set it.
        locationFlags |= LAYER_MY_LOCATION; // always show location
        switch (mode) {
            case MODE_NONE:
                locationFlags ^= LAYER_MY_LOCATION; // disable layer
                stopLocationUpdates();
                sensorManager.unregisterListener(this);
                sensorsRegistered = false;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = null;
                ((ImageButton) findViewById(R.id.btnUserLocation)).setImageResource(R.drawable.ic_location_off_24dp);
                break;
            case MODE_LOCATION:
                // Location updates start only when coming from MODE_NONE; moving from
                // MODE_LOCATION to MODE_USER keeps the running updates.
                if (locationMode == MODE_NONE) {
                    startLocationUpdates(true);
                }
                if (locationMode == MODE_HEADING) {
                    stopLocationUpdates();
                    sensorManager.unregisterListener(this);
                    sensorsRegistered = false;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    countDownTimer = null;
                }
                ((ImageButton) findViewById(R.id.btnUserLocation)).setImageResource(R.drawable.ic_my_location_24dp);
                break;
            case MODE_USER:
                if (locationMode == MODE_NONE) {
                    startLocationUpdates(true);
                }
                if (locationMode == MODE_HEADING) {
                    stopLocationUpdates();
                    sensorManager.unregisterListener(this);
                    sensorsRegistered = false;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    countDownTimer = null;
                }
                ((ImageButton) findViewById(R.id.btnUserLocation)).setImageResource(R.drawable.ic_my_location_24dp);
                break;
            // Entering heading mode registers the sensors and replaces any earlier timer with a
            // new ActivityCountDownTimer. It then turns the camera to the last known azimuth right
            // away.
            case MODE_HEADING:
                registerSensors();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = null;
                countDownTimer = new ActivityCountDownTimer(this).start();
                updateCameraBearing(azimuth);
                ((ImageButton) findViewById(R.id.btnUserLocation)).setImageResource(R.drawable.ic_explore_24dp);
                break;
        }
        // The mode is stored before the marker is redrawn, because updateMyLocationMarker picks
        // its icon and camera behaviour from locationMode.
        locationMode = mode;

        if ((locationFlags & LAYER_MY_LOCATION) > 0) {
            updateMyLocationMarker(lastLocation);
        } else {
            if (myLocationMarker != null) {
                myLocationMarker.remove();
            }
            myLocationMarker = null;
        }
        updateRoutePolyline();
    }

    /**
     * Runs only while no map is stored. With Play Services present, it asks the fragment for the
     * map, which arrives later in onMapReady.
     */
    public final void setupMap() {
        if (map == null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            switch(resultCode) {
                case ConnectionResult.SUCCESS:
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);
                    break;
                default:
                    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                        // For a resolvable error, Play Services shows its own dialog, opened with
                        // request code 1, and the activity stays open.
                        GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1).show();
                    } else {
                        // An error the user cannot resolve ends the activity after a long toast.
                        showToast(R.string.msg_maps_svcs_not_avail, Toast.LENGTH_LONG);
                        this.finish();
                    }
                    break;
            }
        }
    }

    /**
     * Rotates the camera around the last known location. It keeps the current zoom and tilt and
     * changes only the bearing. Without a map or a last location, it returns without moving.
     */
    public final void updateCameraBearing(float bearing) {
        if (map == null) return;

        Log.d("DEBUG", String.format("updateCameraBearing: %f", bearing));

        LatLng latLng = lastLocation != null ? new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) : null;
        if (latLng != null) {
            CameraPosition position = map.getCameraPosition();
            Preconditions.checkNotNull(position, "previous must not be null.");
            Location location = lastLocation;
            LatLng target = location != null ? new LatLng(location.getLatitude(), lastLocation.getLongitude()) : null;
            Preconditions.checkNotNull(target, "location must not be null.");
            // CameraPosition takes target, zoom, tilt and bearing in that order. The animation
            // therefore also re-centres the camera on the user.
            CameraPosition cameraPos = new CameraPosition(target, position.zoom, position.tilt, bearing);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
        }
    }

    /**
     * Replaces the user marker with a new one at location and then redraws the connector. A null
     * location leaves the existing marker as it is.
     */
    public final void updateMyLocationMarker(Location location) {
        if (location == null) return;
        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }
        myLocationMarker = null;
        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        // The icon depends on the mode: the expand drawable in heading mode, the plain one
        // otherwise. The centre anchor puts the icon's middle on the coordinate.
        Marker newLatLngZoom = map.addMarker(
                new MarkerOptions()
                        .position(loc)
                        .icon(BitmapDescriptorFactory.fromResource(locationMode == MODE_HEADING ? R.drawable.my_location_expand : R.drawable.my_location))
                        .anchor(0.5f, 0.5f)
                        .title("My Location")
        );
        myLocationMarker = newLatLngZoom;
        // In MODE_USER, every location update refits the camera around the stops and the new user
        // position, using an animated move.
        if (locationMode == MODE_USER && myLocationMarker != null) {
            if (locationMode == MODE_HEADING) {
                updateCameraBearing(azimuth);
            } else {
                zoomToStopMarkers(true);
            }
        }
        updateRoutePolyline();
    }

    /**
     * Fits the camera to the stop markers, adding the user marker in MODE_USER. Slots that are
     * null are skipped. With no stopMarkers array, it returns without doing anything.
     */
    public final void zoomToStopMarkers(final boolean animate) {
        Marker[] markers = stopMarkers;
        if (markers != null) {
            try {
                boolean showMyLocation = locationMode == MODE_USER && myLocationMarker != null;
                // A single stop with no user marker to include gets a fixed close-up in the else
                // branch; every other count uses a bounds fit.
                if (showMyLocation || markers.length != 1) {
                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                    for (Marker marker : markers) {
                        if (marker != null) bounds.include(marker.getPosition());
                    }

                    if (locationMode == MODE_USER)
                        if (myLocationMarker != null) bounds.include(myLocationMarker.getPosition());

                    LatLngBounds latLngBounds = bounds.build();

                    // minimum latitude range
                    LatLng sw = latLngBounds.southwest;
                    LatLng ne = latLngBounds.northeast;
                    // Enforces a minimum latitude span of 0.002 degrees, padded equally north and
                    // south. For example, a span of 0.0008 gives d = 0.0006, so the bounds grow to
                    // 0.002. Without this, a lone cluster would zoom in to the map's limit.
                    if (ne.latitude - sw.latitude < 0.002f) {
                        double d = (0.002f - (ne.latitude - sw.latitude)) * 0.5;
                        LatLng l1 = new LatLng(ne.latitude + d, ne.longitude);
                        LatLng l2 = new LatLng(sw.latitude - d, sw.longitude);
                        bounds.include(l1);
                        bounds.include(l2);
                    }
                    latLngBounds = bounds.build();

                    // top padding
                    ne = latLngBounds.northeast;
                    sw = latLngBounds.southwest;
                    // The bounds are extended by 5% of the latitude span on the north side, as in
                    // drawRoutePolyline. For example, a span of 0.002 adds 0.0001 degrees above.
                    bounds.include(new LatLng(ne.latitude + (ne.latitude - sw.latitude) * 0.05f, ne.longitude));

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), dpToPx(20));
                    if (animate) {
                        map.animateCamera(cameraUpdate);
                    } else {
                        map.moveCamera(cameraUpdate);
                    }
                } else {
                    // Centres on the single stop at zoom 17 with bearing 0, keeping the current
                    // tilt.
                    Marker marker = stopMarkers[0];
                    if (marker != null) {
                        CameraPosition cameraPosition = map.getCameraPosition();
                        Preconditions.checkNotNull(cameraPosition, "previous must not be null.");
                        float tilt = cameraPosition.tilt;
                        LatLng position = marker.getPosition();
                        Preconditions.checkNotNull(position, "location must not be null.");
                        CameraPosition cameraPos = new CameraPosition(position, 17.0F, tilt, 0.0F);
                        if (animate) {
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                        } else {
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // The retry passes the same animate flag. It then unregisters itself, so it runs
                // once per failed attempt.
                map.setOnMapLoadedCallback(
                        new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public final void onMapLoaded() {
                                zoomToStopMarkers(animate);
                                map.setOnMapLoadedCallback(null);
                            }
                        }
                );
            }
        }
    }

    /**
     * Called by the Maps SDK after getMapAsync in setupMap. It stores the map before anything else
     * touches it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        String str;

        try {
            // Reads the raw map_style resource fully, in 1 KB chunks, and decodes it as UTF-8. The
            // resulting string is passed to MapStyleOptions, which expects the Maps style JSON.
            InputStream stream = getResources().openRawResource(R.raw.map_style);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = stream.read(buffer, 0, buffer.length)) != -1) {
                    byteStream.write(buffer, 0, count);
                }
            }
            finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }

                try {
                    byteStream.close();
                } catch (IOException ignored) {
                }
            }
            str = new String(byteStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure is rethrown as Resources.NotFoundException, which names the resource
            // id and the cause.
            throw new Resources.NotFoundException("Failed to read resource " + R.raw.map_style + ": " + e.toString());
        }
        MapStyleOptions mapStyleOptions = new MapStyleOptions(str);

        map.setMapStyle(mapStyleOptions);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(0.0d, 0.0d))
                .title("Marker");
        map.addMarker(markerOptions);

        // The activity handles its own marker, polyline and location clicks; see onMarkerClick for
        // how a tapped stop is used.
        map.setOnMyLocationButtonClickListener(this);

        map.setOnPolylineClickListener(this);

        map.setOnMarkerClickListener(this);

        map.setOnMyLocationClickListener(this);
    }

    /**
     * A tapped stop becomes the destination the dashed connector leads to. Returns false so the
     * map still opens the marker's info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != myLocationMarker) {
            destinationMarker = marker;
            updateRoutePolyline();
        }
        return false;
    }

    /**
     * Returning false lets the map apply its default behaviour for the my-location button.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMyLocationClick(Location location) {}

    @Override
    public void onPolylineClick(Polyline polyline) {}

    /**
     * Chooses the route before the map exists. Any parse or lookup error is printed, and route
     * stays the empty MapAnnotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleIfEmpty(R.string.menu_navigation);

        route = new MapAnnotation();

        try {
            // An event already held in App.currentEvent is used directly, and the XML is not
            // parsed.
            Event event = App.currentEvent;
            if (event == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlreader = parser.getXMLReader();
                EventXmlHandler eventXmlHandler = new EventXmlHandler();
                xmlreader.setContentHandler(eventXmlHandler);
                // A map_data.xml returned by AppConfig.openFile takes precedence over the bundled
                // raw resource.
                BufferedInputStream assetFile = AppConfig.openFile(this, "map_data.xml");
                if (assetFile != null) {
                    xmlreader.parse(new InputSource(assetFile));
                } else {
                    InputStream input = getResources()
                            .openRawResource(R.raw.map_data);
                    xmlreader.parse(new InputSource(input));
                }
                EventData eventData = eventXmlHandler.eventData;
                final String mapId = getIntent()
                        .getStringExtra(
                                "dk.jaldedex.extra_map_id");

                // The event is chosen either by the settings' event id or by a case-insensitive
                // map id match, depending on TextUtils.isEmpty(mapId). Both paths fall back to the first
                // event.
                if (TextUtils.isEmpty(mapId)) {
                    for (int i = 0; i < eventData.events.size(); i++) {
                        Event event1 = eventData.events
                                .get(i);
                        // Event ids are compared with ==, so an id from the settings selects the
                        // first event that carries the same id.
                        if (eventData.getConfig().favoritesEventId == event1.eventId) {
                            event = event1;
                            break;
                        }
                    }
                    // fall back to the first event
                    if (event == null && eventData.events.size() > 0) {
                        event = eventData.events.get(0);
                    }
                } else {
                    for (Event item : eventData.events) {
                        if (item.mediaInfo != null) {
                            MapAnnotation mapAnnotation =
                                    item.mediaInfo;
                            if (mapAnnotation.mapId.equalsIgnoreCase(
                                    mapId)) {
                                event = item;
                                break;
                            }
                        }
                    }
                    if (event == null && eventData.events.size() > 0) {
                        event = eventData.events.get(0);
                    }
                }
            }
            // If the chosen event has no mediaInfo, the empty route from above is kept.
            if (event.mediaInfo != null) {
                route = event.mediaInfo;
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * The clicked view's tag must be an integer string. For example, tag "2" selects route index
     * 2. The redraw then fits the camera to the new polyline with animation, but not to the stops.
     */
    public void onRouteButtonClick(View view) {
        int stopIndex = Integer.parseInt(view.getTag().toString());
        selectedStopIndex = stopIndex;
        showRoute(true, false, true);
    }

    /**
     * With the layer bit clear, any tap goes to MODE_USER. From there, the taps cycle MODE_USER,
     * MODE_HEADING, MODE_NONE, and MODE_LOCATION also moves to MODE_USER.
     */
    public void onUserLocationButtonClick(View view) {
        if ((locationFlags & LAYER_MY_LOCATION) > 0) {
            switch (locationMode) {
                case MODE_LOCATION:
                    Analytics.logEvent("map_toggle_location", "map_location_user", "Location Mode User");
                    setLocationMode(MODE_USER);
                    break;
                case MODE_USER:
                    Analytics.logEvent("map_toggle_location", "map_location_heading", "Location Mode Heading");
                    // Returns here so that heading mode is not followed by a stop fit that would
                    // reset the bearing to north.
                    setLocationMode(MODE_HEADING);
                    return;
                default:
                    Analytics.logEvent("map_toggle_location", "map_location_off", "Location Mode Off");
                    setLocationMode(MODE_NONE);
                    break;
            }
            // After turning the location mode on or off, the camera is refitted, including or
            // excluding the user marker to match.
            zoomToStopMarkers(true);
        } else {
            Analytics.logEvent("map_toggle_location", "map_location_user", "Location Mode User");
            setLocationMode(MODE_USER);
        }
    }

    /**
     * Losing location updates turns the user layer off, which also stops the sensors and the
     * timer.
     */
    @Override
    public final void onLocationUpdateFailure() {
        super.onLocationUpdateFailure();
        setLocationMode(MODE_NONE);
    }

    /**
     * Draws a short label onto a copy of the pin drawable. The copy is mutable ARGB_8888 because a
     * Canvas can only draw into a mutable bitmap. stopNo is the point's distance value, and
     * route.sections must not be null.
     */
    public final BitmapDescriptor createStopIcon(int iconResId, final int stopNo, boolean isStart) {
        // The label colour separates start pins, which use lineStartColor, from the other stop
        // pins.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint(); paint.setStyle(Paint.Style.FILL);
        paint.setColor(isStart ? getResources().getColor(R.color.lineStartColor) : getResources().getColor(R.color.lineStopColor));
        paint.setTextAlign(Paint.Align.CENTER); paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(dpToPx(11));

        int routeLength = App.routeLength;
        String text = null;

        Canvas canvas = new Canvas(bitmap);
        // Text is centred horizontally on radius_x, and radius_y is the text baseline, both as
        // pixel offsets into the pin bitmap.
        final int width = getResources().getDimensionPixelOffset(R.dimen.radius_x);
        final int height = getResources().getDimensionPixelOffset(R.dimen.radius_y);
        // Label order: 0 gives "S", App.routeLength gives the finish string, the last
        // position's distance gives the finish string, then the fixed cases below, and otherwise
        // whole thousands.
        if (stopNo == 0) {
            text = "S";
            canvas.drawText(text, width, height, paint);
        } else if (routeLength == stopNo) {
            text = getResources().getString(R.string.map_fin);
            canvas.drawText(text, width, height, paint);
        } else {
            // the last position entry also marks the finish
            PositionStats last = route.sections.size() > 0 ? route.sections.get(route.sections.size() - 1) : null;
            if (last != null && stopNo == last.rank) {
                text = getResources().getString(R.string.map_fin);
                canvas.drawText(text, width, height, paint);
                return BitmapDescriptorFactory.fromBitmap(bitmap);
            }

            switch (stopNo) {
                case 21097:
                    text = "H";
                    break;
                case 42195:
                case 1609:
                    text = getResources().getString(R.string.map_fin);
                    break;
                default:
                    // Any other value is labelled in whole thousands, using integer division. For
                    // example, 5000 and 5999 both give "5", and 999 gives "0".
                    text = String.valueOf(stopNo / 1000);
                    break;
            }
            canvas.drawText(text, width, height, paint);
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Removes the previous stop markers and creates new ones for route.getPoints(locationFlags,
     * selectedStopIndex), so the layer bits and the selected index both filter the points.
     */
    public void updateStopMarkers(boolean refreshLayout) throws IOException {
        if (stopMarkers != null) {
            for (Marker marker : stopMarkers) {
                marker.remove();
            }
            stopMarkers = null;
        }
        // An empty list leaves stopMarkers null, and zoomToStopMarkers then returns without moving
        // the camera.
        ArrayList stops = route.getPoints(locationFlags, selectedStopIndex);
        if (stops.size() > 0) {
            if (stopMarkers != null) {
                if (stops.size() != stopMarkers.length) {
                    for (Marker marker : stopMarkers) {
                        marker.remove();
                    }
                    stopMarkers = null;
                }
            }
            if (stopMarkers == null) {
                stopMarkers = new Marker[stops.size()];
                for (int i = 0; i < stops.size(); i++) {
                    MapPoint stopPoint = (MapPoint)stops.get(i);

                    BitmapDescriptor iconDescriptor;
                    // Kind 2 gets the line-2 pin with the stop colour, and kind 4 the line-1 pin
                    // with the start colour. Both carry a label drawn from the point's order
                    // value. Every other kind uses the plain icon from
                    // MapAnnotation.getIconResource.
                    switch (stopPoint.kind) {
                        case 2:
                            iconDescriptor = createStopIcon(R.drawable.map_pin_line2_2x, stopPoint.order, false);
                            break;
                        case 4:
                            iconDescriptor = createStopIcon(R.drawable.map_pin_line1_2x, stopPoint.order, true);
                            break;
                        default:
                            iconDescriptor = BitmapDescriptorFactory.fromResource(MapAnnotation.getIconResource(stopPoint.kind, false));
                    }
                    // The drawn pins are anchored at their centre. Other icons keep the default
                    // anchor at the bottom centre.
                    if (stopPoint.kind == 2 || stopPoint.kind == 4) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(stopPoint.location);
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.icon(iconDescriptor);

                        markerOptions.title(stopPoint.title);
                        markerOptions.snippet(stopPoint.description);
                        Marker marker = map.addMarker(markerOptions);
                        // Each marker keeps its MapPoint as its tag, so the point's data can be
                        // retrieved from the marker itself.
                        marker.setTag(stopPoint);
                        stopMarkers[i] = marker;
                    } else {
                        MarkerOptions markerOptions2 = new MarkerOptions();
                        markerOptions2.position(stopPoint.location);
                        markerOptions2.title(stopPoint.title);
                        markerOptions2.snippet(stopPoint.description);
                        markerOptions2.icon(iconDescriptor);
                        Marker marker = map.addMarker(markerOptions2);
                        marker.setTag(stopPoint);
                        stopMarkers[i] = marker;
                    }
                }
            } else {
                // Reuses the existing markers by index, moving each one and replacing its snippet
                // instead of recreating it.
                for (int i = 0; i < stops.size(); i++) {
                    MapPoint stopPoint = (MapPoint)stops.get(i);
                    Marker marker = stopMarkers[i];
                    marker.setPosition(stopPoint.location);
                    marker.setSnippet(stopPoint.description);
                    // reopen a shown info window so it picks up the new text
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * The base class handles the new fix first. The marker is then moved, which also refreshes the
     * connector and, in MODE_USER, the camera.
     */
    @Override
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        updateMyLocationMarker(location);
    }

    /**
     * Draws the connector only when both end markers exist. Otherwise the old line is removed and
     * nothing replaces it.
     */
    public final void updateRoutePolyline() {
        if (routePolyline != null) {
            routePolyline.remove();
        }
        if (myLocationMarker != null) {
            if (destinationMarker != null) {
                int color = getResources().getColor(R.color.lineRailColor);

                PolylineOptions flightPath = new PolylineOptions();
                flightPath.width(dpToPx(3));
                flightPath.color(color);
                // The line uses the route's rail colour and width but is dashed, so it reads as a
                // direct link rather than part of the course.
                flightPath.pattern(STYLE_PATTERNS);

                LatLng latLng1 = myLocationMarker.getPosition();
                LatLng latLng2 = destinationMarker.getPosition();

                flightPath.add(latLng1);
                flightPath.add(latLng2);

                routePolyline = map.addPolyline(flightPath);
            }
        }
    }

    /**
     * Hook called by showRoute once the stop markers are in place and before the user marker is
     * redrawn. Here it does nothing.
     */
    public void onMapSettled(boolean animated) throws IOException {}
}
