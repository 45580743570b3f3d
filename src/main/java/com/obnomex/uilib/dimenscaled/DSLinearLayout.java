/*
 * LinearLayout whose own padding, fixed width and height, and margins are scaled from a source
 * device to the current display. The DimenScaler is built from the XML attributes. Padding is
 * scaled once in the constructors and the rest before each superclass measure, so the children are
 * measured within the already scaled size.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obnomex.util.DimenScaler;

/**
 *         "DimenScaled" Layout-Variant.
 */
public class DSLinearLayout extends LinearLayout {

    protected DimenScaler scaler;

    public DSLinearLayout(Context context, AttributeSet attr) {
        super(context, attr);

        scaler = DimenScaler.create(context, attr);
        scaler.scalePadding(this);
    }

    public DSLinearLayout(Context context, AttributeSet attr, int style) {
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

        // Width and height specs pass through unchanged when the layout param is match_parent or
        // wrap_content.
        widthMeasureSpec = scaler.scaleWidthSpec(this, widthMeasureSpec);
        heightMeasureSpec = scaler.scaleHeightSpec(this, heightMeasureSpec);
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
