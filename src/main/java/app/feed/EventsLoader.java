/*
 * Loads feeds off the main thread for an androidx loader, in one of four modes fixed at
 * construction. Modes 0 to 2 parse a records feed with RecordsXmlHandler, and mode 0 also filters
 * the records. The default mode parses an event-data feed with EventXmlHandler. Each load checks
 * the host activity's network state, and failCount tracks consecutive failures so that one alert
 * can be raised. deliverResult, onStartLoading and onReset share the cached result, so a restarted
 * loader reuses it instead of fetching again.
 */
package app.feed;

import android.content.Context;
import android.util.Log;

import app.screens.BaseActivity;

import androidx.loader.content.AsyncTaskLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import util.HttpClient;
import util.RemoteConfig;

/**
 * One loader serves four feeds, chosen by mode. Modes 0, 1 and 2 produce a List of events, and any
 * other mode produces a single EventData. result holds whichever of the two the mode yields, and
 * every override casts it to match.
 */
public final class EventsLoader extends AsyncTaskLoader<Object> {
    /**
     * The last loaded value: a List in modes 0 to 2, an EventData otherwise, or null when nothing
     * is cached.
     */
    public Object result;
    /**
     * Fixed for the loader's life. Every override switches on it.
     */
    public final int mode;
    /**
     * Failed loads since the last success. The parse alert is tied to this reaching 3.
     */
    public int failCount;
    /**
     * Modes 0 to 2 dereference host in loadInBackground, so with the int constructor it must be
     * assigned before the first load.
     */
    public BaseActivity host;
    /**
     * Modes 0 and 2 insert it into their URLs, and mode 1 chooses its template by whether it is
     * null.
     */
    public String identityId;

    /**
     * failCount starts at 0, and identityId stays null unless assigned. With a null identityId,
     * mode 1 uses the general template, while modes 0 and 2 need it set before a load.
     */
    public EventsLoader(Context context, int type) {
        super(context);
        mode = type;
    }

    /**
     * Always mode 3. The context must be a BaseActivity, or the cast throws ClassCastException. id
     * is used as the URL fetched in loadInBackground.
     */
    public EventsLoader(Context context, String id) {
        super(context);
        mode = 3;
        failCount = 0;
        BaseActivity getActivity = (BaseActivity) context;
        host = getActivity;
        identityId = id;
    }

    /**
     * The result is cached even while stopped, so onStartLoading can hand it out later. It is
     * passed on only while started.
     */
    @Override
    public final void deliverResult(Object data) {
        // All four branches behave alike, and only the cast differs. A value of the wrong type
        // throws ClassCastException before anything is cached.
        switch (mode) {
            case 0: {
                List list = (List) data;
                this.result = list;
                if (isStarted()) {
                    super.deliverResult(list);
                }
                return;
            }
            case 1: {
                List list = (List) data;
                this.result = list;
                if (isStarted()) {
                    super.deliverResult(list);
                }
                return;
            }
            case 2: {
                List list = (List) data;
                this.result = list;
                if (isStarted()) {
                    super.deliverResult(list);
                }
                return;
            }
            default: {
                EventData eventData = (EventData) data;
                this.result = eventData;
                if (isStarted()) {
                    super.deliverResult(eventData);
                }
                return;
            }
        }
    }

    /**
     * Cancels any running load and drops the cache, so the next start always reloads.
     */
    @Override
    public final void onReset() {
        // Clearing result matters because onStartLoading treats null as nothing cached and forces
        // a fresh load.
        switch (mode) {
            case 0:
                cancelLoad();
                if (((List) this.result) != null) {
                    this.result = null;
                }
                return;
            case 1:
                cancelLoad();
                if (((List) this.result) != null) {
                    this.result = null;
                }
                return;
            case 2:
                cancelLoad();
                if (((List) this.result) != null) {
                    this.result = null;
                }
                return;
            default:
                cancelLoad();
                if (((EventData) this.result) != null) {
                    this.result = null;
                }
                return;
        }
    }

    /**
     * A cached result is delivered at once. A reload follows only if content changed or nothing is
     * cached yet.
     */
    @Override
    public final void onStartLoading() {
        // Example: on the first start result is null, so nothing is delivered and forceLoad runs.
        // On a later start after a load, the cached value is delivered, and no load runs unless
        // onContentChanged was called in between.
        switch (mode) {
            case 0: {
                List list = (List) this.result;
                if (list != null) {
                    this.result = list;
                    if (isStarted()) {
                        super.deliverResult(list);
                    }
                }
                // takeContentChanged also clears the changed flag, so one content change triggers
                // only one reload.
                if (takeContentChanged() || ((List) this.result) == null) {
                    forceLoad();
                }
                return;
            }
            case 1: {
                List list = (List) this.result;
                if (list != null) {
                    this.result = list;
                    if (isStarted()) {
                        super.deliverResult(list);
                    }
                }
                if (takeContentChanged() || ((List) this.result) == null) {
                    forceLoad();
                }
                return;
            }
            case 2: {
                List list = (List) this.result;
                if (list != null) {
                    this.result = list;
                    if (isStarted()) {
                        super.deliverResult(list);
                    }
                }
                if (takeContentChanged() || ((List) this.result) == null) {
                    forceLoad();
                }
                return;
            }
            default: {
                EventData eventData = (EventData) this.result;
                if (eventData != null) {
                    this.result = eventData;
                    if (isStarted()) {
                        super.deliverResult(eventData);
                    }
                }
                if (takeContentChanged() || ((EventData) this.result) == null) {
                    forceLoad();
                }
                return;
            }
        }
    }

    @Override
    public final void onStopLoading() {
        // With the load cancelled, a load still running ends in onCanceled rather than
        // deliverResult, and result keeps its previous value.
        switch (mode) {
            case 0:
                cancelLoad();
                return;
            case 1:
                cancelLoad();
                return;
            case 2:
                cancelLoad();
                return;
            default:
                cancelLoad();
                return;
        }
    }

    /**
     * Every failure is caught here, so callers never see an exception. When offline, this returns
     * an empty list (an empty EventData in the default mode) and leaves failCount untouched.
     */
    @Override
    public final Object loadInBackground() {
        // Runs on the loader's background thread. Each branch builds its own parser and handler,
        // so no parse state is shared between loads.
        switch (mode) {
            case 0: {
                BaseActivity act = host;
                // rv starts as an empty list, which is what the caller gets when offline or after
                // a failure.
                List rv = new ArrayList<Event>();
                try {
                    if (act.isNetworkAvailable()) {
                        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        RecordsXmlHandler handler = new RecordsXmlHandler();
                        reader.setContentHandler(handler);
                        Log.d("DEBUG", "Loading: "+getUrl());
                        reader.parse(new InputSource(HttpClient.openStream(new URL(getUrl()))));
                        // Only mode 0 filters the records. Modes 1 and 2 return the handler's
                        // records as parsed.
                        Iterator itor = handler.records.iterator();
                        // keep only events that have price info
                        while (itor.hasNext()) {
                            Event event = (Event) itor.next();
                            // Example: if the feed yields three records and one has a null
                            // priceInfo, rv holds the other two in feed order.
                            if (event.priceInfo != null) {
                                rv.add(event);
                            }
                        }

                        // A success resets the counter, so the alert needs three failures in a
                        // row.
                        failCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failCount++;
                    // This tests for equality, not >=. The alert fires once at the third
                    // consecutive failure and stays silent on later ones until a success resets
                    // the count.
                    if (failCount == 3) {
                        act.showAlert(
                                R.string.alert_title_parse,
                                R.string.alert_message_parse,
                                "results_parser_error");
                    }
                }
                return rv;
            }
            case 1: {
                BaseActivity act = host;
                List rv = new ArrayList<Event>();
                try {
                    if (act.isNetworkAvailable()) {
                        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        RecordsXmlHandler handler = new RecordsXmlHandler();
                        reader.setContentHandler(handler);
                        // Mode 1 takes its URL from getUrl's default branch, so identityId decides
                        // between the personal and the general template.
                        String case1_url = getUrl();
                        URL u = new URL(case1_url);
                        Log.d("OnRegDiscountsLoader", "Loading: "+u.toString());

                        // Connection errors are only logged. The outer catch counts a failure only
                        // if the parse that follows throws. A non-200 response leaves stream null.
                        HttpURLConnection conn = null;
                        InputStream stream = null;
                        try {
                            conn = (HttpURLConnection) (u.openConnection());
                            // Timeouts are in milliseconds: 10 s for reads, 15 s for connecting.
                            conn.setReadTimeout(10000);
                            conn.setConnectTimeout(15000);
                            conn.setRequestMethod("GET");
                            conn.setDoInput(true);
                            conn.setUseCaches(true);
                            // Starts the query
                            conn.connect();
                            int response = conn.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK) {
                                // The stream is tied to conn and is released by conn.disconnect()
                                // in the finally block below.
                                stream = conn.getInputStream();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // The finally block disconnects even when parsing throws, and the
                            // outer catch then counts the failure.
                            reader.parse(new InputSource(stream));
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        // rv becomes the handler's own records list, not a filtered copy.
                        rv = (List) handler.records;

                        failCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failCount++;
                    if (failCount == 3) {
                        act.showAlert(
                                R.string.alert_title_parse,
                                R.string.alert_message_parse,
                                "results_parser_error");
                    }
                }

                return rv;
            }
            case 2: {
                BaseActivity act = host;
                List rv = new ArrayList<Event>();
                try {
                    if (act.isNetworkAvailable()) {
                        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        RecordsXmlHandler handler = new RecordsXmlHandler();
                        reader.setContentHandler(handler);
                        // identityId must be non-null here, because String.replace throws
                        // NullPointerException on a null replacement.
                        String case2_url = RemoteConfig.getString("ONREG_MY_REGISTRATIONS_URL");
                        case2_url = case2_url.replace("[identityid]", this.identityId);
                        case2_url = case2_url.replace("[onreg_users]", RemoteConfig.getString("ONREG_USERS"));
                        case2_url = case2_url.replace("[onreg_id]", RemoteConfig.getString("ONREG_ID"));

                        URL return_u = new URL(case2_url);
                        Log.d("OnRegRegistrationsLoader", "Loading: "+return_u.toString());

                        HttpURLConnection conn = null;
                        InputStream stream = null;
                        try {
                            conn = (HttpURLConnection) (return_u.openConnection());
                            conn.setReadTimeout(10000);
                            conn.setConnectTimeout(15000);
                            conn.setRequestMethod("GET");
                            conn.setDoInput(true);
                            conn.setUseCaches(true);
                            // Starts the query
                            conn.connect();
                            int response = conn.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK) {
                                stream = conn.getInputStream();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        reader.parse(new InputSource(stream));
                        // As in mode 1, the result is the handler's full records list with no
                        // filtering.
                        rv = (List) handler.records;

                        failCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failCount++;
                    if (failCount == 3) {
                        act.showAlert(
                                R.string.alert_title_parse,
                                R.string.alert_message_parse,
                                "results_parser_error");
                    }
                }

                return rv;
            }
            default: {
                // In this mode identityId holds the URL to fetch, as set by the String
                // constructor.
                String identityId = this.identityId;
                // This mode also needs host. The String constructor sets it from the context.
                BaseActivity act = this.host;
                EventData eventData = new EventData();
                try {
                    if (act.isNetworkAvailable()) {
                        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        // EventXmlHandler builds an EventData rather than a records list, which is
                        // why this mode returns that type.
                        EventXmlHandler eventXmlHandler = new EventXmlHandler();
                        reader.setContentHandler(eventXmlHandler);
                        Log.d("DEBUG", "Loading: " + identityId);
                        URL u = new URL(identityId);

                        HttpURLConnection conn = null;
                        InputStream stream = null;

                        try {
                            conn = (HttpURLConnection) u.openConnection();
                            conn.setReadTimeout(10000);
                            conn.setConnectTimeout(15000);
                            conn.setRequestMethod("GET");
                            conn.setDoInput(true);
                            conn.setUseCaches(true);
                            // Starts the query
                            conn.connect();
                            int response = conn.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK) {
                                stream = conn.getInputStream();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        reader.parse(new InputSource(stream));
                        // The handler's eventData replaces the empty one, so a null there makes
                        // this mode return null.
                        eventData = eventXmlHandler.eventData;

                        // As in the other modes, a successful parse clears the run of failures.
                        failCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failCount++;
                    if (failCount == 3) {
                        act.showAlert(
                                R.string.alert_title_parse,
                                R.string.alert_message_parse,
                                "results_parser_error");
                    }
                }
                // A null result reaches deliverResult as null. The cache then stays empty, and the
                // next onStartLoading forces a reload.
                if (eventData != null) {
                    return eventData;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Placeholders are replaced literally wherever they occur. For example, a template ending
     * "/[identityid]" with identityId "42" ends "/42". Mode 0 uses the first branch and mode 1 the
     * default one; mode 2 builds its own URL.
     */
    public String getUrl() {
        switch (mode) {
            case 0: {
                String url = RemoteConfig.getString("UL_MY_RESULTS_URL");
                url = url.replace("[ul_base]", RemoteConfig.getString("UL_BASE_URL"));
                url = url.replace("[mapu]", RemoteConfig.getString("UL_MAPU"));
                // mapk is read with getSecret, while the other three values come from getString.
                url = url.replace("[mapk]", RemoteConfig.getSecret("UL_MAPK"));
                // Mode 0 needs a non-null identityId, since a null replacement throws
                // NullPointerException.
                return url.replace("[identityid]", this.identityId);
            }
            default: {
                String url;
                String identityId = this.identityId;
                // Without an identity, the general discounts template is used instead of the
                // personal one.
                if (identityId != null) {
                    // Example: identityId "42" takes this template and sets [identityid] to 42. A
                    // null identityId takes ONREG_DISCOUNTS_URL instead, so no replacement runs
                    // with a null value.
                    url = RemoteConfig.getString("ONREG_MY_DISCOUNTS_URL");
                    url = url.replace("[identityid]", identityId);
                } else {
                    url = RemoteConfig.getString("ONREG_DISCOUNTS_URL");
                }

                // These two placeholders are replaced whichever template was chosen.
                url = url.replace("[onreg_users]", RemoteConfig.getString("ONREG_USERS"));
                return url.replace("[onreg_id]", RemoteConfig.getString("ONREG_ID"));
            }
        }
    }

    /**
     * Nothing is released here. The casts only check that the dropped result has the mode's type.
     */
    @Override
    public final void onCanceled(Object data) {
        // Receives the data of a load that finished after cancelLoad. The value is dropped, and
        // result keeps what it held before.
        switch (mode) {
            case 0: {
                List list = (List) data;
                return;
            }
            case 1: {
                List list = (List) data;
                return;
            }
            case 2: {
                List list = (List) data;
                return;
            }
            default: {
                EventData eventData = (EventData) data;
                return;
            }
        }
    }

}
