/*
 * Test application that builds its configuration from TestSettings, registers the PDF reader
 * activities and treats every document as allowed under one demo subscription key. After remote
 * products are applied with no subscriptions, it starts a place lookup for a probe subscription.
 * When the state is adjusted, it picks the document that comes first in release date order as the
 * selected route.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.LoadTask;
import com.obnomex.p4p.PdfPlaceTask;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.catalog.AboFilter;
import com.obnomex.p4p.catalog.AboProduct;
import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.ProductSet;
import com.obnomex.p4p.html.MediaRepository;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderActivity;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements AboFilter {

	private static final String[] demoKeys = { "free-P4PDemoAndroid" };

	@Override
	public void onLoadFinished(boolean initialLogin) {
		getActivity().hideBlockingProgressDialog();
		// restart initialization when in status 3
		if (getAppState().getStatusCode() == 3) {
			getAppState().setStatusCode(1);
			initializeAppState();
		}
	}

	@Override
	public boolean isAllowed(PdfDocument pDoc) {
		return true;
	}

	@Override
	public String[] getAboIds(PdfDocument doc) {
		return demoKeys;
	}

	@Override
	public AppState adjustState(AppState state) {
		// use latest date
		Vector<PdfDocument> routes;
		// Documents from all product groups are merged and sorted with releaseDateComparator; the
		// first becomes the selected route, or null when the groups hold no documents. With no
		// groups, routes becomes an empty list and the selected route is left as it was.
		if (state.getRemoteConfig().getProductGroups().size() > 0) {
			routes = new Vector<PdfDocument>();
			for (ProductGroup pg : state.getRemoteConfig().getProductGroups()) {
				routes.addAll(pg.getDocuments());
			}
			Collections.sort(routes, PdfDocument.releaseDateComparator);
			final PdfDocument ago = routes.size() > 0 ? routes.get(0) : null;
			state.setSelectedRoute(ago);
		} else {
			routes = new Vector<PdfDocument>();
		}

		state.setRoutes(routes);
		// Runs on both branches, after the routes are set.
		PageCache.getInstance().reload();
		return state;
	}

	@Override
	public synchronized boolean applyRemoteProducts(List<ServerApi.Subscription> aboDetails,
	                                                AppState state,
	                                                DataCache cache,
	                                                ProductSet productSet,
                                                    boolean applyForced, boolean skipOffline) {
        // Super runs first and its result is returned on every path; the code below only adds side
        // effects.
        final boolean hasNewContent = super.applyRemoteProducts( aboDetails, state, cache, productSet, applyForced, skipOffline );

		// With no subscriptions, the first group that has a latest document, a product of type 1
		// and a place count above zero gets one PdfPlaceTask for that product id; its callback
		// starts a probe subscription on the group's latest document with the loaded place info.
		// The early return means at most one task starts per call.
		if (aboDetails.isEmpty()) {
			for (final ProductGroup group : getAppState().getRemoteConfig()
					.getProductGroups()) {
				if (group.getLatestDocument() != null) {
					for (final AboProduct prod : group.getProducts()) {
						if (prod.getType() == 1) {
							if (group.getProperties().getPlaceCount() > 0) {
								final PdfPlaceTask task = new PdfPlaceTask(
										group, null, new PdfPlaceTask.PdfPlaceListener() {
											@Override
											public void onPdfPlaceLoaded(
													ServerApi.Result<ServerApi.PdfPlaceInfo> result) {
												startProbeAbo(
														group
																.getLatestDocument(),
														result.value, false);
											}
										});
								task.execute(prod.getProductId());
								// The abo filter is set to this app on both exits.
								cache.setAboFilter(this);
                                return hasNewContent;
							}
						}
					}
				}
			}
		}
		cache.setAboFilter(this);
        return hasNewContent;
	}

	@Override
	public synchronized void initAppId(String apiSalt) {
		// apiSalt is not used; a LoadTask on the current app state is run instead.
		final LoadTask task = new LoadTask(getAppState());
		task.execute((Void) null);
	}

	@Override
	protected AppConfig createConfig() {
		// load runs before any field of TestSettings.current is read.
		TestSettings.load();
		// construct config
		final String baseUrl = TestSettings.current.baseUrl;
		final String apiUrl = TestSettings.current.apiUrl;
		final String customer = TestSettings.current.customer;
		final String key = TestSettings.current.key;
		final int packageId = TestSettings.current.packageId;
		final String emailTo = TestSettings.current.emailTo;
		final String rating = TestSettings.current.rating;
		final String calendarType = TestSettings.current.calendarType;
		final String probeAboText = TestSettings.current.probeAboText;
		final String cityId = TestSettings.current.cityId;
		final String saveId = TestSettings.current.saveId;
		final String cloudKey = TestSettings.current.cloudKey;
		final String sberId = TestSettings.current.sberId;

		final AppConfig config = new AppConfig(baseUrl, apiUrl, customer, key,
                packageId, emailTo, rating, calendarType, probeAboText, cityId, saveId, cloudKey, sberId, null);

		config.setOverrideName( TestSettings.current.overrideName );

		final String iapSetKey = TestSettings.current.iapSetKey;

		config.sandboxed = TestSettings.current.sandboxed;
		// These AppConfig fields are static, so unlike sandboxed they apply process-wide, not only
		// to this config.
		AppConfig.useCache = true;
		AppConfig.trackingEnabled = false;
		final boolean debug = AppConfig.debug;

        AppConfig.logEnabled = true;

		AppConfig.minVersion = 10;

		// Media zips go to a ".zips" folder inside the app's external files directory.
		MediaRepository.init(new File(getExternalFilesDir(null), ".zips"));
		PageCache.init(getApplicationContext());


		// The PDF config uses PdfReaderActivity as reader and registers the index, article and
		// HTML5 activities; build is called for its effect and its result is not kept.
		final PdfConfig.PdfConfigBuilder builder = new PdfConfig.PdfConfigBuilder(this,
				PdfReaderActivity.class);
		builder.setIndexActivity(PdfIndexActivity.class);
		builder.setArticleActivity(PdfArticleViewActivity.class);
		builder.setHtml5Activity(PdfHTML5Activity.class);

		builder.build();

		return config;
	}

	@Override
	public AboProduct.Labels getProductNames() {
        // The labels are passed in a fixed order: single purchase, probe per day, probe days,
        // subscription of x days, month, x months, year.
        return new AboProduct.Labels(
                getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year)
        );
	}

    // process name prefix
    @Override
    protected String getProcessPrefix() {
        return "com.obnomex.p4plib";
    }
}
