/*
 * Rescales pixel sizes laid out for a source device onto the current display by the ratio of
 * display pixels to source pixels, using the portrait or landscape source size that matches the
 * current orientation. create builds one scaler per view from an integer array resource and the
 * view's attributes. The DS views call scalePadding and scaleTextSize once, scaleWidthSpec,
 * scaleHeightSpec and scaleMargins on each measure, and updateMetrics after configuration changes.
 * Bit flags choose, per dimension, the height or the width ratio.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.attrs.AttrIds;
import de.tortador.pnpdigital.R;

/**
 *
 *         <p>
 *	          Scales dimensions from a source device to the target display.
 *	          The source device dimensions are given as an integer array resource.
 */
//NOTE units are always px -A dimension in dp becomes px,
// then gets scaled.
// Width and height are only scaled when the view sets a fixed layout param for them
// (match_parent and wrap_content are left as they are).
public class DimenScaler {

	/**
	 * Null until create finds a source size; while either is null, scaleValue and scaleTextSize
	 * leave values unchanged.
	 */
	protected DisplayMetrics displayMetrics;
	protected Configuration configuration;

	/**
	 * Source device size in px, read from the array as portrait width, portrait height, landscape
	 * width, landscape height.
	 */
	protected int srcWidthPort;
	protected int srcHeightPort;
	protected int srcWidthLand;
	protected int srcHeightLand;

	/**
	 * Sets of SCALE_* bits: a bit in scaleByHeightFlags scales by the height ratio, else a bit in
	 * scaleByWidthFlags scales by the width ratio, else the value is kept.
	 */
	protected int scaleByWidthFlags;
	protected int scaleByHeightFlags;

	/**
	 * Each flag is a distinct bit from 1<<0 to 1<<10; the 16 here is 1<<4.
	 */
	public final static int SCALE_PADDING_LEFT = 1<<2;//'left or start'
	public final static int SCALE_PADDING_RIGHT = 16;//'right or end'
	public final static int SCALE_PADDING_TOP = 1<<3;
	public final static int SCALE_PADDING_BOTTOM = 1<<5;
	public final static int SCALE_MARGIN_LEFT = 1<<6;
	public final static int SCALE_MARGIN_RIGHT = 1<<8;
	public final static int SCALE_MARGIN_TOP = 1<<7;
	public final static int SCALE_MARGIN_BOTTOM = 1<<9;
	public final static int SCALE_WIDTH = 1;
	public final static int SCALE_HEIGHT = 1<<1;
	public final static int SCALE_TEXT_SIZE = 1<<10;

	/**
	 * Original left, top, right and bottom margins, taken on the first scaleMargins call so later
	 * calls scale from them and not from already scaled values.
	 */
	int[] cachedMargins;

	/**
	 * Returns value times display pixels divided by source pixels, in truncating int arithmetic,
	 * with any non-landscape orientation using the portrait size. Example: height flag, portrait
	 * source height 1920 and display height 1080 turn 100 into 108000 / 1920 = 56.
	 */
	public int scaleValue(int value, int direction) {

		if ((scaleByHeightFlags & direction) == direction){
			if (configuration != null && displayMetrics != null) {
           		value = (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
				
				(value * displayMetrics.heightPixels) / srcHeightPort :
				(value * displayMetrics.heightPixels) / srcHeightLand;
			}			
		}
		else if ((scaleByWidthFlags & direction) == direction){
			if (configuration != null && displayMetrics != null) {

				//Direction (scaleByWidthFlags) is the one relevant.
           		value = (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
				
				(value * displayMetrics.widthPixels) / srcWidthPort :
				(value * displayMetrics.widthPixels) / srcWidthLand;
			}
		}

		return value;
	}

	/**
	 * Uses the same ratio in float, so nothing is truncated: 42 px with source width 1080 on a 720
	 * px wide display becomes 28 px. The size is written back in px even when it is unchanged.
	 */
	public void scaleTextSize(TextView view) {

		//Explicitly going for the Pixel value in this case
		float value = view.getTextSize();

		if ((scaleByHeightFlags & SCALE_TEXT_SIZE) == SCALE_TEXT_SIZE){
			if (configuration != null && displayMetrics != null) {
           		value = (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
				
				(value * displayMetrics.heightPixels) / srcHeightPort :
				(value * displayMetrics.heightPixels) / srcHeightLand;
			}			
		}
		else if ((scaleByWidthFlags & SCALE_TEXT_SIZE) == SCALE_TEXT_SIZE){
			if (configuration != null && displayMetrics != null) {
           		value = (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
				
				(value * displayMetrics.widthPixels) / srcWidthPort :
				(value * displayMetrics.widthPixels) / srcWidthLand;
			}
		}

		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
	}

	/**
	 * Starts from R.array.dsSourceDeviceDef, where an empty array means no source size. When
	 * attributes are given, index 5 of AttrIds.viewAttrIds may name another array that replaces
	 * it, and indexes 4 and 3 give the width and height flags.
	 */
	public static DimenScaler create(Context context, AttributeSet attrs) {

		DimenScaler scaler = new DimenScaler();

		Resources r = context.getResources();
		int[] devDims = r.getIntArray(R.array.dsSourceDeviceDef);

		if (devDims.length == 0)
			devDims = null;

		if (attrs != null) {

			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrIds.viewAttrIds, 0, 0);

			int id = a.getResourceId(5, 0);
			if(id != 0){
				if((devDims = r.getIntArray(id)).length == 0){
					devDims = null;
				}
			}

			// The defaults put every bit in the width flags and none in the height flags, so
			// everything scales by width; with null attrs both stay 0 and nothing scales.
			scaler.scaleByWidthFlags = a.getInteger(4, 0xFFFFFF);
			scaler.scaleByHeightFlags = a.getInteger(3, 0);

			a.recycle();
		}

		if(devDims != null){

			//Override or create base metrics according to info
			scaler.displayMetrics = r.getDisplayMetrics();
		    scaler.configuration = r.getConfiguration();

			scaler.srcWidthPort = devDims[0];
			scaler.srcHeightPort = devDims[1];
			scaler.srcWidthLand = devDims[2];
			scaler.srcHeightLand = devDims[3];
		}

		return scaler;
	}

	/**
	 * Only fixed heights are scaled. The mode is kept, and a new spec is made only when the size
	 * changed. The view's layout params must be non-null.
	 */
	public int scaleHeightSpec(View v, int heightMeasureSpec) {

		if(v.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT &&
				v.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {

            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            int scaled = scaleValue(size,SCALE_HEIGHT);

			if (scaled != size) {

				heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(scaled, mode);
			}
		}
		return heightMeasureSpec;
	}

	/**
	 * Does nothing when the layout params carry no margins. Because the cached originals are used,
	 * margins set elsewhere after the first call are replaced on the next call.
	 */
	public void scaleMargins(View v) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

			if (cachedMargins == null) {
				//First-time
				cachedMargins = new int[4];
				cachedMargins[0] = margin.leftMargin;
				cachedMargins[1] = margin.topMargin;
				cachedMargins[2] = margin.rightMargin;
				cachedMargins[3] = margin.bottomMargin;
			}

			//Only one scale action taking place according to cache
			margin.setMargins(
				scaleValue(cachedMargins[0],SCALE_MARGIN_LEFT),
				scaleValue(cachedMargins[1],SCALE_MARGIN_TOP),
				scaleValue(cachedMargins[2],SCALE_MARGIN_RIGHT),
				scaleValue(cachedMargins[3],SCALE_MARGIN_BOTTOM));
		}
	}

	/**
	 * Relative padding scales start and end with the left and right flags; the left and right
	 * values computed above are then used only in the absolute branch.
	 */
	public void scalePadding(View v) {

		int left = scaleValue(v.getPaddingLeft(),SCALE_PADDING_LEFT);
		int top = scaleValue(v.getPaddingTop(), SCALE_PADDING_TOP);
		int right = scaleValue(v.getPaddingRight(), SCALE_PADDING_RIGHT);
		int bottom = scaleValue(v.getPaddingBottom(),SCALE_PADDING_BOTTOM);
		
		if (v.isPaddingRelative()) {
			v.setPaddingRelative(scaleValue(v.getPaddingStart(),SCALE_PADDING_LEFT),
					top,
					scaleValue(v.getPaddingEnd(), SCALE_PADDING_RIGHT),
					bottom);
		}
		else {

			v.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Mirrors scaleHeightSpec for width. Example: with the width flag, a 300 px spec, source width
	 * 1080 and a 1440 px display give 432000 / 1080 = 400 px.
	 */
	public int scaleWidthSpec(View v, int widthMeasureSpec) {

		if(v.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT &&
				v.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {

			int mode = View.MeasureSpec.getMode(widthMeasureSpec);
			int size = View.MeasureSpec.getSize(widthMeasureSpec);
			int scaled = scaleValue(size,SCALE_WIDTH);

			if (scaled != size) {
				widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(scaled, mode);
			}
		}
		return widthMeasureSpec;
	}

	/**
	 * Only stores the metrics, so padding and text size scaled earlier keep their values, while
	 * specs and margins use the new metrics on the next measure.
	 */
	public void updateMetrics(DisplayMetrics metrics, Configuration config) {

		displayMetrics = metrics;
		configuration = config;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("DimenScaler{");
		sb.append("mSrcDevWidthPort=").append(srcWidthPort);
		sb.append(", mSrcDevHeightPort=").append(srcHeightPort);
		sb.append(", mSrcDevWidthLand=").append(srcWidthLand);
		sb.append(", mSrcDevHeightLand=").append(srcHeightLand);
		sb.append(", mDisplayMetrics=").append(displayMetrics);
		sb.append(", mConfiguration=").append(configuration);
		sb.append(", mScaleByWidthFlags=").append(scaleByWidthFlags);
		sb.append(", mScaleByHeightFlags=").append(scaleByHeightFlags);
		sb.append('}');
		return sb.toString();
	}
}
