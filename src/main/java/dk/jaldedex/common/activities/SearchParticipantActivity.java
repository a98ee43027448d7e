/*
 * Searches the current event's participants by bib number or by name and club text and opens the
 * chosen participant. Typing and the search key or button call performSearch, which either
 * restarts loader 0 to ask the server or refilters rows already loaded. onCreateLoader records
 * lastQuery and builds the request URL; onLoadFinished sorts the returned rows by name, filters
 * them by lastQuery and reloads the adapter. lastQuery and searchResults are shared by these
 * methods and decide whether the next query can be answered locally. When the event is not
 * available, typing does not search, and a load returning maxResults or more rows raises an alert
 * through messageHandler.
 */
package dk.jaldedex.common.activities;

import helpers.ClassHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.jaldedex.common.adapters.SearchParticipantListAdapter;
import dk.jaldedex.common.data.App;

import app.feed.Organizer;
import app.feed.Event;
import app.feed.Result;
import app.feed.ParticipantSearchLoader;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import util.StringUtils;
import app.util.Analytics;
import app.screens.BaseActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchParticipantActivity extends DrawerActivity implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener {

    public static final int defaultIndex = 0;
    public Event event;
    public StickyListHeadersListView listView;
    public EditText searchField;
    /**
     * Text of the field when the last loader was created; empty means there are no server rows to
     * narrow down.
     */
    public String lastQuery = "";
    /**
     * Rows from the last load, sorted by full name; performSearch filters these locally when a new
     * query extends lastQuery.
     */
    public List<Result> searchResults = new ArrayList<>();
    public SearchParticipantListAdapter participantAdapter;
    /**
     * Message 11 is sent by onLoadFinished when a load-all search returned at least maxResults rows.
     */
    public final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    showAlert(R.string.alert_title_full, R.string.alert_message_participant_search, "results_search_full_alert");
                    return true;
                default:
                    return false;
            }//switch
        } // handleMessage
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and the layout setup, since Android requires window
        // features to be requested before content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.search_maplist);
        setTitleIfEmpty(R.string.title_activity_search_participant);

        event = App.currentEvent;
        if (event == null) {
            // Returns right away without an event, so no views or adapter are set up. onLoaderReset checks
            // the adapter for null for this case.
            finish();
            return;
        }

        listView = (StickyListHeadersListView) findViewById(R.id.list_maplist);
        listView.setEmptyView(findViewById(R.id.empty_maplist));
        listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // Built through ClassHelper with this activity as the only constructor argument.
        participantAdapter = (SearchParticipantListAdapter) ClassHelper.newInstance(SearchParticipantListAdapter.class, new Object[]{this});
        listView.setAdapter(participantAdapter);
        listView.setOnItemClickListener(this);

        searchField = (EditText) findViewById(R.id.input_text);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Live search runs only for an available event; otherwise searching needs the
                // search key or button.
                if (event.isAvailable()) {
                    // Three or more characters search; shorter text clears the list and destroys
                    // loader 0 so a load still running cannot refill it.
                    if (s.length() >= 3) {
                        performSearch(s.toString(), false);
                    } //if
                    else {
                        // Clearing lastQuery makes the next search a fresh server request.
                        lastQuery = "";
                        searchResults = new ArrayList<Result>();
                        participantAdapter.reload(searchResults, event);

                        LoaderManager.getInstance(SearchParticipantActivity.this).destroyLoader(0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(v.getText().toString(), true);
                    return true;
                }//if

                return false;
            }//onEditorAction
        });
        // Make the field focusable again after a search turned focus off
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchField.setFocusableInTouchMode(true);
                return false;
            }
        });
        searchField.requestFocus();
    } // onCreate

    public void onCancelButtonClick(View v) {
        onBackPressed();
    }

    public void onSearchButtonClick(View v) {
        performSearch(searchField.getText().toString(), true);
    }

    /**
     * Chooses between a server request and a local filter of searchResults; empty text only shows
     * a toast.
     */
    public final void performSearch(String searchQuery, Boolean hideKeyboard) {

        // Find out if we are searching for bibno
        boolean bibQuery = searchQuery.matches("^[0-9]*$");

        // Search input long enough
        if (searchQuery.length() >= 1) {
            if (hideKeyboard) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                searchField.setFocusable(false);
            }

            // Text equal to the last requested query (ignoring case) does nothing. lastQuery is
            // set in onCreateLoader when a request is built.
            if (searchQuery.equalsIgnoreCase(lastQuery)) {
                return;
            }
            // Text that does not extend lastQuery cannot be answered from the loaded rows, so they
            // are dropped; after "ann", "anna" keeps them while "bob" drops them.
            if (!searchQuery.startsWith(lastQuery)) {
                lastQuery = "";
                searchResults = new ArrayList<>();
            }

            // Asks the server for digits-only text, when nothing is loaded, or when the last load
            // reached maxResults and may have been capped by the records limit; with maxResults
            // 100, 40 loaded rows and "anna" after "ann", it filters locally instead.
            if (bibQuery || searchResults.size() == 0 || searchResults.size() >= event.organizer.maxResults) {
                // restartLoader drops any running load and calls onCreateLoader with the
                // activity's intent extras.
                LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
            } else {
                // Filter the already loaded results locally
                participantAdapter.reload(filterParticipants(searchQuery, searchResults), event);
            }
        } else {
            showToast(R.string.toast_minimum_three_letters, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Case-insensitive substring match on full name, club and bib text, returning a new list; an
     * empty club counts as "-", so the query "-" matches participants without a club.
     */
    public final ArrayList filterParticipants(String searchQuery, List searchResults) {
        ArrayList filteredResults = new ArrayList();
        for (Result item : (List<Result>) searchResults) {
            String fullname = item.getFullName();
            String club = "-";
            if (item.club.length() > 0) {
                club = item.club;
            }

            if (fullname.toLowerCase().contains(searchQuery.toLowerCase()) ||
                    club.toLowerCase().contains(searchQuery.toLowerCase()) ||
                    item.getBibText().toLowerCase().contains(searchQuery.toLowerCase())) {
                filteredResults.add(item);
            }
        }
        return filteredResults;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Read from the adapter, since its rows are the filtered list and can differ from
        // searchResults.
        Result result = (Result) participantAdapter.getItem(position);
        Intent intent = new Intent(getApplicationContext(), ParticipantActivity.class);
        intent.putExtra("dk.jaldedex.extra_participant_data", result);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        // With the post-race map feature the flag needs an age limit above 0 and media info;
        // otherwise with the pre-event feature it is isSpecial; with neither the extra is not set.
        if (getResources().getBoolean(R.bool.mapfeature_postrace)) {
            intent.putExtra("dk.jaldedex.event_map", event.ageLimit > 0 && event.mediaInfo != null);
        } else if (getResources().getBoolean(R.bool.mapfeature_preevent)) {
            intent.putExtra("dk.jaldedex.event_map", event.isSpecial);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_to_left);

        BaseActivity.logIndexedEvent("results_search_item", position, "participant");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The home button closes the screen with the reverse slide animation.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_to_left, R.anim.slide_out_right);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // lastQuery is taken from the field here, not from the performSearch argument, so it is
        // the text present when the request is built.
        lastQuery = (searchField != null) ? searchField.getText().toString() : "";
        // For an unavailable event, loads show a dialog and, per onLoadFinished, a full page
        // raises the alert.
        Boolean loadAll = !event.isAvailable();
        ParticipantSearchLoader loader = new ParticipantSearchLoader(this);
        loader.activity = this;
        loader.event = event;
        loader.showDialog = loadAll;
        loader.getContext().getPackageManager();
        // Only the request uses trimmed text; lastQuery keeps the text as typed for local
        // filtering.
        String query = lastQuery.trim();
        try {
            String url;
            // Digits-only text, including empty text, searches by bib. Other text searches name,
            // bib and club with a "%%" wildcard: a prefix match "ann%%" or a contains match
            // "%%ann%%", chosen by the organizer flag that isSessionActive("") selects. URL-encoding turns
            // "ann%%" into "ann%25%25".
            if (!query.matches("^[0-9]*$")) {
                String pattern;
                if (event.isSessionActive("")) {
                    if (!event.organizer.containsSearchTyped) {
                        pattern = query.concat("%%");
                    } else {
                        pattern = "%%" + query + "%%";
                    }
                } else if (!event.organizer.containsSearch) {
                    pattern = query.concat("%%");
                } else {
                    pattern = "%%" + query + "%%";
                }
                String encodedQuery = URLEncoder.encode(pattern, "UTF-8");
                // records caps the rows at maxResults, which is why performSearch reloads once
                // that many rows are cached.
                url = String.format("%s&eventid=%d&method=search&records=%d&search_bibnameclub=%s",
                        Organizer.getBaseUrl(), event.eventId, event.organizer.maxResults, encodedQuery);
            } else {
                String encodedQuery = URLEncoder.encode(query, "UTF-8");
                url = String.format("%s&eventid=%d&method=search&records=%d&search_bib=%s",
                        Organizer.getBaseUrl(), event.eventId, event.organizer.maxResults, encodedQuery);
            }
            loader.url = url;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Insertion sort by full name ignoring case; an item goes before the first strictly
        // greater name, so equal names keep arrival order; "Bo", "ann", "Carl" become ann, Bo,
        // Carl.
        searchResults = new ArrayList<>();
        List loaderData = (List) data;

        for (Result item : (List<Result>) data) {
            boolean matchFound = false;
            for (int i = 0; i < searchResults.size(); i++) {
                Result dispItem = searchResults.get(i);

                if (item.getFullName().compareToIgnoreCase(dispItem.getFullName()) < 0) {
                    searchResults.add(i, item);
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                searchResults.add(item);
            }
        }

        // Filtered by lastQuery, so the list matches the text the request was built from.
        participantAdapter.reload(filterParticipants(lastQuery, searchResults), event);

        // Uses the raw row count, not the filtered one, and alerts only for an unavailable event.
        if (!event.isAvailable() && loaderData.size() >= event.organizer.maxResults) {
            messageHandler.sendEmptyMessage(11);
        }

        if (!StringUtils.isEmpty(lastQuery)) {
            if (Analytics.isEnabled(32)) {
                Analytics.logSearch("participant", lastQuery);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Clears the adapter's rows and event when the loader is reset.
        if (participantAdapter != null) {
            participantAdapter.reload(null, null);
        }
    }
} //class
