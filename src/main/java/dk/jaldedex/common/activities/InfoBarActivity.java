/*
 * Shows information groups as swipeable pages with a tab strip, one InfoBarListFragment per group.
 * onCreate parses an XML file into the groups field, from a local file when AppConfig.openFile
 * finds one and otherwise from a raw resource, and reads the result from the static
 * ContentParser.content. It then wires the pager, its adapter and the tab strip to that same
 * groups object. The adapter, the page listener and onResume all index groups.stages by pager
 * position, so groups must be set before the adapter is attached.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.Schedule;
import app.feed.Stage;
import app.screens.BaseActivity;
import app.screens.InfoBarListFragment;
import app.screens.ThemedActivity;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import formats.Units;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import util.StringUtils;

public class InfoBarActivity extends ThemedActivity {
    
    public boolean multiplePages;
    public ViewPager viewPager;
    public InfoPagerAdapter pagerAdapter;
    
    // Data
    
    public Day groups;
    
    // Methods
    
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        setupLayout(R.layout.tabs_pager);
        
        // Construct title if not set
        
        setTitleIfEmpty(R.string.info_title);
        
        // Load data
        
        if (StringUtils.isEmpty(getIntent().getStringExtra("info_data_url"))) {
            String resourceName = "info_data.xml";
            try {
                // Prepare parser
                SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                XMLReader reader = parser.getXMLReader();
                ContentParser contentHandler = new ContentParser();
                reader.setContentHandler(contentHandler);
                
                // Parse local file into data structure
                resourceName = getIntent().getStringExtra("info_data.xml");
                if (resourceName == null) {
                    resourceName = "info_data.xml";
                }
                BufferedInputStream fileInput = AppConfig.openFile(this, resourceName);
                if (fileInput != null) {
                    reader.parse(new InputSource(fileInput));
                }
                else {
                    // Fall back to the raw resource named after the file, or the default one
                    int resId = getResources().getIdentifier(resourceName.substring(0, resourceName.lastIndexOf('.')), "raw", getPackageName());
                    InputStream input = (resId > 0) ? getResources().openRawResource(resId) : getResources().openRawResource(R.raw.info_data);
                    reader.parse(new InputSource(input));
                }
                // The parser stores its result in a static field rather than on the handler
                // instance, so it is read straight after parse.
                Schedule schedule = ContentParser.content;
                groups = schedule.findEntryAt(getString(R.string.title_lang_code), App.getFilterId());
            }
            catch (Exception e) {
                // Any parse or lookup failure leaves zero groups, so the pager shows no pages.
                groups = new Day();
                System.out.println(e);
            }
        }
        else {
            // When an info_data_url extra is present nothing is parsed here and the screen starts
            // with no groups.
            groups = new Day();
        }
        
        // Configure view pager adapter
        
        pagerAdapter = new InfoPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public final void onPageScrollStateChanged(int scrollState) { }
            
            @Override
            public final void onPageSelected(int position) {
                // Position indexes groups.stages directly, in the same order the adapter builds
                // its pages.
                BaseActivity.logProgramEvent("info_group", position, groups.stages.get(position));
            }
            
            @Override
            public final void onPageScrolled(int position, float offset, int offsetPixels) { }
            
        });
        
        // Configure tab strip
        
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        tabs.setAllCaps(getResources().getBoolean(R.bool.tab_all_caps));
        tabs.setViewPager(viewPager);
        tabs.setTextSize(Units.toPixels(15));
        tabs.setDividerColorResource(R.color.tab_strip_divider);
        tabs.setUnderlineColorResource(R.color.tab_strip_underline);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.tab_strip_indicator);
        
        // Set start page
        
        int startPage = getIntent().getIntExtra("start_page", 0);
        viewPager.setCurrentItem(startPage);
        
        // Hide tabs if only one page
        
        multiplePages = (groups.stages.size() > 1);
        // With one page or none the tabs collapse to zero size and the initial log is turned off,
        // so onResume logs nothing.
        if (!multiplePages) {
            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            logInitialContent = false;
        }
        
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        // Log initial content already displayed in onResume
        
        if (multiplePages && logInitialContent) {
            // The page listener reports later selections; this logs the page already on screen,
            // once, on the first resume after creation.
            int position = viewPager.getCurrentItem();
            BaseActivity.logProgramEvent("info_group", position, groups.stages.get(position));
            logInitialContent = false;
        }
    }
    
    // Pager adapters
    
    public final class InfoPagerAdapter extends FragmentPagerAdapter {
        
        // Constructor
        
        public InfoPagerAdapter(FragmentManager fm) {
            // Behavior 0 is BEHAVIOR_SET_USER_VISIBLE_HINT, the FragmentPagerAdapter mode that
            // sends setUserVisibleHint calls to created pages.
            super(fm, 0);
        }
        
        // Methods
        
        @Override
        public final androidx.fragment.app.Fragment getItem(int position) {
            // Each page gets its group as a parcelable and its position as an int in the fragment
            // arguments.
            Stage group = groups.stages.get(position);
            androidx.fragment.app.Fragment fragment = new InfoBarListFragment();
            Bundle args = new Bundle();
            args.putParcelable("dk.jaldedex.info_group", group);
            args.putInt("dk.jaldedex.info_group_id", position);
            fragment.setArguments(args);
            return fragment;
        }
        
        @Override
        public final int getCount() {
            return groups.stages.size();
        }
        
        @Override
        public final CharSequence getPageTitle(int position) {
            // Tab labels come from each group's dateText.
            return groups.stages.get(position).dateText;
        }
    }
    
}
