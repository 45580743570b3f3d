/*
 * AppBarLayout behavior that keeps the standard nested-scroll handling, then halts a non-touch
 * (fling) nested scroll on the target. It does so once the app bar sits at its fully expanded or
 * fully collapsed offset and the scroll keeps pushing toward that edge.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

  public FixAppBarLayoutBehavior() {
    super();
  } 
  
  /**
   * Constructor with the signature CoordinatorLayout uses to create a behavior named in a layout
   * attribute.
   */
  public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  // Stops a non-touch (fling) nested scroll once the app bar hits either edge.
  private void updateEdgeState(int dy, final AppBarLayout abl,
      View target, int type) {
    // Type 1 is ViewCompat.TYPE_NON_TOUCH, so touch scrolls pass through unchanged. Example: with
    // range 300, offset -300 and dy 40, the fling stops.
    if(type == 1) {
      int ofs = getTopAndBottomOffset();
      
      // Offset 0 means fully expanded and -abl.getTotalScrollRange() means fully collapsed; scrolling further toward
      // that edge stops the target's nested scroll.
      if ((dy < 0 && ofs == 0) || (dy > 0 && ofs == -abl.getTotalScrollRange())) {
        ViewCompat.stopNestedScroll(target, 1);
        return;
      }
    }
  }
  
  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
      AppBarLayout child, View target, int dx, int dy, int[] consumed,
      int type) {
      
    // The superclass runs first, so the offset checked next already includes this step's movement.
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
      
    updateEdgeState(dy, child, target, type);
  }
  
  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
      View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
      int type) {
    
    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
        dxUnconsumed, dyUnconsumed, type);
      
    // Only the leftover distance the target could not consume counts as pushing past an edge.
    updateEdgeState(dyUnconsumed, child, target, type);
  }
  
}
