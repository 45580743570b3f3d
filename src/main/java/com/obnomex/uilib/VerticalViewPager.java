/*
 * Turns a horizontal ViewPager into a vertical one. Touch coordinates are swapped onto the other
 * axis before the pager's horizontal logic sees them, and a page transformer cancels the
 * horizontal slide and moves pages vertically instead.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager
{

    public VerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setPageTransformer(true, new com.obnomex.uilib.VerticalViewPager.SlidePageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapAxes(MotionEvent ev)
    {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate is rescaled onto the other axis: in a 200x400 view, (20, 300) becomes
        // (150, 40).
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
        // The event is changed in place, so swapping again restores it for the children when not
        // intercepted: (150, 40) goes back to (20, 300).
        swapAxes(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return super.onTouchEvent(swapAxes(ev));
    }

    private class SlidePageTransformer implements ViewPager.PageTransformer
    {
        @Override
        public void transformPage(View view, float position)
        {
            // Pages fully off screen are hidden; the negated comparison also catches a NaN
            // position.
            if (position < -1f || !(position <= 1f))
            {
                view.setAlpha(0f);
            }
            else
            {
                view.setAlpha(1);
                // Cancels the pager's horizontal offset and moves the page by its height times
                // position, so position 1 sits one page below.
                view.setTranslationX(-view.getWidth() * position);
                view.setTranslationY(view.getHeight() * position);
            }
        }

    }
}
