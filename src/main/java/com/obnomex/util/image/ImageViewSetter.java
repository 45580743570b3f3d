package com.obnomex.util.image;

import android.util.Log;
import android.widget.ImageView;

import com.obnomex.events.EventListener;

import java.lang.ref.WeakReference;

/**
 * Sets a loaded bitmap on an ImageView unless the view is gone or has since been given a different
 * request.
 */
public class ImageViewSetter implements Runnable, EventListener {
	protected WeakReference<ImageView> mTarget;
	protected ImageTask mImg;

	public ImageViewSetter(ImageTask img, ImageView target) {
		mImg = img;
		// The tag marks this setter as the view's latest request; a later setter replaces it and
		// this one then does nothing.
		target.setTag(this);
		// Held weakly so a pending load does not keep a discarded view alive.
		mTarget = new WeakReference<>(target);
	}

	@Override
	public void run() {
		try {
			ImageView target = mTarget.get();

			// make sure ImageView still exists
			if (target == null)
				return;

			// make sure that image has been loaded
			if (mImg.getBitmap() == null)
				return;

			if (target.getTag() != this) {
				// my image has already been replaced with some other
				// image/async task
				return;
			}
			Log.i("ImageViewSetter", "setting bitmap: "+mImg+" bitmap: "+mImg.getBitmap());

			target.setImageBitmap(mImg.getBitmap());
			// Redraws the view 200 ms after the bitmap is set.
			target.postInvalidateDelayed(200);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
    public boolean uiEvent(String event, Object value) {
		try {
			// Only reacts to the completion event of its own task; returns false for every event.
			if (event.equals(mImg.getKey()))
				run();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
}
