/*
 * Custom View that turns touch gestures into a single scroll offset and computes a center slot and
 * a smaller side slot from its measured size. onMeasure records the size and picks portrait or
 * landscape. onLayout then derives the viewport, center and side rectangles, and measures and
 * positions a FrameLayout centered in the view. Drags reach onScroll through the GestureDetector,
 * flings start the Scroller, and lifting the finger calls settleScroll to animate the offset
 * toward its target. onDraw adds outlines of the three rectangles only in the layout editor
 * preview.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;


public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    /**
     * Rebuilt by onLayout whenever the layout changes or it is still null, then measured and
     * positioned at the item size.
     */
    protected FrameLayout container = null;

    protected RectF scratchRect = new RectF();
    protected Rect bounds = new Rect();

    protected Paint paint = new Paint();

    protected int widthSpec;
    protected int heightSpec;

    protected int itemWidth;
    protected int itemHeight;

    protected int layoutMode;

    /**
     * Current scroll position; onScroll passes every change through clampOffset, and settleScroll
     * targets 0.
     */
    protected float scrollOffset = 0;
    /**
     * Last delta posted as a ScrollTask; onScroll reads and writes it under the view's lock to
     * decide whether another task is needed.
     */
    protected float pendingDelta = 0;

    protected int viewWidth;
    protected int viewHeight;

    /**
     * Center slot, side slot and viewport, all in this view's coordinates; onLayout recomputes
     * them, edit mode outlines them, and onSingleTapUp hit-tests against centerRect.
     */
    protected RectF centerRect = new RectF();
    protected RectF sideRect = new RectF();
    protected RectF viewportRect = new RectF();

    /**
     * Fraction of the view width trimmed off the right of the viewport: centerInsetFactor in
     * portrait, sideInsetFactor in landscape; 0.005 of a 1000 px width leaves 995 px.
     */
    protected float centerInsetFactor = 0.005f;
    protected float sideInsetFactor = 0.005f;

    /**
     * Multipliers from viewport size to item size: the center pair in portrait, the side pair in
     * landscape.
     */
    protected float centerWidthScale = 1.f;
    protected float centerHeightScale = 1.f;
    protected float sideWidthScale = 1.f;
    protected float sideHeightScale = 1.f;

    /**
     * Factor that shrinks the side slot relative to the item size: centerScale in portrait,
     * sideScale in landscape.
     */
    protected float centerScale = 0.7f;
    protected float sideScale = 0.7f;
    protected float farScale = 0.9f;

    /**
     * Multiplier for drag and fling input, which is then halved: with 0.5, a 100 px horizontal
     * drag moves scrollOffset by 25.
     */
    protected float scrollFactor = 0.5f;
    protected int minScroll = 1;
    protected int flingDivisor = 20;

    /**
     * Field initializers run after the View super constructor returns, so getContext() already
     * returns the constructor's context here.
     */
    protected GestureDetector gestureDetector = new GestureDetector(getContext(), this);
    protected Scroller scroller = new Scroller(getContext());
    /**
     * Set while a fling or settle is started on the Scroller; onScroll clears it, and settleScroll
     * does nothing while it is set.
     */
    protected boolean isAnimating;

    public BZVQueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clamps a proposed offset into the range minOffset to maxOffset. Both bounds evaluate to 0 *
     * 100 = 0, so 37.5 and -12 both return 0, and onFling receives 0 and 0 as its limits.
     */
    protected float clampOffset(float value) {
        float minOffset = (0) * 100.f;
        float maxOffset = (0) * 100.f;

        if(value < minOffset) {
            return minOffset;
        } else if(value > maxOffset) {
            return maxOffset;
        } else {
            return value;
        }
    }

    /**
     * Runnable that onScroll posts to the view's message queue, carrying the offset change it was
     * created for.
     */
    class ScrollTask implements Runnable {

        private float delta;

        public ScrollTask(float delta) {
            this.delta = delta;
        }

        @Override
        public void run() {

            try {
                // currently a no-op
            } catch (Throwable t) {}
        }
    }

    /**
     * Animates from the rounded current offset toward 0 unless an animation is already running. A
     * non-zero distance starts the Scroller for 500 ms when the distance is at most 100 and for
     * 1500 ms otherwise. For example, offset 250 gives delta -250 and so 500 ms, while offset -150
     * gives delta 150 and so 1500 ms. A zero distance just snaps the offset.
     */
    protected void settleScroll() {
        if(isAnimating) {
            return;
        }

        boolean animating = false;

        int startValue = Math.round(scrollOffset);
        int endValue = (int) (0 * 100.f);
        int deltaValue = endValue - startValue;

        if(deltaValue != 0) {
            animating = true;
            int by = deltaValue <= 100 ? 500 : 1500;
            scroller.startScroll(startValue, 0, deltaValue, 0, by);

        } else {
            scrollOffset = endValue;
        }

        isAnimating = animating;

        // postInvalidate may be called from any thread and schedules a redraw.
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector runs before settleScroll, so a fling it reports on this ACTION_UP has
        // already set isAnimating, and settleScroll then returns without starting a second
        // animation.
        boolean res = gestureDetector.onTouchEvent(ev);

        // Settling needs exactly one pointer in the event, so a cancel that arrives with several
        // pointers leaves the offset where it is.
        if(ev.getPointerCount() == 1) {
            switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                settleScroll();
            default:
                break;
            }
        }

        return res;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // isInEditMode is true in the layout editor preview, where the computed rectangles are
        // outlined: viewport green, side blue, center red.
        if (isInEditMode()) {
            Paint p = new Paint();

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            p.setColor(Color.GREEN);
            canvas.drawRect(viewportRect, p);

            p.setStrokeWidth(2);
            p.setColor(Color.BLUE);
            canvas.drawRect(sideRect, p);

            p.setColor(Color.RED);
            canvas.drawRect(centerRect, p);

        }
    }

    /**
     * Returning true claims the gesture; otherwise the view would not receive the following move
     * and up events, and onScroll and onFling would never fire.
     */
    @Override
    public boolean onDown(MotionEvent e) {

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        int velocity;

        // Merges both axes as Y minus X and scales the result like onScroll: velocityY 2000 with
        // velocityX 0 gives 2000 * 0.5 / 2 = 500.
        velocity = Math.round((velocityY - velocityX) * scrollFactor / 2);

        // Passing the extreme inputs through clampOffset yields the same bounds onScroll enforces.
        int minOffset = Math.round(clampOffset(Integer.MIN_VALUE));
        int maxOffset = Math.round(clampOffset(Integer.MAX_VALUE));
        int startOffset = Math.round(scrollOffset);

        scroller.fling(startOffset, 0, velocity, 0, minOffset, maxOffset, 0, 0);
        // Set so that the settleScroll call on the same ACTION_UP does not restart the Scroller.
        isAnimating = true;

        postInvalidate();

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // A drag clears the flag so that the next finger lift can settle again.
        isAnimating = false;

        float oldOffset = scrollOffset;

        // GestureDetector distances are previous minus current position, so dragging left or down
        // raises the offset: distanceX 40 and distanceY -20 add 60 * 0.5 / 2 = 15.
        scrollOffset += (distanceX - distanceY) * scrollFactor / 2;
        scrollOffset = clampOffset(scrollOffset);

        if(oldOffset != scrollOffset) {
            float delta = scrollOffset - oldOffset;

            // A task is posted only when pendingDelta is zero or has the opposite sign. For
            // example, pending 3 with delta 5 posts nothing, while pending 3 with delta -2 posts a
            // task and stores -2.
            synchronized (this) {
                if ((pendingDelta < 0 && delta < 0) ||
                        (pendingDelta > 0 && delta > 0)) {
                    // a delta in the same direction is already pending
                } else {
                    pendingDelta = delta;
                    post(new ScrollTask(delta));
                }
            }

            postInvalidate();
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap counts as handled only inside centerRect, using the coordinates onLayout last
        // computed.
        return centerRect.contains(e.getX(), e.getY());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        // Recomputes only on a real layout change or the first pass; the sizes rely on viewWidth
        // and viewHeight from onMeasure, which the framework runs before layout.
        if (changed || container == null) {
            container = new FrameLayout(getContext());

            // The orientation maps to its index: portrait 0, landscape 1.
            switch(layoutMode - 1) {
            // Stacked arrangement with the same factors as case 0: the center slot is centered
            // horizontally at the bottom, and the side slot is centered at the top.
            case 2:
                viewportRect.left = viewWidth * 0.f;
                viewportRect.right = viewWidth * (1 - centerInsetFactor);
                viewportRect.top = viewHeight * 0.f;
                viewportRect.bottom = viewHeight * 1.f;

                itemWidth = Math.round(viewportRect.width() * centerWidthScale);
                itemHeight = Math.round(viewportRect.height() * centerHeightScale);

                centerRect.set(0, 0, itemWidth, itemHeight);

                sideRect.set(0, 0, itemWidth, itemHeight);

                // Scaling all four edges of a rectangle at 0,0 only moves right and bottom,
                // keeping the origin: a 995 x 2000 item becomes 696.5 x 1400 at 0.7.
                sideRect.left *= centerScale;
                sideRect.top *= centerScale;
                sideRect.right *= centerScale;
                sideRect.bottom *= centerScale;

                centerRect.offsetTo(viewportRect.left
                                + (viewportRect.width() - centerRect.width()) / 2,
                        viewportRect.bottom - centerRect.height());
                sideRect.offsetTo(viewportRect.left
                                + (viewportRect.width() - sideRect.width()) / 2,
                        viewportRect.top);
                break;

            // Landscape uses the same placement as portrait but with the side factors: 2000 x 1000
            // gives a 1990 x 1000 viewport, an equal item, and a 1393 x 700 side slot at x 597, y
            // 90.
            case 1: {
                viewportRect.left = viewWidth * 0.f;
                viewportRect.right = viewWidth * (1.f - sideInsetFactor);
                viewportRect.top = viewHeight * 0.f;
                viewportRect.bottom = viewHeight * 1.f;

                itemWidth = Math.round(viewportRect.width() * sideWidthScale);
                itemHeight = Math.round(viewportRect.height() * sideHeightScale);

                centerRect.set(0, 0, itemWidth, itemHeight);

                sideRect.set(0, 0, itemWidth, itemHeight);

                sideRect.left *= sideScale;
                sideRect.top *= sideScale;
                sideRect.right *= sideScale;
                sideRect.bottom *= sideScale;

                centerRect.offsetTo(viewportRect.left,
                        viewportRect.bottom - centerRect.height());

                sideRect.offsetTo(viewportRect.right - sideRect.width(),
                        viewportRect.top + ((centerRect.height() - sideRect.height()) * 0.3f));
            }
            break;

            // Portrait anchors the center slot bottom-left and puts the side slot at the right
            // edge, lowered by 30% of the height difference: 1000 x 2000 gives center 995 x 2000
            // at 0,0 and side 696.5 x 1400 at 298.5, 180.
            case 0: {
                viewportRect.left = viewWidth * 0.f;
                viewportRect.right = viewWidth * (1.f - centerInsetFactor);
                viewportRect.top = viewHeight * 0.f;
                viewportRect.bottom = viewHeight * 1.f;

                itemWidth = Math.round(viewportRect.width() * centerWidthScale);
                itemHeight = Math.round(viewportRect.height() * centerHeightScale);

                centerRect.set(0, 0, itemWidth, itemHeight);

                sideRect.set(0, 0, itemWidth, itemHeight);

                sideRect.left *= centerScale;
                sideRect.top *= centerScale;
                sideRect.right *= centerScale;
                sideRect.bottom *= centerScale;

                centerRect.offsetTo(viewportRect.left,
                        viewportRect.bottom - centerRect.height());

                sideRect.offsetTo(viewportRect.right - sideRect.width(),
                        viewportRect.top + ((centerRect.height() - sideRect.height()) * 0.3f));
            }
            break;

            default:
                // Any layoutMode not handled by the cases above fails immediately.
                throw new IllegalStateException();
            }

            // AT_MOST lets the container be smaller than the item, but never larger.
            widthSpec = MeasureSpec.makeMeasureSpec(itemWidth,
                    MeasureSpec.AT_MOST);
            heightSpec = MeasureSpec.makeMeasureSpec(itemHeight,
                    MeasureSpec.AT_MOST);

            container.measure(widthSpec, heightSpec);

            // Integer division centers the container: a 1000 px view with a 995 px item gives left
            // 2.
            int left = (viewWidth - itemWidth) / 2;
            int top = (viewHeight - itemHeight) / 2;
            int right = left + itemWidth;
            int bottom = top + itemHeight;

            container.layout(left, top, right, bottom);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Records the size settled by super.onMeasure; a square view counts as portrait, since
        // only a strictly wider view is landscape.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        layoutMode = viewWidth > viewHeight ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

}
