/*
 * Keeps one process-wide cache of decoded file bitmaps and loads them into image views. init must
 * run first: it builds the singleton with a 20 MB byte-counted LRU and a thread pool. On a hit,
 * load hands the cached bitmap to the view on the main thread. On a miss, it registers an
 * ImageViewSetter under a FileImageTask's event key and runs the task on the pool. The task
 * decodes the file, caches itself by absolute path and posts its key on the EventBus, which makes
 * the setter fill the view.
 */
package com.obnomex.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.obnomex.events.EventBus;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {
    protected static ImageCache instance;

    protected LruCache<String, ImageTask> cache;
    protected ExecutorService executor;

    /**
     * Only the first call has any effect; later calls keep the existing instance. Until it runs,
     * getInstance returns null.
     */
    public static void init(Context context, File cacheDir) {
        if (instance == null) {
            ImageCache cache = new ImageCache();
            cache.cache = new BitmapLruCache(20 * 1024 * 1024); //20M cache

            //noinspection unused
            ExecutorService bitmapThreadPool = Executors.newCachedThreadPool();
            cache.executor = Executors.newCachedThreadPool();
            instance = cache;
        }
    }

    public ImageTask load(final File file, final ImageView view) {
        ImageTask cached = cache.get(file.getAbsolutePath());
        // Each miss starts its own decode, so two loads of one path before the first finishes
        // decode it twice.
        if (cached == null || cached.getBitmap() == null) {

            FileImageTask task = new FileImageTask();
            cached = task;
            task.file = file;

            // The setter tags the view with itself, so if a later load targets the same view, this
            // setter skips the view when its event arrives.
            EventBus.addListener(task.getKey(), new ImageViewSetter(cached, view));
            executor.execute(task);
        } else {
            final Bitmap bitmap = cached.getBitmap(); //fast forward
            // Clearing the tag makes any setter still pending for this view skip it, so the cached
            // bitmap is not overwritten later.
            view.setTag(null);

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(bitmap);
                    view.postInvalidateDelayed(200);
                }
            });
        }

        return cached;
    }

    public static ImageCache getInstance() {
        return instance;
    }

    public static class FileImageTask extends ImageTask {

        @Override
        public String getKey() {
            return "evImageFile:" + file.getAbsolutePath();
        }

        @Override
        public void run() {
            try {
                this.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                // A failed decode is not cached, so the next load retries the file; the event is
                // still posted and the setter ignores the null bitmap.
                if (bitmap != null) {
                    ImageCache.instance.cache.put(file.getAbsolutePath(), this);
                }

                EventBus.post(getKey(), this);
            } catch (Throwable e) {
                // A throw during decode skips the event, so the registered setter never fires.
                e.printStackTrace();
            }
        }

    }
}
