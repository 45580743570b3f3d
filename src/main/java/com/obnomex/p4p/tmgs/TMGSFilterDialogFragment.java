/*
 * Edits a copy of a filter passed in the arguments and, when dismissed, posts the result on an
 * event bus channel whose name also comes from the arguments. The builder keeps both the original
 * and the working filter, so the dismissal can tell whether anything changed.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.uilib.PositionableDialog;

import de.tortador.pnpdigital.R;

import java.util.Objects;

public class TMGSFilterDialogFragment extends PositionableDialog {
    protected TMGSFilter filter;
    protected TMGSFilter.Builder filterState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a FILTER_OBJ parcelable; if it is missing, the check below
        // throws NullPointerException.
        filter = getArguments().getParcelable("FILTER_OBJ");
        Objects.requireNonNull(filter);
        filterState = new TMGSFilter.Builder(filter);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        TMGSFilter toReturn = null;

        //check if any change and return
        if(!filterState.filter.equals(filterState.originalFilter)){
            toReturn = filterState.build();
        }
        // Listeners receive null when the working filter equals the original, and the built filter
        // otherwise.
        EventBus.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), toReturn);
    }

    @Override
    public final boolean isSmartphone() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }
}
