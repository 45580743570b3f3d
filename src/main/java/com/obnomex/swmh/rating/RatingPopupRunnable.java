/*
 * Builds the second rating dialog with rate, remind and decline buttons and shows it on the thread
 * that runs it. All three buttons go to the manager's remindDialogListener, and showRatingPopup
 * posts this to the UI thread after checking the activity and fragment manager.
 */
package com.obnomex.swmh.rating;

import android.content.res.Resources;

import de.tortador.pnpdigital.R;

class RatingPopupRunnable implements Runnable {

    final FeedbackInfo manager;

    RatingPopupRunnable(FeedbackInfo manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Resources resources = this.manager.activity.getResources();
        RatingDialogFragment fragment = RatingDialogFragment.newInstance(this.manager.remindDialogListener);
        fragment.setTitle(resources.getString(R.string.ratingDialog2Title));
        fragment.setMessage(resources.getString(R.string.ratingDialog2Msg));
        fragment.setPositiveText(resources.getString(R.string.ratingDialogRateBtnLabel));
        fragment.setNeutralText(resources.getString(R.string.ratingDialogRemindBtnLabel));
        fragment.setNegativeText(resources.getString(R.string.ratingDialogNoBtnLabel));
        // The dialog cannot be cancelled, so it closes only through a button. Each button resets
        // the reminder flags and the run-time counter before acting.
        fragment.setDialogCancelable(false);
        fragment.show(this.manager.fragmentManager, "ratingDialog");
    }
}
