/*
 * Font-styled text view that rescales its sizes from a source device to the current display:
 * padding and text size once at construction, and fixed width, height and margins on each measure
 * pass. A configuration change only refreshes the scaler's metrics, so only the values set at
 * measure time follow it.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

/**
 *         "DimenScaled" TextView-Variant.
 */
public class DSCustomFontTextView extends CustomFontTextView {

    protected DimenScaler scaler;

    public DSCustomFontTextView(Context context, AttributeSet attr) {
        super(context, attr);

        scaler = DimenScaler.create(context, attr);
        scaler.scalePadding(this);
        // Scales the px text size the superclass has just set from the XML attributes; nothing
        // runs this again later.
        scaler.scaleTextSize(this);
    }

    public DSCustomFontTextView(Context context, AttributeSet attr, int style) {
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
