/*
 * Shows live or replayed race positions on a map and in a sticky-header list, and lets the user
 * filter by route section, follow one participant and choose which marker kinds appear. onCreate
 * reads the current event and the intent extras, decides between live and replay mode, and fills
 * the two spinners and the list. onMapReady then calls updateView, which starts loader 0. Each
 * finished load replaces results, then calls refreshDisplay and startReplayTimer. The timer
 * redraws on its ticks and reloads when it finishes, which forms a polling loop. The locationFlags
 * bit mask, replayState and selectedStopIndex are shared by all handlers and decide what is loaded
 * and drawn.
 */
package dk.jaldedex.common.activities;

import helpers.ClassHelper;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.jaldedex.common.R;
import dk.jaldedex.common.adapters.TrackerListAdapter;
import dk.jaldedex.common.data.App;

import java.io.IOException;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.screens.BaseActivity;
import app.screens.RouteMapActivity;

import app.feed.Criteria;
import app.feed.Event;
import app.feed.MapAnnotation;
import app.feed.MapPoint;
import app.feed.PositionStats;
import app.feed.RaceTracker;
import app.feed.ResultsLoader;
import app.feed.Result;
import app.feed.RaceDistance;

import app.util.Analytics;
import util.TimeUtils;

public class LiveTrackerActivity extends RouteMapActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ActionBar.OnNavigationListener,
        LoaderManager.LoaderCallbacks, SeekBar.OnSeekBarChangeListener, AnnotationsDialog.AnnotationsListener {

    /**
     * Event taken from App.currentEvent in onCreate; its organizer supplies the refresh delays,
     * the tick intervals and the minimum version code.
     */
    public Event appData;
    /**
     * 0 shows the map page and 1 the list page; onNavigationItemSelected stores the picked
     * position here directly.
     */
    public int viewMode = 0;
    public MenuItem mapListMenuItem = null;
    public StickyListHeadersListView listView;
    public TrackerListAdapter adapter;
    /**
     * When non-null the screen is in single-participant mode: it uses a fixed marker mask, hides
     * the problems item, ignores list clicks, and each load replaces this with the first loaded
     * entry.
     */
    public Result participant = null;      // Show data for a specific participant only
    /**
     * Current tracker data; each non-empty load replaces it, and refreshDisplay advances it
     * through tick.
     */
    public RaceTracker results = null;
    /**
     * Drives the periodic redraw and reload; it is cancelled in onStop, while the seek bar is
     * dragged and when the replay ends.
     */
    public CountDownTimer replayTimer = null;
    public Spinner sectionSpinner = null;
    public Spinner participantSpinner = null;
    /**
     * Participant markers, rebuilt or updated in place by onMapSettled; slots can be null after
     * section filtering removes a marker.
     */
    public Marker[] markers = null;
    public Marker selectedMarker = null;
    public Result selectedParticipant = null;
    public Result latestParticipant = null;
    /**
     * Spinner position of the followed participant; 0 means follow all, so a followed entry sits
     * at its index plus one.
     */
    public int followIndex = 0;
    /**
     * True for 3000 ms after a follow selection animates the camera, and refreshDisplay leaves the
     * camera alone while it is set.
     */
    public boolean cameraFollowing = false;
    /**
     * Every non-zero value counts as replaying in isReplaying; only state 3 keeps the timer
     * running after the session is no longer active.
     */
    public int replayState = 0;            // 0=live, 1=replay waiting for data, 2=paused, 3=playing, 4=ended
    public TextView timeText = null;
    public SeekBar replaySeekBar = null;
    public Button pauseButton = null, playButton = null, fasterButton = null, slowerButton = null;
    /**
     * The default of 2 gives factor 90.
     */
    public int speedIndex = 2;             // 0..4, selects the replay speed factor in getStepSeconds()

    /**
     * Builds the screen from App.currentEvent and the intent extras; any exception while reading
     * them finishes the activity at once. Without a participant extra the marker mask comes from
     * preferences with bits 0x20 and 0x40 forced on. With one, a fixed mask is used and the marker
     * select button is hidden. Replay mode applies when the event's ageLimit is above 1 and the
     * first session's start time has passed. Its controls start disabled until the first load
     * finishes.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_tracker);
        setupMap();
        setTitle(R.string.action_tracker);
        try {
            appData = App.currentEvent;
            route = appData.mediaInfo;
            // A blank annotation keeps later route.sections and route.getPoints calls from
            // reaching null.
            if (route == null) route = new MapAnnotation();
            Intent intent = getIntent();
            participant = intent.getParcelableExtra("dk.jaldedex.extra_participant_data");
            results = intent.getParcelableExtra("dk.jaldedex.extra_results_data");
            // Without a results extra an empty tracker is made, so the spinner and list adapter
            // have data before the first load.
            if (results == null) results = new RaceTracker(appData, false, false);
        } catch (Exception e) {
            finish();
            return;
        }
        locationFlags = App.getPreferences().getInt("dk.jaldedex.tracker_markersV3", 230);
        // 0x20 and 0x40 are the bits onMapSettled checks for unfinished and finished entries, so
        // both kinds show unless the user removes them later.
        if (participant == null) locationFlags |= 0x60;
        else {
            locationFlags = 166;
            View button = findViewByName("markers_select_button");
            if (button != null) button.setVisibility(View.INVISIBLE);
        }
        View replaySection = findViewById(R.id.replay_section);
        if (replaySection != null) {
            // Example: if the first session started earlier, timeUntil is negative, and with
            // ageLimit 2 or more the replay section is shown.
            if (appData.ageLimit > 1 && TimeUtils.timeUntil(((RaceDistance) appData.sessions.get(0)).startTime) < 0) {
                replaySection.setVisibility(View.VISIBLE);
                results.replayMode = true;
                pauseButton = findViewById(R.id.replay_pause_button);
                playButton = findViewById(R.id.replay_play_button);
                fasterButton = findViewById(R.id.replay_ff_button);
                slowerButton = findViewById(R.id.replay_fr_button);
                timeText = findViewById(R.id.time_text);
                replaySeekBar = findViewById(R.id.replay_seekbar);
                // Seek bar progress is a distance value: refreshDisplay sets it from
                // getTotalDistance, and onProgressChanged maps it back to a replay time.
                replaySeekBar.setMax(App.routeLength);
                replaySeekBar.setOnSeekBarChangeListener(this);
                pauseButton.setEnabled(false);
                playButton.setEnabled(false);
                fasterButton.setEnabled(false);
                slowerButton.setEnabled(false);
                // State 1 waits for data; onLoadFinished enables the buttons once entries arrive.
                replayState = 1;
                setTitle(R.string.action_replay);
            } else {
                replaySection.setVisibility(View.GONE);
                results.replayMode = false;
            }
        }
        sectionSpinner = findViewById(R.id.section_selector);
        // The section spinner appears only with two or more sections; otherwise it is hidden and
        // no section selection events occur.
        if (route.sections.size() > 1) {
            ArrayList<PositionStats> stops = route.sections;
            CharSequence[] items = new CharSequence[stops.size()];
            for(int i=0; i<items.length; i++) items[i] = stops.get(i).label;
            ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
            dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            sectionSpinner.setAdapter(dataAdapter);
            sectionSpinner.setOnItemSelectedListener(this);
        } else sectionSpinner.setVisibility(View.GONE);
        participantSpinner = findViewById(R.id.participant_selector);
        // Labels come from results.entryLabels. onItemSelected matches a picked label against bib
        // text plus full name and treats position 0 as follow all.
        ArrayList<CharSequence> items = results.entryLabels();
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        participantSpinner.setAdapter(dataAdapter);
        participantSpinner.setOnItemSelectedListener(this);
        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_view));
        adapter = new TrackerListAdapter(this, results);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Loading waits for the map, because updateView draws the route and starts the loader whose
     * result places markers on map.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        updateView();
    }

    /**
     * Stops polling while the activity is not visible; onRestart resumes it.
     */
    @Override
    public final void onStop() {
        super.onStop();
        Log.d("DEBUG", "onStop");
        if (replayTimer != null) replayTimer.cancel();
        replayTimer = null;
    }

    /**
     * Redraws at once, advancing replay time only in states 2 to 4, then reloads when online or
     * otherwise just restarts the timer.
     */
    @Override
    public final void onRestart() {
        super.onRestart();
        Log.d("DEBUG", "onRestart");
        refreshDisplay(false, (replayState > 1));
        if (isNetworkAvailable()) loadDataIfAllowed();
        else startReplayTimer();
    }

    /**
     * Replaces any running timer, but starts a new one only when unfinished or finished
     * participants are shown, the organizer delay is positive, and the session is active or replay
     * is playing. The timer lasts the delay plus 500 ms and ticks at the replay or live interval.
     * On finish it reloads, and onLoadFinished calls this method again, so polling repeats.
     * Example: a 10000 ms delay with a 1000 ms interval gives a 10500 ms timer ticking about once
     * a second.
     */
    public final void startReplayTimer() {
        if (replayTimer != null) replayTimer.cancel();
        replayTimer = null;
        if ((locationFlags & 0x20) > 0 || (locationFlags & 0x40) > 0) {
            int min = appData.organizer.getRefreshDelay(isReplaying());
            int interval = isReplaying() ? appData.organizer.replayInterval : appData.organizer.liveInterval;
            if (min > 0 && (appData.isSessionActive("") || replayState == 3)) {
                replayTimer = new CountDownTimer(min + 500, interval) {
                    @Override
                    public void onFinish() {
                        loadDataIfAllowed();
                    }

                    @Override
                    public void onTick(long leftInMillis) {
                        // Ticks within the extra 500 ms at the start are skipped. Later ticks
                        // redraw, advancing replay time when the state is above 1.
                        if (leftInMillis < appData.organizer.getRefreshDelay(replayState == 3)) {
                            refreshDisplay(false, (replayState > 1));
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Restarts loader 0, so onCreateLoader builds a fresh ResultsLoader with the current flags. If
     * the installed version code is below the organizer's version, only an alert is shown and no
     * timer is restarted. Offline, it alerts and keeps the timer going, so a later finish retries.
     */
    public final void loadDataIfAllowed() {
        if (isNetworkAvailable()) {
            // Used only if the package lookup fails; it is then compared against organizer.version.
            int versionCode = 100;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Keep the default version code
            }
            if (versionCode < appData.organizer.version)
                showAlert(R.string.app_wrong_version, R.string.app_wrong_version_alert, "app_wrong_version");
            else LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else {
            showAlert(R.string.app_no_network, R.string.app_no_network_alert, "app_no_network_alert");
            startReplayTimer();
        }
    }

    /**
     * Copies the current marker mask onto the loader being reset.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
        ((ResultsLoader)loader).loadFlags = locationFlags;
    }

    /**
     * The loader receives the participant, the marker mask and the replay flag only at creation,
     * so changed flags take effect through restartLoader in loadDataIfAllowed.
     */
    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        return new ResultsLoader(this, appData, participant, locationFlags, isReplaying());
    }

    /**
     * Null or empty data keeps the previous results, but the display still refreshes and the timer
     * restarts either way.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        RaceTracker tracker = (RaceTracker) data;
        if (tracker != null && tracker.entries.size() > 0) {
            results = tracker;
            // In single-participant mode the loaded tracker's first entry is taken as that
            // participant.
            if (participant != null) participant = tracker.entries.get(0);
            ArrayList<CharSequence> items = results.entryLabels();
            // A new adapter is set only when the label count changed; otherwise the existing
            // adapter is cleared and refilled instead of replaced.
            if (items.size() != participantSpinner.getAdapter().getCount()) {
                ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
                dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                participantSpinner.setAdapter(dataAdapter);
            } else {
                ArrayAdapter adapter = (ArrayAdapter) participantSpinner.getAdapter();
                adapter.clear();
                adapter.addAll(items);
            }
            // The followed participant is looked up again in the new data. A negative index gives
            // followIndex 0 or less, which drops the follow and resets the spinner to follow all.
            if (selectedParticipant != null) {
                int index = results.indexOfEntry(selectedParticipant);
                followIndex = index + 1;
                if (followIndex > 0) selectedParticipant = results.entries.get(index);
                else {
                    selectedParticipant = null;
                    participantSpinner.setSelection(0);
                }
            }
            // The list is non-empty at this point, so latest starts non-null. The loop keeps the
            // entry with the highest referenceTiming.settings.position, and on ties the last entry wins.
            Result latest = results.entries.size() > 0 ? results.entries.get(results.entries.size() - 1) : null;
            for (Result result : results.entries) {
                if (result.referenceTiming.settings.position > latest.referenceTiming.settings.position) latest = result;
            }
            // latestParticipant drives the replay time text and seek bar whenever nobody is
            // followed.
            latestParticipant = latest;
            // The replay buttons, disabled while waiting for data or after a marker change, are
            // enabled once entries arrive.
            if (isReplaying()) {
                pauseButton.setEnabled(true);
                playButton.setEnabled(true);
                fasterButton.setEnabled(true);
                slowerButton.setEnabled(true);
            }
        }
        // reset true refreshes the stop marker snippets through updateStopMarkers; adjustTime
        // false shows the loaded state without advancing replay time.
        refreshDisplay(true, false);
        startReplayTimer();
    }

    /**
     * Shows the map or list page by viewMode and draws the route only for the map. initLoader then
     * starts loader 0, or reuses an existing one and delivers its last result.
     */
    public final void updateView() {
        if (viewMode == 0) {	// Map
            findViewById(R.id.pager).setVisibility(View.VISIBLE);
            findViewById(R.id.list_page).setVisibility(View.INVISIBLE);
            showRoute(true, false, false);
        } else {				// List
            findViewById(R.id.pager).setVisibility(View.INVISIBLE);
            findViewById(R.id.list_page).setVisibility(View.VISIBLE);
        }
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Advances the tracker clock, reloads the list and refreshes the participant markers. It then
     * moves the camera to the followed participant unless a follow animation is still running: in
     * replay the camera jumps, live it animates at the current zoom. Nothing happens if results is
     * null.
     */
    public final void refreshDisplay(boolean reset, boolean adjustTime) {
        if (results == null) return;
        results.tick(adjustTime);
        adapter.reload(results);
        try {
            if (route != null) onMapSettled(false);
            if (selectedParticipant != null && selectedParticipant.timing.checkpoint != null && !cameraFollowing && selectedParticipant.timing.checkpoint.location != null) {
                if (isReplaying()) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(selectedParticipant.timing.checkpoint.location));
                }
                else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedParticipant.timing.checkpoint.location, map.getCameraPosition().zoom));
                }
            }
        } catch (IOException e) { e.printStackTrace();}
        try { if (reset && route != null) updateStopMarkers(false); } catch (IOException e) { e.printStackTrace();}
        // In replay the time text and seek bar follow the followed participant, or the latest one
        // if none is followed. Status 2 shows the elapsed duration and any other status the timing
        // name.
        if (isReplaying()) {
            Result result = selectedParticipant != null ? selectedParticipant : latestParticipant;
            if (result != null) {
                if (result.timing.getStatus() == 2) timeText.setText(result.timing.getFormattedDuration());
                else {
                    timeText.setText(result.timing.getName());
                    // Status 3 ends the replay: it swaps the button visibility, sets state 4 and
                    // stops the timer, so polling halts until play is pressed again.
                    if (result.timing.getStatus() == 3) {
                        pauseButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                        replayState = 4;
                        if (replayTimer != null) replayTimer.cancel();
                        replayTimer = null;
                    }
                }
                replaySeekBar.setProgress(result.timing.getTotalDistance());
            }
        }
    }

    /**
     * The problems item is hidden in single-participant mode. The map/list item is kept, since
     * onMapTypeButtonClick retitles it and needs the menu to exist.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tracker_menu, menu);
        if (participant != null) menu.findItem(R.id.action_problems).setVisible(false);
        mapListMenuItem = menu.findItem(R.id.action_maplist);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home finishes with a slide-out animation. The other handled items still fall through to the
     * superclass call.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.act_no_effect, R.anim.act_slide_out_right);
            return true;
        } else if (item.getItemId() == R.id.action_problems) {
            showAlert(R.string.problems_title, R.string.tracker_problems_alter, null);
            Analytics.logEvent("tracker_show_info", "tracker_show_info", item.getTitle().toString());
        } else if (item.getItemId() == R.id.action_maplist) onMapTypeButtonClick(null);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only in all-participants mode does tapping a row open the participant screen, with that
     * row's entry as the extra.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (participant == null) {
            Result result = (Result) adapter.getItem(position);
            Intent intent = ClassHelper.createIntent(getApplicationContext(), ParticipantActivity.class);
            intent.putExtra("dk.jaldedex.extra_participant_data", result);
            startActivity(intent);
            overridePendingTransition(R.anim.act_slide_in_right, R.anim.act_no_effect);
            BaseActivity.logIndexedEvent("tracker_list_item", position, "Participant");
        }
    }

    /**
     * Handles both spinners by view id. Picking a new section clears any follow, resets the
     * participant spinner and redraws the route for that section.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.section_selector) {
            if (position != selectedStopIndex) {
                selectedStopIndex = position;
                selectedParticipant = null;
                followIndex = 0;
                participantSpinner.setSelection(0);
                showRoute(true, false, true);
                ArrayList<PositionStats> stops = route.sections;
                CharSequence[] items = new CharSequence[stops.size()];
                for(int i=0; i<items.length; i++) items[i] = stops.get(i).label;
                // The label array is rebuilt here only to log the chosen section's label.
                BaseActivity.logIndexedEventSecondary("tracker_section", selectedStopIndex, (String)items[selectedStopIndex]);
            }
        } else if (parent.getId() == R.id.participant_selector) {
            // Position 0 follows everyone; any other position looks up the entry whose bib text, "
            // - " and full name equal the spinner label.
            if (position != followIndex) {
                followIndex = position;
                String label;
                if (position != 0) {
                    label = "Follow Participant";
                    String selectedLabel = (String)results.entryLabels().get(position);
                    for (Result entry : results.entries) {
                        if ((entry.getBibText() + " - " + entry.getFullName()).equals(selectedLabel)) {
                            selectedParticipant = entry;
                            // When a section other than the first is shown, the code finds the
                            // section holding the participant's distance, counting status 4 as
                            // distance 0. Each section spans id to rank inclusive, and a later
                            // match overrides an earlier one. Example: distance 1200 in a section
                            // 1000..2000 at index 1 gives stopIndex 1. If that differs from the
                            // shown section, the view falls back to section 0.
                            if (selectedStopIndex > 0) {
                                int distance = (selectedParticipant.timing.getStatus() == 4) ? 0 : selectedParticipant.timing.getDistance();
                                int stopIndex = 0;
                                for (int i = 0; i < route.sections.size(); i++) {
                                    PositionStats stop = route.sections.get(i);
                                    if (distance >= stop.id && distance <= stop.rank) stopIndex = i;
                                }
                                if (stopIndex != selectedStopIndex) {
                                    selectedStopIndex = 0;
                                    sectionSpinner.setSelection(0);
                                }
                            }
                            break;
                        }
                    }
                } else {
                    label = "Follow All";
                    selectedParticipant = null;
                    if (selectedStopIndex > 0) {
                        selectedStopIndex = 0;
                        sectionSpinner.setSelection(0);
                    }
                }
                BaseActivity.logIndexedEventSecondary("tracker_follow", followIndex, label);
                // Following zooms to 15 when live and keeps the zoom in replay. cameraFollowing
                // stays set for 3000 ms so refreshDisplay does not move the camera during the
                // animation.
                if (selectedParticipant != null) {
                    showRoute(false, false, true);
                    if (selectedParticipant.timing.checkpoint.location != null) {
                        CameraUpdate camera = isReplaying() ? CameraUpdateFactory.newLatLng(selectedParticipant.timing.checkpoint.location) :
                                CameraUpdateFactory.newLatLngZoom(selectedParticipant.timing.checkpoint.location, 15.0f);
                        map.animateCamera(camera);
                        cameraFollowing = true;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                cameraFollowing = false;
                            }
                        }, 3000);
                        // The info window opens only live, and only if onMapSettled last rebuilt
                        // the markers with a title equal to the followed name.
                        if (selectedMarker != null && !isReplaying()) selectedMarker.showInfoWindow();
                    }
                } else showRoute(true, false, true);
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Converts the live or replay interval from milliseconds to seconds and multiplies it by the
     * speed factor; the result is stored as results.replayStep. Example: a 1000 ms replay interval
     * at speedIndex 2 gives 1.0 × 90 = 90. Out-of-range indexes fall back to factor 90.
     */
    public final double getStepSeconds() {
        double timestep = (isReplaying() ? appData.organizer.replayInterval :
                appData.organizer.liveInterval) / 1000f;
        int factor = 1;
        switch(speedIndex) {
            case 0: factor = 1; break;
            case 1: factor = 30; break;
            case 2: factor = 90; break;
            case 3: factor = 180; break;
            case 4: factor = 300; break;
            default: factor = 90; break;
        }
        return factor * timestep;
    }

    /**
     * Starts playing. After the end (state 4) the replay clock and seek bar first rewind to zero.
     * State 3 lets startReplayTimer run even when the session is no longer active.
     */
    public void onReplayPlayButtonClick(View view) {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (replayState == 4) {
            results.replayTime = 0;
            replaySeekBar.setProgress(0);
        }
        replayState = 3;
        startReplayTimer();
        Analytics.logEvent("tracker_replay", "tracker_replay_start", "Replay Start");
    }

    /**
     * Sets state 2 and restarts the timer, which then runs only while the session itself is
     * active.
     */
    public void onReplayPauseButtonClick(View view) {
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        replayState = 2;
        startReplayTimer();
        Analytics.logEvent("tracker_replay", "tracker_replay_pause", "Replay Pause");
    }

    /**
     * Raises the speed one step up to 4, disables whichever button reached its limit, and hands
     * the new step to the tracker at once.
     */
    public void onReplayFFButtonClick(View view) {
        speedIndex = Math.min(4, speedIndex + 1);
        fasterButton.setEnabled(speedIndex < 4);
        slowerButton.setEnabled(speedIndex > 0);
        results.replayStep = getStepSeconds();
        Analytics.logEvent("tracker_replay", "tracker_replay_speed", "Replay Speed");
    }

    /**
     * Lowers the speed one step down to 0, with the same button limits and immediate step update
     * as the faster button.
     */
    public void onReplayFRButtonClick(View view) {
        speedIndex = Math.max(0, speedIndex - 1);
        fasterButton.setEnabled(speedIndex < 4);
        slowerButton.setEnabled(speedIndex > 0);
        results.replayStep = getStepSeconds();
        Analytics.logEvent("tracker_replay", "tracker_replay_speed", "Replay Speed");
    }

    /**
     * Toggles between the map and list pages without reloading, unlike updateView, and retitles
     * the menu item; the options menu must already exist.
     */
    public void onMapTypeButtonClick(View view) {
        String label, value;
        if (viewMode == 1) {
            viewMode = 0;
            mapListMenuItem.setTitle(R.string.action_map);
            findViewById(R.id.pager).setVisibility(View.VISIBLE);
            findViewById(R.id.list_page).setVisibility(View.INVISIBLE);
            label = "tracker_toggle_view_map";
            value = "Map";
        } else {
            viewMode = 1;
            mapListMenuItem.setTitle(R.string.action_list);
            findViewById(R.id.list_page).setVisibility(View.VISIBLE);
            findViewById(R.id.pager).setVisibility(View.INVISIBLE);
            label = "tracker_toggle_view_list";
            value = "List";
        }
        Analytics.logEvent("tracker_toggle_view", label, value);
    }

    /**
     * The navigation position becomes viewMode directly, so 0 is the map and any other value the
     * list. updateView then also calls initLoader.
     */
    @Override
    public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
        viewMode = itemPosition;
        updateView();
        return true;
    }

    /**
     * Opens the marker picker with the current mask as the initial selection; the choice comes
     * back through onMarkersSelected.
     */
    public void onAnnotationsButtonClick(View v) {
        AnnotationsDialog.showDialog(getSupportFragmentManager(), getString(R.string.select_markers), route.getMarkerNames(), route.getMarkerIcons(), route.getMarkerSelection(locationFlags));
    }

    /**
     * Turns the dialog choice into a new mask, saves it to preferences, resets the replay controls
     * and clock, clears any follow and reloads with the new flags. The replay buttons stay
     * disabled until onLoadFinished enables them.
     */
    @Override
    public final void onMarkersSelected(boolean[] selected) {
        boolean hadNonStop = (locationFlags & 0x10) > 0;
        locationFlags = route.toMarkerFlags(selected);
        // The 0x10 bit survives the dialog. Adding 16 acts as a bitwise OR only if route.toMarkerFlags
        // never sets 0x10 itself.
        if (hadNonStop) locationFlags += 16;
        SharedPreferences.Editor editor = App.getPreferences().edit();
        editor.putInt("dk.jaldedex.tracker_markersV3", locationFlags);
        editor.commit();
        if (isReplaying()) {
            pauseButton.setEnabled(false);
            playButton.setEnabled(false);
            fasterButton.setEnabled(false);
            slowerButton.setEnabled(false);
            replaySeekBar.setProgress(0);
            timeText.setText("0:00");
            results.replayTime = 0;
        }
        // Selecting position 0 goes through onItemSelected, which drops the follow if one was
        // active.
        participantSpinner.setSelection(0);
        showRoute(true, false, true);
        loadDataIfAllowed();
        Analytics.logEvent("tracker_select_markers", String.format("tracker_select_markers_%d", locationFlags), route.getMarkerLabel(selected));
    }

    /**
     * Places stop markers for the selected section and mask; with one stop or none, nothing
     * changes. Markers are created once and afterwards only moved and given new snippets, unless
     * reset is true or the stop list grows. Each snippet comes from the single participant's
     * timing when their status is above 1. Otherwise it comes from the followed participant's
     * reference timing in replay, or from that participant's live timing when its status is above
     * 1, or else from the stop description.
     */
    @Override
    public final void updateStopMarkers(boolean reset) throws IOException {
        if (reset) stopMarkers = null;
        ArrayList<MapPoint> stops = route.getPoints(locationFlags, selectedStopIndex);
        if (stops.size() <= 1) return;
        if (stopMarkers != null && stops.size() > stopMarkers.length) {
            for (Marker marker : stopMarkers) marker.remove();
            stopMarkers = null;
        }
        if (stopMarkers == null) {
            stopMarkers = new Marker[stops.size()];
            for (int i = 0; i < stops.size(); i++) {
                MapPoint stop = stops.get(i);
                BitmapDescriptor icon;
                // Kinds 2 and 4 get drawn icons carrying the stop order and are centred on their
                // point. Other kinds use a resource icon and carry the MapPoint as their tag.
                switch (stop.kind) {
                    case 2: icon = createStopIcon(R.drawable.sound_stop, stop.order, false);
                        break;
                    case 4: icon = createStopIcon(R.drawable.camera_stop, stop.order, true);
                        break;
                    default: icon = BitmapDescriptorFactory.fromResource(MapAnnotation.getIconResource(stop.kind, false));
                }
                String title = stop.description;
                if (participant != null && participant.timing.getStatus() > 1) {
                    if (stop.kind == 4) title = participant.timing.describeAt(stop.order, true);
                    else if (stop.kind == 2) title = participant.timing.describeAt(stop.order, false);
                } else if (selectedParticipant != null && isReplaying()) {
                    if (stop.kind == 4) title = selectedParticipant.referenceTiming.describeAt(stop.order, true);
                    else if (stop.kind == 2) title = selectedParticipant.referenceTiming.describeAt(stop.order, false);
                } else if (selectedParticipant != null && selectedParticipant.timing.getStatus() > 1) {
                    if (stop.kind == 4) title = selectedParticipant.timing.describeAt(stop.order, true);
                    else if (stop.kind == 2) title = selectedParticipant.timing.describeAt(stop.order, false);
                }
                if (stop.kind == 2 || stop.kind == 4) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(stop.location);
                    options.anchor(0.5f, 0.5f);
                    options.title(stop.title);
                    options.snippet(title);
                    options.icon(icon);
                    stopMarkers[i] = map.addMarker(options);
                } else {
                    MarkerOptions options = new MarkerOptions();
                    options.position(stop.location);
                    options.title(stop.title);
                    options.snippet(title);
                    options.icon(icon);
                    stopMarkers[i] = map.addMarker(options);
                    stopMarkers[i].setTag(stop);
                }
            }
        } else {
            for (int i = 0; i < stops.size(); i++) {
                MapPoint stop = stops.get(i);
                String title = stop.description;
                if (participant != null && participant.timing.getStatus() > 1) {
                    if (stop.kind == 4) title = participant.timing.describeAt(stop.order, true);
                    else if (stop.kind == 2) title = participant.timing.describeAt(stop.order, false);
                } else if (selectedParticipant != null && isReplaying()) {
                    if (stop.kind == 4) title = selectedParticipant.referenceTiming.describeAt(stop.order, true);
                    else if (stop.kind == 2) title = selectedParticipant.referenceTiming.describeAt(stop.order, false);
                } else if (selectedParticipant != null && selectedParticipant.timing.getStatus() > 1) {
                    if (stop.kind == 4) title = selectedParticipant.timing.describeAt(stop.order, true);
                    else if (stop.kind == 2) title = selectedParticipant.timing.describeAt(stop.order, false);
                }
                stopMarkers[i].setPosition(stop.location);
                stopMarkers[i].setSnippet(title);
                // An open info window is hidden and shown again so it displays the new snippet.
                if (stopMarkers[i].isInfoWindowShown()) {
                    stopMarkers[i].hideInfoWindow();
                    stopMarkers[i].showInfoWindow();
                }
            }
        }
    }

    /**
     * Collects participant points whose order lies in the selected section's id..rank range;
     * finished entries are kept only with bit 0x40 and unfinished ones only with 0x20. If no
     * points remain, every marker is removed. Markers are rebuilt when some point lacks a title
     * match or there are more points than markers; otherwise they are moved in place. Example: 5
     * markers and 4 points, all matched, keeps the array, while one unmatched point rebuilds it
     * with four.
     */
    @Override
    public final void onMapSettled(boolean reset) throws IOException {
        if (reset) markers = null;
        // Participant positions within the selected section, filtered by the marker flags
        ArrayList<MapPoint> points = new ArrayList<>();
        if (results != null) {
            ArrayList<PositionStats> sections = route.sections;
            int start;
            int end;
            // An index past the last section means no range limit.
            if (selectedStopIndex < sections.size()) {
                PositionStats section = sections.get(selectedStopIndex);
                start = section.id;
                end = section.rank;
            } else {
                end = Integer.MAX_VALUE;
                start = 0;
            }
            for (Result entry : results.entries) {
                MapPoint point;
                if (entry.finished) {
                    if ((locationFlags & 0x40) <= 0) continue;
                    point = new MapPoint(64, entry, entry.timing.checkpoint.location);
                } else {
                    if ((locationFlags & 0x20) <= 0) continue;
                    point = new MapPoint(32, entry, entry.timing.checkpoint.location);
                }
                // Points whose order lies outside start..end inclusive are dropped.
                if (point.order < start || point.order > end) continue;
                points.add(point);
            }
        }
        if (points.size() > 0) {
            // The marker array is rebuilt when there are more points than markers or a point has
            // no marker on the map. Otherwise existing markers are updated in place by title.
            int marked = 0;
            if (markers != null) {
                for (MapPoint point : points) {
                    for (Marker marker : markers) {
                        if (marker != null && point.title.equals(marker.getTitle())) {
                            marked++;
                            break;
                        }
                    }
                }
            }
            if (markers != null && (points.size() > markers.length || marked < points.size())) {
                for (Marker marker : markers) if (marker != null) marker.remove();
                markers = null;
            }
            // selectedMarker is cleared on every pass and set again only when the markers are
            // rebuilt.
            selectedMarker = null;
            if (markers == null) {
                markers = new Marker[points.size()];
                for (int i = 0; i < points.size(); i++) {
                    MapPoint point = points.get(i);
                    BitmapDescriptor icon = null;
                    // Participant icons are the bundled image with the point's code drawn in bold
                    // black 10 dp text, centred 19 dp across and 13 dp down.
                    if (point.kind == 32 || point.kind == 64) {
                        String label = point.code;
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tracker_participant).copy(Bitmap.Config.ARGB_8888, true);
                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.BLACK);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setAntiAlias(true);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setTextSize(dpToPx(10));
                        new Canvas(bmp).drawText(label, dpToPx(19), dpToPx(13), paint);
                        icon = BitmapDescriptorFactory.fromBitmap(bmp);
                    }
                    MarkerOptions options = new MarkerOptions();
                    options.position(point.location);
                    options.title(point.title);
                    options.snippet(point.description);
                    options.icon(icon);
                    markers[i] = map.addMarker(options);
                    if (selectedParticipant != null && markers[i].getTitle().equals(selectedParticipant.getFullName()))
                        selectedMarker = markers[i];
                }
            } else {
                for (int i = 0; i < markers.length; i++) {
                    Marker marker = markers[i];
                    if (marker == null) continue;
                    boolean isFound = false;
                    for (int j = 0; j < points.size(); j++) {
                        MapPoint point = points.get(j);
                        if (!point.title.equals(marker.getTitle())) continue;
                        isFound = true;
                        marker.setPosition(point.location);
                        marker.setSnippet(point.description);
                        if (marker.isInfoWindowShown()) {
                            marker.hideInfoWindow();
                            marker.showInfoWindow();
                        }
                        break;
                    }
                    // Unmatched markers are removed only when a section other than the first is
                    // selected; in section 0 they stay where they were.
                    if (selectedStopIndex != 0 && !isFound) {
                        marker.remove();
                        markers[i] = null;
                    }
                }
            }
        } else if (markers != null) {
            for (Marker marker : markers) if (marker != null) marker.remove();
            markers = null;
            selectedMarker = null;
        }
    }

    /**
     * Only user drags move the replay clock. The seek position is mapped to a time through the
     * reference laps of the followed or latest participant. At or below the first lap's minCount,
     * the time is its latitude × progress / 1000. Above it, the time is the previous lap's
     * maxCount plus the next lap's latitude × (progress − previous minCount) / 1000. Example: laps
     * (minCount 1000, maxCount 300, latitude 290) and (2000, 620, 320) with progress 1500 give 300
     * + 320 × 500 / 1000 = 460.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            Result result = selectedParticipant != null ? selectedParticipant : latestParticipant;
            if (result != null && result.referenceTiming.laps.size() > 0) {
                double newTime = 0;
                Criteria lastEntry = result.referenceTiming.laps.get(0);
                if (progress > lastEntry.minCount) {
                    for (Criteria entry : result.referenceTiming.laps) {
                        if (progress <= entry.minCount) {
                            newTime = lastEntry.maxCount + (entry.latitude * (progress - lastEntry.minCount)) / 1000d;
                            break;
                        }
                        lastEntry = entry;
                        // Past the last split the replay goes to that split's time.
                        newTime = lastEntry.maxCount;
                    }
                } else newTime = lastEntry.latitude * progress / 1000d;
                results.replayTime = newTime;
                // Seeking while waiting or after the end leaves the replay paused, so later
                // redraws advance time from the new position.
                if (replayState == 4 || replayState == 1) replayState = 2;
                refreshDisplay(false, (replayState > 1));
            }
        }
    }

    /**
     * The timer is stopped during a drag, so it neither redraws nor reloads until
     * onStopTrackingTouch restarts it.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        if (replayTimer != null) replayTimer.cancel();
        replayTimer = null;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        startReplayTimer();
    }

    /**
     * Every state except 0 counts as replaying, including waiting for data and ended.
     */
    public final boolean isReplaying() {
        return replayState != 0;
    }
}
