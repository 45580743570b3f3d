/*
 * Shows the search-info popup as a frameless dialog that cannot be cancelled and is closed only
 * through its close button. On dismiss the fragment removes itself from its fragment manager, and
 * each resume reports the popup as shown to TMGSManager2.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.P4PDialogFragment;

import de.tortador.pnpdigital.R;

public class SearchInfoPopupFragment extends P4PDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Disabling back-press and outside-touch cancelling leaves the button registered by
        // addDismissBtn as the only way to close.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);

        addDismissBtn(v, R.id.p4p_tmgs_popup_close_btn);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);

        // The fragment manager can be null once the fragment is detached, so removal is skipped
        // then.
        if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the popup as shown on every resume, so onResume requires TMGSManager2 to be
        // initialised.
        TMGSManager2.get().searchInfoPopupShown();
    }
}
