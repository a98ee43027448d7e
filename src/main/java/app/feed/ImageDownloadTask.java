package app.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at url in the background and hands the decoded bitmap to the callback on the
 * UI thread.
 */
public final class ImageDownloadTask extends AsyncTask
{
    public final String url;

    public Bitmap bitmap;
    public final BitmapCallback callback;

    // Callback function that is called after the download has finished
    public static interface BitmapCallback
    {
        public abstract void onBitmapLoaded(Bitmap value);
    }

    // The constructor caches the parameter until the download has finished, then it calls the supplied callback
    public ImageDownloadTask(String imageUrl, Bitmap bitmapTarget, BitmapCallback bitmapCallback)
    {
        this.url = imageUrl;
        // The bitmap passed in is always overwritten by doInBackground, with the image on success
        // or null on failure.
        this.bitmap = bitmapTarget;
        this.callback = bitmapCallback;
    }

    /**
     * Logs the start of the download
     * */
    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        Log.d("DEBUG", "Starting download: " + url);
    }

    /**
     * Downloads the bitmap from the url
     * */
    @Override
    public final Object doInBackground(Object[] args) {
        String address = this.url;

        // You cannot download images on the main thread
        try {
            URL imageAddress = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) imageAddress.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // decodeStream returns null when the data is not an image, so the callback can receive
            // null even without an exception. A malformed url lands in the catch as an
            // IOException.
            try (InputStream input = connection.getInputStream()) {
                this.bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            this.bitmap = null;
            e.printStackTrace();
            String errorDescription = (e.getMessage()!= null) ? "getBmpFromUrl error: " + e.getMessage().toString() : "getBmpFromUrl unknown error";
            Log.e("DEBUG", errorDescription);
        }
        // The result travels in the bitmap field, not the return value. onPostExecute reads the
        // field.
        return null;
    }

    /**
     * Passes the downloaded bitmap to the callback
     * **/
    @Override
    public final void onPostExecute(Object args)
    {
        super.onPostExecute(args);
        // Now that we have downloaded the image, or a failure, then call the callback using the bitmap as a parameter
        if (this.callback != null){
            this.callback.onBitmapLoaded(this.bitmap);
        }
        Log.d("DEBUG", "Download complete: " + url);
    }
}
