/*
 * Application subclass that builds the app configuration at startup and supplies app-specific
 * rules to the shared framework. createConfig initialises AppSettings and turns its values into an
 * AppConfig. As side effects it sets static framework flags, registers MainActivity and the PDF
 * activities, the media folder, thumbnail sizes, the Europe/Berlin default time zone, offline
 * cloud handling and cloud bookmarks. The other overrides filter products by the issue's weekday,
 * resolve the SSO base URL, initialise the payment library and map group short names to title
 * drawables.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.OfflineCloudManagerFactory;
import com.obnomex.p4p.html.MediaRepository;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.util.thumbs.ThumbsManager;
import com.obnomex.util.tts.TtsEngine;

import app.pay.PaymentLibrary;
import app.pay.Product;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class SpecApp extends PNPApp {

	@Override
	protected AppConfig createConfig() {
		// Must run first, because every constructor argument below reads AppSettings.instance.
		AppSettings.initialize();

		AppConfig cfg = new AppConfig(
				AppSettings.instance.bundleId,
				AppSettings.instance.appVersion,
				AppSettings.instance.appTitle,
				AppSettings.instance.appName,
				AppSettings.instance.publisher,
				AppSettings.instance.region,
				AppSettings.instance.serverUrl,
				AppSettings.instance.timeoutSeconds,
				"",
				"",
				AppSettings.instance.pdfOptions,
				AppSettings.instance.filePattern,
				AppSettings.instance.sessionTag,
				AppSettings.instance.companiesUrl
		);
		cfg.setOverrideName(AppSettings.instance.overrideName);
		String minVersion = AppSettings.instance.minVersion;
		
		// These AppConfig fields are static, so they take effect process-wide as soon as
		// createConfig runs.
		AppConfig.useCache = true;
		AppConfig.trackingEnabled = true;
		boolean debug = AppConfig.debug;

		AppConfig.notifyLayout=R.layout.hello_message_dialog;
		AppConfig.dialogLayout=R.layout.in_app_message_dialog;

		AppConfig.minVersion=1;
		 
         setActivityClass(MainActivity.class);

        // Media zips are kept in a hidden .zips folder under the app's external files directory.
        MediaRepository.init(new File(getExternalFilesDir(null), ".zips"));

        // init pdf-lib
        PdfConfig.PdfConfigBuilder pdfConfigBuilder = new PdfConfig.PdfConfigBuilder(this, PdfActivity.class);
        pdfConfigBuilder.setHtml5Activity(PdfHTML5Activity.class);
        pdfConfigBuilder.setArticleActivity(PdfAVActivity.class);
        // PdfActivity is the reader; the HTML5 and article views use the two classes set above.
        pdfConfigBuilder.build();
     		
		// Thumbnails default to 1536 px; the memory cache holds 30 000 KB.
		ThumbsManager.defaultThumbSize = 1024+512;
		ThumbsManager.cacheSizeKb = 30*1000;
		 
		// Looks for the Europe/Berlin id case-insensitively. If found, it becomes the JVM default
		// and is applied to both shared date formats; otherwise the device zone stays.
		String[] tzIds = TimeZone.getAvailableIDs();
		for(int i=0;i!=tzIds.length;i++){
			if(tzIds[i].equalsIgnoreCase("Europe/Berlin")){
			  TimeZone tz = TimeZone.getTimeZone(tzIds[i]);
			  TimeZone.setDefault(tz);
			  longDateFormat.setTimeZone(tz);
			  shortDateFormat.setTimeZone(tz);
			  break; 
			}
		} 

		AppConfig.offlineEnabled = true;
		AppConfig.pushEnabled = true;
		CloudManager.setFactory(new OfflineCloudManagerFactory());
		
		// pushEnabled was just set to true, so cloud bookmarks are always initialised here.
		if(AppConfig.pushEnabled)
			CloudBookmarkManager.init(getApplicationContext());

		TtsEngine.engineType = 2;
		
		tmgsSession = new TmgsCallbacks();

		return (cfg);
	}
	
	@Override
	public List<Product> filterTopics(PdfDocument doc, List<Product> prods) {
		// Without a document, the list is returned untouched.
		if(doc == null)
			return (prods);
			
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(doc.getReleaseDateFull());
		
		// The weekday comes from the default time zone set in createConfig. Saturday issues drop
		// SKUs ending in "mo_fr", and every other day drops those ending in "sa". The list is
		// changed in place and returned, so on a Saturday [x_mo_fr, x_sa] becomes [x_sa].
		boolean saturday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
		
		String sku;
		Iterator<Product> prodIt = prods.iterator();
		while(prodIt.hasNext()){
			sku = prodIt.next().getSku();
			if((saturday && sku.endsWith("mo_fr")) || (!saturday && sku.endsWith("sa")))
				prodIt.remove();
		}
		
		return (prods);
	}
	
	@Override
	public String getFeedKey() {
		return ("PNP_ExternalAbo");
	}
	
	@Override
	public String getBaseUrl() {
		try {
			// A non-empty ssoBaseUrl from the remote config wins. Null, empty or any exception
			// while reading it falls back to AppSettings.
			String baseUrl = App.getInstance().getAppState().getConfig().getParameter("ssoBaseUrl");
			if (baseUrl != null && !baseUrl.isEmpty()) {
				return baseUrl;
			}
		} catch (Exception e) {
			// ignore; handled below
		}

		return AppSettings.instance.ssoBaseUrl;
	}

	@Override
	protected void initPushLibrary() {
		// This hook initialises PaymentLibrary with the app id from AppSettings.
		PaymentLibrary.initialize(getApplicationContext(), AppSettings.instance.appId, false);		
	}
	
	@Override
	public int getGroupPosition(ProductGroup group) {
		// Compares short names case-insensitively, so "BA" returns region_ba_title. A null group,
		// null name or unmatched name gets region_default.
		if (group == null || group.getShortName() == null) return R.drawable.region_default;
		String shortName = group.getShortName();
		if (shortName.equalsIgnoreCase("ahp"))
			return R.drawable.region_ahp_title;
		else if (shortName.equalsIgnoreCase("ana"))
			return R.drawable.region_ana_title;
		else if (shortName.equalsIgnoreCase("ba"))
			return R.drawable.region_ba_title;
		else if (shortName.equalsIgnoreCase("bb"))
			return R.drawable.region_bb_title;
		else if (shortName.equalsIgnoreCase("dz"))
			return R.drawable.region_dz_title;
		else if (shortName.equalsIgnoreCase("fa"))
			return R.drawable.region_fa_title;
		else if (shortName.equalsIgnoreCase("ga"))
			return R.drawable.region_ga_title;
		else if (shortName.equalsIgnoreCase("h"))
			return R.drawable.region_h_title;
		else if (shortName.equalsIgnoreCase("oz"))
			return R.drawable.region_oz_title;
		else if (shortName.equalsIgnoreCase("pz"))
			return R.drawable.region_pz_title;
		else if (shortName.equalsIgnoreCase("ra"))
			return R.drawable.region_ra_title;
		else if (shortName.equalsIgnoreCase("rt"))
			return R.drawable.region_rt_title;
		else if (shortName.equalsIgnoreCase("sr"))
			return R.drawable.region_sr_title;
		else if (shortName.equalsIgnoreCase("ta"))
			return R.drawable.region_ta_title;
		else if (shortName.equalsIgnoreCase("tt"))
			return R.drawable.region_tt_title;
		else if (shortName.equalsIgnoreCase("va"))
			return R.drawable.region_va_title;
		else if (shortName.equalsIgnoreCase("vbb"))
			return R.drawable.region_vbb_title;
		return R.drawable.region_default;
	}
}
