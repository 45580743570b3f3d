/*
 * FitFolderImageView variant that maps its layout from a source device size onto the current
 * screen through a DimenScaler built from its XML attributes. Padding is scaled once in the
 * constructors. Fixed width and height specs and the margins are scaled in each onMeasure before
 * the superclass measures, using metrics refreshed on every configuration change.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

/**
 *         "DimenScaled" ImageView-Variant.
 */
public class DSFitFolderImageView extends FitFolderImageView {

    protected DimenScaler scaler;

    public DSFitFolderImageView(Context context, AttributeSet attr) {
        super(context, attr);

        scaler = DimenScaler.create(context, attr);
        scaler.scalePadding(this);
    }

    public DSFitFolderImageView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);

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

        // Only the spec is rewritten, with the parent's mode kept, so the superclass then measures
        // against the scaled size.
        widthMeasureSpec = scaler.scaleWidthSpec(this, widthMeasureSpec);
        heightMeasureSpec = scaler.scaleHeightSpec(this, heightMeasureSpec);
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
