/*
 * Shows social feed groups as tabbed pages. The group list (socialConfig) comes from a local or
 * bundled XML file parsed by ContentParser, or, when the intent carries "social_data_url", from a
 * SocialFeedLoader run as loader 999. setupPager then builds the adapter and starts one loader per
 * recognized service group through SocialLoaderCallbacks. Those callbacks merge each result into
 * the shared socialStream list that every page fragment is given. PhotosetInfoTask fills in
 * photoset metadata, counts finished tasks in loadedCount and refreshes the pager in batches of
 * six.
 */
package dk.jaldedex.common.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import formats.Units;
import util.StringUtils;
import util.RemoteConfig;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.Item;
import app.feed.Post;
import app.feed.PostList;
import app.feed.Schedule;
import app.feed.Section;
import app.feed.SocialFeedLoader;
import app.feed.Stage;
import app.screens.BaseActivity;
import app.screens.SocialStreamFragment;
import app.screens.ThemedActivity;

public class SocialActivity extends ThemedActivity 
{
	/**
	 * Group configuration: each Stage is one tab, and the first row of its first session holds the
	 * service type string.
	 */
	public Day socialConfig;
	/**
	 * Combined stream that SocialLoaderCallbacks replaces with a newly merged list after each feed
	 * loads; pages receive it when created and again on every pager refresh.
	 */
	public PostList socialStream;
	
	/**
	 * Service index of the first group (see indexOfService); it decides whether a finished loader
	 * may dismiss the progress dialog.
	 */
	public int streamType = 0;
	public String dataUrl;
	public ViewPager viewPager;
	public SocialPagerAdapter pagerAdapter;
	
	public final SocialLoaderCallbacks loaderCallbacks = new SocialLoaderCallbacks(this);

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.single_pager);

		setTitleIfEmpty(R.string.social_activity_title);
		
		// A non-empty URL switches to network loading; otherwise the groups are read from XML
		// below.
		dataUrl = getIntent().getStringExtra("social_data_url");
		
		// Created before any loader starts, because SocialLoaderCallbacks reads its items on every
		// load.
		socialStream = new PostList(6);

		if(StringUtils.isEmpty(dataUrl))
		{
			try 
			{
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				SAXParser saxP = saxPF.newSAXParser();
				XMLReader reader = saxP.getXMLReader();
				ContentParser parser = new ContentParser();
				reader.setContentHandler(parser);
				
				// read the XML data
				String dataFile = getIntent().getStringExtra("social_data.xml");

				// Alternative data file
				if(dataFile != null)
				{
					// Only the exact name "photo_data.xml" changes the title; any other supplied
					// file keeps the social title.
					if(dataFile.equals("photo_data.xml"))
					{
						setTitle(R.string.photos_title);
					}
				}
				else
				{
					dataFile = "social_data.xml";
				}
				
				// A null result means no local override, and the bundled raw resource is parsed
				// instead.
				BufferedInputStream file = AppConfig.openFile(this, dataFile);
				
				// check if local override exists
				if (file != null) 
				{
					InputSource inputSource = new InputSource(file);
					reader.parse(inputSource);
				}
				// Try substitute data file instead
				else
				{
					// Any name other than "photo_data.xml" falls back to the bundled social data,
					// even a custom file name.
					if(dataFile.equals("photo_data.xml"))
						reader.parse(new InputSource(getResources().openRawResource(R.raw.photo_data)));
					else
						reader.parse(new InputSource(getResources().openRawResource(R.raw.social_data)));
				}
				
				// Reads the static ContentParser.content filled by the parse above and picks the
				// entry tagged social_schedule_tag.
				socialConfig = ContentParser.content.findEntry(getString(R.string.social_schedule_tag));
			} 
			catch (Exception e) 
			{
				// On any parse failure a new Day is used, so setupPager below still runs.
				socialConfig = new Day();
				System.out.println(e);
			}

			setupPager();
		}
		else 
		{
			// Used until loader 999 finishes; setupPager then runs from
			// streamLoaderCallbacks.onLoadFinished instead of here.
			socialConfig = new Day();

			// Fetch social data from the data url
			LoaderManager.getInstance(this).initLoader(999, null, streamLoaderCallbacks);
		}

		// The null check shows the alert only on first creation, not when the activity is
		// recreated from saved state.
		if(!isNetworkAvailable() && savedInstanceState == null)
		{	// No connection
			showAlert(R.string.app_no_network_alert_title, R.string.app_no_network_alert, "app_no_network_alert_title");
		}
	}
	
	/*
	 * Map service string to index (6 is the mixed stream)
	 */
	public static int indexOfService(String serviceString)
	{
		// Matching ignores case, and any unmatched string, such as "mix", gives 6; e.g. "Flickr"
		// gives 4.
		int serviceIndex = 6;

		if(serviceString.toLowerCase().equals("facebook"))
			serviceIndex = 0;
		else if(serviceString.toLowerCase().equals("twitter"))
			serviceIndex = 1;
		else if(serviceString.toLowerCase().equals("instagram"))
			serviceIndex = 2;
		else if(serviceString.toLowerCase().equals("youtube"))
			serviceIndex = 3;
		else if(serviceString.toLowerCase().equals("flickr"))
			serviceIndex = 4;
		
		return serviceIndex;
	}
	
	/*
	 * SETUP MAIN PAGER
	 */
	public void setupPager() 
	{
		pagerAdapter = new SocialPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);		
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) 
			{
				BaseActivity.logIndexedEvent("social_group", position, pagerAdapter.getPageTitle(position).toString());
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
		
		// streamType follows the first group, so when that group is a single service, only that
		// service's loader dismisses progress.
		if(socialConfig.stages.size() > 0)
			streamType = indexOfService(socialConfig.getFirstStage().getSession(0).getRow(0).type);

		int serviceIndex;
		
		for(Stage stage : socialConfig.stages)
		{
			// Each recognized service uses its index as its loader id, so findServiceGroup can map
			// the id back to its group.
			serviceIndex = indexOfService(stage.getSession(0).getRow(0).type);
			
			// Mixed groups start no loader of their own; two groups of the same service share one
			// id, and initLoader reuses the loader already running under it.
			if(serviceIndex != 6)
				LoaderManager.getInstance(this).initLoader(serviceIndex, null, loaderCallbacks);
		}
		
		if(socialConfig.stages.size() < 2)
		{
			// With fewer than two groups the tab strip collapses to zero size, and onResume does
			// not log the initial page.
			tabStrip.setLayoutParams(new LinearLayout.LayoutParams(0,0));
			logInitialContent = false;
		}
	}
	
	@Override 
	public void onBackPressed()
	{
		// Only loader id 0, the "facebook" group, is destroyed here.
		LoaderManager.getInstance(this).destroyLoader(0);
		
		super.onBackPressed();
	}
	
	public Section findServiceGroup(int serviceType)
	{
		Section serviceSession = null;
		
		// Any id outside 0–4, including 6, searches for a group typed "mix".
		String findService = "mix";
		
		switch (serviceType) 
		{
			case 0:
				findService = "facebook";
			break;
			case 1:
				findService = "twitter";
			break;
			case 2:
				findService = "instagram";
			break;
			case 3:
				findService = "youtube";
			break;
			case 4:
				findService = "flickr";
			break;
		}

		// Find social session
		for(Stage aDay : socialConfig.stages)
		{
			// Only the first session and its first row of each group are checked; the first match
			// wins, and null is returned when no group matches.
			Section session = aDay.getSession(0);
			
			Item playList = session.getRow(0);
				
			// Get shared social feed
			if(playList.type.toLowerCase().equals(findService))
			{
				serviceSession = session;
				break;
			}
		}
		
		return serviceSession;
	}

	/*
	 * CREATE MENU
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		// logInitialContent is inherited; the initially shown page is logged once, and only after
		// the pager exists.
		if(pagerAdapter != null && logInitialContent)
		{
			BaseActivity.logIndexedEvent("social_group", viewPager.getCurrentItem(), pagerAdapter.getPageTitle(viewPager.getCurrentItem()).toString());
			logInitialContent = false;
		}
	}

	/*
	 * PAGER ADAPTER
	 */
	public final class SocialPagerAdapter extends FragmentPagerAdapter 
	{
		public SocialPagerAdapter(FragmentManager fragmentManager) 
		{
			super(fragmentManager, 0);
		}

		@Override
		public Fragment getItem(int position) 
		{
			// Each page gets its group and the stream as it stands at creation time.
			Stage stage = socialConfig.stages.get(position);

			Bundle stateBundle = new Bundle();
			stateBundle.putParcelable("social_group", stage);
			stateBundle.putParcelable("social_stream", socialStream);
			
			SocialStreamFragment streamFragment = new SocialStreamFragment();
			streamFragment.setArguments(stateBundle);
				
			Log.d("DEBUG", "Created SocialFragment (" + stage.dateText + ")");
			
			return streamFragment;
		}

		@Override
		public int getCount() 
		{
			return socialConfig.stages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			Stage stage = socialConfig.stages.get(position);

			return stage.dateText;
		}

		@Override
		public int getItemPosition(Object object) 
		{
			// notifyDataSetChanged calls this for each live page. Attached fragments get the
			// newest socialStream pushed into their adapter and their refresh spinner stopped. The
			// cast relies on getItem creating only SocialStreamFragment pages.
			SocialStreamFragment fragment = (SocialStreamFragment)object;
			PostList nextStream = socialStream;

			if(fragment.isAdded())
			{
				// Reload fragment
				fragment.stream = nextStream;
				fragment.adapter.reload(nextStream);

				if(fragment.refreshLayout != null) 
					fragment.refreshLayout.setRefreshing(false);
			}

			// POSITION_UNCHANGED keeps every page, so a data change updates the live
			// fragments above instead of recreating them.
			return POSITION_UNCHANGED;
		}
	}
	
	/*
	 * SOCIAL DATA LOADER
	 */
	public final LoaderManager.LoaderCallbacks<Object> streamLoaderCallbacks = new LoaderManager.LoaderCallbacks<Object>() 
	{
		@Override
	    public Loader<Object> onCreateLoader(int id, Bundle args)
		{
	    	// Loader 999 shows the progress dialog while the remote group list loads.
	    	showProgress(getString(R.string.progress_message));
	    	
	        return new SocialFeedLoader(SocialActivity.this, dataUrl);
	    }

	    @Override
	    public void onLoadFinished(Loader<Object> loader, Object data) 
	    {
	    	Schedule streams = (Schedule) data;

	       	// Update streams list
	    	if(streams != null)
	    	{
	    		// A non-null result replaces the groups and builds the pager; a null result leaves
	    		// the new empty Day and builds no pager.
	    		socialConfig = streams.findEntry(getString(R.string.social_schedule_tag));
	    	
	    		setupPager();
	    	}
	    	
	    	// Progress is dismissed after 250 whether or not data arrived.
	    	dismissProgressDelayed(250);
	    }

	    @Override
	    public void onLoaderReset(Loader<Object> loader) 
	    {	
	    	dismissProgressDelayed(250);
	    }
	 };
	
	/*
	 * FLICKR PHOTOSET METADATA LOADER
	 */
	public int loadedCount = 0;
	
	/**
	 * Fills one photoset Post from a JSON metadata request on a background thread, then counts
	 * itself done in onPostExecute on the UI thread.
	 */
	public final class PhotosetInfoTask extends AsyncTask<Void, Void, Void> 
	{
		public Post photoset;
		public final Item streamInfo;
		
		public PhotosetInfoTask(Post photoset, Item streamInfo)
		{
			this.streamInfo = streamInfo;
			this.photoset = photoset;
		}

		/**
		 * Returns the whole body, each line ending in "\n", or "" when connecting fails, the
		 * status is not 200, or decoding fails; "" then makes the JSON parse in doInBackground
		 * throw, so no fields are set.
		 */
		public String fetchText(URL url) 
		{
			InputStream stream = null;

			try 
		    {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setUseCaches(true);
				
		        // Starts the query
				conn.connect();
		        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
		        	stream = conn.getInputStream();
		    } 
		    catch (Exception e) 
		    {
		        e.printStackTrace();
		    }

			if(stream != null)
			{
				try
				{
					// The row's own encoding is used when non-empty, otherwise ISO-8859-1.
					String encoding = streamInfo.encoding.length() > 0 ? streamInfo.encoding : "iso-8859-1";

					BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding), 8);
					StringBuilder builder = new StringBuilder();

					String line;
					while((line = reader.readLine()) != null)
						builder.append(line + "\n");

					stream.close();

					return builder.toString();
				}
				catch (Exception e)
				{
					Log.e("FlickrPhotosetInfoLoader", "Error converting result " + e.toString());
				}
			}

		    return "";
		}
		
		@Override
		protected Void doInBackground(Void ... params) 
		{
			Post newPhotoset = photoset;
			URL streamUrl = null;

			try 
			{
				// The URL template's "FLK" token is replaced by the remote config value "BL_FLK",
				// and "PID" by the photoset key.
				String urlString = streamInfo.url.replace("FLK", RemoteConfig.getString("BL_FLK"));
				urlString = urlString.replace("PID", photoset.getKey());
				
				streamUrl = new URL(urlString);

				// Get JSON for photoset metaData
				String resultData = fetchText(streamUrl);

				JSONObject json = new JSONObject(resultData);
				JSONObject set = json.getJSONObject("photoset");
				
		        if(set != null)
		        {
		        	String userName = set.getString("username");
		        	
		        	newPhotoset.setDescription(userName);
		        	
		        	String photoId = set.getString("primary");
		        	String photoSecret = set.getString("secret");
		        	
		        	// link becomes "<primary>_<secret>", which also names the image file; e.g.
		        	// primary 123 and secret abc give ".../123_abc.jpg" on the farm and server
		        	// taken from the JSON.
		        	newPhotoset.link = photoId + "_" + photoSecret;

		        	String imageUrlString = "https://farm" + set.getString("farm") + ".staticflickr.com/" + set.getString("server") + "/" + newPhotoset.link + ".jpg";
		        	
		        	newPhotoset.setImageUrl(imageUrlString);
		        	
		        	// The page link uses the username just stored as description, lowercased.
		        	newPhotoset.headline = "https://www.flickr.com/photos/" + newPhotoset.description.toLowerCase() + "/sets/" + newPhotoset.getKey();

		        	// The photo count and view count are kept in the post's comments and likes
		        	// fields.
		        	newPhotoset.comments = set.getInt("count_photos");
		        	newPhotoset.likes = set.getInt("count_views");

		        	// date_create is in seconds; times 1000 gives the milliseconds Date expects,
		        	// e.g. 1500000000 becomes 1500000000000.
		        	long timeStamp = set.getLong("date_create") * 1000;
		        	
		        	newPhotoset.date = new Date(timeStamp);
		        }
			} 
			catch (Exception e) 
			{
				Log.d("DEBUG", "Error loading FLickr stream");
				e.printStackTrace();
			}

			// newPhotoset is the same object as photoset, so the changes above were made in place.
			photoset = newPhotoset;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			// onPostExecute runs on the UI thread, so the tasks' increments do not race.
			loadedCount++;
				
			// Refreshes after every sixth finished task and once the count reaches the stream
			// size; e.g. with 14 stream items it refreshes at 6, 12 and 14.
			if(loadedCount >= socialStream.items.size() || loadedCount % 6 == 0)
			{
				pagerAdapter.notifyDataSetChanged();

				// 4 is the Flickr stream
				if(streamType == 4)
					dismissProgressDelayed(250);
	    	}
		}
	}
	
}
