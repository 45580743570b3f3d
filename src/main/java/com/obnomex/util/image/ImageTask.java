/*
 * Runnable base holding a file and its decoded bitmap; subclasses define the event key.
 */
package com.obnomex.util.image;

import android.graphics.Bitmap;

import java.io.File;

public abstract class ImageTask implements Runnable {
    protected File file;
    protected Bitmap bitmap;

    public abstract String getKey();

    public synchronized Bitmap getBitmap() {
        return this.bitmap;
    }

}
