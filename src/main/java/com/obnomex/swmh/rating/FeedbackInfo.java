/*
 * Singleton that drives an in-app rating prompt. While the app is in the foreground, a background
 * thread adds run time to shared preferences in 5-second steps and shows a yes/no start dialog
 * once a threshold is passed. Yes leads to the rate/remind/no dialog and No leads to the cancel
 * dialog, whose listeners update the pending flags and either restart polling for a reminder or
 * disable prompting. onApplicationResume must be called before anything else, because it sets the
 * activity, the fragment manager and the preferences that everything else reads.
 * onApplicationPause stops the polling.
 */
package com.obnomex.swmh.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import de.tortador.pnpdigital.R;

public enum FeedbackInfo {
    INSTANCE;
    /**
     * The current polling thread. startRatingThread replaces it and stopRatingThread sets it to
     * null.
     */
    private Thread ratingThread;
    /**
     * Holds the accumulated run time, the pending-popup flags, the thresholds, the mail address
     * and the stored app version. It is null until onApplicationResume.
     */
    SharedPreferences prefs;

    public static final String TAG = FeedbackInfo.class.getSimpleName();

    /**
     * Thresholds are milliseconds of accumulated foreground time. Each defaults to 10 minutes
     * (600000 ms), and restoreManagerState reloads them from preferences on every resume.
     */
    private static int showThreshold = 10 * 60 * 1000;
    private static int remindThreshold = 10 * 60 * 1000;
    private static int skipThreshold = 10 * 60 * 1000;

    private String feedbackMailAddress = "";

    private String deviceInfo = "";
    private String userInfo = "";
    private String appInfo = "";
    private String osInfo = "";
    private String appVersionInfo = "";

    /**
     * Set when a dialog is posted and cleared by every listener before it acts, so
     * checkPopupConditions does not stack a second start prompt.
     */
    private static boolean popupShowing = false;
    /**
     * True between onApplicationResume and onApplicationPause. The polling loop exits at its next
     * tick once this is false.
     */
    private static boolean appResumed = false;

    AppCompatActivity activity;
    FragmentManager fragmentManager;

    /**
     * Every 5 seconds this adds 5000 ms to the stored run time and checks the thresholds. Keeping
     * the counter in preferences lets foreground time add up across app restarts. An interrupt
     * during the sleep throws InterruptedException, which the catch logs, and the thread then
     * ends.
     */
    private final Runnable pollingRunnable = new Runnable() {
        public void run() {
            try {
                Log.d(TAG, "mRatingRunnable, run() START");
                while (true) {
                    Thread.sleep(5000);
                    if (prefs != null && appResumed) {
                        // The increment matches the sleep. For a 10-minute threshold, 120 ticks
                        // give exactly 600000, which is not greater than it, so the prompt fires
                        // on tick 121 at 605000.
                        long currentRunningTime = 5000 + prefs.getLong("spTimeRunningStart", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("spTimeRunningStart", currentRunningTime);
                        // commit writes synchronously, so checkPopupConditions, which reads the
                        // value again, sees the new total.
                        editor.commit();
                        Log.d(TAG, "mRatingRunnable, current app running time = " + currentRunningTime);
                        checkPopupConditions(FeedbackInfo.this);
                    } else break;
                }
                Log.d(TAG, "mRatingRunnable, run() END");
            } catch (Exception e) {
                Log.d(TAG, "mRatingRunnable, run() ex:\n" + e);
            }
        }
    };

    /**
     * Checks three pending cases in a fixed order: the first prompt, a reminder after Remind, and
     * a reminder after No. On the first case whose flag is set and whose threshold is exceeded, it
     * stops polling and shows the start dialog. Called from the polling thread, stopRatingThread
     * interrupts that same thread, but the interrupt is only felt at the next sleep, so
     * showStartPopup still runs and the loop then ends.
     */
    static void checkPopupConditions(FeedbackInfo manager) {
        // spNeedToShow defaults to true, so a fresh install prompts once the show threshold is
        // passed.
        boolean showFlag = manager.prefs.getBoolean("spNeedToShow", true);
        long runningTime = manager.prefs.getLong("spTimeRunningStart", 0);
        if (!popupShowing && showFlag && runningTime > showThreshold) {
            manager.stopRatingThread();
            manager.showStartPopup();
            return;
        }

        // Reminders reuse the same start dialog as the first prompt; only the flag and the
        // threshold differ.
        showFlag = manager.prefs.getBoolean("spNeedToRemind", false);
        if (!popupShowing && showFlag && runningTime > remindThreshold) {
            manager.stopRatingThread();
            manager.showStartPopup();
            return;
        }

        showFlag = manager.prefs.getBoolean("spNeedToRemindAfterSkip", false);
        if (!popupShowing && showFlag && runningTime > skipThreshold) {
            manager.stopRatingThread();
            manager.showStartPopup();
            return;
        }
    }

    /**
     * Either answer clears the first-prompt flag and resets the counter, so the first prompt
     * appears once until a version change resets it. Yes opens the rating dialog and No opens the
     * cancel dialog.
     */
    private final DialogInterface.OnClickListener startDialogListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("spNeedToShow", false);
                        editor.putLong("spTimeRunningStart", 0);
                        editor.commit();
                    }

                    popupShowing = false;
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dismissDialog(FeedbackInfo.this, dialog);
                            showRatingPopup(FeedbackInfo.this);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dismissDialog(FeedbackInfo.this, dialog);
                            showCancelPopup(FeedbackInfo.this);
                            break;
                    }
                }
            };

    /**
     * Clears both reminder flags and the counter, then the button decides what comes next. Rate
     * opens the store and sets nothing further, so no more prompts follow. Remind sets
     * spNeedToRemind and No sets spNeedToRemindAfterSkip, and each restarts polling so the start
     * dialog returns after the matching threshold of new run time.
     */
    final DialogInterface.OnClickListener remindDialogListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("spNeedToRemind", false);
                        editor.putBoolean("spNeedToRemindAfterSkip", false);
                        editor.putLong("spTimeRunningStart", 0);
                        editor.commit();
                    }

                    popupShowing = false;
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dismissDialog(FeedbackInfo.this, dialog);
                            launchRateTheApp(FeedbackInfo.this);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            if (prefs != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("spNeedToRemind", true);
                                editor.commit();
                            }
                            dismissDialog(FeedbackInfo.this, dialog);
                            startRatingThread();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (prefs != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("spNeedToRemindAfterSkip", true);
                                editor.commit();
                            }
                            dismissDialog(FeedbackInfo.this, dialog);
                            startRatingThread();
                            break;
                    }
                }
            };

    /**
     * Both buttons set spRatingDisabled, which stops onApplicationResume from starting polling
     * until an app version change resets it. The positive button also opens the feedback mail.
     */
    final DialogInterface.OnClickListener cancelDialogListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    popupShowing = false;

                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("spRatingDisabled", true);
                        editor.commit();
                    }

                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dismissDialog(FeedbackInfo.this, dialog);
                            launchMailFeedback(FeedbackInfo.this);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dismissDialog(FeedbackInfo.this, dialog);
                            break;
                    }
                }
            };

    static void dismissDialog(FeedbackInfo manager, DialogInterface dialog) {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Returns without posting when there is no activity or fragment manager. popupShowing is set
     * when the runnable is posted, before the dialog actually appears.
     */
    static void showRatingPopup(FeedbackInfo manager) {
        Log.d(TAG, "showRatingPopupImpl()");
        if (manager.activity == null || manager.fragmentManager == null) return;
        manager.activity.runOnUiThread(new RatingPopupRunnable(manager));
        popupShowing = true;
    }

    static void showCancelPopup(FeedbackInfo manager) {
        Log.d(TAG, "showCancelPopupImpl()");
        if (manager.activity == null || manager.fragmentManager == null) return;
        manager.activity.runOnUiThread(new CancelPopupRunnable(manager));
        popupShowing = true;
    }

    /**
     * Opens the store listing through the market scheme and falls back to the web listing when no
     * app handles that. Any other failure, such as a null activity, is only logged.
     */
    static void launchRateTheApp(FeedbackInfo manager) {
        Log.d(TAG, "launchRateTheApp()");
        try {
            Uri uri = Uri.parse("market://details?id=" + manager.activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_DOCUMENT together with MULTIPLE_TASK opens the store in its own task, and
            // NO_HISTORY drops it once the user leaves.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                manager.activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                manager.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + manager.activity.getPackageName())));
            }
        } catch (Exception e) {
            Log.d(TAG, "launchRateTheApp(), ex " + e);
        }
    }

    /**
     * Failures are logged rather than thrown, for example when no mail app is installed or the
     * template does not match its arguments.
     */
    static void launchMailFeedback(FeedbackInfo manager) {
        Log.d(TAG, "launchMailFeedback()");
        if (manager.activity != null) {
            try {
                manager.sendFeedbackMail();
            } catch (Exception e) {
                Log.d(TAG, "launchMailFeedback(), ex " + e);
            }
        }
    }

    /**
     * Binds the activity, fragment manager and preferences, reloads the thresholds, resets the
     * flags on a new app version, and starts polling if a prompt is pending. The order matters:
     * checkAppUpdate may reset spRatingDisabled and spNeedToShow, and the runThread test reads
     * those values afterwards.
     */
    public void onApplicationResume(AppCompatActivity activity) {
        Log.d(TAG, "onApplicationResume()");
        this.appResumed = true;
        long resumeTime = System.currentTimeMillis();
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.prefs = this.activity.getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);
        restoreManagerState();
        checkAppUpdate();
        // run only while rating is enabled and some popup is still pending
        boolean runThread = !this.prefs.getBoolean("spRatingDisabled", false)
                && (this.prefs.getBoolean("spNeedToShow", true)
                || this.prefs.getBoolean("spNeedToRemind", false)
                || this.prefs.getBoolean("spNeedToRemindAfterSkip", false));

        // startRatingThread stops any earlier thread first, so repeated resumes leave only one
        // poller.
        if (runThread) startRatingThread();
    }

    /**
     * The accumulated time stays stored, and counting continues from it on the next resume.
     */
    public void onApplicationPause() {
        Log.d(TAG, "onApplicationPause()");
        stopRatingThread();
        this.appResumed = false;
    }

    /**
     * The dialog is built on the UI thread because the polling thread calls this method. It has
     * only a message and two buttons and cannot be cancelled.
     */
    private void showStartPopup() {
        Log.d(TAG, "showStartPopupImpl()");
        if (this.activity == null || this.fragmentManager == null) return;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = activity.getResources();
                RatingDialogFragment fragment = RatingDialogFragment.newInstance(startDialogListener);
                fragment.setMessage(resources.getString(R.string.ratingDialog1Title));
                fragment.setPositiveText(resources.getString(R.string.ratingDialogYes));
                fragment.setNegativeText(resources.getString(R.string.ratingDialogNO));
                fragment.setDialogCancelable(false);
                fragment.show(fragmentManager, "startDialog");
            }
        });
        popupShowing = true;
    }

    /**
     * Stopping first leaves a single poller even when a listener calls this while an older thread
     * is still alive.
     */
    private void startRatingThread() {
        Log.d(TAG, "startRatingThread()");
        stopRatingThread();
        try {
            ratingThread = new Thread(pollingRunnable);
            ratingThread.start();
        } catch (Exception e) {
            Log.d(TAG, "startRatingThread(), ex:\n" + e);
        }
    }

    /**
     * The interrupt wakes the thread from its sleep and ends its loop. The thread is not joined,
     * so an interrupt that arrives mid-tick lets that tick finish after this returns.
     */
    private void stopRatingThread() {
        Log.d(TAG, "stopRatingThread()");
        if(ratingThread==null) return;
        try {
            ratingThread.interrupt();
            ratingThread = null;
        } catch (Exception e) {
            Log.d(TAG, "stopRatingThread(), ex:\n" + e);
        }
    }

    /**
     * Loads the thresholds and mail address saved by the setters, falling back to 10 minutes and
     * an empty address. This overwrites any static values set before the first resume.
     */
    private void restoreManagerState() {
        Log.d(TAG, "restoreManagerState()");
        if (this.prefs != null) {
            // restore threshold values
            showThreshold = this.prefs.getInt("spSowTime", 10 * 60 * 1000);
            remindThreshold = this.prefs.getInt("spRemindTime", 10 * 60 * 1000);
            skipThreshold = this.prefs.getInt("spSkipTime", 10 * 60 * 1000);
            // restore feedback email address
            this.feedbackMailAddress = this.prefs.getString("spFeedbackMailAddress", "");
            Log.d(TAG, "feedback email address = " + this.feedbackMailAddress);
            // log threshold values
            Log.d(TAG, "SHOW_THRESHOLD = " + showThreshold + " [ms]");
            Log.d(TAG, "REMIND_THRESHOLD = " + remindThreshold + " [ms]");
            Log.d(TAG, "SKIP_THRESHOLD = " + skipThreshold + " [ms]");
        }
    }

    /**
     * Compares the stored version with the built-in value 94. A missing value reads as -1, so both
     * a first launch and each version increase store the new number and reset the prompt state
     * once.
     */
    private void checkAppUpdate() {
        Log.d(TAG, "checkAppUpdate()");
        if (this.prefs != null) {
            int previousAppVersion = this.prefs.getInt("spAppVersion", -1);
            Log.d(TAG, "previousAppVersion = " + previousAppVersion);

            int currentAppVersion = 94;
            Log.d(TAG, "currentAppVersion = " + currentAppVersion);

            if (previousAppVersion < currentAppVersion) {
                this.prefs.edit().putInt("spAppVersion", currentAppVersion).commit();
                resetManagerState();
            }
        }
    }

    /**
     * Returns to the fresh-install state: prompting enabled, counter at zero, first prompt pending
     * and no reminders.
     */
    private void resetManagerState() {
        Log.d(TAG, "resetManagerState()");
        if (this.prefs != null) {
            SharedPreferences.Editor editor = this.prefs.edit();
            // reset flags
            editor.putBoolean("spRatingDisabled", false);
            editor.putLong("spTimeRunningStart", 0);
            editor.putBoolean("spNeedToShow", true);
            editor.putBoolean("spNeedToRemindAfterSkip", false);
            editor.putBoolean("spNeedToRemind", false);
            editor.commit();
        }
    }

    /**
     * Takes whole minutes as text and persists the result when preferences exist; for example,
     * "15" becomes 900000 ms. Non-numeric text throws NumberFormatException, and values above
     * 35791 minutes overflow int.
     */
    public void setShowThresholdTime(String showTime) {
        Log.d(TAG, "setShowThresholdTime(), showTime = " + showTime + " [m]");
        if (showTime == null || showTime.isEmpty()) return;
        showThreshold = Integer.parseInt(showTime) * 60 * 1000;
        if (this.prefs != null) {
            this.prefs.edit().putInt("spSowTime", showThreshold).commit();
        }
    }

    /**
     * Same conversion and persistence as setShowThresholdTime, applied to the threshold used after
     * Remind.
     */
    public void setRemindThresholdTime(String showTime) {
        Log.d(TAG, "setRemindThresholdTime(), showTime = " + showTime + " [m]");
        if (showTime == null || showTime.isEmpty()) return;
        remindThreshold = Integer.parseInt(showTime) * 60 * 1000;
        if (this.prefs != null) {
            this.prefs.edit().putInt("spRemindTime", remindThreshold).commit();
        }

    }

    /**
     * Same conversion and persistence as setShowThresholdTime, applied to the threshold used after
     * No.
     */
    public void setSkipThresholdTime(String showTime) {
        Log.d(TAG, "setSkipThresholdTime(), showTime = " + showTime + " [m]");
        if (showTime == null || showTime.isEmpty()) return;
        skipThreshold = Integer.parseInt(showTime) * 60 * 1000;
        if (this.prefs != null) {
            this.prefs.edit().putInt("spSkipTime", skipThreshold).commit();
        }
    }

    /**
     * An empty address is ignored and the previous one kept. A null address throws from isEmpty.
     */
    public void setFeedbackMailAddress(String address) {
        Log.d(TAG, "setFeedbackMailAddress() = " + address);
        if (address.isEmpty()) return;
        this.feedbackMailAddress = address;
        if (this.prefs == null) return;
        this.prefs.edit().putString("spFeedbackMailAddress", this.feedbackMailAddress).commit();
    }

    /**
     * Null is ignored, so the mail body never receives a null value. These info values are held
     * only in memory, not in preferences.
     */
    public void setDeviceInfo(String deviceInfo) {
        if (deviceInfo == null) return;
        this.deviceInfo = deviceInfo;
    }

    public void setOsInfo(String osInfo) {
        if (osInfo == null) return;
        this.osInfo = osInfo;
    }

    public void setAppVersionInfo(String appVersionInfo) {
        if (appVersionInfo == null) return;
        this.appVersionInfo = appVersionInfo;
    }

    public void setUserInfo(String userInfo) {
        if (userInfo == null) return;
        this.userInfo = userInfo;
    }

    public void setAppInfo(String appInfo) {
        if (appInfo == null) return;
        this.appInfo = appInfo;
    }

    /**
     * Formats the body template with five values in the order device, user, app, OS and app
     * version, then strips HTML with Html.fromHtml. Using ACTION_SENDTO with a mailto URI limits
     * the handlers to mail apps. Without a matching app, startActivity throws, and
     * launchMailFeedback catches it.
     */
    private void sendFeedbackMail() {
        String mailText = activity.getResources().getText(R.string.feedbackMailBodyTemplate).toString();
        mailText = String.format(mailText, this.deviceInfo, this.userInfo, this.appInfo, this.osInfo, this.appVersionInfo);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.feedbackMailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getText(R.string.feedbackMailSubject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailText).toString());
        activity.startActivity(emailIntent);
    }
}
