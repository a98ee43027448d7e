/*
 * Builds one list of events by merging the registration list from a ScheduleLoader with the app's
 * event data, filtering by start date against now, and sorting by date and then by distance from
 * App.lastLocation. onActivityCreated draws the list at once from the event data, then starts
 * loader 0, whose result triggers another rebuild. refresh(true) restarts that loader instead of
 * rebuilding. The events list is shared with the adapter, which refresh clears, refills and hands
 * back through reload.
 */
package app.screens;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.feed.Event;
import app.feed.EventData;
import app.feed.ScheduleLoader;

import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.adapters.MyEventsAdapter;
import dk.jaldedex.common.data.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One page of the event tabs (EventsPagerActivity, EventListActivity): the events of the app's
 * event data and of the registration event list (ScheduleLoader type 0), split by the argument
 * dk.jaldedex.event_list_type into completed events (0, newest first; a tap opens the results)
 * and upcoming ones (1, soonest first; a tap opens the event's details). refresh(false), called on
 * each location fix, sorts the rows by distance from the last known location.
 */
public class EventListFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Object> {
    public Event event;
    public int eventListType;
    public StickyListHeadersListView listView;
    public MyEventsAdapter adapter;
    /** The registration event list as last loaded; empty until the loader answers. */
    public List<Event> registrationEvents = new ArrayList<>();
    public ArrayList<Event> events = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments eventListType stays 0, the completed list.
            eventListType = getArguments().getInt("dk.jaldedex.event_list_type", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty_list_item));
        adapter = new MyEventsAdapter(getActivity(), events, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh(false);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Rebuilds the rows from the event data and the last loaded registration list; with reload
     * the registration list is fetched again first.
     */
    public void refresh(boolean reload) {
        if (reload) {
            // Returns early: the rows are rebuilt only when onLoadFinished later calls
            // refresh(false).
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            return;
        }
        // Registration events go in first, so on a duplicate eventId the registration copy wins
        // and the event-data copy is dropped.
        ArrayList<Event> all = new ArrayList<>(registrationEvents);
        EventData eventData = App.getEventData();
        if (eventData != null) {
            for (Event candidate : eventData.events) {
                if (findEvent(all, candidate.eventId) == null) {
                    all.add(candidate);
                }
            }
        }

        final Date now = new Date();
        events.clear();
        for (Event candidate : all) {
            // Type 0 keeps events that started before now, and any other type keeps those starting
            // now or later. Example: at 12:00 an event starting at 10:00 has before(now) true, so
            // it is kept for type 0 and dropped for type 1. Events without a start date are
            // dropped, which keeps null dates out of the comparators below.
            if (candidate.startDate != null && (candidate.startDate.before(now) == (eventListType == 0))) {
                events.add(candidate);
            }
        }
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return eventListType == 0 ? b.startDate.compareTo(a.startDate) : a.startDate.compareTo(b.startDate);
            }
        });
        final Location here = App.lastLocation;
        if (here != null) {
            // events without a place keep their date order after the located ones
            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event a, Event b) {
                    return Float.compare(distanceTo(here, a), distanceTo(here, b));
                }
            });
        }
        // adapter is null before onCreateView, but a refresh then still fills events, which the
        // adapter receives when it is created.
        if (adapter != null) {
            adapter.reload(events);
        }
    }

    private static Event findEvent(List<Event> list, int eventId) {
        for (Event candidate : list) {
            if (candidate.eventId == eventId) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the distance in metres that Location.distanceBetween writes into result[0]. An event
     * with no location gets Float.MAX_VALUE, larger than any real distance.
     */
    private static float distanceTo(Location here, Event target) {
        if (target.location == null) {
            return Float.MAX_VALUE;
        }
        float[] result = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), target.location.latitude, target.location.longitude, result);
        return result[0];
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row comes from the adapter rather than events, and is kept in event for the logging
        // below.
        event = (Event) adapter.getItem(position);
        Intent intent;
        // A completed event passes its id and uses its category as the title. An upcoming one is
        // handed over through App.currentEvent rather than an extra.
        if (eventListType == 0) {
            intent = new Intent(getActivity(), ResultActivity.class);
            intent.putExtra(Intent.EXTRA_TITLE, event.category);
            intent.putExtra("dk.jaldedex.event_id", event.eventId);
        } else {
            App.currentEvent = event;
            intent = new Intent(getActivity(), CalendarDetailActivity2.class);
        }
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        BaseActivity.logIndexedEvent(eventListType == 0 ? "events_completed_item" : "events_upcoming_item", event.eventId, event.category);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Type 0 asks ScheduleLoader for the registration event list, under the same loader id 0
        // that initLoader and restartLoader use.
        return new ScheduleLoader(getActivity(), 0);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (data != null) {
            // A null result keeps the previously loaded list, but the rows are rebuilt either way.
            registrationEvents = (List<Event>) data;
        }
        refresh(false);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
