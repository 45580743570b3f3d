/*
 * Lets code lock or unlock the user's ability to drag an AppBarLayout inside a CoordinatorLayout.
 * attach builds a lock for the bar, installs a new FixAppBarLayoutBehavior carrying it as drag
 * callback, and returns it. The behavior asks canDrag, which follows the flag that setDraggable
 * sets.
 */
package com.obnomex.uilib;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarDragLock extends AppBarLayout.Behavior.DragCallback
{
    /**
     * Starts true, so a freshly attached bar cannot be dragged until setDraggable(true, ...) is
     * called.
     */
    protected boolean dragLocked = true;
    protected AppBarLayout appBarLayout;

    public static AppBarDragLock attach(AppBarLayout bar)
    {
        try
        {
            if (bar != null && bar.getLayoutParams() != null)
            {
                AppBarDragLock dragLock = new AppBarDragLock(bar);
                // The cast requires the bar's parent to be a CoordinatorLayout; otherwise the
                // exception is caught below and attach returns null.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bar.getLayoutParams();
                AppBarLayout.Behavior behavior = new FixAppBarLayoutBehavior();
                behavior.setDragCallback(dragLock);
                layoutParams.setBehavior(behavior);
                return dragLock;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public AppBarDragLock(AppBarLayout appBarLayout)
    {
        this.appBarLayout = appBarLayout;
    }

    @Override
    public boolean canDrag(AppBarLayout appBarLayout)
    {
        return !dragLocked;
    }

    // passing true unlocks dragging
    public void setDraggable(boolean draggable, boolean animated)
    {
        dragLocked = !draggable;
        // Every call expands the bar, both when locking and when unlocking.
        appBarLayout.setExpanded(true, animated);
    }
}
