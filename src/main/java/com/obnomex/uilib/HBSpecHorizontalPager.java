/*
 * Horizontal pager that lays out its children side by side after a leading gap and moves between
 * them with a Scroller. onMeasure fixes the size, measures each child and realigns the scroll
 * after a width change, and onLayout places visible children left to right. scrollToPage starts a
 * clamped animation and holds its target in pendingPage until computeScroll sees the Scroller
 * finish and commits it to currentPage. Page offsets sum the child widths after the first, so with
 * no GONE children each page's child ends flush with the view's right edge.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class HBSpecHorizontalPager extends HorizontalPager {
  
  public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  @Override
  protected void snapToNearestPage() {
    final int pageWidth = getWidth();
    int destScreen = currentPage;
    // how far the scroll is past the current page's offset
    final int deltaScrollX = getScrollX() - offsetOfPage(currentPage);

    // flip the page once the drag passes a quarter of the width
    if (deltaScrollX < 0 && currentPage != 0
        && ((pageWidth / 4) < -deltaScrollX)) {
      // Example: width 800 on page 2, scrolled 250 px left of its offset: 250 > 200, so the pager
      // goes to page 1; the first and last pages never step past the ends.
      destScreen--;
    } else if (deltaScrollX > 0 && currentPage + 1 != getChildCount()
        && ((pageWidth / 4) < deltaScrollX)) {
      destScreen++;
    }

    // -1 asks scrollToPage to derive the duration from the distance.
    scrollToPage(destScreen, -1);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if(isInEditMode()) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    int width = MeasureSpec.getSize(widthMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // The parent must fix the pager's size in both directions; any other mode throws.
    if (widthMode != MeasureSpec.EXACTLY) {
      throw new IllegalStateException(
          "ViewSwitcher can only be used in EXACTLY mode.");
    }

    int height = MeasureSpec.getSize(heightMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    if (heightMode != MeasureSpec.EXACTLY) {
      throw new IllegalStateException(
          "ViewSwitcher can only be used in EXACTLY mode.");
    }

    // Measure the width of every child view
    setMeasuredDimension(width, height);
    final int childCount = getChildCount();
    // Children may be narrower than the pager but not wider, and they receive the parent's exact
    // height spec.
    int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
    for (int i = 0; i < childCount; i++) {
      getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
    }

    // The first pass jumps straight to the current page and gives the Scroller a zero-distance
    // scroll there, so the Scroller's position matches.
    if (firstLayout) {
      scrollTo(offsetOfPage(currentPage), 0);
      scroller.startScroll(offsetOfPage(currentPage),
            0, 0, 0);
    } else if (width != lastWidth) {
      // the width has changed, so we might need to scroll to the
      // right item
      final Display d = ((WindowManager) (getContext()
          .getSystemService(Context.WINDOW_SERVICE)))
        .getDefaultDisplay();
      d.getWidth();
      // Keeps the current page and scrolls to its offset excluding the leading offset, without
      // animating (duration 0).
      pendingPage = Math.max(0, Math.min(currentPage, getChildCount() - 1));

      int offset = 0;

      // Uses the freshly measured child widths, so the offset reflects the new size.
      for (int i = 1; i <= pendingPage && i < getChildCount(); i++) {
        offset += getChildAt(i).getMeasuredWidth();
      }
      final int dx = offset - getScrollX();
      scroller.startScroll(getScrollX(), 0, dx, 0, 0);
    }
    // Stored so the next measure pass can detect a width change.
    lastWidth = width;
  }

  @Override
  protected void scrollToPage(int screen, int duration) {
    // never try to scroll beyond the end of the gallery
    pendingPage = Math.max(0, Math.min(screen, getChildCount() - 1));
    final int dx = offsetOfPage(pendingPage) - getScrollX();
    // A negative duration means proportional timing: a 400 px move in an 800 px pager takes 400 /
    // 800 * 500 = 250 ms, and a full width takes 500 ms.
    scroller.startScroll(getScrollX(),
        0, dx, 0, duration < 0 ? (int) (Math.abs(dx)
            / (float) getWidth() * 500) : duration);
    // invalidate leads to computeScroll, which steps the animation.
    invalidate();
  }
  
  /**
   * Page 0 has offset 0 and page k adds the widths of children 1..k, leaving out child 0 because
   * layout already starts at leadingOffset; with widths of 800 each, page 2 has offset 1600.
   */
  protected int offsetOfPage(int index) {
    int offset = 0;

    for (int i = 1; i <= index && i < getChildCount(); i++) {
      offset += getChildAt(i).getMeasuredWidth();
    }
    
    return offset;
  }
  
  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      // Each step moves the content and posts another redraw, so computeScroll runs again on the
      // next frame.
      scrollTo(scroller.getCurrX(),
          scroller.getCurrY());
      postInvalidate();
    } else if (pendingPage != -1) {
      // don't update the current page until the animation is finished
      currentPage = Math.max(0, Math.min(pendingPage, getChildCount() - 1));
      // -1 marks that no page is pending.
      pendingPage = -1;

    }    
  }
  
  /**
   * Gap before the first child: view width minus child 0 width, or 0 with no children; widths 1000
   * and 800 give 200, placing child 0 flush right.
   */
  protected int leadingOffset() {

    if (getChildCount() < 1) {
      return 0;
    }

    return getMeasuredWidth() - getChildAt(0).getMeasuredWidth();
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    
    if (isInEditMode()) {
      return;
    }
    
    int offset = leadingOffset(), n = getChildCount();
    for (int i = 0; i < n; i++) {
      final View child = getChildAt(i);
      // GONE children take no space and do not advance the offset.
      if (child.getVisibility() == View.GONE) {
        continue;
      }
      int ih = child.getMeasuredHeight();
      int iw = child.getMeasuredWidth();
      int lp = offset;
      int rp = lp + iw;
      offset = rp;
      // Children are top-aligned at their measured height.
      child.layout(lp, 0, rp, ih);
    }
  }

}
