package dk.jaldedex.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.widget.AutoResizeTextView;

import java.io.BufferedInputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import formats.Units;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.FeedRecord;
import app.feed.ImageLoader;
import app.feed.Item;
import app.feed.Result;
import app.feed.RssFeed;
import app.feed.Section;
import app.feed.SocialFeedLoader;
import app.feed.SimpleProfile;

import app.screens.BaseMainActivity;

import util.StringUtils;

import app.util.Analytics;
import cache.MemoryCache;
import cache.FileCache;

/**
 * Main UI entrypoint for hosting app main menu
 *
 */
public class HomeActivity extends BaseMainActivity implements LoaderManager.LoaderCallbacks<Object> {

    public ImageLoader imageLoader;

    public ImageView coverImage;

    public View imageContainer;

    public View textContainer;

    public FeedRecord currentEntry;

    /**
     * Estimates a view height for text fitted to one line: measure at size maxTextSize, scale
     * the size to focusWidth, cap it at maxTextSize, add 10 and convert with Units.toPixels.
     * Example: text 600 wide at size 30 with focusWidth 300 gives scale 0.5, size 15, then 25
     * before conversion.
     */
    public static int computeTextHeight(final AutoResizeTextView textView, float focusWidth, int maxTextSize) {

        /**
         * Draw the text off screen as graphics
         */
        TextPaint textPaint = new TextPaint();

        /**
         * Attempt to find the font currently in use for optimal calculation of
         * size
         */
        textPaint.setTypeface(textView.getTypeface());

        /**
         * Size limitation
         */
        textPaint.setTextSize(maxTextSize);

        // Empty text measures 0, making the scale infinite; the int cast then saturates and the
        // min falls back to maxTextSize.
        float horizontalScale = focusWidth / textPaint.measureText(textView.getText().toString());

        float size = Math.min((int) (textPaint.getTextSize() * horizontalScale), maxTextSize);

        /**
         * Add some margin to compensate for estimation error and end with a bit
         * of padding
         */
        int adjustedSize = 10 + (int) size;
        int actualSize = Units.toPixels(adjustedSize);

        return actualSize;
    }

    /** {@inheritDoc} */
    @Override
    public final String getTrackingTags() {

        // The prefix is added only when tracking is enabled, so tags read "google,<role>" or just
        // the role name; loadSection passes them to filterByKeywords.
        String tags = checkPlayServices(false) ? "google," : "";

        tags = tags.concat(menuRepository.getRoleName());

        return tags;
    }

    @Override
    public final void onLoaderReset(final Loader<Object> loader) {
    }

    /**
     * Handle the result delivered when activity was previously started for a
     * result
     * <p>
     * User profile has been updated or changed and need to track this
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 100 is the request code used by onProfileButtonClick.
        if (requestCode == 100) {

            if (Activity.RESULT_OK == resultCode) {

                /**
                 * Update authenticated used profile and persist
                 */
                final SimpleProfile newProfile = data.getParcelableExtra("dk.jaldedex.profile");

                /**
                 * Fail safe to ensure the new profile is assigned when hit
                 * safe points
                 */
                if (null != newProfile) {
                    // Reached only for a non-null profile; a null one keeps the current profile
                    // and saves nothing.
                    menuRepository = newProfile;

                    SimpleProfile.saveProfile(newProfile);
                }

                // Runs even when no profile came back, so the previous profile is reloaded and
                // tracked again.
                profile = menuRepository;

                /**
                 * Update listview and fragment contents
                 */
                if (hasRightDrawer) {

                    /**
                     * Draw corresponding state icon
                     */
                    drawerButton.setImageResource(menuRepository.role == 2 ? R.drawable.ic_people_outline_gray_48dp : R.drawable.ic_person_gray_48dp);

                    /**
                     * Refresh new page
                     */
                    drawerAdapter2.reload(menuGroup, App.getActiveEventEntry(), profile);
                }

                /**
                 * Track profile switch
                 */
                Analytics.setUserProperty(menuRepository.getRoleName(), "profile_type");

                /**
                 * Track corresponding event id when mode switch was made into
                 * a participant profile
                 */
                String event = menuRepository.role == 2 ? String.format("event_%d", menuRepository.eventId) : "n_a";

                Analytics.setUserProperty(event, "profile_event");

                buildFeatureButtons();

                if (drawerLayout.isDrawerOpen(Gravity.END)) {

                    drawerLayout.closeDrawer(Gravity.END, true);
                }

                /**
                 * Clear the URL of the image currently in display
                 */
                App.setCurrentImageUrl("");

                // Hides the previous entry until the restarted load repopulates both containers in
                // onLoadFinished.
                imageContainer.setVisibility(View.INVISIBLE);
                textContainer.setVisibility(View.INVISIBLE);

                LoaderManager.getInstance(this).restartLoader(0, null, this);

                /**
                 * Flag that data has been updated
                 */
                permissionPending = true;
            }

            // Runs for every result code, cancel included; a profile still at role 0 leaves this
            // screen.
            if (menuRepository.role == 0) {
                onBackPressed();
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc} */
    @Keep
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageContainer = findViewById(R.id.image_container);
        textContainer = findViewById(R.id.layout_entry);

        coverImage = findViewById(R.id.image_cover);

        getApplicationContext();

        ImageLoader loader = new ImageLoader();

        loader.memoryCache = new MemoryCache();

        // Weak keys let discarded ImageViews be collected; the synchronized wrapper serialises
        // each map call.
        loader.imageViews = Collections.synchronizedMap(new WeakHashMap<>());

        loader.scaleEnabled = false;

        loader.placeholderResId = R.drawable.error;

        loader.fileCache = new FileCache(App.getInstance(), App.getCacheName());

        // At most five tasks run at once on this pool.
        loader.executor = Executors.newFixedThreadPool(5);

        imageLoader = loader;

        // With no stored default URL the key is read as an empty string; a null bitmap leaves the
        // container as the layout set it.
        Bitmap defaultBitmap = imageLoader.getBitmap(App.getPreferences()

                .getString("dk.jaldedex.default_image_url", ""));

        if (null != defaultBitmap) {
            coverImage.setImageBitmap(defaultBitmap);

            imageContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Only configure data retriever when behavior is considered defined. We
         * should store the last auth'ed user profile with us for loading here
         */
        menuRepository = SimpleProfile.restoreProfile(App.getActiveEventId());

        /**
         * Load data
         */
        if (menuRepository.role != 0) {
            // Role 0 skips loading here; onResume then prompts for a profile instead.
            LoaderManager.getInstance(this).restartLoader(0, null, this);

            /**
             * Include user profile data on analytics
             */
            Analytics.setUserProperty(menuRepository.getRoleName(), "profile_type");

            // Only role 2 reports an event id, so eventId 42 tracks "event_42"; other roles track
            // "n_a".
            String event = menuRepository.role == 2 ? String.format("event_%d", menuRepository.eventId) : "n_a";

            Analytics.setUserProperty(event, "profile_event");
        }

        /**
         * Flag data resource as not pending
         */
        else {
            permissionPending = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the image pool's threads once their queued loads are done.
        imageLoader.executor.shutdown();
    }

    /**
     * Callback launching SimpleProfileSelectActivity for result
     * <p>
     * When requesting a specific profile for whatever reason
     */
    public void onProfileButtonClick(final View view) {

        /**
         * Display profile selection and await user input for results
         */
        final Intent profileSelectIntent = new Intent(this, SimpleProfileSelectActivity.class);

        /**
         * Pass over the entry id so it can potentially auth without
         * requiring user input
         */
        if (0 < entryId) {
            // Passed on once, then cleared so later prompts do not reuse it.
            profileSelectIntent.putExtra("dk.jaldedex.entry_id", entryId);

            entryId = 0;
        }

        startActivityForResult(profileSelectIntent, 100);

        overridePendingTransition(R.anim.fade_in, R.anim.stay_in_place);

        Analytics.logEvent("profile_menu_change_profile", "profile_change_menu_profile", "Change Profile");

        // Checked by onRestart, which reloads only while this is false.
        launchingPage = true;
    }

    /**
     * Handle the condition where activity was backgrounded and userprofile
     * required to properly load content
     */
    @Override
    public final void onRestart() {
        super.onRestart();

        if (!launchingPage && menuRepository.role != 0) {
            // Reloads after backgrounding only when a profile exists and no profile screen was
            // launched from here.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    /**
     * Lazily prompt for new profile only in case where no one is active
     */
    @Override
    public final void onResume() {
        super.onResume();

        /**
         * Force replacement of users profile
         */
        if (0 < profileId || menuRepository.role == 0) {
            // Passes a null view, so onProfileButtonClick must not use its argument.
            onProfileButtonClick(null);
            // The deep link's profile request is served once.
            profileId = 0;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final Loader<Object> onCreateLoader(final int id, final Bundle args) {

        // Later reassignments of menuRepository do not change this loader's input; the id argument
        // is ignored.
        SimpleProfile profile = menuRepository;

        SocialFeedLoader loader = new SocialFeedLoader(this, 0x01);

        loader.getContext().getPackageManager();

        /**
         * Link loader to this activity and the current user profile
         */
        loader.extra = this;

        loader.source = profile;

        return loader;
    }

    /** {@inheritDoc} */
    @Override
    public final Intent createIntentForItem(final Item feedItem) {
        try {

            /**
             * Route participant items to the participant screen
             */
            if (feedItem.type.equalsIgnoreCase("participant")) {
                Intent intent = new Intent(this, ParticipantActivity.class);

                // Created lazily and kept on the profile, so later participant items reuse the
                // same session.
                if (null == menuRepository.session) {
                    menuRepository.session = new Result();

                    menuRepository.session.ageClass = menuRepository.onRegId;
                }

                intent.putExtra("dk.jaldedex.extra_participant_data", menuRepository.session);

                intent.putExtra("dk.jaldedex.event_id", menuRepository.eventId);

                return intent;
            }

            return super.createIntentForItem(feedItem);
        }

        catch (Exception e) {
            // Any failure, including a null type, is rethrown with the type in the message.
            throw new RuntimeException("No Intent found for type: " + feedItem.type, e);
        }
    }

    /**
     * Layout of the home screen
     */
    @Override
    public int getContentLayoutId() {
        return R.layout.activity_home;
    }

    /** {@inheritDoc} */
    @Override
    public final Section loadSection(final int feedId) {
        // On any parse or lookup failure the caller gets this empty Section, never null.
        Section section = new Section();

        try {

            /**
             * To parse XML
             */
            SAXParser sp = SAXParserFactory.newInstance()

                    .newSAXParser();

            XMLReader xr = sp.getXMLReader();

            xr.setContentHandler(new ContentParser());

            /**
             * First fetch data file from local cache if it exists otherwise
             * fallback to the bundled raw resource
             */
            BufferedInputStream assets = AppConfig.openFile(this, "main_data.xml");

            // A cached main_data.xml takes priority over the bundled copy.
            if (null != assets) {

                /**
                 * Parse the xml
                 */
                xr.parse(new InputSource(assets));
            }

            else {
                xr.parse(new InputSource(getResources().openRawResource(R.raw.main_data)));
            }

            /**
             * Select the requested section
             */
            section = ContentParser.content.filterByKeywords(getString(R.string.app_api_signature), getTrackingTags())

                    .getFirstStage()

                    .getSession(feedId);
        }

        catch (Exception ex) {
            /**
             * Well, at least we tried. No big deal. Shit happens.
             */
            System.out.println(ex);
        }

        return section;
    }

    /** {@inheritDoc} */
    @Override
    public final void onLoadFinished(final Loader<Object> loader, final Object data) {
        // A null result leaves the screen unchanged.
        RssFeed rssFeed = (RssFeed) data;

        if (null != rssFeed) {

            /**
             * Observe entries and load for previaling one, eg the one with type
             * ENTRY
             */
            Iterator<FeedRecord> iterator = rssFeed.records.iterator();

            // If no entry has type ENTRY the last one is used; an empty feed yields this blank
            // Entry.
            FeedRecord item = new FeedRecord();

            while (iterator.hasNext()) {
                item = iterator.next();

                if (item.recordType.equalsIgnoreCase("ENTRY")) {
                    break;
                }
            }

            currentEntry = item;

            String imageLink = currentEntry.backgroundPath;

            if (!StringUtils.isEmpty(imageLink)) {

                /**
                 * Populate and reveal image container content of type
                 * relinkable ImageView with caching enabled
                 */

                imageContainer.setVisibility(View.VISIBLE);

                /**
                 * Slight performance penalty in upscaling but unlock
                 * resolution scaling later on Cheaper than device width density
                 */
                imageLoader.setRequiredSize(480, 720);

                imageLoader.displayImage(imageLink, 0, coverImage);

                imageLink = currentEntry.backgroundPath;
            }

            else {
                imageContainer.setVisibility(View.INVISIBLE);

                imageLink = "";
            }

            /**
             * Persist the URL of the image currently being loaded as current
             */
            App.setCurrentImageUrl(imageLink);

            /**
             * Hide all textual content until new content is assigned
             */
            textContainer.setVisibility(View.INVISIBLE);

            /**
             * Work on dimensions in device independent pixels as we need to
             * know both dimension and measurements of the texts after scaling
             * for later estimation
             */
            DisplayMetrics metrics = new DisplayMetrics();

            // Feeds the width below; for example 1080 px at density 3 gives 360 dp, minus 48
            // leaves 312 dp.
            getWindowManager().getDefaultDisplay()

                    .getMetrics(metrics);

            /**
             * Screen width minus 24dp padding on each side
             */
            float screenWidth = (metrics.widthPixels / metrics.density) - (24 * 2);

            // The container stays hidden unless at least one of the three texts is non-empty; each
            // empty text is set GONE.
            AutoResizeTextView headingDetail = textContainer.findViewById(R.id.text_heading);

            if (!StringUtils.isEmpty(currentEntry.textLine1)) {

                textContainer.setVisibility(View.VISIBLE);

                headingDetail.setText(currentEntry.textLine1);

                headingDetail.setMaxTextSize(Units.toPixels(currentEntry.textSize1));

                // A fixed height is set only when the container is not fully expanded; otherwise
                // the view keeps its layout height.
                if (!getResources().getBoolean(R.bool.container_fully_expanded)) {
                    headingDetail.setHeight(computeTextHeight(headingDetail, screenWidth, currentEntry.textSize1));
                }

                headingDetail.setVisibility(View.VISIBLE);
            }

            else {
                headingDetail.setVisibility(View.GONE);
            }

            AutoResizeTextView titleDetail = textContainer.findViewById(R.id.text_title);

            if (!StringUtils.isEmpty(currentEntry.textLine2)) {

                textContainer.setVisibility(View.VISIBLE);

                titleDetail.setText(currentEntry.textLine2);

                titleDetail.setMaxTextSize(Units.toPixels(currentEntry.textSize2));

                if (!getResources().getBoolean(R.bool.container_fully_expanded)) {
                    titleDetail.setHeight(computeTextHeight(titleDetail, screenWidth, currentEntry.textSize2));
                }

                titleDetail.setVisibility(View.VISIBLE);
            }

            else {
                titleDetail.setVisibility(View.GONE);
            }

            AutoResizeTextView detailsText = textContainer.findViewById(R.id.text_detail);

            if (!StringUtils.isEmpty(currentEntry.textLine3)) {

                textContainer.setVisibility(View.VISIBLE);

                detailsText.setText(currentEntry.textLine3);

                detailsText.setMaxTextSize(Units.toPixels(currentEntry.textSize3));

                if (!getResources().getBoolean(R.bool.container_fully_expanded)) {
                    detailsText.setHeight(computeTextHeight(detailsText, screenWidth, currentEntry.textSize3));
                }

                detailsText.setVisibility(View.VISIBLE);
            }

            else {
                detailsText.setVisibility(View.GONE);
            }
        }
    }
}
