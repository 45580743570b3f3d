/*
 * Holds the app's per-build settings and the request values derived from them. The constructor
 * fixes URLs, keys, timeouts and cache durations, and fills null arguments with defaults.
 * getUserAgent builds a device-describing User-Agent string from app, screen, locale, model and
 * session data, then caches it until clearUserAgent is called. The encodeWith methods mix a
 * configured key with user input into a 16-byte array through xorEncrypt. Static fields carry
 * app-wide flags and shared date formats.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.p4p.catalog.AboProduct;

import de.tortador.pnpdigital.R;

import java.text.SimpleDateFormat;

/**
 * App-wide settings, keys and device information used for server requests.
 */
@SuppressLint("SimpleDateFormat")
public class AppConfig {	
	
	public static final boolean debug;
	static {
		debug = true;
		new SimpleDateFormat("dd-MM-yyyy");
	}

	public static String filePattern = ".*yyyy_MM_dd.*";
	public static boolean logEnabled;
	public static boolean trackingEnabled;
	public static boolean useCache;
	public static boolean offlineEnabled;
	public static boolean pushEnabled;
	public static int minVersion = 1;
	public static int dialogLayout = R.layout.in_app_message_dialog;
	public static int notifyLayout = R.layout.in_app_message_dialog;
	public static AboProduct.Labels pdfOptions;


	public int pageCount;

	
	
	private String overrideName = null;
	public String baseUrl;
	public static AppConfig current;
	public boolean sandboxed = false;
	
	/**
	 * These formats are static and shared by all callers; SimpleDateFormat keeps internal state,
	 * so use from several threads at once needs outside synchronization.
	 */
	public static final SimpleDateFormat dottedDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");


	/**
	 * Cache for getUserAgent; null means it has not been built yet or was cleared.
	 */
	private String userAgent = null;

	
	/* Keys for hashed password (keyD) and hashed username (keyE) */
	public final String keyC, keyD, keyE, keyF, keyG;
	
	public final String appVersion;
	public final String appTitle;
	public final String bundleId;
	public final String serverUrl;
	public final String ftpUrl, httpUrl;
	public final String companiesUrl;
	public final long timeoutMillis;
	public final String sessionTag;
	public final String restoredPrefix;

	public String appName;
	public String region;

	/* URL patterns of the server's files, set from the loaded server config (catalog.AppConfig) */
	public String alternateCoverFormat, coverFormat, pagePreviewFormat, filePathFormat;

	/* product ids with this prefix are free single issues (no label, no description) */
	public String specialProductPrefix = "freeIssue.";

	public String publisher;
	
	public final SimpleDateFormat timestampFormat;

	public final long cacheDuration;
	public final long longCacheDuration;
	
	public AppConfig(String bundleId, String appVersion, String appTitle,
			String keyC, String keyF, String keyG, 
			String serverUrl,
			int timeoutSeconds,
			String ftpUrl,
			String httpUrl,
			String keyD,
			String keyE, 
			String restoredPrefix,
			String companiesUrl) {
		this.appVersion = appVersion;
		this.appTitle = appTitle;
		
		this.bundleId = bundleId;
		
		this.keyC = keyC;
		
		this.keyD = keyD;
		this.keyE = keyE;
		
		this.keyF = keyF;
		this.keyG = keyG;
		
		// Converts seconds to milliseconds in int arithmetic, e.g. 30 gives 30000.
		this.timeoutMillis = timeoutSeconds * 1000;

		this.sessionTag = AppDefaults.Session.tag;
		this.restoredPrefix = (restoredPrefix == null) ? "Restored-Abo-" : restoredPrefix;
		
		this.serverUrl = serverUrl;

		// A given companiesUrl is appended to serverUrl, so it must be a path on that server
		// rather than a full URL.
		this.companiesUrl = this.serverUrl
				+ ((companiesUrl == null) ? "/pdf/companies_v2.json" : companiesUrl);
			
		// Null FTP and HTTP URLs become empty strings, so later concatenation never inserts the
		// text null.
		this.ftpUrl = (ftpUrl == null) ? "" : ftpUrl;
		
		this.httpUrl = (httpUrl != null) ? httpUrl : "";
		
		this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 12 hours is 43,200,000 ms; the long duration of 7 days is 604,800,000 ms.
		this.cacheDuration = 12 * DateUtils.HOUR_IN_MILLIS;
		this.longCacheDuration = 7 * DateUtils.DAY_IN_MILLIS;
	}
	public String getUserAgent() {
		// Built once per instance, so later changes to locale, screen or session id appear only
		// after clearUserAgent.
		if (userAgent != null) {
			return userAgent;
		}
		
		StringBuilder buffer = new StringBuilder(appTitle).append(' ')
				.append(appVersion).append(' ')
				.append('(')
				.append("Android")
				.append(' ')
				.append(android.os.Build.VERSION.RELEASE)
				.append(';');

		// Only the size bits of screenLayout are kept; an undefined size matches no case and
		// appends nothing, leaving only the density tag.
		int size = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics dash = App.getInstance().getResources().getDisplayMetrics();
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			buffer.append("xlarge");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			buffer.append("large");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			buffer.append("normal");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			buffer.append("small");
			break;
		}

		buffer.append('-');
		int dpi = dash.densityDpi;
		
		// Each bucket is chosen by upper bound: 213 dpi is above 160 and at most 240, so hdpi;
		// anything above 240 is xhdpi. These bounds differ from those in getScreenClass.
		if (dpi <= 120) {
			buffer.append("ldpi"); /*  @120dpi - 0.75 */
		} else if (dpi <= 160) {
			buffer.append("mdpi"); /*  @160dpi - 1.0 */
		} else if (dpi <= 240) {
			buffer.append("hdpi"); /*  @240dpi - 1.5 */
		} else {
			buffer.append("xhdpi"); /* @320dpi - 2.0 */
		}
		buffer.append(';');
		buffer.append(App.getInstance().getResources().getConfiguration().locale
				.toString());
		buffer.append(';');
		buffer.append(getDeviceModel());
		buffer.append(')');

		buffer.append(" - ");
		// A null session or an empty hashed id gives the placeholder, and that placeholder is
		// cached along with the rest of the string.
		String udid = null;
		AppSession session = AppSession.getInstance();
		if (session != null) {
			udid = session.getHashedAndroidId();
		}
		if ((udid == null) || (udid.length() <= 0)) {
			udid = "unknown udid";
		}
		buffer.append(udid);
		userAgent = buffer.toString();
		return userAgent;
	}


	/**
	 * Returns len bytes built from the platform-charset bytes of both strings. a is read forwards
	 * and b backwards, each wrapping around. The loop runs len * 5 steps from output index len /
	 * 3, also wrapping, so every output byte is updated five times; for len 16 it starts at 5 and
	 * runs 80 steps. The operation depends only on the output position mod 3: 0 xors in an a byte,
	 * 1 xors in a b byte, and 2 adds the a byte and subtracts the b byte. An empty string makes
	 * the first read of it go out of bounds.
	 */
	private static byte[] xorEncrypt(String a, String b, int len) {
			
		byte[] aa = a.getBytes();
		byte[] bb = b.getBytes();
		
		int ai = 0;
		int bi = 0;
		
		int al = aa.length;
		int bl = bb.length;

		/* a is read forwards from al % 7, b backwards from its end */
		ai = al % 7;
		bi = bl - 1;
		
		/* Simple encryption
		 * - xor string b into a */
		int cc2 = len / 3; /* start position of the result index */
		int ax1 = len * 5;
		byte[] cc = new byte[len];
		
		int du = 0;
		for (int i = 0; i < ax1; i++) {
			du = cc2 % 3;
			switch (du) {
				case 0:
					cc[cc2] = (byte) ((cc[cc2] ^ aa[ai]));
				break;
				case 1:
					cc[cc2] = (byte) ((cc[cc2] ^ bb[bi]));
				break;
				case 2:
					cc[cc2] = (byte) ((cc[cc2] + aa[ai] - bb[bi]));
				break;
			}
					
			bi--;
			if (bi < 0) bi = bl - 1;
			
			ai++;
			if (ai >= al) ai = 0;
			
			cc2++;
			if (cc2 >= len) cc2 = 0;
		}
		
		return cc;
	}
	
	
	/**
	 * This and the two methods below always return 16 bytes, whatever the input length, with the
	 * stored key as the forward-read string.
	 */
	public byte[] encodeWithKeyD(String password) {
		return xorEncrypt(this.keyD, password, 16);
	}
	
	public byte[] encodeWithKeyE(String username) {
		return xorEncrypt(this.keyE, username, 16);
	}
	
	public byte[] encodeWithKeyC(String receiptData) {
		return xorEncrypt(this.keyC, receiptData, 16);
	}
	
	/**
	 * Makes the next getUserAgent call rebuild the string, e.g. once the session's hashed id is
	 * available.
	 */
	public void clearUserAgent() {
		this.userAgent = null;
	}
	
	public String getDeviceDescription() {
		return android.os.Build.MANUFACTURER + " / "
				+ android.os.Build.MODEL + " ( "
				+ getScreenClass() + " )";
	}
	
	public String getDeviceModel() {
		return  android.os.Build.MANUFACTURER + " / "
				+ android.os.Build.MODEL;
	}
	
	public String getAppVersion() {
		String result = "0.0.0";
		try {
			result = this.appVersion;
		} catch (Throwable x) {
			Log.e("getAppVersion", "Error", x);
		}
		return result;
	}
	
	/**
	 * An empty override counts as unset.
	 */
	public String getEffectiveName() {
		
		if ((this.overrideName != null) && (this.overrideName.length() != 0)) {
			return this.overrideName;
		}
		
		return this.bundleId;
	}
	
	public String getScreenClass() {
		String screenLayoutTag = "unknown screen";
		final int screenLayout = App.getInstance().getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		final DisplayMetrics dash = App.getInstance().getResources()
				.getDisplayMetrics();
		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenLayoutTag = "xlarge";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenLayoutTag = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			screenLayoutTag = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenLayoutTag = "small";
			break;
		default:
			return screenLayoutTag;
		}
		long dpi = dash.densityDpi;
		// 213 dpi gives hdpi. From 261 dpi up the whole tag is replaced, so the result is
		// xlarge-xhdpi or xlarge-xxhdpi whatever the size bucket.
		if (dpi <= 140) {
			screenLayoutTag += "-ldpi"; /*  @120dpi - 0.75 */
		} else if (dpi <= 180) {
			screenLayoutTag += "-mdpi"; /*  @160dpi - 1.0 */
		} else if (dpi <= 260) {
			screenLayoutTag += "-hdpi"; /*  @240dpi - 1.5 */
		} else if (dpi <= 340) {
			screenLayoutTag = "xlarge-xhdpi";
		} else {
			screenLayoutTag = "xlarge-xxhdpi";
		}
					
		return screenLayoutTag;
	}
	
	public void setOverrideName(String name) {
		this.overrideName = name;
	}
}
