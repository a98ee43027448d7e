/*
 * Shows a route on a Google map and lets the user choose which marker groups appear, through a
 * multi-select or a single-select dialog depending on route.enableMultiSelect, or through a search
 * screen. The chosen groups live in locationFlags, a bitmask in which bit 16 marks the tracker.
 * onCreate reads that mask from preferences under the route's own key or a default key, and the
 * dialog handlers write it back. Each change to the mask is followed by showRoute or
 * updateStopMarkers to redraw. A search result returns through onActivityResult, which opens,
 * centers on and routes to the matching marker.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;

import app.util.Analytics;

import app.feed.MapPoint;
import app.screens.BaseActivity;
import app.screens.MapToggleListener;
import app.screens.RouteMapActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import helpers.MenuHelper;

import util.StringUtils;

import java.io.IOException;

public class MapsActivity extends RouteMapActivity implements AnnotationsDialog.AnnotationsListener, MarkerDialog.MarkerSelectListener {
    
    // Activity implementation
    
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        // Setup layout and map
        
        setupLayout(R.layout.activity_maps);
        setupMap();
        
        // Construct title if not set
        
        setTitleIfEmpty(R.string.map_title);
        // The map picked on the list screen, when there is one, names the title by its category.
        if (App.selectedMap != null && !StringUtils.isEmpty(App.selectedMap.category) ) {
            setTitleText(App.selectedMap.category);
        }
        
        // Load settings
        
        locationFlags = App.getPreferences().getInt(StringUtils.isEmpty(route.markersKey) ? "dk.jaldedex.map_markersV2" : route.markersKey, -17);
    }
    
    @Override
    public final void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        
        // Configure map tab picker

        if (route.sections.size() > 1) {
            // The section picker is looked up by name, and only when the route has more than one
            // section; a layout without it is tolerated.
            RadioGroup mapGroup = (RadioGroup)findViewByName("section_control");
            if (mapGroup != null) {
                mapGroup.setOnCheckedChangeListener(new MapToggleListener(this));
            }
        }
        
        // Present route
        
        showRoute(!route.zoomMarkers, route.zoomMarkers, false);
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No data means no selection came back, and the map is left as it is.
        if (data == null) {
            return;
        }
                
        // Stop markers may not exist yet, in which case the selection is dropped.
        if (stopMarkers != null) {

            // Find the marker matching the search selection
            
            String focus = data.getStringExtra("search_selection");
            for (Marker marker : stopMarkers) {
                Object tag = marker.getTag();
                // The tag must be a MapPoint or null; any other type makes this cast throw.
                MapPoint item = (MapPoint)tag;
                // Groups are matched ignoring case; a missing selection extra gives null, which
                // never matches.
                if (item != null && item.group.equalsIgnoreCase(focus)) {
                    
                    // Select marker
                    
                    marker.showInfoWindow();
                    // The destination is set before updateRoutePolyline so the redrawn line ends
                    // at this marker.
                    destinationMarker = marker;
                    updateRoutePolyline();
                    
                    // Center on selection and zoom in
                    
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17f));
                    
                    // Log event
                    
                    Analytics.logEvent("map_show_marker", "map_show_marker_" + item.group, item.title);
                    
                    // Only the first marker of the matching group is selected.
                    break;
                }
            }
        }
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.maps_menu, menu);
        MenuHelper.setupMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        
        // Go back to home screen
        
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(2130772002, 2130772000);
            return true;
        }
        
        // Show tracker info
        
        if (item.getItemId() == R.id.action_info) {
            showAlert(R.string.tracker_info_title, R.string.tracker_info_message, "tracker_info");
        }
        
        // Start search
        
        if (item.getItemId() == R.id.action_search) {
            onSearchButtonClick(null);
        }
        
        // Info and search also reach the superclass, so its own handling still runs for them.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onAnnotationSelected(int index) {
        // A single selection replaces the whole mask, tracker bit included, with the chosen
        // marker's mask.
        locationFlags = route.markers.get(index).toMask();
        if (locationMode > 1)
            setLocationMode(1);
        // If updateStopMarkers throws IOException the error is only printed and zoomToStopMarkers
        // is skipped.
        try {
            updateStopMarkers(true);
            zoomToStopMarkers(false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void onMarkersSelected(boolean[] values) {
        // Keep the tracker flag (16) across the new selection
        boolean tracker = (locationFlags & 0x10) > 0;
        // The dialog's booleans become a new mask; for example a mask of 5 with the tracker
        // previously on ends as 21.
        locationFlags = route.toMarkerFlags(values);
        if (tracker) {
            locationFlags += 16;
        }
        
        // Save location selection
        
        SharedPreferences.Editor preferences = App.getPreferences().edit();
        // Uses the same key rule as onCreate, so the selection is restored the next time this
        // route opens.
        preferences.putInt(StringUtils.isEmpty(route.markersKey) ? "dk.jaldedex.map_markersV2" : route.markersKey, locationFlags);
        // commit writes synchronously, before the event is logged and the map redrawn.
        preferences.commit();
        
        // Send event
        
        BaseActivity.logIndexedEventSecondary("map_select_markers", locationFlags, route.getMarkerLabel(values));
        
        // Refresh map markers
        
        showRoute(true, false, false);
    }
    
    /**
     * These two handlers call each other only across opposite enableMultiSelect branches, so they
     * never loop. Both buttons end at the dialog matching the route.
     */
    public void onAnnotationsButtonClick(View view) {
        if (route.enableMultiSelect) {
            // The dialog opens with the current selection decoded from locationFlags.
            AnnotationsDialog.showDialog(getSupportFragmentManager(), getString(R.string.select_markers), route.getMarkerNames(), route.getMarkerIcons(), route.getMarkerSelection(locationFlags));
        }
        else {
            onMarkerSelectButtonClick(view);
        }
    }
    
    public void onMarkerSelectButtonClick(View view) {
        if (route.enableMultiSelect) {
            onAnnotationsButtonClick(view);
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String title = getString(R.string.map_select_marker_title);
            String[] items = route.getMarkerNames();
            int[] icons = route.getMarkerIcons();
            MarkerDialog dialog = new MarkerDialog();
            Bundle args = new Bundle();
            args.putString("tag", "marker");
            args.putString("title", title);
            args.putStringArray("items", items);
            args.putIntArray("icons", icons);
            dialog.setArguments(args);
            // The first entry is preselected whenever the list has any.
            if (items.length > 0) {
                dialog.checkedItem = 0;
            }
            dialog.show(fragmentManager, "marker");
        }
    }
    
    public void onSearchButtonClick(View view) {
                
        // Show all markers except the tracker
        
        if (!route.enableMultiSelect) {
            // -17 has every bit set except bit 16, so all marker groups show and the tracker does
            // not.
            locationFlags = -17;
            if (locationMode > 1) {
                setLocationMode(1);
            }
            showRoute(false, true, false);
        }
        
        // Show search screen
        
        Intent intent = new Intent(getApplicationContext(), SearchMapActivity.class);
        // The search screen gets the route and the current mask, which was just reset when
        // single-select is in use.
        intent.putExtra("extra_map_data", route);
        intent.putExtra("extra_map_selection", locationFlags);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        // onActivityResult does not check request code 100, so any result carrying data is handled
        // as a search selection.
        startActivityForResult(intent, 100);
        overridePendingTransition(2130771999, 2130772002);
    }
    
}
