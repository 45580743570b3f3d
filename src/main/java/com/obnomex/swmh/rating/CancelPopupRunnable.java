/*
 * Builds the final dialog, which offers to send feedback by mail, and shows it on the thread that
 * runs it. Its buttons go to the manager's cancelDialogListener.
 */
package com.obnomex.swmh.rating;

import android.content.res.Resources;

import de.tortador.pnpdigital.R;

class CancelPopupRunnable implements Runnable {

    final FeedbackInfo manager;

    CancelPopupRunnable(FeedbackInfo manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Resources resources = this.manager.activity.getResources();
        RatingDialogFragment fragment = RatingDialogFragment.newInstance(this.manager.cancelDialogListener);
        fragment.setTitle(resources.getString(R.string.ratingDialog3Title));
        fragment.setMessage(resources.getString(R.string.ratingDialog3Msg));
        fragment.setPositiveText(resources.getString(R.string.ratingDialog3ConfirmBtn));
        fragment.setNegativeText(resources.getString(R.string.ratingDialog3CancelBtn));
        // The dialog cannot be cancelled, so back press and outside touches do nothing and only a
        // button closes it. Either button disables further rating prompts.
        fragment.setDialogCancelable(false);
        fragment.show(this.manager.fragmentManager, "cancelDialog");
    }
}
