/*
 * Groups blocking network calls on HttpURLConnection with helpers for small files. Every GET goes
 * through open, which fixes the method and the timeouts. fetch and getBoolean read the whole body
 * with readAll and disconnect afterwards, while openStream hands the open stream to its caller.
 * Text caches live in the app's private files, and images go into a shared folder under the files
 * directory, whose content Uris come from the FileProvider. The network calls block, and Android
 * forbids network access on the main thread, so they must run elsewhere.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import dk.jaldedex.common.data.App;

/**
 * HTTP GETs and the app's small files: text caches in the app's private files, shared images in
 * a folder other apps may read through the FileProvider.
 */
public final class HttpClient {

    /** FileProvider authority of the shared folder (see the manifest and res/xml/shared_paths.xml). */
    private static final String AUTHORITY = "dk.jaldedex.chm.fileprovider";

    private HttpClient() {
    }

    /** Text of an app-private file, "" when there is none. */
    public static String readCache(Context context, String fileName) {
        // A missing file raises FileNotFoundException, which is an IOException, so it gives ""
        // like any other read error.
        try (InputStream in = context.openFileInput(fileName)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeCache(Context context, String text, String fileName) {
        // MODE_PRIVATE replaces the whole file; a write error is only logged, so the caller is not
        // told.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("HttpClient", "Cannot write " + fileName, e);
        }
    }

    private static File sharedFile(String fileName) {
        File dir = new File(App.getInstance().getFilesDir(), "shared");
        // Creates the folder on first use; mkdirs does nothing when the folder exists.
        dir.mkdirs();
        return new File(dir, fileName);
    }

    /** Writes the bitmap into the shared folder; an existing file of that name is replaced. */
    public static void saveBitmap(Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
        try (OutputStream out = new FileOutputStream(sharedFile(fileName))) {
            // 90 is the compression quality used for lossy formats such as JPEG.
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e("HttpClient", "Cannot save " + fileName, e);
        }
    }

    /** content: Uri of a file in the shared folder, for other apps. */
    public static Uri getFileUri(String fileName) {
        return FileProvider.getUriForFile(App.getInstance(), AUTHORITY, sharedFile(fileName));
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 15 s to connect and 20 s for each read; past these the call throws
        // SocketTimeoutException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("GET");
        return connection;
    }

    /** The reply body (UTF-8); an HTTP error status throws. */
    public static String fetch(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // getResponseCode sends the request; any status but 200 throws, with the status in the
            // message.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on error, freeing the connection.
            connection.disconnect();
        }
    }

    /** True when the server answers 200 with "true" or "1". */
    public static Boolean getBoolean(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // A status other than 200 counts as false, while network errors still throw.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                String body = new String(readAll(in), StandardCharsets.UTF_8).trim();
                // Trimmed and case-insensitive: "TRUE\n" gives true, while "yes" gives false.
                return body.equalsIgnoreCase("true") || body.equals("1");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The reply as a stream when the server answers 200, else null. */
    public static InputStream openStream(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        // Any status but 200 gives null.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        // The connection stays open; the caller owns the stream and must close it.
        return connection.getInputStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads up to 8 KB at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
