package com.obnomex.swmh.rating;

import android.app.Activity;

/**
 * Start-time check of the rating prompt: shows a rating dialog that is already due, using the
 * state FeedbackInfo keeps (bound on the first resume, so nothing happens before that).
 */
public final class RatingPrompt {

    public static void check(Activity activity) {
        FeedbackInfo info = FeedbackInfo.INSTANCE;
        if (info.prefs == null || info.prefs.getBoolean("spRatingDisabled", false))
            return;
        FeedbackInfo.checkPopupConditions(info);
    }

    private RatingPrompt() {
    }
}
