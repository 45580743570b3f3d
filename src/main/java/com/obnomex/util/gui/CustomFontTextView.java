/*
 * Plain TextView subclass with only the two inflation constructors. It adds no behaviour, so any
 * font comes from the attributes the layout passes to TextView.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView base for text views whose font is set from the layout (android:fontFamily /
 * android:textAppearance).
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
