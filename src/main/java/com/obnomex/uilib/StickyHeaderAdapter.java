/*
 * Pins a copy of the current section header at the top of a RecyclerView. Subclasses mark header
 * rows through isHeaderPosition. On attach the adapter installs a HeaderDecoration whose
 * onDrawOver finds the nearest header at or above the first visible row, binds it into a separate
 * holder and draws it over the list, shifted up while the next header reaches it. The decoration's
 * touch listener sends taps in the pinned area to that holder's view, and a data observer drops
 * the cached holders on every change so the next frame rebinds.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    protected StickyHeaderAdapter<T>.HeaderDecoration decoration;
    /**
     * This is the holder currently drawn as the pinned header, and stickyPosition is the adapter
     * position bound into it; draws reuse it while that position is unchanged.
     */
    protected T stickyHolder;
    protected int stickyPosition;
    protected RecyclerView recyclerView;
    /**
     * Keeps one off-list holder per view type, made through createViewHolder and never shown as a
     * list row; headers of the same type share it and are rebound when the pinned position
     * changes.
     */
    protected SparseArray<T> holderCache = new SparseArray<>();
    protected RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Any data change may move or alter headers, so the holders are dropped and the next
            // draw creates and binds them again instead of showing stale content.
            holderCache.clear();
            stickyHolder = null;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each attach builds a new decoration, whose constructor also adds the touch listener;
        // onDetachedFromRecyclerView removes both.
        decoration = new HeaderDecoration(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addItemDecoration(decoration);
        registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(decoration);
        recyclerView.removeOnItemTouchListener(decoration.touchListener);
        this.recyclerView = null;
        holderCache.clear();
        stickyHolder = null;
        unregisterAdapterDataObserver(dataObserver);
    }

    public abstract boolean isHeaderPosition(int position);

    public class HeaderDecoration extends RecyclerView.ItemDecoration {
        private int headerHeight;
        /**
         * Holds the y bound under which a DOWN counts as a tap on the pinned header: the header
         * height, or the pushing header's top while one pushes.
         */
        private int pinnedBottom;
        private RecyclerView.OnItemTouchListener touchListener;

        public HeaderDecoration(RecyclerView parent) {
            parent.addOnItemTouchListener(touchListener = new RecyclerView.OnItemTouchListener() {
                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }

                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (stickyHolder != null && e.getY() <= pinnedBottom) {
                            // stickyHolder is null until a header has been drawn once; a tap near
                            // the top before that goes to the rows.
                            stickyHolder.itemView.onTouchEvent(e);
                            // Claiming the DOWN makes RecyclerView deliver the rest of the gesture
                            // to onTouchEvent below, which forwards it to the pinned view.
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                    if (stickyHolder != null) {
                        stickyHolder.itemView.onTouchEvent(e);
                    }
                }
            });
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            View topChild = parent.getChildAt(0);
            if (topChild == null) return;

            int topChildPosition = parent.getChildAdapterPosition(topChild);
            // -1 means the child has no adapter position in this frame, so nothing is drawn.
            if (topChildPosition == -1)
                return;

            int headerPos = -1;
            View header = null;
            StickyHeaderAdapter<T> adapter = StickyHeaderAdapter.this;
            // Nearest header at or above the first visible item
            for (int i = topChildPosition; i >= 0; i--) {
                // Scans back linearly to position 0; with no header at or above the top row,
                // headerPos stays -1 and nothing is drawn.
                if (adapter.isHeaderPosition(i)) {
                    headerPos = i;
                    break;
                }
            }
            if (headerPos >= 0) {
                T holder = adapter.stickyHolder;
                // Rebinds only when the pinned section changes or the observer has cleared the
                // holder.
                if (holder == null || adapter.stickyPosition != headerPos) {

                    int viewType = adapter.getItemViewType(headerPos);

                    holder = holderCache.get(viewType);
                    if (holder == null) {
                        holder = adapter.createViewHolder(recyclerView, viewType);
                        holderCache.put(viewType, holder);
                    }

                    adapter.bindViewHolder(holder, headerPos);

                    adapter.stickyHolder = holder;
                    adapter.stickyPosition = headerPos;
                }
                header = holder.itemView;
            }

            if (header != null) {
                // The header is measured like a child of the list: parent width minus padding,
                // resolved against its layout width, and height left open apart from its layout
                // params.
                final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

                final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        parent.getPaddingLeft() + parent.getPaddingRight(),
                        header.getLayoutParams().width);
                final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        parent.getPaddingTop() + parent.getPaddingBottom(),
                        header.getLayoutParams().height);

                header.measure(childWidthSpec, childHeightSpec);

                headerHeight = header.getMeasuredHeight();
                pinnedBottom = headerHeight;
                // Laid out at the origin, so its measured size is the drawn area before any
                // translation.
                header.layout(0, 0, header.getMeasuredWidth(), headerHeight);

                int bottom = header.getBottom();
                View nextChild = null;
                // Finds the first child whose span crosses the header's bottom edge; when no child
                // does, this frame draws no header.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child.getBottom() > bottom && child.getTop() <= bottom) {
                        nextChild = child;
                        break;
                    }
                }
                if (nextChild == null) return;

                // A following header inside the pinned area pushes the pinned header up
                View pushingHeader = null;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);

                    if (child.getTop() >= 0 && child.getTop() <= bottom) {

                        int position = parent.getChildAdapterPosition(child);
                        // Among header rows whose top lies inside the pinned area, a child lying
                        // wholly above the current candidate replaces it, so the topmost such row
                        // wins.
                        if (position >= 0 && adapter.isHeaderPosition(position) && (pushingHeader == null || pushingHeader.getTop() > child.getBottom())) {
                            pushingHeader = child;
                        }
                    }
                }
                int nextPos = parent.getChildAdapterPosition(pushingHeader);
                if (nextPos >= 0 && isHeaderPosition(nextPos)) {
                    c.save();
                    pinnedBottom = pushingHeader.getTop();
                    // Shifts the header so its bottom meets the pushing header's top: with height
                    // 60 and pushing top 40 the shift is -20, and taps then count only above y 40.
                    c.translate(0, pushingHeader.getTop() - header.getHeight());
                    header.draw(c);
                    c.restore();
                } else {
                    c.save();
                    c.translate(0, 0);
                    header.draw(c);
                    c.restore();
                }
            }
        }
    }
}
