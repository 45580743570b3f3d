/*
 * Settings dialog whose screens are stacked in a NavigationViewContainer: onCreateView pushes a
 * root menu, and most menu entries lazily build a sub-screen and push it on top. The sub-screens
 * cover external subscription login, coupon redemption, the active subscriptions list, push
 * settings, app ID management and automatic removal of old issues. Background tasks report back
 * through listener methods on the fragment or on the sub-screen that started them; these hide
 * progress, show result dialogs and pop screens. Successful logins and coupon redemptions post
 * evDocAccessUpdated, which the root menu listens to in order to relabel its login entry, and a
 * coupon code handed to setPendingCouponCode is written into the coupon field on the next
 * onResume.
 */
package com.obnomex.swmh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.CheckStatusTask;
import com.obnomex.p4p.FetchConfigTask;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.PdfDocumentsTask;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.StartupTask;
import com.obnomex.p4p.ValidateTask;
import com.obnomex.p4p.catalog.CachedAbo;
import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.pushlib.ChannelManager;
import com.obnomex.swmh.abo.AboAccessChecker;
import com.obnomex.swmh.rating.ChannelNameComparator;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;
import com.obnomex.uilib.clouddialog.ViewController;
import com.obnomex.util.VersionUtils;
import com.obnomex.util.gui.BlockingProgressListener;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import kotlin.collections.CollectionsKt;

/**
 * Root dialog of the settings stack and also the listener for login validation (onFinished),
 * coupon redemption (onDocumentsLoaded) and the restore result (onDone). Those results therefore
 * arrive here rather than on the sub-screens that started them, and are routed back through
 * navigationContainer.
 */
public class SettingsFragment extends PositionDialog implements StartupTask.StartupListener, PdfDocumentsTask.PdfDocumentsListener, ValidateTask.ResultListener {
    /**
     * Owns the stack of ViewControllers; sub-screens reach it through getNavigationController,
     * while the fragment's callbacks use it directly to inspect the top screen or pop.
     */
    NavigationViewContainer navigationContainer;
    /**
     * Kept so setPendingCouponCode and onResume can click its coupon entry and reach its cached
     * coupon screen.
     */
    MainSettingsView mainSettingsView;
    /**
     * Coupon code waiting to be written into the coupon field; null means nothing is pending, and
     * onResume resets it after use.
     */
    private String pendingCouponCode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root menu is pushed without animation as the first controller; every other screen is
        // pushed on top of it by menu clicks.
        final View v = inflater.inflate(R.layout.settings_fragment, container, false);
        navigationContainer = v.findViewById(R.id.settingsMainContainer);
        mainSettingsView = new MainSettingsView(getMainActivity());
        navigationContainer.push(mainSettingsView, false);
        // On phones the outer layout acts as a backdrop, so a tap that reaches it dismisses the
        // whole dialog.
        if (PNPApp.getInstance2().isPhone()) {
            v.findViewById(R.id.settingsMainLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return v;
    }

    @Override
    public void onStarted(CachedAbo forCachedAbo) {

    }

    @Override
    public void onFinished(CachedAbo.AboStatus status, CachedAbo forCachedAbo) {

        // Only the login screen owns a progress indicator, so it is hidden only when that screen
        // is still on top; the result below is reported either way.
        ViewController topView = navigationContainer.getTopController();
        if (topView instanceof ExtAboLoginView) {
            ExtAboLoginView extAboView = (ExtAboLoginView) topView;
            extAboView.progressView.setVisibility(View.INVISIBLE);
        }

        // The login button creates an AboAccessChecker before starting ValidateTask with this
        // fragment as listener, so the cast matches that caller.
        AboAccessChecker aboAccess = (AboAccessChecker) forCachedAbo;

        P4PActivity mainActivity = getMainActivity();
        // Without a main activity no dialog can be shown and the result is dropped; the progress
        // indicator has already been hidden above.
        if (mainActivity == null) return;

        // INVALID shows the failure message and FAILED_TO_CHECK the network retry message; every
        // other status counts as success, whose text depends on whether the subscription has
        // editions.
        if (status == CachedAbo.AboStatus.INVALID) {
            mainActivity.showMsgOkDialog(0, R.string.extAboFailed, 0, null);
        }

        else if (status == CachedAbo.AboStatus.FAILED_TO_CHECK) {
            mainActivity.showMsgOkDialog(0, R.string.networkErrorTryAgain, 0, null);
        }

        else {
            mainActivity.showMsgOkDialog(0, aboAccess.hasEditions() ? R.string.extAboSuccess : R.string.extAboSuccessNoAbo, 0, null);
            // Posting evDocAccessUpdated makes MainSettingsView relabel its login entry to logout;
            // popping to root closes the login screen.
            EventBus.postEvent("evDocAccessUpdated", null);
            navigationContainer.popToRoot(true);
        }



    }

    @Override
    public void onDone(boolean success) {
        // One-button dialog whose OK only closes it; the message picks the completed or failed
        // text from the flag.
        AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
        b.setMessage(success ? R.string.abo_restore_comlpeted :  R.string.abo_restore_failed);
        b.setPositiveButton(android.R.string.ok, null);
        b.create().show();
    }


    /**
     * Root menu screen. Each option is a View compared by identity in onClick; sub-screens are
     * created on first use and cached in the fields below, so typed text and switch positions
     * survive between visits unless a getter or click handler resets them.
     */
    class MainSettingsView extends ViewController implements View.OnClickListener, EventListener {
        View mView;
        View mLoginOpt;
        View mCouponOpt;
        View mActivAbosOpt;
        View mPushOpt;
        View mAppIdOpt;
        View mImpressumOpt;
        View mOpenSourceLicences;
        View mDatenschutzOpt;
        View mKontaktOpt;
        View mHelloMsgs;
        View mInappMsgs;
        View mAutoRemoveOldIssuesOpt;

        View mRestoreOpt;

        ExtAboLoginView mExtAboLogin;
        RedeemCouponView mRedeemCoupon;
        ActiveAbosView mActiveAbos;
        PushSettingView mPushSettingView;
        AppIdView mAppIdView;
        AutoDeleteOldIssuesView mAutoDeleteOldIssuesView;

        /**
         * Every option registers this view as its click listener; onClick tells the options apart
         * by reference.
         */
        public MainSettingsView(Activity context) {
            super(context);
            mView = LayoutInflater.from(context).inflate(R.layout.settings_main, null);
            mLoginOpt = mView.findViewById(R.id.settMainLoginBtn);
            mLoginOpt.setOnClickListener(this);
            mCouponOpt = mView.findViewById(R.id.settMainCouponBtn);
            mCouponOpt.setOnClickListener(this);
            mActivAbosOpt = mView.findViewById(R.id.settMainActiveAbosBtn);
            mActivAbosOpt.setOnClickListener(this);
            mPushOpt = mView.findViewById(R.id.settMainPushBtn);
            mPushOpt.setOnClickListener(this);
            mAutoRemoveOldIssuesOpt = mView.findViewById(R.id.settMainAutoremoveOldIssuesBtn);
            mAutoRemoveOldIssuesOpt.setOnClickListener(this);
            mAppIdOpt = mView.findViewById(R.id.settMainAppIdBtn);
            mAppIdOpt.setOnClickListener(this);
            mImpressumOpt = mView.findViewById(R.id.settMainImpressumBtn);
            mImpressumOpt.setOnClickListener(this);
            mOpenSourceLicences = mView.findViewById(R.id.settMainLicencesBtn);
            mOpenSourceLicences.setOnClickListener(this);
            mDatenschutzOpt = mView.findViewById(R.id.settMainDatenschutzBtn);
            mDatenschutzOpt.setOnClickListener(this);
            mKontaktOpt = mView.findViewById(R.id.settMainKontaktBtn);
            mKontaktOpt.setOnClickListener(this);

            mPushOpt.setOnClickListener(this);

            mHelloMsgs = mView.findViewById(R.id.settMainHelloMsgBtn);
            mHelloMsgs.setOnClickListener(this);

            mInappMsgs = mView.findViewById(R.id.settMainInappMsgBtn);
            mInappMsgs.setOnClickListener(this);

            // Registered once per construction; uiEvent then keeps the login label in sync after
            // logins and coupon redemptions.
            EventBus.addListener("evDocAccessUpdated", this);
            // Sets the initial label before the menu is first shown.
            setupLoginBtnState();
        }

        @Override
        public View getMainView() {
            return mView;
        }

        /**
         * The label uses the same null test as onClick: no current subscription reads as login,
         * anything else as logout.
         */
        protected void setupLoginBtnState() {
            if (mLoginOpt == null) return;
            ((TextView) mLoginOpt).setText(PNPApp.getInstance2().getCurrentSubscription() == null ? R.string.extAboLogin : R.string.extAboLogout);
        }

        /**
         * Each getter below creates its screen on the first call and returns the cached instance
         * afterwards; this one also refreshes the shown app ID from AppSession on every call.
         */
        protected ViewController getAppIdView() {
            if (mAppIdView == null) mAppIdView = new AppIdView(getContext());
            mAppIdView.currentAppIdText.setText(AppSession.getInstance().getAppId());
            return mAppIdView;
        }

        protected ViewController getExtAboLoginView() {
            if (mExtAboLogin == null) mExtAboLogin = new ExtAboLoginView(getContext());
            return mExtAboLogin;
        }

        protected ViewController getRedeemCouponView() {
            if (mRedeemCoupon == null) mRedeemCoupon = new RedeemCouponView(getContext());
            return mRedeemCoupon;
        }

        /**
         * The adapter is rebuilt on every call, outside the null check despite the indentation, so
         * the list is recomputed each time the screen is pushed.
         */
        protected ViewController getActiveAbosView() {
            if (mActiveAbos == null) mActiveAbos = new ActiveAbosView(getContext());
                mActiveAbos.populateAdapter();
            return mActiveAbos;
        }

        protected ViewController getPushSettingView() {
            if (mPushSettingView == null) mPushSettingView = new PushSettingView(getContext());
            return mPushSettingView;
        }

        protected ViewController getAutoDeleteOldIssuesView() {
            if (mAutoDeleteOldIssuesView == null) mAutoDeleteOldIssuesView = new AutoDeleteOldIssuesView(getContext());
            return mAutoDeleteOldIssuesView;
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            // On phones the hello and in-app message entries are refreshed each time the menu
            // appears; any failure is swallowed so the menu still shows.
            if (PNPApp.getInstance2().isPhone()) {
                try {
                    getMainActivity().updateHelloMessageViews(mView, new int[]{R.id.settMainHelloMsgBtn}, View.GONE);
                    getMainActivity().updateInappMessageViews(mView, new int[]{R.id.settMainInappMsgBtn}, View.GONE);
                } catch (Throwable e) {  }
            }
        }

        @Override
        public void onClick(View v) {
            // Without a subscription the activity's external login flow opens; otherwise the
            // subscription logs out and a confirmation dialog is shown.
            if (v == mLoginOpt) {
                if (PNPApp.getInstance2().getCurrentSubscription() == null) {
                    getMainActivity().goToExternalAboView(null);
                }

                else {

                    PNPApp.getInstance2().getCurrentSubscription().logoutFromExternal();
                    getMainActivity().showMsgOkDialog(0, R.string.extAboPopupLogout, 0, null);
                }

            }

            else if (v == mCouponOpt) {
                ((RedeemCouponView) getRedeemCouponView()).couponEdit.setText("");
                // The field is emptied on the line above, before the view is pushed, so each visit
                // starts blank. onResume fills in a pending code after the click.
                getNavigationController().push(getRedeemCouponView(), true);
            }

            else if (v == mActivAbosOpt) {
                getNavigationController().push(getActiveAbosView(), true);
            }

            else if (v == mPushOpt) {
                getNavigationController().push(getPushSettingView(), true);
            }

            else if (v == mAutoRemoveOldIssuesOpt) {
                getNavigationController().push(getAutoDeleteOldIssuesView(), true);
            }

            else if (v == mAppIdOpt) {
                getNavigationController().push(getAppIdView(), true);
            }

            else if (v == mRestoreOpt) {
                if (getMainActivity().checkInternet()) { return; }
            }

            else if (v == mImpressumOpt) {
                getMainActivity().showBigPopup("impressum");
            }

            else if (v == mOpenSourceLicences) {
                VersionUtils.showLicences(getActivity());
            }

            else if (v == mDatenschutzOpt) {
                getMainActivity().showBigPopup("datenschutz");
            }

            else if (v == mKontaktOpt) {

                // Builds a feedback email; it returns silently when no app state or no config is
                // loaded.
                MainActivity activity = getMainActivity();
                if (App.getInstance().getAppState() == null) return;
                com.obnomex.p4p.catalog.AppConfig config = App.getInstance().getAppState().getConfig();
                if (config == null) return;
                // The address is looked up by the session's country code with the "de" entry as
                // fallback; if neither exists the recipient becomes an empty string rather than
                // null.
                String contactEmail = config.getFeedbackEmails().get(AppSession.getInstance().getCountryCode());
                if (contactEmail == null) contactEmail = config.getFeedbackEmails().get("de");
                if (contactEmail == null || contactEmail.length() == 0) contactEmail = "";
                // " / " and the app ID are appended only when AppConfig.useCache is set, giving
                // for example the device description followed by " / " and the app ID.
                String deviceUuid = AppSession.getInstance().getDeviceDescription() + (AppConfig.useCache ? " / " + AppSession.getInstance().getAppId() : "");

                //!!!FEEDBACK EMAIL TEMPLATE
                String emailBody = activity.getResources().getText(R.string.feedbackMailBodyTemplate).toString();
                App app = App.getInstance();
                // The version line combines the app version with the two revision strings through
                // the fullAppVersionFormat resource.
                String appVersionText = app.getString(R.string.fullAppVersionFormat,
                        AppConfig.current.appVersion,
                        app.getString(R.string.appRev),
                        app.getString(R.string.p4pLibRev));

                // The template is filled positionally with six arguments: version text, Android
                // release, device description, the device and app ID string, app name and an empty
                // string; its placeholders must follow this order.
                emailBody = String.format(emailBody,
                        appVersionText,
                        Build.VERSION.RELEASE,
                        AppConfig.current.getDeviceDescription(),
                        deviceUuid,
                        activity.getString(R.string.app_name),
                        ""
                );

                try {
                    // ACTION_SENDTO with a bare mailto: URI targets email apps; recipient, subject
                    // and the HTML-converted body travel as extras. If no app handles it, the
                    // exception is caught and nothing is shown.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getText(R.string.feedbackMailSubject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

                    activity.startActivity(emailIntent);
                }

                catch (android.content.ActivityNotFoundException ex) {
                }

            } else if (v == mHelloMsgs) {
                getMainActivity().layoutShowAllHelloMessages(mHelloMsgs);
            } else if (v == mInappMsgs) {
                getMainActivity().layoutShowAllInappMessages(mInappMsgs);
            }
        }

        @Override
        public boolean uiEvent(String eventType, Object data) {
            // Events arriving after the fragment is detached are ignored and reported as not
            // handled.
            if (!isAdded()) return false;
            if (eventType.equalsIgnoreCase("evDocAccessUpdated")) {
                setupLoginBtnState();
            }
            // isAdded() is true at this point, so an event of any type returns true here.
            return isAdded();
        }
    }

    /**
     * Login screen for an external subscription. The login button starts a ValidateTask whose
     * result goes to the fragment's onFinished, which hides progressView and reports the outcome.
     */
    class ExtAboLoginView extends ViewController implements View.OnClickListener, TextView.OnEditorActionListener {

        View contentView;
        View backButton;
        EditText userNameEdit;
        EditText passwordEdit;
        View loginButton;
        View progressView;

        public ExtAboLoginView(Context context) {
            super(context);
            contentView = LayoutInflater.from(context).inflate(R.layout.sett_extabo_login, null);
            backButton = contentView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            userNameEdit = contentView.findViewById(R.id.loginUserNameEdit);
            passwordEdit = contentView.findViewById(R.id.loginPasswordEdit);
            passwordEdit.setOnEditorActionListener(this);
            passwordEdit.setOnEditorActionListener(this);
            loginButton = contentView.findViewById(R.id.loginLoginBtn);
            loginButton.setOnClickListener(this);
            progressView = contentView.findViewById(R.id.loginProgress);
        }

        @Override
        public View getMainView() {
            return contentView;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A keyboard send action is consumed by returning true without starting a login; other
            // actions return false for default handling.
            boolean sendTriggered = actionId == EditorInfo.IME_ACTION_SEND;
            if (!sendTriggered) return false;
            return true;
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().pop(true);
                // Pops first, then hides the keyboard using this screen's content view.
                getMainActivity().hideKeyboard(contentView);
            }

            else if (v == loginButton) {

                // Field values are read before the keyboard is hidden and before any check runs.
                String userName = userNameEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                hideKeyboard(getView());

                // A true result from checkInternet ends the click before validation starts.
                if (getMainActivity().checkInternet()) return;

                // An empty user name or password returns silently, with no message and no progress
                // shown.
                if (userName.length() < 1 || password.length() < 1) return;

                // Progress is shown only when this screen is on top, mirroring how onFinished
                // hides it.
                ViewController topView = navigationContainer.getTopController();
                if (topView instanceof ExtAboLoginView) {
                    ExtAboLoginView extAboView = (ExtAboLoginView) topView;
                    extAboView.progressView.setVisibility(View.VISIBLE);
                }

                AboAccessChecker aboCheck = new AboAccessChecker(userName, password);
                // The fragment, not this screen, is the ValidateTask listener, so the result is
                // handled by onFinished.
                new ValidateTask(aboCheck, SettingsFragment.this).execute((Void ) null);
            }

        }
    }

    /**
     * Coupon entry screen. Both the send button and the keyboard send action call the fragment's
     * redeemCoupon, which finds couponEdit by resource id from the passed view's root.
     */
    class RedeemCouponView extends ViewController implements View.OnClickListener, TextView.OnEditorActionListener {

        View contentView;
        View backButton;
        EditText couponEdit;
        View sendButton;

        public RedeemCouponView(Context context) {
            super(context);
            contentView = LayoutInflater.from(context).inflate(R.layout.sett_redeem_coupon, null);
            backButton = contentView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            couponEdit = contentView.findViewById(R.id.couponRedeemAboCodeEdit);
            couponEdit.setOnEditorActionListener(this);
            sendButton = contentView.findViewById(R.id.couponRedeemSendButton);
            sendButton.setOnClickListener(this);
        }

        @Override
        public View getMainView() {
            return contentView;
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().pop(true);
                getMainActivity().hideKeyboard(contentView);
            } else if (v == sendButton) {
                // A true result from checkInternet stops the button path before redeeming.
                if (getMainActivity().checkInternet()) return;
                redeemCoupon(v);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean sendTriggered = actionId == EditorInfo.IME_ACTION_SEND;
            if (!sendTriggered) return false;
            // v is the EditText here; redeemCoupon uses it only to reach the root view, so either
            // caller finds the same field.
            redeemCoupon(v);
            return true;
        }
    }

    /**
     * List of active subscription texts. All entries are computed once in the constructor and
     * shown as HTML-styled text, so a fresh adapter is needed to show newer data.
     */
    class ActiveAboAdapter extends BaseAdapter {
        private int itemLayout;
        private String title;
        private String subtitle;
        private List<Spanned> entries;
        private Context context;
        public ActiveAboAdapter(Context context, int itemLayout, int titleResId, int subTitleResId) {
            this.entries = new ArrayList<Spanned>();
            this.context = context;
            // Title and subtitle templates are resolved to strings and handed to the store, which
            // formats each description with them.
            this.title = context.getString(titleResId);
            this.subtitle = context.getString(subTitleResId);
            this.itemLayout = itemLayout;


            DataCache store = App.getInstance().getIssueStore();


            // An external-subscription line comes first only when at least one valid CachedAbo
            // exists and the first one, as an AboAccessChecker, has editions.
            ArrayList<CachedAbo> abosValid = (ArrayList<CachedAbo>) CachedAbo.getAllValid();
            if (abosValid.size() > 0 && ((AboAccessChecker) abosValid.get(0)).hasEditions()) {
                this.entries.add(Html.fromHtml(context.getString(R.string.externalAboTemplate)));
            }

            // Descriptions are requested for the session's current time with dates as dd.MM.yyyy,
            // and each is parsed as HTML; an empty result leaves only the optional external line
            // or an empty list.
            ArrayList<String> abos = store.getActiveAboDescriptions(AppSession.getInstance().now(), this.title, this.subtitle, null, "dd.MM.yyyy");
            for (String entry : abos) {
                this.entries.add(Html.fromHtml(entry));
            }
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int idx) {
            return null;
        }

        @Override
        public long getItemId(int idx) {
            // The position doubles as the item id.
            return idx;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // A recycled view is reused when given; only a null one triggers inflation from
            // itemLayout.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                v = inflater.inflate(this.itemLayout, parent, false);
            }

            TextView labelView = v.findViewById(R.id.active_abo_item_text);
            labelView.setText(this.entries.get(pos));
            return labelView;
        }
    }

    /**
     * Wraps the active subscriptions ListView; MainSettingsView.getActiveAbosView calls
     * populateAdapter before each push.
     */
    class ActiveAbosView extends ViewController implements View.OnClickListener {

        View contentView;
        View backButton;
        ListView activeAbosList;

        public ActiveAbosView(Context context) {
            super(context);
            contentView = LayoutInflater.from(context).inflate(R.layout.sett_active_abos, null);
            backButton = contentView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            activeAbosList = contentView.findViewById(R.id.settActiveAbosListView);
        }

        public void populateAdapter() {
            // A fresh adapter re-reads valid subscriptions and store descriptions on each call.
            activeAbosList.setAdapter(new ActiveAboAdapter(getContext(), R.layout.active_abo_list_item, R.string.activeAboTemplate, R.string.activeSingleIssueTemplate));
        }

        @Override
        public View getMainView() {
            return contentView;
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().pop(true);
            }
        }
    }

    /**
     * App ID management screen. Register, unregister and unregister-all each show the activity's
     * blocking progress dialog and start a task with this screen as callback; the onResult and
     * onResult2 methods hide that dialog first and then report.
     */
    class AppIdView extends ViewController implements View.OnClickListener, LoginTask.LoginCallback, FetchConfigTask.Callback, CheckStatusTask.Callback {

        View contentView;
        View backButton;
        TextView currentAppIdText;
        EditText appIdEdit;
        View registerButton;
        View sendByMailButton;
        View unregisterButton;
        View unregisterAllButton;


        public AppIdView(Context context) {
            super(context);
            contentView = LayoutInflater.from(context).inflate(R.layout.sett_appid, null);
            backButton = contentView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            currentAppIdText = contentView.findViewById(R.id.settAppIdCurrAppIdTextView);
            appIdEdit = contentView.findViewById(R.id.settAppIdEdit);
            registerButton = contentView.findViewById(R.id.settAppIdRegisterButton);
            registerButton.setOnClickListener(this);
            sendByMailButton = contentView.findViewById(R.id.settAppIdSendByMailButton);
            sendByMailButton.setOnClickListener(this);
            unregisterButton = contentView.findViewById(R.id.settAppIdUnregisterButton);
            unregisterButton.setOnClickListener(this);
            unregisterAllButton = contentView.findViewById(R.id.settAppIdUnregisterAllButton);
            unregisterAllButton.setOnClickListener(this);
        }
        @Override
        public View getMainView() {
            return contentView;
        }
        @Override
        public void onClick(View v) {

            if (v == backButton) {
                getNavigationController().pop(true);
                getMainActivity().hideKeyboard(contentView);
            }

            else if (v == sendByMailButton) {
                String emailSubject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
                String emailBody = getMainActivity().getString(R.string.settAppIdSendByMailBody, AppSession.getInstance().getAppId());
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("message/rfc822");
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                try {
                    // When no app handles the intent, the user sees the noEmailAppFound message.
                    getMainActivity().startActivity(emailIntent);
                }

                catch (ActivityNotFoundException e) {
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
                }
            }

            else if (v == registerButton) {
                if (getMainActivity().checkInternet()) return;
                String registerCode = appIdEdit.getText().toString();
                // Codes shorter than 10 characters are rejected locally; a 9-character entry shows
                // the too-short message without starting LoginTask.
                if (registerCode.length() < 10) {
                    getMainActivity().showMsgOkDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
                    return;
                }

                // The blocking dialog stays up until the register result handler below hides it.
                getMainActivity().showBlockingProgressDialog();
                LoginTask task = new LoginTask(registerCode, this);
                task.execute((Void) null);
            }

            else if (v == unregisterButton) {
                // Both unregister paths ask for confirmation first; the task starts only on yes
                // and uses the current app ID from AppSession.
                if (getMainActivity().checkInternet()) return;
                AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
                b.setMessage(R.string.settAppIdSureUnregisterDevice);
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().showBlockingProgressDialog();
                        FetchConfigTask task = new FetchConfigTask(AppSession.getInstance().getAppId(), AppIdView.this);
                        task.execute((Void) null);
                    }
                });
                b.setNegativeButton(R.string.no, null);
                b.create().show();
            }

            else if (v == unregisterAllButton) {
                if (getMainActivity().checkInternet()) return;
                AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
                b.setMessage(R.string.settAppIdSureUnregisterAllDevices);
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().showBlockingProgressDialog();
                        CheckStatusTask task = new CheckStatusTask(AppSession.getInstance().getAppId(), AppIdView.this);
                        task.execute((Void) null);
                    }
                });
                b.setNegativeButton(R.string.no, null);
                b.create().show();
            }

        }
        /**
         * A null result shows the connection-failed message and a result with ok false the
         * register-failed message; otherwise the input is cleared and the returned app ID shown.
         */
        @Override
        public void onResult(ServerApi.SubscriptionStatus result) {
            getMainActivity().hideBlockingProgressDialog();
            if (result == null) {
                getMainActivity().showMsgOkDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
                return;
            }

            else if (!result.ok) {
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
                return;
            }

            // Composing text is cleared before the field is emptied, so no in-progress keyboard
            // input remains.
            appIdEdit.clearComposingText();
            appIdEdit.setText("");

            currentAppIdText.setText(result.appId);
            getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
        }
        @Override
        public void onResult(boolean success) {
            getMainActivity().hideBlockingProgressDialog();
            appIdEdit.clearComposingText();
            appIdEdit.setText("");
            if (success) {
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
            }
        }
        @Override
        public void onResult2(boolean success) {
            getMainActivity().hideBlockingProgressDialog();
            appIdEdit.clearComposingText();
            appIdEdit.setText("");
            if (success) {
                currentAppIdText.setText(AppSession.getInstance().getAppId());
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
            }
        }
    }

    /**
     * Automatic removal screen. The switch state and day count are read from PNPApp only when the
     * screen is built; since the screen is cached, later visits show the values it holds from
     * earlier edits.
     */
    class AutoDeleteOldIssuesView extends ViewController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        View contentView;
        View backButton;
        SwitchCompat autoDeleteSwitch;
        View daySettingsLayout;
        View plusButton;
        View minusButton;
        TextView daysText;

        public AutoDeleteOldIssuesView(Context context) {
            super(context);
            contentView = LayoutInflater.from(context).inflate(R.layout.sett_auto_remove_old_issues, null);
            backButton = contentView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            autoDeleteSwitch = contentView.findViewById(R.id.settAutoRemoveOldIssuesSwitch);
            // The switch is set before its listener is attached, so this initial setChecked does
            // not write the preference.
            autoDeleteSwitch.setChecked(PNPApp.getInstance2().isAutoDeleteEnabled());
            autoDeleteSwitch.setOnCheckedChangeListener(this);
            daySettingsLayout = contentView.findViewById(R.id.settAutoRemoveOldIssuesDaySettingsLayout);
            // The day controls are enabled only while removal is on, here and in onCheckedChanged.
            daySettingsLayout.setEnabled(PNPApp.getInstance2().isAutoDeleteEnabled());
            plusButton = contentView.findViewById(R.id.settAutoRemoveOldIssuesPlus);
            plusButton.setOnClickListener(this);
            plusButton.setEnabled(PNPApp.getInstance2().isAutoDeleteEnabled());
            minusButton = contentView.findViewById(R.id.settAutoRemoveOldIssuesMinus);
            minusButton.setOnClickListener(this);
            minusButton.setEnabled(PNPApp.getInstance2().isAutoDeleteEnabled());
            daysText = contentView.findViewById(R.id.settAutoRemoveOldIssuesDays);
            daysText.setText(Integer.toString(PNPApp.getInstance2().getAutoDeleteDays()));
        }
        @Override
        public View getMainView() {
            return contentView;
        }
        @Override
        public void onClick(View v) {

            if (v == backButton) {
                getNavigationController().pop(true);
            } else if (v == plusButton) {
                // The display shows the value setAutoDeleteDays returns, not the computed count;
                // at 7 days, plus shows whatever setAutoDeleteDays(8) returns.
                daysText.setText(Integer.toString(PNPApp.getInstance2().setAutoDeleteDays(PNPApp.getInstance2().getAutoDeleteDays() + 1)));
            } else if (v == minusButton) {
                daysText.setText(Integer.toString(PNPApp.getInstance2().setAutoDeleteDays(PNPApp.getInstance2().getAutoDeleteDays() - 1)));
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            daySettingsLayout.setEnabled(isChecked);
            plusButton.setEnabled(isChecked);
            minusButton.setEnabled(isChecked);

            // Saved under autoDeleteOldIssuesEnabled with commit(), which writes synchronously, on
            // every toggle.
            App.getPreferencesEditor().putBoolean("autoDeleteOldIssuesEnabled", isChecked).commit();
        }

    }

    /**
     * Push settings screen with a general push checkbox, a checkbox driven by the INAPP switch
     * state and a channel list. The switch state is requested each time getMainView is called and
     * arrives in p4pLifeSwitchesStateUpdate.
     */
    class PushSettingView extends ViewController implements View.OnClickListener, com.obnomex.pushlib.PushManager.PushStateListener, com.obnomex.p4p.push.PushManager.SwitchesListener, BlockingProgressListener, CompoundButton.OnCheckedChangeListener, EventListener {

        private final View mRootView, mProgressDialog, mBackBtn;
        private final CheckBox mP4PLifeCheckBox, mPushCheckBox;
        private final PushChannelsAdapter mPushChannelsAdapter;
        /**
         * Last state received in p4pLifeSwitchesStateUpdate; null until the first update.
         */
        private com.obnomex.p4p.push.PushManager.SwitchesState mP4PLifeSwitchesState;

        public PushSettingView(Context context) {
            super(context);
            mRootView = LayoutInflater.from(context).inflate(R.layout.sett_push, null);
            mProgressDialog = mRootView.findViewById(R.id.progressDialog);
            mBackBtn = mRootView.findViewById(R.id.backBtn);
            mBackBtn.setOnClickListener(this);
            mP4PLifeCheckBox = mRootView.findViewById(R.id.privacyCheckBox);
            mPushCheckBox = mRootView.findViewById(R.id.pushCheckBox);

            // The push checkbox is enabled only when a pushlib PushManager instance exists and has
            // a registration id; its initial value comes from fetchPushState, or false when no
            // instance exists.
            mPushCheckBox.setEnabled(com.obnomex.pushlib.PushManager.getInstance() != null && com.obnomex.pushlib.PushManager.getInstance().hasRegistrationId());
            mPushCheckBox.setChecked(com.obnomex.pushlib.PushManager.getInstance() != null && com.obnomex.pushlib.PushManager.getInstance().fetchPushState(this));
            mPushCheckBox.setOnCheckedChangeListener(this);
            RecyclerView pushChannels = mRootView.findViewById(R.id.push_channels_list);
            mPushChannelsAdapter = new PushChannelsAdapter(R.layout.item_push_channel, true);
            pushChannels.setAdapter(mPushChannelsAdapter);
            reloadPushChannelsList();
            // Channel list updates arrive through uiEvent, which reloads the list.
            EventBus.addListener("evPushchannelsUpdate", this);
        }

        private void reloadPushChannelsList() {
            if (mPushChannelsAdapter == null) return;
            List currChannelList;
            try {
                // Channels are shown sorted by name (ChannelNameComparator). Any failure while reading or sorting
                // yields an empty list, so the screen still opens.
                currChannelList = CollectionsKt.sortedWith(ChannelManager.get().getCurrChannelList(), new ChannelNameComparator<>());
            } catch (Throwable x) {
                currChannelList = CollectionsKt.emptyList();
            }

            mPushChannelsAdapter.updateChannels(currChannelList);
        }

        /**
         * Runs from the no-connection dialog's button: when the INAPP state is -1 the screen pops
         * itself, and any exception is ignored.
         */
        private void onSwitchStateDialog(final com.obnomex.p4p.push.PushManager.SwitchesState switchesState, final DialogInterface dialog, int which) {
            try {
                if (switchesState.getState_INAPP() == -1) {
                    getNavigationController().pop(true);
                }
            } catch (Exception e) {
            }
        }

        private void setPushChecked(boolean isChecked) {
            mPushCheckBox.setChecked(isChecked);
        }

        @Override
        public View getMainView() {
            try {
                // Every call requests a fresh switch state with this screen as both listener
                // arguments; errors are swallowed so the view is still returned.
                com.obnomex.p4p.push.PushManager.get().getSwitchesState(this, this);
            } catch (Exception e) {
            }
            return mRootView;
        }

        @Override
        public void onClick(View v) {
            if (v == mBackBtn) {
                getNavigationController().pop(true);
            }
        }

        @Override
        public void showBlockingProgressDialog() {
            if (mProgressDialog == null) return;
            mProgressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideBlockingProgressDialog() {
            if (mProgressDialog == null) return;
            mProgressDialog.setVisibility(View.GONE);
        }

        @Override
        public void pushStateChanged(final boolean isEnabled) {
            // Posted to the checkbox so the change runs on the UI thread even if the callback
            // arrives from another thread.
            mPushCheckBox.post(new Runnable() {
                @Override
                public void run() {
                    setPushChecked(isEnabled);
                }
            });
        }

        @Override
        public void p4pLifeSwitchesStateUpdate(final com.obnomex.p4p.push.PushManager.SwitchesState switchesState) {
            mP4PLifeSwitchesState = switchesState;
            // The listener is detached around setChecked so showing the received state does not
            // trigger onCheckedChanged and save it back. This is the only place it is attached,
            // after mP4PLifeSwitchesState is set, so onCheckedChanged never sees that state null.
            mP4PLifeCheckBox.setOnCheckedChangeListener(null);
            mP4PLifeCheckBox.setChecked(switchesState.getState_INAPP() == 1);
            mP4PLifeCheckBox.setOnCheckedChangeListener(this);
            // A state whose statusOk is false shows the no-connection dialog, whose button calls
            // onSwitchStateDialog.
            if (!switchesState.statusOk() && getMainActivity() != null) {
                getMainActivity().showMsgOkDialog(0, R.string.no_internet_connection, 0,
                        (dialog, which) -> onSwitchStateDialog(switchesState, dialog, which));
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == mPushCheckBox) {
                // Push toggles go to the pushlib PushManager with this view passed along; INAPP
                // toggles update the stored state and save it.
                com.obnomex.pushlib.PushManager.getInstance().setPushState(isChecked, this);
            } else if (buttonView == mP4PLifeCheckBox) {
                mP4PLifeSwitchesState.setState_INAPP(isChecked).saveState(this, this);
            }
        }

        @Override
        public boolean uiEvent(String eventType, Object data) {
            // Events are ignored when canHandleUIEvent is false; only evPushchannelsUpdate is
            // handled and returns true, anything else returns false.
            if (!canHandleUIEvent()) return false;
            if (eventType.equals("evPushchannelsUpdate")) {
                reloadPushChannelsList();
            } else return false;
            return true;
        }
    }

    /**
     * Shared by the coupon send button and keyboard action. An empty code shows the too-short
     * message; otherwise PdfDocumentsTask runs with this fragment as listener and reports to
     * onDocumentsLoaded.
     */
    public void redeemCoupon(View v) {
        String userCode = ((EditText) v.getRootView().findViewById(R.id.couponRedeemAboCodeEdit)).getText().toString();
        if (userCode.length() < 1) {
            getMainActivity().showMsgOkDialog(0, R.string.gutschein_code_failed_too_short, 0, null);
            return;
        }
        PdfDocumentsTask task = new PdfDocumentsTask(getMainActivity(),this);
        task.execute(userCode);
    }

    @Override
    public void onDocumentsLoaded(ServerApi.Result<Vector<ServerApi.PdfDocument>> result) {
        // Success needs a successful call and at least one document; a successful call with zero
        // documents shows gutschein_code_failed, an unsuccessful call the network retry message.
        if (result.success && result.value.size() > 0) {
            EventBus.postEvent("evDocAccessUpdated",null);
            getMainActivity().hideKeyboard(getView());
            getMainActivity().showMsgOkDialog(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK on the success dialog pops the coupon screen.
                    navigationContainer.pop(true);
                }
            });
        }
        else {
            getMainActivity().showMsgOkDialog(0, result.success ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
        }
    }

    public void setPendingCouponCode(String userCode) {
        pendingCouponCode = userCode;
        // On tablet2 devices the stack is reset to the root without animation and the coupon entry
        // is clicked now, pushing an emptied coupon screen; on phones that click happens in
        // onResume, which then writes the stored code in either case.
        if (PNPApp.getInstance2().isTablet2()) {
            navigationContainer.popToRoot(false);
            mainSettingsView.mCouponOpt.performClick();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (PNPApp.getInstance2().isPhone()) {
                // Any error while resetting the settings button is ignored.
                getMainActivity().settingsButton.setActivated(false);
            }
        } catch (Throwable e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // On phones the settings button is marked active on each resume, matching the resets in
        // onDismiss and onStop.
        if (PNPApp.getInstance2().isPhone()) {
            getMainActivity().settingsButton.setActivated(true);
        }
        // The coupon option is clicked before the code is written into the coupon field, because
        // that click handler resets the field to empty. The pending code is cleared right after,
        // so it is used at most once.
        if (pendingCouponCode != null) {
            if (PNPApp.getInstance2().isPhone()) {
                mainSettingsView.mCouponOpt.performClick();
            }
            ((RedeemCouponView) mainSettingsView.getRedeemCouponView()).couponEdit.setText(pendingCouponCode);
            pendingCouponCode = null;
        }
    }

    @Override
    public void onStop() {
        try {
            if (PNPApp.getInstance2().isPhone()) {
                // The button is reset before super.onStop, with any error ignored.
                getMainActivity().settingsButton.setActivated(false);
            }
        } catch (Throwable e) {}
        super.onStop();
    }
}
