/*
 * Loads race results for one event in the background and hands them to the screen as a RaceTracker
 * through the AndroidX loader lifecycle. loadInBackground fetches XML from the organizer's base
 * URL and parses it with RaceDataHandler. It fills the tracker either for one entry or, depending
 * on the loadFlags bits, for cached favourites and for the men's and women's leaders. The last
 * result is cached in result: onStartLoading delivers it again and reloads only when content
 * changed or nothing is cached, while onReset drops it. Exceptions return null and count toward an
 * alert on the third failure in a row.
 */
package app.feed;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;
import app.screens.BaseActivity;
import util.HttpClient;

import dk.jaldedex.common.data.App;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ResultsLoader extends AsyncTaskLoader<Object> {
    public final Event event;
    public final BaseActivity host;
    public long loadFlags;
    public RaceTracker result;
    public final Result entry;
    public boolean showAll;
    /**
     * Counts consecutive failed loads; a successful parse resets it to zero.
     */
    public int failCount;

    /**
     * The context must be a BaseActivity, since it is cast to one for network checks, cache reads
     * and alerts.
     */
    public ResultsLoader(final Context context, final Event event, final Result entry, final long loadFlags, final boolean showAll) {
        super(context);
        this.showAll = false;
        this.loadFlags = 32L;
        this.failCount = 0;
        context.getPackageManager();
        this.host = (BaseActivity) context;
        this.event = event;
        this.entry = entry;
        this.loadFlags = loadFlags;
        this.showAll = showAll;
    }

    /**
     * Returns the body stream only for HTTP 200; any other status or an exception gives null.
     * Reads time out after 10 seconds and connecting after 15.
     */
    public static InputStream openStream(final URL url) {
        try {
            final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(true);
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() == 200) {
                return httpURLConnection.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void deliverResult(final Object o) {
        // The result is cached even while the loader is stopped, so onStartLoading can deliver it
        // later.
        this.result = (RaceTracker) o;
        if (isStarted()) {
            super.deliverResult(this.result);
        }
    }

    @Override
    public void onReset() {
        this.cancelLoad();
        if (this.result != null) {
            this.result = null;
        }
    }

    public void onStartLoading() {
        if (this.result != null) {
            if (isStarted()) {
                super.deliverResult(this.result);
            }
        }
        if (this.takeContentChanged() || this.result == null) {
            this.forceLoad();
        }
    }

    public void onStopLoading() {
        this.cancelLoad();
    }

    @Override
    public Object loadInBackground() {
        // When offline or without a base URL, this empty tracker is returned as a normal result
        // and failCount is left unchanged.
        RaceTracker raceTracker = new RaceTracker(this.event, this.showAll, false);
        try {
            if (this.host.isNetworkAvailable()) {
                if (!Organizer.getBaseUrl().isEmpty()) {
                    final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    // External entities are resolved to empty input
                    xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                    final RaceDataHandler raceXmlHandler = new RaceDataHandler(this.event);
                    xmlReader.setContentHandler(raceXmlHandler);
                    if (this.entry != null) {
                        // A given entry narrows the query to its ageClass value as search_onregid
                        // and skips both flag-based loads below.
                        URL url = new URL(String.format("%s&eventid=%d&method=resultsinfo&search_onregid=%s", Organizer.getBaseUrl(), this.event.eventId, this.entry.ageClass));
                        xmlReader.parse(new InputSource(openStream(url)));
                        raceTracker.setEntries(raceXmlHandler.getRacers(false));
                    } else {
                        // Bit 32 loads the favourites: the cached text for this event is sent as
                        // the search_onregid value, and nothing is requested when that text is
                        // empty.
                        if ((this.loadFlags & 32L) > 0L) {
                            final String s = HttpClient.readCache(this.host, this.event.getFavoritesFileName());
                            if (s.length() > 0) {
                                String url2 = String.format("%s&eventid=%d&method=resultsinfo&search_onregid=%s", Organizer.getBaseUrl(), this.event.eventId, s);
                                Log.d("DEBUG", "Loading: " + url2);
                                URL url3 = new URL(url2);
                                xmlReader.parse(new InputSource(openStream(url3)));
                                raceTracker.setEntries(raceXmlHandler.getRacers(true));
                            }
                        }
                        if ((this.loadFlags & 64L) > 0L) {
                            // After formatting, "%%7c" becomes "%7c", so the leaders parameter
                            // carries URL-encoded "|" separators.
                            String url4 = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=leaders&leaders=1:1%%7cS_M*1%%7cS_W", Organizer.getBaseUrl(), this.event.eventId);
                            Log.d("DEBUG", "Loading: " + url4);
                            URL url5 = new URL(url4);
                            // A fresh handler is installed so the leader rows are read apart from
                            // the favourites already parsed by the first handler.
                            final RaceDataHandler raceXmlHandler2 = new RaceDataHandler(this.event);
                            xmlReader.setContentHandler(raceXmlHandler2);
                            xmlReader.parse(new InputSource(openStream(url5)));
                            Iterator iterator = ((ArrayList) raceXmlHandler2.getRacers(false)).iterator();
                            Result leaderMan = null;
                            Result leaderWoman = null;
                            // The first man and the first woman are put on top as leaders
                            while (iterator.hasNext()) {
                                Result racer = (Result) iterator.next();
                                if (leaderMan == null && racer.license.equals("M")) {
                                    racer.order = App.getResourceString(R.string.leader_men_short);
                                    racer.firstName = App.getResourceString(R.string.leader_men_title);
                                    racer.lastName = "";
                                    racer.finished = Boolean.TRUE;
                                    raceTracker.insertEntry(racer, 0);
                                    leaderMan = racer;
                                    continue;
                                }
                                if (leaderWoman == null && racer.license.equals("W")) {
                                    racer.order = App.getResourceString(R.string.leader_women_short);
                                    racer.firstName = App.getResourceString(R.string.leader_women_title);
                                    racer.lastName = "";
                                    racer.finished = Boolean.TRUE;
                                    // The woman goes to index 1 when a man was already inserted,
                                    // which keeps the men's leader first; otherwise she goes to
                                    // index 0. Only the first racer of each licence is taken, and
                                    // later ones are skipped.
                                    raceTracker.insertEntry(racer, (leaderMan != null) ? 1 : 0);
                                    leaderWoman = racer;
                                }
                            }
                        }
                    }
                    this.failCount = 0;
                }
            }
            return raceTracker;
        } catch (Exception ex) {
            ex.printStackTrace();
            ++this.failCount;
            // The alert appears only when the count reaches exactly 3. Later failures push it past
            // 3 without another alert until a success resets it.
            if (this.failCount == 3) {
                this.host.showAlert(R.string.alert_title_parse, R.string.alert_message_parse, "results_parser_error");
            }
            return null;
        }
    }

    @Override
    public void onCanceled(final Object o) {
    }
}
