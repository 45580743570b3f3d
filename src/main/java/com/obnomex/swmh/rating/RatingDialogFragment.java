/*
 * Wraps an AlertDialog whose title, message, up to three buttons and cancelability are set through
 * setters between newInstance and show. All buttons share one listener, which tells them apart by
 * the which argument. These values live only in fields, so the instance is retained across
 * configuration changes instead of being rebuilt from arguments.
 */
package com.obnomex.swmh.rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RatingDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener listener;
    private boolean cancelable = true;
    private String title = null;
    private String message = null;
    private String positiveText = null;
    private String neutralText = null;
    private String negativeText = null;

    public static RatingDialogFragment newInstance(DialogInterface.OnClickListener listener) {
        RatingDialogFragment f = new RatingDialogFragment();
        f.listener = listener;
        return f;
    }

    public void setDialogCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the listener and texts through rotation, since none of them
        // is saved in a bundle.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only buttons with text are added, so the start and cancel dialogs show two buttons and
        // the rating dialog shows three.
        if (this.positiveText != null) {
            builder.setPositiveButton(this.positiveText, listener);
        }
        if (this.negativeText != null) {
            builder.setNegativeButton(this.negativeText, listener);
        }
        if (this.neutralText != null) {
            builder.setNeutralButton(this.neutralText, listener);
        }
        if (this.message != null) {
            builder.setMessage(this.message);
        }
        if (this.title != null) {
            builder.setTitle(this.title);
        }
        return builder.create();
    }

    /**
     * When retained, clearing the dismiss message stops the dialog's teardown on rotation from
     * dismissing the fragment, so the dialog reappears afterwards.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = this.getDialog();
        if (dialog != null && this.getRetainInstance()) {
            try {
                dialog.setDismissMessage(null);
            } catch (Exception e) {
            }
        }
        super.onDestroyView();
    }

    /**
     * Cancelability is applied once the dialog exists. With false, back press and outside touches
     * are ignored and only a button can close the dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.getDialog() != null) {
            try {
                this.getDialog().setCancelable(this.cancelable);
            } catch (Exception e) {
            }
        }
    }
}
