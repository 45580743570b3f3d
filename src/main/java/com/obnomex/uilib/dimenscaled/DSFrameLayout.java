/*
 * FrameLayout that rescales its own dimensions from a source device to the current display. The
 * DimenScaler made from its attributes scales padding at construction, and the fixed width, height
 * and margins on each measure pass. Only this layout's own values are scaled here, not those of
 * its children.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obnomex.util.DimenScaler;

/**
 *         "DimenScaled" Layout-Variant.
 */
public class DSFrameLayout extends FrameLayout {

    protected DimenScaler scaler;

    public DSFrameLayout(Context context, AttributeSet attr) {
        super(context, attr);
        scaler = DimenScaler.create(context, attr);
        scaler.scalePadding(this);
    }

    public DSFrameLayout(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        scaler = DimenScaler.create(context, attr);
        scaler.scalePadding(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Reads metrics from the context's resources instead of newConfig; the padding scaled in
        // the constructor is not recomputed.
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
