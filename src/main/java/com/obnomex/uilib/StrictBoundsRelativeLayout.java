/*
 * Caps the measure specs a RelativeLayout receives by sizes its owner sets from outside, then lets
 * RelativeLayout measure as usual. The owner stores measure specs in the two public fields before
 * the next measure pass, and onMeasure runs each incoming spec through cap. A field left at 0
 * leaves that dimension untouched.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that measures itself no larger than the caps its owner sets (AT_MOST specs; 0 =
 * no cap), so a positioned dialog stays inside the visible frame.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {
    public int maxWidthMeasureSpec = 0;
    public int maxHeightMeasureSpec = 0;

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(cap(widthMeasureSpec, maxWidthMeasureSpec), cap(heightMeasureSpec, maxHeightMeasureSpec));
    }

    /**
     * Only the size part of maxSpec is read and its mode is ignored.
     */
    private static int cap(int spec, int maxSpec) {
        if (maxSpec == 0) {
            return spec;
        }
        int max = View.MeasureSpec.getSize(maxSpec);
        int mode = View.MeasureSpec.getMode(spec);
        int size = View.MeasureSpec.getSize(spec);
        // UNSPECIFIED would let the layout take any size, so it becomes AT_MOST max, and a size
        // above max is lowered to max. EXACTLY stays EXACTLY, so a fixed size stays fixed and only
        // shrinks. For example, EXACTLY 900 with max 600 gives EXACTLY 600, while AT_MOST 400 with
        // max 600 comes back unchanged.
        if (mode == View.MeasureSpec.UNSPECIFIED || size > max) {
            return View.MeasureSpec.makeMeasureSpec(max, mode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        }
        return spec;
    }
}
