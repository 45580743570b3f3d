/*
 * Runs the app's main screen. It swaps content fragments for home, library, the mark list and
 * search into the main container, and keeps the header tabs' activated and bold state in step. On
 * tablets it also drives two drawers: the left one holds the drawer menu or the region menu, and
 * the right one holds settings. Phone and tablet paths are chosen by PNPApp flags at each call,
 * and drawerLayout and the menu button are only set when isTablet2 is true. When app state is
 * ready, onAppStateReady routes to the region or push start overlays, hides the splash, fills
 * advert slots from secondary config positions and fills FeedbackInfo, whose values
 * createPdfReader repeats as intent extras.
 */
package com.obnomex.swmh;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.catalog.AppConfig;
import com.obnomex.p4p.catalog.IssuePosition;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.tmgs.TMGSManager2;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.pushlib.ChannelManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.pushlib.PushService;
import com.obnomex.swmh.rating.FeedbackInfo;
import com.obnomex.swmh.rating.RatingPrompt;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import de.tortador.pnpdigital.R;

public class MainActivity extends PNPActivity implements View.OnClickListener, DrawerLayout.DrawerListener {

    /**
     * Splash overlay. It may be absent from the layout, so each use checks it for null first.
     */
    protected View splashLayout;
    /**
     * Wall-clock time the splash was shown. It stays 0 when the activity is restored, so
     * hideSplash then computes a negative delay and hides the splash at once.
     */
    protected long splashStartTime = 0;
    /**
     * Minimum time in milliseconds the splash stays up, counted from splashStartTime.
     */
    protected long splashDuration = 2000;
    protected View logoView;

    /*phone */
    protected TextView homeTab;
    /**
     * Phone header tabs, looked up only when isPhone is true. On other layouts they stay null,
     * which activateTab and deactivateTab accept by returning early.
     */
    protected TextView libraryTab;
    protected TextView markTab;
    protected TextView searchTab;


    /**
     * Its activated state serves as the open flag for settings. On phones toggleSettings reads it,
     * and on tablets the drawer callbacks set it.
     */
    protected View settingsButton;
    protected ImageView menuButton;
    /**
     * Tablet search button, looked up by the same id as the phone search tab.
     */
    protected View searchView;

    /**
     * Their alpha follows the drawer slide offset in onDrawerSlide. No click listener is attached
     * to them here.
     */
    protected ImageView leftCloseButton;
    protected ImageView rightCloseButton;
    protected DrawerLayout drawerLayout;

    /**
     * Default content of the left drawer. onDrawerClosed swaps it back in whenever another
     * fragment, such as the region menu, has taken the container.
     */
    protected DrawerMenuFragment drawerMenuFragment;
    protected SettingsFragment settingsFragment;


    /**
     * Builds the header for whichever layout flags are set and installs the drawer fragments on
     * tablets. It then either shows the splash and the home screen on a fresh start, or reselects
     * the tab that was active when the state was saved.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        App.getInstance().initBackground();
        boolean isPhone = PNPApp.getInstance2().isPhone();
        if(isPhone){
            homeTab = (TextView) findViewById(R.id.headerBtnHome);
            homeTab.setOnClickListener(this);
            libraryTab =(TextView) findViewById(R.id.headerBtnLibrary);
            libraryTab.setOnClickListener(this);
            markTab = (TextView) findViewById(R.id.headerBtnMerk);
            markTab.setOnClickListener(this);
            searchTab = (TextView) findViewById(R.id.headerBtnSearch);
            searchTab.setOnClickListener(this);

        }
        // Tablet layout: both drawer containers are filled in one transaction, the menu on the
        // left and settings on the right.
        if(PNPApp.getInstance2().isTablet2()){
            menuButton = (ImageView) findViewById(R.id.headerBtnMenu);
            menuButton.setOnClickListener(this);
            searchView = findViewById(R.id.headerBtnSearch);
            searchView.setOnClickListener(this);

            leftCloseButton = (ImageView) findViewById(R.id.smMainCloseLeftDrawerBtn);
            rightCloseButton = (ImageView) findViewById(R.id.smMainCloseRightDrawerBtn);

            drawerLayout = (DrawerLayout) findViewById(R.id.smMainDrawer);
            drawerLayout.addDrawerListener(this);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (drawerMenuFragment == null) {
                drawerMenuFragment = new DrawerMenuFragment();
            }
            ft.replace(R.id.smMainMenuFragmentContainer, drawerMenuFragment, null);
            ft.replace(R.id.smMainSettingsFragmentContainer, getSettingsFragment(), null);
            ft.commit();

        }
        // The settings button and the logo are looked up without a layout check, so every layout
        // used here must provide them.
        settingsButton = findViewById(R.id.headerBtnSettings);
        settingsButton.setOnClickListener(this);

        logoView = findViewById(R.id.headerLogoImageView);
        logoView.setOnClickListener(this);


        splashLayout = findViewById(R.id.homeSplashLayout);
        // A fresh start shows the splash and records its start time for hideSplash. A restore
        // skips the splash and does not call showHomeScreen, because the fragment manager brings
        // back the saved fragments itself.
        if (savedInstanceState == null) {
            if (splashLayout != null) {
                splashLayout.setVisibility(View.VISIBLE);
                splashStartTime = System.currentTimeMillis();
            }
            showHomeScreen();
        }else{
            hideSplash();
            // This key is written by onSaveInstanceState on phones only. On tablets, or when no
            // BaseDocFragment was showing, it is null and no tab gets selected.
            String lastScreenTag = savedInstanceState.getString("stateMainCurrentScreen");
            if (lastScreenTag == null) {
                return;
            }
            TextView tabView;

            // The saved tag is the fragment's simple class name. Renaming HomeFragment,
            // LibraryFragment2, LibraryFragment or BookmarksFragment breaks tab restore for states
            // saved before the rename.
            if (lastScreenTag.equals(HomeFragment.class.getSimpleName())) {
                tabView = homeTab;
            }else if (lastScreenTag.equals(LibraryFragment2.class.getSimpleName())) {
                tabView = libraryTab;
            }else if (lastScreenTag.equals(LibraryFragment.class.getSimpleName()) || lastScreenTag.equals(BookmarksFragment.class.getSimpleName())) {
                tabView = markTab;
            }else {
                // Any other saved screen name leaves the tabs as they are.
                return;
            }
            selectTab(tabView);
        }

    }


    /**
     * Region menu, shown as a non-dialog fragment either in the left drawer (tablet) or in the
     * overlay container (phone).
     */
    protected RegionDialogFragment mainMenuFragment;
    /**
     * On tablets the settings drawer is closed first so only one drawer is open. The region menu
     * then replaces the drawer menu and the left drawer opens, and onDrawerClosed later puts the
     * drawer menu back.
     */
    public void showMainMenu(){
        if (PNPApp.getInstance2().isTablet2()) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if(mainMenuFragment == null){
                mainMenuFragment = new RegionDialogFragment();
                mainMenuFragment.setShowsDialog(false);
            }
            ft.replace(R.id.smMainMenuFragmentContainer, mainMenuFragment, null);
            ft.commit();
            this.drawerLayout.openDrawer(Gravity.LEFT);
        }else{
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if(mainMenuFragment == null){
                mainMenuFragment = new RegionDialogFragment();
                mainMenuFragment.setShowsDialog(false);
            }
            ft.replace(R.id.overlayContainer, mainMenuFragment, null);
            ft.commit();
        }
    }

    /**
     * Buy screen, reused across calls. setDocument runs before the transaction, so the cached
     * instance shows the newest supplement list and issue.
     */
    protected BuyFragment detailFragment;

    public void showDetailFragment(SupplementList suppList, PdfDocument issue){
        if (detailFragment == null) {
            detailFragment = new BuyFragment();
            detailFragment.setShowsDialog(false);
        }
        detailFragment.setDocument(suppList, issue);
        FragmentTransaction detailFT;
        // Tablets put the buy screen in settingsContainer; phones put it in the overlay container.
        if (PNPApp.getInstance2().isTablet2()) {
            detailFT = this.getSupportFragmentManager().beginTransaction();
            detailFT.replace(R.id.settingsContainer, detailFragment, null);
        }else{
            detailFT = this.getSupportFragmentManager().beginTransaction();
            detailFT.replace(R.id.overlayContainer, detailFragment, null);
        }
        detailFT.commit();
    }

    /**
     * Cached web dialog. If it already has a web view, the new url is also posted to that view
     * through UrlLoadTask; otherwise only the url field is set before show.
     */
    private WebViewDialog bigPopupFragment;

    public void showBigPopup(String urlLocation){
        if(bigPopupFragment == null){
            bigPopupFragment =new WebViewDialog();
        }
        WebViewDialog dialog = bigPopupFragment;
        dialog.url = urlLocation;
        if (dialog.webView != null) {
            dialog.webView.post(new UrlLoadTask(dialog, urlLocation));
        }
        // goToExternalAboView also checks the tag bigPopup, so it does not stack a second popup
        // over this one.
        dialog.show(this.getSupportFragmentManager(), "bigPopup");
    }


    /**
     * Opens the reader for the issue with page -1, ads on and no category id, and adds the article
     * id as an extra. It returns whatever the builder's start reports.
     */
    public boolean openArticle(PdfDocument issue, String uniqueArticleId) {
        PdfConfig.ReaderIntentBuilder intent;
        intent = this.createPdfReader(issue,-1, true, false);
        intent.getIntent().putExtra("extra_pdf_article_id_tag", uniqueArticleId);
        return intent.start();
    }

    /**
     * openAdLink reads the AdvertThumbnail from the clicked view's tag. A view whose tag was never
     * set gives null, and nothing opens.
     */
    private View.OnClickListener advertClickListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
            openAdLink((AdvertThumbnail) v.getTag());

        }
    };

    /**
     * Hands the advert's url to any app that handles ACTION_VIEW. A null thumbnail returns early,
     * and any exception from parsing or starting the activity, such as no matching handler, is
     * swallowed.
     */
    public void openAdLink(AdvertThumbnail advertThumbnail) {
        if (advertThumbnail == null) {
            return;
        }
        try {
            String url = advertThumbnail.getUrl();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {

        }
    }

    /**
     * The main content is replaced only when the current screen isn't already a LibraryFragment,
     * so repeated taps keep the same fragment and its state. The mark tab is selected either way.
     */
    public void showMarkScreen() {
        if (!(this.getCurrentScreen() instanceof LibraryFragment)) {
            FragmentTransaction mediaFT = this.getSupportFragmentManager().beginTransaction();
            if (markFragment == null) {
                markFragment = new LibraryFragment();
            }
            mediaFT.replace(R.id.mainContainer, markFragment, null);
            mediaFT.commit();
        }

        this.selectTab(this.markTab);
    }

    /**
     * Same pattern as showMarkScreen, except that the home tab is selected only on phones.
     */
    public void showHomeScreen() {
        if (!(this.getCurrentScreen() instanceof HomeFragment)) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
            ft.replace(R.id.mainContainer, homeFragment, null);
            ft.commit();
        }
        // Set marker here
        if (PNPApp.getInstance2().isPhone()) {
            this.selectTab(this.homeTab);
        }
    }
    public void showLibraryScreen() {
        if (!(this.getCurrentScreen() instanceof LibraryFragment2)) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (libraryFragment == null) {
                libraryFragment = new LibraryFragment2();
            }
            ft.replace(R.id.mainContainer, libraryFragment, null);
            ft.commit();
        }
        this.selectTab(this.libraryTab);
    }

    /**
     * Returns the fragment in mainContainer when it is a BaseDocFragment. It returns null when
     * something else is there or the container is empty; callers test the result with instanceof,
     * which is false for null.
     */
    public BaseDocFragment getCurrentScreen() {
        Fragment contentFragment = this.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (contentFragment instanceof BaseDocFragment) {
            return (BaseDocFragment) contentFragment;
        }
        return null;
    }

    /**
     * Takes the typed text, which is null when called from a header button, then hides the
     * keyboard and clears the field before the search library shows its fragment in mainContainer.
     * On tablets an open left drawer is closed afterwards.
     */
    public void performSearch(EditText searchEdit) {
        String searchText;
        if (searchEdit != null) {
            searchText = searchEdit.getText().toString();
            this.hideKeyboard(searchEdit);
            searchEdit.setText("");
        }else{
            searchText = null;
        }
        TMGSManager2.get().getAppCallback().showSearchFragment(this, R.id.mainContainer, false, searchText);

        if (PNPApp.getInstance2().isTablet2()) {
            if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
    }

    /**
     * With no region chosen yet, the region start overlay is put on the back stack. Otherwise the
     * push start overlay is shown if PushStartFragment asks for it; if not, and notifications are
     * disabled, the push library is asked to request permission.
     */
    @Override public void onAppStateReady(AppState appState) {
        ChannelManager.init(appState);

        String regionCode = PNPApp.getInstance2().getSelectedRegionCode();
        if (regionCode == null) {
            if (!(this.getCurrentScreen() instanceof RegionStartFragment)) {
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                if (messageFragment == null) {
                    messageFragment = new RegionStartFragment();
                }
                ft.replace(R.id.overlayContainer, messageFragment, null);
                // Put on the back stack so confirmRegionStart can remove it with popBackStack.
                ft.addToBackStack(null);
                ft.commit();
            }
        }else {
            if (PushStartFragment.Companion.shouldShowPushStart()) {
                this.showOverlayScreen();
            }else{
                PushManager manager = PushManager.getInstance();
                App activity = App.getInstance();
                NotificationManagerCompat managerCompat = NotificationManagerCompat.from(activity);
                boolean notificationsEnabled = managerCompat.areNotificationsEnabled();
                if ( ! notificationsEnabled) {
                    manager.requestNotificationPermission(App.getInstance().getActivity());
                }
            }
        }

        // Hides the splash, respecting its minimum duration. Documents are reloaded only when the
        // activity is currently resumed.
        this.hideSplash();
        if( this.isResumedAux()){
            PNPApp.getInstance2().reloadMainDocs();
        }
        PushService.fetchToken();

        App.getInstance().getAppState().getSecondaryConfig();
        // Tablets use a single advert from position 8, kept in currentAdvert for getTopAdvert and
        // shown in the static slot. Phones fill two slots from positions 4 and 5 in portrait, or
        // three slots from positions 1, 2 and 3 in landscape.
        if (PNPApp.getInstance2().isTablet2()) {
            AdvertThumbnail advert = null;
            IssuePosition adPosition = App.getInstance().getAppState().getSecondaryConfig().findByPositionId(8);
            if (adPosition != null) {
                advert = new AdvertThumbnail(adPosition.getUrl(), adPosition.getImage(), adPosition.getModified());
            }
            // Stored even when null, in which case getTopAdvert returns null.
            currentAdvert = advert;
            showStaticAdvert(advert, false);
        }else{
            AdvertThumbnail[] advertMetas;
            // The slot count follows PNPApp's portrait flag, while the third image's visibility
            // below follows the resource configuration. The loop touches only as many views as
            // there are slots.
            boolean isPortrait = PNPApp.getInstance2().isPortrait();
            if (isPortrait) {
                advertMetas = new AdvertThumbnail[2];

                IssuePosition ad4 = App.getInstance().getAppState().getSecondaryConfig().findByPositionId(4);
                if (ad4 != null) {
                    advertMetas[0] = new AdvertThumbnail(ad4.getUrl(), ad4.getImage(), ad4.getModified());
                }
                IssuePosition ad5 = App.getInstance().getAppState().getSecondaryConfig().findByPositionId(5);
                if (ad5 != null) {
                    advertMetas[1] = new AdvertThumbnail(ad5.getUrl(), ad5.getImage(), ad5.getModified());
                }
            }else{
                advertMetas = new AdvertThumbnail[3];

                IssuePosition ad1 = App.getInstance().getAppState().getSecondaryConfig().findByPositionId(1);
                if (ad1 != null) {
                    advertMetas[0] = new AdvertThumbnail(ad1.getUrl(), ad1.getImage(), ad1.getModified());
                }

                IssuePosition ad2 = App.getInstance().getAppState().getSecondaryConfig().findByPositionId(2);
                if (ad2 != null) {
                    advertMetas[1] = new AdvertThumbnail(ad2.getUrl(), ad2.getImage(), ad2.getModified());
                }

                IssuePosition ad3 = App.getInstance().getAppState().getSecondaryConfig().findByPositionId(3);
                if (ad3 != null) {
                    advertMetas[2] = new AdvertThumbnail(ad3.getUrl(), ad3.getImage(), ad3.getModified());
                }
            }

            // If any step in this block throws, such as a view missing from the layout, the
            // remaining binding is skipped but the feedback setup further down still runs.
            try{
                View anzeigeText = findViewById(R.id.anzeigeText);
                View advertImageContainer = findViewById(R.id.advertImageContainer);
                ImageView advertImageView = (ImageView) findViewById(R.id.advertImageStatic);
                ImageView advertImageView1 = (ImageView) findViewById(R.id.advertImageStatic1);
                ImageView advertImageView2 = (ImageView) findViewById(R.id.advertImageStatic2);
                ImageView[] advertImageViews = new ImageView[3];
                advertImageViews[0] = advertImageView;
                advertImageViews[1] = advertImageView1;
                advertImageViews[2] = advertImageView2;

                int currOrientation = this.getResources().getConfiguration().orientation;
                // The third image is hidden in portrait. In that case the array has 2 slots, so
                // the loop never reaches index 2 and the view stays GONE.
                if (currOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    advertImageView2.setVisibility(View.GONE);
                } else {
                    advertImageView2.setVisibility(View.VISIBLE);
                }

                // visible becomes true as soon as one slot has a non-empty url, and slots with a
                // null entry or an empty url are hidden. For example, landscape with only position
                // 2 configured shows the middle image, hides the other two, and shows both the
                // label and the container.
                boolean visible = false;
                for (int i= 0; i < advertMetas.length; i++) {
                    AdvertThumbnail advertMeta = advertMetas[i];
                    ImageView view = advertImageViews[i];
                    if (advertMeta != null && advertMeta.getUrl() != null && advertMeta.getUrl().length() != 0) {
                        visible = true;
                        view.setVisibility(View.VISIBLE);
                        advertMeta.bindView(view);
                        view.setTag(advertMeta);
                        view.setOnClickListener(advertClickListener);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
                // The label turns INVISIBLE and keeps its space, while the container turns GONE.
                if (anzeigeText != null) {
                    anzeigeText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
                if (advertImageContainer != null) {
                    advertImageContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }catch (Exception ex){

            }
        }



       // An exception from any step here skips the remaining steps. The app id is included only
       // when useCache is set; otherwise the app info is an empty string.
       try {
            FeedbackInfo.INSTANCE.setDeviceInfo(com.obnomex.p4p.AppConfig.current.getDeviceDescription());
            FeedbackInfo.INSTANCE.setOsInfo(Build.VERSION.RELEASE);
            FeedbackInfo.INSTANCE.setAppInfo(com.obnomex.p4p.AppConfig.useCache
                    ? this.getString(R.string.feedbackMailAppIdTemplate, AppSession.getInstance().getAppId())
                    : ""
            );
            FeedbackInfo.INSTANCE.setUserInfo(AppSession.getInstance().getDeviceDescription());
            getApplicationContext();
            FeedbackInfo.INSTANCE.setAppVersionInfo(com.obnomex.p4p.AppConfig.current.getAppVersion());
            String appName = this.getResources().getString(R.string.app_name);
            // The three rating thresholds are passed on as raw strings from the config parameters.
            // For a standard Map, a missing key gives null.
            Map<String, String> paramMap = appState.getConfig().getParameters();
            FeedbackInfo.INSTANCE.setShowThresholdTime(paramMap.get("ratingP1"));
            FeedbackInfo.INSTANCE.setRemindThresholdTime(paramMap.get("ratingP2"));
            FeedbackInfo.INSTANCE.setSkipThresholdTime(paramMap.get("ratingP3"));

            AppConfig config = appState.getConfig();
            // The feedback address is looked up by the session's country code, falling back to the
            // de entry. A missing or empty result sets an empty address; for example, code at with
            // no at entry but a de entry uses the de address.
            String regionName = config.getFeedbackEmails().get( AppSession.getInstance().getCountryCode() );
            if (regionName == null) {
                regionName = config.getFeedbackEmails().get("de");
            }
            if (regionName != null && regionName.length() != 0) {
                FeedbackInfo.INSTANCE.setFeedbackMailAddress(regionName);
            }else{

                FeedbackInfo.INSTANCE.setFeedbackMailAddress("");
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Adds the app name plus the same device, OS, app version, app id and device id details used
     * for FeedbackInfo as intent extras for the reader. If a step throws, the builder is still
     * returned with the extras set so far.
     */
    @Override public PdfConfig.ReaderIntentBuilder createPdfReader(PdfDocument issue, int pageBased, boolean showAds, boolean setCategoryId) {
        PdfConfig.ReaderIntentBuilder intentBuilder = super.createPdfReader(issue, pageBased, showAds, setCategoryId);
        try {
            intentBuilder.getIntent().putExtra("extra_feedback_app_name", getResources().getString(R.string.app_name));
            intentBuilder.getIntent().putExtra("extra_feedback_hardware_name", com.obnomex.p4p.AppConfig.current.getDeviceDescription());
            intentBuilder.getIntent().putExtra("extra_feedback_os_version", Build.VERSION.RELEASE);
            getApplicationContext();
            intentBuilder.getIntent().putExtra("extra_feedback_app_version", com.obnomex.p4p.AppConfig.current.getAppVersion());
            intentBuilder.getIntent().putExtra("extra_feedback_app_id", com.obnomex.p4p.AppConfig.useCache
                    ? this.getString(R.string.feedbackMailAppIdTemplate, AppSession.getInstance().getAppId() )
                    : ""
            );
            intentBuilder.getIntent().putExtra("extra_feedback_device_id", AppSession.getInstance().getDeviceDescription());
        } catch (Exception ex) {
        }
        return intentBuilder;
    }

    /**
     * On tablets, an open right drawer is closed; otherwise the left drawer is closed if open and
     * the right one opened. On phones, settings is added to or removed from settingsContainer
     * depending on the button's activated state, and removing also clears that state.
     */
    public void toggleSettings() {
        if (PNPApp.getInstance2().isTablet2()) {
            if (this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                this.drawerLayout.closeDrawer(Gravity.RIGHT);
            }else {
                if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    this.drawerLayout.closeDrawer(Gravity.LEFT);
                }
                this.drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }else{
            FragmentTransaction ft;
            if(!this.settingsButton.isActivated()) {
                ft = this.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.settingsContainer, getSettingsFragment(), null);
            } else {
                this.settingsButton.setActivated(false);
                ft = this.getSupportFragmentManager().beginTransaction();
                ft.remove(getSettingsFragment());
            }
            ft.commit();
        }
    }

    /**
     * Tablets show the non-dialog info fragment in settingsContainer. Phones show it as a dialog
     * tagged bigPopup, unless it is already added or another fragment with that tag, such as the
     * web popup, is present.
     */
    public void goToExternalAboView(View v) {
        if (PNPApp.getInstance2().isTablet2()) {
            FragmentTransaction detailFT = this.getSupportFragmentManager().beginTransaction();
            detailFT.replace(R.id.settingsContainer,  getInfoFragment(), null);
            detailFT.commit();
        }else {
            if (getInfoFragment().isAdded()) {
                return;
            }

            if (this.getSupportFragmentManager().findFragmentByTag("bigPopup") != null) {
                return;
            }
            getInfoFragment().show(this.getSupportFragmentManager(), "bigPopup");

        }
    }

    protected ExternalLoginFragment infoFragment;

    /**
     * Created once. On tablets it is set to non-dialog so it can be embedded, and that choice is
     * fixed when the fragment is created.
     */
    public ExternalLoginFragment getInfoFragment() {
        if (infoFragment == null) {
            infoFragment = new ExternalLoginFragment();
            if (PNPApp.getInstance2().isTablet2()) {
                infoFragment.setShowsDialog(false);
            }
        }
        return infoFragment;
    }
    /**
     * Single settings instance shared by the right drawer (tablet) and settingsContainer (phone).
     * It is made non-dialog so it can be embedded in either.
     */
    public SettingsFragment getSettingsFragment() {
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            settingsFragment.setShowsDialog(false);
        }
        return settingsFragment;
    }

    /**
     * Any drawer other than the menu container is treated as the settings drawer. The keyboard is
     * hidden in both cases.
     */
    @Override public void onDrawerClosed(View view) {
        if (view.getId() == R.id.smMainMenuFragmentContainer) {
            this.menuButton.setActivated(false);
            // Put the drawer menu back if another fragment replaced it
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.smMainMenuFragmentContainer);
            if (!(fragment instanceof DrawerMenuFragment)) {
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.smMainMenuFragmentContainer, drawerMenuFragment, null);
                ft.commit();
            }
        } else {
            this.settingsButton.setActivated(false);
            // Detach and re-attach the settings fragment to rebuild its view
            FragmentTransaction ft;
            ft = this.getSupportFragmentManager().beginTransaction();
            ft.detach(getSettingsFragment());
            ft.commit();


            // The reattach is a separate commit after the detach, so the two transactions run in
            // that order.
            ft = this.getSupportFragmentManager().beginTransaction();
            ft.attach(getSettingsFragment());
            ft.commit();
        }
        this.hideKeyboard(this.drawerLayout);
    }

    /**
     * Marks the matching header button as active. When settings opens on tablets, the hello and
     * in-app message updates are called with GONE for the settings message buttons, and any
     * failure there is ignored.
     */
    @Override public void onDrawerOpened(View view) {
        if (view.getId() == R.id.smMainMenuFragmentContainer) {
            this.menuButton.setActivated(true);
        } else {
            this.settingsButton.setActivated(true);
            if (PNPApp.getInstance2().isTablet2()) {
                try {
                    updateHelloMessageViews(null, new int[]{R.id.settMainHelloMsgBtn}, View.GONE);
                    updateInappMessageViews(null, new int[]{R.id.settMainInappMsgBtn}, View.GONE);
                } catch (Throwable th) {
                }
            }
        }
    }

    @Override public void onDrawerStateChanged(int newState) {

    }

    /**
     * The close button's alpha equals the slide offset, which runs from 0 when closed to 1 when
     * open, and the header button is active for any offset above 0. For example, a drawer halfway
     * open gives alpha 0.5 and an activated button.
     */
    @Override public void onDrawerSlide(View view, float slideOffset) {
        if (view.getId() == R.id.smMainMenuFragmentContainer) {
            this.leftCloseButton.setAlpha(slideOffset);
            if (slideOffset > 0) {
                this.menuButton.setActivated(true);
            } else {
                this.menuButton.setActivated(false);
            }
        } else {
            this.rightCloseButton.setAlpha(slideOffset);
            if (slideOffset > 0) {
                this.settingsButton.setActivated(true);
            } else {
                this.settingsButton.setActivated(false);
            }
        }
    }

    /**
     * Each time the activity becomes visible, login is started with false and the rating prompt
     * check runs.
     */
    @Override protected void onStart() {
        super.onStart();
        App.getInstance().startLogin(false);
        RatingPrompt.check(this);



    }

    /**
     * The current screen gets the first chance to consume back. After that, a search fragment in
     * mainContainer is removed directly, allowing state loss, instead of going through the normal
     * back handling.
     */
    @Override public void onBackPressed() {

        BaseDocFragment currentScreen = this.getCurrentScreen();
        if(currentScreen != null) {
            if(currentScreen.handleBackPressed()){
                return;
            }
        }

        Fragment topFragment = this.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (topFragment instanceof TMGSSearchFragment) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.remove(topFragment);
            ft.commitAllowingStateLoss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches by view identity. The logo acts as the home tab, and both search views start a
     * search with no text. Fields left null on the current layout never match the clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view == homeTab || view == logoView) {
            showHomeScreen();
        }else if (view == libraryTab) {
            showLibraryScreen();
        }else if (view == markTab) {
            showMarkScreen();
        }else if (view == searchTab || view == searchView) {
            performSearch( null);
        }else if (view == settingsButton) {
            toggleSettings();
        }else if (view == menuButton) {
            toggleMainMenu();
        }
    }

    /**
     * Uses drawerLayout, so it works only on tablets. An open right drawer is closed before the
     * left one opens, so only one drawer shows at a time.
     */
    public void toggleMainMenu(){
        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            this.drawerLayout.closeDrawer(Gravity.LEFT);
        }else{
            if (this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                this.drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            this.drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * When the tab duplicates its parent's state, the parent is activated and the tab follows it.
     * The text turns bold either way.
     */
    public void activateTab(TextView tabView) {
        if (tabView == null) {
            return;
        }
        if (tabView.isDuplicateParentStateEnabled() && tabView.getParent() instanceof View) {
            View view = (View) tabView.getParent();
            view.setActivated(true);
        }else {
            tabView.setActivated(true);
        }
        tabView.setTypeface(null, Typeface.BOLD);
    }


    public void deactivateTab(TextView tabView){
        if (tabView == null) {
            return;
        }
        if (tabView.isDuplicateParentStateEnabled() && tabView.getParent() instanceof View) {
            View view = (View) tabView.getParent();
            view.setActivated(false);
        }else {
            tabView.setActivated(false);
        }
        tabView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Deactivates every other tab, then activates the given one; passing null leaves all tabs
     * inactive. For example, selecting libraryTab deactivates home, mark and search, then makes
     * library active and bold.
     */
    public void selectTab(TextView tabView){
        if(homeTab != tabView){
            deactivateTab(homeTab);
        }
        if(libraryTab != tabView){
            deactivateTab(libraryTab);
        }
        if(markTab != tabView){
            deactivateTab(markTab);
        }
        if(searchTab != tabView){
            deactivateTab(searchTab);
        }

        activateTab(tabView);
    }

    /**
     * FeedbackInfo is told about the pause before the super call and about the resume after it.
     */
    @Override
    protected void onPause() {
        FeedbackInfo.INSTANCE.onApplicationPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FeedbackInfo.INSTANCE.onApplicationResume(this);
    }

    /**
     * Region start overlay, put on the back stack by onAppStateReady.
     */
    protected RegionStartFragment messageFragment;
    protected PushStartFragment overlayFragment;


    /** The region start screen's confirm: it leaves the overlay and goes on with the push start. */
    public void confirmRegionStart(){
        // popBackStack is enqueued rather than run at once, so the push overlay transaction below
        // runs after the pop.
        this.getSupportFragmentManager().popBackStack();
        if (PushStartFragment.Companion.shouldShowPushStart()) {
            this.showOverlayScreen();
        }
    }

    /** A region was chosen in the left drawer (tablet): the drawer closes and gets its menu back. */
    public void onRegionSelected(){
        // The null check makes this a no-op on phones. Closing the drawer fires onDrawerClosed,
        // which puts the drawer menu back.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Puts the push start fragment into the overlay container and on the back stack, unless the
     * current main screen already is one.
     */
    public void showOverlayScreen(){
        if (!(this.getCurrentScreen() instanceof PushStartFragment)) {


            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (overlayFragment == null) {
                overlayFragment = new PushStartFragment();

            }
            ft.replace(R.id.overlayContainer, overlayFragment, null);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Each of these three fragments is created on its first show by showLibraryScreen,
     * showMarkScreen or showHomeScreen, then reused.
     */
    protected LibraryFragment2 libraryFragment;
    protected LibraryFragment markFragment;
    protected BookmarksFragment favoriteFragment;
    protected HomeFragment homeFragment;


    private AtomicBoolean isScrolling = new AtomicBoolean(false);


    /**
     * On phones only, saves the current screen's simple class name so onCreate can reselect its
     * tab. Nothing is written when no BaseDocFragment is showing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (PNPApp.getInstance2().isPhone()) {
            BaseDocFragment currentScreen = this.getCurrentScreen();
            if (currentScreen != null) {
                outState.putString("stateMainCurrentScreen", currentScreen.getClass().getSimpleName());
            }
        }

    }

    /**
     * Returns the tablet advert only when its url is non-empty; otherwise it returns null.
     */
    public AdvertThumbnail getTopAdvert(){
        if(currentAdvert != null){
            if(currentAdvert.getUrl() == null ||
                    currentAdvert.getUrl().length() == 0){
                return null;
            }
        }
        return currentAdvert;
    }

    /**
     * Set by onAppStateReady, on tablets only.
     */
    private AdvertThumbnail currentAdvert;

    // Keeps the splash visible until splashDuration has passed since it was shown
    protected void hideSplash() {
        if (splashLayout == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Remaining time is splashDuration minus the time elapsed since the splash was shown. For
        // example, shown at 1000 with now at 2500 gives 2000 - 2500 + 1000 = 500 ms of delay; at
        // 3500 it gives -500, and the splash hides at once.
        long duration = splashDuration - currentTime + splashStartTime;
        if (duration > 0) {
            // Posted to the splash view, so it runs on the main thread after the delay.
            splashLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    splashLayout.setVisibility(View.GONE);
                }
            }, duration);
        } else {
            splashLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when offline, after showing the no-connection dialog, and false when a network
     * is available.
     */
    public boolean checkInternet(){
        if(!AppSession.isNetworkAvailable()){
            this.showMsgOkDialog(0, R.string.noInternetConnection, R.string.OK, null);
            return true;
        }
        return false;
    }

    /**
     * With a usable url, the advert is bound to the advertImageDynamic child and given the shared
     * click listener; otherwise the whole container is hidden. The container is never made visible
     * again here.
     */
    public void bindDynamicAdvert(AdvertThumbnail metaData, View dynamicAdView){
        if(dynamicAdView == null){
            return;
        }

        if(metaData != null && metaData.getUrl() != null &&
                metaData.getUrl().length() != 0){


            ImageView dynamicAdImage = (ImageView) dynamicAdView.findViewById(R.id.advertImageDynamic);
            if(dynamicAdImage != null){
                metaData.bindView(dynamicAdImage);
                dynamicAdImage.setOnClickListener(advertClickListener);
            }

        }else{
            dynamicAdView.setVisibility(View.GONE);
        }

    }
    /**
     * Shows the advert in either the static slot or the dynamic slot and hides the other one; with
     * no usable url all four views are hidden. It does nothing if the dynamic image or any static
     * view is missing from the layout. onAppStateReady calls it with showDynamic false.
     */
    public void showStaticAdvert(final AdvertThumbnail metaData, boolean showDynamic) {
        ImageView advertImageView = (ImageView) findViewById(R.id.smStaticAdvertImage);
        View staticArea = (View) findViewById(R.id.smStaticAnzeigeText);
        View dynamicArea = (View) findViewById(R.id.anzeigeText);


        ImageView dynamicAdView = (ImageView) findViewById(R.id.advertImageDynamic);


        if(dynamicAdView == null){
            return;
        }

        if (advertImageView == null || staticArea == null || dynamicArea == null) {
            return;
        }

        if (metaData != null && metaData.getUrl() != null && metaData.getUrl().length() != 0) {

            if(showDynamic){
                staticArea.setVisibility(View.GONE);
                advertImageView.setVisibility(View.GONE);
                dynamicArea.setVisibility(View.VISIBLE);
                dynamicAdView.setVisibility(View.VISIBLE);
                metaData.bindView(dynamicAdView);
                dynamicAdView.setOnClickListener(advertClickListener);
            }else {
                staticArea.setVisibility(View.VISIBLE);
                advertImageView.setVisibility(View.VISIBLE);
                metaData.bindView(advertImageView);
                advertImageView.setOnClickListener(advertClickListener);
                dynamicArea.setVisibility(View.GONE);
                dynamicAdView.setVisibility(View.GONE);
            }

        } else {
            staticArea.setVisibility(View.GONE);
            advertImageView.setVisibility(View.GONE);
            dynamicArea.setVisibility(View.GONE);
            dynamicAdView.setVisibility(View.GONE);
        }



    }

}
