package com.obnomex.util.image;

import android.graphics.Bitmap;

import b.d.f_2;

public class BitmapLruCache extends f_2 {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Weighs an entry by its decoded pixel bytes at 4 bytes per pixel, so a 100x50 bitmap counts
     * 20000 against maxSize.
     */
    @Override
    protected int f(Object key, Object task) {
        String _key = (String) key;
        Bitmap bmp = ((ImageTask) task).getBitmap();
        // A task with no bitmap yet costs nothing against the limit.
        return bmp == null ? 0 : bmp.getWidth() * bmp.getHeight() * 4; //track bitmap size in bytes
    }
}
