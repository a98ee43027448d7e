/*
 * Shows video groups as tabbed pages, each page a VideoFragment built from the first row of its
 * group's first session. The groups come from the "dk.jaldedex.video-config" Parcelable extra or,
 * without it, from a local or bundled video_data.xml parsed by ContentParser. Play buttons call
 * onVideoPlayClick, which checks the network and forwards the click to the current page's
 * fragment, found by the tag FragmentPagerAdapter gives it. Page changes and the initially shown
 * page are logged as program events.
 */
package dk.jaldedex.common.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.BufferedInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import formats.Units;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.Item;
import app.feed.Section;
import app.feed.Stage;
import app.screens.BaseActivity;
import app.screens.ThemedActivity;
import app.screens.VideoFragment;

public class VideoActivity extends ThemedActivity implements MediaPlayer.OnVideoSizeChangedListener
{
	public Day config;
	public boolean multipleGroups;
	
	public VideoPagerAdapter pagerAdapter;
	
	public ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.single_pager);

		setTitleIfEmpty(R.string.video_activity_title);

		// Check for config parameter
		config = getIntent().getParcelableExtra("dk.jaldedex.video-config");

		if(config == null)
		{
			// Video schedule from XML
			try 
			{
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser();
				XMLReader reader = saxP.getXMLReader();
				ContentParser parser = new ContentParser();
				reader.setContentHandler(parser);

				String dataFile = "video_data.xml";
				
				// A null result means no local override, so the bundled raw video_data is parsed
				// instead.
				BufferedInputStream file = AppConfig.openFile(this, dataFile);
				
				// check if local override exists
				if (file != null) 
				{
					InputSource inputSource = new InputSource(file);
					reader.parse(inputSource);
				}
				else
				{
					reader.parse(new InputSource(getResources().openRawResource(R.raw.video_data)));
				}
			} 
			catch (Exception e) 
			{
				// A parse failure is only printed; config is still read from ContentParser.content
				// below.
				System.out.println(e);
			}

			// Selects the entry with the same social_schedule_tag that SocialActivity uses.
			config = ContentParser.content.findEntry(getString(R.string.social_schedule_tag));
		}

		pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
 
		viewPager = (ViewPager) findViewById(R.id.pager);		
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) 
			{
				BaseActivity.logProgramEvent("video_group", position, config.stages.get(position));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabStrip.setAllCaps(getResources().getBoolean(R.bool.tabs_all_caps_bool));
		tabStrip.setViewPager(viewPager);
		tabStrip.setTextSize(Units.toPixels(15));
		tabStrip.setDividerColorResource(R.color.tab_strip_divider);
		tabStrip.setUnderlineColorResource(R.color.tab_strip_underline);
		tabStrip.setUnderlineHeight(1);
		tabStrip.setIndicatorColorResource(R.color.tab_strip_indicator);

		int startPage = getIntent().getIntExtra("start_page", 0);
		// Runs after the adapter is set, so start_page can select an existing page; ViewPager
		// clamps a value out of range.
		viewPager.setCurrentItem(startPage);
		
		multipleGroups = config.stages.size() > 1;
			
		if(!multipleGroups)
		{
			// A single group collapses the tab strip, and onResume skips logging the initial page.
			tabStrip.setLayoutParams(new LinearLayout.LayoutParams(0,0));
			logInitialContent = false;
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// The initial page is logged once, and only with several groups.
		if(multipleGroups && logInitialContent)
		{
			int pageIndex = viewPager.getCurrentItem();
			BaseActivity.logProgramEvent("video_group", pageIndex, config.stages.get(pageIndex));
			logInitialContent = false;
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
	{
		Log.d("DEBUG", "onVideoSizeChanged called");
	}

	/*
	 * PLAY BUTTON CLICK HANDLER
	 */
	public void onVideoPlayClick(View view) 
	{
		// Check network connection before launching player
		if(isNetworkAvailable())
		{
			// The adapter finds the live fragment of the current page to handle the click.
			pagerAdapter.onVideoPlayClick(viewPager, view);
		}
		else
		{	// No connection
			showAlert(R.string.app_no_network_alert_title, R.string.app_no_network_alert, "app_no_network_alert");
		}
	}

	/*
	 * PAGER ADAPTER
	 */
	public final class VideoPagerAdapter extends FragmentPagerAdapter 
	{
		public final FragmentManager fragmentManager;
		
		public VideoPagerAdapter(FragmentManager fm) 
		{
			super(fm, 0);
			
			// Kept so onVideoPlayClick can look up live fragments by tag.
			this.fragmentManager = fm;
		}
	 
		@Override
		public Fragment getItem(int position) 
		{
			Stage stage = config.stages.get(position);

			Section serviceSession = stage.getSession(0);
			
			Item videoItem = serviceSession.getRow(0);
			
			Bundle stateBundle = new Bundle();
	        stateBundle.putParcelable("dk.jaldedex.video_data", videoItem);
	        
			VideoFragment fragment = new VideoFragment();
	        fragment.setArguments(stateBundle);
	        
			return fragment;
		}

		@Override
		public int getCount() 
		{
			return config.stages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			Stage stage = config.stages.get(position);

			return stage.dateText;
		}
		
		public void onVideoPlayClick(ViewPager viewPager, View v)
		{
			// FragmentPagerAdapter tags fragments "android:switcher:<pager id>:<item id>", and the
			// item id defaults to the position; e.g. pager id 42 on page 1 gives
			// "android:switcher:42:1".
			String fragmentTag = "android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem();
			
			VideoFragment frag = (VideoFragment) fragmentManager.findFragmentByTag(fragmentTag);
			
			// The click is dropped if the page's fragment is not attached.
			if(frag != null)
				frag.onVideoPlayClick(v);
		}
	}

}
