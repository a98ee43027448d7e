package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.feed.AppConfig;
import app.feed.Event;
import app.feed.EventXmlHandler;
import app.feed.MapAnnotation;
import app.screens.ImageViewerActivity;
import app.screens.ThemedActivity;

import dk.jaldedex.common.R;
import dk.jaldedex.common.adapters.MapBarListAdapter;
import dk.jaldedex.common.data.App;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import util.StringUtils;

/**
 * Lists the maps from the map data. Tapping one opens either a full-screen image or the map
 * screen.
 */
public class MapBarActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
    
    // Layout
    
    public ListView listView;
    public MapBarListAdapter listAdapter;
    
    // Data
    
    public ArrayList<Event> maps = new ArrayList<Event>();
    
    // Activity methods
    
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        setupLayout(R.layout.activity_map_bar);
        
        // Construct title if not set
        
        setTitleIfEmpty(R.string.map_list_title);
        
        // Load map data, closing the screen when none is available
        
        try {
            loadMapData();
        }
        catch (NullPointerException e) {
            // If loading throws a NullPointerException, the screen closes before the list is
            // built.
            finish();
            return;
        }
        
        // Configure list
        
        listView = findViewById(R.id.my_list);
        listAdapter = new MapBarListAdapter(this, maps);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Event item = (Event)listAdapter.getItem(position);
        
        // Handle error
        
        if (item == null) {
            showAlert(R.string.app_unknown_error_title, R.string.app_unknown_error_message, "app_unknown_error_alert");
            return;
        }
        
        // Launch full-screen image if defined by the map, otherwise the map screen
        
        App.selectedMap = item;
        
        // Look up the image resource named by the map config
        
        int resId = 0;
        MapAnnotation config = item.mediaInfo;
        if (!StringUtils.isEmpty(config.mapImageRef)) {
            try {
                // The image name must match a field of R.drawable. For a static field the
                // argument to getInt is ignored. Any failure, such as an unknown name, leaves 0,
                // which leads to the map screen.
                Field field = R.drawable.class.getDeclaredField(config.mapImageRef);
                resId = field.getInt(field);
            }
            catch (Exception e) {
                resId = 0;
            }
        }
        // Only a positive resource id opens the image viewer. Otherwise MapsActivity opens and
        // reads App.selectedMap for its title.
        if (resId > 0) {
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("dk.jaldedex.extra_image_ref", resId);
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, MapsActivity.class);
            intent.putExtra("dk.jaldedex.extra_map_id", config.mapId);
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(intent);
        }
        overridePendingTransition(2130771999, 2130772002);
    }
    
    // Utility methods
    
    public final void loadMapData() {
        
        // Parse map data or local cached file
        
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            EventXmlHandler contentHandler = new EventXmlHandler();
            reader.setContentHandler(contentHandler);
            
            // A locally stored copy takes precedence over the bundled raw resource.
            BufferedInputStream fileInput = AppConfig.openFile(this, "map_data.xml");
            if (fileInput != null) {
                reader.parse(new InputSource(fileInput));
            }
            else {
                InputStream input = getResources().openRawResource(R.raw.map_data);
                reader.parse(new InputSource(input));
            }
            
            // Apply filter if needed, keeping maps without a filter id
            
            ArrayList<Event> maps = contentHandler.eventData.events;
            int filterId = App.getFilterId();
            // A filter id of 0 or below keeps every map. A positive filter keeps maps with that id
            // plus maps with id 0; for example, filter 3 keeps maps tagged 3 and 0 and drops those
            // tagged 2.
            if (filterId > 0) {
                maps = new ArrayList<Event>();
                for (Event map : contentHandler.eventData.events) {
                    if (map.filterId == filterId || map.filterId == 0) {
                        maps.add(map);
                    }
                }
            }
            // Assigned only after parsing and filtering succeed, so a failure keeps the previous
            // list, which starts as the empty list from the field initializer.
            this.maps = maps;
        }
        catch (Exception e) {
            // Keep the previous list
        }
        
        // Throws when the map list is missing
        
        StringUtils.requireNotNull(maps, "Invalid map info");
    }
    
}
