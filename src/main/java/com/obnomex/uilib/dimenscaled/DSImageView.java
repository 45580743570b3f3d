/*
 * ImageView that rescales its padding once when built, and its fixed width, height and margins on
 * each measure, from a source device size to the current display. It uses a DimenScaler configured
 * by its XML attributes, and configuration changes only refresh the metrics it scales with.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.util.DimenScaler;

/**
 *     "DimenScaled" ImageView-Variant.
 */
public class DSImageView extends ImageView {

	protected DimenScaler scaler;

	public DSImageView(Context context, AttributeSet attr) {
		super(context, attr);
		scaler = DimenScaler.create(context, attr);
		scaler.scalePadding(this);
	}

	public DSImageView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);

		scaler = DimenScaler.create(context, attr);
		scaler.scalePadding(this);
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
		// Margins are scaled from the values cached on the first call, so repeated measures do not
		// compound.
		scaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
