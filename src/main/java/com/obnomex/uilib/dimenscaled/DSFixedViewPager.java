/*
 * FixedViewPager variant whose padding is scaled once from a source device layout and whose fixed
 * size specs and margins are rescaled in each onMeasure, with metrics reloaded after configuration
 * changes.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

/**
 *     "DimenScaled" ViewPager-Variant.
 */
public class DSFixedViewPager extends FixedViewPager {

	protected DimenScaler scaler;

	/**
	 * Sole constructor; the scaler reads its flags and source size from attr, and with a null attr
	 * no flag is set, so nothing scales.
	 */
	public DSFixedViewPager(Context context, AttributeSet attr) {
		super(context, attr);
		scaler = DimenScaler.create(context, attr);
		scaler.scalePadding(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		scaler.updateMetrics(getContext().getResources().getDisplayMetrics(),
				getContext().getResources().getConfiguration());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		widthMeasureSpec = scaler.scaleWidthSpec(this, widthMeasureSpec);
		heightMeasureSpec = scaler.scaleHeightSpec(this, heightMeasureSpec);
		scaler.scaleMargins(this);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
