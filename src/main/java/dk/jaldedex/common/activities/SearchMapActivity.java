/*
 * Lets the user filter a list of map points by typed text and hands the chosen point's group back
 * to the caller as the activity result. onCreate reads the map data from the launching intent and
 * builds two lists, the points from getPoints and those from getOtherMapPoints, both given to
 * MapListAdapter. Typing, the keyboard search key and the search button all go through filterMaps,
 * which rebuilds the filtered lists and reloads the adapter. onItemClick maps a position onto the
 * two filtered lists, sets the result and closes through onCancelButtonClick. lastFailedQuery is
 * shared by filterMaps and onCancelButtonClick so that a failing search is logged once and not
 * again for each extra letter typed.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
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

import dk.jaldedex.common.adapters.MapListAdapter;

import app.feed.MapAnnotation;
import app.feed.MapPoint;

import app.util.Analytics;
import helpers.MenuHelper;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchMapActivity extends DrawerActivity implements AdapterView.OnItemClickListener {

    public static final int defaultIndex = 0;
    public StickyListHeadersListView listView;
    public MapListAdapter mapAdapter;
    /**
     * The two full lists stay unchanged after onCreate; the two filtered lists below are what the
     * adapter currently shows and what onItemClick indexes into.
     */
    public ArrayList mapEntries = new ArrayList();
    public ArrayList otherMapEntries = new ArrayList();
    public ArrayList filteredMapEntries = new ArrayList();
    public ArrayList filteredOtherMapEntries = new ArrayList();
    public MapAnnotation mapData;
    public EditText searchField;
    /**
     * Lowercased text of the latest search that matched nothing; null after a search that matched,
     * after an empty query and after cancelling.
     */
    public String lastFailedQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.search_maplist);
        setTitleIfEmpty(R.string.title_activity_search_map);

        // Any failure while reading the extras, such as missing map data making getPoints throw,
        // finishes the activity; finish() only schedules the close, so the view setup below still
        // runs.
        try {
            Intent intent = getIntent();
            mapData = intent.getParcelableExtra("extra_map_data");
            // Defaults to -1 when the caller gave no selection; the value is passed on to
            // getPoints together with defaultIndex.
            final int initialMapSelection = intent.getIntExtra("extra_map_selection", -1);
            // The filtered lists start as the very same objects as the full lists, so the
            // unfiltered screen shows every point.
            mapEntries = filteredMapEntries = mapData.getPoints(initialMapSelection, defaultIndex);
            otherMapEntries = filteredOtherMapEntries = mapData.getOtherMapPoints();
        }
        catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        listView = (StickyListHeadersListView) findViewById(R.id.list_maplist);
        listView.setEmptyView(findViewById(R.id.empty_maplist));
        listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        mapAdapter = new MapListAdapter(this, mapEntries, otherMapEntries, mapData);
        listView.setAdapter(mapAdapter);
        listView.setOnItemClickListener(this);

        searchField = (EditText) findViewById(R.id.input_text);
        searchField.setHint(R.string.title_search_map_hint);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key filters and also hides the keyboard, while plain typing filters
                // without hiding it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    filterMaps(v.getText().toString(), true);
                    return true;
                }
                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters, so the list follows the text live.
                filterMaps(s.toString(), false);
            }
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
    } //onCreate

    public void onSearchButtonClick(View v) {
        filterMaps(searchField.getText().toString(), true);
    }

    public void onCancelButtonClick(View v) {
        String searchText = searchField.getText().toString();
        // Logs the typed text as a search only when there is text and filterMaps has not already
        // logged it as an empty search.
        if (!StringUtils.isEmpty(searchText) && StringUtils.isEmpty(lastFailedQuery)) {
            Analytics.logSearch("map_search", searchText);
        }
        lastFailedQuery = null;
        onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String selectedMapTag = null;
        String selectedMapTitle = null;

        // Positions run through filteredMapEntries first and then go on into
        // filteredOtherMapEntries; with 3 filtered map entries, position 4 reads
        // filteredOtherMapEntries.get(1).
        if (position < filteredMapEntries.size()) {
            selectedMapTag = ((MapPoint) filteredMapEntries.get(position)).group;
            selectedMapTitle = ((MapPoint) filteredMapEntries.get(position)).title;
        } else {
            selectedMapTag = ((MapPoint) filteredOtherMapEntries.get(position - filteredMapEntries.size())).group;
            selectedMapTitle = ((MapPoint) filteredOtherMapEntries.get(position - filteredMapEntries.size())).title;
        }

        Intent data = new Intent();
        data.putExtra("search_selection", selectedMapTag);
        // Only the group reaches the caller, under "search_selection"; the title is used just for
        // the event log below.
        setResult(RESULT_OK, data);

        // Closes through the cancel path, which also logs the typed search and clears
        // lastFailedQuery; the result set above stays in place.
        onCancelButtonClick(null);

        String eventLabel = "map_search_result_" + selectedMapTag;
        Analytics.logEvent("map_search_result", eventLabel, selectedMapTitle);
    }

    /**
     * Rebuilds both filtered lists from the full lists for the given query and reloads the
     * adapter; dismissKeyboard is true for explicit searches and false for typing.
     */
    public final void filterMaps(String query, boolean dismissKeyboard) {

        // Fresh lists each call, so matches are never added into the full lists, which the
        // filtered fields may still point to.
        filteredMapEntries = new ArrayList();
        filteredOtherMapEntries = new ArrayList();

        if (query.length() > 0) {
            if (dismissKeyboard) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                // Focus is turned off so the keyboard stays hidden; the touch listener set in
                // onCreate makes the field focusable again.
                searchField.setFocusable(false);
            }

            // Lowercased with the same locale as the titles and descriptions below, so matching
            // ignores case.
            query = query.toLowerCase(Locale.getDefault());
            String cleanQuery = MenuHelper.concat(" ", query);
            for (MapPoint mapPoint : (ArrayList<MapPoint>) mapEntries) {
                String mapTitle = mapPoint.title.toLowerCase(Locale.getDefault());
                String eventTitle = mapPoint.description.toLowerCase(Locale.getDefault());
                // A point matches when its title or description starts with the query or contains
                // cleanQuery, or when the whole query matches the point's note used as a regular
                // expression.
                if (mapTitle.startsWith(query) || mapTitle.contains(cleanQuery) ||
                        eventTitle.startsWith(query) || eventTitle.contains(cleanQuery) ||
                        query.matches(mapPoint.note)) {
                    filteredMapEntries.add(mapPoint);
                }
            }

            // Points of other maps are checked the same way but without the note test.
            for (MapPoint mapPoint : (ArrayList<MapPoint>) otherMapEntries) {
                String mapTitle = mapPoint.title.toLowerCase(Locale.getDefault());
                String eventTitle = mapPoint.description.toLowerCase(Locale.getDefault());
                if (mapTitle.startsWith(query) || mapTitle.contains(cleanQuery) ||
                        eventTitle.startsWith(query) || eventTitle.contains(cleanQuery)) {
                    filteredOtherMapEntries.add(mapPoint);
                }
            }

            int filteredListSize = filteredMapEntries.size() + filteredOtherMapEntries.size();
            if (filteredListSize == 0) {
                // Logs an empty search only when it is not an extension of the last logged
                // failure; "ab" failing is logged, then "abc" failing is not, since it starts with
                // "ab", while a later "xy" is logged.
                if (StringUtils.isEmpty(lastFailedQuery) || !query.startsWith(lastFailedQuery)) {
                    lastFailedQuery = query;
                    Analytics.logSearch("empty_map_search", query);
                }
            }
            else {
                // A successful search clears the failure, so the next failure is logged even if it
                // extends the old one.
                lastFailedQuery = null;
            }
        } else {
            lastFailedQuery = null;
            // An empty query shows both full lists again.
            filteredMapEntries = mapEntries;
            filteredOtherMapEntries = otherMapEntries;
        }
        // The adapter always receives the lists from this call, whether filtered or the full ones.
        mapAdapter.reload(filteredMapEntries, filteredOtherMapEntries);
    }
} // class
