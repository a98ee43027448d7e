/*
 * Loads a news feed off the main thread: loadInBackground downloads feedUrl, parses it with a
 * fresh FeedHandler and returns the feed's item list. deliverResult caches that list, so a
 * restarted loader hands it back without a new download. host, feedUrl and encoding must be set
 * before loading starts, since the background load uses all three.
 */
package app.feed;

import android.content.Context;
import android.util.Log;

import dk.jaldedex.common.activities.NewsActivity;

import app.feed.NewsFeed.NewsItem;

import androidx.loader.content.AsyncTaskLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class NewsLoader extends AsyncTaskLoader<Object> {
	public NewsActivity host;
	public List<NewsItem> items;


	public NewsLoader(Context context) {
		super(context);
	}

	@Override
	public final void deliverResult(Object data) {
		List newsItems = (List) data;
		this.items = newsItems;
		// The list is cached even while stopped, so onStartLoading can deliver it later.
		if (isStarted()) {
			super.deliverResult(newsItems);
		}
	}

	@Override
	public final void onReset() {
		cancelLoad();
		if (this.items != null) {
			this.items = null;
		}
	}

	@Override
	public final void onStartLoading() {
		// A cached list is delivered first, and a new load starts only if content changed or
		// nothing is cached yet.
		if (this.items != null) {
			deliverResult(this.items);
		}
		if (takeContentChanged() || this.items == null) {
			forceLoad();
		}
	}

	@Override
	public final void onStopLoading() {
		cancelLoad();
	}

	@Override
	public final Object loadInBackground() {
		FeedHandler handler;
		String lang = this.encoding;
		NewsActivity act = this.host;
		NewsFeed newsFeed = new NewsFeed();
		try {
			// With no network, the empty feed's list is returned and no alert is shown.
			if (act.isNetworkAvailable()) {
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				handler = new FeedHandler();
				reader.setContentHandler(handler);
				URL u = new URL(this.feedUrl);
				Log.d("DEBUG", "DownLoading: " + u.toString());

				InputStream stream = openStream(u);

                InputSource source = new InputSource(stream);
                // An empty encoding leaves encoding detection to the parser.
                if (lang.length() > 0) {
                    source.setEncoding(lang);
                }
                reader.parse(source);
				// The feed is read from this handler, whose channel element creates it. Without
				// a channel it is null, the empty feed stays and an empty list is returned.
				NewsFeed parsed = handler.feed;
				if (parsed != null) {
					newsFeed = parsed;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike EventsLoader, there is no counter here: the alert is shown on every
			// failure.
			act.showAlert(
					R.string.alert_title_parse,
					R.string.alert_message_parse,
					"results_parser_error");
		}
		return newsFeed.items;
	}

	/**
	 * Returns the response body only for HTTP 200; any other code, or any exception while
	 * connecting, yields null.
	 */
	public static InputStream openStream(URL url) {
		InputStream stream = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 seconds and connecting after 15.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-agent", "mozilla");
            conn.setDoInput(true);
            conn.setUseCaches(true);
            //Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            Log.d("DEBUG", "The response is: " + response);
            if (response == HttpURLConnection.HTTP_OK) {
                stream = conn.getInputStream();
            }

        } catch (Exception ex) {

        }
        return stream;
	}

	public String feedUrl;
	public String encoding;

	@Override
	public final void onCanceled(Object data) {
		// The canceled result is dropped without further handling.
		List rv = (List) data;
	}
}
