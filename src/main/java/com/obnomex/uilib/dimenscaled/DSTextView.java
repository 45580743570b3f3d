/*
 * TextView that scales its padding and text size once from a source device to the current display,
 * and its fixed width, height and margins on each measure. Its DimenScaler takes its flags and
 * source size from the XML attributes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.util.DimenScaler;

/**
 *     "DimenScaled" TextView-Variant.
 */
public class DSTextView extends TextView {

	protected DimenScaler scaler;

	public DSTextView(Context context, AttributeSet attr) {
		super(context, attr);

		scaler = DimenScaler.create(context, attr);
		scaler.scalePadding(this);
		// Reads the px size set by the TextView constructor and writes it back in px, so no unit
		// is converted twice.
		scaler.scaleTextSize(this);
	}

	public DSTextView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);

		scaler = DimenScaler.create(context, attr);
		scaler.scalePadding(this);
		scaler.scaleTextSize(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		scaler.updateMetrics(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		widthMeasureSpec = scaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = scaler.scaleHeightSpec(this, heightMeasureSpec);
		scaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
