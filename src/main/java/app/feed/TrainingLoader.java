package app.feed;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import androidx.loader.content.AsyncTaskLoader;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.screens.BaseActivity;

public final class TrainingLoader extends AsyncTaskLoader<Object> {

	public RaceTracker result;
	public BaseActivity host;
	public Event event;
	public String url;
	public int failureCount;
	/** Results page the loader was started for. */
	public int page;

	// Keeps the result and hands it on while the loader is started.
	@Override
	public final void deliverResult(Object data) {
		result = (RaceTracker) data;
		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	// Start: delivers a kept result and loads when there is none or the content changed.
	@Override
	public final void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		if (takeContentChanged() || (result == null)) {
			forceLoad();
		}
	}

	// Stop: cancels the running load.
	@Override
	public final void onStopLoading() {
		cancelLoad();
	}

	// Reset: cancels the running load and drops the kept result.
	@Override
	public final void onReset() {
		cancelLoad();
		if (result != null) {
			result = null;
		}
	}

	// Canceled: nothing to release.
	@Override
	public final void onCanceled(Object data) { }

	public TrainingLoader(Context context) {
		super(context);
	}

	// Loads the data in the background.
	@Override
	public final Object loadInBackground() {
		// url, host and event are read when the load runs, so they must be set before it starts.
		// host must not be null.
		String address = url;
		BaseActivity activity = host;
		Event e = event;
		RaceTracker report = new RaceTracker(e, false, false);
		XMLReader reader;
		InputStream in;
		try {
			if (activity.isNetworkAvailable()) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				reader = parser.getXMLReader();
				// never resolve external entities of the remote feed
				reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				RaceDataHandler handler = new RaceDataHandler(e);
				reader.setContentHandler(handler);
				Log.d("DEBUG", "Loading: " + address);
				URL feedUrl = new URL(address);
				in = null;
				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection) feedUrl.openConnection();
					con.setReadTimeout(10000);
					con.setConnectTimeout(15000);
					con.setRequestMethod("GET");
					con.setDoInput(true);
					con.setUseCaches(true);
					// Starts the query
					con.connect();
					int response = con.getResponseCode();
					// in stays null unless the server answers 200.
					if (response == HttpURLConnection.HTTP_OK) {
						in = con.getInputStream();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					reader.parse(new InputSource(in));
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
				report.setEntries(handler.getRacers(false));
				failureCount = 0;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			failureCount++;
			// The alert appears only at exactly the third consecutive failure, and only when the
			// activity has an alert host.
			if (failureCount == 3) {
				if (activity.getAlertHost() != null) {
					activity.showAlert(R.string.alert_title_parse, R.string.alert_message_parse, "results_parser_error");
				}
			}
		}
		// An empty or missing entry list is returned as null, so the next start loads again
		// instead of delivering it.
		if ((report.entries == null) || (report.entries.size() <= 0)) {
			report = null;
		}
		return report;
	}

}
