/*
 * Loads a schedule from XML, either training or program data, and shows one tab per stage of the
 * entry for the app language. onCreate parses the file with a SAX ContentParser and takes the Day
 * from the parser's static content. It then builds a ViewPager holding a ProgramListFragment per
 * stage, with a tab strip above it. The activity finishes when no Day is found. Tab selections are
 * logged, and onResume logs the starting tab once when there are several.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import java.io.BufferedInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.Stage;
import formats.Units;
import app.screens.BaseActivity;
import app.screens.ProgramListFragment;
import app.screens.ThemedActivity;

public class ProgramActivity extends ThemedActivity {

    public ProgramPagerAdapter pagerAdapter;
    public ViewPager pager;
    public Day program;
    public boolean hasMultipleGroups;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupLayout(R.layout.activity_program);
		
		setTitleIfEmpty(R.string.title_program);

        // An optional screen_name extra replaces the inherited screenName.
        String screenName = getIntent().getStringExtra("screen_name");
        if (!TextUtils.isEmpty(screenName)) {
            this.screenName = screenName;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            ContentParser contentParser = new ContentParser();
            xr.setContentHandler(contentParser);

            // The extra keyed program_data.xml names the file; without it the program file is
            // read.
            String dataFile = getIntent().getStringExtra("program_data.xml");
            if (dataFile == null) {
                dataFile = "program_data.xml";
            }

            InputSource fp = null;

            BufferedInputStream stream = AppConfig.openFile(this, dataFile);

            // Only training_data.xml selects the training title and the bundled training resource;
            // any other name uses the program ones. The bundled raw resource is parsed whenever
            // AppConfig.openFile returns null.
            if (dataFile.equals("training_data.xml")) {
                setTitle(R.string.title_training);
                fp = (stream != null) ? new InputSource(stream) : new InputSource(getResources().openRawResource(R.raw.training_data));
            } else {
                setTitle(R.string.title_program);
                fp = (stream != null) ? new InputSource(stream) : new InputSource(getResources().openRawResource(R.raw.program_data));
            }

            xr.parse(fp);

            // Parsing fills ContentParser's static content, and the entry for the current language
            // is taken from it.
            program = ContentParser.content.findEntry(App.getLanguage());

        } catch (Exception e) {
            // Errors are only printed; program then stays null and the check below ends the
            // activity.
            System.out.println(e);
        }

        if (program == null) {
            finish();
            return;
        }

        pagerAdapter = new ProgramPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                BaseActivity.logProgramEvent("schedule_group", position, program.stages.get(position));
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.program_tabs);
        tabs.setAllCaps(getResources().getBoolean(R.bool.pager_text_all_caps));
        tabs.setViewPager(pager);
        tabs.setTextSize(Units.toPixels(15));
        tabs.setDividerColorResource(R.color.dividers);
        tabs.setUnderlineColorResource(R.color.tab_indicator);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.blue);

        // start_page chooses the initial tab, 0 if absent.
        int resumePage = this.getIntent().getIntExtra("start_page", 0);
        pager.setCurrentItem(resumePage);

        hasMultipleGroups = program.stages.size() > 1;
        if (!hasMultipleGroups) {
            // With a single stage the tab strip gets zero size, and turning off logInitialContent
            // keeps onResume from logging.
            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            logInitialContent = false;
        }
    }

	/**
	 * Provides a fragment for each program group.
	 */
	public final class ProgramPagerAdapter extends FragmentPagerAdapter {
	
		public ProgramPagerAdapter(FragmentManager fm) {
			super(fm, 0);
		}
	
		@Override
		public final int getCount() {
			return program.stages.size();
		}
	
		@Override
		public final Fragment getItem(int position) {
			// Each fragment receives its stage as the program_group argument.
			Stage stage = program.stages.get(position);
			ProgramListFragment fragment = new ProgramListFragment();
			Bundle args = new Bundle();
			args.putParcelable("program_group", stage);
			fragment.setArguments(args);
			return fragment;
		}
	
		@Override
		public final CharSequence getPageTitle(int position) {
			// Tab titles are the stages' dateText.
			return program.stages.get(position).dateText;
		}

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Logs the tab showing at resume only while logInitialContent is true and there are
        // several stages. Clearing the flag keeps later resumes from logging again.
        if (hasMultipleGroups && logInitialContent) {
            int i = pager.getCurrentItem();
            BaseActivity.logProgramEvent("schedule_group", i, program.stages.get(i));
            logInitialContent = false;
        }
    }
}
