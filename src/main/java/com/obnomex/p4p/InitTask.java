/*
 * Loads the app configuration in the background and returns an AppState whose status code reports
 * the outcome. doInBackground resolves the account, may reuse the current state, publishes a state
 * restored from ConfigCache, and waits for network. It then downloads the main config, catalog,
 * payment and tracking configs, icons and legal pages, each only when its server date is newer or
 * the config URL changed. loadState is the offline path, applyState pushes a finished state into
 * the app, and onPostExecute publishes it. Codes set here: 1 loaded, 2 offline cache, 3 app
 * changed, 100 outdated, -1 no cache, -1000 failure.
 */
package com.obnomex.p4p;

import android.util.SparseArray;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.pay.PaymentLibrary;
import com.obnomex.p4p.catalog.CachedAbo;
import com.obnomex.p4p.catalog.ConfigCache;
import com.obnomex.p4p.catalog.IssuePositionList;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.PublicationList;
import com.obnomex.p4p.catalog.VersionChecker;
import com.obnomex.p4p.html.MediaRepository;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.push.PushManager;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpRequests;

public class InitTask extends P4PAsyncTask2 {
	protected String countryCode;
	/**
	 * Set when the stored config URL differs from the current one; it forces the catalog, payment
	 * and tracking configs to refresh.
	 */
	protected boolean languageChanged;
	protected boolean forceUpdate;

	/**
	 * True once a usable state was already published, so doInBackground skips the startup restore
	 * and the init timeout.
	 */
	protected boolean stateLoaded = false;

	/**
	 * Pushes a complete state into the app: SSO session, payment library, and stores for the
	 * current countryCode. For a state not restored from cache it also starts the template and
	 * upload threads, and with network it flushes pending purchases and refreshes the app config
	 * or the issue list. It may change the state's status code, so callers return the state only
	 * after this runs.
	 */
	private void applyState(AppState state) {
		App.getInstance().updateSsoSession(state);

		long T = System.currentTimeMillis();

		PaymentLibrary.configure(state.getConfig().getGoogleSubsConfig());


		T = System.currentTimeMillis();
		App.getInstance().initStores(countryCode);
		T = System.currentTimeMillis();

		if (!state.isRestored()) {
			new AvHtmlTemplateThread(state.getRemoteConfig().getGroups()).start();
			new PendingUploadThread().start();
		}
		
		if (!state.isRestored() && AppSession.isNetworkAvailable()) {
			App.getInstance().flushPendingPurchases(false);
			T = System.currentTimeMillis();

			if (AppConfig.useCache) {
				state.initState = App.getInstance().fetchAppConfig(false);

				// A missing or failed fetch downgrades the state to status 2; only a state still
				// at status 1 can become 3.
				if (state.initState == null || !state.initState.success)
					state.setStatusCode(2);

				if (state.initState != null && state.getStatusCode() == 1) {
					if (state.initState.appChanged) {
						state.setStatusCode(3);
						// Returning here skips the background issue update below.
						return;
					}
				}
			} else {
				// Without the cache, SSO and init are redone only when the issue store is empty; a
				// language change or forced update is passed through.
				if (App.getInstance().getIssueStore().getIssues().isEmpty()) {
					App.getInstance().refreshSsoAndInit(state, App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(), false, languageChanged || forceUpdate);
				}
			}

			// Runs detached, so the task's result does not wait for the issue update or the
			// subscription checks.
			new Thread() {
				public void run() {
					long T = System.currentTimeMillis();
					App.getInstance().getIssueStore().update(App.getInstance().getAppState());
					T = System.currentTimeMillis();

					// copy the shared registry before verifying outside the lock
					SparseArray<CachedAbo> registry = CachedAbo.CACHE;
					ArrayList<CachedAbo> vo = new ArrayList<>();
					synchronized (registry) {
						for (int i = 0; i < registry.size(); i++) {
							vo.add(registry.get(registry.keyAt(i)));
						}
					}
					for (CachedAbo entry : vo) {
						if (entry.isValid()) {
							entry.verify();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Builds a state from local data only: onStartup gives status 1 flagged restored, otherwise
	 * status 2. It tries ConfigCache first, then legacy session values 100 to 104, migrating those
	 * into the cache; with neither source it returns status -1. Both successful paths run
	 * applyState before returning.
	 */
	private AppState loadState(boolean onStartup) {
		long T = System.currentTimeMillis();
		String guessedCountryCode = AppSession.getInstance().getCountryCode();
		AppState state = null;
		if (onStartup)
			state = new AppState(1, true);
		else
			state = new AppState(2);

		// If the cache has no entry for the country, the whole cache is loaded and the switch is
		// retried once.
		if (!ConfigCache.getInstance().switchName(guessedCountryCode))
			ConfigCache.getInstance().load();

		if (ConfigCache.getInstance().switchName(guessedCountryCode)) {
			try {
				T = System.currentTimeMillis();
				com.obnomex.p4p.catalog.AppConfig companyInfo = ConfigCache.getInstance().readAppConfig();
				if (companyInfo == null) {
					// A missing part throws, so the catch falls through to the legacy session
					// values.
					throw new IllegalStateException();
				}
				T = System.currentTimeMillis();

				ProductCatalog catalog = ConfigCache.getInstance().readVersion();

				if (catalog == null) {
					throw new IllegalStateException();
				}

				state.setConfig(companyInfo);
				state.setRemoteConfig(catalog);

				App.getInstance().adjustStateForStore(state);

				App.getInstance().adjustState(state);

				if (AppConfig.trackingEnabled) {

					IssuePositionList secCompanyInfo = ConfigCache.getInstance().readFeed();

					if (secCompanyInfo == null) {
						throw new IllegalStateException();
					}

					state.setSecondaryConfig(secCompanyInfo);
				}

				state.setSubConfig(ConfigCache.getInstance().readPayload());

				applyState(state);

				// Legacy values left in the session are dropped once the cache alone produced a
				// state.
				if (AppSession.getInstance().hasValue(100))
					resetPreferences();

				return state;
			} catch (Throwable ex) {
				// fall through
			}
		}
		
		// Legacy path: needs both the config (100) and the catalog (101) JSON.
		if (AppSession.getInstance().hasValue(100) && AppSession.getInstance().hasValue(101)) {
			String companyInfoJson = AppSession.getInstance().getValue(100);
			String productsJson = AppSession.getInstance().getValue(101);

			String subConfigJson =  AppSession.getInstance().getValue(103);
			String secCompanyInfoJson = AppSession.getInstance().getValue(102);
			String subConfigVersion = AppSession.getInstance().getValue(104);

			try {
				T = System.currentTimeMillis();
				com.obnomex.p4p.catalog.AppConfig companyInfo = com.obnomex.p4p.catalog.AppConfig.fromJson(companyInfoJson);
				ConfigCache.getInstance().writeAppConfig(companyInfo);

				T = System.currentTimeMillis();

				ProductCatalog catalog = ProductCatalog.fromJson(productsJson, AppSession.getInstance().getCountryCode());
				ConfigCache.getInstance().writeVersion(catalog);
				state.setConfig(companyInfo);
				state.setRemoteConfig(catalog);

				App.getInstance().adjustStateForStore(state);

				App.getInstance().adjustState(state);

				if (AppConfig.trackingEnabled) {
					IssuePositionList secCompanyInfo = IssuePositionList.parse(secCompanyInfoJson);
					ConfigCache.getInstance().writeFeed(secCompanyInfo);
					state.setSecondaryConfig(secCompanyInfo);
				}

				// Session values are cleared only after the cache was saved, so a failed save
				// keeps the legacy copy for the next run.
				synchronized (this) {
					if (ConfigCache.getInstance().save()) {
						resetPreferences();
					}
				}

				applyState(state);

				return state;
			} catch (Throwable e) {
				// Unparsable legacy data is removed, so the next start does not enter this path
				// again, and status -1 is returned.
				resetPreferences();
			}
		}

		return new AppState(-1);

	}

	protected Object doInBackground(Object[] params) {
		Boolean[] praeParams = (Boolean[]) params;
		// Param 0, given together with an already set country code, only sets forceUpdate and
		// skips the account lookup and state reuse.
		if (praeParams.length > 0 && praeParams[0] != null && countryCode != null) {
			forceUpdate = praeParams[0].booleanValue();
		} else {
			countryCode = PaymentLibrary.getInstance().getAccountUid();

			// The account uid is polled every 75 ms up to 200 times, so the wait is at most about
			// 15 s.
			int tries = 200;

			while (countryCode == null && tries > 0) {
				try {
					Thread.sleep(75);
				} catch (Exception ignored) {
				}
				countryCode = PaymentLibrary.getInstance().getAccountUid();

				tries--;
			}

			App application = App.getInstance();

			// No account after polling wipes the session and yields status -1000.
			if (countryCode == null) {
				final AppState result = failAndReset();
				return result;
			}

			// An account switch forces a full update and marks the previous state invalid, so it
			// cannot be reused below or later.
			if (AppSession.switchAccount(application.getApplicationContext(), countryCode)) {
				forceUpdate = true;
				if (App.getInstance().getAppState() != null)
					App.getInstance().getAppState().invalidate();
			} else {
				AppState cachedState = App.getInstance().getAppState();
				// A loaded state is reused while valid and younger than the configured timeout; an
				// offline state is reused while there is still no network.
				if (cachedState != null && (cachedState.getStatusCode() == 1) && cachedState.isValid()
						&& cachedState.getAgeMillis() < AppConfig.current.timeoutMillis) {
					return cachedState;
				}

				if (cachedState != null && (cachedState.getStatusCode() == 2)
						&& !AppSession.isNetworkAvailable()) {
					return cachedState;
				}
			}
		}

		languageChanged = false;
		// Session value 3 remembers the config URL of the last run; a different URL counts as a
		// language change and is stored at once.
		if (!AppConfig.current.companiesUrl.equalsIgnoreCase(AppSession.getInstance().getValue(3))) {
			languageChanged = true;
			AppSession.getInstance().putValue(3, AppConfig.current.companiesUrl);
		}

		long T = System.currentTimeMillis();

		if (!stateLoaded) {
			// A cached state is published and the app initialized before any network work; a
			// failed load returns -1 and is ignored.
			AppState preliminaryState = loadState(true);
			if (preliminaryState.getStatusCode() == 1) {
				App.getInstance().updateSsoSession(preliminaryState);
				App.getInstance().initializeAppState();
				stateLoaded = true;
			}
		}

		// Waits up to 10 s, checking once per second, for network to appear.
		for (int i = 10; i > 0; --i) {
			if (AppSession.isNetworkAvailable())
				break;

			try {
				Thread.sleep(1000);
			} catch (Throwable ex) {

			}
		}

		if (!AppSession.isNetworkAvailable()) {
			// Still offline: fall back to cached data with status 2, or -1 if there is none.
			return loadState(false);
		}
		
		if (!stateLoaded)
			App.getInstance().startInitTimeout();

		com.obnomex.p4p.catalog.AppConfig companyInfo;
		try {
			HttpRequests.HttpResponse<String> response = HttpRequests.get(AppConfig.current.companiesUrl);

			// A failed HTTP reply syncs from the server and returns cached data; an exception
			// while parsing or writing wipes the session instead.
			if (!response.isSuccessful()) {
				AppSession.syncFromServer(AppConfig.current.companiesUrl);
				return loadState(false);
			}

			companyInfo = com.obnomex.p4p.catalog.AppConfig.fromJsonArray(response.getBody(), AppConfig.current.getEffectiveName());

			AppSession.getInstance().removeValue(100);
			ConfigCache.getInstance().writeAppConfig(companyInfo);
		} catch (Exception e) {
			return failAndReset();
		}

		AppState state = new AppState(1);
		state.setConfig(companyInfo);

		final String code = AppConfig.current.appVersion;
		App.getInstance().getApplicationContext();
		String version = AppConfig.current.getAppVersion();

		VersionChecker checker = new VersionChecker(companyInfo);

		// An outdated app, or one whose version string does not start with appVersion, gets a
		// status 100 state carrying only the config.
		if (checker.isOutdated(version) || !version.startsWith(code)) {
			state = new AppState(100);
			state.setConfig(companyInfo);
			return state;
		}

		final String cc = AppSession.getInstance().getCountryCode();

		if (!ConfigCache.getInstance().switchName(cc))
			ConfigCache.getInstance().load();

		SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		java.util.Date icDate = null;
		java.util.Date sDate = null;

		// Unparsable dates fall back to the epoch; e.g. with no stored icon date, any parsable
		// server date counts as newer.
		try {
			icDate = mDateFormat.parse(companyInfo.getIconsModified());
		} catch (Exception e) {
			icDate = new java.util.Date(0);
		}
		try {

			sDate = mDateFormat.parse(AppSession.getInstance().getValue(9));
		} catch (Exception e) {
			sDate = new java.util.Date(0);
		}

		// Icons arrive as a zip in the external cache and are unpacked into the icon directory;
		// the date is stored only after a good unzip.
		if (icDate.after(sDate)) {
			try {
				File icnDest = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip");

				HttpRequests.downloadFile(companyInfo.getIconsUrl(), icnDest);
				File destDir = MediaRepository.getInstance().getIconsDir();
				boolean iconOK = FileUtils.unzip(icnDest, destDir, true);

				if (iconOK) {
					AppSession.getInstance().putValue(9, companyInfo.getIconsModified());
				}
			} catch (Throwable ex) {
				// Removing the stored date makes the next run retry the download.
				AppSession.getInstance().removeValue(9);
			}

		}

		java.util.Date productsVersion = companyInfo.getPdfPlacesUpdateDate();
		java.util.Date cachedDate = ConfigCache.getInstance().getAdvertisementsDate();
		ProductCatalog catalog = ConfigCache.getInstance().readVersion();

		// The catalog is refetched on a config URL change, a newer server date or an empty cache;
		// otherwise the cached one is reused.
		if (languageChanged || productsVersion.after(cachedDate) || catalog == null) {
			com.obnomex.p4p.catalog.AppConfig.CountryPdfPlace place = companyInfo.getCountryPlace(cc);

			// A country without its own entry falls back to the "de" entry; without either, the
			// load fails.
			if (place == null) {
				place = companyInfo.getCountryPlace("de");
			}

			if (place == null)
				return failAndReset();

			try {
				HttpRequests.HttpResponse<String> productsResponse = HttpRequests
						.getNoCache(place.getPubPdfPlacesZipUrl());

				// A failed reply falls back to cached data rather than failing.
				if (!productsResponse.isSuccessful()) {
					AppSession.syncFromServer(place.getPubPdfPlacesZipUrl());
					return loadState(false);
				}

				catalog = ProductCatalog.fromJson(productsResponse.getBody(), cc);

				state.setRemoteConfig(catalog);

				App.getInstance().adjustStateForStore(state);

				App.getInstance().adjustState(state);

				AppSession.getInstance().removeValue(101);
				AppSession.getInstance().removeValue(2);

				ConfigCache.getInstance().writeVersion(catalog);
				ConfigCache.getInstance().setAdvertisementsDate(companyInfo.getPdfPlacesJsonUpdate());

			} catch (Exception e) {
				return failAndReset();
			}
		} else {
			state.setRemoteConfig(catalog);
			App.getInstance().adjustStateForStore(state);
			App.getInstance().adjustState(state);
		}

		// payment config
		java.util.Date hellosModified = companyInfo.getHellosModified();
		java.util.Date payConfigDate = ConfigCache.getInstance().getHelloDate();

		PublicationList payConfig = ConfigCache.getInstance().readPayload();
		// A failed or throwing payment config download is ignored, and the cached copy, possibly
		// null, is kept.
		if (languageChanged || hellosModified.after(payConfigDate)) {
			try {
				HttpRequests.HttpResponse<String> payConfigResponse = HttpRequests
						.get(companyInfo.getHellosUrl());

				if (payConfigResponse.isSuccessful()) {
					PublicationList payConfig2 = PublicationList.parse(payConfigResponse
							.getBody());
					payConfig = payConfig2;
					ConfigCache.getInstance().writePayload(payConfig2);
					ConfigCache.getInstance().setHelloDate(companyInfo.getHellosDate());

				}
			} catch (Throwable asd) {

			}
		}

		// With no payment config at all, the stored payment date is cleared.
		if (payConfig == null)
			ConfigCache.getInstance().setHelloDate(null);

		state.setSubConfig(payConfig);

		if (companyInfo.isInAppMsg()) {
			InappMessageManager.initialize(PushManager.get().getInAppMessagesUrl(),
					PushManager.get().getInAppMessagesConfirmUrl(), AppConfig.minVersion);
			InappMessageManager.getInstance().sync();

		}
		
		if (AppConfig.trackingEnabled) {

			java.util.Date advModified = companyInfo.getAdvertisementsUpdateDate();
			java.util.Date advModifiedCached = ConfigCache.getInstance().getPdfPlacesDate();

			// A failed tracking reply still stores an empty list parsed from null and advances the
			// stored date, so it is not fetched again until the server date changes or the config
			// URL does.
			if (languageChanged || advModified.after(advModifiedCached)) {
				com.obnomex.p4p.catalog.AppConfig.CountryPdfPlace place = companyInfo.getCountryPlace(cc);

				if (place == null) {
					place = companyInfo.getCountryPlace("de");
				}

				if (place == null)
					return failAndReset();

				try {
					HttpRequests.HttpResponse<String> advResponse = HttpRequests.get(place
							.getAdvertisements());

					if (advResponse.isSuccessful()) {
						IssuePositionList secCompanyInfo = IssuePositionList
								.parse(advResponse.getBody());
						state.setSecondaryConfig(secCompanyInfo);

						AppSession.getInstance().removeValue(102);
						AppSession.getInstance().removeValue(6);

						ConfigCache.getInstance().writeFeed(secCompanyInfo);
						ConfigCache.getInstance().setPdfPlacesDate(companyInfo.getAdvertisementsJsonUpdate());

					} else {
						IssuePositionList secCompanyInfo = IssuePositionList.parse(null);
						state.setSecondaryConfig(secCompanyInfo);

						AppSession.getInstance().removeValue(102);
						AppSession.getInstance().removeValue(6);

						ConfigCache.getInstance().writeFeed(secCompanyInfo);
						ConfigCache.getInstance().setPdfPlacesDate(companyInfo.getAdvertisementsJsonUpdate());

					}
				} catch (Exception e) {
					return failAndReset();
				}

			} else {
				// Tracking data is not downloaded here; the cached list is used, or an empty one
				// when the cache has none.
				try {
					IssuePositionList secCompanyInfo = ConfigCache.getInstance().readFeed();

					if (secCompanyInfo == null) {
						secCompanyInfo = IssuePositionList.parse(null);
					}

					state.setSecondaryConfig(secCompanyInfo);
				} catch (Exception e) {
					return failAndReset();
				}
			}
		}

		{
			java.util.Date impDate = null;
			java.util.Date privDate = null;
			String impressumURL = companyInfo.getImpressumUrl();
			try {
				impDate = mDateFormat.parse(companyInfo.getImpressumModified());
			} catch (Exception e) {
				impDate = new Date(0);
			}

			// Legal pages are fetched only when a URL is set and the stored copy is older than the
			// server date; download errors are ignored.
			if (impressumURL != null && impressumURL.length() > 0
					&& App.getInstance().getStorage().isExpired("impressum.html", impDate)) {
				try {
					HttpRequests.HttpResponse<String> im = HttpRequests.getFixingCharset(impressumURL);
					App.getInstance().getStorage().storeText(
							"impressum.html", im.getBody(), impDate);

				} catch (Throwable ex) {

				}
			}

			String privacyURL = companyInfo.getPrivacyUrl();
			try {
				privDate = mDateFormat.parse(companyInfo.getPrivacyModified());
			} catch (Exception e) {
				privDate = new Date(0);
			}
			if (privacyURL != null && privacyURL.length() > 0
					&& App.getInstance().getStorage().isExpired("privacy.html", privDate)) {
				try {
					HttpRequests.HttpResponse<String> pr = HttpRequests.getFixingCharset(privacyURL);
					App.getInstance().getStorage().storeText("privacy.html",
							pr.getBody(), privDate);

				} catch (Throwable ex) {

				}
			}

		}

		// applyState may change the status code, and it runs before the session cleanup and the
		// cache save.
		applyState(state);

		// Uses the same lock as the migration in loadState; legacy session values are dropped and
		// the cache is saved.
		synchronized (this) {
			resetPreferences();

			ConfigCache.getInstance().save();
		}

		return state;
	}

	/**
	 * Publishes the final state to the session; the app is initialized only when the task was not
	 * cancelled.
	 */
	protected void onPostExecute(Object obj) {
		final AppState state = (AppState) obj;
		super.onPostExecute(state);

		App.getInstance().updateSsoSession(state);

		if (!isCancelled())
			App.getInstance().initializeAppState();
	}

	public InitTask(String code, boolean stateLoaded) {
		countryCode = code;
		this.stateLoaded = stateLoaded;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Removes session values 100 to 104 and several related keys, then commits once.
	 */
	private void resetPreferences() {
		AppSession.getInstance().removeValue(100);
		AppSession.getInstance().removeValue(101);
		AppSession.getInstance().removeValue(2);

		AppSession.getInstance().removeValue(103);
		AppSession.getInstance().removeValue(7);
		AppSession.getInstance().removeValue(102);
		AppSession.getInstance().removeValue(6);
		AppSession.getInstance().removeValue(104);

		AppSession.getInstance().removeValue(10);
		AppSession.getInstance().commit();
	}

	/**
	 * Clears the session and commits, ignoring any error, then returns a state with status -1000.
	 */
	protected synchronized AppState failAndReset() {
		try {
			AppSession.getInstance().clear();

			AppSession.getInstance().commit();

		} catch (Throwable ex) {
			
		}

		final AppState result = new AppState(-1000);
		return result;
	}
}
