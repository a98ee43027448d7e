/*
 * Shows the menu rows of the current event as a list of headings and opens the tapped row through
 * navigateTo. onCreate copies the rows into items and their headings into titles in the same
 * order, so a list position indexes items directly.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.feed.Event;
import app.feed.Item;
import app.feed.Section;

import dk.jaldedex.common.data.App;

import java.util.ArrayList;

/**
 * The hub of one event (App.currentEvent, opened from the event search): its menu items (the
 * event's MenuItems, kept in venueInfo), each opened the way the drawer opens an item of its type.
 */
public final class EventHubActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
    public Event event;
    public ArrayList<Item> items = new ArrayList<>();
    public ListView listView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.event_list2);
        event = App.currentEvent;
        // Without a current event the screen closes at once, before any list is set up.
        if (event == null) {
            finish();
            return;
        }
        setTitleIfEmpty(R.string.title_events);

        ArrayList<String> titles = new ArrayList<>();
        Section section = event.venueInfo;
        // A missing venueInfo leaves both lists empty, and the empty view with its message shows
        // instead.
        if (section != null) {
            for (Item item : section.rows) {
                items.add(item);
                titles.add(item.getHeading());
            }
        }
        listView = (ListView) findViewById(R.id.list);
        TextView emptyView = (TextView) findViewById(R.id.empty_list_item);
        emptyView.setText(R.string.event_hub_empty);
        listView.setEmptyView(emptyView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap is logged before navigating, with the same position and item.
        Item item = items.get(position);
        BaseActivity.logItemEvent("event_hub_item", position, item);
        navigateTo(item);
    }
}
