package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontally scrolling list of the views a ListAdapter makes, recycled as the list scrolls. Item
 * taps go to the OnItemClickListener (with no AdapterView parent).
 */
public class HorizontalListView extends RecyclerView {
    private ListAdapter listAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private final ItemAdapter itemAdapter = new ItemAdapter();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            itemAdapter.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            itemAdapter.notifyDataSetChanged();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        super.setAdapter(itemAdapter);
    }

    public void setAdapter(ListAdapter adapter) {
        if (listAdapter != null) {
            listAdapter.unregisterDataSetObserver(observer);
        }
        listAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        itemAdapter.notifyDataSetChanged();
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(FrameLayout container) {
            super(container);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        @Override
        public int getItemViewType(int position) {
            return listAdapter.getItemViewType(position);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ItemHolder(container);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {
            FrameLayout container = (FrameLayout) holder.itemView;
            View old = container.getChildCount() > 0 ? container.getChildAt(0) : null;
            View item = listAdapter.getView(position, old, container);
            if (item != old) {
                container.removeAllViews();
                container.addView(item);
            }
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(null, holder.itemView, pos, listAdapter.getItemId(pos));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return listAdapter == null ? 0 : listAdapter.getCount();
        }
    }
}
