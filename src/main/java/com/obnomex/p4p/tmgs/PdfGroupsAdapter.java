/*
 * Shows the fragment's groups in a list and keeps each row's activated state the same as the
 * group's selection in the fragment's filter state. It reads the group list and filter state
 * straight from the fragment each time a row is bound, so after the list changes a caller must
 * notify the adapter.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.catalog.ProductGroup;

import de.tortador.pnpdigital.R;

/**
 * Rows of the PDF group filter: one option button per group, activated while the group is
 * selected in the fragment's filter state; a tap toggles it.
 */
class PdfGroupsAdapter extends RecyclerView.Adapter<PdfGroupsAdapter.GroupHolder> {
    protected TMGSFilterPdfGroupsFragment fragment;

    PdfGroupsAdapter(TMGSFilterPdfGroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.p4p_tmgs_option_btn, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        // The holder keeps the group it was bound to, so a click changes the group shown in that
        // row even after the view has been reused.
        holder.group = fragment.pdfGroups.get(position);
        ((TextView) holder.itemView).setText(holder.group.getGroupName());
        holder.itemView.setActivated(fragment.filterState.filter.selectedContentTypes.get(holder.group.getGroupId()));
    }

    @Override
    public int getItemCount() {
        // Before the fragment has its groups, the list has no rows.
        return fragment.pdfGroups == null ? 0 : fragment.pdfGroups.size();
    }

    class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ProductGroup group;

        GroupHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The new state is the opposite of what the row shows now. The filter state is updated
            // before the view, so the row mirrors the filter.
            boolean selected = !v.isActivated();
            fragment.filterState.setContentTypeSelected(group, selected);
            v.setActivated(selected);
        }
    }
}
