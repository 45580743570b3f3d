/*
 * Gathers device, locale and app details that identify the client to the P4P server, as a
 * User-Agent string or as query or map parameters. Device info, user agent and version code are
 * computed once and cached in fields. App id, sso id and hashed Android id are read from
 * AppSession on every call. appendParams adds a parameter only when the URL lacks it, while
 * putParams overwrites.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class RequestParams {

	/**
	 * volatile makes a computed string visible to other threads; two threads may both compute it
	 * before either one stores it.
	 */
	protected volatile String userAgentCache;
	protected volatile String deviceInfoCache;
	/**
	 * -1 means not read yet, and it stays -1 if the package lookup fails.
	 */
	protected int versionCodeCache = -1;

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Format is manufacturer;model;shortxlong;dpi, with both sides in dp rounded to whole numbers.
	 * For example, 1080x2340 px at density 2.625 gives 411x891, and with 420 dpi the result is
	 * M;X;411x891;420.
	 */
	public String getDeviceInfo() {
		if (deviceInfoCache == null) {
			String manu = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;

			int[] wh = new int[] {0,0,0};

			try {
				WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();

				DisplayMetrics metrics = new DisplayMetrics();

				display.getMetrics(metrics);
				// getRealMetrics overwrites the values from getMetrics with the full display size,
				// including system decorations.
				display.getRealMetrics(metrics);

				Resources res = App.getInstance().getResources();
				float scale = res.getDisplayMetrics().density;
				float heightDp = metrics.heightPixels / scale;
				float widthDp = metrics.widthPixels / scale;

				int h = (int)Math.round(heightDp);
				int w = (int)Math.round(widthDp);

				// The smaller side goes first, so the orientation does not change the string.
				if (w > h) {
					wh[0] = h;
					wh[1] = w;

				} else {
					wh[0] = w;
					wh[1] = h;
				}

				wh[2] = metrics.densityDpi;
			} catch (Throwable t) {}

			// If any lookup throws, the zeros remain, giving for example M;X;0x0;0, and that value
			// is cached too.
			deviceInfoCache = manu+";"+model+";"+wh[0]+"x"+wh[1]+";"+wh[2];
		}
		return deviceInfoCache;
	}

	/**
	 * Six fields, each followed by ';', with the whole string lowercased. For example, with locale
	 * en_US it ends in en;us;.
	 */
	public String getUserAgent() {
		if (userAgentCache == null) {
			userAgentCache = String.format("%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;",getPlatform(),android.os.Build.VERSION.RELEASE,App.getInstance().getPackageName(),AppConfig.current.appVersion,getLanguage(), getCountry()).toLowerCase();
		}
		return userAgentCache;
	}

	/**
	 * Returns a new Uri with the common parameters added. Each name, including both spellings of a
	 * pair such as appid/appId, is checked against the original query separately.
	 */
	public Uri appendParams(Uri uri) {
		Uri.Builder b = uri.buildUpon();
		// Any exception, such as URLEncoder.encode given a null hashed id, skips the rest, and the
		// URI is returned with whatever was added so far.
		try {
			String udid = URLEncoder.encode(getHashedAndroidId(),"utf-8");
			// A null app id or sso id means those two parameters are left out.
			String appId = getAppId()==null?null:URLEncoder.encode(getAppId(),"utf-8");
			String ssoId = getSsoId()==null?null:URLEncoder.encode(getSsoId(),"utf-8");
			String appParam = URLEncoder.encode(AppConfig.current.getEffectiveName(),"utf-8");
			String platform = URLEncoder.encode(getPlatform(),"utf-8");
			String language = URLEncoder.encode(getLanguage(),"utf-8");
			String country = URLEncoder.encode(getCountry(),"utf-8");
			String osVersion = URLEncoder.encode(android.os.Build.VERSION.RELEASE,"utf-8");
			String deviceVersion = URLEncoder.encode(getDeviceInfo(),"utf-8");
			String appVersion = URLEncoder.encode(AppConfig.current.appVersion,"utf-8");
			String carrier = URLEncoder.encode(getCarrier(),"utf-8");

			String oldUdid = null;

			String wifiMacId = AppSession.getInstance().getWifiMacHash();
			if (wifiMacId!=null){
				oldUdid = URLEncoder.encode(wifiMacId,"utf-8");
			}

			// Added without the presence check that the other parameters get.
			b.appendQueryParameter("p4p_api", "1");

			if(uri.getQueryParameter("udid")==null) {
				b.appendQueryParameter("udid", udid);
			}

			if(oldUdid!=null){
				if (uri.getQueryParameter("old_udid")==null) {
					b.appendQueryParameter("old_udid", oldUdid);
				}
			}

			if (appId!=null) {
				if (uri.getQueryParameter("appid")==null) {
					b.appendQueryParameter("appid", appId);
				}

				if (uri.getQueryParameter("appId")==null) {
					b.appendQueryParameter("appId", appId);
				}
			}

			if (ssoId!=null) {
				if (uri.getQueryParameter("p4pssoId")==null) {
					b.appendQueryParameter("p4pssoId", ssoId);
				}

				if (uri.getQueryParameter("ssoId")==null) {
					b.appendQueryParameter("ssoId", ssoId);
				}
			}

			if (uri.getQueryParameter("application_id")==null) {
				b.appendQueryParameter("application_id", appParam);
			}

			if (uri.getQueryParameter("applicationId")==null) {
				b.appendQueryParameter("applicationId", appParam);
			}


			if (uri.getQueryParameter("sys")==null) {
				b.appendQueryParameter("sys", platform);
			}

			if (uri.getQueryParameter("os_type")==null) {
				b.appendQueryParameter("os_type", platform);
			}

			if (uri.getQueryParameter("language")==null) {
				b.appendQueryParameter("language", language);
			}

			if (uri.getQueryParameter("os")==null) {
				b.appendQueryParameter("os", osVersion);
			}

			if (uri.getQueryParameter("os_version")==null) {
				b.appendQueryParameter("os_version", osVersion);
			}

			if (uri.getQueryParameter("device_version")==null) {
				b.appendQueryParameter("device_version", deviceVersion);
			}

			if (uri.getQueryParameter("country")==null) {
				b.appendQueryParameter("country", country);
			}

			if (uri.getQueryParameter("app_version")==null) {
				b.appendQueryParameter("app_version", appVersion);
			}

			if (uri.getQueryParameter("app")==null) {
				b.appendQueryParameter("app", appVersion);
			}

			if (uri.getQueryParameter("carrier")==null) {
				b.appendQueryParameter("carrier", carrier);
			}

		} catch (Throwable t) {
		}

		return b.build();
	}

	/**
	 * Writes the same parameters into the given map and returns that map, overwriting existing
	 * keys; old_udid is not included. On an exception, the keys already written stay.
	 */
	public Map<String,String> putParams(Map<String,String> request) {
		try {
			String udid = URLEncoder.encode(getHashedAndroidId(),"utf-8");
			String appId = getAppId()==null?null:URLEncoder.encode(getAppId(),"utf-8");
			String ssoId = getSsoId()==null?null:URLEncoder.encode(getSsoId(),"utf-8");
			String appParam = URLEncoder.encode(AppConfig.current.getEffectiveName(),"utf-8");
			String platform = URLEncoder.encode(getPlatform(),"utf-8");
			String language = URLEncoder.encode(getLanguage(),"utf-8");
			String country = URLEncoder.encode(getCountry(),"utf-8");
			String osVersion = URLEncoder.encode(android.os.Build.VERSION.RELEASE,"utf-8");
			String deviceVersion = URLEncoder.encode(getDeviceInfo(),"utf-8");
			String appVersion = URLEncoder.encode(AppConfig.current.appVersion,"utf-8");
			String carrier = URLEncoder.encode(getCarrier(),"utf-8");

			request.put("p4p_api", "1");
			request.put("udid", udid);

			if (appId!=null) {
				request.put("appid", appId);
				request.put("appId", appId);
			}

			if (ssoId!=null) {
				request.put("p4pssoId", ssoId);
				request.put("ssoId", ssoId);
			}

			request.put("application_id", appParam);
			request.put("applicationId", appParam);
			request.put("sys", platform);
			request.put("os_type", platform);
			request.put("language", language);
			request.put("os", osVersion);
			request.put("os_version", osVersion);
			request.put("device_version", deviceVersion);
			request.put("country", country);
			request.put("app_version", appVersion);
			request.put("app", appVersion);
			request.put("carrier", carrier);

		} catch (Throwable t) {}
		return request;
	}

	RequestParams() {
	}

	public String getAppId() {
		return AppSession.getInstance().getAppId();
	}

	public int getVersionCode() {
		if (versionCodeCache >= 0) {
			return versionCodeCache;
		} else {
			try {
				int versionCode = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionCode;
				versionCodeCache = versionCode;
			} catch (Throwable t) {}

			return versionCodeCache;
		}
	}

	/**
	 * Joins mcc and mnc with no separator; for example, mcc 310 and mnc 260 give "310260". When
	 * both are undefined they are 0, giving "00".
	 */
	public String getCarrier() {
		Configuration configuration = App.getInstance().getResources().getConfiguration();
		return Integer.toString(configuration.mcc) + Integer.toString(configuration.mnc);
	}

	public String getPlatform() {
		return "android";
	}

	public String getSsoId() {
		return AppSession.getInstance().getSsoId();
	}

	public String getHashedAndroidId() {
		return AppSession.getInstance().getHashedAndroidId();
	}


}
