/*
 * Lets the user find a participant by typing a name, club or bib, and confirm one as their
 * profile. Typed text goes through runSearch, which either filters the cached results list in
 * memory or restarts loader 0. When the loader restarts, onCreateLoader reads the field, records
 * it in query and builds the request, and onLoadFinished sorts the returned results by name,
 * filters them and reloads the adapter. query and results are shared between these steps and must
 * describe the same fetch for local filtering to be correct. When an entry id arrives in the
 * extras, the first match is chosen automatically through onItemClick.
 */
package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.jaldedex.common.R;
import dk.jaldedex.common.adapters.SearchProfileListAdapter;
import dk.jaldedex.common.data.App;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.screens.ProfileSelectCancelListener;
import app.screens.ProfileSelectOkListener;

import app.feed.ValueBox;
import app.feed.Result;
import app.feed.ConfigLoader;
import app.feed.SimpleProfile;
import app.feed.Event;

import helpers.ClassHelper;
import util.StringUtils;
import app.util.Analytics;
import util.RemoteConfig;

/**
 * Search screen for picking a participant profile by name, club or bib. onCreateLoader builds the request,
 * onLoadFinished takes the loaded data and onLoaderReset empties the list.
 */
public class SearchProfileActivity extends DrawerActivity implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener {

	/**
	 * Marks that no entry id was passed. Every check uses entryId > NO_ENTRY_ID, so a negative id
	 * is treated the same as none.
	 */
	public static final int NO_ENTRY_ID = 0;
	
	public EditText searchField;

    /**
     * The text the current results were fetched for. runSearch compares new input against it to
     * choose between local filtering and a fresh load.
     */
    public String query = "";
    /**
     * Name-sorted results from the last load, at most 500 because that is the record count the
     * request asks for.
     */
    public List<Result> results = new ArrayList<>();

    public SearchProfileListAdapter listAdapter;
    public StickyListHeadersListView resultsList;
    public Event event;
	/**
	 * Read from the extras and copied into each selected profile. It stays 0 when the activity
	 * starts without extras, and the request URL uses event.eventId instead.
	 */
	public int eventId;
	public int entryId;
	public SimpleProfile selectedProfile;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {     	
		// Window features must be requested before super.onCreate and setupLayout install the
		// content view, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
    	setupLayout(R.layout.activity_search_profile);
 	
        getSupportActionBar().setElevation(0);
        
        setTitleIfEmpty(R.string.profile_search);
		
    	entryId = NO_ENTRY_ID;
    	// The loader builds its request from this event, so App.selectedEvent must be set before
    	// this screen starts.
    	event = App.selectedEvent;
    	
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	entryId = extras.getInt("dk.jaldedex.entry_id", 0);
        	eventId = extras.getInt("dk.jaldedex.event_id", App.getSettings().mainEvent);
            long timeMillis = extras.getLong("dk.jaldedex.event_time", 0);
            if (timeMillis > 0) {
            	Date eventTime = new Date();
            	eventTime.setTime(timeMillis);
            }
        }
		
		// Build result list
        resultsList = (StickyListHeadersListView)findViewById(R.id.resultsList);
        resultsList.setEmptyView(findViewById(R.id.no_results));
		resultsList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		
		listAdapter = (SearchProfileListAdapter) ClassHelper.newInstance(SearchProfileListAdapter.class, new Object[]{this});
		resultsList.setAdapter(listAdapter);
		resultsList.setOnItemClickListener(this);
 
		searchField = (EditText)findViewById(R.id.search_field);
		searchField.addTextChangedListener(new TextWatcher() {
	
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				
				// When entry_id is set in the activity we run backend lookup always.
				if (entryId > NO_ENTRY_ID) {
					runSearch(cs.toString(), true);
				} else {
					// Example: typing "an" clears the list and stops loading, while "ann" calls
					// runSearch without hiding the keyboard.
					if (cs.length() < 3) {
						// Clear results
						query = "";
						results = new ArrayList<>();
						listAdapter.reload(results);
		                LoaderManager.getInstance(SearchProfileActivity.this).destroyLoader(0); // Kill the loader to prevent loading data we don't need anymore
					} else {
						runSearch(cs.toString(), false);
					}
				}
			}
	
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
		});
		
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            // The keyboard's search key forces a search and hides the keyboard, even for
		            // one or two characters.
		            runSearch(v.getText().toString(), true);
		            return true;
		        }
		        return false;
		    }
		});

		searchField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // Search field is unlocked on touch
		    	 searchField.setFocusableInTouchMode(true);
				 // Returning false lets the field still handle the touch. runSearch removes
				 // focusability after a forced search, and this restores it.
				 return false;
			}
		});
		
		if (entryId > NO_ENTRY_ID) {
			// Setting the text fires the watcher above, which starts the lookup at once because
			// entryId is set.
			searchField.setText(String.valueOf(entryId));
		}
		searchField.requestFocus();
    }

	/**
	 * Builds selectedProfile from the tapped result and asks for confirmation. selectedProfile is
	 * filled before the dialog is shown, and both the OK and Cancel listeners are handed this
	 * activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Also called from onLoadFinished with null views and position 0 to pick the first match automatically.
		Result result = (Result)listAdapter.getItem(position);
		int eventId = this.eventId;
		int mainEventId = App.getSettings().mainEvent;
		selectedProfile = new SimpleProfile();
		selectedProfile.role = 2;
        // id carries the app's main event, while eventId carries the event passed in the extras,
        // so the two differ when another event is searched.
        selectedProfile.id = mainEventId;
		selectedProfile.eventId = eventId;
        selectedProfile.onRegId = result.ageClass;
		selectedProfile.name = result.getFullName();
		selectedProfile.code = result.bib;
		selectedProfile.session = result;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

	    // The [NAME] and [BIB] placeholders in the string resources are replaced literally with
	    // the result's full name and bib.
	    builder.setMessage(getString(R.string.profile_message_sub_head).replace("[NAME]", result.getFullName()))
				.setTitle(getString(R.string.profile_select_ask).replace("[NAME]", result.getFullName()).replace("[BIB]", result.bib))
	    	   .setPositiveButton(this.getString(R.string.OK), new ProfileSelectOkListener(this))
	    	   .setNegativeButton(this.getString(R.string.Cancel), new ProfileSelectCancelListener(this));
		builder.show();
	}

	public void onSearchButtonClick(View v) {
		runSearch(searchField.getText().toString(), true);
    }

	/**
	 * Filter list of results locally for matches of queryString against name, club and bib number and return as new ArrayList
	 */
	public ArrayList filterResults(String queryString, List allResults) {
		ArrayList<Result> filteredResults = new ArrayList<>();
		
		for (Result result : (List<Result>)allResults) {
			// Name, Club, Bib
			String name = result.getFullName();
			// An empty club becomes "-", so a query of "-" matches every participant without a
			// club.
			String club = result.club.length() > 0 ? result.club : "-";
			String bibNumber = result.bib;
			// Case-insensitive substring match: query "12" keeps bib "112" and any name or club
			// containing "12".
			if (name.toLowerCase().contains(queryString.toLowerCase()) ||
				club.toLowerCase().contains(queryString.toLowerCase()) ||
				bibNumber.toLowerCase().contains(queryString.toLowerCase())) {

				filteredResults.add(result);
			}
		}
		return filteredResults;
	}
	
	public void runSearch(String value, Boolean searchNow) {

		// Digits only. An empty string would also match, but the length check below excludes it.
		boolean bibQuery = value.matches("^[0-9]*$");

		if (value.length() >= 1) {
			if (searchNow) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0); // Hide keyboard

				// Remove focus from the search field
				searchField.setFocusable(false);
			}
			
			// Example: after "ann" was loaded, "anna" keeps the cached results, while "bob" does
			// not start with "ann" and drops them. This prefix test is case-sensitive.
			if (!value.startsWith(query)) {
				query = "";
				// Search query have changed completely. Reset results
				results = new ArrayList<Result>();
			}

			// The same text as the last load, ignoring case, needs no new work.
			if (value.equalsIgnoreCase(query)) {
				// Do nothing
				return;
			} else if (bibQuery || (results.size() == 0 || results.size() >= 500)) {
    			// Bib searches always go to the backend, as do an empty cache and a full one. 500
    			// is the record cap, so a cache that size may lack matches that a narrower query
    			// would find.
    			LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
			} else {
				// Filter result list
				listAdapter.reload(filterResults(value, results));
			}						
		} else {
			// Only an empty string reaches here, because the watcher's three-character minimum
			// does not apply to forced searches.
			showToast(R.string.profile_alert_too_short, Toast.LENGTH_SHORT);
		}
	}
	    
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// Reads the field rather than args, so the request reflects the text at the moment the
		// loader is created or restarted.
		String query = "";
		if (searchField != null) {
			query = searchField.getText().toString();
		}

		this.query = query;  // Save current search query for later filtering of results

		Event event = this.event;
		ConfigLoader loader = new ConfigLoader(this);
		loader.activity = this;
		loader.source = event;
		loader.showProgress = Boolean.FALSE;
		loader.getContext().getPackageManager();
		String trimmed = query.trim();
		try {
			String param;
			// Digit-only text is sent as a bib search, and anything else as a combined bib, name
			// and club search. Both are URL-encoded as UTF-8.
			if (!trimmed.matches("^[0-9]*$")) {
				param = "search_bibnameclub=" + URLEncoder.encode("%%" + trimmed + "%%", "UTF-8");
			} else {
				param = "search_bib=" + URLEncoder.encode(trimmed, "UTF-8");
			}
			// The record count of 500 is the same cap runSearch checks when it decides that the
			// cache may be incomplete.
			loader.url = String.format("%s&apiuser=%s&apikey=%s&eventid=%d&method=search&records=%d&%s",
					RemoteConfig.getString("UL_BASE_URL"),
					RemoteConfig.getString("UL_APU"),
					RemoteConfig.getSecret("UL_APK"),
					event.eventId,
					500,
					param);
		} catch (Exception e) {
			// If building the URL fails, the loader is still returned, with its url left
			// unchanged.
			e.printStackTrace();
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {

		ValueBox valueBox = (ValueBox)data;

		// Results are rebuilt from scratch on every load, including failed ones, so a failure
		// leaves the list empty.
		results = new ArrayList<Result>();

		if (valueBox.kind == 0) {
			showAlert(R.string.profile_alert_no_network_title, R.string.profile_alert_no_network_message, "profile_no_participants_alert");
		} else {
			List<Result> newResults = (List<Result>)valueBox.value;

			if (newResults == null || newResults.size() == 0) {
				showToast(R.string.profile_alert_nomatch, Toast.LENGTH_LONG);
			} else {
				// Insertion sort by full name, ignoring case. A name equal to an existing one goes
				// after it, because only a strictly smaller comparison inserts. Example: loading
				// Bo, al, Al gives al, Al, Bo.
				outer:
				for (Result toPush : newResults) {
					// Insert sorted by name
					for (int i = 0; i < results.size(); i++) {
						Result result = results.get(i);
						if (toPush.getFullName().compareToIgnoreCase(result.getFullName()) < 0) {
							results.add(i, toPush);
							continue outer;
						}
					}
					// append
					results.add(toPush);
				}
			}
		}
		
        // An entry id lookup is not narrowed by the text: the id is neither a name, club nor bib
        ArrayList filteredResults = entryId > NO_ENTRY_ID ? new ArrayList<>(results) : filterResults(query, results);

        listAdapter.reload(filteredResults);
		
		// Activate the first match when an entry id was passed in
		if (entryId > NO_ENTRY_ID && filteredResults.size() > 0) {
			// Reset first, so the automatic selection happens only for the first load and not for
			// later searches on this screen.
			entryId = NO_ENTRY_ID;
			// Null views are acceptable here because onItemClick uses only the position.
			this.onItemClick(null, null, 0, 0);
		}
		
		// Track the search query
		if (!StringUtils.isEmpty(query)) {
			if (Analytics.isEnabled(32)) {
				Analytics.logSearch("profile", query);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		if (listAdapter != null) listAdapter.reload(null);				
	}
	
	@Override
	public void onBackPressed() {
		// Destroying loader 0 keeps a pending search from delivering results after the screen is
		// left.
		LoaderManager.getInstance(this).destroyLoader(0);
		super.onBackPressed();
	}		
}
