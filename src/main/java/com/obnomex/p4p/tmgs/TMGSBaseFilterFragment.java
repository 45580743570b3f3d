/*
 * Dialog fragment that reads a filter from its arguments in onCreate and wraps it in a
 * FilterBuilder for subclasses to edit. On dismissal it posts an event named by the
 * "FILTER_POPUP_CLOSE_EVENT" argument, carrying the rebuilt filter. Cancel handling follows a
 * boolean layout resource.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.R;
import com.obnomex.events.EventDispatcher;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSBaseFilterFragment extends PositionableDialogFragment {

    protected TMGSFilter filter;
    protected FilterBuilder filterHelper;

    @Override
    public final boolean isCancelHandled() {
        return getResources().getBoolean(R.bool.L_DIALOG_WITH_HEADER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getArguments().getParcelable("FILTER_OBJ");
        filterHelper = new FilterBuilder(filter);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stays null when the builder reports no changes, so listeners receive null rather than a
        // copy of the unchanged filter.
        TMGSFilter filter = null;
        if (filterHelper.hasChanges()) {
            filter = filterHelper.build();
        }
        EventDispatcher.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), filter);
    }

}
