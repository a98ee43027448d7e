/*
 * Shows race results for one selected event as up to three swipeable ResultsFragment pages and
 * keeps them in step with event data. Startup resolves the event list and current event (cached in
 * App, or parsed from bundled XML), then builds the pager. When the event has no sessions, a
 * loader fetches its event info, and onLoadFinished stores the event, may request a second fuller
 * fetch, and calls notifyDataSetChanged. That call reaches getItemPosition, which writes the new
 * event into each attached fragment instead of recreating it. The eventLoaded and eventSwitched
 * flags decide whether a load is a first fetch or a refetch of the same event, and a countdown
 * timer drives periodic refreshes while a session is active.
 */
package dk.jaldedex.common.activities;

import helpers.ClassHelper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import formats.Units;
import helpers.MenuHelper;
import util.StringUtils;
import app.util.Analytics;
import util.TimeUtils;

import app.screens.NoopDialogClickListener;
import app.screens.ResultImageCallback;
import app.screens.ResultLinkListener;
import app.screens.ResultsFragment;
import app.screens.ShareLogoCallback;
import app.screens.ThemedActivity;

import app.feed.Organizer;
import app.feed.AppConfig;
import app.feed.Catalog;
import app.feed.RaceDistance;
import app.feed.EventData;
import app.feed.EventXmlHandler;
import app.feed.Event;
import app.feed.ImageDownloadTask;
import app.feed.Settings;
import app.feed.RaceTracker;
import app.feed.EventsLoader;
import app.feed.Result;

/**
 * Implements the loader callbacks itself. Every loader it starts uses id 0, so restartLoader
 * replaces the running event-info request rather than adding a second one.
 */
public class ResultActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * Full event list, taken from App or parsed in loadEventData and checked non-null there.
     */
    public EventData eventData;
    /**
     * Event being shown. Each assignment is mirrored into App.currentEvent, so App holds the same
     * choice.
     */
    public Event currentEvent;
    public ViewPager viewPager;
    /**
     * Rebuilt by selectEvent. Its findPageFragment is how other methods reach the visible page.
     */
    public ResultPagerAdapter pagerAdapter;

    /**
     * Refresh menu item whose action view becomes a spinner in setLoading. It stays null until the
     * options menu is created, so setLoading checks it first.
     */
    public MenuItem progressMenuItem;
    /**
     * While splashTimer is non-null the search action does nothing. Closing the splash or stopping
     * the activity cancels it and clears it.
     */
    public CountDownTimer autoRefreshTimer = null, splashTimer = null;

    /**
     * Read from intent extras, where 0 means none was given. A positive participantId is consumed
     * once by onLoadFinished and reset to 0.
     */
    public int participantId = 0, eventId = 0;
    /**
     * Message from the intent. It is shown here or forwarded to ParticipantActivity, then cleared
     * so it appears only once.
     */
    public String pendingMessage = null, pendingMessageTitle = null;
    /**
     * eventLoaded turns true after the first successful load. onLoadFinished copies its previous
     * value into eventSwitched, so eventSwitched is false for a first load and true for each later
     * load of the same event; selectEvent sets it back to false.
     */
    public boolean eventSwitched = false, eventLoaded = false;

    @Override public final void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the superclass restores no saved state.
        // savedInstanceState is still checked further down.
        super.onCreate(null);

        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        setupLayout(isTablet ? R.layout.activity_result_tablet : R.layout.activity_result);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pendingMessage = bundle.getString("dk.jaldedex.message");
            pendingMessageTitle = bundle.getString("dk.jaldedex.message_title");
            eventId = bundle.getInt("dk.jaldedex.event_id", 0);
            participantId = bundle.getInt("dk.jaldedex.extra_participant_id", 0);
        }

        // A NullPointerException while resolving event data ends the activity at once, before any
        // views are wired up, because the steps below dereference currentEvent.
        try {
            loadEventData();
        } catch (NullPointerException e) {
            finish();
            return;
        }

        // Without sessions the event has no details yet. They are fetched first, and onLoadFinished updates
        // the pages when they arrive.
        if (currentEvent.sessions.size() == 0) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }

        setTitleIfEmpty(R.string.title_results);
        if (getResources().getBoolean(R.bool.has_tabs)) {
            if (toolbar != null) getSupportActionBar().setSubtitle(currentEvent.category);
            else if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(currentEvent.category);
        }

        pagerAdapter = new ResultPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit of 2 with at most three pages keeps every page attached whichever tab
        // is current. As a result, the tag lookup in findPageFragment and the updates in
        // getItemPosition see all of them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int page) {}
            // The analytics content type is chosen by position alone, while the title comes from
            // getPageTitle and so follows the category_tabs layout.
            @Override public void onPageSelected(int position) {
                String contentType;
                switch (position) {
                    case 0:  contentType = "results_group_leaderboard"; break;
                    case 1:  contentType = "results_group_favorites"; break;
                    case 2:  contentType = "results_group_national"; break;
                    default: contentType = "results_group_unknown"; break;
                }
                String contentTitle = pagerAdapter.getPageTitle(position).toString();
                Analytics.logEvent("results_group", contentType, contentTitle);
            }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tab_strip);
        tabs.setAllCaps(getResources().getBoolean(R.bool.tabs_allcaps));
        tabs.setViewPager(viewPager);
        // The tab strip mirrors the pager; its text size is 15 converted through Units.toPixels.
        tabs.setTextSize(Units.toPixels(15));
        tabs.setDividerColorResource(R.color.divider);
        tabs.setUnderlineColorResource(R.color.tab_underline);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.primary);

	    // Show result link dialog
	    boolean showResultLink = getResources().getBoolean(R.bool.result_links) &&
			    currentEvent.locality.length() > 0;
	    // The link dialog appears only when the result_links flag is on and the event has a
	    // non-empty locality; Go hands off to ResultLinkListener.
	    if (showResultLink) {
		    AlertDialog.Builder builder =
				    new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		    builder.setMessage(getString(R.string.result_link_text))
				    .setTitle(getString(R.string.result_link_title))
				    .setPositiveButton(getString(R.string.button_go), new ResultLinkListener(this))
				    .setNegativeButton(getString(R.string.button_cancel), new NoopDialogClickListener());
		    builder.show();
	    }

        // With a participant ID the message is not shown here, because onLoadFinished forwards it to
        // ParticipantActivity. Clearing it keeps it from being shown twice.
        if (pendingMessage != null && participantId == 0) {
            String title = StringUtils.defaultIfEmpty(pendingMessageTitle,
					    getString(R.string.title_info));
            showAlertMessage(title, pendingMessage, "pending_message");
            pendingMessage = pendingMessageTitle = null;
        }

	    // After recreation the start-up checks below are skipped, so their alerts are not shown
	    // again.
	    if (savedInstanceState != null) {
		    return;
	    }

	    // At most one alert is chosen, in priority order: no network first, then no usable event
	    // (null or id 0), then an installed version below the configured one.
	    int messageId = 0, titleId = 0;
	    String alertTag = null;
	    if (! isNetworkAvailable()) {
		    messageId = R.string.app_no_network_text;
		    titleId = R.string.app_no_network_title;
		    alertTag = "app_no_network_alert";
	    } else if (currentEvent == null || currentEvent.eventId == 0) {
		    messageId = R.string.results_no_participants_text;
		    titleId = R.string.results_no_participants_title;
		    alertTag = "results_no_participants_alert";
	    } else if (currentEvent.eventId > 0) {
		    PackageInfo pinfo;
		    // Falls back to 100 when the package lookup fails. For example, with a configured
		    // version of 120 and an installed versionCode of 115, the wrong-version alert is
		    // shown.
		    int versionCode = 100;
		    try {
			    pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			    versionCode = pinfo.versionCode;
		    } catch (PackageManager.NameNotFoundException ignored) {/*Forgetaboudit*/}
		    if (versionCode < eventData.getConfig().version) {
			    messageId = R.string.app_wrong_version_text;
			    titleId = R.string.app_wrong_version_title;
			    alertTag = "app_wrong_version";
		    }
	    }
	    if (alertTag != null) showAlert(titleId, messageId, alertTag);
    }

    @Override public final boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.result_menu, menu);
	    MenuHelper.setupMenu(this, menu);
	    progressMenuItem = menu.findItem(R.id.action_refresh);
	    // The menu can be created after a loader has already started, so the spinner state is
	    // synced here from whether any loader is still running.
	    boolean loaderActive = LoaderManager.getInstance(this).hasRunningLoaders();
	    setLoading(loaderActive);
	    return super.onCreateOptionsMenu(menu);
    }

    @Override public final boolean onOptionsItemSelected(MenuItem item) {
	    int messageId = 0, titleId = 0;
	    String alertTag = null;
	    if (item.getItemId() == R.id.action_refresh) {
		    // Manual refresh passes true; onRestart and the auto-refresh timer pass false.
		    refreshResults(true);
	    } else if (item.getItemId() == R.id.action_search && splashTimer == null) {
		    if (! isNetworkAvailable()) {
			    messageId = R.string.app_no_network_text;
			    titleId = R.string.app_no_network_title;
			    alertTag = "app_no_network_alert";
		    } else if (currentEvent == null || currentEvent.eventId == 0) {
			    messageId = R.string.results_no_participants_text;
			    titleId = R.string.results_no_participants_title;
			    alertTag = "results_no_participants_alert";
		    } else {
			    Intent intent = new Intent(getApplicationContext(), SearchParticipantActivity.class);
			    intent.putExtra("dk.jaldedex.navigation.drawer", false);
			    startActivity(intent);
			    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			    Analytics.logEvent("results_search", "results_search", "Search Results");
		    }
	    }
	    if (alertTag != null) showAlert(titleId, messageId, alertTag);
	    // The selection is always passed on to the superclass, whether or not it was handled here.
	    return super.onOptionsItemSelected(item);
    }

    @Override public final void onRestart() {
        super.onRestart();
        // Without network, refreshing is left to the auto-refresh timer, which starts only while a
        // session is active.
        if (isNetworkAvailable()) {
            refreshResults(false);
        } else {
            scheduleAutoRefresh();
        }
    }

    @Override public final void onResume() {
        super.onResume();
        // logInitialContent makes this log the shown page only once, since it is cleared after the
        // first log. Later page views are logged by the page change listener.
        if (pagerAdapter != null && logInitialContent) {
            String contentType, contentTitle;
            int position = viewPager.getCurrentItem();
            switch (position) {
                case 0:  contentType = "results_group_leaderboard"; break;
                case 1:  contentType = "results_group_favorites"; break;
                case 2:  contentType = "results_group_national"; break;
                default: contentType = "results_group_unknown"; break;
            }
            contentTitle = pagerAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
            Analytics.logEvent("results_group", contentType, contentTitle);
            logInitialContent = false;
        }
    }

    /**
     * Click handler for the splash close button. It hides the overlay and stops the splash timer,
     * which also lets the search action work again.
     */
    public void onSplashCloseButtonClick(View view) {
        ((RelativeLayout)findViewById(R.id.overlay_panel)).setVisibility(View.GONE);
        if (splashTimer != null) splashTimer.cancel();
        splashTimer = null;
    }

    /**
     * Both timers are stopped so no refresh or splash tick runs while the activity is stopped.
     * onRestart starts refreshing again.
     */
    @Override public final void onStop() {
        super.onStop();
        cancelAutoRefresh();
        if (splashTimer != null) splashTimer.cancel();
        splashTimer = null;
    }

    /**
     * Switches to the event at position in eventData.events, the same order getEventNames uses. An
     * event without sessions goes through the loader first with eventLoaded false. In that case
     * onCreateLoader shows progress and asks for basic info, and onLoadFinished treats the answer
     * as a first load.
     */
    public final void selectEvent(int position) {
        App.currentEvent = currentEvent = eventData.events.get(position);
        eventSwitched = false;
        getSupportActionBar().setSubtitle(currentEvent.category);
        if (currentEvent.sessions.size() == 0) {
            // Event details are missing, load them first
            eventLoaded = false;
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            return;
        }

        // The pager is emptied before the new adapter is set. The closing notifyDataSetChanged
        // runs getItemPosition with eventSwitched false, which resets each attached page's
        // selectors and reloads its results for the new event.
        pagerAdapter = null;
        viewPager.setAdapter(null);
        pagerAdapter = new ResultPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tab_strip);
        tabs.setAllCaps(getResources().getBoolean(R.bool.tabs_allcaps));
        tabs.setViewPager(viewPager);
        tabs.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override public final Loader<Object> onCreateLoader(int id, Bundle args) {
        // Show progress dialog on first entry
        if (! eventLoaded) showProgress(getString(R.string.progress_loading));

        // This local eventId hides the field read from the intent; the URL always uses the current
        // event's id.
        int eventId = this.currentEvent.eventId;
        String url;
        // fullinfo is requested only for special events after the first load. onLoadFinished starts that
        // second run when live results are enabled.
        if (this.currentEvent.isSpecial && eventLoaded) {
            // For example, for event id 42 the second run requests the base URL followed by
            // &method=eventinfo&eventid=42&fullinfo=true.
            String apiUrl = Organizer.getBaseUrl();
            url = String.format("%s&method=eventinfo&eventid=%d&fullinfo=true", apiUrl, eventId);
        } else {
            String apiUrl = Organizer.getBaseUrl();
            url = String.format("%s&method=eventinfo&eventid=%d", apiUrl, eventId);
        }
        // The args bundle is never read, so the extras passed by restartLoader in onLoadFinished
        // do not change the request.
        return new EventsLoader(this, url);
    }

    @Override public final void onLoadFinished(Loader<Object> loader, Object data) {
        EventData loadedData = (EventData) data;
        // A null result, an empty list or a first event without sessions counts as failure. The
        // spinner stops and an alert code is queued rather than shown directly.
        if (loadedData == null || loadedData.events.size() == 0 ||
                loadedData.events.get(0).sessions.size() == 0) {
	        setLoading(false);
	        long timeTillEvent = TimeUtils.timeUntil(currentEvent.startDate);
	        // The code is 200 while the event start is still ahead and 300 otherwise.
	        // messageHandler turns it into an alert after this callback has returned.
	        messageHandler.sendEmptyMessage(timeTillEvent > 0 ? 200 : 300);
	        return;
        }
        ArrayList<Event> events = loadedData.events;
		// Only the first event of the response is used.
		this.currentEvent = events.get(0);

	    App.currentEvent = currentEvent;
        // Trace: on the first result eventLoaded is false, so eventSwitched becomes false and the
        // setup below runs. If that restarts the loader for a special event, the next result finds
        // eventLoaded true, sets eventSwitched true and skips the setup, so the fullinfo request
        // is made only once.
        eventSwitched = eventLoaded;
        eventLoaded = true;
	    App.currentEvent = currentEvent = events.get(0);

        if (! eventSwitched) {
            // Reload with full event info
            if (getResources().getBoolean(R.bool.live_results) && currentEvent.isSpecial) {
                Bundle liveReceiverBundle = getIntent().getExtras();
                LoaderManager.getInstance(this).restartLoader(0, liveReceiverBundle, this);
            }
            // The share logo is downloaded when the access-info description is non-empty. The
            // route image is downloaded only on tablets with a non-empty route code.
            Catalog links = currentEvent.accessInfo;
            if (links != null && links.description.length() > 0) {
                new ImageDownloadTask(currentEvent.accessInfo.description,
                        null,
                        new ShareLogoCallback(this)).execute();
            }
            if (getResources().getBoolean(R.bool.is_tablet) &&
                    currentEvent.routeCode.length() > 0) {
                new ImageDownloadTask(currentEvent.routeCode,
                        null,
                        new ResultImageCallback(this)).execute();
            }
        }

        if (participantId > 0) {
            // Open ParticipantActivity if a participant ID was given in the intent
            if (currentEvent.sessions.size() > 0) {
                // The participant ID travels to ParticipantActivity in the Result's sex field,
                // together with any pending message and an event_map flag.
                Result result = new Result();
                result.sex = participantId;
                Intent intent = ClassHelper.createIntent(getApplicationContext(), ParticipantActivity.class);
                intent.putExtra("dk.jaldedex.extra_participant_data", result);
                if (pendingMessage != null) {
                    intent.putExtra("dk.jaldedex.message", pendingMessage);
                    if (pendingMessageTitle != null)
                        intent.putExtra("dk.jaldedex.message_title", pendingMessageTitle);
                }
                // event_map follows has_event_map (positive ageLimit and mediaInfo present), or
                // else live_results (isSpecial). With neither flag the extra is not added.
                if (getResources().getBoolean(R.bool.has_event_map)) {
                    boolean showEventMap = currentEvent.ageLimit > 0 && currentEvent.mediaInfo != null;
                    intent.putExtra("dk.jaldedex.event_map", showEventMap);
                } else if (getResources().getBoolean(R.bool.live_results)) {
                    intent.putExtra("dk.jaldedex.event_map", currentEvent.isSpecial);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                // Clearing the ID and message keeps a later load of the same event, such as the
                // fullinfo run, from opening ParticipantActivity again.
                participantId = 0;
                pendingMessage = pendingMessageTitle = null;
            } else {
                // Unknown participants, try again when event data is loaded
            }
        }

	    // Reaches getItemPosition for each page, which writes the loaded event into the attached
	    // fragments.
	    pagerAdapter.notifyDataSetChanged();
    }

    @Override public final void onLoaderReset(Loader<Object> loader) {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.has_tabs)) {
            if (toolbar != null) getSupportActionBar().setSubtitle(currentEvent.category);
            else if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(currentEvent.category);
        }

        // A single event keeps whatever subtitle is already set. An orientation that is neither
        // landscape nor portrait also leaves it unchanged.
        if (getResources().getBoolean(R.bool.has_tabs)) {
            // With several events the title is hidden in landscape and shown in portrait
            String title;
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (eventData.events.size() <= 1) return;
                title = null;
            } else {
                if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT ||
                        eventData.events.size() <= 1) return;
                title = currentEvent.category;
            }
            getSupportActionBar().setSubtitle(title);
        }
    }

    /**
     * Resolves eventData first, then currentEvent, and leaves App.currentEvent set when it had to
     * choose one. Each of the two lookups ends in a requireNotNull check.
     */
    public final void loadEventData() {
        eventData = App.getEventData();
        currentEvent = App.currentEvent;

        // Parses the stream from AppConfig.openFile when it returns one, else the bundled raw
        // resource. Any exception is swallowed and leaves eventData null for the check below.
        if (eventData == null) {
            // Ensure eventData is loaded
            try {
                InputStream xmlInput;
                InputSource xmlSource;
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                EventXmlHandler xmlHandler = new EventXmlHandler();
                xmlReader.setContentHandler(xmlHandler);
                xmlInput = AppConfig.openFile(this, "event_data.xml");
                if (xmlInput != null) {
                    xmlSource = new InputSource(xmlInput);
                    xmlReader.parse(xmlSource);
                } else {
                    xmlSource = new InputSource(getResources().openRawResource(
                            R.raw.event_data));
                    xmlReader.parse(xmlSource);
                }
                eventData = xmlHandler.eventData;
            } catch (Exception ex) {
                // eventData == null handles this
            }
        }
        StringUtils.requireNotNull(this.eventData, "Invalid event info");

	    if (currentEvent == null) {
		    // Find event based on event ID
		    int currentEventId = eventId > 0 ? eventId : App.getActiveEventId();
		    currentEvent = eventData.findEvent(currentEventId);
		    if (currentEvent == null) {
			    ArrayList<Event> events = this.eventData.events;
			    if (events.size() == 1) {
				    currentEvent = events.get(0);
			    } else {
				    // Else show event closest to current date
				    Event closestEvent = null;
				    // The distance is the absolute difference truncated to whole seconds. Now
				    // 10:00:00.700 and a start at 09:00:00.000 give -3600700 ms, truncated to
				    // -3600000 and made 3600000. A start at 12:00 gives 7199000, so the 09:00
				    // event wins. Ties keep the earlier event because the test is strict, and an
				    // empty list leaves null. The loop variable hides the field.
				    long minDiff = Long.MAX_VALUE;
				    Calendar nowDate = new GregorianCalendar();
				    Calendar evDate = new GregorianCalendar();
				    for (Event currentEvent : events) {
					    evDate.setTime(currentEvent.startDate);
					    long diff = (evDate.getTimeInMillis() - nowDate.getTimeInMillis()) / 1000L * 1000L;
					    if (diff < 0) diff = -diff;
					    if (diff < minDiff) {
						    closestEvent = currentEvent;
						    minDiff = diff;
					    }
				    }
				    currentEvent = closestEvent;

			    }
		    }
		    App.currentEvent = currentEvent;
	    }
        StringUtils.requireNotNull(currentEvent, "Invalid event data");
    }

    /**
     * Starts one countdown that refreshes results when it ends. Any earlier timer is cancelled
     * first, so two never run together.
     */
    public final void scheduleAutoRefresh() {
        cancelAutoRefresh();

        Organizer api = eventData.getConfig();
	    // The length comes from recordedSeconds or liveSeconds, depending on preferRecorded. It is
	    // given to CountDownTimer in milliseconds, plus 500, with ticks every intervalMillis.
	    // Nothing is scheduled for a length of 0 or less, or when no session is active.
	    final int splashDuration = (api.preferRecorded) ? api.recordedSeconds : api.liveSeconds;
        final int reloadInterval = api.intervalMillis;
        if (splashDuration > 0) {
            if (currentEvent.isSessionActive("")) {
                autoRefreshTimer = new CountDownTimer(splashDuration + 500, reloadInterval) {
                    @Override public void onFinish() {
                        // Load new data
                        refreshResults(false);
                    }

                    @Override public void onTick(long millisUntilFinished) {
                        // The same config value is read again on every tick. Because the timer
                        // runs 500 longer than that value, the tick sent right after start is
                        // skipped and later ticks do work. For example, 30000 gives a 30500 timer
                        // whose first tick, near 30500 remaining, is ignored.
                        int reloadDelta = eventData.getConfig().preferRecorded ?
                                eventData.getConfig().recordedSeconds : eventData.getConfig().liveSeconds;
                        if (millisUntilFinished < reloadDelta) {
                            // Works on the visible page only. When there is no page or no result
                            // data, this tick does nothing.
                            ResultsFragment fragment = (ResultsFragment)pagerAdapter.findPageFragment(viewPager);
	                        if (fragment == null) return;
	                        RaceTracker resultData = fragment.resultData;
	                        if (resultData == null) return;

	                        // Start simulated progress-bar
	                        if (resultData.useRecordedStart && resultData.entries.size() > 0) {
		                        Result leadingResult = resultData.entries.get(0);
		                        if (leadingResult.timing.getStatus() == 2) {
			                        Settings settings = leadingResult.timing.settings;
			                        if (settings != null) {
				                        // Get event-relative start-time
				                        int tspan = TimeUtils.relativeTime(leadingResult.timing.offset);
				                        // Example: startTime 12 with ratio 400 gives a level of 12
				                        // * 1000 / 400 = 30. A start time or ratio of 0 or less
				                        // leaves the level as it was.
				                        settings.startTime = -tspan - settings.updatedTime;
				                        long cspan = settings.startTime;
				                        double ispan = settings.ratio;
				                        if (cspan > 0 && ispan > 0) {
					                        settings.level = (int) (cspan * 1000) / (int) ispan;
				                        }

				                        // Dampen progress if pre-cp
				                        RaceDistance leadingCp = resultData.event.findSessionById(leadingResult.email);
				                        if (leadingCp != null) {
					                        // The level is held 5 below the checkpoint's thresholdDistance once
					                        // it reaches that level.
					                        if (settings.level >= leadingCp.thresholdDistance) {
						                        // With a threshold of 30, a computed level of 34 is
						                        // stored as 25.
						                        settings.level = leadingCp.thresholdDistance - 5;
						                        settings.enabled = true;
					                        }
				                        }
			                        }
		                        }
	                        }

                            // Refresh the leaderboard list
                            if (fragment.page == 10 && fragment.resultListAdapter != null) {
                                // Split index 0 means no filter and larger values are 1-based, so
                                // splitIndex 2 filters by the name of split 1 of the selected
                                // distance. The distance index is bounds-checked before the
                                // lookup.
                                String splitFilter = null;
                                if (fragment.splitIndex > 0 && fragment.distanceIndex < fragment.eventData.sessions.size()) {
                                    splitFilter = fragment.eventData.sessions.get(
                                            fragment.distanceIndex).splits.get(
                                            fragment.splitIndex - 1).name;
                                }
	                            // The first entry is passed as leader only when its timing has a
	                            // last lap.
	                            Result leader = resultData.entries.size() > 0 &&
			                            resultData.entries.get(0).timing.getLastLap() != null ?
		                            resultData.entries.get(0) : null;
                                fragment.resultListAdapter.reload(resultData.entries,
			                            fragment.eventData,
			                            splitFilter,
			                            false,
			                            leader);
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Also works with no timer running; the field ends up null either way.
     */
    public final void cancelAutoRefresh() {
        if (autoRefreshTimer != null) autoRefreshTimer.cancel();
        autoRefreshTimer = null;
    }

    /**
     * Event categories in eventData.events order, so a position in this array is also an index
     * into eventData.events.
     */
    public final String[] getEventNames() {
        String[] events = new String[eventData.events.size()];
        for (int i = 0; i < events.length; i++) events[i] = eventData.events.get(i).category;
        return events;
    }

    /**
     * With network and an event id above 0, the visible page reloads itself and manages its own
     * indicator. With network but no such event, or without network, the visible page's refresh
     * indicator is stopped here. Without network an alert is shown and the timer is scheduled as
     * well.
     */
    public final void refreshResults(boolean reloadInterval) {
        ResultsFragment page = (ResultsFragment)pagerAdapter.findPageFragment(viewPager);

        if (isNetworkAvailable()) {
            if (currentEvent == null || currentEvent.eventId <= 0) {
                // When no page exists yet there is no indicator to stop.
                if (page == null) return;
            }
            else {
                if (page != null) page.reloadResults(false, reloadInterval);
                return;
            }
        } else {
            showAlert(R.string.app_no_network_title,
                    R.string.app_no_network_text,
                    "app_no_network_alert");
            scheduleAutoRefresh();
            if (page == null) return;
        }

        if (page.refreshLayout != null) page.refreshLayout.setRefreshing(false);
    }

	/**
	 * Pager adapter creating a {@link ResultsFragment} for each result group tab.
	 */
    public final class ResultPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept for the tag lookups in findPageFragment.
         */
        public final FragmentManager fragmentManager;

        public ResultPagerAdapter(FragmentManager fm) {
            // Behavior 0 is FragmentPagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT mode.
            super(fm, 0);
            this.fragmentManager = fm;
        }

        // Looks up the current page fragment by the tag the pager adapter gives it
        @SuppressWarnings("SameParameterValue")
        public final Fragment findPageFragment(ViewPager pager) {
            // Matches the tag FragmentPagerAdapter gives a page under the default item id, which
            // equals its position. The result is null when that page has not been created yet.
            String viewPagerTag = "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem();
            return fragmentManager.findFragmentByTag(viewPagerTag);
        }

        @Override
        @SuppressWarnings("Range")
        public final Fragment getItem(int position) {
            // Page code handed to the ResultsFragment
            int itab = 0;
            if (getResources().getBoolean(R.bool.category_tabs)) {
                switch (position) {
                    case 0:  itab = 11; break;
                    case 1:  itab = 12; break;
                    case 2:  itab = 13; break;
                }
            } else {
                switch (position) {
                    case 0: itab = 10; break;
                    case 1: itab = 13; break;
                    case 2: itab = 14; break;
                }
            }

            // Compute event index from eventId and eventData.events
            int eventIndex = 0;
            // Index of the current event in eventData.events, or 0 when its id is not found.
            int searchId = currentEvent.eventId;
            for (int i = 0; i < eventData.events.size(); i++) {
                if (eventData.events.get(i).eventId == searchId) {
                    eventIndex = i;
                    break;
                }
            }

            Fragment fragment = new ResultsFragment();
            Bundle args = new Bundle();
            args.putInt("dk.jaldedex.page", itab);
            args.putInt("dk.jaldedex.event_index", eventIndex);
            fragment.setArguments(args);

            Log.d("DEBUG", String.format("Created ResultFragment: %d", itab));
            return fragment;
        }

        /**
         * Category tabs always give three pages. Otherwise the third ("DM") page exists only when
         * the first session has national categories.
         */
        @Override public final int getCount() {
            return getResources().getBoolean(R.bool.category_tabs) ? 3 :
                    (currentEvent.sessions.size() > 0 && currentEvent.sessions.get(0).nationalCategories.size() > 0) ? 3 : 2;
        }

        /**
         * Titles follow the same positions as getItem; any other position gets an empty title.
         */
        @Override public final CharSequence getPageTitle(int position) {
            if (getResources().getBoolean(R.bool.category_tabs)) {
                switch (position) {
                    case 0: return getString(R.string.leaderboard);
                    case 1: return getString(R.string.categories);
                    case 2: return getString(R.string.favorites);
                }
            } else {
                switch (position) {
                    case 0: return getString(R.string.totals);
                    case 1: return getString(R.string.favorites);
                    case 2: return "DM";
                }
            }
            return "";
        }

        /**
         * Runs for each page on notifyDataSetChanged and always answers POSITION_UNCHANGED, so
         * pages are never recreated; each attached fragment is updated in place instead. The cast
         * requires every page to be a ResultsFragment.
         */
        @Override public final int getItemPosition(Object object) {
            final ResultsFragment fragment = (ResultsFragment)object;
            final Event currentEvent = ResultActivity.this.currentEvent;

            // A first load or a newly selected event resets the page fully. A later load of the
            // same event only swaps in the new event object.
            if (! eventSwitched) {
                int eventIndex = 0;
                int searchId = currentEvent.eventId;
                for (int i = 0; i < eventData.events.size(); i++) {
                    if (eventData.events.get(i).eventId == searchId) {
                        eventIndex = i;
                        break;
                    }
                }

                // Fragments that are not attached are left untouched in both branches.
                if (! fragment.isAdded()) return POSITION_UNCHANGED;

                fragment.eventData = currentEvent;
                fragment.eventIndex = eventIndex;

                int currentPage = fragment.page;
                if (fragment.eventSpinner != null) {
                    ResultsFragment.EventAdapter eventAdapter =
                            fragment.new EventAdapter(fragment.activity, fragment.activity.getEventNames());
                    eventAdapter.setDropDownViewResource(R.layout.dropdown_list_dark);
                    fragment.eventSpinner.setAdapter(eventAdapter);
                    fragment.eventSpinner.setSelection(fragment.eventIndex);
                }
                // Only pages 10 and 14 have their distance, category and split selectors reset to
                // index 0.
                if (currentPage == 10 || currentPage == 14) {
                    fragment.distanceIndex = 0;
                    if (fragment.distanceSpinner != null) {
                        ArrayAdapter<String> distAdapter = new ArrayAdapter<>(fragment.activity,
                                R.layout.toolbar_spinner_item_dark, fragment.eventData.getSessionNameList());
                        distAdapter.setDropDownViewResource(R.layout.dropdown_list_dark);
                        fragment.distanceSpinner.setAdapter(distAdapter);
                    }
                    if (fragment.categorySpinner != null) {
                        ArrayList<String> sessionOptionList;
                        fragment.categoryIndex = 0;
                        // Page 10 lists session choices and page 14 session add-ons, both for
                        // distance 0.
                        if (fragment.page == 10) {
                            sessionOptionList = fragment.eventData.getSessionChoices(fragment.distanceIndex);
                        } else {
                            sessionOptionList = fragment.eventData.getSessionAddOns(fragment.distanceIndex);
                        }
                        ResultsFragment.CategoryAdapter sessionOptionAdapter =
                                fragment.new CategoryAdapter(fragment.activity, sessionOptionList);
                        sessionOptionAdapter.setDropDownViewResource(R.layout.dropdown_list_dark);
                        fragment.categorySpinner.setAdapter(sessionOptionAdapter);
                    }
                    if (fragment.splitSpinner != null) {
                        fragment.splitIndex = 0;
                        ResultsFragment.SplitAdapter splitAdapter =
                                fragment.new SplitAdapter(fragment.activity, fragment.eventData.getSessionTags(
                                fragment.distanceIndex));
                        splitAdapter.setDropDownViewResource(R.layout.dropdown_list_dark);
                        fragment.splitSpinner.setAdapter(splitAdapter);
                    }
                }
                // Runs after the selectors are reset, so the reload reads the new indices.
                fragment.reloadResults(true, true);
            } else {
                if (! fragment.isAdded()) return POSITION_UNCHANGED;

                fragment.eventData = currentEvent;
            }

            // A page without an action button falls through to the live results check
            if (fragment.getResources().getBoolean(R.bool.has_event_map) &&
                    fragment.actionButton != null) {
                // An ageLimit of 0 or less disables the button with the no-events text. Above 1,
                // when timeUntil of the first session's start is negative, it shows the upcoming
                // text. In every other case, including an ageLimit of exactly 1, it ends with the
                // results text.
                if (fragment.eventData.ageLimit <= 0) {
                    fragment.actionButton.setEnabled(false);
                    fragment.actionButton.setText(R.string.button_no_events);
                    return POSITION_UNCHANGED;
                } else {
                    fragment.actionButton.setEnabled(true);
                }

                if (fragment.eventData.ageLimit > 1 &&
                        TimeUtils.timeUntil(fragment.eventData.sessions.get(0).startTime) < 0) {
                    fragment.actionButton.setText(R.string.button_upcoming_event);
                    return POSITION_UNCHANGED;
                }
            } else if (fragment.getResources().getBoolean(R.bool.live_results)) {
                // In live-results mode special events show the detail panel. Only page 13's button
                // is changed: it is enabled exactly when the event is cancelled, and relabelled
                // with the results text.
                if (fragment.eventData.isSpecial && fragment.detailPanel != null)
                    fragment.detailPanel.setVisibility(View.VISIBLE);
                if (fragment.page != 13) return POSITION_UNCHANGED;
                if (fragment.actionButton == null) return POSITION_UNCHANGED;
                fragment.actionButton.setEnabled(fragment.eventData.isCancelled);
            } else {
                return POSITION_UNCHANGED;
            }
            fragment.actionButton.setText(R.string.button_results);
            return POSITION_UNCHANGED;
        }
    }

    /**
     * The fragments' loaders run on their own LoaderManagers, so the activity keeps the last state
     * given to setLoading.
     */
    public boolean loading = false;

    /**
     * Reports the last value passed to setLoading.
     */
    public final boolean isLoading() {
        return loading;
    }

    /**
     * Switches the refresh item between a progress spinner and its normal look. Turning loading
     * off also asks for the progress dialog from onCreateLoader to be dismissed after 250 ms.
     */
    public final void setLoading(boolean loading) {
        this.loading = loading;
        if (progressMenuItem != null) {
            if (loading) {
                progressMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                progressMenuItem.setActionView(null);
            }
        }
        if (! loading) dismissProgressDelayed(250);
    }

	/**
	 * `Handler` for asynchronous alerts without `FragmentManager`
	 */
	public final Handler messageHandler = new Handler(new Handler.Callback() {
		// The codes come from onLoadFinished: 200 when the event has not started, 300 otherwise. Other codes
		// return false and are left to the default handling.
		@Override public boolean handleMessage(Message msg) {
			// Show alert for the message code
			int messageId, titleId;
			String alertTag;
			// The handler is created along with the activity on the main thread, so the alert runs
			// there after the loader callback that queued the code has returned. Returning true
			// marks the message as handled.
			switch (msg.what) {
				case 200:
					messageId = R.string.results_no_participants_text;
					titleId = R.string.results_no_participants_title;
					alertTag = "results_no_participants_alert";
					break;
				case 300:
					messageId = R.string.events_config_error_text;
					titleId = R.string.events_config_error_title;
					alertTag = "events_config_error";
					break;
				default:
					return false;
			}

			showAlert(titleId, messageId, alertTag);
			return true;
		}
	});

}
