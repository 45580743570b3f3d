/*
 * Keeps one process-wide manager that loads thumbnails through Glide by key and signature and
 * tracks them as ThumbRequest entries. init must run once before getInstance, and it clears the
 * old thumbnail folder when external storage is mounted. requestThumb answers from a stored entry
 * when that entry's signature matches and it holds a bitmap. Otherwise it starts a Glide load
 * whose success callback stores the bitmap, notifies the listener, moves the entry to the newest
 * end and evicts. entries, entriesByKey and currentSize are changed through synchronized methods.
 */
package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;

public class ThumbsManager {

	private static ThumbsManager instance;
	/**
	 * Read only in init, so the byte limit is fixed there: 15*1000 KB gives maxSize = 15,360,000
	 * bytes.
	 */
	public static int cacheSizeKb = 15*1000;
	public static int defaultThumbSize = 700;
	private boolean diskReady = false;

	private File cacheDir;
	private int currentSize = 0;
	private long maxSize;
	private static Random random = new Random();
	/**
	 * Ordered oldest first; touch appends to the end and evict releases from index 0 onward.
	 */
	private LinkedList<ThumbRequest> entries = new LinkedList<ThumbRequest>();
	private HashSet<File> files = new HashSet<File>();
	private HashMap<String, ThumbRequest> entriesByKey = new HashMap<String, ThumbRequest>();
	private long diskCacheSize;

	/**
	 * A null context throws IllegalArgumentException, and a second call throws
	 * NullPointerException. A null cacheDir leaves cacheDir null, and deleteRecursively absorbs
	 * that by returning false.
	 */
	public static void init(Context context, File cacheDir) {
		if (context == null)
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
		if (instance != null) {
			// already initialized
			throw new NullPointerException();
		}

		ThumbsManager manager = new ThumbsManager();
		manager.setupReceivers(context);
		manager.cacheDir = cacheDir != null ? new File(cacheDir, ".thumbs") : null;
		manager.maxSize = cacheSizeKb * 1024;
		manager.diskCacheSize = 100*1024*1000;

		// Clears the .thumbs folder left from earlier runs each time init sees mounted external
		// storage.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !manager.diskReady) {
			try {
				deleteRecursively (manager.cacheDir);
				manager.diskReady = true;
			} catch (Throwable ex){
				manager.diskReady = false;
			}
		}

		// Assigned last, so getInstance keeps throwing until setup is complete.
		instance = manager;
	}

	/**
	 * Returns true only for an existing directory. Children are removed depth-first so the
	 * directory is empty before its own delete, and each delete result is ignored.
	 */
	private static boolean deleteRecursively(File f) {
		try {
			if (f.exists() && f.isDirectory()) {
				File[] children = f.listFiles();
				// listFiles returns null on an I/O error; the directory delete is still attempted.
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						File e = children[i];
						if (e.isDirectory())
							deleteRecursively(e);
						else
							e.delete();
					}
				}
				f.delete();
				return true;
			} else
				return false;
		} catch (Throwable ex) {
			return false;
		}
	}

	public static ThumbsManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		return instance;
	}

	private void setupReceivers(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		new Handler(Looper.getMainLooper());
	}


	private ThumbsManager() {

	}

	/**
	 * remove() matches by key through ThumbRequest.equals. Re-adding moves the entry to the newest
	 * end.
	 */
	private synchronized void touch(ThumbRequest thumbEntry) {
		entriesByKey.put (thumbEntry.getKey(), thumbEntry);
		entries.remove (thumbEntry);
		entries.add(thumbEntry);
		files.remove(null);
	}

	/**
	 * currentSize is first rebuilt from every entry, which replaces earlier addToSize counts.
	 * Released entries stay in entries and entriesByKey. Example: maxSize 15,360,000, currentSize
	 * 15,000,000, addBytes 400,000 leaves room of 360,000, which is too small, so entries[0] is
	 * released; if that frees 100,000, the room becomes 460,000 and the loop stops.
	 */
	synchronized void evict(int addBytes) {
		currentSize = 0;
		for (int i=0;i<entries.size();i++)
			currentSize+=entries.get(i).computeByteCount();

		// release bitmaps from the oldest entries until the new bytes fit
		int ln = entries.size();
		for (int i = 0; i < ln; i++) {
			if (addBytes > maxSize - currentSize) {
				int released = entries.get(i).release();
				currentSize -= released;
			} else
				break;
		}
	}

	public synchronized ThumbRequest requestThumb(final String key, String signature, final ThumbListener listener){

        ThumbRequest entry = entriesByKey.get(key);
        if (signature == null) signature="";
        // Takes the fast path only when the stored entry has the same signature and a bitmap;
        // otherwise the existing entry is reused and reloaded.
        if (entry!=null && entry.matchesSignature(signature) && entry.getBitmap()!=null ){

            touch(entry);
            return entry;
        }

        if (entry==null) {
            entry = new ThumbRequest (key, signature);
            entriesByKey.put (key, entry);
        }

        final String sig = signature;
        // The application context keeps the load independent of any activity or fragment
        // lifecycle.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(App.getInstance().getApplicationContext()).asBitmap();
        requestBuilder.load(key);

        // The signature is part of Glide's cache key, so a changed signature string forces a fresh
        // fetch instead of a cached copy.
        requestBuilder.signature(new ObjectKey(signature)).diskCacheStrategy(DiskCacheStrategy.ALL).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Bitmap bitmap = resource;

                    // Looked up again at callback time; a fresh entry made here enters
                    // entriesByKey through touch.
                    ThumbRequest thumbEntry = entriesByKey.get(key);
                    if (thumbEntry == null)
                        thumbEntry = new ThumbRequest(key, sig);

                    thumbEntry.setBitmap(bitmap);
                    // The listener runs before size accounting, and its boolean result is ignored.
                    listener.thumbAvailable(thumbEntry);
                    addToSize(thumbEntry.computeByteCount());
                    touch(thumbEntry);
                    evict(thumbEntry.getByteCount());
                }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // Failures report error code 0, and a temporary entry made here is not stored.
                ThumbRequest thumbEntry = entriesByKey.get(key);
                listener.thumbError(thumbEntry != null ? thumbEntry : new ThumbRequest(key, sig), 0);
            }
        });

       // May be returned before its bitmap is set; the bitmap arrives through the listener.
       return entry;



    }

	/** The Glide signature a thumbnail with this signature string is loaded under. */
	public Key getSignature(String signature) {
		// null maps to the empty string, matching requestThumb.
		return new ObjectKey(signature == null ? "" : signature);
	}

	/**
	 * A count added here lasts only until the next evict recomputes currentSize.
	 */
	synchronized void addToSize(int addBytes){
		currentSize+=addBytes;
	}
}
