package org.privetro.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * LRU cache of preview bitmaps keyed by file path, sized in KiB rather than by entry count. An
 * evicted bitmap is not recycled, because a gallery view may still show it.
 */
public class PreviewCache extends LruCache<String, Bitmap> {

    public PreviewCache(int maxSize) {
        super(maxSize);
    }

    public Bitmap getBitmapFromMemory(String key) {
        return this.get(key);
    }

    public void setBitmapToMemory(String key, Bitmap bitmap) {
        if (getBitmapFromMemory(key) == null) {
            this.put(key, bitmap);
        }
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Cost in KiB, so maxSize is a KiB budget; a 512x512 ARGB_8888 bitmap costs 1024.
        return value.getByteCount() / 1024;
    }
}
