/*
 * Loads one kind of feed data on a background thread and caches it across loader starts, with the
 * kind fixed by type at construction. Type 0 parses XML from a URL into a Schedule, type 1 parses
 * a feed from a profile-built URL into an RssFeed, type 2 fetches JSON from the social network
 * named by the first account row, and any other type parses an EntryList. source and extra are
 * untyped inputs whose expected classes depend on type, so they must be set to match before
 * loadInBackground runs. Network helpers turn a non-200 status or an error into null or empty
 * text, and the fetch paths turn failures into empty containers, logged stack traces or alerts on
 * the activity. deliverResult stores each result, so onStartLoading can redeliver it and reload
 * only when content changed or nothing is cached.
 */
package app.feed;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import util.RemoteConfig;
import dk.jaldedex.common.activities.SocialActivity;
import androidx.loader.content.AsyncTaskLoader;
import app.screens.BaseActivity;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class SocialFeedLoader extends AsyncTaskLoader<Object> {

	public Object source;
	/**
	 * Last delivered result, kept so onStartLoading can hand it back without a reload;
	 * deliverResult casts every result to Parcelable, so each branch's return value must implement
	 * it or be null.
	 */
	public Parcelable result;
	/**
	 * Fixed at construction; loadInBackground branches on it, while the lifecycle methods switch
	 * on it with only a default case.
	 */
	public final int type;
	public Object extra;
	
	public SocialFeedLoader(final Context context, final String url) {
		super(context);

		// The URL constructor always yields type 0, and the cast makes a context that is not a
		// BaseActivity fail here with ClassCastException rather than later in the background.
		this.type = 0;
	    source = url;
	    extra = (BaseActivity) context;
	}
	
	/**
	 * source and extra stay null here and must be set before loading: type 1 needs a SimpleProfile
	 * and a BaseActivity, type 2 a SocialActivity and a Section, and any other type a URL
	 * string and a BaseActivity.
	 */
	public SocialFeedLoader(final Context context, final int type) {
		super(context);
		
		this.type = type;
	}
    
	/**
	 * Sends a GET with a 15 s connect limit and a 10 s read limit and returns the body only for
	 * status 200; any other status, or any exception while connecting, yields null. Only type 0
	 * uses it, and the other paths build their connections inline without the User-agent header.
	 */
	public static InputStream openStream(final URL url) {
		InputStream responsestream;
		try {
			final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000 /* milliseconds */);
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-agent", "mozilla");
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(true);
			// Starts the query
			urlConnection.connect();
				
			final int response = urlConnection.getResponseCode();
			Log.d("DEBUG", "The response is: " + response);
			responsestream = (response == 200) ? urlConnection.getInputStream() : null;
		}
		catch (Exception e) {
			responsestream = null;
		}

		return responsestream;
	}
	
	@Override
	public final Object loadInBackground() {
		// Each case returns its own container: Schedule for 0, RssFeed for 1, a PostList or null
		// for 2, and EntryList otherwise.
		switch (type) {
		case 0: {
			// This is our dataset for storing results
			Schedule content = new Schedule();	
			final BaseActivity act = ((BaseActivity)extra); // get our base activity from context
			
			try {
				if (act.isNetworkAvailable()) {
					// Create a new Xml Reader based on our Sax parser 
					final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					// Create a new handler for our parser
					reader.setContentHandler(new ContentParser());
					// Get our URL
					final URL url = new URL((String) source);
					Log.d("DEBUG", "DownLoading: " + url.toString());

					// openStream gives null for a non-200 reply or a connection error, and that
					// null still goes to the parser below.
					final InputStream responsestream = openStream(url);
					
					reader.parse(new InputSource(responsestream)); // And parse our xml
					// The result is read from the static ContentParser.content field, not from the
					// handler instance, and the null check keeps the empty Schedule when that
					// field is null.
					if (ContentParser.content != null) content = ContentParser.content; // finally save the results
				}
			} catch (final Exception e) {
				e.printStackTrace();
				// Any failure here, from a malformed URL to a parse error, shows the parse alert
				// and still returns the Schedule built above.
				act.showAlert(R.string.alert_title_parse, R.string.alert_message_parse, "results_parser_error");
			}
			
			return content;
		}
			
		case 1: 
			// This is our dataset for storing results
			final RssFeed rssfeed = new RssFeed();

			try {
				final BaseActivity act = ((BaseActivity)extra); // get our base activity from context
				// When offline, the empty feed comes back at once without opening a connection.
				if (!act.isNetworkAvailable()) return rssfeed;

				// Create a new Xml Reader based on our Sax parser 
				final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// Create a new handler for our parser
				final XmlFeedParser xmlhandler = new XmlFeedParser(0);
				// Both handler fields start null, and the parse fills currentContainer, which
				// becomes the result.
				xmlhandler.currentRecord = null; 
				xmlhandler.currentContainer = null;
				reader.setContentHandler(xmlhandler);
				
				// Get our URL
				final String urlstring = ((SimpleProfile) source).buildHomeUrl();
				Log.d("DEBUG", "Requesting URL: " + urlstring);
				
				URL url = new URL(urlstring);
				InputStream responsestream = null;
				
				try {
					final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			        urlConnection.setReadTimeout(10000 /* milliseconds */);
			        urlConnection.setConnectTimeout(15000 /* milliseconds */);
			        urlConnection.setRequestMethod("GET");
			        urlConnection.setDoInput(true);
			        urlConnection.setUseCaches(true);
	            	// Starts the query
	            	urlConnection.connect();

			    final int response = urlConnection.getResponseCode();
			    // A non-200 status leaves responsestream null and a connection error is only
			    // printed; the parse below runs in both cases.
			    if (response == 200)
			       responsestream = urlConnection.getInputStream();
	        } catch (final Exception e) 
	        {
	           e.printStackTrace();
	        }
        
				reader.parse(new InputSource(responsestream)); // And parse our xml
				// Because currentContainer starts null, a parse that never sets it returns null
				// here rather than the empty rssfeed; only an exception reaches the fallback
				// below.
				return (RssFeed) xmlhandler.currentContainer;    								// and return the results

			} catch (final Exception e) {
				e.printStackTrace();
			}	
			
			return rssfeed;
		case 2: {
			final SocialActivity activity = (SocialActivity) source;
			// When offline, this case returns null rather than an empty list, unlike the XML
			// cases.
			if (!activity.isNetworkAvailable()) return null;
			final Section accounts = (Section) extra;

			// Pick the loader for the account's network
			if (accounts.getRow(0).type.equals("facebook")) return fetchFacebook();
			if (accounts.getRow(0).type.equals("twitter")) return fetchTwitter();
			if (accounts.getRow(0).type.equals("instagram")) return fetchInstagram();
			if (accounts.getRow(0).type.equals("youtube")) return fetchYoutube();
			if (accounts.getRow(0).type.equals("flickr")) return fetchFlickr();
			// Only row 0 decides the network, compared case-sensitively, and any other type value
			// yields null.
			return null;
		}
		default:		
			// This is our dataset for storing results
			final String urlstring = (String) source;
			final EntryList feed = new EntryList();
			
			try {
				final BaseActivity activity = ((BaseActivity)this.extra); // get our base activity from context
				if (!activity.isNetworkAvailable()) return feed;
				// Create a new Xml Reader based on our Sax parser 
				final XMLReader xmlreader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// Create a new handler for our parser
				final XmlFeedParser xmlhandler = new XmlFeedParser(1);
				xmlhandler.currentRecord = null; 
				xmlhandler.currentContainer = null;
				xmlreader.setContentHandler(xmlhandler);
				
				// Get our URL
				Log.d("DEBUG", "Loading: " + urlstring);
				URL url = new URL(urlstring);
				InputStream responsestream = null;
				
				try {
					final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			        urlConnection.setReadTimeout(10000 /* milliseconds */);
			        urlConnection.setConnectTimeout(15000 /* milliseconds */);
			        urlConnection.setRequestMethod("GET");
			        urlConnection.setDoInput(true);
			        urlConnection.setUseCaches(true);
	            	// Starts the query
	            	urlConnection.connect();

			    final int response = urlConnection.getResponseCode();
			    if (response == 200)
			       responsestream = urlConnection.getInputStream();
	        } catch (final Exception e) 
	        {
	           e.printStackTrace();
	        }

				xmlreader.parse(new InputSource(responsestream)); // And parse our xml
				// As in type 1, a null currentContainer comes back as null, not as the empty feed.
				return (EntryList) xmlhandler.currentContainer;    // and return the results
			} catch (final Exception e) {
				e.printStackTrace();
			}	
			
			return feed;
		}
	}
	
	/**
	 * The cache is updated even while the loader is stopped, so a later onStartLoading can
	 * redeliver it; the single default case makes every type behave the same.
	 */
	@Override
	public final void deliverResult(final Object data) {

		switch (type) {
		default:
			// Keep the result and deliver it while started
			result = (Parcelable) data;
			if (isStarted()) super.deliverResult(data);
		    break;
		}
	}

    /**
     * Cancelling before clearing the cache means the next start finds result null and calls
     * forceLoad.
     */
    @Override
    public final void onReset() {
        // Ensure the loader is stopped
        cancelLoad();

        switch (type) {
        default:
            // At this point we can release the cached result.
            if (result != null) { result = null; }
            break;
        }
    }
	
    @Override
    public final void onStartLoading() {
		switch (type) {
		default:
			// Redelivers a cached result first; a load runs when nothing is cached or the content changed.
			if (result != null && isStarted()) super.deliverResult(result);
			
			// takeContentChanged also clears the changed flag, so one content change causes one
			// reload.
			if (takeContentChanged() || result == null) { forceLoad(); } 
			break;
		}
    }

    @Override
    public final void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public final void onCanceled(final Object data) {
        // Nothing to release for a cancelled result
    }
    
    
    /**
     * Reads the whole response as text. extra must be a Section, so this only works for type
     * 2 loaders.
     */
    public String getStringFromURL(final URL url) {

		final Section accounts = ((Section)this.extra);
		InputStream responsestream;
		try {
			final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setReadTimeout(10000 /* milliseconds */);
	        // Both limits are 10 s here, so connecting gets less time than in openStream.
	        urlConnection.setConnectTimeout(10000 /* milliseconds */);
	        urlConnection.setRequestMethod("GET");
	        urlConnection.setDoInput(true);
	        urlConnection.setUseCaches(true);
        	// Starts the query
        	urlConnection.connect();

		    final int response = urlConnection.getResponseCode();
		    responsestream = (response == 200) ? urlConnection.getInputStream() : null;
    } catch (final Exception e) {
       e.printStackTrace();
       responsestream = null;
    }
		String result;
		
		if (responsestream != null) {
			try {
				// An empty encoding field falls back to ISO-8859-1: encoding "" reads with
				// iso-8859-1, while "utf-8" decodes multi-byte text properly. The reader buffer
				// holds only 8 characters.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(responsestream,accounts.getRow(0).encoding.length()>0?accounts.getRow(0).encoding:"iso-8859-1"), 8);
				final StringBuilder sb = new StringBuilder();
	
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine strips line terminators, so each line gets "\n" back, turning CRLF
					// into LF and adding a final newline even if the body had none.
					sb.append(line + "\n");
				}
	        	responsestream.close();
				result = sb.toString();
			} 
			catch (final Exception e) {
				// A read or decoding error gives empty text, and the caller's JSONObject parse of
				// "" then throws into its outer catch.
				result = "";
				Log.e("StringBuilding", "Error converting result " + e.toString());
			}	
		}
		else {
			result = "";
		}
		return result;
	}

    /**
     * Reads the account's URL as text and turns each entry of the top-level "data" array into a
     * Post; an entry without a message, or one whose field reads fail, is skipped on its own, so
     * one bad entry does not drop the rest.
     */
    private PostList fetchFacebook() {

    	final SocialActivity activity = (SocialActivity) this.source;
    	final Section accounts = (Section) this.extra;
    	final PostList results = new PostList(0);
    	final Item account = accounts.getRow(0);

    	try {
    		String url = "";
    		// The whole URL is percent-encoded, every FBK token is replaced with the remote config
    		// value BL_FBK, and then only the listed escapes are turned back. Characters outside
    		// that list stay encoded, so a space stays "+" and "#" stays "%23", and the inserted
    		// value is not encoded. Because "%25" is restored after the others, a literal "%3A" in
    		// the account URL (encoded as "%253A") ends up as "%3A".
    		url = (URLEncoder.encode(account.url, "utf-8"));
    		url = url.replace("FBK", RemoteConfig.getString("BL_FBK"));
    		url = url.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");

    		URL uri = new URL(url);

    		Log.d("DEBUG", "Loading FB stream: " + account.url);
    		final String s = getStringFromURL(uri);
    		final JSONArray data = new JSONObject(s).getJSONArray("data");

    		// The pattern ends in a zone field, and a created_time that does not fit it throws
    		// ParseException, which makes the inner catch skip only that entry.
    		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");

    		for (int i = 0; i < data.length(); i++) {
    			final JSONObject obj = data.getJSONObject(i);
    			try {
    				final Post post = new Post(0);
    				if (!obj.has("message") || obj.isNull("message")) continue;
    				post.setBody(obj.getString("message"));
    				post.date = df.parse(obj.getString("created_time"));
    				post.subheader = account.user;
    				if (obj.has("from")) {
    					final JSONObject from = obj.getJSONObject("from");
    					post.setDescription(from.getString("name"));
    					// Without a "from" object, the account user stands in as the description
    					// and room is not assigned here.
    					post.room = from.getString("id");
    				} else {
    					post.setDescription(post.subheader);
    				}
    				// Fall back to the poster's profile picture when the account has no thumbnail
    				post.speaker = (!StringUtils.isEmpty(account.thumb) ? account.thumb : "https://graph.facebook.com/" + post.room + "/picture?type=normal").replace("http:", "https:");
    				post.key = obj.getString("id");
    				if (obj.has("full_picture")) post.setImageUrl(obj.getString("full_picture"));
    				// The web link is built from the account user and getKey().
    				post.headline = "https://www.facebook.com/" + account.user + "/posts/" + post.getKey();
    				Log.d("DEBUG", "PictureUrl: " + post.imageUrl);

    				results.addItem(post);
    			} catch (final Exception e1) {
    				Log.d("DEBUG", "Error parsing JSONObject for FB");
    			}
    		}
    	} catch (final Exception e) {
    		Log.d("DEBUG", "Error loading FB stream");
    		e.printStackTrace();
			// Reached when building the URL, fetching, or reading a "data" array from the body
			// fails; posts added before the failure stay in results.
			activity.showAlert(R.string.social_alert_title, R.string.social_alert_message, "social_parser_error");
    	}

    	return results;
    }

    /**
     * Every call shows the social alert and returns an empty PostList(1), so callers get the same
     * list shape as the other fetchers instead of null.
     */
    private PostList fetchTwitter() {

    	final SocialActivity activity = (SocialActivity) this.source;
    	final Section accounts = (Section) this.extra;
    	final PostList results = new PostList(1);

    	try {
    		// The Twitter client (app-only auth with BL_TWK / BL_TWS) is not part of the app, so
    		// the search is never made.
    		final String query = accounts.getRow(0).url.concat(" -RT");
    		Log.d("DEBUG", "Searching Twitter for query: " + query);
    		accounts.getRow(0).url.replace("#", "").replace("@", "");
    		// The search always ends here and is reported as a failure below
    		throw new NullPointerException();
    	} catch (final Exception e) {
    		Log.d("DEBUG", "Error searching Twitter");
    		e.printStackTrace();
			activity.showAlert(R.string.social_alert_title, R.string.social_alert_message, "social_parser_error");
    	}

    	return results;
    }
    
    /**
     * Reads the "items" array and maps each item's snippet to a Post: the title goes to location,
     * the description to body and the channel title to description. Items without a snippet, or
     * with any field read that fails, are skipped one by one.
     */
    private PostList fetchYoutube() {
    	
    	final SocialActivity activity = (SocialActivity) this.source;
    	final Section accounts = (Section) this.extra;
    	final PostList results = new PostList(3);
    	
    	try {
    		String url = "";
    		url = (URLEncoder.encode(accounts.getRow(0).url, "utf-8"));
    		// Same encoding, token swap and partial decode as in fetchFacebook, here with the YTK
    		// token and BL_YTK.
    		url = url.replace("YTK", RemoteConfig.getString("BL_YTK"));      
    		url = url.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");

    		URL uri = new URL(url);
    		
    		Log.d("DEBUG", "Loading YouTube stream: " + accounts.getRow(0).url);
    		final String s = getStringFromURL(uri);
    		final JSONArray videos = new JSONObject(s).getJSONArray("items");
    		
    		// The pattern has no zone field, so publishedAt is read in the device's default zone,
    		// and parse ignores any text after the seconds.
    		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    			
    		for (int i = 0; i < videos .length(); i++) {
    			final JSONObject obj = videos.getJSONObject(i);
    			try {
    				final Post post = new Post(3); 
    				if (!obj.has("snippet") || obj.isNull("snippet")) continue;
    				final JSONObject data =  obj.getJSONObject("snippet");
    				post.location = data.getString("title");
    				post.setBody(data.getString("description"));
    				post.setDescription(data.getString("channelTitle"));
    				post.date = df.parse(data.getString("publishedAt"));
    				post.date = df.parse(data.getString("publishedAt"));	
    				
    				// The video id comes from snippet.resourceId when present, otherwise from the
    				// item's own id object, and the watch link below is built from it.
    				post.key = (data.has("resourceId")?data.getJSONObject("resourceId").getString("videoId"):obj.getJSONObject("id").getString("videoId"));

    				post.headline = "https://www.youtube.com/watch?v=" + post.getKey();
    				final JSONObject pictures = data.getJSONObject("thumbnails");
    				post.setImageUrl(pictures.getJSONObject("medium").getString("url"));	
    				post.speaker = accounts.getRow(0).thumb.replace("http:", "https:");
	    				
	    			// With social_standard_thumbs set, the "standard" thumbnail replaces "medium"
	    			// and the title replaces the description as body; an item without "standard"
	    			// then throws and is skipped whole.
	    			if (activity.getResources().getBoolean(R.bool.social_standard_thumbs)) {
	    				post.setImageUrl(pictures.getJSONObject("standard").getString("url"));					
	    				post.setBody(post.location);		    				
	    			}
    				
    				results.addItem(post);
    			} catch (final Exception e1) {
    				Log.d("DEBUG", "Error parsing JSONObject for Youtube");
    			}
    		}    		
    	} catch (final Exception e) {
    		Log.d("DEBUG", "Error loading YouTube stream");
    		// Unlike the other fetchers, a failure here is only logged, with no alert on the
    		// activity.
    		e.printStackTrace();
    	}
    	
    	return results;
    }
    
    /**
     * Keeps only entries whose media_type equals "image", ignoring case, and maps media_url,
     * permalink, caption and timestamp into a Post.
     */
    private PostList fetchInstagram() {
    	
    	final SocialActivity activity = (SocialActivity)this.source;
    	final Section accounts = (Section) this.extra;
    	final PostList results = new PostList(2);
    	
    	try {
    		String url = "";
    		url = (URLEncoder.encode(accounts.getRow(0).url, "utf-8"));
    		url = url.replace("INK", RemoteConfig.getString("BL_INK"));      
    		url = url.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");

    		URL uri = new URL(url);
    		
    		Log.d("DEBUG", "Loading Instagram stream: " + accounts.getRow(0).url);
    		final String s = getStringFromURL(uri);
    		final JSONArray data = new JSONObject(s).getJSONArray("data");
    		
    		final Item account = accounts.getRow(0);
    		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
    			
    		for (int i = 0; i < data .length(); i++) {
    			final JSONObject obj = data.getJSONObject(i);
    			try {
    				final Post post = new Post(2); 
    				if (!obj.has("media_type") || !obj.getString("media_type").equalsIgnoreCase("image")) continue;    				
    				post.key = obj.getString("id");
    				post.setImageUrl(obj.getString("media_url"));	
    				post.headline = obj.getString("permalink");
    				// optString gives an empty caption instead of throwing when the field is
    				// absent.
    				post.setBody(obj.optString("caption"));
    				post.setDescription(StringUtils.displayName(account.user, account.title));
    				post.subheader = account.user;
    				post.speaker = account.thumb.replace("http:", "https:");
    				post.date = df.parse(obj.getString("timestamp"));

    				boolean blocked = false;
    				// Get the blocked list, if any
    				if (account.blocked.length() > 0) {
    					for (final String blockedstring : account.blocked.split(",")) {
    						if (blockedstring.equals(post.room) || post.description.toLowerCase().contains(blockedstring) || post.subheader.toLowerCase().contains(blockedstring)) { blocked = true; break; }
    					}
    				}
    				if (blocked) continue;
    				results.addItem(post);
    			} catch (final Exception e1) {
    				Log.d("DEBUG", "Error parsing JSONObject for Instagrem");
    			}
    		}    		
    	} catch (final Exception e) {
    		Log.d("DEBUG", "Error loading Instagram stream");
    		e.printStackTrace();
			activity.showAlert(R.string.social_alert_title, R.string.social_alert_message, "social_parser_error");
    	}
    	
    	return results;
    }
 
    /**
     * Walks each collection in "collections.collection" and its "set" array, making one Post per
     * set with the collection title as description and the set title as location.
     */
    public PostList fetchFlickr() {
    	final SocialActivity activity = (SocialActivity)this.source;
    	final Section accounts = (Section) this.extra;    	
    	final PostList results = new PostList(4);
    	
    	try {
    		String url = "";
    		url = (URLEncoder.encode(accounts.getRow(0).url, "utf-8"));
    		// Same encoding, token swap and partial decode as in fetchFacebook, here with FLK and
    		// BL_FLK.
    		url = url.replace("FLK", RemoteConfig.getString("BL_FLK"));      
    		url = url.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");

    		URL uri = new URL(url);
    		
    		Log.d("DEBUG", "Loading Flickr stream: " + accounts.getRow(0).url);
    		final String s = getStringFromURL(uri);
    		final JSONArray collections = new JSONObject(s).getJSONObject("collections").getJSONArray("collection");
    			
    		// Both loops stop at 25, so at most 25 × 25 = 625 posts come back; for example, 30
    		// collections of 40 sets each still give 625.
    		for (int i = 0, s1 = Math.min(collections.length(),25); i < s1; i++) {
    			final JSONObject collection = collections.getJSONObject(i);
    			// A collection without a "set" array throws outside the inner try, which ends the
    			// whole walk in the outer catch and keeps the posts gathered so far.
    			final JSONArray sets = collection.getJSONArray("set");
    			for (int j = 0, s2 = Math.min(sets.length(),25); j < s2; j++) {
    				final JSONObject obj = sets.getJSONObject(j);
    				try {
        				final Post post = new Post(4); 
        				post.setDescription(collection.getString("title"));
        				post.location = obj.getString("title");
        				post.setBody(obj.getString("description"));
        				post.key = obj.getString("id");
        				post.speaker = accounts.getRow(0).thumb.replace("http:", "https:");
    					// Sets carry no date here, so every post gets the epoch, Date(0).
    					post.date = new Date(0);
    					
    				if (activity.getResources().getBoolean(R.bool.social_standard_thumbs)) {				
    					post.setBody(post.location);		
    				}
    				
    					results.addItem(post);
    				} catch (final Exception e1) {
    					Log.d("DEBUG", "Error parsing JSONObject for Flickr");
    				}	    	    		
    			}
    		}    		
    	} catch (final Exception e) {
    		Log.d("DEBUG", "Error loading FLickr stream");
    		e.printStackTrace();
			activity.showAlert(R.string.social_alert_title, R.string.social_alert_message, "social_parser_error");
    	}
    	
    	return results;
    }
    

}
