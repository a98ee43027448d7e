/*
 * Robolectric check of the map list. The list activity is built from a plain intent. A tap on an
 * image map is followed into the image viewer, and a tap on a map without an image is followed
 * into MapsActivity. Afterwards the home screen's route button is checked to still open the route
 * map. Each tap's started intent is read back from the activity shadow and used to build the next
 * screen, so every step checks what that screen really receives.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.feed.Event;
import app.feed.SimpleProfile;
import app.screens.ImageViewerActivity;

import dk.jaldedex.chm.MainActivity;
import dk.jaldedex.common.data.App;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map list (drawer item "map_select"): the maps of map_data.xml. */
@RunWith(RobolectricTestRunner.class)
public class MapBarActivityTest {

    @Test
    public void listsTheMapsAndOpensAnImageMapInTheViewer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapBarActivity.class);
        MapBarActivity list = Robolectric.buildActivity(MapBarActivity.class, intent).setup().get();
        // Three maps are listed, and the one at position 1 has the category "Start area".
        assertEquals(3, list.listAdapter.getCount());
        assertEquals("Start area", ((Event) list.listAdapter.getItem(1)).category);

        list.listView.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The default of 0 makes a missing image extra fail the comparison with the drawable id.
        assertEquals(R.drawable.map_start_area, viewer.getIntExtra("dk.jaldedex.extra_image_ref", 0));
        // Building the viewer from the captured intent checks that the drawable really loads and
        // is fitted to the screen.
        ImageViewerActivity image = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        assertNotNull(image.imageView.getDrawable());
        assertEquals(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN, image.imageView.getDisplayType());

        // a map without an image opens on the map screen with its own data, titled with the chosen map
        list.listView.performItemClick(null, 2, 2);
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        MapsActivity services = Robolectric.buildActivity(MapsActivity.class, map).setup().get();
        // Upper-casing the title makes the check hold whatever case the action bar shows.
        assertEquals("SERVICES", services.getSupportActionBar().getTitle().toString().toUpperCase());
        // The map screen keeps the id of the chosen map, here "services".
        assertEquals("services", services.route.mapId);

        // afterwards the home's "Route map" opens the route under its own title
        SimpleProfile.saveProfile(new SimpleProfile(1, App.getSettings().mainEvent));
        // A profile saved for the main event is in place when the home screen is built, so the
        // home screen is set up with it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // Clearing drops whatever the home screen started during setup, so the next started
        // activity is the one the button click opens.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.feature_button2).performClick();
        MapsActivity route = Robolectric.buildActivity(MapsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("route", route.route.mapId);
        // The route title differs from the "services" title chosen earlier, so the earlier choice
        // has not carried over.
        assertEquals("The course through Copenhagen", route.getSupportActionBar().getTitle().toString());
    }
}
