/*
 * Builds the group list in onCreate from an id list argument, then sets up a vertical RecyclerView
 * and two buttons in onCreateView. Button clicks change filterState directly and call
 * notifyDataSetChanged so the rows are drawn again from it.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.catalog.ProductGroup;

import de.tortador.pnpdigital.R;

import java.util.List;

/**
 * Filter page listing PDF groups with select-all and clear actions; the adapter reads selection
 * from the filter state.
 */
public class TMGSFilterPdfGroupsFragment extends TMGSFilterDialogFragment implements View.OnClickListener {

    protected RecyclerView recyclerView;

    protected View
            selectAllButton,
            clearButton;

    protected List<ProductGroup> pdfGroups;

    protected PdfGroupsAdapter groupsAdapter;

    /**
     * Select all marks every listed group; clear empties the whole selectedContentTypes
     * collection, which also drops selected types that are not among these groups.
     */
    @Override
    public void onClick(View v) {

        if(v == selectAllButton){

            for(ProductGroup that : pdfGroups)
                filterState.setContentTypeSelected(that, true);

            groupsAdapter.notifyDataSetChanged();
            return;
        }

        if(v == clearButton){

            filterState.filter.selectedContentTypes.clear();
            groupsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the id list, which getGroupsByIds turns into the groups shown.
        pdfGroups = ProductGroup.getGroupsByIds(getArguments().getIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tmgs_filter_pdf_groups_fragment, container, false);

        recyclerView = (RecyclerView)v.findViewById(R.id.filter_pdf_groups_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        selectAllButton = v.findViewById(R.id.filter_pdf_groups_select_all);
        selectAllButton.setOnClickListener(this);

        clearButton = v.findViewById(R.id.filter_pdf_groups_clear);
        clearButton.setOnClickListener(this);

        recyclerView.removeAllViews();
        // The adapter is handed the fragment itself and is kept in groupsAdapter so the click
        // handlers can refresh it.
        recyclerView.setAdapter(groupsAdapter = new PdfGroupsAdapter(this));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
