/*
 * Builds one indicator view per page from the listener, tags each view with its page index and
 * listens for taps on it. setCurrentPage is the single path for changing the page: the
 * constructor, onClick and setSelectedPage all end there. It marks the child whose tag equals the
 * page as selected and, when asked, reports the page back to the listener.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Row of page indicators (dots) in a container. The listener supplies one view per page; the
 * current page's view is shown selected, and tapping a view selects its page.
 */
public class PageControl implements View.OnClickListener {

    public interface Listener {
        void onPageControlPageSelect(int page);

        View onPageControlRequestItemView(int index);
    }

    public interface PageControlListener extends Listener {
    }

    private final ViewGroup container;
    private final Listener listener;
    private final int count;
    /**
     * Stays -1 until a page is set, so getCurrentPage returns -1 when count is 0.
     */
    private int currentPage = -1;

    public PageControl(ViewGroup container, Listener listener, int count, boolean notify) {
        this.container = container;
        this.listener = listener;
        this.count = count;
        // Without a container no views are requested, but the page index is still tracked. With a
        // container, the listener must be non-null because it is called here.
        if (container != null) {
            container.removeAllViews();
            for (int i = 0; i < count; i++) {
                View item = listener.onPageControlRequestItemView(i);
                // A null view is skipped, so the container may hold fewer children than count; the
                // tags keep each view mapped to its page.
                if (item == null) {
                    continue;
                }
                item.setTag(Integer.valueOf(i));
                item.setOnClickListener(this);
                container.addView(item);
            }
        }
        if (count > 0) {
            setCurrentPage(0, notify);
        }
    }

    public void setCurrentPage(int page, boolean notify) {
        // Out-of-range pages are ignored, leaving the current page and the selection as they were.
        if (page < 0 || page >= count) {
            return;
        }
        currentPage = page;
        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                // Matched by tag rather than by child position, because skipped pages shift the
                // positions.
                child.setSelected(Integer.valueOf(page).equals(child.getTag()));
            }
        }
        if (notify && listener != null) {
            listener.onPageControlPageSelect(page);
        }
    }

    public void setSelectedPage(int page, boolean notify) {
        setCurrentPage(page, notify);
    }

    /** Shows or hides the whole indicator row (View.VISIBLE / INVISIBLE / GONE). */
    public void changeVisibility(int visibility) {
        if (container != null) {
            container.setVisibility(visibility);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without an Integer tag are ignored. A tap always notifies the listener, even on
        // the page already selected.
        if (tag instanceof Integer) {
            setCurrentPage((Integer) tag, true);
        }
    }
}
