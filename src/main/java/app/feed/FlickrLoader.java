/*
 * Loads the photos of one Flickr photo set in the background and keeps them so they can be
 * delivered again. photoSet, config and host must be set before a load. loadInBackground fills the
 * config.url template with a remote-config value and the set's key, fetches it through readUrl,
 * and turns each entry of photoset.photo into a Post. deliverResult and onStartLoading share the
 * photos field, so a restarted loader hands back the kept list and fetches again only when none is
 * kept or the content changed.
 */
package app.feed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import androidx.loader.content.AsyncTaskLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import app.screens.PhotoSetActivity;
import util.RemoteConfig;

public final class FlickrLoader extends AsyncTaskLoader<Object> {

	public PhotoSetActivity host;
	public PostList photos;
	public Item config;
	public Post photoSet;

	// Keeps the result and hands it on while the loader is started.
	@Override
	public final void deliverResult(Object data) {
		photos = (PostList) data;
		if (isStarted()) {
			super.deliverResult(photos);
		}
	}

	// Start: delivers a kept result and loads when there is none or the content changed.
	@Override
	public final void onStartLoading() {
		if (photos != null) {
			deliverResult(photos);
		}
		if (takeContentChanged() || (photos == null)) {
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
		if (photos != null) {
			photos = null;
		}
	}

	// Canceled: nothing to release.
	@Override
	public final void onCanceled(Object data) { }

	public FlickrLoader(Context context) {
		super(context);
	}

	// Loads the data in the background.
	@Override
	public final Object loadInBackground() {
		Post set = photoSet;
		PostList list = new PostList(4);
		try {
			String url = config.url;
			// String.replace swaps every occurrence: each FLK becomes the BL_FLK value and each
			// PID becomes the set key.
			url = url.replace("FLK", RemoteConfig.getString("BL_FLK"));
			url = url.replace("PID", set.getKey());
			URL feedUrl = new URL(url);
			Log.d("DEBUG", "Loading Flickr PhotoSet info: " + url);
			String result = readUrl(feedUrl);
			JSONObject jAlbum = new JSONObject(result);
			jAlbum = jAlbum.getJSONObject("photoset");
			JSONArray jPhotos = jAlbum.getJSONArray("photo");
			for (int i = 0; i < jPhotos.length(); ++i) {
				JSONObject jPhoto = jPhotos.getJSONObject(i);
				// A photo with a missing or mistyped field is logged and skipped, and the rest of
				// the set still loads.
				try {
					Post photo = new Post(4);
					photo.setDescription(jPhoto.getString("ownername"));
					photo.location = jPhoto.getString("title");
					photo.setImageUrl(jPhoto.getString("url_m"));
					photo.link = jPhoto.getString("id");
					// Built from the lowercased owner name, the photo id and the set key; for
					// example, owner "Abc", id "12" and set "34" give the path
					// photos/abc/12/in/set-34.
					photo.headline = "https://www.flickr.com/photos/" + photo.description.toLowerCase() + "/" + photo.link + "/in/set-" + set.getKey();
					photo.likes = jPhoto.getInt("views");
					list.addItem(photo);
				} catch (final Exception e) {
					Log.d("DEBUG", "Error parsing JSONObject for Flickr");
				}
			}
		} catch (final Exception e) {
			Log.d("DEBUG", "Error loading FLickr stream");
			e.printStackTrace();
			host.showAlert(R.string.alert_title_flk2, R.string.alert_message_flk2, "social_parser_error");
		}
		photos = list;
		return list;
	}

	/**
	 * Returns the response body with each line ending in a newline. It returns an empty string
	 * when the connection fails, the status is not 200, or decoding fails.
	 */
	public final String readUrl(URL url) {
		InputStream is = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setUseCaches(true);
			// Starts the query
			con.connect();
			int response = con.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				is = con.getInputStream();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// if the web server encoding is not defined - default is ISO-8859-1
		String result = "";
		if (is != null) {
			try {
				String encoding = "iso-8859-1";
				// config.encoding must be non-null here; an empty value keeps ISO-8859-1.
				if (config.encoding.length() > 0) {
					encoding = config.encoding;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (final Exception e) {
				Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
			}
		}
		if (con != null) {
			con.disconnect();
		}
		return result;
	}

}
