/*
 * Shows App.getEventData in a single-choice list and checks the row whose eventId equals
 * App.getActiveEventId. A tap stores the new id and returns RESULT_OK to the caller.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.feed.Event;
import app.feed.EventData;

import dk.jaldedex.common.adapters.EventBarListAdapter;
import dk.jaldedex.common.data.App;

/**
 * Picks the app's active event from the events of event_data.xml: the active one is shown
 * checked, and a tap makes the tapped event active (App.setActiveEventId) and closes the screen.
 */
public final class EventSelectActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
    public EventData events;
    public EventBarListAdapter adapter;
    public ListView listView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.event_list2);
        setTitleIfEmpty(R.string.event_select_title);

        events = App.getEventData();
        if (events == null) {
            // With no event data an empty EventData is used, so the adapter and the check loop
            // work on an empty list.
            events = new EventData();
        }
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_list_item));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new EventBarListAdapter(this, events);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        int activeId = App.getActiveEventId();
        // Row i is checked by its index in events.events, so this relies on the adapter showing
        // the events in that order. In single-choice mode a second match would move the check to
        // the later row.
        for (int i = 0; i < events.events.size(); i++) {
            if (events.events.get(i).eventId == activeId) {
                listView.setItemChecked(i, true);
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Event event = (Event) adapter.getItem(position);
        App.setActiveEventId(event.eventId);
        BaseActivity.logIndexedEvent("event_select", event.eventId, event.category);
        setResult(RESULT_OK);
        finish();
    }
}
