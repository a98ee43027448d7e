/*
 * Shows one participant's result sheet for an event, with favorite, push, photo, video, profile,
 * diploma, share and live-map actions. onCreate takes the participant and event from the intent or
 * App.currentEvent, reads the share templates and cached id lists, then starts loader 0. Its
 * onLoadFinished swaps in the fetched participant, enables buttons and starts the countdown timer.
 * Favorites and push channels are comma-separated lists of participant ageClass values, held in
 * fields, saved to per-event cache files and mirrored onto participant.disqualified and
 * participant.dnf. Two AsyncTasks send the push request and fetch the external video link, and
 * each updates this activity in onPostExecute.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.jaldedex.common.adapters.ParticipantListAdapter;
import dk.jaldedex.common.data.App;

import dialogs.ShareOption;

import formats.Units;

import helpers.MenuHelper;

import app.screens.ActivityCountDownTimer;
import app.screens.BaseActivity;
import app.screens.NotificationCancelListener;
import app.screens.NotificationPermissionListener;
import app.screens.ResultsMapActivity;
import app.screens.StoragePermissionListener;
import app.screens.ThemedActivity;

import app.feed.Organizer;
import app.feed.AppConfig;
import app.feed.Catalog;
import app.feed.ContentParser;
import app.feed.EntryList;
import app.feed.Event;
import app.feed.EventXmlHandler;
import app.feed.Item;
import app.feed.MapAnnotation;
import app.feed.Post;
import app.feed.PostList;
import app.feed.RaceTracker;
import app.feed.Result;
import app.feed.TrainingLoader;
import app.feed.Section;
import app.feed.SocialFeedLoader;
import app.feed.Stage;

import helpers.ClassHelper;

import util.StringUtils;

import app.util.Analytics;
import util.RemoteConfig;
import util.HttpClient;
import util.TimeUtils;
import util.ToolbarHighlighter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements the loader callbacks for the results load (id 0); the video load (id 999) uses
 * videoLoaderCallbacks instead.
 */
public class ParticipantActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<RaceTracker> {
    public static final int DEFAULT_ID = 0;

    /**
     * Replaced by the first fetched entry in onLoadFinished; its ageClass is the id stored in the
     * favorite and channel lists.
     */
    public Result participant;
    public Event event;
    /**
     * Last tracker from the results loader, passed to the map screen; null until a load has
     * finished.
     */
    public RaceTracker results;

    /**
     * Hidden in landscape and shown in portrait by onConfigurationChanged; may be null when the
     * layout lacks it.
     */
    public View optionsContainer;

    /**
     * These stay null until onCreateOptionsMenu runs, so setFavorite and onLoadFinished check them
     * before use.
     */
    public MenuItem favoriteMenuItem;
    public MenuItem liveMenuItem;
    public MenuItem photosMenuItem;
    public MenuItem shareMenuItem;

    /**
     * Found by name and possibly null; each is hidden when its enable_button_* flag is off, and is
     * enabled only by onLoadFinished or, for video, VideoConfigLoadTask.
     */
    public Button photoButton;
    public Button videoButton;
    public Button profileButton;
    public Button diplomaButton;
    public Button challengeButton;

    /**
     * Share templates parsed in onCreate from session 0 of the stages with order 101 and 102; they
     * stay null when parsing fails or no such stage exists.
     */
    public Section photoSet = null;
    public Section challengeSet = null;

    /**
     * Empty until onLoadFinished or VideoConfigLoadTask supplies a link; onVideoButtonClick does
     * nothing while it is blank.
     */
    public String videoUrl = "";
    /**
     * Comma-separated participant ageClass values, e.g. "12,57"; read from the event's favorites
     * cache file and rewritten by setFavorite.
     */
    public String favoriteIds = "";
    /**
     * Same format as favoriteIds, cached per event in channels<eventId>.txt and rewritten by
     * setChannelSelected.
     */
    public String subscribedChannelIds = "";

    /**
     * At most one timer runs at a time: startCountdownTimer cancels the previous one and onStop
     * cancels it too.
     */
    public CountDownTimer countdownTimer = null;

    /**
     * One-shot request from the intent to favorite the participant when the first load finishes;
     * cleared after use.
     */
    public boolean addFavoriteOnLoad = false;
    /**
     * Controls the live menu item; computed from the event when enable_filter_to_map is on, then
     * overridable by an intent extra.
     */
    public boolean showEventMap = false;
    /**
     * False until a load returns a tracker, so the progress message appears only until results
     * have arrived once.
     */
    public boolean dataLoaded = false;
    /**
     * Keeps the video stream loader from being started more than once, even across reloads.
     */
    public boolean videoRequested = false;

    public ParticipantListAdapter listAdapter;
    public StickyListHeadersListView stickyListView;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Both launchers are registered here, before the activity is created, because AndroidX
     * requires registerForActivityResult to be called before the activity reaches STARTED.
     */
    public ParticipantActivity() {
        super();
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        // The diploma address carries the event id and participant.sex as pid;
                        // onDiplomaButtonClick and onRequestPermissionsResult build the same
                        // request.
                        String urlString = String.format("http://timing.example/desktop/front/certificate.php?eventid=%d&pid=%s", event.eventId, String.valueOf(participant.sex));
                        Log.d("DEBUG", "Loading diploma @ " + urlString);

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

                        Analytics.logEvent("results_details_diploma", "results_details_diploma", getString(R.string.analytics_open_diploma_title));
                        BaseActivity.logBrowserEvent("results_details_diploma", getString(R.string.analytics_open_diploma_title));
                    }
                });
        // Asked for by NotificationPermissionListener on API 33+: once granted, the subscription
        // goes ahead.
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        togglePushSubscription();
                    }
                });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved view or fragment state is restored; everything is rebuilt
        // from the intent.
        super.onCreate(null);

        setupLayout(R.layout.participant_activity_layout);

        setTitleIfEmpty(R.string.app_result_sheet_title);

        // Any exception thrown in this block lands in the catch below, which finishes the activity
        // before any view is set up.
        try {
            Intent extras = this.getIntent();

            this.participant = extras.getParcelableExtra("dk.jaldedex.extra_participant_data");

            int eventId = extras.getIntExtra("dk.jaldedex.event_id", 0);
            // A positive event id makes the event be re-read from the event XML and stored as
            // App.currentEvent; otherwise the shared App.currentEvent is used as is.
            if (eventId > 0) {
                this.event = loadEventData(eventId);
                App.currentEvent = this.event;

                if (getResources().getBoolean(R.bool.enable_filter_to_map)) {
                    // The map is offered only for events with ageLimit above 0 and map info
                    // present; the intent extra read below can still change this.
                    showEventMap = this.event.ageLimit > 0 && this.event.mediaInfo != null;
                }
            }
            else {
                this.event = App.currentEvent;
            }

            StringUtils.requireNotNull(this.participant, "Missing participant data");
            StringUtils.requireNotNull(this.event, "Missing event data");

            // From here on event.mediaInfo is never null for this activity.
            if (this.event.mediaInfo == null) {
                this.event.mediaInfo = new MapAnnotation();
            }

            Bitmap eventLogo = extras.getParcelableExtra("dk.jaldedex.event_logo");

            // The extra's default is the value computed above, so showEventMap only changes when
            // the intent actually carries the extra.
            showEventMap = extras.getBooleanExtra("dk.jaldedex.event_map", showEventMap);

            addFavoriteOnLoad = extras.getBooleanExtra("dk.jaldedex.extra_add_favorite", addFavoriteOnLoad);

            InputStream inputStream = getResources().openRawResource(R.raw.share_data);
            if (inputStream != null) {
                try {
                    SAXParserFactory saxPF = SAXParserFactory.newInstance();
                    SAXParser saxP = saxPF.newSAXParser();
                    XMLReader xmlR = saxP.getXMLReader();

                    xmlR.setContentHandler(new ContentParser());

                    // A share_data.xml from AppConfig's files takes priority; the bundled raw
                    // resource is the fallback.
                    InputStream is = AppConfig.openFile(this, "share_data.xml");
                    if (is != null) {
                        xmlR.parse(new InputSource(is));
                    }
                    else {
                        xmlR.parse(new InputSource(getResources().openRawResource(R.raw.share_data)));
                    }

                    // ContentParser keeps its result in the static ContentParser.content. Session
                    // 0 of stage order 101 becomes photoSet and of order 102 challengeSet; if an
                    // order repeats, the last stage wins.
                    for (Stage stage : ContentParser.content.findEntry(getString(R.string.api_endpoint_content)).stages) {
                        if (stage.order == 101)
                            photoSet = stage.getSession(0);

                        if (stage.order == 102)
                            challengeSet = stage.getSession(0);
                    }
                } catch (Exception e) {
                    // A parse failure leaves photoSet and challengeSet null while the rest of
                    // onCreate still runs.
                    System.out.println(e);
                }
            }

            // Starts the results load with id 0 and this activity as callbacks; initLoader reuses
            // a loader already kept for id 0.
            LoaderManager.getInstance(this).initLoader(0, getIntent().getExtras(), this);

            // Both lists must be read here, before isFavorite and isChannelSelected run after the
            // try block.
            favoriteIds = HttpClient.readCache(this, this.event.getFavoritesFileName());
            subscribedChannelIds = HttpClient.readCache(this, String.format("channels%d.txt", this.event.eventId));

            Bundle pushIntentExtras = getIntent().getExtras();
            // When the intent carries a message it is shown in an alert, titled by message_title
            // or app_title_alert if that is empty.
            if (pushIntentExtras != null) {
                String msg = pushIntentExtras.getString("dk.jaldedex.message");
                String msgTitle = pushIntentExtras.getString("dk.jaldedex.message_title");
                if (msg != null)
                    showAlertMessage(StringUtils.defaultIfEmpty(msgTitle, getString(R.string.app_title_alert)), msg, null);
            }
        }
        catch (Exception e){
            // The event is replaced with a blank one and the activity finished; returning skips
            // the view setup below, which dereferences participant.
            this.event = new Event(new Organizer());
            finish();
            return;
        }

        // Copies the favorite and push-subscription states onto the participant before the adapter
        // is built with it.
        participant.disqualified = isFavorite();
        participant.dnf = isChannelSelected();

        // Views looked up by name may be null; the uses below and in later callbacks check for
        // null first.
        optionsContainer = findViewByName("options_container");

        profileButton = (Button) findViewByName("profile_button");
        photoButton = (Button) findViewByName("photo_button");
        videoButton = (Button) findViewByName("video_button");
        diplomaButton = (Button) findViewByName("diploma_button");
        challengeButton = (Button) findViewByName("challenge_button");

        // Each button is only hidden here when its resource flag is off; enabling happens when
        // data arrives.
        if (!getResources().getBoolean(R.bool.enable_button_photo) && photoButton != null)
            photoButton.setVisibility(View.GONE);

        if (!getResources().getBoolean(R.bool.enable_button_video) && videoButton != null)
            videoButton.setVisibility(View.GONE);

        if (!getResources().getBoolean(R.bool.enable_button_diploma) && diplomaButton != null)
            diplomaButton.setVisibility(View.GONE);

        if (!getResources().getBoolean(R.bool.enable_button_challenge) && challengeButton != null)
            challengeButton.setVisibility(View.GONE);

        if (!getResources().getBoolean(R.bool.enable_button_profile) && profileButton != null)
            profileButton.setVisibility(View.GONE);

        stickyListView = findViewById(R.id.result_list_view);
        // The empty view shows while the adapter has no rows.
        stickyListView.setEmptyView(findViewById(R.id.list_empty));

        // The adapter is created through ClassHelper.newInstance with the activity, participant
        // and event as arguments.
        listAdapter = (ParticipantListAdapter) ClassHelper.newInstance(ParticipantListAdapter.class, new Object[]{this, participant, event});
        stickyListView.setAdapter(listAdapter);

        stickyListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        refreshLayout = findViewById(R.id.swipe_refresh);
        if (refreshLayout != null)
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe goes through reloadData, which also stops the spinner itself when
                    // offline.
                    reloadData();
                }
            });

        String videoConfigUrl = null;
        // An event note starting with http is a template for a per-participant video config
        // address: event 42 and bib text 117 turn e=[eventid]&b=[bib] into e=42&b=117.
        if (!StringUtils.isBlank(event.note) && event.note.startsWith("http")) {
            videoConfigUrl = event.note.replace("[eventid]", String.valueOf(event.eventId)).replace("[bib]", String.valueOf(participant.getBibText()));
        }

        if (!StringUtils.isBlank(videoConfigUrl)) {
            // The fetched body becomes videoUrl in VideoConfigLoadTask.onPostExecute, and only if
            // it starts with http.
            new VideoConfigLoadTask().execute(videoConfigUrl);
        }
    }

    /**
     * Runs after onCreate and applies the current live, favorite, photo and share state to the
     * menu items it stores.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.participant_menu, menu);

        MenuHelper.setupMenu(this, menu);

        liveMenuItem = menu.findItem(R.id.menu_live);
        if (liveMenuItem != null) {
            // With filter_map_open_on_startlist the live item needs gallery items as well as
            // showEventMap, and is only enabled for an active participant.
            if (getResources().getBoolean(R.bool.filter_map_open_on_startlist)) {
                liveMenuItem.setVisible(showEventMap && event.hasGalleryItems());
                liveMenuItem.setEnabled(showEventMap && event.hasGalleryItems() && participant.active);
            }
            else {
                liveMenuItem.setVisible(showEventMap);
                // The title switches to re-live when ageLimit is above 1 and TimeUtils.timeUntil
                // of the first session's startTime is negative; this needs at least one session.
                if (showEventMap)
                    liveMenuItem.setTitle(event.ageLimit > 1 && TimeUtils.timeUntil(event.sessions.get(0).startTime) < 0 ? R.string.app_re_live : R.string.app_live);
            }

            toolbar.post(new ToolbarHighlighter(this, toolbar));
        }

        setChannelSelected(isChannelSelected());

        favoriteMenuItem = menu.findItem(R.id.menu_favorite);
        if (favoriteMenuItem != null) {
            favoriteMenuItem.setVisible(participant.active);
        }

        // isFavorite() already matches the stored state, so setFavorite leaves the list alone and
        // only refreshes the icon and title.
        setFavorite(isFavorite());

        photosMenuItem = menu.findItem(R.id.menu_photos);
        if (photosMenuItem != null) {
            photosMenuItem.setVisible(false);
            if (participant != null) {
                photosMenuItem.setVisible(participant.hasTimingData());
            }
        }

        shareMenuItem = menu.findItem(R.id.menu_share);
        if (shareMenuItem != null) {
            // Sharing needs an active participant and some share text: either photoSet or an
            // accessInfo whose name is not empty.
            boolean enableShareMenu = participant.active;
            if (enableShareMenu) {
                boolean hasShareSet = this.photoSet != null;
                Catalog cat = this.event.accessInfo;
                if (!hasShareSet && (null == cat || cat.name.length() <= 0))
                    enableShareMenu = false;
            }

            shareMenuItem.setVisible(enableShareMenu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Landscape gives the list the whole screen by hiding the action bar and the options
     * container; portrait shows both again.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d("DEBUG", String.format("onConfigurationChanged: %d", newConfig.orientation));
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
            if (optionsContainer != null)
                optionsContainer.setVisibility(View.GONE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getSupportActionBar().show();
            if (optionsContainer != null)
                optionsContainer.setVisibility(View.VISIBLE);
        }

        // The adapter is reloaded with the participant and the new orientation value.
        if (listAdapter != null)
            listAdapter.reload(participant, newConfig.orientation);
    }

    /**
     * Handles the toolbar items; apart from home and a live item with no map screen, each branch
     * falls through to the superclass call at the end.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        if (item.getItemId() == R.id.menu_favorite) {
            String action = isFavorite() ? "results_details_favorite_remove" : "results_details_favorite_add";
            String title = isFavorite() ? "Remove Favorite" : "Add Favorite";

            Analytics.logEvent("results_details_favorite", action, title);

            setFavorite(!isFavorite());
        }
        else if (item.getItemId() == R.id.menu_refresh) {
            reloadData();
        }
        else if (item.getItemId() == R.id.menu_photos) {
            // The gallery holds the main photo first, when photoUrl is non-empty, then each url in
            // tags, and opens at position 0.
            PostList postSet = new PostList(4);

            if (this.participant.photoUrl.length() > 0) {
                Post item1 = new Post(4);
                item1.setImageUrl(this.participant.photoUrl);
                postSet.addItem(item1);
            }

            for (String url : this.participant.tags) {
                Post item1 = new Post(4);
                item1.setImageUrl(url);
                postSet.addItem(item1);
            }

            Context context = getApplicationContext();
            Intent galleryIntent = new Intent(context, PhotoSetBrowserActivity.class);
            galleryIntent.putExtra("dk.jaldedex.photoset_data", postSet);
            galleryIntent.putExtra("dk.jaldedex.photoset_pos", 0);
            galleryIntent.putExtra("dk.jaldedex.navigation.drawer", false);

            if (photoSet != null) {
                // Row 1 of photoSet is used when timing status is 3 and row 0 otherwise; its
                // details become the gallery message after formatTemplate.
                Item photoItem = photoSet.getRow(this.participant.timing.getStatus() == 3 ? 1 : 0);
                // Empty details leave the gallery without a message.
                if (photoItem.details.length() > 0) {
                    String template = photoItem.details;
                    template =  this.participant.formatTemplate(template);

                    galleryIntent.putExtra("dk.jaldedex.photoset_message", template);
                }
            }
            else {
                // Without photoSet, the event's accessInfo name is the template instead; an empty
                // name leaves the message out.
                Catalog cat = this.event.accessInfo;
                if (cat != null && cat.name.length() > 0) {
                    String template = this.event.accessInfo.name;
                    template = this.participant.formatTemplate(template);

                    galleryIntent.putExtra("dk.jaldedex.photoset_message", template);
                }
            }

            startActivity(galleryIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);
        }
        else if (item.getItemId() == R.id.menu_live) {
            if (checkPlayServices(true)) {
                Context context = getApplicationContext();
                // enable_filter_to_map picks LiveTrackerActivity, else
                // filter_map_open_on_startlist picks ResultsMapActivity; with neither set, nothing
                // opens.
                Class<?> mapClass = getResources().getBoolean(R.bool.enable_filter_to_map) ? LiveTrackerActivity.class : getResources().getBoolean(R.bool.filter_map_open_on_startlist) ? ResultsMapActivity.class : null;
                if (mapClass == null)
                    return super.onOptionsItemSelected(item);

                Intent mapIntent = ClassHelper.createIntent(context, mapClass);
                mapIntent.putExtra("dk.jaldedex.extra_participant_data", this.participant);
                // results is still null if no load has finished yet.
                mapIntent.putExtra("dk.jaldedex.extra_results_data", this.results);
                mapIntent.putExtra("dk.jaldedex.navigation.drawer", false);
                startActivity(mapIntent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);
            }
        }
        else if (item.getItemId() == R.id.menu_share) {
            // With a share panel in the layout, the chooser is opened with a capture of that
            // panel. Without one, only stickyListView.invalidateViews() is called.
            View v = findViewById(R.id.root_share_panel);
            if (v != null) {
                startActivity(Intent.createChooser(createDefaultShareIntent(), getResources().getText(R.string.app_share)));
            }
            else {
                stickyListView.invalidateViews();
            }
        }
        else if (item.getItemId() == R.id.menu_image) {
            // Opens the image share screen for this participant; unlike row 0 of the share dialog,
            // no analytics event is logged.
            Intent shareIntent = ClassHelper.createIntent(this, ImageShareActivity.class);
            shareIntent.putExtra("dk.jaldedex.extra_participant_data", this.participant);
            shareIntent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(shareIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unsubscribing goes straight to the request; subscribing first shows an intro dialog whose
     * confirm and cancel handlers take over.
     */
    public void onNotificationButtonClick(View view) {
        if (isChannelSelected()) {
            togglePushSubscription();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_YTheme_AlertDialog);

            builder.setMessage(getString(R.string.app_push_subscribe_intro_text))
                    .setTitle(getString(R.string.app_push_subscribe_intro_title))
                    .setPositiveButton(getString(R.string.button_confim_title), new NotificationPermissionListener(this))
                    .setNegativeButton(getString(R.string.button_cancel_title), new NotificationCancelListener(this));

            builder.show();
        }
    }

    /**
     * isFavorite() is read before toggling so the analytics action names the change about to
     * happen.
     */
    public void onFavoriteButtonClick(View view) {
        String action = isFavorite() ? "results_details_favorite_remove" : "results_details_favorite_add";
        String title = isFavorite() ? "Remove Favorite" : "Add Favorite";

        Analytics.logEvent("results_details_favorite", action, title);

        setFavorite(!isFavorite());
    }

    /**
     * Uses row 0 of challengeSet; without one, createShareIntent falls back to the event's
     * accessInfo name for the text.
     */
    public void onChallengeButtonClick(View view) {
        Item shareItem = this.challengeSet != null ? this.challengeSet.getRow(0) : null;

        startActivity(Intent.createChooser(createShareIntent(shareItem), getResources().getText(R.string.app_share)));
    }

    /**
     * Builds the same gallery as the photos menu item, then logs the open.
     */
    public void onPhotoButtonClick(View view) {
        PostList postSet = new PostList(4);

        if (this.participant.photoUrl.length() > 0) {
            Post item = new Post(4);
            item.setImageUrl(this.participant.photoUrl);
            postSet.addItem(item);
        }

        for (String url : this.participant.tags) {
            Post item = new Post(4);
            item.setImageUrl(url);
            postSet.addItem(item);
        }

        Context context = getApplicationContext();
        Intent galleryIntent = new Intent(context, PhotoSetBrowserActivity.class);
        galleryIntent.putExtra("dk.jaldedex.photoset_data", postSet);
        galleryIntent.putExtra("dk.jaldedex.photoset_pos", 0);
        galleryIntent.putExtra("dk.jaldedex.navigation.drawer", false);

        if (photoSet != null) {
            Item photoItem = photoSet.getRow(this.participant.timing.getStatus() == 3 ? 1 : 0);
            if (photoItem.details.length() > 0) {
                String template = photoItem.details;
                template =  this.participant.formatTemplate(template);

                galleryIntent.putExtra("dk.jaldedex.photoset_message", template);
            }
        }
        else {
            Catalog cat = this.event.accessInfo;
            if (cat != null && cat.name.length() > 0) {
                String template = this.event.accessInfo.name;
                template = this.participant.formatTemplate(template);

                galleryIntent.putExtra("dk.jaldedex.photoset_message", template);
            }
        }

        startActivity(galleryIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

        Analytics.logEvent("results_details_photo", "results_details_photo", getString(R.string.analytics_open_photo_title));
    }

    public void onVideoButtonClick(View view) {
        if (StringUtils.isBlank(this.videoUrl)) return;

        // The remote value picks the player, ignoring case: browser opens an external viewer,
        // webview and video open in-app screens, and any other value does nothing.
        String mediaConfig = RemoteConfig.getString("BL_DEFAULT_MEDIA_PLAYBACK");
        if (mediaConfig.equalsIgnoreCase("browser")) {
            // Hands videoUrl to whichever app handles ACTION_VIEW for it.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

            Analytics.logEvent("results_details_video", "results_details_video_url", getString(R.string.analytics_open_video_title));
            BaseActivity.logBrowserEvent("results_details_video_url", getString(R.string.analytics_open_video_title));
        }
        else if (mediaConfig.equalsIgnoreCase("webview")) {
            Intent mediaIntent = new Intent(this, VideoWebViewActivity.class);
            mediaIntent.putExtra("dk.jaldedex.title", "Video");
            mediaIntent.putExtra("dk.jaldedex.url_string", this.videoUrl);
            mediaIntent.putExtra("dk.jaldedex.page_id", "results_details_video_url");
            mediaIntent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(mediaIntent);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

            Analytics.logEvent("results_details_video", "results_details_video_url", getString(R.string.analytics_open_video_title));
        }
        else if (mediaConfig.equalsIgnoreCase("video")) {
            Intent mediaIntent = new Intent(this, VideoPlayerActivity.class);
            mediaIntent.putExtra("dk.jaldedex.video_title", "Video");
            mediaIntent.putExtra("dk.jaldedex.video_path", this.videoUrl);
            mediaIntent.putExtra("dk.jaldedex.video_id", "results_details_video_url");
            startActivity(mediaIntent);
        }
    }

    /**
     * participant.label is opened as a URI when it is not blank; otherwise the tap is ignored.
     */
    public void onProfileButtonClick(View view) {
        if (!StringUtils.isBlank(this.participant.label)) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.participant.label));
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

            Analytics.logEvent("results_details_profile", "results_details_profile_url", getString(R.string.analytics_open_profile_title));
            BaseActivity.logBrowserEvent("results_details_profile_url", getString(R.string.analytics_open_profile_title));
        }
    }

    /**
     * With enable_multi_option_share a two-row dialog offers image or default share; otherwise the
     * default chooser opens directly, but only when a share panel exists.
     */
    public void onShareButtonClick(View view) {
        if (getResources().getBoolean(R.bool.enable_multi_option_share)) {
            View v = findViewById(R.id.root_share_panel);
            if (v == null)
                stickyListView.invalidateViews();

            final ShareOption[] options = new ShareOption[]{
                    new ShareOption(getString(R.string.app_share_image), android.R.drawable.ic_menu_camera),
                    new ShareOption(getString(R.string.app_share_default), android.R.drawable.ic_menu_share)
            };

            // The same array supplies the row labels and the icons, so their positions line up.
            ShareOptionAdapter adapter = new ShareOptionAdapter(this, options, options);
            new AlertDialog.Builder(this).setTitle(R.string.app_share).setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Row 0 opens the image share screen; row 1 opens the default chooser.
                    if (which == 0) {
                        Context context = ParticipantActivity.this;
                        Intent shareIntent = ClassHelper.createIntent(context, ImageShareActivity.class);
                        shareIntent.putExtra("dk.jaldedex.extra_participant_data", ParticipantActivity.this.participant);
                        shareIntent.putExtra("dk.jaldedex.navigation.drawer", false);
                        startActivity(shareIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

                        Analytics.logEvent("results_details_share", "results_details_share_image", getString(R.string.app_share_image));
                    }
                    else {
                        Analytics.logEvent("results_details_share", "results_details_share_default", getString(R.string.app_share_default));

                        // createDefaultShareIntent writes share_image.png first, so the Uri
                        // fetched below refers to the file just saved.
                        Intent shareIntent = Intent.createChooser(createDefaultShareIntent(), getResources().getText(R.string.app_share));

                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        Uri uri = HttpClient.getFileUri("share_image.png");
                        if (uri != null) {
                            // Each package that queryIntentActivities returns for the chooser
                            // intent gets read and write access to the image Uri.
                            for (ResolveInfo resolveInfo : resolveInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }

                        startActivity(shareIntent);
                    }
                }
            }).show();
        }
        else {
            // Without a share panel only stickyListView.invalidateViews() is called and no chooser is shown.
            View v = findViewById(R.id.root_share_panel);
            if (v == null) {
                stickyListView.invalidateViews();
                return;
            }

            // Same steps as row 1 of the dialog, without the analytics event.
            Intent shareIntent = Intent.createChooser(createDefaultShareIntent(), getResources().getText(R.string.app_share));

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            Uri uri = HttpClient.getFileUri("share_image.png");
            if (uri != null) {
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            startActivity(shareIntent);
        }
    }

    /**
     * Cancels any running timer, then starts a new one only when the chosen duration is positive
     * and timing status is 2; otherwise countdownTimer stays null.
     */
    public final void startCountdownTimer() {
        if (this.countdownTimer != null)
            this.countdownTimer.cancel();

        this.countdownTimer = null;

        // preferRecorded chooses recordedSeconds over liveSeconds; the chosen value plus 500 goes
        // to ActivityCountDownTimer along with intervalMillis, e.g. 30000 becomes 30500.
        int liveTimer = this.event.organizer.preferRecorded ? this.event.organizer.recordedSeconds : this.event.organizer.liveSeconds;

        int liveInterval = this.event.organizer.intervalMillis;
        if (liveTimer > 0 && this.participant.timing.getStatus() == 2) {
            this.countdownTimer = new ActivityCountDownTimer(ParticipantActivity.this, liveTimer + 500, liveInterval).start();
        }
    }

    /**
     * Below API level 30 (VERSION_CODES.R) write access to external storage needs a runtime grant;
     * without it the click asks for one and returns, and onRequestPermissionsResult opens the
     * diploma once the grant arrives. From API 30 on the diploma opens directly.
     */
    public void onDiplomaButtonClick(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int hasWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStorage != PackageManager.PERMISSION_GRANTED) {

                // The rationale dialog appears when the platform says one should be shown; its OK
                // handler is StoragePermissionListener.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Write Access Needed")
                            .setMessage("Need write access in order to download diploma")
                            .setPositiveButton(android.R.string.ok, new StoragePermissionListener(this));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    // Request code 1234 ties this request to onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                }

                return;
            }
        }

        String urlString = String.format("http://timing.example/desktop/front/certificate.php?eventid=%d&pid=%s", this.event.eventId, String.valueOf(this.participant.sex));
        Log.d("DEBUG", "Loading diploma @ " + urlString);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

        Analytics.logEvent("results_details_diploma", "results_details_diploma", getString(R.string.analytics_open_diploma_title));
        BaseActivity.logBrowserEvent("results_details_diploma", getString(R.string.analytics_open_diploma_title));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1234 is handled; an empty grantResults, as when the request is
        // interrupted, counts as a refusal.
        if (requestCode == 1234) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String urlString = String.format("http://timing.example/desktop/front/certificate.php?eventid=%d&pid=%s", this.event.eventId, String.valueOf(this.participant.sex));
                Log.d("DEBUG", "Loading diploma @ " + urlString);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_out);

                Analytics.logEvent("results_details_diploma", "results_details_diploma", getString(R.string.analytics_open_diploma_title));
                BaseActivity.logBrowserEvent("results_details_diploma", getString(R.string.analytics_open_diploma_title));
            }
        }
    }

    /**
     * Its callback opens the diploma on grant, the same steps onDiplomaButtonClick takes after its
     * permission check.
     */
    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher<String> notificationPermissionLauncher;

    /**
     * onStop cancelled the timer, so coming back either reloads, which restarts the timer in
     * onLoadFinished, or restarts it straight away when offline.
     */
    @Override
    public final void onRestart() {
        super.onRestart();
        if (isNetworkAvailable()) {
            reloadData();
        }
        else {
            startCountdownTimer();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.countdownTimer != null)
            this.countdownTimer.cancel();

        this.countdownTimer = null;
    }

    /**
     * Clears the adapter with null and stops the progress and refresh indicators.
     */
    @Override
    public final void onLoaderReset(Loader<RaceTracker> loader) {
        this.listAdapter.reload(null);
        dismissProgressDelayed(250);

        if (this.refreshLayout != null)
            this.refreshLayout.setRefreshing(false);
    }

    /**
     * Uses row 1 of photoSet for timing status 3 and row 0 otherwise; with no photoSet the item is
     * null and createShareIntent uses the accessInfo name.
     */
    public final Intent createDefaultShareIntent() {
        Item defaultShare = null;
        if (photoSet != null) {
            defaultShare = this.photoSet.getRow(this.participant.timing.getStatus() == 3 ? 1 : 0);
        }

        return createShareIntent(defaultShare);
    }

    /**
     * Builds an ACTION_SEND intent with a PNG and, when a template is found, text. The picture is
     * a snapshot of root_share_panel at its current size, or big_logo when the layout has no
     * panel; it is saved as share_image.png and attached as EXTRA_STREAM.
     */
    public final Intent createShareIntent(Item shareItem) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This type is replaced by image/png once the image is attached below.
        shareIntent.setType("text/plain");

        View v = findViewById(R.id.root_share_panel);

        Bitmap bmp = null;

        if (v != null) {
            // Bitmap.createBitmap throws for a width or height of 0, so the panel must already be
            // laid out.
            bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            v.draw(canvas);
        }

        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.big_logo);
        }

        HttpClient.saveBitmap(bmp, "share_image.png", Bitmap.CompressFormat.PNG);
        Uri uri = HttpClient.getFileUri("share_image.png");

        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        if (shareItem != null) {
            // A share item with empty details adds no text; the accessInfo fallback is used only
            // when shareItem is null.
            if (shareItem.details.length() > 0) {
                String template = shareItem.details;
                // [PID] becomes eventId:ageClass, e.g. event 42 and ageClass 1503 give 42:1503,
                // before the participant's formatTemplate runs.
                template = template.replace("[PID]", this.event.eventId + ":" + this.participant.ageClass);
                template = this.participant.formatTemplate(template);

                shareIntent.putExtra(Intent.EXTRA_TEXT, template);
            }
        }
        else {
            Catalog cat = this.event.accessInfo;
            if (cat != null && cat.name.length() > 0) {
                String template = this.event.accessInfo.name;
                template = this.participant.formatTemplate(template);

                shareIntent.putExtra(Intent.EXTRA_TEXT, template);
            }
        }

        return shareIntent;
    }

    /**
     * Parses event_data.xml, preferring AppConfig's copy over the raw resource, and returns
     * findEvent(eventId). Any exception yields a new Event with that id and the current date
     * instead.
     */
    public final Event loadEventData(int eventId) {
        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();

            EventXmlHandler xmlHandler = new EventXmlHandler();
            xmlR.setContentHandler(xmlHandler);

            InputStream is = AppConfig.openFile(this, "event_data.xml");
            if (is != null) {
                xmlR.parse(new InputSource(is));
            }
            else {
                xmlR.parse(new InputSource(getResources().openRawResource(R.raw.event_data)));
            }

            return xmlHandler.eventData.findEvent(eventId);

        } catch (Exception e) {
        }

        return new Event(eventId, new Date());
    }

    /**
     * Splits favoriteIds on commas and compares each part to ageClass as text, e.g. "12,57" with
     * ageClass 57 is true; an empty list splits into one empty string and never matches.
     */
    public final boolean isFavorite()
    {
        String[] ids = this.favoriteIds.split(",");

        for (String id : ids)
            if (String.valueOf(this.participant.ageClass).equals(id))
                return true;

        return false;
    }

    /**
     * Shows progress only before results have first arrived. Searches by ageClass when it is above
     * 0, else by participant.sex, e.g. ageClass 0 and sex 88 give search_entryid=88, appended
     * after the base URL, event id and method=resultsinfo.
     */
    @Override
    public final Loader<RaceTracker> onCreateLoader(int id, Bundle args) {
        if (!this.dataLoaded) {
            showProgress(getString(R.string.app_load_results_message));
        }

        String search = this.participant.ageClass > 0 ? String.format("search_onregid=%d", this.participant.ageClass) : String.format("search_entryid=%d", this.participant.sex);
        TrainingLoader loader = new TrainingLoader(this);
        loader.failureCount = 0;
        loader.getContext().getPackageManager();
        loader.event = this.event;
        loader.host = this;
        loader.url = String.format("%s&eventid=%d&method=resultsinfo&%s", Organizer.getBaseUrl(), this.event.eventId, search);
        return (Loader) loader;
    }

    /**
     * Runs after each results load, including reloads. With a tracker it keeps the result, swaps
     * in the first entry, restores its flags and enables the buttons whose data is present;
     * nothing in this class disables them again. With or without a tracker it then refreshes the
     * list, hides progress, restarts the timer and stops the spinner.
     */
    @Override
    public final void onLoadFinished(Loader<RaceTracker> loader, RaceTracker tracker) {
        if (tracker != null) {
            this.results = tracker;

            // The first entry replaces the participant passed in the intent. A null tracker or an
            // empty entry list keeps the current participant.
            this.participant = this.results.entries != null && this.results.entries.size() > 0 ? this.results.entries.get(0) : this.participant;

            if (this.participant != null) {
                // The flags are copied onto the new participant object from the cached lists.
                this.participant.disqualified = isFavorite();
                this.participant.dnf = isChannelSelected();

                if (this.photosMenuItem != null) {
                    this.photosMenuItem.setVisible(this.participant.hasTimingData());
                }

                if (this.photoButton != null && this.participant.hasTimingData()) {
                    this.photoButton.setEnabled(true);
                    this.photoButton.setTextColor(getResources().getColor(R.color.button_text));
                }

                // The diploma needs at least one lap and event.isCancelled to be true.
                if (this.diplomaButton != null && this.participant.timing.lapCount > 0 && this.event.isCancelled) {
                    this.diplomaButton.setEnabled(true);
                    this.diplomaButton.setTextColor(getResources().getColor(R.color.button_text));
                }

                if (this.profileButton != null && !StringUtils.isBlank(this.participant.label) && this.participant.isEnabled()) {
                    this.profileButton.setEnabled(true);
                    this.profileButton.setTextColor(getResources().getColor(R.color.button_text));
                }

                if (this.videoButton != null) {
                    // A comment longer than 6 characters on an enabled participant is taken as the
                    // video link; otherwise loader 999 is started, once per activity, to fetch
                    // video streams.
                    if (this.participant.comment != null && this.participant.comment.length() > 6 ? this.participant.isEnabled().booleanValue() : false) {
                        this.videoRequested = true;
                        this.videoUrl = this.participant.comment;

                        this.videoButton.setEnabled(true);
                        this.videoButton.setTextColor(getResources().getColor(R.color.button_text));
                    }
                    else if (!this.videoRequested) {
                        this.videoRequested = true;

                        LoaderManager.getInstance(this).initLoader(999, null, this.videoLoaderCallbacks);
                    }
                }

                if (this.challengeButton != null && this.challengeSet != null) {
                    this.challengeButton.setEnabled(true);
                    this.challengeButton.setTextColor(getResources().getColor(R.color.button_text));
                }

                // Adds only when not already a favorite: disqualified mirrors isFavorite(), so
                // setFavorite(!isFavorite()) here always means adding.
                if (this.addFavoriteOnLoad) {
                    if (!this.participant.disqualified) {
                        setFavorite(!isFavorite());
                    }

                    this.addFavoriteOnLoad = false;
                }
            }

            // Set only after a non-null tracker, so a failed first load still shows progress on
            // the next attempt.
            this.dataLoaded = true;
        }

        this.listAdapter.reload(this.participant);
        dismissProgressDelayed(250);

        startCountdownTimer();

        if (this.refreshLayout != null)
            this.refreshLayout.setRefreshing(false);
    }

    /**
     * Callbacks for loader 999, a SocialFeedLoader built with 3 that targets the event's
     * videostreams method with this activity as extra; onLoadFinished and onLoaderReset only log.
     */
    public final LoaderManager.LoaderCallbacks<EntryList> videoLoaderCallbacks = new LoaderManager.LoaderCallbacks<EntryList>() {
        @Override
        public Loader<EntryList> onCreateLoader(int id, Bundle args) {
            Log.d("DEBUG", "onCreateLoader<VideoData>");

            String url = String.format("%s&method=videostreams&eventid=%d", Organizer.getBaseUrl(), ParticipantActivity.this.event.eventId);
            SocialFeedLoader loader = new SocialFeedLoader(ParticipantActivity.this, 3);
            loader.getContext().getPackageManager();
            loader.extra = ParticipantActivity.this;
            loader.source = url;

            return (Loader) loader;
        }

        @Override
        public void onLoadFinished(Loader<EntryList> loader, EntryList data) {
            Log.d("DEBUG", "onLoadFinished<VideoData>");
        }

        @Override
        public void onLoaderReset(Loader<EntryList> loader) {
            Log.d("DEBUG", "onLoaderReset<VideoData>");
        }
    };

    /**
     * Chooses the request from the current state: not subscribed sends subscribe, subscribed sends
     * unsubscribe. PushSubscribeTask.onPostExecute dismisses the progress and updates the channel
     * list on success.
     */
    public final void togglePushSubscription() {
        if (!isChannelSelected()) {
            showProgress(getString(R.string.app_push_subscribe_progress));

            Analytics.logEvent("results_details_push", "results_details_push_subscribe", "Subscribe Notification");

            new PushSubscribeTask().execute(Boolean.TRUE);
        }
        else {
            showProgress(getString(R.string.app_push_unsubscribe_progress));

            Analytics.logEvent("results_details_push", "results_details_push_unsubscribe", "Unsubscribe Notification");

            new PushSubscribeTask().execute(Boolean.FALSE);
        }
    }

    /**
     * Leaves the lists alone when fav already matches isFavorite(), but always refreshes the menu
     * icon and title from participant.disqualified.
     */
    public final void setFavorite(boolean fav) {
        if (fav != isFavorite()) {
            String[] ids = this.favoriteIds.split(",");

            // Removal rebuilds the list without every copy of this ageClass, e.g. "12,57,80" minus
            // 57 becomes "12,80", and also sends an unsubscribe request whose success marks the
            // channel unselected.
            if (!fav) {
                this.favoriteIds = "";

                for (String id : ids)
                    if (!String.valueOf(this.participant.ageClass).equals(id))
                        this.favoriteIds = this.favoriteIds.length() == 0 ? id : this.favoriteIds + "," + id;

                new PushSubscribeTask().execute(Boolean.FALSE);

                showToastText(this.participant.getFullName() + " " + getResources().getString(R.string.app_favorite_removal_message), Toast.LENGTH_SHORT);

                HttpClient.writeCache(this, this.favoriteIds, this.event.getFavoritesFileName());

                this.participant.disqualified = false;
            }
            else {
                // At most 20 ids are stored: an empty list still splits into one part, so adding
                // to 19 stored ids is allowed and adding to 20 is refused.
                if (ids.length >= 20) {
                    showAlert(R.string.app_participant_alert_title_max, R.string.app_participant_alert_message_max, "results_max_favorites_alert");
                }
                else {
                    // Appends ageClass, e.g. "12" plus 57 becomes "12,57".
                    this.favoriteIds = this.favoriteIds.length() == 0 ? String.valueOf(this.participant.ageClass) : this.favoriteIds + "," + String.valueOf(this.participant.ageClass);

                    showToastText(this.participant.getFullName() + " " + getResources().getString(R.string.app_favorite_add_message), Toast.LENGTH_SHORT);

                    HttpClient.writeCache(this, this.favoriteIds, this.event.getFavoritesFileName());

                    this.participant.disqualified = true;
                }
            }

            listAdapter.reload(this.participant);
        }

        if (this.favoriteMenuItem != null) {
            this.favoriteMenuItem.setIcon(this.participant.disqualified ? getResources().getDrawable(R.drawable.menu_favorite_on) : getResources().getDrawable(R.drawable.menu_favorite_off));
            this.favoriteMenuItem.setTitle(this.participant.disqualified ? R.string.action_favorite_remove : R.string.action_favorite_add);
        }
    }

    /**
     * restartLoader drops the current load for id 0 and starts a new one that ends in
     * onLoadFinished; offline, this method alerts, restarts the timer and stops the spinner
     * itself.
     */
    public final void reloadData() {
        if (isNetworkAvailable()) {
            LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
        }
        else {
            showAlert(R.string.app_no_network_alert, R.string.app_no_internet_message, "app_no_network_alert");

            startCountdownTimer();

            if (this.refreshLayout != null)
                this.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Same matching as isFavorite, against subscribedChannelIds.
     */
    public final boolean isChannelSelected() {
        String[] ids = subscribedChannelIds.split(",");

        for (String id : ids)
            if (String.valueOf(this.participant.ageClass).equals(id))
                return true;

        return false;
    }

    /**
     * Mirrors setFavorite for the channel list, without a size cap, toast or push request; each
     * change is saved to channels<eventId>.txt, copied to participant.dnf and the list reloaded.
     */
    public final void setChannelSelected(boolean selected) {
        if (selected != isChannelSelected()) {
            String[] ids = subscribedChannelIds.split(",");

            if (!selected) {
                subscribedChannelIds = "";

                for (String id : ids)
                    if (!String.valueOf(this.participant.ageClass).equals(id))
                        subscribedChannelIds = subscribedChannelIds.length() == 0 ? id : subscribedChannelIds + "," + id;

                String cacheFile = String.format("channels%d.txt", this.event.eventId);
                HttpClient.writeCache(this, subscribedChannelIds, cacheFile);
                this.participant.dnf = false;
            }
            else {
                subscribedChannelIds = subscribedChannelIds.length() == 0 ? String.valueOf(this.participant.ageClass) : subscribedChannelIds + "," + String.valueOf(this.participant.ageClass);

                String cacheFile = String.format("channels%d.txt", this.event.eventId);
                HttpClient.writeCache(this, subscribedChannelIds, cacheFile);
                this.participant.dnf = true;
            }
            listAdapter.reload(this.participant);
        }
    }

    /**
     * Sends one subscribe (true) or unsubscribe (false) request for this participant's ageClass
     * and reports success when the reply text contains subscribed.
     */
    public final class PushSubscribeTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         */
        private boolean subscribe;

        @Override
        public final Boolean doInBackground(Boolean... params) {
            subscribe = params[0];
            String result = "";

            String resultText = "";

            // Stores the current App.pushToken under pref_last_fcm_token; commit writes
            // synchronously, here on the background thread.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ParticipantActivity.this.getApplicationContext()).edit();
            editor.putString("pref_last_fcm_token", App.pushToken);
            editor.commit();

            try {
                // The checksum covers the service id, device id, event id, a literal 0 and the
                // action, joined with @; the same 0 is sent as entryid.
                String checksum = Units.checksum("RaceService@AppPushRequest@" + RemoteConfig.getString("UL_SID") + "@" + App.deviceId + "@" + ParticipantActivity.this.event.eventId + "@" + 0 + "@" + (params[0].booleanValue() ? "subscribe" : "unsubscribe"));
                String serviceUrl;
                if (params[0]) {
                    // Only the subscribe request carries the push token.
                    serviceUrl = "https://timing.example/api/push/?serviceid=" + RemoteConfig.getString("UL_SID") + "&deviceid=" + App.deviceId + "&token=" + App.pushToken + "&eventid=" + ParticipantActivity.this.event.eventId + "&entryid=0&onregid=" + ParticipantActivity.this.participant.ageClass + "&method=subscribe&checksum=" + checksum;
                    Log.d("DEBUG", "Push subscribe request");
                }
                else {
                    serviceUrl = "https://timing.example/api/push/?serviceid=" + RemoteConfig.getString("UL_SID") + "&deviceid=" + App.deviceId + "&eventid=" + ParticipantActivity.this.event.eventId + "&entryid=0&onregid=" + ParticipantActivity.this.participant.ageClass + "&method=unsubscribe&checksum=" + checksum;
                    Log.d("DEBUG", "Push unsubscribe request: " + serviceUrl);
                }

                URL feedUrl = new URL(serviceUrl);

                HttpURLConnection conn = (HttpURLConnection) feedUrl.openConnection();
                // Read timeout 10 s and connect timeout 15 s, both given in milliseconds.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.connect();
                int response = conn.getResponseCode();
                Log.d("DEBUG", "Update push subscription responce code: " + response);
                // Any status other than 200 counts as failure.
                if (response != HttpURLConnection.HTTP_OK) {
                    return Boolean.FALSE;
                }

                InputStream inputStream = conn.getInputStream();
                if (inputStream != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                        sb.append(line + "\n");
                    result = sb.toString();
                    inputStream.close();
                    resultText = result;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            Log.d("DEBUG", "Update push subscription result: " + resultText);
            // Case-insensitive substring test: a reply of Unsubscribed lowercases to unsubscribed,
            // which contains subscribed, so it counts as success too.
            return Boolean.valueOf(resultText.toLowerCase().contains("subscribed"));
        }

        @Override
        public final void onPostExecute(Boolean result) {
            // On success the local flag follows the request: subscribed or unsubscribed.
            if (result != null && result) {
                Log.d("DEBUG", "Update push subscription success");
                ParticipantActivity.this.setChannelSelected(subscribe);
            }
            else {
                // Failure leaves the channel list as it was and shows an alert.
                Log.d("DEBUG", "Update push subscription failed");
                ParticipantActivity.this.showAlert(R.string.app_push_bad_response_title, R.string.app_push_bad_response_message, "participant_push_subscribe_error");
            }
            ParticipantActivity.this.dismissProgressDelayed(100);
        }
    }

    /**
     * Fetches the video config address with a GET and returns the body; a non-200 status or any
     * exception gives null, and a missing stream gives an empty string.
     */
    public final class VideoConfigLoadTask extends AsyncTask<String, Integer, String> {

        @Override
        public final String doInBackground(String... params) {
            String result = "";
            InputStream inputStream = null;
            String resultText = null;

            try {
                String serviceUrl = params[0];

                URL feedUrl = new URL(serviceUrl);

                HttpURLConnection conn = (HttpURLConnection) feedUrl.openConnection();
                // Same 10 s read and 15 s connect timeouts as PushSubscribeTask.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.connect();
                int response = conn.getResponseCode();

                Log.d("DEBUG", "VideoConfigLoader responce code: " + response);

                if (response !=  HttpURLConnection.HTTP_OK){
                    return resultText;
                }

                inputStream = conn.getInputStream();

                if (inputStream != null) {

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8);

                    StringBuilder sb = new StringBuilder();

                    String line;

                    // readLine drops line endings and each line gets a newline added back, so a
                    // one-line body keeps a trailing newline, which then stays in videoUrl.
                    while ((line = bufferedReader.readLine()) != null)
                        sb.append(line+"\n");

                    result = sb.toString();

                    inputStream.close();

                    resultText = result;
                } else {
                    resultText = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
                return resultText;
            }

            Log.d("DEBUG", "EXTVideoConfigLoader result: "+resultText);

            return resultText;
        }

        @Override
        public final void onPostExecute(String result) {
            // Only a body starting with http is used, and only for an enabled participant with a
            // video button; it replaces any link taken from the participant's comment.
            if (result != null && result.startsWith("http")) {
                Log.d("DEBUG", "EXTVideoConfigLoader success");
                if (!StringUtils.isBlank(result)) {
                    if (participant.isEnabled() && videoButton != null) {
                        videoUrl = result;

                        videoButton.setEnabled(true);
                        videoButton.setTextColor(getResources().getColor(R.color.button_text));
                    }
                }
            }
            else {
                Log.d("DEBUG", "EXTVideoConfigLoader failed");
            }
        }
    }
}
