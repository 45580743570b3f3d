/*
 * Image view that recolors its image with a color filter taken from a ColorStateList, read from
 * entry 0 of AttrIds.tabAttrIds. Each drawable state change, such as pressed or selected, picks
 * that state's color.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.attrs.AttrIds;

public class TintableImageView extends AppCompatImageView
{
    private ColorStateList tintList;

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A missing or non-stateful list applies no filter here; the null check also covers calls
        // before the constructor has assigned the field.
        if (tintList != null && tintList.isStateful())
        {
            // Color 0 is used when no entry of the list matches the current state.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0));
        }
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.tabAttrIds, 0, 0);
        tintList = a.getColorStateList(0);
        a.recycle();
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Same read as the two-argument constructor, but defStyleAttr lets a theme style supply
        // the tint list.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.tabAttrIds, defStyleAttr, 0);
        tintList = a.getColorStateList(0);
        a.recycle();
    }
}
