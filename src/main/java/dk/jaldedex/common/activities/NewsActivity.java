/*
 * Shows news groups as swipeable pages with a tab strip, one NewsFragment per group. onCreate
 * parses news XML from a local file when AppConfig.openFile finds one, or else from a raw
 * resource, and reads the result from the static ContentParser.content. It selects the entry for
 * the app's language and drops groups that start with a "main" item. The pager adapter, the page
 * listener and onResume all index the resulting groups.stages by position, so the list must be
 * final before the adapter is attached. setLoading swaps the refresh menu item for a progress view
 * while loading and clears it afterwards.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.Item;
import app.feed.Schedule;
import app.feed.Stage;
import app.screens.BaseActivity;
import app.screens.NewsFragment;
import app.screens.ThemedActivity;

import dk.jaldedex.common.R;

import formats.Units;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NewsActivity extends ThemedActivity {
    
    // Layout
    
    public MenuItem refreshItem;
    
    // Fragment
    
    public ViewPager viewPager;
    public NewsPagerAdapter pagerAdapter;
    
    // Data
    
    public Day groups;
    /**
     * Taken from the schedule label and passed unchanged to every page.
     */
    public String style;
    public boolean multiplePages;
    
    // Methods
    
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        setupLayout(R.layout.tabs_pager);
        
        // Construct title if not set
        
        setTitleIfEmpty(R.string.news_title);
        
        // Load data
        
        try {
            // Prepare parser
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            ContentParser contentHandler = new ContentParser();
            reader.setContentHandler(contentHandler);

            // The local file takes precedence; the bundled raw resource is read only when openFile
            // returns null.
            BufferedInputStream fileInput = AppConfig.openFile(this, "news_data.xml");
            if (fileInput != null) {
                reader.parse(new InputSource(fileInput));
            }
            else {
                InputStream input = getResources().openRawResource(R.raw.news_data);
                reader.parse(new InputSource(input));
            }
            
            // Parse local file into data structure
            
            Schedule schedule = ContentParser.content;
            
            style = schedule.label;
            // The language code picks which set of groups is shown.
            groups = schedule.findEntry(getString(R.string.title_lang_code));
            
            // Remove groups whose first item is of type "main"
            
            for (Stage group : new ArrayList<Stage>(groups.stages)) {
                // A group without a first session or row throws here, and the catch then replaces
                // all groups with an empty list.
                Item item = group.getSession(0).getRow(0);
                if (item.type.equalsIgnoreCase("main")) {
                    groups.stages.remove(group);
                }
            }
        }
        catch (Exception e) {
            // Any failure leaves zero pages, so the pager shows nothing.
            groups = new Day();
            System.out.println(e);
        }
        
        // Configure view pager adapter
        
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public final void onPageScrollStateChanged(int scrollState) { }
            
            @Override
            public final void onPageSelected(int position) {
                BaseActivity.logProgramEvent("news_group", position, groups.stages.get(position));
            }
            
            @Override
            public final void onPageScrolled(int position, float offset, int offsetPixels) { }
            
        });
        
        // Configure tab strip
        
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        tabs.setAllCaps(getResources().getBoolean(R.bool.tab_all_caps));
        tabs.setViewPager(viewPager);
        tabs.setTextSize(Units.toPixels(15));
        
        // Set start page
        
        int startPage = getIntent().getIntExtra("start_page", 0);
        // start_page defaults to 0 and is applied before the one-page check below.
        viewPager.setCurrentItem(startPage);
        
        // Hide tabs if only one page
        
        multiplePages = (groups.stages.size() > 1);
        // With one page or none the tabs collapse to zero size and the initial log in onResume is
        // turned off.
        if (!multiplePages) {
            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            logInitialContent = false;
        }
        
        // Show alert when no network
        
        if (!isNetworkAvailable() && savedState == null) {
            showAlert(R.string.app_no_network_heading, R.string.app_no_network_alert, "app_no_network_alert");
        }
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        // Log initial content already displayed in onResume
        
        if (multiplePages && logInitialContent) {
            // Logs the page shown at startup, once; later pages are logged by the page listener.
            int position = viewPager.getCurrentItem();
            BaseActivity.logProgramEvent("news_group", position, groups.stages.get(position));
            logInitialContent = false;
        }
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_menu, menu);
        // Kept for setLoading, which leaves the menu alone until this has run.
        refreshItem = menu.findItem(R.id.action_refresh);
        return super.onCreateOptionsMenu(menu);
    }
    
    // Header methods
    
    public final void setLoading(final boolean loading) {
        if (refreshItem != null) {
            if (loading) {
                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            }
            else {
                refreshItem.setActionView(null);
            }
        }
        
        if (!loading) {
            // Ending a load also dismisses the progress indicator with a delay of 250, whether or
            // not the menu exists.
            dismissProgressDelayed(250);
        }
    }
    
    // Pager adapters
    
    public final class NewsPagerAdapter extends FragmentPagerAdapter {
        
        // Data
        
        public final FragmentManager fragmentManager;
        
        // Constructor
        
        public NewsPagerAdapter(FragmentManager fm) {
            // Behavior 0 is BEHAVIOR_SET_USER_VISIBLE_HINT, the FragmentPagerAdapter mode that
            // sends setUserVisibleHint calls to created pages.
            super(fm, 0);
            fragmentManager = fm;
        }
        
        // Methods
        
        @Override
        public final androidx.fragment.app.Fragment getItem(int position) {
            // Each page is configured by the first row of its group's first session, the same item
            // the "main" filter checked in onCreate.
            Item item = groups.stages.get(position).getSession(0).getRow(0);
            androidx.fragment.app.Fragment fragment = new NewsFragment();
            Bundle args = new Bundle();
            args.putParcelable("news_config", item);
            args.putString("news_style", style);
            fragment.setArguments(args);
            return fragment;
        }
        
        @Override
        public final int getCount() {
            return groups.stages.size();
        }
        
        @Override
        public final CharSequence getPageTitle(int position) {
            return groups.stages.get(position).dateText;
        }
    }
    
}
