/*
 * Shows a frameless info dialog about the search feature that the user cannot dismiss with the
 * back key or an outside tap. Once the dialog reaches the resumed state, it records in the shared
 * preferences that it was shown. On dismissal it runs a chain of calls on the fragment manager
 * with itself as the argument, if a manager is still attached.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PDialogFragment;

public class TMGSSearchInfoDialogFragment extends P4PDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // No frame means the inflated layout supplies all of the dialog's look; theme 0 keeps the
        // default theme.
        setStyle(STYLE_NO_FRAME, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tmgs_search_info_dialog, container, false);

        // The OK button is the only view that this fragment wires for clicks.
        setClickListenerById(rootView, R.id.tmgsSearchInfoButtonOk);

        return rootView;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The fragment manager can be null once the fragment is detached, and the chained calls
        // would then throw.
        if(getFragmentManager() != null) {
            getFragmentManager()
                    .a()
                    .a(this)
                    .b();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the flag is written as soon as the dialog is visible, even
        // if it is never confirmed.
        App.getPrefsEditor().putBoolean("prefTmgsSearchInfoWasShown", true).apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // With both flags off, neither the back key nor a tap outside closes the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}
