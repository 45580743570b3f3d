/*
 * LRU cache of image tasks whose capacity is counted in bytes: each entry costs its bitmap's width
 * × height × 4, or 0 when it has no bitmap.
 */
package com.obnomex.util.image;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<String, ImageTask> {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, ImageTask task) {
        String _key = key;
        Bitmap bmp = task.getBitmap();
        // A 200x100 bitmap costs 80000.
        return bmp == null ? 0 : bmp.getWidth() * bmp.getHeight() * 4; //track bitmap size in bytes
    }
}
