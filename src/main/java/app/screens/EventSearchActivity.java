/*
 * Lets the user search an event list by typing, then open a chosen event. The list comes from the
 * launching intent or, failing that, from App's shared event data. Each edit re-filters the list
 * on the fly, while the keyboard's search action and the search button also hide the keyboard.
 * Tapping an event either opens its fallback web address in the browser or stores it in App's
 * static fields and opens a hub or results screen. The lastQuery field, shared by the filter, the
 * buttons and the tap handler, decides when a query is logged to analytics, so that one search is
 * not logged twice.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.feed.Event;
import app.feed.EventData;
import app.feed.Section;

import dk.jaldedex.common.R;
import dk.jaldedex.common.activities.DrawerActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.adapters.MyEventsAdapter;
import dk.jaldedex.common.data.App;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.util.Analytics;
import helpers.MenuHelper;
import util.StringUtils;

public final class EventSearchActivity extends DrawerActivity implements AdapterView.OnItemClickListener {
	/**
	 * Last query already logged to analytics, or null once a search has matches or has been
	 * cleared; a non-empty value stops the button and tap handlers from logging again.
	 */
	public String lastQuery;
	public EventData eventList;
	public StickyListHeadersListView list;
	public MyEventsAdapter adapter;
	public EditText searchField;
	/**
	 * Read from the intent extra, default 0; only the value 1 changes what a tap does.
	 */
	public int listType;

	public void onCancelButtonClick(View v) {
		String query = searchField.getText().toString();
		// Logs the typed query only if nothing was logged for it yet, then clears the state before
		// leaving.
		if (!StringUtils.isEmpty(query) && StringUtils.isEmpty(lastQuery)) {
			Analytics.logSearch("event_search", query);
		}		
		lastQuery = null;
		onBackPressed();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.layout_search_events);
		setTitleIfEmpty(R.string.title_events);
		// The intent extra is preferred; a null extra falls back to the app-wide event data.
		try {
			Intent intent = getIntent();
			listType = intent.getIntExtra("dk.jaldedex.event_list_type", 0);
			eventList = intent.getParcelableExtra("dk.jaldedex.event_list");
			if (eventList == null) {
				eventList = App.getEventData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		list = (StickyListHeadersListView)findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty_list_item));
		list.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		// Starts empty; the filterEvents call at the end of onCreate fills it once eventList is
		// known.
		adapter = new MyEventsAdapter(this, new ArrayList<Event>(), false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		searchField = (EditText)findViewById(R.id.search_field);
		searchField.setHint(R.string.button_find_event);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the search key; any other action is left to the default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String query = v.getText().toString();
					filterEvents(query, true);          
					return true;
				}
				return false;
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on every edit without hiding the keyboard, so typing can continue.
				final String query = s.toString();
				filterEvents(query, false);
			}
		});

		searchField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				// Filtering with a hidden keyboard and tapping an item make the field
				// non-focusable, so a touch makes it editable again.
				searchField.setFocusableInTouchMode(true);        
				return false; 
			}
		});

		// An empty query shows the full list.
		filterEvents("", false);
	}

	public void onSearchButtonClick(View v) {
		String query = searchField.getText().toString();
		filterEvents(query, true);
		// Logs only the first search since the last clear, then records it so later presses of the
		// same search are not logged again.
		if (!StringUtils.isEmpty(query) && StringUtils.isEmpty(lastQuery)) {
			Analytics.logSearch("event_search", query);
			lastQuery = query;
		}
	}

	/**
	 * Rebuilds the shown list from eventList for the query and hands it to the adapter. A
	 * non-empty query keeps the events whose category passes the match test below; an empty query
	 * shows all events and resets lastQuery.
	 */
	public final void filterEvents(String query, boolean hideKeyboard) {
		ArrayList<Event> events;
		if (query.length() > 0) {
			events = new ArrayList<Event>();
			if (hideKeyboard) {				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				searchField.setFocusable(false);
			}

			// Both the query and each category are lower-cased in the default locale, so matching
			// ignores case.
			query = query.toLowerCase(Locale.getDefault());
			String compoundQuery = MenuHelper.concat(" ", query);
			for (Event event: eventList.events) {
				String name = event.category.toLowerCase(Locale.getDefault());
				// Match names that start with the query or contain a word starting with it.
				if (name.startsWith(query) || name.contains(compoundQuery)) {
					events.add(event);
				}
			}

			if (events.size() == 0) {
				// A miss is logged only when it does not extend the last logged query: typing "x"
				// then "xy" with no match logs "x" once, and the "xy" miss is skipped because it
				// starts with "x".
				if (StringUtils.isEmpty(lastQuery) || !query.startsWith(lastQuery)) {
					Analytics.logSearch("empty_event_search", query);
					lastQuery = query;
				}
			}
			else {
				lastQuery = null;
			}
		}
		else {
			events = eventList.events;
			lastQuery = null;
		}
		adapter.reload(events);   
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item shows a generic error alert and nothing is opened.
		Event item = (Event)adapter.getItem(position);
		if (item == null) {
			showAlert(R.string.app_unknown_error_title, R.string.app_unknown_error_message, "app_unknown_error_alert");
			return;
		}
		// A single-event list is stored for the next screen, holding only the tapped event.
		EventData eventList = new EventData();
		eventList.addEvent(item);
		Intent intent;
		
		// List type 1 opens the event's web address instead of its results
		if (listType == 1) {
			// A null fallback address opens nothing, but the keyboard is still hidden and the tap
			// still logged below.
			if (item.fallbackUrl != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.fallbackUrl));
				startActivity(intent); // Start default browser
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			}
		}
		else {
			App.currentEvents = eventList;
			App.currentEvent = item;

			Section section;
			// The hub screen is used only when the layout flag is on and the event has venue rows;
			// in all other cases the results screen opens.
			if (getResources().getBoolean(R.bool.main_semi_hub_layout) && (section = item.venueInfo) != null && section.rows.size() > 0) {
				intent = new Intent(this, EventHubActivity.class);
				intent.putExtra(Intent.EXTRA_TITLE, item.category);
			}
			else {
				intent = new Intent(this, ResultActivity.class);
			}
			intent.putExtra("dk.jaldedex.navigation.drawer", false);
			startActivity(intent); // Display search results
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}

		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		searchField.setFocusable(false);

		String query = searchField.getText().toString();
		if (!StringUtils.isEmpty(query) && StringUtils.isEmpty(lastQuery)) {
			Analytics.logSearch("event_search", query);
			lastQuery = query;
		}

		String cat = item.category;
		// The event id becomes part of the action name: event id 42 gives "events_search_item_42".
		Analytics.logEvent("events_search_item", String.format("events_search_item_%d", item.eventId), cat);
	}
}
