/*
 * Keeps bitmaps by key in an access-ordered map, and checkSize drops the oldest entries while the
 * size the caller tracks exceeds the limit.
 */
package cache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoded images in memory, least recently used first. The user keeps size (bytes of the stored
 * bitmaps) up to date and calls checkSize after storing.
 */
public final class MemoryCache {
    /** Bytes the cache may hold: a quarter of the heap. */
    private final long limit = Runtime.getRuntime().maxMemory() / 4;

    /**
     * The true flag turns on access order, so each get moves an entry to the end and iteration
     * starts at the least recently used one.
     */
    public final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    public long size;

    /** Drops the least recently used images until the cache is within its limit. */
    public void checkSize() {
        // Iterating a synchronized map needs its lock held for the whole loop.
        synchronized (cache) {
            Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
            while (size > limit && it.hasNext()) {
                Bitmap bitmap = it.next().getValue();
                // Each removal subtracts row bytes times height; e.g. a bitmap with 400-byte rows
                // and a height of 100 frees 40000.
                size -= bitmap == null ? 0L : (long) bitmap.getRowBytes() * bitmap.getHeight();
                it.remove();
            }
        }
    }
}
