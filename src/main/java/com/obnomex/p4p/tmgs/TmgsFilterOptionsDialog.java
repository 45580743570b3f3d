/*
 * Dialog with two single-choice groups that write into filterState.filter: which issues to list
 * and which content type. Each group starts at the index ItemTypeUtils.getIndex gives for the
 * current filter value, and selecting index 0, 1 or 2 stores code 1, 2 or 3. Fragment arguments
 * can hide the bought-issues button and show the content-type group. When that group is hidden,
 * choosing an issues option closes the dialog at once; otherwise it stays open for the second
 * choice.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.types.ItemTypeUtils;
import com.obnomex.uilib.ExclusiveSwitch;

import de.tortador.pnpdigital.R;

public class TmgsFilterOptionsDialog extends TMGSFilterDialogFragment implements ExclusiveSwitch.OnSwitchListener {

    protected ExclusiveSwitch issuesGroup;
    protected ExclusiveSwitch issuesTypeGroup;
    protected View boughtIssuesView;

    protected View issuesTypeContainer;

    protected boolean showModeOption = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

        boughtIssuesView = root.findViewById(R.id.tmgs_filter_opt_bought_issues);
        issuesTypeContainer =  root.findViewById(R.id.tmgs_filter_opt_issues_type_container);

        // The order of the views fixes the indices: all, bought, downloaded.
        issuesGroup = new ExclusiveSwitch(ItemTypeUtils.getIndex(filter.selectedOption),
                root.findViewById(R.id.tmgs_filter_opt_all_issues),
                boughtIssuesView,
                root.findViewById(R.id.tmgs_filter_opt_downloaded_issues));
        issuesGroup.setListener(this);

        issuesTypeGroup = new ExclusiveSwitch(ItemTypeUtils.getIndex(filter.selectedContentType),
                root.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
                root.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues),
                root.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues));
        issuesTypeGroup.setListener(this);

        if (getArguments() != null) {

            // Only the view is hidden; it stays in the group at index 1.
            if (getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false)) {
                boughtIssuesView.setVisibility(View.GONE);
            }

            // Defaults to false, also when there are no arguments, which keeps the content-type
            // group hidden.
            showModeOption = getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION",false);
        }

        if (showModeOption) {
            issuesTypeContainer.setVisibility(View.VISIBLE);
        } else {
            issuesTypeContainer.setVisibility(View.GONE);
        }


        return root;
    }

    @Override
    public boolean onSwitch(ExclusiveSwitch eg, int sel, int prevSel) {

        if(eg == issuesGroup) {
            // An index outside 0 to 2 leaves selectedOption unchanged.
            switch (sel) {
                case 0:
                    filterState.filter.selectedOption = 1;
                    break;
                case 1:
                    filterState.filter.selectedOption = 2;
                    break;
                case 2:
                    filterState.filter.selectedOption = 3;
                    break;

            }

            // With the type group hidden, this is the only choice, so the dialog closes; with it
            // shown, the user can still pick a type.
            if (!showModeOption) {
                dismiss();
            }

        } else if (eg == issuesTypeGroup) {
            switch (sel) {
                case 0:
                    filterState.filter.selectedContentType = 1;
                    break;
                case 1:
                    filterState.filter.selectedContentType = 2;
                    break;
                case 2:
                    filterState.filter.selectedContentType = 3;
                    break;
            }

        }
        return true;
    }
}
