/*
 * Passes the event list to MyEventsAdapter with false as its third argument and adds no binding of
 * its own.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;

import app.feed.EventData;

/**
 * Rows of the event bar (EventListActivity2): one row per event of the list, with its date, time,
 * name and distances, bound like MyEventsAdapter's rows. A plain ListView shows no section headers.
 */
public class EventBarListAdapter extends MyEventsAdapter {

	public EventBarListAdapter(Context context, EventData eventData) {
		super(context, eventData.events, false);
	}
}
