/*
 * Builds analytics events for login, logout, issue opening, purchases and issue downloads, and
 * passes each one to the shared Tracker instance. Most events end with the stored auto-login flag.
 * Two switches live in the app's SharedPreferences: auto-login and anonymization. Download
 * tracking keeps state: setDownloadProperties records, per document id, whether the download
 * started automatically and when it started. The zip-directory bus callbacks read that state to
 * tag their event, and they clear the auto flag once the full download ends. A purchase type is
 * taken from the product id prefix or from the length of the validity period, and PurchaseInfo
 * collects the extra purchase fields as one JSON object.
 */
package com.obnomex.p4p.search;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;

import app.analytics.Tracker;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.ZipDir;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance subscribes itself to the zip directory ready and error events when it is
 * constructed, so uiEvent receives both for every download.
 */
public class AnalyticsTracker implements EventListener {

    public enum PurchaseType {
        ABO, AUTORENEWAL, BUNDLE, COUPON, FREEISSUE, PRINTABO, PROBEABO, SINGLE
    }

    // Constants for common parameters
    public static final String CP_ANONYMOUS = "anonymous";
    public static final String CP_ACTIVE_PUSH_CHANNELS = "active_push_channels";
    public static final String CP_SELECTED_REGION = "selected_region";
    public static final String CP_SSOID = "sso_id";
    public static final String CP_APPID = "app_id";
    public static final String CP_PUSH_ENABLED = "push_enabled";
    public static final String CP_APP_TYPE = "app_type";
    public static final String CP_APP_TYPE_P4P = "p4p";
    public static final String CP_BUILD_TYPE = "app_build_type";

    public static final String TRACKING_LOGIN_EVENT = "login";
    public static final String TRACKING_LOGOUT_EVENT = "logout";
    public static final String TRACKING_ISSUE_OPEN_EVENT = "open_issue";
    public static final String TRACKING_PURCHASE_EVENT = "purchase";

    public static final String TRACKING_ISSUE_DOWNLOAD_COMPLETE = "download";
    public static final String TRACKING_ISSUE_DOWNLOAD_FAILED = "download_fail";

    /**
     * Preference keys. If the anonymized key is unset, its value falls back to the constructor
     * default; if the auto-login key is unset, it reads as false.
     */
    public static final String PREF_TRACKING_ANONYMIZED = "p4pTrackingAnonymized";
    public static final String PREF_TRACKING_AUTOLOGIN = "p4pTrackingAutologin";

    protected App mApp;

    protected SharedPreferences mAppPrefs;
    /**
     * The value isTrackingAnonymized returns until setTrackingAnonymized stores an explicit value.
     */
    protected final boolean mTrackingIsAnonymizedByDefault;

    /**
     * Ids of documents whose download started automatically. setDownloadProperties adds or removes
     * an id, and uiEvent removes it once a non-preview zip completes or fails.
     */
    protected HashSet<Integer> mAutoDownloadInitiatedPdfIds = new HashSet<>();
    /**
     * Download start time per document id, as passed to setDownloadProperties. Entries are never
     * removed here, so a later download of the same id overwrites the earlier value.
     */
    protected SparseArray<Long> mDownloadStartTimesTimestamps = new SparseArray<>();

    public AnalyticsTracker(App mApp, boolean mTrackingIsAnonymizedByDefault) {
        this.mApp = mApp;
        this.mTrackingIsAnonymizedByDefault = mTrackingIsAnonymizedByDefault;
        mAppPrefs = App.getAppPreferences();
        EventBus.subscribe("evZipDirReady", this);
        EventBus.subscribe("evZipDirDlError", this);
    }

    /**
     * Encodes the auto-login flag as the string "1" or "0", which is the form appended as the last
     * argument to most events.
     */
    protected String getAutoLoginParameter() {
        return isAutoLogin() ? "1" : "0";
    }

    public boolean isAutoLogin() {
        return mAppPrefs.getBoolean(PREF_TRACKING_AUTOLOGIN, false);
    }

    public boolean isTrackingAnonymized() {
        return mAppPrefs.getBoolean(PREF_TRACKING_ANONYMIZED, mTrackingIsAnonymizedByDefault);
    }

    /**
     * Prefixes are checked first and are case-sensitive, so an id starting with "freeIssue." is
     * FREEISSUE whatever the dates. Otherwise the span between the two millisecond times decides:
     * 36 hours is 129,600,000 ms, so a span from 0 to 86,400,000 (one day) gives SINGLE and a span
     * to 604,800,000 (seven days) gives ABO. A span of zero or less, or of exactly 129,600,000,
     * returns null. A null productId throws.
     */
    public static PurchaseType determinePurchaseType(String productId, long toMillis, long fromMillis) {

        long interval = toMillis - fromMillis;

        if (productId.startsWith("freeIssue.")) {
            return PurchaseType.FREEISSUE;
        } else if (productId.startsWith("probeAbo.")) {
            return PurchaseType.PROBEABO;
        } else if (productId.startsWith("Coupon-")) {
            return PurchaseType.COUPON;
        } else if (productId.startsWith("PrintAbo.")) {
            return PurchaseType.PRINTABO;
        } else if ((interval > 0)) {
            // The int product 129,600,000 fits in an int and is widened to long for the comparison
            // with the interval.
            if (interval < (3600 * 36 * 1000))    // < 36 hours -> single issue
            {
                return PurchaseType.SINGLE;
            } else if (interval > (3600 * 36 * 1000)) {
                // > 36 hours -> abo
                return PurchaseType.ABO;
            }
        }

        return null;
    }

    /**
     * Returns the constant's name. A null argument throws NullPointerException from the switch,
     * and trackPurchase catches it, so a purchase whose type cannot be determined produces no
     * event.
     */
    public String purchaseTypeToString(PurchaseType purchaseType) {

        switch (purchaseType) {
            case ABO:
                return "ABO";
            case AUTORENEWAL:
                return "AUTORENEWAL";
            case BUNDLE:
                return "BUNDLE";
            case COUPON:
                return "COUPON";
            case FREEISSUE:
                return "FREEISSUE";
            case PRINTABO:
                return "PRINTABO";
            case PROBEABO:
                return "PROBEABO";
            case SINGLE:
                return "SINGLE";
        }

        // Reached only by an enum constant that has no case in the switch.
        return "";
    }

    /**
     * commit writes synchronously before returning; the annotation silences the lint check that
     * suggests apply instead.
     */
    @SuppressLint("ApplySharedPref")
    public void setAutoLogin(boolean isAutoLogin) {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_AUTOLOGIN, isAutoLogin).commit();
    }

    /**
     * Call this before a download's zip events arrive. If it is not called, the event reports auto
     * as 0 and uses the current time in seconds as the start time. A stored timestamp is sent
     * exactly as given.
     */
    public void setDownloadProperties(int pdfId, boolean isAutoDownloaded, long downloadStartTimestamp) {

        if (isAutoDownloaded) {
            mAutoDownloadInitiatedPdfIds.add(pdfId);
        } else {
            mAutoDownloadInitiatedPdfIds.remove(pdfId);
        }

        mDownloadStartTimesTimestamps.put(pdfId, downloadStartTimestamp);
    }

    @SuppressLint("ApplySharedPref")
    public void setTrackingAnonymized(boolean isEnabled) {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_ANONYMIZED, isEnabled).commit();
    }

    /**
     * abos must not be null, because its JSON text is sent. A null token date becomes 0; otherwise
     * it is converted to whole seconds, so 1,700,000,000,500 ms becomes 1,700,000,000. A null raw
     * result becomes an empty string. Unlike the other track methods, this one does not catch
     * exceptions.
     */
    public void trackExternalAboLogin(boolean success, JSONArray abos, Date ssoToken, String rawResultString) {

        String parseResult = abos.toString();
        long token = ssoToken == null ? 0 : ssoToken.getTime() / 1000;
        String rawResultCopy = rawResultString == null ? "" : rawResultString;

        Tracker.getInstance().trackEvent(
            TRACKING_LOGIN_EVENT,
            (success ? 1 : 0),
            parseResult,
            token,
            rawResultCopy,
            getAutoLoginParameter()
        );

    }

    public void trackExternalAboLogout(boolean success) {
        Tracker.getInstance().trackEvent(
                TRACKING_LOGOUT_EVENT,
                (success ? 1 : 0)
        );
    }

    /**
     * Sends 1 only when issueType equals "html" exactly, including case. Any exception, such as a
     * null issueType, is swallowed and no event is sent.
     */
    public void trackIssueOpened(int issueId, int fileSize, int numPages, String issueType) {

        try {
            boolean isHtml = issueType.equals("html");


            Tracker.getInstance().trackEvent(
                TRACKING_ISSUE_OPEN_EVENT,
                "",
                issueId,
                fileSize,
                numPages,
                isHtml ? 1 : 0,
                getAutoLoginParameter()
            );



        } catch (Throwable th) {}

    }

    public void trackPageByPageDownloadFail(File pdfDir, int appStatus, String message) {
        try {

            // The directory name must be the numeric document id. A non-numeric name throws, and
            // the failure then goes untracked.
            int userCode = Integer.parseInt( pdfDir.getName() );
            PdfDocument pdfInfo = App.getInstance().getAppState().getRemoteConfig().getDocument(userCode);

            NetworkMonitor.NetworkType network = NetworkMonitor.getInstance().getCurrentNetworkType();
            String networkString = "UNKNOWN";

            // Only WIFI and MOBILE are told apart: mobile is reported as "3G", and every other
            // type, null included, as "UNKNOWN".
            if (network == NetworkMonitor.NetworkType.WIFI) {
                networkString = "WIFI";
            } else if (network == NetworkMonitor.NetworkType.MOBILE) {
                networkString = "3G";
            }

            boolean isAutoDownload = false;

            // Reported as automatic only if the document was registered as auto-downloaded and the
            // app is in the background. Unlike the zip error path, this path leaves the id in the
            // set.
            if (mAutoDownloadInitiatedPdfIds.contains(pdfInfo.getId()) && !GlobalAppMonitor.isInForeground()) {
                isAutoDownload = true;
            }

            Tracker.getInstance().trackEvent(
                    TRACKING_ISSUE_DOWNLOAD_FAILED,
                    isAutoDownload ? 1 : 0,
                    userCode,
                    pdfInfo.getGroupId(),
                    appStatus,
                    message,
                    networkString,
                    getAutoLoginParameter()
            );


        } catch (Throwable th) {
        }
    }


    /**
     * Null dates, a null purchaseInfo or a type that cannot be determined all throw inside the
     * try, and then the purchase is not tracked.
     */
    public void trackPurchase(String gpProductId, PurchaseType purchaseType, int status, int downloadListSize, Date purchaseDate, Date expiryDate, PurchaseInfo purchaseInfo) {

        try {

            if (purchaseType == null) {
                // When no type is passed, it is derived with the expiry date as the end of the
                // span and the purchase date as the start.
                purchaseType = determinePurchaseType(gpProductId, expiryDate.getTime(), purchaseDate.getTime());
            }

            // Both dates are sent in whole seconds.
            long pDate = purchaseDate.getTime() / 1000;
            long eDate = expiryDate.getTime() / 1000;

            Tracker.getInstance().trackEvent(
                    TRACKING_PURCHASE_EVENT,
                    gpProductId,
                    status,
                    purchaseTypeToString(purchaseType),
                    "android",
                    downloadListSize,
                    pDate,
                    eDate,
                    purchaseInfo.toString(),
                    getAutoLoginParameter()
            );

        } catch (Throwable th) {
            return;
        }
    }

    /**
     * Both events follow the same steps: look up the document by the zip dir's numeric id, work
     * out the preview and auto flags, then send. The ready id is compared ignoring case, while the
     * error id must match exactly. The method returns true on every path, including when an
     * exception was swallowed.
     */
    @Override public boolean uiEvent(String id, Object param) {

        try {
            if (id.equalsIgnoreCase("evZipDirReady")) {

                ZipDir zd = (ZipDir) param;
                int userCode = zd.getNumericId();

                PdfDocument pdfInfo = App.getInstance().getAppState().getRemoteConfig().getDocument(userCode);

                // A title that marks the first part counts as a preview. A preview keeps the
                // document's auto flag, so the full download that follows is still reported as
                // automatic.
                boolean isPreview = PdfDocument.isFirstPartZip(zd.getTitle());

                String nativeUrs = pdfInfo.getPublishedUrl();
                // The zip counts as the main package in two cases: its title equals the document's
                // published URL, or the document is downloadable, the zip is pinned and the title
                // lacks the failure marker.
                boolean isGpZipUrl = zd.getTitle().equals(nativeUrs);
                boolean isP4pZip = pdfInfo.isDownloadable() && zd.getPinned() && !zd.getTitle().contains("&AKAMAIFAILED=1");
                boolean isMp4pZip = isGpZipUrl || isP4pZip;

                boolean isAutoDownload = false;

                // The download is automatic only if it was registered as such and the app is not
                // in the foreground when it finishes; a foreground completion is reported as
                // manual.
                if (mAutoDownloadInitiatedPdfIds.contains(pdfInfo.getId()) && !GlobalAppMonitor.isInForeground()) {
                    isAutoDownload = true;
                }
                if (!isPreview) {
                    mAutoDownloadInitiatedPdfIds.remove(pdfInfo.getId());
                }


                String[] fileUrls = App.getInstance().getFileUrls(pdfInfo);

                JSONArray urlList = new JSONArray();

                for (int index = 0; index < fileUrls.length; ++index) {
                    urlList.put(fileUrls[index]);
                }

                // An empty list is replaced by the single entry "free", so the event never carries
                // an empty array.
                if (urlList.length() == 0) {
                    urlList.put("free");
                }

                // Two preview flags are sent, one from the title check and one from the zip dir
                // itself. The start time falls back to the current time in seconds when none was
                // recorded for this id.
                Tracker.getInstance().trackEvent(
                    TRACKING_ISSUE_DOWNLOAD_COMPLETE,
                    isAutoDownload ? 1 : 0,
                    pdfInfo.getId(),
                    pdfInfo.getGroupId(),
                    isMp4pZip ? 1 : 0,
                    isPreview ? 1 : 0,
                    urlList,
                    zd.isPreview() ? 1 : 0,
                    mDownloadStartTimesTimestamps.get(zd.getNumericId(), App.getInstance().getCurrentTimeSeconds()),
                    getAutoLoginParameter()
                );


            } else if (id.equals("evZipDirDlError")) {


                ZipDir zd = (ZipDir) param;
                int userCode = zd.getNumericId();

                PdfDocument pdfInfo = App.getInstance().getAppState().getRemoteConfig().getDocument(userCode);
                boolean isPreview = PdfDocument.isFirstPartZip(zd.getTitle());

                boolean isAutoDownload = false;

                if (mAutoDownloadInitiatedPdfIds.contains(pdfInfo.getId()) && !GlobalAppMonitor.isInForeground()) {
                    isAutoDownload = true;
                }

                if (!isPreview) {
                    mAutoDownloadInitiatedPdfIds.remove(pdfInfo.getId());
                }

                // The zip dir's label is sent as the error text.
                String errorMsg = zd.getLabel();
                NetworkMonitor.NetworkType n = NetworkMonitor.getInstance().getCurrentNetworkType();

                String networkString = "UNKNOWN";

                if (n == NetworkMonitor.NetworkType.WIFI) {
                    networkString = "WIFI";
                } else if (n == NetworkMonitor.NetworkType.MOBILE) {
                    networkString = "3G";
                }

                Tracker.getInstance().trackEvent(
                    TRACKING_ISSUE_DOWNLOAD_FAILED,
                    isAutoDownload ? 1 : 0,
                    pdfInfo.getId(),
                    pdfInfo.getGroupId(),
                    isPreview ? 1 : 0,
                    errorMsg,
                    networkString,
                    zd.isPreview() ? 1 : 0,
                    mDownloadStartTimesTimestamps.get(zd.getNumericId(), App.getInstance().getCurrentTimeSeconds()),
                    getAutoLoginParameter()
                );

                return true;

            }

        } catch (Throwable th) {}

        return true;

    }

    /**
     * A JSON object that starts with transaction_id and with is_restored and is_renewal set to
     * "0". The setters chain, and a null input leaves the object unchanged. Flags are stored as
     * the strings "1" and "0", not as booleans.
     */
    public static class PurchaseInfo extends JSONObject {

        public PurchaseInfo(String gpToken) {

            try {
                this.put("transaction_id", gpToken );
                this.put("is_restored", "0" );
                this.put("is_renewal", "0" );

            } catch (Throwable th) {}

        }

        /**
         * Stored under a separate gp_token key, so transaction_id keeps the value given to the
         * constructor.
         */
        public PurchaseInfo setGpToken(String token) {

            if (token == null) return this;

            try {
                this.put("gp_token", token);
            } catch (Throwable th) {}

            return this;
        }

        public PurchaseInfo setRestored(boolean isRestored) {

            try {
                this.put("is_restored", isRestored ? "1": "0" );
            } catch (Throwable th) {}

            return this;
        }

        public PurchaseInfo setOriginalStoreProduct(String product) {

            if (product==null) return this;

            try {
                this.put("original_store_product", product );
            } catch (Throwable th) {}

            return this;
        }

        public PurchaseInfo setAmount(String localValue) {

            if (localValue==null) return this;

            try {
                this.put("amount", localValue );
            } catch (Throwable th) {}

            return this;
        }

        public PurchaseInfo setCurrency(String currencyCode) {

            if (currencyCode==null) return this;

            try {
                this.put("currency", currencyCode );
            } catch (Throwable th) {}

            return this;
        }

    }

}
