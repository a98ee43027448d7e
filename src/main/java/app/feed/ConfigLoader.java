/*
 * Fetches an XML document from url on a background thread, parses it with a RaceDataHandler built
 * from source, and hands the resulting ValueBox to the loader's consumer. The result field caches
 * the last box, so a restart delivers it again without a new request. While a load runs, either a
 * cancelable progress dialog or the activity's indeterminate progress indicator is shown, and the
 * delivery and stop paths hide it. activity, url, source and showProgress are read without null
 * checks, so they must be assigned before loading starts.
 */
package app.feed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import androidx.loader.content.AsyncTaskLoader;
import app.screens.BaseActivity;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ConfigLoader extends AsyncTaskLoader<Object> implements DialogInterface.OnCancelListener
{
    /**
     * Hosts the progress dialog and indicator; it is dereferenced on every delivery, start and
     * stop.
     */
    public BaseActivity activity;
    public String url;
    public Event source;
    /**
     * Unboxed when a load is forced, so it must be non-null by then.
     */
    public Boolean showProgress;
    /**
     * Cached result; null means nothing is loaded yet, which makes onStartLoading fetch.
     */
    public ValueBox result;
    public ProgressDialog progressDialog;

    public ConfigLoader(Context context)
    {
        super(context);
    }

    @Override
    public final void deliverResult(Object data)
    {
        ValueBox valueBox = this.result = (ValueBox) data;
        // The result is only delivered while attached, but the progress indicator and dialog are
        // cleared either way.
        if (isStarted())
        {
            super.deliverResult(valueBox);
        }
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        activity.setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Stops any running load and drops the cache, so the next start fetches again.
     */
    @Override
    public final void onReset()
    {
        onStopLoading();
        if (result != null)
        {
            this.result = null;
        }
    }

    @Override
    public final void onStartLoading()
    {
        ValueBox valueBox = result;
        if (valueBox != null)
        {
            // Deliver the cached result right away
            this.result = valueBox;
            if (isStarted())
            {
                super.deliverResult(valueBox);
            }
            activity.setProgressBarIndeterminateVisibility(false);
        }
        // A pending content-change flag forces a reload even right after a cached result was
        // delivered.
        if (takeContentChanged() || result == null)
        {
            forceLoad();
            if (showProgress)
            {
                // The dialog is cancelable and uses this loader as its cancel listener, so backing
                // out of it resets the load.
                progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.app_loading), true, true, this);
            } else
            {
                activity.setProgressBarIndeterminateVisibility(true);
            }
        }
    }

    /**
     * Runs when the progress dialog is cancelled; reset cancels the background work and clears the
     * cache.
     */
    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        onReset();
        dialogInterface.dismiss();
    }

    @Override
    public final void onStopLoading()
    {
        cancelLoad();
        Dialog dialog = progressDialog;
        if (dialog != null)
        {
            dialog.dismiss();
        }
        activity.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public final void onCanceled(Object data)
    {
        ValueBox valueBox = (ValueBox) data;
    }

    @Override
    public final Object loadInBackground()
    {
        String address = url;
        // A box built with -1 is what the caller receives whenever creating the parser, the
        // request or the parse throws.
        ValueBox valueBox = new ValueBox(-1);
        try
        {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            RaceDataHandler racedatahandler = new RaceDataHandler(source);
            xmlReader.setContentHandler(racedatahandler);
            Log.d("DEBUG", "Loading: " + address);
            URL url1 = new URL(address);
            // A failed request leaves the stream null, so parsing fails and the empty result is returned
            InputStream inputstream;
            try
            {
                HttpURLConnection httpurlconnection = (HttpURLConnection) url1.openConnection();
                // Timeouts are in milliseconds: 15 seconds for reads, 20 seconds to connect.
                httpurlconnection.setReadTimeout(15000);
                httpurlconnection.setConnectTimeout(20000);
                httpurlconnection.setRequestMethod("GET");
                httpurlconnection.setDoInput(true);
                httpurlconnection.setUseCaches(true);
                httpurlconnection.connect();
                // Any other status, such as 404 or 500, leaves the stream null.
                if (httpurlconnection.getResponseCode() == 200)
                {
                    inputstream = httpurlconnection.getInputStream();
                } else
                {
                    inputstream = null;
                }
            }
            catch (Exception e)
            {
                inputstream = null;
            }
            xmlReader.parse(new InputSource(inputstream));
            // Reached only when parsing completed, so a parse error keeps the -1 box.
            valueBox = racedatahandler.buildResult();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return valueBox;
    }
}
