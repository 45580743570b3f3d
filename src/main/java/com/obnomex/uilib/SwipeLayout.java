/*
 * A FrameLayout whose content child can be dragged sideways with a ViewDragHelper to reveal a left
 * or right view behind it. Styled attributes give the three view ids, optional side view widths
 * and optional thresholds, with -1 meaning unset. onFinishInflate resolves the views and onLayout
 * fills in the thresholds. Touch events go to the drag helper, whose callback restricts the drag,
 * switches side view visibility and, on release, settles the content closed, open by a side view's
 * width, or fully off screen. computeScroll advances that settle animation frame by frame.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.attrs.AttrIds;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class SwipeLayout extends FrameLayout
{
    public ViewDragHelper dragHelper;
    /**
     * ZERO_VALUE - 1, i.e. -1, is the sentinel stored for any attribute the layout does not set.
     */
    public static final int ZERO_VALUE = 0;

    // Attrs
    private int contentViewId;
    private int leftViewId;
    private int rightViewId;
    private int leftViewWidth;
    private int rightViewWidth;
    private int leftThreshold;
    private int rightThreshold;

    // Views
    private View contentView;
    private View leftView;
    private View rightView;

    private boolean isSwiped;

    public SwipeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Only this constructor reads attributes and creates the drag helper. The two-argument one
     * delegates here, so every field is set whichever constructor is used.
     */
    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.dialogAttrIds);
        // The indices address entries of AttrIds.dialogAttrIds and must match that array's order.
        leftViewId = a.getResourceId(5, ZERO_VALUE - 1);
        rightViewId = a.getResourceId(2, ZERO_VALUE - 1);
        contentViewId = a.getResourceId(0, ZERO_VALUE - 1);
        leftViewWidth = a.getDimensionPixelSize(6, ZERO_VALUE - 1);
        rightViewWidth = a.getDimensionPixelSize(3, ZERO_VALUE - 1);
        leftThreshold = a.getDimensionPixelSize(4, ZERO_VALUE - 1);
        rightThreshold = a.getDimensionPixelSize(1, ZERO_VALUE - 1);
        dragHelper = ViewDragHelper.create(this, 1f, new SwipeDragCallback());
        a.recycle();
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();
        // continueSettling returns true while the settle animation has distance left, so the next
        // frame is requested until it finishes.
        if (dragHelper.continueSettling(true))
        {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // An id of -1 finds no view, so a missing left or right view becomes null and that drag
        // direction is blocked; the content view must exist because onLayout reads its width.
        contentView = findViewById(contentViewId);
        leftView = findViewById(leftViewId);
        rightView = findViewById(rightViewId);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // A threshold is derived at the first layout and then kept, since it is no longer -1.
        // Unset, or smaller than its side view's width, it becomes half the content width: content
        // 400 px, width 120, threshold 80 gives 200.
        if (leftThreshold == -1 && leftViewWidth == -1)
        {
            leftThreshold = contentView.getWidth() / 2;
        }
        else if (leftThreshold != -1 && leftViewWidth != -1)
        {
            if (leftThreshold < leftViewWidth) leftThreshold = contentView.getWidth() / 2;
        }
        else if (leftThreshold == -1)
        {
            leftThreshold = contentView.getWidth() / 2;
        }

        if (rightThreshold == -1 && rightViewWidth == -1)
        {
            rightThreshold = contentView.getWidth() / 2;
        }
        else if (rightThreshold != -1 && rightViewWidth != -1)
        {
            if (rightThreshold < rightViewWidth) rightThreshold = contentView.getWidth() / 2;
        }
        else if (rightThreshold == -1)
        {
            rightThreshold = contentView.getWidth() / 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        dragHelper.processTouchEvent(event);
        // Once the content is more than 50 px off centre, the parent is asked not to steal the
        // gesture, for example for its own scrolling.
        requestDisallowInterceptTouchEvent(isSwiped);
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        super.setOnClickListener(l);
    }

    public class SwipeDragCallback extends ViewDragHelper.Callback
    {

        @Override
        public boolean tryCaptureView(View child, int pointerId)
        {
            // Only the content view can be grabbed; the side views stay in place behind it.
            return child == contentView;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx)
        {
            // Blocking snaps the position to 0: with no right view, content at 0 and dx = +10, the
            // result is 0. With no left view any position at or left of 0 gives 0 whatever the
            // direction.
            int targetLeft = child.getLeft() + dx;

            boolean swipeRightOutOfBounds = dx > 0 && rightView == null && left >= 0;
            boolean swipeLeftOutOfBounds = leftView == null && left <= 0;

            return swipeRightOutOfBounds || swipeLeftOutOfBounds ? 0 : targetLeft;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
        {
            // 50 is raw pixels, not scaled by screen density.
            SwipeLayout.this.isSwiped = (Math.abs(left) > 50);
            if (SwipeLayout.this.leftView != null)
            {
                // A positive offset shows the right view and hides the left one; at 0 or below the
                // left view is visible and the right one hidden.
                SwipeLayout.this.leftView.setVisibility((left > ZERO_VALUE) ? INVISIBLE : VISIBLE);
            }
            if (SwipeLayout.this.rightView != null)
            {
                SwipeLayout.this.rightView.setVisibility((left > ZERO_VALUE) ? VISIBLE : INVISIBLE);
            }
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel)
        {
            int leftAnchor = child.getLeft();
            // Offset and side are read at release; a release at exactly 0 falls through both
            // branches and only invalidates.
            if (rightView != null && leftAnchor > ZERO_VALUE)
            {
                // Without a right view width, half the content width decides: for content 400 px a
                // release at 250 settles at 400, at 150 back to 0.
                if (rightViewWidth == -1)
                {
                    dragHelper.settleCapturedViewAt(
                            (leftAnchor > child.getWidth() / 2) ? child.getWidth() : 0,
                            ZERO_VALUE);
                }
                else
                {
                    // With rightViewWidth 120, threshold 200 and content 400 px: release at 210
                    // goes to 400, at 90 stops open at 120, at 50 closes to 0.
                    if (leftAnchor > rightThreshold)
                    {
                        dragHelper.settleCapturedViewAt(child.getWidth(), ZERO_VALUE);
                    }
                    else
                    {
                        dragHelper.settleCapturedViewAt((leftAnchor > rightViewWidth / 2) ? rightViewWidth : 0, ZERO_VALUE);
                    }
                }
            }
            else if (leftView != null && child.getLeft() < 0)
            {
                // Mirrors the right side with negative offsets: for content 400 px and no width, a
                // release at -250 goes to -400, at -150 back to 0.
                if (leftViewWidth == -1)
                {
                    dragHelper.settleCapturedViewAt(
                            (leftAnchor > -(child.getWidth() / 2)) ? 0 : -child.getWidth(),
                            ZERO_VALUE);
                }
                else
                {
                    if (leftAnchor < -leftThreshold)
                    {
                        dragHelper.settleCapturedViewAt(-child.getWidth(), ZERO_VALUE);
                    }
                    else
                    {
                        dragHelper.settleCapturedViewAt((leftAnchor > -(leftViewWidth / 2)) ? 0 : -leftViewWidth, ZERO_VALUE);
                    }
                }
            }
            // Requests a redraw so computeScroll starts driving the settle animation.
            invalidate();
        }
    }
}
