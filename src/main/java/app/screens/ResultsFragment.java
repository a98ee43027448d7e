/*
 * Shows one page of race results in a pull-to-refresh list with sticky headers, with spinners for
 * event, distance, category and split that appear depending on the page number and boolean
 * resources. Spinner selections write the index fields; reloadResults then restarts the loader,
 * whose URL buildQuery assembles from those same fields. onLoadFinished stores the returned
 * RaceTracker and feeds its entries to ResultListAdapter. On the favorites page it may also
 * rewrite the cached favorites file and reload. The hosting ResultActivity must be present from
 * onCreate on, because it owns the loading flag, progress display, auto-refresh scheduling and
 * event selection used by every callback.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.Organizer;
import app.feed.RaceDistance;
import app.feed.Event;
import app.feed.Split;
import app.feed.Category;
import app.feed.RaceTracker;
import app.feed.Result;
import app.feed.TrainingLoader;

import helpers.ClassHelper;
import app.util.Analytics;
import util.HttpClient;
import util.TimeUtils;

import dk.jaldedex.common.activities.LiveTrackerActivity;
import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.adapters.ResultListAdapter;
import dk.jaldedex.common.data.App;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One object serves as loader callbacks, spinner listener, list click listener and button
 * listener, so each callback tells its sources apart by view id or by the page field.
 */
public class ResultsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<RaceTracker>, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Builds the closed category spinner view from live event data rather than from the backing
     * list, which only fixes the row count. Positions below the number of tag names show those
     * names; later positions show labels of the current distance's categories, shifted by that
     * number. Page 14 uses the secondary tag names and national categories instead. Example: with
     * three tag names, position 4 shows categories.get(1).label. Drop-down rows are not
     * overridden, so they still show the backing list strings.
     */
    public final class CategoryAdapter extends ArrayAdapter<String> {
        public CategoryAdapter(Context context, ArrayList<String> list) {
            super(context, R.layout.spinner_item, list);
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            TextView textView;
            Category notice;
            String str;

            // A recycled view is reused only when it is already a TextView; otherwise spinner_item
            // is inflated without being attached to the parent.
            boolean z = view instanceof TextView;
            if (z) {
                textView = (TextView) view;
            } else {
                textView = (TextView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item, viewGroup, false);
            }

            // distanceIndex is read at draw time, so a changed distance is reflected on the next
            // redraw even before the adapter is replaced.
            if (page == 14) {
                ArrayList<String> categories = eventData.getSecondaryTagNames(true);

                if (position >= categories.size()) {
                    notice = (Category) ((RaceDistance) eventData.sessions.get(distanceIndex)).nationalCategories.get(position - categories.size());
                    str = notice.label;
                } else {
                    str = categories.get(position);
                }
            } else {
                ArrayList<String> categories = eventData.getPrimaryTagNames(true);

                if (position >= categories.size()) {
                    notice = (Category) ((RaceDistance) eventData.sessions.get(distanceIndex)).categories.get(position - categories.size());
                    str = notice.label;
                } else {
                    str = categories.get(position);
                }
            }

            textView.setText(str);

            return textView;
        }
    }

    /**
     * The closed view shows the type of the activity's event at each position, while the name
     * array passed in only sets the row count and the drop-down text.
     */
    public final class EventAdapter extends ArrayAdapter<String> {
        public EventAdapter(Context context, String[] strArr) {
            super(context, R.layout.spinner_item, strArr);
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            TextView textView = view instanceof TextView ? (TextView) view : (TextView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item, viewGroup, false);
            textView.setText(((Event) activity.eventData.events.get(i)).type);

            return textView;
        }
    }

    /**
     * Position 0 stands for overall standings and position n shows split n-1 of the current
     * distance. This matches buildQuery and onLoadFinished, which treat splitIndex 0 as no split
     * filter and index splits with splitIndex - 1.
     */
    public final class SplitAdapter extends ArrayAdapter<String> {
        public SplitAdapter(Context context, ArrayList<String> list) {
            super(context, R.layout.spinner_item, list);
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            TextView textView;

            if (view instanceof TextView) {
                textView = (TextView) view;
            } else {
                textView = (TextView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item, viewGroup, false);
            }

            textView.setText(position == 0 ? App.getResourceString(R.string.label_results_standings) : ((Split) ((RaceDistance) eventData.sessions.get(distanceIndex)).splits.get(position - 1)).name);

            return textView;
        }
    }

    /**
     * Set in onCreate by casting the host, so the fragment can only be attached to a
     * ResultActivity.
     */
    public ResultActivity activity;
    public Event eventData;
    /**
     * Spinner positions last chosen by the user; onItemSelected compares against these to ignore a
     * reselection of the current row, and buildQuery reads them to form the filter.
     */
    public int eventIndex = 0;
    public int distanceIndex = 0;
    public int categoryIndex = 0;
    public int splitIndex = 0;
    /**
     * Number of records to request; buildQuery falls back to the organizer default when this is 0
     * or negative.
     */
    public int recordLimit = 0;
    /**
     * Latest data delivered by the loader; onClick reads its entries to decide whether the map or
     * tracker can be opened.
     */
    public RaceTracker resultData = null;
    public ResultListAdapter resultListAdapter;
    /**
     * Assigned in onCreateLoader, so it always refers to the loader most recently created for id
     * 0.
     */
    public TrainingLoader resultsLoader;
    /**
     * Page number from the arguments: 10, 13 and 14 get their own layouts and query rules, and 11
     * and 12 only add a sex filter in buildQuery.
     */
    public int page;
    /**
     * Each spinner and the button stay null unless onCreateView creates them for this page, which
     * is why onItemSelected checks categorySpinner and splitSpinner for null.
     */
    public Spinner eventSpinner = null;
    public Spinner distanceSpinner = null;
    public Spinner categorySpinner = null;
    public Spinner splitSpinner = null;
    public Button actionButton = null;
    public View detailPanel = null;
    public SwipeRefreshLayout refreshLayout;
    public StickyListHeadersListView listView;

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        FragmentActivity fragmentActivity = getActivity();
        ResultListAdapter resultListAdapter = new ResultListAdapter(fragmentActivity, this.page);

        this.resultListAdapter = resultListAdapter;
        this.listView.setAdapter(this.resultListAdapter);
        this.listView.setOnItemClickListener(this);

        if (getUserVisibleHint()) {
            reloadResults(false, false);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = (ResultActivity) getActivity();

        try {
            Bundle arguments = getArguments();
            this.page = arguments.getInt("dk.jaldedex.page", 0);
            this.eventIndex = arguments.getInt("dk.jaldedex.event_index", 0);
            this.eventData = App.currentEvent;
            // The record limit starts at the organizer default; reloadResults(…, true) resets it
            // to the same value.
            this.recordLimit = this.eventData.organizer.defaultRecords;
        } catch (Exception e) {
            this.eventData = new Event(new Organizer());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_results, viewGroup, false);
        this.listView = inflate.findViewById(R.id.list);
        // While the list has no rows, the progress view is shown in its place.
        this.listView.setEmptyView(inflate.findViewById(R.id.progress));

        this.listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // The favorites page replaces the empty-list text with a message for when no favorites
        // exist.
        if (this.page == 13) {
            ((TextView) inflate.findViewById(R.id.emptyList)).setText(this.activity.getResources().getString(R.string.message_results_no_favorites));
        }

        this.refreshLayout = inflate.findViewById(R.id.refresh_results);

        if (this.refreshLayout != null) {
            // Pull-to-refresh delegates to the activity. If the activity reports it is not
            // loading, the indicator is stopped at once; otherwise onLoadFinished or onLoaderReset
            // stops it later.
            this.refreshLayout.setOnRefreshListener(() -> {
                activity.refreshResults(true);

                if (!activity.isLoading()) {
                    refreshLayout.setRefreshing(false);
                }
            });
        }

        if (this.page == 10 && getResources().getBoolean(R.bool.may_filter_categories)) {
            inflate.findViewById(R.id.header).setVisibility(View.VISIBLE);

            if (getResources().getBoolean(R.bool.may_browse_events)) {
                this.eventSpinner = inflate.findViewById(R.id.event_spinner);

                EventAdapter eventAdapter = new EventAdapter(this.activity, this.activity.getEventNames());

                eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.eventSpinner.setAdapter(eventAdapter);
                this.eventSpinner.setOnItemSelectedListener(this);
                // The spinner is placed on the stored event index, so its first selection callback
                // reports the stored index and onItemSelected ignores it.
                this.eventSpinner.setSelection(this.eventIndex);
            }

            if (getResources().getBoolean(R.bool.may_filter_distances)) {
                this.distanceSpinner = inflate.findViewById(R.id.distance_spinner);

                ArrayAdapter arrayAdapter = new ArrayAdapter(this.activity, R.layout.spinner_item, this.eventData.getSessionNameList());

                arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.distanceSpinner.setAdapter(arrayAdapter);
                this.distanceSpinner.setOnItemSelectedListener(this);
            }

            if (getResources().getBoolean(R.bool.may_filter_categories)) {
                this.categorySpinner = inflate.findViewById(R.id.category_spinner);

                // Page 10 fills the category spinner from getSessionChoices, while page 14 uses
                // getSessionAddOns; onItemSelected rebuilds it with the same choice per page.
                CategoryAdapter categoryAdapter = new CategoryAdapter(this.activity, this.eventData.getSessionChoices(this.distanceIndex));

                categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.categorySpinner.setAdapter(categoryAdapter);
                this.categorySpinner.setOnItemSelectedListener(this);
                this.categorySpinner.setSelection(this.categoryIndex);
            }

            if (getResources().getBoolean(R.bool.may_filter_splits)) {
                this.splitSpinner = inflate.findViewById(R.id.split_spinner);

                SplitAdapter splitAdapter = new SplitAdapter(this.activity, this.eventData.getSessionTags(this.distanceIndex));

                splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.splitSpinner.setAdapter(splitAdapter);
                this.splitSpinner.setOnItemSelectedListener(this);
                this.splitSpinner.setSelection(this.splitIndex);
            }
        }

        // On the favorites page the tracker panel takes priority when must_use_tracker is set;
        // only otherwise does may_favorite add the favorites button.
        if (this.page == 13) {
            if (getResources().getBoolean(R.bool.must_use_tracker)) {
                inflate.findViewById(R.id.tracker_panel).setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.may_browse_events)) {
                    this.eventSpinner = inflate.findViewById(R.id.event_spinner_top);

                    EventAdapter eventAdapter = new EventAdapter(this.activity, this.activity.getEventNames());

                    eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                    this.eventSpinner.setAdapter(eventAdapter);
                    this.eventSpinner.setOnItemSelectedListener(this);
                    this.eventSpinner.setSelection(this.eventIndex);
                }
                this.actionButton = inflate.findViewById(R.id.action_button);
                this.actionButton.setOnClickListener(this);
                this.actionButton.setTransformationMethod(null);
                // A positive ageLimit enables the button, and zero or less leaves it disabled with
                // the early-warning text.
                if (this.eventData.ageLimit > 0) {
                    this.actionButton.setEnabled(true);
                    Event event = this.eventData;
                    // The map label is shown when ageLimit is at most 1 or the first session's end
                    // time has not passed. Example: ageLimit 2 with timeUntil(endTime) negative
                    // gives the activate-tracker label.
                    if (event.ageLimit <= 1 || TimeUtils.timeUntil(((RaceDistance) event.sessions.get(0)).endTime) >= 0L) {
                        this.actionButton.setText(R.string.action_show_on_map);
                    } else {
                        this.actionButton.setText(R.string.action_activate_tracker);
                    }
                } else {
                    this.actionButton.setEnabled(false);
                    this.actionButton.setText(R.string.action_early_warning);
                }
            } else if (getResources().getBoolean(R.bool.may_favorite)) {
                if (getResources().getBoolean(R.bool.may_browse_events)) {
                    this.eventSpinner = inflate.findViewById(R.id.event_spinner_top);

                    EventAdapter eventAdapter = new EventAdapter(this.activity, this.activity.getEventNames());

                    eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                    this.eventSpinner.setAdapter(eventAdapter);
                    this.eventSpinner.setOnItemSelectedListener(this);
                    this.eventSpinner.setSelection(this.eventIndex);
                }

                // In favorites mode the tracker panel view is kept as detailPanel, but its
                // visibility is not changed here.
                this.detailPanel = inflate.findViewById(R.id.tracker_panel);
                this.actionButton = inflate.findViewById(R.id.action_button);
                this.actionButton.setText(R.string.action_add_favorites);
                this.actionButton.setOnClickListener(this);
                this.actionButton.setTransformationMethod(null);
            }
        }

        // The national page repeats the page 10 header but uses the add-on category list, and does
        // not restore stored category or split positions, so both start at position 0.
        if (this.page == 14 && getResources().getBoolean(R.bool.may_filter_categories)) {
            inflate.findViewById(R.id.header).setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.may_browse_events)) {
                this.eventSpinner = inflate.findViewById(R.id.event_spinner);

                EventAdapter eventAdapter = new EventAdapter(this.activity, this.activity.getEventNames());

                eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.eventSpinner.setAdapter(eventAdapter);
                this.eventSpinner.setOnItemSelectedListener(this);
                this.eventSpinner.setSelection(this.eventIndex);
            }

            if (getResources().getBoolean(R.bool.may_filter_distances)) {
                this.distanceSpinner = inflate.findViewById(R.id.distance_spinner);

                ArrayAdapter arrayAdapter = new ArrayAdapter(this.activity, R.layout.spinner_item, this.eventData.getSessionNameList());

                arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.distanceSpinner.setAdapter(arrayAdapter);
                this.distanceSpinner.setOnItemSelectedListener(this);
            }

            if (getResources().getBoolean(R.bool.may_filter_categories)) {
                this.categorySpinner = inflate.findViewById(R.id.category_spinner);

                CategoryAdapter categoryAdapter = new CategoryAdapter(this.activity, this.eventData.getSessionAddOns(this.distanceIndex));

                categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.categorySpinner.setAdapter(categoryAdapter);
                this.categorySpinner.setOnItemSelectedListener(this);
            }

            if (getResources().getBoolean(R.bool.may_filter_splits)) {
                this.splitSpinner = inflate.findViewById(R.id.split_spinner);

                SplitAdapter splitAdapter = new SplitAdapter(this.activity, this.eventData.getSessionTags(this.distanceIndex));

                splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                this.splitSpinner.setAdapter(splitAdapter);
                this.splitSpinner.setOnItemSelectedListener(this);
            }
        }

        return inflate;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isResumed()) {
                this.activity.refreshResults(true);
                if (this.listView != null) {
                    this.listView.setSelection(0);
                }
            }
        }
    }

    /**
     * Turns the current page and filter indexes into the request URL: the organizer base URL
     * followed by eventid, a method, optional filters and a records count. It returns an empty
     * string when distanceIndex is past the event's sessions. On page 13 it returns the cached
     * favorites text unchanged when that text is empty. Example: eventId 5, page 10, split 0,
     * category 0, recordLimit 0 and a default of 100 gives base URL +
     * "&eventid=5&method=lateststandings&distance=<distance>&records=100".
     */
    public final String buildQuery() {
        String str;
        Organizer dataEndpoints = this.eventData.organizer;
        int i = this.page;
        int i2 = this.distanceIndex;
        int i3 = this.categoryIndex;
        int i4 = this.splitIndex;
        int i5 = this.recordLimit;
        Event eventData = this.eventData;
        String result = null;
        if (i2 < eventData.sessions.size()) {
            RaceDistance checkpoint3 = (RaceDistance) eventData.sessions.get(i2);
            StringBuilder sb = new StringBuilder(String.format("&eventid=%d", new Object[]{Integer.valueOf(eventData.eventId)}));
            String str2;
            // Favorites are searched by the comma-joined values stored in the favorites file,
            // which onLoadFinished writes.
            if (i == 13) {
                str2 = HttpClient.readCache(App.getInstance(), eventData.getFavoritesFileName());

                // An empty favorites file means nothing to search for, and the empty string is
                // returned as the URL.
                if (str2.length() == 0) {
                    return str2;
                }

                sb.append("&method=search&search_onregid=");
                sb.append(str2);
            } else {
                // Before the session starts, and if the organizer allows it, all bibs are searched
                // in ascending order; otherwise a chosen split asks for timing-point standings and
                // no split asks for latest standings.
                if (TimeUtils.timeUntil(checkpoint3.startTime) > 0L && dataEndpoints.searchBibBeforeStart) {
                    sb.append("&method=search&search_bib=%25&sortby=e.Pid%20ASC");
                } else if (i4 > 0) {
                    sb.append("&method=timingpointstandings");
                } else {
                    sb.append("&method=lateststandings");
                }

                ArrayList<Split> timingPoints = checkpoint3.splits;

                if (i == 10) {
                    sb.append("&distance=");
                    sb.append(checkpoint3.distance);
                    // Category position 0 adds no filter. Other positions are reduced by one and
                    // then map first to primary tags and next to the distance's categories.
                    // Example: two primary tags and categoryIndex 4 gives i3 = 3, then size = 1,
                    // so categories.get(1).label is sent as the category.
                    if (i3 > 0) {
                        i3--;
                        if (i3 < eventData.primaryTags.size()) {
                            sb.append("&sex=");
                            sb.append((String) eventData.primaryTags.get(i3));
                        } else {
                            // An index past both lists adds no category filter at all.
                            int size = i3 - eventData.primaryTags.size();
                            ArrayList<Category> list = checkpoint3.categories;
                            if (size < list.size()) {
                                sb.append("&category=");
                                sb.append(list.get(size).label);
                            }
                        }
                    }
                    // Split position n sends the time key of split n-1, matching the split spinner
                    // layout in which position 0 means standings.
                    if (i4 > 0) {
                        sb.append("&time=");
                        sb.append(timingPoints.get(i4 - 1).getTimeKey());
                    }
                } else if (i == 14) {
                    sb.append("&distance=");
                    sb.append(checkpoint3.distance);
                    if (i3 > 0) {
                        i3--;
                        // Page 14 follows the same scheme with secondary tags and national
                        // categories, sent as nccategory.
                        if (i3 < eventData.secondaryTags.size()) {
                            sb.append("&sex=");
                            sb.append((String) eventData.secondaryTags.get(i3));
                        } else {
                            int size2 = i3 - eventData.secondaryTags.size();
                            ArrayList<Category> list2 = checkpoint3.nationalCategories;
                            if (size2 < list2.size()) {
                                sb.append("&nccategory=");
                                sb.append(list2.get(size2).label);
                            }
                        }
                    }

                    if (i4 > 0) {
                        sb.append("&time=");
                        sb.append(timingPoints.get(i4 - 1).getTimeKey());
                    }

                    // Page 14 always adds ncall=1 after its filters.
                    sb.append("&ncall=1");
                } else if (i == 11) {
                    // Pages 11 and 12 carry only a fixed sex filter and do not add distance,
                    // category or split.
                    sb.append("&sex=M");
                } else if (i == 12) {
                    sb.append("&sex=W");
                }
            }

            // A zero or negative limit is replaced by the organizer default for this request only;
            // the field itself is not changed.
            if (i5 <= 0) {
                i5 = dataEndpoints.defaultRecords;
            }

            str = new StringBuilder(sb.toString()).append(String.format("&records=%d", new Object[]{Integer.valueOf(i5)})).toString();

            result = new StringBuilder(Organizer.getBaseUrl()).append(str).toString();
        }

        return result == null ? "" : result;
    }

    /**
     * clearList clears the list before loading. resetLimit resets the record limit to the default
     * and scrolls to the top when the list was showing rows at or beyond that limit.
     */
    public final void reloadResults(boolean clearList, boolean resetLimit) {
        if (resetLimit) {
            this.recordLimit = this.eventData.organizer.defaultRecords;
            // The list only scrolls back to the top when its last visible row is at or beyond the
            // new limit. Example: with a default of 100 and last visible position 120, the list
            // jumps to row 0, but at position 40 it stays put.
            if (!(this.listView == null || this.listView.getLastVisiblePosition() < this.recordLimit)) {
                this.listView.setSelection(0);
            }
        }
        // restartLoader calls onCreateLoader right away, which replaces resultsLoader, so the URL
        // is then written into the new loader using the limit set above.
        LoaderManager.getInstance(this).restartLoader(0, getArguments(), this);
        this.resultsLoader.url = buildQuery();
        if (this.resultListAdapter != null) {
            if (clearList) {
                // Passing nulls to the adapter empties the list before the new data arrives.
                this.resultListAdapter.reload(null, null, null, false, null);
            }
            // The progress message is shown only when no rows are on screen, so a refresh over
            // existing rows keeps them visible without the message.
            if (this.resultListAdapter.isEmpty()) {
                this.activity.showProgress(getString(R.string.announcement_download_results));
            }
        } else {
            this.activity.showProgress(getString(R.string.announcement_download_results));
        }
        // Auto-refresh is cancelled while this load runs; onLoadFinished schedules it again.
        this.activity.setLoading(true);
        this.activity.cancelAutoRefresh();
    }

    @Override
    public final void onLoaderReset(Loader<RaceTracker> loader) {
        this.activity.setLoading(false);
        this.activity.cancelAutoRefresh();
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.action_button) {
            if (this.resultData != null && this.resultData.entries.size() > 0) {
                if (this.resultData.entries.size() > 10) {
                    ((BaseActivity) getActivity()).showAlert(R.string.alert_title_results_on_map, R.string.alert_message_results_on_map, "results_max_favorites_tracker_alert");
                } else if (this.activity.checkPlayServices(true)) {
                    // must_use_tracker is checked before may_favorite, matching the order used to
                    // build the panel in onCreateView.
                    if (getResources().getBoolean(R.bool.must_use_tracker)) {
                        Intent intent = ClassHelper.createIntent(getActivity().getApplicationContext(), LiveTrackerActivity.class);

                        intent.putExtra("dk.jaldedex.extra_results_data", this.resultData);
                        intent.putExtra("dk.jaldedex.navigation.drawer", false);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.shade_out);
                    } else if (getResources().getBoolean(R.bool.may_favorite)) {
                        Intent intent = ClassHelper.createIntent(getActivity().getApplicationContext(), ResultsMapActivity.class);

                        intent.putExtra("dk.jaldedex.extra_results_data", this.resultData);
                        intent.putExtra("dk.jaldedex.navigation.drawer", false);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.shade_out);
                    }

                    // This analytics event is logged whenever play services pass, even if neither
                    // flag leads to an activity being opened.
                    Analytics.logEvent("results_tracker", "results_tracker", "Show on Map");
                }
            } else {
                ((BaseActivity) getActivity()).showAlert(R.string.alert_title_results_no_results, R.string.alert_message_results_no_results, "results_no_favorites_alert");
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        if (this.resultListAdapter.getItemViewType(i) != 0) {
            Result result;
            this.activity.cancelAutoRefresh();

            result = (Result) this.resultListAdapter.getItem(i);

            Intent intent = ClassHelper.createIntent(getActivity().getApplicationContext(), ParticipantActivity.class);
            intent.putExtra("dk.jaldedex.extra_participant_data", result);
            intent.putExtra("dk.jaldedex.navigation.drawer", false);

            if (getResources().getBoolean(R.bool.must_use_tracker)) {
                Event event = this.eventData;
                // With the tracker enabled, the map flag needs both a positive ageLimit and
                // non-null mediaInfo; in favorites mode the event's isSpecial value is passed
                // directly, and otherwise no map extra is set.
                intent.putExtra("dk.jaldedex.event_map", event.ageLimit > 0 && event.mediaInfo != null);
            } else if (getResources().getBoolean(R.bool.may_favorite)) {
                intent.putExtra("dk.jaldedex.event_map", this.eventData.isSpecial);
            }

            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.shade_out);

            String str;

            // Pages 10, 13 and 14 map to their own log names; every other page is logged as
            // results_item_unknown.
            int i2 = this.page;

            if (i2 != 10) {
                if (i2 != 13) {
                    str = i2 != 14 ? "results_item_unknown" : "results_item_national";
                } else {
                    str = "results_item_favorites";
                }
            } else {
                str = "results_item_leaderboard";
            }

            BaseActivity.logIndexedEvent(str, i, "participant");
        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int i, long j) {
        Event event;

        String eventTypeName;
        String eventSetDescriptor;

        if (getResources().getBoolean(R.bool.may_browse_events) && parent.getId() == R.id.event_spinner) {
            // Reselecting the stored event, including the spinner's first callback after
            // setSelection, does nothing.
            if (eventIndex == i) return;

            eventIndex = i;

            // A new event resets category and split to position 0 and rebuilds their adapters with
            // the stored distanceIndex, so old positions cannot point past the new lists.
            if (categorySpinner != null) {
                categoryIndex = 0;

                CategoryAdapter categoryAdapter = new CategoryAdapter(activity, page == 14 ? eventData.getSessionAddOns(distanceIndex) : eventData.getSessionChoices(distanceIndex));
                categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                categorySpinner.setAdapter(categoryAdapter);
            }

            if (splitSpinner != null) {
                splitIndex = 0;

                SplitAdapter splitAdapter = new SplitAdapter(activity, eventData.getSessionTags(distanceIndex));
                splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                splitSpinner.setAdapter(splitAdapter);
            }

            // The activity performs the event switch; this branch does not call reloadResults
            // itself.
            activity.selectEvent(eventIndex);

            event = (Event) activity.eventData.events.get(i);
        } else {
            // The distance branch returns in all cases, so a distance callback never reaches the
            // event logging at the end.
            if (getResources().getBoolean(R.bool.may_filter_distances) && parent.getId() == R.id.distance_spinner) {

                if (distanceIndex != i) {
                    distanceIndex = i;

                    if (categorySpinner != null) {
                        categoryIndex = 0;

                        CategoryAdapter categoryAdapter = new CategoryAdapter(activity, page == 14 ? eventData.getSessionAddOns(distanceIndex) : eventData.getSessionChoices(distanceIndex));
                        categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                        categorySpinner.setAdapter(categoryAdapter);
                    }

                    if (splitSpinner != null) {
                        splitIndex = 0;

                        SplitAdapter splitAdapter = new SplitAdapter(activity, eventData.getSessionTags(distanceIndex));
                        splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                        splitSpinner.setAdapter(splitAdapter);
                    }

                    eventSetDescriptor = (String) eventData.getSessionNameList().get(i);

                    BaseActivity.logIndexedEventSecondary("results_filter_distance", i, eventSetDescriptor);

                    // Both flags are true, so the list is emptied and the record limit returns to
                    // the default before the new distance loads.
                    reloadResults(true, true);
                }
                return;
            }

            if (getResources().getBoolean(R.bool.may_filter_categories) && parent.getId() == R.id.category_spinner) {

                if (categoryIndex != i) {
                    categoryIndex = i;

                    // The reload starts before the log label is worked out, so a failure while
                    // building the label cannot block the new request.
                    reloadResults(true, true);

                    ArrayList<String> categories;

                    // The log label is found the same way CategoryAdapter draws it, but from the
                    // tag-name lists requested with false instead of true.
                    if (this.page == 14) {
                        eventSetDescriptor = "results_filter_nccategory";
                        categories = eventData.getSecondaryTagNames(false);

                        if (i >= categories.size()) {
                            eventTypeName = ((Category) ((RaceDistance) eventData.sessions.get(distanceIndex)).nationalCategories.get(i - categories.size())).label;
                        } else {
                            eventTypeName = (String) categories.get(i);
                        }
                    } else {
                        eventSetDescriptor = "results_filter_category";
                        categories = eventData.getPrimaryTagNames(false);

                        if (i >= categories.size()) {
                            eventTypeName = ((Category) ((RaceDistance) eventData.sessions.get(distanceIndex)).categories.get(i - categories.size())).label;
                        } else {
                            eventTypeName = (String) categories.get(i);
                        }
                    }

                    BaseActivity.logIndexedEventSecondary(eventSetDescriptor, categoryIndex, eventTypeName);
                }
                return;
            }

            if (getResources().getBoolean(R.bool.may_filter_splits) && parent.getId() == R.id.split_spinner) {

                if (splitIndex != i) {
                    splitIndex = i;

                    reloadResults(true, true);

                    // Position 0 is logged with the standings label, and other positions with the
                    // name of split i-1.
                    if (i != 0) {
                        eventTypeName = ((Split) ((RaceDistance) eventData.sessions.get(distanceIndex)).splits.get(i - 1)).name;
                    } else {
                        eventTypeName = App.getResourceString(R.string.label_results_standings);
                    }

                    BaseActivity.logIndexedEventSecondary("results_filter_split", i, eventTypeName);
                }
                return;
            }

            // The top event spinner on the favorites page only switches the event when the index
            // changes; unlike the header spinner it has no category or split adapters to reset.
            if (parent.getId() != R.id.event_spinner_top || eventIndex == i) return;

            eventIndex = i;

            activity.selectEvent(i);

            event = (Event) activity.eventData.events.get(i);
        }

        // Shared tail for both event spinners: logs the new index with the type of the event the
        // activity now holds at that position.
        eventTypeName = event.type;
        eventSetDescriptor = "results_filter_event";

        BaseActivity.logIndexedEventSecondary(eventSetDescriptor, i, eventTypeName);
    }

    /**
     * Deselection keeps the current indexes and query unchanged.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public final Loader<RaceTracker> onCreateLoader(int i, Bundle bundle) {
        ResultActivity resultActivity = this.activity;
        int i2 = this.page;
        String buildQuery = this.buildQuery();
        Event event = this.eventData;
        TrainingLoader loader = new TrainingLoader(resultActivity);
        loader.failureCount = 0;
        loader.getContext().getPackageManager();
        loader.host = resultActivity;
        loader.page = i2;
        loader.url = buildQuery;
        loader.event = event;
        this.resultsLoader = loader;
        return (Loader) loader;
    }

    @Override
    public final void onLoadFinished(Loader<RaceTracker> loader, RaceTracker raceTracker) {
        RaceDistance checkpoint3 = null;
        boolean z = false;
        if (raceTracker != null) {
            this.resultData = raceTracker;
            if (this.distanceIndex < this.eventData.sessions.size()) {
                checkpoint3 = (RaceDistance) this.eventData.sessions.get(this.distanceIndex);
                // The cap is activeRecordLimit while the distance's session is active and
                // maxRecords otherwise. z becomes true when the result filled the current limit
                // and the limit is still below that cap. Example: limit 50, 50 entries and cap 200
                // gives z = true; 30 entries gives false.
                int i = this.eventData.isSessionActive(checkpoint3.distance) ? this.eventData.organizer.activeRecordLimit : this.eventData.organizer.maxRecords;
                if (this.resultData.entries.size() >= this.recordLimit) {
                    if (this.recordLimit < i) {
                        z = true;
                    }
                }
            }
            if (this.resultListAdapter != null) {
                List<Result> list;
                Event event;
                String str;
                Result result;
                // A split filter takes priority and passes that split's name. On page 10 without a
                // split, the first entry is passed only when its lapDuration is above zero. All
                // other cases pass neither.
                if (this.splitIndex > 0 && checkpoint3 != null) {
                    list = this.resultData.entries;
                    event = this.eventData;
                    str = ((Split) checkpoint3.splits.get(this.splitIndex - 1)).name;
                    result = null;
                } else if (this.page == 10) {
                    list = this.resultData.entries;
                    event = this.eventData;
                    List<Result> list2 = raceTracker.entries;
                    if (list2.size() <= 0 || list2.get(0).timing.lapDuration <= 0) {
                        result = null;
                    } else {
                        result = list2.get(0);
                    }
                    str = null;
                } else {
                    list = this.resultData.entries;
                    event = this.eventData;
                    str = null;
                    result = null;
                }
                this.resultListAdapter.reload(list, event, str, z, result);
            }
            int i3 = this.page;
            if (i3 == 13) {
                Event event2 = this.eventData;
                // Favorites are only synced for the organizer's designated favorites event, and
                // only when the organizer's cache key is greater than the one stored in
                // preferences.
                if (event2.eventId == event2.organizer.favoritesEventId) {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
                    int i4 = defaultSharedPreferences.getInt("dk.jaldedex.results_cache_key", 0);
                    // Re-sync the stored favorites once the server's cache key has moved on
                    if (this.eventData.organizer.resultsCacheKey > i4) {
                        // The list begins with an empty string, then adds a channel name for each
                        // enabled push or beacon preference.
                        String str3 = "";
                        LinkedList linkedList = new LinkedList();
                        linkedList.add(str3);
                        if (defaultSharedPreferences.getBoolean("pref_push_alerts", false)) {
                            linkedList.add("ch_alerts");
                        }
                        if (defaultSharedPreferences.getBoolean("pref_push_info", false)) {
                            linkedList.add("ch_info");
                        }
                        if (defaultSharedPreferences.getBoolean("pref_push_favorites", false)) {
                            linkedList.add("ch_favorites");
                        }
                        if (defaultSharedPreferences.getBoolean("pref_beacons_enabled", false)) {
                            linkedList.add("ch_beacons");
                        }
                        // When the key ends in 999, for example 2999, the entry loop is skipped
                        // and an empty string is written, so buildQuery then returns an empty URL
                        // for this page.
                        if (this.eventData.organizer.resultsCacheKey % 1000 != 999) {
                            for (Result result2 : this.resultData.entries) {
                                if (str3.length() == 0) {
                                    // Age-class values are comma-joined without a trailing comma.
                                    // Example: entries with 12 and 40 give "12,40", which
                                    // buildQuery sends as search_onregid.
                                    str3 = String.valueOf(result2.ageClass);
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(str3);
                                    sb.append(",");
                                    sb.append(String.valueOf(result2.ageClass));
                                    str3 = sb.toString();
                                }
                                // Adds a per-entry channel of the form ch_<eventId>_<bib>.
                                // Example: event 5 and bib 17 gives "ch_5_17".
                                linkedList.add(String.format("ch_%d_%s", new Object[]{Integer.valueOf(this.eventData.eventId), result2.getBibText()}));
                            }
                        }
                        HttpClient.writeCache(this.activity, str3, this.eventData.getFavoritesFileName());
                        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                        // The new key is committed before reloading, so the load that follows
                        // finds an equal key and does not sync again.
                        edit.putInt("dk.jaldedex.results_cache_key", this.eventData.organizer.resultsCacheKey);
                        edit.commit();
                        reloadResults(true, true);
                    }
                }
            }
        }
        // Runs whether or not data arrived, undoing the loading state that reloadResults set and
        // resuming auto-refresh.
        this.activity.setLoading(false);
        this.activity.scheduleAutoRefresh();
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }
    }
}
