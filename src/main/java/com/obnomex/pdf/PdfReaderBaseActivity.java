/*
 * A base activity for the PDF reader screens. It reads the document's settings from the launching
 * intent, exposes them through getters, and copies them into every intent it starts, so the next
 * screen receives the same configuration. It also provides shared UI helpers: a blocking progress
 * dialog, a preview-mode dialog built once, OK dialogs, a toast dialog that dismisses itself, and
 * keyboard show and hide. onCreate reads the intent and creates the progress dialog and input
 * manager that the helpers rely on. The lifecycle callbacks track the resumed state and report
 * start and stop to the app monitor.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.uilib.DialogDefaults;

import core.permission.sync.PermissionLock;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {

    public static final String TAG = PdfReaderBaseActivity.class.getSimpleName();

    /**
     * mPdfMaxPreviewPages holds this value when the reader is not in preview mode. Any value of 0
     * or more turns preview mode on.
     */
    public static final int NOT_IN_PREVIEW_MODE = -1;
    public static final int PREVIEW_MODE_ALL_PAGES = 0;

    public static final int CUSTOM_VIEW_PAGE_ID = -1000;

    /**
     * Every extra key is both read in readPropertiesFromIntent and written in
     * writePropertiesToIntent, so a new key has to be added to both methods.
     */
    public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";

    public static final String EXTRA_PDF_TITLE = "PDF_TITLE";
    public static final String EXTRA_BOOKMARKS_PREFFIX = "PDF_BOOKMARKS_PREFFIX";
    public static final String EXTRA_COMPANY_ID = "COMPANY_ID";

    public static final String EXTRA_PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
    public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX = "PDF_START_LOGICAL_PAGE_IDX";
    public static final String EXTRA_PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";

    public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
    public static final String EXTRA_PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
    public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
    public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL = "PDF_SEND_PAGE_BY_EMAIL";
    public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
    public static final String EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED = "SERVER_TEXT_SEARCH_ENABLED";
    public static final String EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED = "LOCAL_TEXT_SEARCH_ENABLED";

    public static final String EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY = "PORTRAIT_FIT_WIDTH_ONLY";

    public static final String EXTRA_PDF_GROUP_ID = "PDF_GROUP_ID";
    public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
    public static final String EXTRA_CURR_VISIBLE_PHYSICAL_PAGES = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
    public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";
    public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";

    private File mAvHtmlTemplateDir;
    private String mCustomAvTemplatePath;

    public String getPPDZipUrlTemplate() {
        return mPPDZipUrlTemplate;
    }

    public String getPPDAkamaiZipUrlTemplate() {
        return mPPDAkamaiZipUrlTemplate;
    }

    /**
     * PPD mode is on when either zip URL template arrived in the intent.
     */
    public boolean isPPDMode() {
        return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
    }

    private String mPPDZipUrlTemplate = null;
    private String mPPDAkamaiZipUrlTemplate = null;

    private boolean mSecureDownload = false;

    public boolean isSecureDownload() {
        return mSecureDownload;
    }

    private File mPdfDir;

    private File mPdfFile;
    private String mPdfTitle;
    private String mPdfBookmarksPreffix;
    private String mPdfFilePath;
    private int mPdfStartPageIdx = 0;
    /**
     * Stays -1, meaning no preview, unless the intent supplies a limit.
     */
    private int mPdfMaxPreviewPages = NOT_IN_PREVIEW_MODE;
    private boolean mPdfLandscape50zoom = false;
    private boolean mPdfPortrait50zoom = true;
    private boolean mHasMedia = false;
    private boolean mSendPageByEmail = true;
    private boolean mServerTextSearchEnabled = true;
    private boolean mLocalTextSearchEnabled = true;
    private boolean mPortraitFitWidthOnly = false;

    /**
     * Visible page arrays taken as-is from the intent. Each is null when its extra is absent.
     */
    protected int[] mCurrRawPagesIdx;
    protected int[] mCurrLogicalPagesIdx;
    protected int[] mCurrLogicalPagesNo;

    private AlertDialog mPreviewModeDialog = null;
    private ProgressDialog mBlockingProgress;
    private InputMethodManager mInputMethodManager;

    private int mPdfGroupId = -1;
    private int mPdfIssueId = -1;

    private int mCompanyId = -1;

    private Date mPdfReleaseDate = null;

    /**
     * Set in onResume and cleared in onPause. isResumedAux returns it.
     */
    private boolean mActivityResumed = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // waits until the lock is free before passing the result on
        synchronized (PermissionLock.getLock()) {
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void exit() {
        finish();
    }

    /**
     * Resolved once and then cached. A custom template path is used only if that directory exists.
     * Otherwise, for example when the path is null or missing on disk, the directory from
     * PdfConfig is used.
     */
    public File getArticleViewHtmlTemplateDir() {

        if (mAvHtmlTemplateDir == null) {

            if (mCustomAvTemplatePath == null || !(mAvHtmlTemplateDir = new File(mCustomAvTemplatePath)).exists())
                mAvHtmlTemplateDir = PdfConfig.getTemplateDir();
        }

        return mAvHtmlTemplateDir;
    }

    public int getCompanyId() {
        return mCompanyId;
    }

    /**
     * Returns the held array itself, so changes made by the caller are seen by this activity and
     * forwarded to later intents.
     */
    public int[] getCurrLogicalPageIdx() {
        return mCurrLogicalPagesIdx;
    }

    public int[] getCurrLogicalPageNo() {
        return mCurrLogicalPagesNo;
    }

    public int[] getCurrRawPageIdx() {
        return mCurrRawPagesIdx;
    }

    public String getPdfBookmarksPreffix() {
        return mPdfBookmarksPreffix;
    }

    public File getPdfDir() {
        return mPdfDir;
    }

    public File getPdfFile() {
        return mPdfFile;
    }

    public String getPdfFilePath() {
        return mPdfFilePath;
    }

    public int getPdfGroupId() {
        return mPdfGroupId;
    }

    public boolean getPdfHasMedia() {
        return mHasMedia;
    }

    public int getPdfIssueId() {
        return mPdfIssueId;
    }

    public boolean getPdfLandscape50Zoom() {
        return mPdfLandscape50zoom;
    }

    public int getPdfMaxPreviewPages() {
        return mPdfMaxPreviewPages;
    }

    public boolean getPdfPortrait50Zoom() {
        return mPdfPortrait50zoom;
    }

    public boolean getPdfPortraitFitWidthOnly() {
        return mPortraitFitWidthOnly;
    }

    public Date getPdfReleaseDate() {
        return mPdfReleaseDate;
    }

    public boolean getPdfSendPageByEmail() {
        return mSendPageByEmail;
    }

    public int getPdfStartPageIdx() {
        return mPdfStartPageIdx;
    }

    public String getPdfTitle() {
        return mPdfTitle;
    }

    /**
     * Built on first use and reused afterwards. Touching outside does not cancel it, and its
     * buttons call the overridable hooks below.
     */
    public AlertDialog getPreviewModeDialog() {
        if (mPreviewModeDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pdfPreviewModePopupTitle);
            builder.setMessage(R.string.pdfPreviewModePopupMsg);
            builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPreviewDialogNoThanksOptionSelected();
                }
            });
            builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPreviewDialogBuyOptionSelected();
                }
            });

            mPreviewModeDialog = builder.create();
            mPreviewModeDialog.setCanceledOnTouchOutside(false);

        }

        return mPreviewModeDialog;
    }

    /**
     * Does nothing if the dialog was never created or is not showing.
     */
    public void hideBlockingProgress() {
        if (mBlockingProgress != null && mBlockingProgress.isShowing()) {
            mBlockingProgress.dismiss();
        }
    }

    /**
     * Needs mInputMethodManager, which onCreate sets.
     */
    public void hideKeyboard(View view) {
        mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public boolean isLocalTextSearchEnabled() {
        return mLocalTextSearchEnabled;
    }

    /**
     * Bookmarks are enabled only when a prefix arrived in the intent.
     */
    public boolean isPdfBookmarksFeatureEnabled() {
        return mPdfBookmarksPreffix != null;
    }

    public boolean isPdfPreviewMode() {
        return mPdfMaxPreviewPages >= 0;
    }

    public boolean isResumedAux() {
        return mActivityResumed;
    }

    public boolean isServerTextSearchEnabled() {
        return mServerTextSearchEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything reads the getters.
        readPropertiesFromIntent();

        mBlockingProgress = new ProgressDialog(this);
        mBlockingProgress.setIndeterminate(true);
        mBlockingProgress.setCanceledOnTouchOutside(false);

        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Dismisses dialogs still showing so they are not left attached to the finished activity.
        if (mToastDialog != null && mToastDialog.isShowing()) {
            mToastDialog.dismiss();
        }

        if (mBlockingProgress != null && mBlockingProgress.isShowing()) {
            mBlockingProgress.dismiss();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityResumed = false;
        // only reads the default; the value is not used here
        int defaultValue = DialogDefaults.DEFAULT_VALUE;
    }

    /**
     * By default, choosing to buy closes the reader through exit(). Subclasses can override this.
     */
    protected void onPreviewDialogBuyOptionSelected() {
        exit();
    }

    /**
     * By default nothing happens beyond the dialog closing.
     */
    protected void onPreviewDialogNoThanksOptionSelected() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityResumed = true;
        // only reads the default; the value is not used here
        int defaultValue = DialogDefaults.DEFAULT_VALUE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported in pairs so the monitor can follow which activities are
        // visible.
        GlobalAppMonitor.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.onActivityStopped(this);
    }

    protected void readPropertiesFromIntent() {
        Intent intent = getIntent();

        // The path extra is required, because new File throws NullPointerException on null. If the
        // path names a directory, that directory is mPdfDir. For "/data/x/doc.pdf", mPdfDir is
        // "/data/x".
        mPdfFilePath = intent.getStringExtra(EXTRA_PDF_FILE_PATH);
        mPdfFile = new File(mPdfFilePath);
        mPdfDir = mPdfFile.isDirectory() ? mPdfFile : mPdfFile.getParentFile();

        mPPDZipUrlTemplate = intent.getStringExtra("ppdUrlTemplate");

        mPPDAkamaiZipUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");

        mSecureDownload = intent.getBooleanExtra("ppdSecureDownload", false);

        mPdfTitle = intent.getStringExtra(EXTRA_PDF_TITLE);
        // Title is never null after this line.
        mPdfTitle = mPdfTitle != null ? mPdfTitle : "";

        mPdfBookmarksPreffix = intent.getStringExtra(EXTRA_BOOKMARKS_PREFFIX);
        // Each read falls back to the field's current value, so an absent extra keeps the default
        // declared on the field.
        mPdfStartPageIdx = intent.getIntExtra(EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx);
        mPdfMaxPreviewPages = intent.getIntExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, mPdfMaxPreviewPages);
        mPdfLandscape50zoom = intent.getBooleanExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50zoom);
        mPdfPortrait50zoom = intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50zoom);
        mHasMedia = intent.getBooleanExtra(EXTRA_PDF_HAS_MEDIA, mHasMedia);
        mSendPageByEmail = intent.getBooleanExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail);
        mServerTextSearchEnabled = intent.getBooleanExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, mServerTextSearchEnabled);
        mLocalTextSearchEnabled = intent.getBooleanExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, mLocalTextSearchEnabled);
        // An explicit extra wins, even if false. Without it, the resource default applies.
        mPortraitFitWidthOnly = intent.hasExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY) ? intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, false) : getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);

        mPdfGroupId = intent.getIntExtra(EXTRA_PDF_GROUP_ID, mPdfGroupId);
        mPdfIssueId = intent.getIntExtra(EXTRA_PDF_ISSUE_ID, mPdfIssueId);

        mCompanyId = intent.getIntExtra(EXTRA_COMPANY_ID, mCompanyId);

        // Long.MIN_VALUE marks a missing extra, and in that case the release date stays null.
        long date = intent.getLongExtra(EXTRA_PDF_RELEASE_DATE, Long.MIN_VALUE);
        if (date != Long.MIN_VALUE)
            mPdfReleaseDate = new Date(date);

        mCustomAvTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");

        mCurrRawPagesIdx = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES);
        mCurrLogicalPagesIdx = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX);
        mCurrLogicalPagesNo = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO);

    }

    /**
     * Ignored while the dialog is already showing. A resource id of 0 shows no message. The cancel
     * listener left by the two-argument overload is cleared.
     */
    public void showBlockingProgress(int msgResId) {
        if (mBlockingProgress != null && !mBlockingProgress.isShowing()) {
            mBlockingProgress.setMessage(msgResId == 0 ? null : getText(msgResId));
            mBlockingProgress.setOnCancelListener(null);
            mBlockingProgress.show();
        }
    }

    /**
     * Same as the one-argument overload, but installs the given listener, which runs if the user
     * cancels the dialog.
     */
    public void showBlockingProgress(int msgResId, DialogInterface.OnCancelListener onCancelListener) {

        if (mBlockingProgress != null && !mBlockingProgress.isShowing()) {
            mBlockingProgress.setOnCancelListener(onCancelListener);
            mBlockingProgress.setMessage(msgResId == 0 ? null : getText(msgResId));
            mBlockingProgress.show();
        }

    }

    public void showKeyboard(View view) {
        mInputMethodManager.showSoftInput(view, 0);
    }

    /**
     * A resource id of 0 skips the title or message. A button id of 0 falls back to the platform
     * OK label. The dialog is shown before it is returned.
     */
    public AlertDialog showMsgOkDialog(int titleResId, int msgResId, int okButtonStringResId, DialogInterface.OnClickListener okCallback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (titleResId != 0)
            builder.setTitle(titleResId);

        if (msgResId != 0)
            builder.setMessage(msgResId);

        if (okButtonStringResId == 0) {
            builder.setPositiveButton(android.R.string.ok, okCallback);
        } else {
            builder.setPositiveButton(okButtonStringResId, okCallback);
        }
        AlertDialog dialog = builder.create();

        dialog.show();

        return dialog;
    }

    /**
     * Same rules as the resource-id version, with null in place of 0.
     */
    public AlertDialog showMsgOkDialog(String title, String message, String okButtonString, DialogInterface.OnClickListener okCallback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null)
            builder.setTitle(title);

        if (message != null)
            builder.setMessage(message);

        if (okButtonString == null) {
            builder.setPositiveButton(android.R.string.ok, okCallback);
        } else {
            builder.setPositiveButton(okButtonString, okCallback);
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Most recent toast dialog. It is set to null after automatic dismissal and dismissed in
     * onDestroy if still showing.
     */
    protected AlertDialog mToastDialog = null;

    /**
     * Once the dialog appears, a background thread sleeps for showMillisec and then dismisses the
     * dialog on the UI thread. With showMillisec 2000, the dialog stays about two seconds.
     */
    public AlertDialog showToastDialog(int title, int message, int showMillisec) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != 0)
            builder.setTitle(title);

        if (message != 0)
            builder.setMessage(message);

        mToastDialog = builder.create();

        mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // An interrupted or failed sleep is ignored, and the dismissal still
                            // runs.
                            sleep(showMillisec);
                        } catch (Throwable t) {
                        }

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Reads the field when this runnable runs, so it dismisses
                                    // whichever toast dialog was shown most recently. Errors,
                                    // including a field that is already null, are swallowed.
                                    mToastDialog.dismiss();
                                    mToastDialog = null;
                                } catch (Throwable t) {
                                }
                            }
                        });
                    }
                };
                t.start();
            }
        });

        mToastDialog.show();
        return mToastDialog;
    }

    /**
     * Every activity started from here receives the current properties. putExtra replaces any
     * value the caller set under the same key.
     */
    @Override
    public void startActivity(Intent intent) {
        writePropertiesToIntent(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        writePropertiesToIntent(intent);
        super.startActivityForResult(intent, requestCode);
    }

    protected boolean supportsCustomAnimations() {
        return true;
    }

    /**
     * Writes the same keys that readPropertiesFromIntent reads, so the receiving activity rebuilds
     * an identical state.
     */
    protected void writePropertiesToIntent(Intent intent) {

        intent.putExtra(EXTRA_PDF_FILE_PATH, mPdfFilePath);

        intent.putExtra(EXTRA_PDF_TITLE, mPdfTitle);

        intent.putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
        intent.putExtra("ppdSecureDownload", mSecureDownload);

        // Written only when present, so the receiver reads null for it. Most other values,
        // including null strings, are always written.
        if (mPPDAkamaiZipUrlTemplate != null)
            intent.putExtra("ppdAkamaiUrlTemplate", mPPDAkamaiZipUrlTemplate);

        intent.putExtra(EXTRA_BOOKMARKS_PREFFIX, mPdfBookmarksPreffix);
        intent.putExtra(EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx);
        intent.putExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, mPdfMaxPreviewPages);
        intent.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50zoom);
        intent.putExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50zoom);
        intent.putExtra(EXTRA_PDF_HAS_MEDIA, mHasMedia);
        intent.putExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail);
        intent.putExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, mServerTextSearchEnabled);
        intent.putExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, mLocalTextSearchEnabled);
        intent.putExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, mPortraitFitWidthOnly);

        intent.putExtra(EXTRA_PDF_GROUP_ID, mPdfGroupId);
        intent.putExtra(EXTRA_PDF_ISSUE_ID, mPdfIssueId);

        intent.putExtra(EXTRA_COMPANY_ID, mCompanyId);

        // Omitted when unset, so the receiver's Long.MIN_VALUE default leaves its date null.
        if (mPdfReleaseDate != null)
            intent.putExtra(EXTRA_PDF_RELEASE_DATE, mPdfReleaseDate.getTime());

        intent.putExtra("pdfAVCustomTemplatePath", mCustomAvTemplatePath);

        // Visible page arrays are forwarded exactly as they were received or modified.
        intent.putExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES, mCurrRawPagesIdx);
        intent.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX, mCurrLogicalPagesIdx);
        intent.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO, mCurrLogicalPagesNo);
    }

}
