/*
 * Shows the stages of one Day as pages of a tabbed ViewPager, each page being an InfoListFragment
 * built from its Stage. The Day comes either from local XML parsed in onCreate or, when an
 * info_data_url extra is given, from a SocialFeedLoader that replaces an empty placeholder once it
 * finishes. infoData is shared by the adapter, the page listener and onResume, so after it changes
 * reloadPages must run to refresh both the page count and the lists already on screen. Tabs
 * collapse to zero size for a single page, and page selections are logged through
 * BaseActivity.logProgramEvent.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.R;

import java.io.BufferedInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.screens.BaseActivity;
import app.screens.InfoListFragment;
import app.screens.ThemedActivity;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.Schedule;
import app.feed.SocialFeedLoader;
import app.feed.Stage;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import util.StringUtils;

import formats.Units;

public class InfoActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Read by the adapter, the page listener and onResume; assigned only in onCreate or after a
     * load that returns stages.
     */
    public Day infoData;
    public String infoDataUrl;
    public ViewPager viewPager;
    /**
     * True when there is more than one stage; it controls whether the tabs show and whether
     * onResume logs a page.
     */
    public boolean hasMultiplePages;

    @Override
    public final void onLoaderReset(Loader loader) {
        // Rebuilds the pages from whatever infoData currently holds.
        pagerAdapter.reloadPages();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.activity_info);
        setTitleIfEmpty(R.string.app_title_info);

        // See if we have a URL to download provided by the intent
        infoDataUrl = getIntent().getStringExtra("info_data_url");
        // Without a URL the local XML is parsed right away; otherwise the loader below fetches the
        // data.
        if (StringUtils.isEmpty(infoDataUrl)) {
            try {
                XMLReader xr = javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                // Keep external entities out of the parsed data
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                ContentParser handler = new ContentParser();
                xr.setContentHandler(handler);

                String schedule_file_name = "info_data.xml";
                // An intent extra under the key "info_data.xml" replaces the default file name.
                String schedule_parameter = getIntent().getStringExtra("info_data.xml");

                if (schedule_parameter != null) {
                    schedule_file_name = schedule_parameter;
                }

                BufferedInputStream bis = AppConfig.openFile(this, schedule_file_name);
                if (bis != null) {
                    xr.parse(new InputSource(bis));
                } else {
                    // Fall back to a raw resource named like the file, or to the bundled info data
                    int resourceid = getResources().getIdentifier(schedule_file_name.substring(0, schedule_file_name.lastIndexOf('.')), "raw", getPackageName());
                    // getIdentifier returns 0 when no raw resource has that base name. A name
                    // without a dot makes substring throw, which the catch turns into an empty
                    // Day.
                    if (resourceid > 0) {
                        xr.parse(new InputSource(getResources().openRawResource(resourceid)));
                    } else {
                        xr.parse(new InputSource(getResources().openRawResource(R.raw.info_data)));
                    }
                }

                // The Day with the app's schedule id is taken from the parser's static content.
                Day sch = ContentParser.content.findEntry(getString(R.string.schedule_id));
                infoData = sch;
            } catch (Exception exception) {
                // Any parse failure leaves an empty Day, so the pager and tab setup below still
                // run.
                infoData = new Day();
                System.out.println(exception);
            }
        } else {
            // An empty placeholder holds until onLoadFinished; the loader uses id 0 and no
            // arguments.
            infoData = new Day();
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }

        // Setup viewpager
        pagerAdapter = new InfoPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // Log the selected page
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) { }

            @Override
            public void onPageScrolled(int i, float v, int i2) { }

            @Override
            public void onPageSelected(int i) {
                // Logs the index and stage of each page that gets selected.
                BaseActivity.logProgramEvent("info_group", i, infoData.stages.get(i));
            }
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setAllCaps(getResources().getBoolean(R.bool.enable_all_caps));
        tabs.setViewPager(viewPager);

        tabs.setTextSize(Units.toPixels(15));
        tabs.setDividerColorResource(R.color.app_primary);
        tabs.setUnderlineColorResource(R.color.app_primary_light);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.app_event_text);

        // Switch to the requested start page
        int startPage = getIntent().getIntExtra("start_page", 0);
        // ViewPager clamps an index that lies past the last page.
        viewPager.setCurrentItem(startPage);

        // Hide the tabs if just a single page
        hasMultiplePages = infoData.stages.size() > 1;
        if (!hasMultiplePages) {
            // Zero-size layout params hide the strip while it stays attached, and
            // logInitialContent is cleared so that onResume logs nothing.
            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

            // No page tracking in a single page
            logInitialContent = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Track initial page - if relevant
        if (hasMultiplePages && logInitialContent) {
            // Logs the starting page on the first resume only, because the flag is cleared right
            // after.
            int actualpage = viewPager.getCurrentItem();
            BaseActivity.logProgramEvent("info_group", actualpage, infoData.stages.get(actualpage));
            logInitialContent = false;
        }
    }

    //===============================================
    // Loader callback methods
    //===============================================

    @Override
    public final Loader onCreateLoader(int i, Bundle args) {
        // The progress shown here is dismissed in onLoadFinished.
        showProgress(getString(R.string.association_progress));
        return new SocialFeedLoader(this, infoDataUrl);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object o) {
        Schedule schedule = (Schedule) o;
        // The data is replaced only when the loaded schedule's entry has at least one stage; a
        // null or empty result keeps the current Day.
        if (schedule != null && schedule.findEntry(getString(R.string.schedule_id)).stages.size() > 0) {
            infoData = schedule.findEntry(getString(R.string.schedule_id));
            pagerAdapter.reloadPages();

            // The tab strip follows the new pages and shows when there are several.
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabs.notifyDataSetChanged();
            hasMultiplePages = infoData.stages.size() > 1;
            if (hasMultiplePages) {
                // Restores the strip that onCreate collapsed, at full width and a 48-unit height
                // converted by Units.toPixels; a single page leaves it as it was.
                tabs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Units.toPixels(48)));
            }
        }

        // Runs whether or not the new data was accepted, with 250 passed as the delay.
        dismissProgressDelayed(250);
    }

    //================================================
    // View pager adapter
    //================================================

    public InfoPagerAdapter pagerAdapter;

    /**
     * Pages follow infoData.stages by index; getItem builds a new fragment that carries its Stage
     * and its index as arguments.
     */
    public final class InfoPagerAdapter extends FragmentPagerAdapter {
        public InfoPagerAdapter(FragmentManager fm) {
            super(fm, 0);
        }

        @Override
        public int getCount() {
            return infoData.stages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the stage's dateText.
            return infoData.stages.get(position).dateText;
        }

        @Override
        public Fragment getItem(int position) {
            Stage scheduleDay = infoData.stages.get(position);

            // Create the fragment for the info group
            InfoListFragment return_fragment = new InfoListFragment();
            Bundle args = new Bundle();
            args.putParcelable("dk.jaldedex.info_group", scheduleDay);
            args.putInt("dk.jaldedex.info_group_id", position);
            return_fragment.setArguments(args);

            return return_fragment;
        }

        /**
         * Updates the page count and reloads the list of each live page (found by the pager's
         * fragment tag) with the stage at the same index.
         */
        public void reloadPages() {
            notifyDataSetChanged();
            for (int i = 0; i < infoData.stages.size(); i++) {
                // FragmentPagerAdapter tags the fragments it adds as android:switcher:<pager
                // id>:<position>, so this lookup finds the live page for index i.
                InfoListFragment freshfragment = (InfoListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + i);
                Stage new_info_group = infoData.stages.get(i);
                // Pages without a live fragment or list adapter are skipped; fragments built later
                // by getItem take the current stage from infoData.
                if (freshfragment != null && freshfragment.adapter != null) freshfragment.adapter.reload(new_info_group);
            }
        }
    }
}
