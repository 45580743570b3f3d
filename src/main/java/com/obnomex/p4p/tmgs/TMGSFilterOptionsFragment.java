/*
 * Shows two single-choice groups, one filtering issues by access (all, accessible, downloaded) and
 * one by format (all, PDF, HTML), and writes each choice to filterHelper. onCreateView seeds each
 * group from the current filter's enum ordinal and reads two optional boolean arguments: one hides
 * the accessible row, the other shows an extra row and keeps the dialog open after an access
 * choice.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.uilib.SelectionGroup;
import com.obnomex.uilib.SelectionGroupListener;

public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements SelectionGroupListener {

    protected View
            hideBoughtRow,
            showModeRow;

    protected SelectionGroup
            accessGroup,
            formatGroup;

    /**
     * When true, an access choice leaves the dialog open.
     */
    protected boolean
            showModeIssues = false;

    @Override
    public final boolean onOptionSelected(SelectionGroup adapter, int id){

        if(adapter == accessGroup){

            // Ids are positions in the order the views were passed in onCreateView; any id other
            // than 0, 1 or 2 changes nothing.
            switch (id) {

                case 0: {

                    filterHelper.setAccessFilter(IssueAccessFilter.ALL_ISSUES);
                    break;
                }case 1: {

                    filterHelper.setAccessFilter(IssueAccessFilter.ACCESSIBLE_ISSUES);
                    break;
                }case 2: {

                    filterHelper.setAccessFilter(IssueAccessFilter.DOWNLOADED_ISSUES);
                    break;
                }
            }

            if(!showModeIssues)
                dismiss();
        }else if(adapter == formatGroup){

            // The format group stores its choice but never dismisses the dialog.
            switch (id) {

                case 0: {

                    filterHelper.setFormatFilter(IssueFormatFilter.ALL_ISSUES);
                    break;
                }case 1: {

                    filterHelper.setFormatFilter(IssueFormatFilter.PDF_ISSUES);
                    break;
                }
                case 2: {

                    filterHelper.setFormatFilter(IssueFormatFilter.HTML_ISSUES);
                    break;
                }
            }
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tmgs_filter_options_fragment, container, false);

        hideBoughtRow = v.findViewById(R.id.filter_accessible_issues);
        showModeRow = v.findViewById(R.id.filter_show_mode_row);

        // The initial index is the enum ordinal, so the order of the enum constants must match the
        // order of the views given here.
        accessGroup = new SelectionGroup(
                filter.getAccessFilter().ordinal(),
                v.findViewById(R.id.filter_all_issues),
                hideBoughtRow,
                v.findViewById(R.id.filter_downloaded_issues)
        );
        accessGroup.setListener(this);

        formatGroup = new SelectionGroup(
                filter.getFormatFilter().ordinal(),
                v.findViewById(R.id.filter_format_all),
                v.findViewById(R.id.filter_format_pdf),
                v.findViewById(R.id.filter_format_html)
        );
        formatGroup.setListener(this);

        // Arguments are optional here; both keys must match the caller's spelling exactly.
        if(getArguments() != null){

            if(getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false))
                hideBoughtRow.setVisibility(View.GONE);

            showModeIssues = getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION", false);
        }

        if(showModeIssues)
            showModeRow.setVisibility(View.VISIBLE);
        else
            showModeRow.setVisibility(View.GONE);

        return v;
    }
}
