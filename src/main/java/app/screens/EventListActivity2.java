/*
 * Parses the event list from XML and shows it. A tap stores the event in App.selectedEvent and
 * opens a search profile screen in search mode, or a result screen otherwise. In search mode the
 * profile screen is started for a result, and a successful result is copied into this activity's
 * own result before it closes, so the caller receives it. If loading throws a
 * NullPointerException, onCreate stops before the list is set up.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.feed.AppConfig;
import app.feed.Event;
import app.feed.EventData;
import app.feed.EventXmlHandler;

import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.SearchProfileActivity;
import dk.jaldedex.common.adapters.EventBarListAdapter;
import dk.jaldedex.common.data.App;

import java.io.BufferedInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import util.StringUtils;

public final class EventListActivity2 extends ThemedActivity implements AdapterView.OnItemClickListener {
    public EventBarListAdapter adapter;
    public EventData events;
    public ListView listView;
    public boolean searchMode = false;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code used when starting the search profile screen; other codes and
        // cancelled results are ignored and this screen stays open.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Intent intent2 = new Intent();
            intent2.putExtras(data);
            setResult(RESULT_OK, intent2);
            // Closing here hands the result set above back to whoever started this screen.
            onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupLayout(R.layout.event_list2);
        setTitleIfEmpty(R.string.select_event);
        Bundle bundle2 = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bundle2 = extras;
        }
        if (bundle2 != null) {
            // Missing extras or a missing key both leave search mode off.
            this.searchMode = bundle2.getBoolean("dk.jaldedex.search_mode", false);
        }
        try {
            // A NullPointerException from loading ends onCreate early, so listView and adapter
            // stay null and no list is shown.
            loadEvents();
        } catch (NullPointerException unused) {
            return;
        }
        this.listView = (ListView) findViewById(R.id.list);
        this.adapter = new EventBarListAdapter(this, this.events);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        Event event = (Event) this.adapter.getItem(i);
        // A null event from the adapter shows an error alert and opens nothing.
        if (event == null) {
            showAlert(R.string.app_unknown_error_heading, R.string.app_unknown_error_message, "app_unknown_error_alert");
            return;
        }
        // Stored in shared static state before either screen is started.
        App.selectedEvent = event;
        if (this.searchMode) {
            Intent intent = new Intent(this, SearchProfileActivity.class);
            intent.putExtra("android.intent.extra.TITLE", event.category);
            intent.putExtra("dk.jaldedex.event_id", event.eventId);
            // The start time is passed as epoch milliseconds from getTime().
            intent.putExtra("dk.jaldedex.event_time", event.startDate.getTime());
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivityForResult(intent, 100);
        } else {
            Intent intent2 = new Intent(this, ResultActivity.class);
            intent2.putExtra("android.intent.extra.TITLE", event.category);
            intent2.putExtra("dk.jaldedex.event_id", event.eventId);
            intent2.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(intent2);
        }
        // The slide transition applies after both branches.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    // Parses the stored event data file, falling back to the bundled raw resource
    public final void loadEvents() {
        try {
            XMLReader xMLReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            EventXmlHandler eventXmlHandler = new EventXmlHandler();
            xMLReader.setContentHandler(eventXmlHandler);
            // A null stream from openFile selects the bundled raw resource instead.
            BufferedInputStream openDataFile = AppConfig.openFile(this, "event_data.xml");
            if (openDataFile != null) {
                xMLReader.parse(new InputSource(openDataFile));
            } else {
                xMLReader.parse(new InputSource(getResources().openRawResource(R.raw.event_data)));
            }
            // events is assigned only after a full parse; any exception is swallowed and leaves
            // events as it was, which is null on the first load.
            this.events = eventXmlHandler.eventData;
        } catch (Exception unused) {
        }
        // Runs even after a swallowed exception, so a failed parse reaches this check with events
        // still null.
        StringUtils.requireNotNull(this.events, "Invalid event info");
    }
}
