/*
 * Loads bitmaps into ImageViews from a memory map, then a file cache, then over HTTP on a pool of
 * five threads, and shows the results on the UI thread. displayImage records the latest URL for
 * each view, tries getBitmap on the caller's thread, and otherwise queues a LoadTask. LoadTask
 * decodes the cached file or downloads the image, writes it to the file cache, stores it in the
 * memory map while keeping its byte count, then posts a DisplayTask through the view's Activity.
 * Both tasks call isViewReused, so a view rebound to another URL is not overwritten by an older
 * load. Decoding downscales by powers of two once setRequiredSize has given two positive sizes.
 */
package app.feed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import dk.jaldedex.common.data.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cache.FileCache;
import cache.MemoryCache;
import formats.Units;
import util.StringUtils;

public final class ImageLoader {

	public MemoryCache memoryCache;
	public FileCache fileCache;
	public Map<ImageView, String> imageViews;
	public ExecutorService executor;
	public int placeholderResId;

	public int requiredWidth, requiredHeight;
	public boolean scaleEnabled;

	/**
	 * Leaves every field at its default, so the caches, map and executor must be assigned before
	 * displayImage is called.
	 */
	public ImageLoader() {
	}

	public ImageLoader(int requiredWidthDp, int requiredHeightDp) {
		memoryCache = new MemoryCache();
		// Weak keys let a discarded view be collected, and the map is synchronized because pool
		// threads read it through isViewReused.
		imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		placeholderResId = R.drawable.image_placeholder;
		scaleEnabled = false;
		fileCache = new FileCache(App.getInstance(), App.getCacheName());
		setRequiredSize(requiredWidthDp, requiredHeightDp);
		executor = Executors.newFixedThreadPool(5);
	}
	
	public ImageLoader(int nullDrawable, int requiredWidthDp, int requiredHeightDp) {
		memoryCache = new MemoryCache();
		imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		scaleEnabled = false;
		placeholderResId = nullDrawable;
		fileCache = new FileCache(App.getInstance(), App.getCacheName());
		setRequiredSize(requiredWidthDp, requiredHeightDp);
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * defaultResId is only used by the background task. With an empty URL and no cached bitmap,
	 * nothing is queued and the view keeps whatever it showed before.
	 */
	public final void displayImage(String url, int defaultResId, ImageView imageView) {
		// Recorded before the lookup, so any task still running for this view's earlier URL sees
		// it as reused and does not draw.
		imageViews.put(imageView, url);
		Bitmap bitmap = getBitmap(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (url.length() > 0) {
			LoadRequest p = new LoadRequest(url, defaultResId, imageView);
			executor.submit(new LoadTask(p));
		}
	}

	/**
	 * A file-cache hit is decoded on the caller's thread and is not added to the memory map. Only
	 * IOException is caught here.
	 */
	public final Bitmap getBitmap(String url) {
		if (StringUtils.isEmpty(url))
			return null;

		Map<String, Bitmap> images = memoryCache.cache;
		Bitmap bitmap;
		try {
			// A stored null value is treated the same as a missing key.
			bitmap = images.containsKey(url) ? images.get(url) : null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			bitmap = null;
		}
		if (bitmap != null) {
			Log.d("ImageLoader", "Load image from memoryCache: " + url);
			return bitmap;
		}

		try {
			bitmap = decodeFile(fileCache.getFile(url));
			if (bitmap != null) {
				Log.d("ImageLoader", "Load image from fileCache: " + url);
				return bitmap;
			}
		} catch (IOException ignored) {
		}
		return null;
	}

	/**
	 * True when the view now maps to a different URL or has no entry, meaning this request's
	 * result must not be drawn.
	 */
	public final boolean isViewReused(LoadRequest request) {
		ImageView imageView = request.imageView;
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(request.url);
	}

	public final class DisplayTask implements Runnable {
		public final Bitmap bitmap;
		public final LoadRequest request;

		public DisplayTask(Bitmap b, LoadRequest p) {
			bitmap = b;
			request = p;
		}

		@Override
		public final void run() {
			// Checked again on the UI thread, because displayImage may rebind the view between
			// posting and running.
			if (isViewReused(request))
				return;
			// A null bitmap falls back to placeholderResId, not to the request's own resourceId.
			if (bitmap != null)
				request.imageView.setImageBitmap(bitmap);
			else
				request.imageView.setImageResource(placeholderResId);
		}
	}

	public final class LoadRequest {
		public final String url;
		public final ImageView imageView;
		/**
		 * Resource decoded as the bitmap when neither the file cache nor the download gives one.
		 * Values of zero or below disable it.
		 */
		public final int resourceId;

		public LoadRequest(String u, int resId, ImageView i) {
			url = u;
			resourceId = resId;
			imageView = i;
		}
	}

	public final class LoadTask implements Runnable {
		public final LoadRequest request;

		public LoadTask(LoadRequest p) {
			request = p;
		}

		@Override
		public final void run() {
			// Skips the download completely if the view was rebound while this task waited in the
			// queue.
			if (isViewReused(request))
				return;
			Bitmap bitmap = null;
			String url = request.url;
			try {
				File f = fileCache.getFile(url);
				bitmap = decodeFile(f);
				if (bitmap == null) {
					try {
						String link = url;
						// Only text after the last slash is encoded, and only if that slash is not
						// at index 0 and has at least one character after it. A URL ending in "/"
						// is used unchanged.
						int lastSlash = url.lastIndexOf("/");
						if (lastSlash > 0 && lastSlash + 1 < url.length()) {
							// encode the file part but keep the URL separators readable
							String filePart = url.substring(lastSlash + 1);
							// URLEncoder turns a space into "+" and "%" into "%25". For "a
							// b%20.png" it gives "a+b%2520.png", the replacements restore "%20",
							// and "+" becomes "%20", giving "a%20b%20.png".
							filePart = URLEncoder.encode(filePart, "utf-8").replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replace("+", "%20");
							link = url.substring(0, lastSlash + 1) + filePart;
						}

						Log.d("ImageLoader", "Downloading: " + link);
						HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
						// Both limits are 15 seconds. A timeout throws and is caught by the
						// Throwable handler below, leaving bitmap null.
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(15000);
						conn.setInstanceFollowRedirects(true);
						Bitmap downloaded;
						// decodeStream may already have downscaled the image. The stream is closed
						// before the connection is disconnected.
						try (InputStream is = conn.getInputStream()) {
							downloaded = decodeStream(is);
						} finally {
							conn.disconnect();
						}
						try {
							// The written file is the possibly downscaled bitmap as PNG at quality
							// 100. It serves the decodeFile hit on the next load, and is written
							// aside first, so no load reads a half-written file.
							File part = new File(f.getPath() + ".part");
							try (FileOutputStream out = new FileOutputStream(part)) {
								downloaded.compress(Bitmap.CompressFormat.PNG, 100, out);
							}
							part.renameTo(f);
						} catch (IOException e) {
							e.printStackTrace();
						}
						bitmap = downloaded;
					} catch (Throwable t) {
						t.printStackTrace();
						// An out-of-memory error empties the memory map and resets its byte count
						// under the map's lock, so later loads have room. This request still ends
						// with a null bitmap.
						if (t instanceof OutOfMemoryError) {
							MemoryCache mc = memoryCache;
							try {
								synchronized (mc.cache) {
									mc.cache.clear();
									mc.size = 0L;
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (bitmap == null) {
				int resId = request.resourceId;
				if (resId > 0)
					bitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);
			}

			// store in the memory cache and keep its byte count up to date
			MemoryCache mc = memoryCache;
			Map<String, Bitmap> images = mc.cache;
			try {
				// Locking the map keeps its contents and the size counter consistent with the
				// clear done on out-of-memory. For example, replacing a 100x100 ARGB_8888 bitmap
				// (400 row bytes) first subtracts 40000 bytes, then adds the new bitmap's bytes.
				synchronized (images) {
					if (images.containsKey(url)) {
						Bitmap old = images.get(url);
						mc.size -= old == null ? 0L : old.getRowBytes() * old.getHeight();
					}
					// A null bitmap is stored too, and later lookups treat it as a miss.
					images.put(url, bitmap);
					mc.size += bitmap == null ? 0L : bitmap.getRowBytes() * bitmap.getHeight();
					mc.checkSize();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			if (isViewReused(request))
				return;
			((Activity) request.imageView.getContext()).runOnUiThread(new DisplayTask(bitmap, request));
		}
	}

	/**
	 * Sizes are given in dp and stored in pixels. Scaling stays off unless both pixel values are
	 * positive.
	 */
	public final void setRequiredSize(int requiredWidthDp, int requiredHeightDp) {
		requiredWidth = Units.toPixels(requiredWidthDp);
		requiredHeight = Units.toPixels(requiredHeightDp);
		scaleEnabled = (requiredWidth > 0 && requiredHeight > 0);
		Log.d("ImageLoader", String.format("setRequiredSize: %d / %d", requiredWidth, requiredHeight));
	}

	/**
	 * Decodes the whole stream once, then uses the decoded dimensions to choose a power-of-two
	 * scale. For 1000x800 with a required size of 200x150, the loop accepts 500x400 and 250x200,
	 * then stops at 125, so the result is 250x200. Any error, including out-of-memory, returns
	 * null.
	 */
	public final Bitmap decodeStream(InputStream is) {
		try {
			Bitmap bitmap;
			BitmapFactory.Options o1 = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeStream(is, null, o1);

			int scale = 1;
			int srcWidth = o1.outWidth;
			int srcHeight = o1.outHeight;
			if (scaleEnabled) {
				// halve while the result still covers the required size
				while (srcWidth / 2 >= requiredWidth && srcHeight / 2 >= requiredHeight) {
					scale *= 2;
					srcWidth /= 2;
					srcHeight /= 2;
				}
			}
			if (scaleEnabled && scale > 1) {
				// Divides the original size, so odd sizes round down, for example 1001/4 = 250.
				int targetWidth = o1.outWidth / scale;
				int targetHeight = o1.outHeight / scale;
				bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				Log.d("ImageLoader", String.format("Resize Image from %dx%d to %dx%d", o1.outWidth, o1.outHeight, targetWidth, targetHeight));
			}
			return bitmap;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Same scaling as decodeStream, but reads from a file. A missing file throws
	 * FileNotFoundException, which is caught here and gives null.
	 */
	public final Bitmap decodeFile(File f) {
		try {
			Bitmap bitmap;
			BitmapFactory.Options o1 = new BitmapFactory.Options();
			try (FileInputStream in = new FileInputStream(f)) {
				bitmap = BitmapFactory.decodeStream(in, null, o1);
			}

			int srcWidth = o1.outWidth;
			int srcHeight = o1.outHeight;
			int scale = 1;
			if (scaleEnabled) {
				// halve while the result still covers the required size
				while (srcWidth / 2 >= requiredWidth && srcHeight / 2 >= requiredHeight) {
					scale *= 2;
					srcWidth /= 2;
					srcHeight /= 2;
				}
			}
			if (scaleEnabled && scale > 1) {
				int targetWidth = o1.outWidth / scale;
				int targetHeight = o1.outHeight / scale;
				bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				Log.d("ImageLoader", String.format("Resize Image from %dx%d to %dx%d", o1.outWidth, o1.outHeight, targetWidth, targetHeight));
			}
			return bitmap;
		} catch (IOException e) {
		}
		return null;
	}
}
