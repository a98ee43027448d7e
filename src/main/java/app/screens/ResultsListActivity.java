/*
 * Shows two groups of the profile's events in one list: those with a result, then those it is
 * registered for, each under its own sticky header. Two loaders with ids 0 and 2 fill results and
 * registrations separately, and each finish rebuilds rows as results followed by registrations.
 * Every position below results.size() is therefore a result row, and the header, the row text and
 * the click handler all rely on that split. results must always match the first part of rows, so
 * it may only change together with a rebuild of rows.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.feed.Event;
import app.feed.EventsLoader;
import app.feed.SimpleProfile;

import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.adapters.MyEventsAdapter;
import dk.jaldedex.common.data.App;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * My results and my registrations (drawer/home "my_results", "my_registrations"): the events in
 * which the profile's OnReg identity has a result (EventsLoader mode 0), then the events it is
 * registered for (mode 2). A result opens the participant, a registration the event's results.
 */
public final class ResultsListActivity extends ThemedActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Object> {
    /**
     * The loader ids also serve as the header ids and are passed to EventsLoader as its mode.
     */
    public static final int LOADER_RESULTS = 0;
    public static final int LOADER_REGISTRATIONS = 2;

    public String identityId;
    /**
     * Replaced whole by the results loader; its size marks where registrations start in rows.
     */
    public List<Event> results = new ArrayList<>();
    public List<Event> registrations = new ArrayList<>();
    /**
     * The adapter's own list: it is cleared and refilled on each load, never replaced.
     */
    public ArrayList<Event> rows = new ArrayList<>();
    public StickyListHeadersListView listView;
    public MyResultsAdapter adapter;

    /** Result rows show the runner's time, registration rows whether the profile is signed up. */
    public final class MyResultsAdapter extends MyEventsAdapter {
        private final LayoutInflater inflater;

        public MyResultsAdapter(Context context, List<Event> data) {
            super(context, data, false);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Returning the loader ids as header ids puts all results under one header and all
         * registrations under another; e.g. with 3 results, positions 0 to 2 give 0 and position 3
         * gives 2.
         */
        @Override
        public long getHeaderId(int position) {
            return position < results.size() ? LOADER_RESULTS : LOADER_REGISTRATIONS;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Header views are recycled, so only the text is set again on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.template_list_header, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.header_text)).setText(position < results.size()
                    ? R.string.my_results_header_results : R.string.my_results_header_registrations);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            MyEventsAdapter.ItemHolder holder = (MyEventsAdapter.ItemHolder) row.getTag();
            Event event = (Event) getItem(position);
            // Result rows get the time formatted from priceInfo with the [TIME] template;
            // registration rows show status 1 as registered and any other status as not, followed
            // by the joined session names.
            if (position < results.size()) {
                holder.timeText.setText(event.priceInfo.formatTemplate("[TIME]"));
            } else {
                holder.infoText.setText(getString(event.status == 1 ? R.string.my_results_registered : R.string.my_results_not_registered)
                        + ", " + event.getSessionNamesJoined());
            }
            return row;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.fragment_event_list);
        setTitleIfEmpty(R.string.my_results_title);

        SimpleProfile profile = SimpleProfile.restoreProfile(App.getActiveEventId());
        identityId = profile.onRegId > 0 ? String.valueOf(profile.onRegId) : null;

        listView = (StickyListHeadersListView) findViewById(R.id.list);
        TextView emptyView = (TextView) findViewById(R.id.empty_list_item);
        emptyView.setText(R.string.my_results_empty);
        listView.setEmptyView(emptyView);
        adapter = new MyResultsAdapter(this, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Without an identity there is nothing of the profile's to look up
        if (identityId != null) {
            // Without network neither loader starts, and the alert is shown only on a fresh start,
            // so a rotation does not repeat it.
            if (isNetworkAvailable()) {
                // Both loaders run side by side and may finish in either order; onLoadFinished
                // handles each one on its own.
                LoaderManager.getInstance(this).initLoader(LOADER_RESULTS, null, this);
                LoaderManager.getInstance(this).initLoader(LOADER_REGISTRATIONS, null, this);
            } else if (savedInstanceState == null) {
                showAlert(R.string.app_no_network_alert_title, R.string.app_no_network_alert, "app_no_network_alert");
            }
        }
    }

    @Override
    public final Loader<Object> onCreateLoader(int id, Bundle args) {
        showProgress(getString(R.string.my_results_loading));
        // The loader id goes straight on as the EventsLoader mode, so id 0 loads results and id 2
        // registrations.
        EventsLoader loader = new EventsLoader(this, id);
        loader.host = this;
        loader.identityId = identityId;
        return loader;
    }

    @Override
    public final void onLoadFinished(Loader<Object> loader, Object data) {
        // A null result counts as an empty list, so the other group still shows.
        List<Event> events = data != null ? (List<Event>) data : new ArrayList<Event>();
        // Any id other than LOADER_RESULTS is taken as the registrations loader.
        if (loader.getId() == LOADER_RESULTS) {
            results = events;
        } else {
            registrations = events;
        }
        // Rebuilt from both lists on every finish, results first; e.g. 2 results and 3
        // registrations give result rows 0 to 1 and registration rows 2 to 4, even if the
        // registrations arrived first.
        rows.clear();
        rows.addAll(results);
        rows.addAll(registrations);
        adapter.reload(rows);
        // Called once per finished loader, so with two loaders the first to finish already
        // dismisses the progress.
        dismissProgressDelayed(250);
    }

    @Override
    public final void onLoaderReset(Loader<Object> loader) {
        dismissProgressDelayed(250);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Event event = (Event) adapter.getItem(position);
        Intent intent;
        // Same split as the adapter: a result opens the participant screen with the runner's
        // priceInfo, a registration opens the event's results titled with its category.
        if (position < results.size()) {
            intent = new Intent(this, ParticipantActivity.class);
            intent.putExtra("dk.jaldedex.extra_participant_data", event.priceInfo);
        } else {
            intent = new Intent(this, ResultActivity.class);
            intent.putExtra(Intent.EXTRA_TITLE, event.category);
        }
        // Both targets get the event id and false under the drawer extra.
        intent.putExtra("dk.jaldedex.event_id", event.eventId);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // The logged event name follows the same split between results and registrations.
        BaseActivity.logIndexedEvent(position < results.size() ? "my_results_item" : "my_registrations_item", event.eventId, event.category);
    }
}
