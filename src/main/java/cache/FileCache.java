/*
 * Maps an image URL to a file in a named folder under the app's cache directory.
 */
package cache;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Downloaded images on disk: one file per URL in a folder of the app's cache.
 */
public final class FileCache {
    private final File dir;

    public FileCache(Context context, String dirName) {
        dir = new File(context.getCacheDir(), dirName);
        // The folder is created up front; the result of mkdirs is not checked.
        dir.mkdirs();
    }

    /** The file of this URL (named by the URL-encoded URL); it exists once the image was stored. */
    public File getFile(String url) throws UnsupportedEncodingException {
        // Encoding turns slashes and colons into % escapes, so any URL becomes one flat file name;
        // e.g. "a/b" becomes "a%2Fb".
        return new File(dir, URLEncoder.encode(url, "UTF-8"));
    }
}
