/*
 * Runs a participant search in the background by fetching race XML from url and parsing it into a
 * RaceTracker's entries. activity, event, url and showDialog must all be set before the loader
 * starts, because onStartLoading and the other callbacks use them without checks. The last list is
 * cached in results, and showResults is the single place that caches it, delivers it and hides the
 * progress indicators. Cancelling the dialog resets the loader, so the next start fetches again.
 */
package app.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import app.screens.BaseActivity;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ParticipantSearchLoader
extends AsyncTaskLoader<Object>
implements DialogInterface.OnCancelListener {
    public BaseActivity activity;
    public ProgressDialog progressDialog;
    /**
     * The last delivered list, also used as the cache; null means the next start will load.
     */
    public List<Result> results;
    public Boolean showDialog;
    public Event event;
    public String url;

    /**
     * Every delivery goes through showResults, so completed loads are cached as well as delivered.
     */
    @Override
    public final void deliverResult(Object object) {
        this.showResults((List<Result>) object);
    }

    public ParticipantSearchLoader(Context context) {
        super(context);
    }

    /**
     * Cancelling the dialog stops the load and drops cached results.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Resetting first also dismisses the dialog through onStopLoading, so the dismiss that
        // follows is harmless.
        this.onReset();
        dialog.dismiss();
    }

    /**
     * Stops through onStopLoading() and clears the cache, so the next start loads again.
     */
    @Override
    public final void onReset() {
        this.onStopLoading();
        if (this.results != null) {
            this.results = null;
        }
    }

    /**
     * Cached results are delivered at once. A load starts when the content changed or nothing is cached.
     * showDialog must be set before this call, because unboxing a null throws.
     */
    @Override
    public final void onStartLoading() {
        // A cached list is shown first, and a reload can still follow when the content has
        // changed.
        if (this.results != null) {
            this.showResults(this.results);
        }
        if (this.takeContentChanged() || this.results == null) {
            this.forceLoad();
            if (this.showDialog.booleanValue()) {
                this.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getResources().getString(R.string.app_loading), true, true, this);
            } else {
                this.activity.setProgressBarIndeterminateVisibility(true);
            }
        }
    }

    /**
     * Hides the dialog and progress bar but keeps the progressDialog reference.
     */
    @Override
    public final void onStopLoading() {
        // Needs activity to be set, since the progress bar is switched off unconditionally.
        this.cancelLoad();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.activity.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public final Object loadInBackground() {
        // Any failure below leaves this tracker as it was built, and its entries are what gets
        // returned.
        RaceTracker tracker = new RaceTracker(this.event, false, false);
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // External entities resolve to empty content instead of being fetched
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty reader yields an empty entity body.
                    return new InputSource(new StringReader(""));
                }
            });
            RaceDataHandler handler = new RaceDataHandler(this.event);
            reader.setContentHandler(handler);
            Log.d("DEBUG", "Loading: " + this.url);
            URL address = new URL(this.url);
            InputStream stream;
            try {
                HttpURLConnection connection = (HttpURLConnection) address.openConnection();
                // Timeouts are in milliseconds: 15 s for reads, 20 s for connecting.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(20000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setUseCaches(true);
                connection.connect();
                // A non-200 status or a connection error leaves stream null instead of aborting.
                // Parse failures land in the outer catch, which skips setEntries and returns
                // tracker.entries as they stood.
                if (connection.getResponseCode() == 200) {
                    stream = connection.getInputStream();
                } else {
                    stream = null;
                }
            } catch (Exception e) {
                stream = null;
            }
            // Runs on the loader's background thread, so the network read and the parse never
            // block the UI.
            reader.parse(new InputSource(stream));
            // Only a parse that completes replaces the entries with the parsed racers.
            tracker.setEntries(handler.getRacers(false));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return tracker.entries;
    }

    /**
     * Left empty, so the result of a cancelled load is dropped: it is neither cached nor shown.
     */
    @Override
    public final void onCanceled(Object object) {
    }

    /**
     * Always caches the list and clears progress indicators. Only while started does it deliver the
     * list and show a toast, on the UI thread, for an empty list.
     */
    public final void showResults(List<Result> list) {
        // The list is stored even while the loader is stopped, so the next onStartLoading shows it
        // without reloading.
        this.results = list;
        if (this.isStarted()) {
            super.deliverResult(list);
            if (this.results != null && this.results.size() == 0) {
                this.activity.runOnUiThread(new Runnable(){

                    public final void run() {
                        ParticipantSearchLoader.this.activity.showToast(R.string.alert_toast_no_participants, 1);
                    }
                });
            }
        }
        // The dialog is dismissed on every path, whether or not a list was delivered.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.activity.setProgressBarIndeterminateVisibility(false);
    }

}
