/*
 * Holds one cached bitmap under a string key together with a signature and the pixel byte count
 * the bitmap was charged with. setBitmap records the count, and release drops the bitmap and hands
 * the count back for the cache's running total. The bitmap methods synchronize on the instance.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;

/**
 * Cached thumbnail. Equality and hash use only the key, so the signature and bitmap never affect
 * map or list lookups.
 */
public class ThumbRequest {

	private int w, h, byteCount;
	private String key;
	/**
	 * Computed once at construction, so a null key throws there. key is never reassigned
	 * afterwards, which keeps hashCode stable while the object sits in a hash map.
	 */
	private int keyHash;
	private String signature;

	private Bitmap bitmap;

	ThumbRequest(String key, String signature) {
		this.key = key;
		keyHash = key.hashCode();
		this.signature = signature;
	}

	/**
	 * Drops the bitmap and returns the bytes it was charged with, or 0 if none was held, so the
	 * caller can subtract it.
	 */
	public synchronized int release() {

		if (bitmap != null) {

			// Read before the bitmap is cleared so the caller gets the charged amount back;
			// byteCount itself is left as it is.
			int out = byteCount;
			synchronized (this) {

				if (bitmap != null)
					bitmap = null;

			}
			return out;

		} else
			return 0;
	}

    public synchronized Bitmap getBitmap(){
        // A recycled bitmap is an error, not a miss.
        if (bitmap !=null && bitmap.isRecycled()){
            throw new IllegalStateException("getBitmap(RECYCLED)");
        }
        return bitmap;
    }

	String getKey() {
		return key;
	}

	public boolean matchesSignature(String sig) {
		// A null sig never matches.
		return signature.equals (sig);
	}

	int getByteCount() {
		return byteCount;
	}

	public synchronized int computeByteCount() {
		if (bitmap != null) {
			// Assumes 4 bytes per pixel, so a 700x700 bitmap counts as 1,960,000.
			return bitmap.getWidth() * bitmap.getHeight() * 4;
		} else
			return 0;
	}

	@Override
	public boolean equals(Object o) {
		// A null or non-ThumbRequest argument lands in the catch and returns false.
		try {
			ThumbRequest o2 = (ThumbRequest) o;
			// Comparing the cached hashes first skips the string comparison for most different
			// keys.
			if (o2.keyHash != keyHash)
				return false;
			else
				return o2.key.equals(key);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * bitmap must not be null. byteCount is fixed here and is still returned by getByteCount()
	 * after release().
	 */
	synchronized boolean setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		w = bitmap.getWidth();
		h = bitmap.getHeight();
		// Four bytes per pixel whatever the bitmap's config, so 100x50 gives 20,000.
		byteCount = w * h * 4;
		return true;
	}

	@Override
	public int hashCode() {
		return keyHash;
	}

}
