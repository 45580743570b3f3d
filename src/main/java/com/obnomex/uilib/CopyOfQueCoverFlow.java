/*
 * Custom View whose measuring pass also computes its layout. onMeasure records the size, picks
 * portrait or landscape, derives viewport, center and side rectangles from fixed inset and scale
 * fractions, and measures a fresh FrameLayout at exactly the item size. onLayout then centers that
 * FrameLayout in the view, so onMeasure must have created it first. All touches go to a
 * GestureDetector, whose scroll callback moves a non-negative scroll offset and requests a redraw;
 * flings and taps change no state.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;


public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    protected FrameLayout frame = null;

    protected Rect temporaryRectB = new Rect();

    protected GestureDetector gestureDetector;

    protected int itemWidth;
    protected int itemHeight;
    protected int widthSpec;
    protected int heightSpec;

    protected float scrollOffset = 0;

    protected float scrollFactor;

    protected int viewWidth;
    protected int viewHeight;
    protected int layoutOrientation;

    protected RectF centerRect = new RectF();
    protected RectF sideRect = new RectF();
    protected RectF viewportRect = new RectF();

    /**
     * Per-edge viewport insets as fractions of width or height: the four Center values apply in
     * portrait and the four Side values in landscape.
     */
    protected float leftCenterInset;
    protected float leftCenterTop;
    protected float rightCenterInset;
    protected float rightCenterBottom;
    protected float leftSideInset;
    protected float leftSideTop;
    protected float rightSideInset;
    protected float rightSideBottom;

    /**
     * In portrait the item is viewport width × centerScale by height × centerHeightScale, and the
     * side slot is sideScale of it. In landscape, sideWidthScale and sideHeightScale size the
     * item, and centerScaleB sizes the side slot.
     */
    protected float centerScale;
    protected float centerHeightScale;
    protected float sideWidthScale;
    protected float sideHeightScale;
    protected float sideScale;

    protected float centerScaleB;
    protected float sideScaleB;

    /**
     * Both constructors call initFactors, so every factor and the detector are set before the
     * first measure or touch.
     */
    public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFactors();
    }

    public CopyOfQueCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFactors();
    }

    /**
     * Fills the layout fractions, the scroll factor and the gesture detector; gestureDetector is
     * null until this runs.
     */
    protected void initFactors() {
        leftCenterInset = 0.15f;
        leftCenterTop = 0.1f;
        rightCenterInset = 0.15f;
        rightCenterBottom = 0.2f;

        leftSideInset = 0.15f;
        leftSideTop = 0.05f;
        rightSideInset = 0.1f;
        rightSideBottom = 0.05f;

        centerScale = 1.f;
        centerHeightScale = 0.75f;
        sideWidthScale = 0.6f;
        sideHeightScale = 0.6f;
        sideScale = 0.6f;

        centerScaleB = 0.6f;
        sideScaleB = 0.4f;

        scrollFactor = 0.5f;

        gestureDetector = new GestureDetector(getContext(), this);
        new Scroller(getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector and its result is returned, so onDown returning true
        // keeps the rest of the gesture's events coming.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        // Portrait scrolls by vertical drag alone: distanceY -40 (finger moved down 40 px) adds 40
        // × 0.5 = 20.
        if(layoutOrientation == Configuration.ORIENTATION_PORTRAIT) {
            float oldOffset = scrollOffset;
            scrollOffset -= distanceY * scrollFactor;
            // The offset has a lower bound of 0 and no upper bound.
            if(scrollOffset < 0) {
                scrollOffset = 0;
            }

            // An unchanged offset, such as pushing further against 0, returns without a redraw.
            if(oldOffset == scrollOffset) {
                return true;
            }
        } else {
            float oldOffset = scrollOffset;
            // Landscape merges both axes: distanceX 40 with distanceY 0 adds 40 × 0.5 / 2 = 10.
            scrollOffset += ((distanceX - distanceY) * scrollFactor / 2);
            if(scrollOffset < 0) {
                scrollOffset = 0;
            }

            if(oldOffset == scrollOffset) {
                return true;
            }

        }

        postInvalidate();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        layoutOrientation = viewWidth > viewHeight ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        // A new FrameLayout is created on every measure pass, replacing the one onLayout
        // positioned before.
        frame = new FrameLayout(getContext());

        switch(layoutOrientation - 1) {
        // Portrait, for a 1000 x 2000 view: the viewport spans 150..850 by 200..1600 (700 x 1400),
        // the item is 700 x 1050 and the side slot 420 x 630. The center sits at 150, 550 on the
        // viewport bottom, and the side at 290, 200, centered at the top.
        case 0: {
                viewportRect.left = viewWidth * leftCenterInset;
                viewportRect.right = viewWidth * (1 - rightCenterInset);
                viewportRect.top = viewHeight * leftCenterTop;
                viewportRect.bottom = viewHeight * ( 1 - rightCenterBottom);

                itemWidth = Math.round(viewportRect.width() * centerScale);
                itemHeight = Math.round(viewportRect.height() * centerHeightScale);

                centerRect.set(0, 0, itemWidth, itemHeight);

                sideRect.set(0, 0, itemWidth, itemHeight);

                sideRect.left *= sideScale;
                sideRect.top *= sideScale;
                sideRect.right *= sideScale;
                sideRect.bottom *= sideScale;

                centerRect.offsetTo(viewportRect.left
                    + (viewportRect.width() - centerRect.width()) / 2,
                        viewportRect.bottom - centerRect.height());

                sideRect.offsetTo(viewportRect.left
                    + (viewportRect.width() - sideRect.width()) / 2
                    , viewportRect.top);
                break;
            }

        // Landscape, for a 2000 x 1000 view: the viewport spans 300..1800 by 50..950 (1500 x 900),
        // the item is 900 x 540 and the side slot 540 x 324. The center sits at 300, 410
        // bottom-left, and the side at 1260, 50 top-right.
        case 1: {
                viewportRect.left = viewWidth * leftSideInset;
                viewportRect.right = viewWidth * (1 - rightSideInset);
                viewportRect.top = viewHeight * leftSideTop;
                viewportRect.bottom = viewHeight * ( 1 - rightSideBottom);

                itemWidth = Math.round(viewportRect.width() * sideWidthScale);
                itemHeight = Math.round(viewportRect.height() * sideHeightScale);

                centerRect.set(0, 0, itemWidth, itemHeight);

                sideRect.set(0, 0, itemWidth, itemHeight);

                sideRect.left *= centerScaleB;
                sideRect.top *= centerScaleB;
                sideRect.right *= centerScaleB;
                sideRect.bottom *= centerScaleB;

                centerRect.offsetTo(viewportRect.left
                    ,viewportRect.bottom - centerRect.height());

                sideRect.offsetTo(viewportRect.right - sideRect.width()
                    , viewportRect.top);

                break;
            }
        default:

            // Any orientation value other than portrait or landscape fails here.
            throw new IllegalStateException();
        }

        // EXACTLY makes the frame measure at precisely the item size.
        widthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
        heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);

        frame.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);


        // Centers with integer division: a 1000 px wide view and a 700 px item give left 150.
        int left = (viewWidth - itemWidth) / 2;
        int top = (viewHeight - itemHeight) / 2;
        int right = left + itemWidth;
        int bottom = top + itemHeight;

        frame.layout(left, top, right, bottom);
    }

}
