/*
 * Builds an AlertDialog inside a DialogFragment from an optional title, message and up to three
 * button labels, all of which must be set before the dialog is created. All buttons share one
 * DialogInterface.OnClickListener, which tells them apart by its which argument. The fragment asks
 * to be retained so these fields, which are never put in a Bundle, survive recreation.
 * onDestroyView and onStart then keep the retained dialog open and apply the cancelable setting to
 * the Dialog itself.
 */
package com.obnomex.swmh.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Holder of the generic alert dialog.
 */
public final class Dialogs {
    /***
     * A smallish class for a generic alert dialog fragment.
     */
    public static class GenericAlertDialog extends DialogFragment {
        public static final String TAG = "Dialogs$GenericAlertDialog";

        /**
         * Held only in this field, not in the arguments, so it lasts only as long as this
         * instance.
         */
        private DialogInterface.OnClickListener listener;
        private boolean cancelable = true;

        private String title = null;
        private String message = null;
        private String positiveText = null;
        private String neutralText = null;
        private String negativeText = null;

        /**
         * Factory instead of a constructor argument, since fragments need a public no-argument
         * constructor for recreation.
         */
        public static GenericAlertDialog newInstance(DialogInterface.OnClickListener listener) {
            final GenericAlertDialog result = new GenericAlertDialog();
            result.listener = listener;
            return result;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final void setNotCancelable(boolean b) {
            this.cancelable = false;
        }

        public final void setMessage(String s) {
            this.message = s;
        }

        public final void setPositiveText(String s) {
            this.positiveText = s;
        }

        public final void setNeutralText(String s) {
            this.neutralText = s;
        }

        public final void setNegativeText(String s) {
            this.negativeText = s;
        }

        /**
         * Each label left null omits its button, so a dialog with no labels has no buttons at all.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Retaining the instance keeps the listener and texts across configuration changes, as
            // they are never saved to savedInstanceState.
            setRetainInstance(true);
            AlertDialog.Builder result = new AlertDialog.Builder(getActivity());
            if (null != positiveText) {
                result.setPositiveButton(positiveText, listener);
            }
            if (null != negativeText) {
                result.setNegativeButton(negativeText, listener);
            }
            if (null != neutralText) {
                result.setNeutralButton(neutralText, listener);
            }
            if (null != message) {
                result.setMessage(message);
            }
            if (null != title) {
                result.setTitle(title);
            }
            return result.create();
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            // keep the retained dialog from being dismissed when its view is destroyed
            if (null != dialog && getRetainInstance()) {
                try {
                    dialog.setDismissMessage(null);
                } catch (Exception e) {
                }
            }
            super.onDestroyView();
        }

        @Override
        public void onStart() {
            super.onStart();
            // getDialog is null when the fragment is not shown as a dialog, and there is nothing
            // to configure then.
            if (null == getDialog()) {
                return;
            }
            try {
                // Applied to the Dialog in onStart because the dialog exists only after
                // onCreateDialog.
                getDialog().setCancelable(cancelable);
            } catch (Exception e) {
            }
        }
    }
}
