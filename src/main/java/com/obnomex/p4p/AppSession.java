/*
 * Encrypted per-account settings kept as one process-wide instance, plus static helpers that
 * derive device identifiers. switchAccount creates the instance from a file name and password
 * derived from the account uid and Android ID, loads it in the constructor and recreates the
 * config cache, so getInstance returns null until switchAccount first runs. Device ids are md5
 * hashes of the Android ID or the Wi-Fi MAC joined with the bundle id. The MAC comes from sysfs or
 * the wlan0 interface, with its letter case picked by which settings file exists. The app id and
 * SSO id setters save at once and notify the app only on a change.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import app.pay.PaymentLibrary;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.catalog.ConfigCache;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.util.EncryptedSettings;
import com.obnomex.util.HttpRequests;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSession extends EncryptedSettings {
	final public static int DEFAULT_FLAG = 0;
	
	/**
	 * Set only by switchAccount and compared on the next switch to decide whether the current
	 * instance can be kept.
	 */
	private String _appId;
	private String _wifiMac;

	/**
	 * Filled lazily by getHashedAndroidId and kept for this instance's lifetime.
	 */
	private String _hashedAndroidId = null;

    /**
     * Only these codes are returned by getSupportedLanguage; any other language becomes de.
     */
    private static String SUPPORTED_LANGUAGES[] = new String[] {"de", "en", "fr", "cs", "es", "pl" ,"tr"};
	/**
	 * Set false when syncFromServer starts, then set to each retry's success value.
	 */
	private static AtomicBoolean running = new AtomicBoolean(true);
	/**
	 * Shared across threads and emptied at the start of each isNetworkAvailable call, so it holds
	 * only the latest check.
	 */
	private static StringBuffer debugLog = new StringBuffer();
	private static AppSession _instance; 
	
	/**
	 * Null until switchAccount has run once.
	 */
	public static AppSession getInstance() {
		return _instance;
	}
	
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * True only when an active network exists and reports both connected and available; each step
	 * is written to the debug log.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        debugLog.setLength(0);   
        appendLog("NI: "+ (netInfo==null?"NULL":"OK"));        
        if(netInfo != null) {
	        appendLog("Available: " + netInfo.isAvailable());
	        appendLog("isConnected: " + netInfo.isConnected());
	        appendLog("isConnecting: " + netInfo.isConnectedOrConnecting());
        }   
        boolean netResult = netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
        appendLog("netResult: " + netResult);
		return netResult;
	}
	
	/**
	 * Reads the cached hash under key 17 first, otherwise hashes the MAC with the bundle id. The
	 * placeholder address yields null and is never stored, so it is read again on every call.
	 */
	public String getWifiMacHash() {
		// cached in settings
        if(containsValue(17)) return getValue(17);
        
        String wifiMac = getWifiMac(App.getInstance().getApplicationContext());
        if (wifiMac != null) {
        	String wifiMacHash = md5(wifiMac + AppConfig.current.bundleId);        	
        	// the placeholder address is not stored
        	if(!wifiMac.equalsIgnoreCase("02:00:00:00:00:00")) {
        		setValue(17, wifiMacHash);
        		save();
        		return wifiMacHash;
        	}	
        }
        return null;
	}
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getAppVersion(Context context){
	    PackageManager pm = context.getPackageManager();
	    PackageInfo pi = null;
	    String version = "";
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    return version;
	}
	
	/**
	 * Returns 32 lowercase hex digits, or null if MD5 is unavailable; the input is encoded with
	 * the platform default charset.
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF turns a negative byte such as -1 into 255, giving ff; the loop
	            // pads one-digit values, so 10 becomes 0a.
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }            
	        return hexString.toString();
	 
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return null;
	}
	
	/**
	 * Key 1, defaulting to de when unset.
	 */
	public String getCountryCode() {
		return getValueOrDefault(1, "de");
	}
	
	/**
	 * Maps a country code to a locale; for example at gives de_AT, while fr or any unlisted code
	 * falls back to de_DE.
	 */
	public String getLocale() {
		String countryCode = getCountryCode();
		if (countryCode.equals("de")) {
			return "de_DE";
		} else if (countryCode.equals("ch")) {
			return "de_CH";
		} else if (countryCode.equals("at")) {
			return "de_AT";
		} else if (countryCode.equals("cz")) {
			return "cs_CZ";
		} else if (countryCode.equals("es")) {
			return "es_ES";
        } else if (countryCode.equals("pl")) {
            return "pl_PL";
        } else if (countryCode.equals("tr")) {
            return "tr_TR";
        }

		return "de_DE";
	}
	
	public String getSsoId() {
		return getValueOrDefault(15, null);
	}
	
	public void setSsoId(String ssoId) {
		String oldSsoId = getSsoId();
		setValue(15, ssoId);
		save();
		// notify only when the SSO id actually changed
		if (ssoId != null || oldSsoId != null) {
			if (ssoId == null || !ssoId.equals(oldSsoId)) {
				App.getInstance().onRefresh();
				if (AppConfig.offlineEnabled) CloudManager.refresh();
				EventBus.post("evSsoIdChanged", ssoId);
			}
		}
	}	
	
	
	/**
	 * Uses the device language; for example ca maps to es, while it is not listed and gives de.
	 */
	public static String getSupportedLanguage() {
		String lang = Locale.getDefault().getLanguage();
		
		if(lang == null || lang.length() == 0)
			lang = "de";
		
		if(lang.equals("ca"))
			lang = "es";
		
		
		for(int i=0; i < SUPPORTED_LANGUAGES.length; i++) {
			if(SUPPORTED_LANGUAGES[i].equals(lang)) return lang;
		}
		return "de";
	}
	
	/** @return the type of the account: DEFAULT_FLAG, the only type this engine knows */
	public int getAccountType() {
		return DEFAULT_FLAG;
	}

	public String getAppId() {
		return getValueOrDefault(11, null);
	}
	public void setAppId(String appId) {
		String oldAppId = getAppId();
		
		setValue(11, appId);		
		save();
		// Notifies only when the new id is non-null and is either the first id or differs ignoring
		// case; for example abc to ABC, or clearing to null, returns without any event.
		if ( (appId != null && oldAppId != null && !oldAppId.equalsIgnoreCase(appId)) ||
			 (appId != null && oldAppId == null)) {
			App.getInstance().onLoginFinished(appId, oldAppId);
			if (AppConfig.offlineEnabled) CloudManager.refresh();
		} else {
			return;
		}
		EventBus.post("evAppIdChanged", appId);
		App.getInstance().notifyDocAccessUpdated();
	}
	
	
		
	/**
	 * Index 0 holds the HTTP URL for groups whose country is ch, ignoring case, and the FTP URL
	 * for all others; index 1 holds the other URL. The group's properties must be non-null.
	 */
	public String[] getServerUrls(ProductGroup group){
		String urls[] = new String[2];
		
		boolean isCH = false;
		String countryCode = group.getProperties().getCountryCode();
		if (countryCode != null && countryCode.equalsIgnoreCase("ch")) isCH = true;

		if (!isCH) {
			urls[0] = AppConfig.current.ftpUrl;
			urls[1] = AppConfig.current.httpUrl;			
		} else {
			urls[0] = AppConfig.current.httpUrl;
			urls[1] = AppConfig.current.ftpUrl;
		}
		
		return urls;
	}
	
	public String getHashedAndroidId() {
		if (_hashedAndroidId == null) {
			_hashedAndroidId = md5(getAndroidId(App.getInstance().getApplicationContext()) + AppConfig.current.bundleId);
		}
		return _hashedAndroidId;
	}
	
	public static String getDeviceAndroidId() {
		return getAndroidId(App.getInstance());
	}
	
	/**
	 * With a MAC hash the result is hashedAndroidId ( macHash; md5(mac) ), where the second hash
	 * omits the bundle id; if the MAC cannot be read again the second part is left out, and
	 * without a MAC hash only the hashed Android ID is returned.
	 */
	public String getDeviceDescription() {
		String androidId = getHashedAndroidId();
		String wifiMacHash = null;
		String wifiMac = null;
		
		wifiMacHash = getWifiMacHash();
		if (wifiMacHash != null) {
			wifiMac = AppSession.getWifiMac(App.getInstance().getApplicationContext());
			if (wifiMac != null) {
				return androidId + " ( " + wifiMacHash + "; " + AppSession.md5(wifiMac) + " )";
			} else {
				return androidId + " ( " + wifiMacHash + " )";
			}
		} else {
			return getHashedAndroidId();
		}
	}  
	
	public Date now() {
		return new Date();
	}
	
	/**
	 * Once a MAC has been resolved it is reused for the whole process; a null result is not
	 * cached, so the next call reads again.
	 */
	private static String cachedWifiMac = null;	
	
	/**
	 * Tries the sysfs address file, then the wlan0 interface, with resolveMacCase choosing the
	 * case that matches an existing settings file. Any exception makes it return null.
	 */
	private static String readWifiMac(WifiManager wManager) {
		if (cachedWifiMac != null) return cachedWifiMac;
		try {
			wManager.getConnectionInfo().getMacAddress(); // queried once before the address file is read
			
			String str = null;
			String tempMac = null;
			try {
				BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
				str = reader.readLine();
				// A MAC such as aa:bb:cc:dd:ee:ff is 17 characters; a shorter line throws here and
				// the outer catch returns null.
				str = str.substring(0, 17);
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (str != null) {				
				tempMac = resolveMacCase(str);
			}
			
			if (tempMac == null) {
				String interfaceMac = getWlanInterfaceMac();
				
				if (interfaceMac != null) {				
					str = interfaceMac;
					tempMac = resolveMacCase(interfaceMac);
				}
	
				if (tempMac == null && str != null) {
					// no stored settings match either case: choose the case by manufacturer
					if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
						tempMac = str.toUpperCase();						
						md5(tempMac.toLowerCase() + AppConfig.current.bundleId);
					} else {						
						tempMac = str.toLowerCase();						
						md5(tempMac.toUpperCase() + AppConfig.current.bundleId);
					}
				}
			}			
			cachedWifiMac = tempMac;
			return tempMac;
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * If no MAC is readable, turns Wi-Fi on when the manager accepts the request, polls up to 50
	 * times at 50 ms intervals (about 2.5 s), then restores the Wi-Fi state read before enabling.
	 * Any throwable gives null.
	 */
	public static String getWifiMac(Context context) {
		try {
			boolean isWifiEnable = false;
			WifiManager wManager = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));

			String wifiMac = readWifiMac(wManager);
			isWifiEnable = wManager.isWifiEnabled();
			
			if (wifiMac == null) { // try to enable wifi to be able to get mac
				if (wManager.setWifiEnabled(true)) {
					int idx = 50;
					do {
						idx--;
						try {
							Thread.sleep(50);
						} catch (Exception e) {}
						wifiMac = readWifiMac(wManager);
					} while (wifiMac == null && idx > 0);
					wManager.setWifiEnabled(isWifiEnable);
				}
			}
			return wifiMac;
		} catch (Throwable e) {		
		}
		return null;
	}
	
	/**
	 * Formats each hardware byte as two uppercase hex digits plus a colon, drops the last colon
	 * and lower-cases the result, so bytes 0A 1B give 0a:1b:... Returns null when there is no
	 * wlan0, no hardware address, or any exception.
	 */
	public static String getWlanInterfaceMac() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : interfaces) {
				if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
					byte[] mac = networkInterface.getHardwareAddress();

					if (mac == null) return null;

					StringBuilder buf = new StringBuilder();
					for (byte aMac : mac) {
						buf.append(String.format("%02X:", aMac));
					}
					if (buf.length() > 0) {
						buf.deleteCharAt(buf.length() - 1);
					}
					return buf.toString().toLowerCase().substring(0, 17);
				}
			}
		} catch (Exception ex) {
		} // for now eat exceptions
		return null;
		
	}
	
	/**
	 * md5 of prefix, raw Android ID and suffix; switchAccount uses it to name the account's
	 * settings and cache files.
	 */
	public static String hashWithAndroidId(String prefix, String suffix) {
		return md5(prefix + getDeviceAndroidId() + suffix);
	}
	
	private static String hashSettingsName(String accountUid, String mac) {
		return md5(accountUid+mac + ".settings");	
	}
	
	/**
	 * Probes app-private files named by md5 of account uid, MAC and .settings, lower case first
	 * and then upper case. It returns the MAC in the case whose file opens, or null if neither
	 * opens; without a payment library instance a fixed uid string is used.
	 */
	public static String resolveMacCase(String mac) {
		String accountUid = PaymentLibrary.getInstance() == null ? "NULL_ACCOUNT_UID" : PaymentLibrary.getInstance().getAccountUid();
		try {
			String tempMac = mac.toLowerCase();
			String fileName = hashSettingsName(accountUid, tempMac);
			App.getInstance().openFileInput(fileName).close();
			
			md5(tempMac.toUpperCase() + AppConfig.current.bundleId);
			
			return tempMac;

		} catch (Throwable e) {}
		
		try {
			String tempMac = mac.toUpperCase();
			String fileName = hashSettingsName(accountUid, tempMac);
			App.getInstance().openFileInput(fileName).close();
			
			md5(tempMac.toLowerCase() + AppConfig.current.bundleId);
			
			return tempMac;
		} catch (Throwable e) {			
			return null;
		}						
	}

	
	/**
	 * Keeps the current instance and returns false when the account is unchanged and the MAC is
	 * the same or unknown on either side; otherwise it builds a fresh instance and returns true.
	 * On API 30 and later a missing MAC becomes the placeholder address.
	 */
	public static boolean switchAccount(Context context, String accountUid) {
		String wifiMac = getWifiMac(context);

		if (Build.VERSION.SDK_INT >= 30 && wifiMac == null) {
			wifiMac = "02:00:00:00:00:00";
		}

		String androidId = AppSession.getDeviceAndroidId();

		if (getInstance() != null && getInstance()._appId.equals(accountUid)) {
			if (wifiMac == null || getInstance()._wifiMac == null || getInstance()._wifiMac.equals(wifiMac)) {
				return false;
			}
		}

		AppConfig.current.clearUserAgent();

		String fn = hashWithAndroidId(accountUid, "settings");
		// Both the file name and the encryption key depend on the account and the Android ID, so
		// each account on each device gets its own store.
		_instance = new AppSession(fn, AppConfig.current.encodeWithKeyC(accountUid+androidId));
		_instance._appId = accountUid;
		_instance._wifiMac = wifiMac;
		// Key 201 records the MAC this session was created with.
		_instance.setValue(201, wifiMac);
		// recreate the config cache for this account
		ConfigCache.create(hashWithAndroidId(accountUid, "p4pcache"), "de", AppConfig.current.encodeWithKeyC(accountUid+androidId));
		return true;
	}
	
	
	@Override
	public synchronized boolean load() {
		boolean success = super.load();
		if (!success) {
			success = loadFrom(CacheManager.getInstance().getSettingsCache());
		}
		return success;
	}
	
	
	@Override
	public synchronized void clear() {		
		String oldAppId = getValueOrDefault(11, null);
		
	    super.clear();

	    if (oldAppId != null && oldAppId.length() == 10) {
        	setValue(11, oldAppId);
	    }
	}

	
	/**
	 * Private, so instances come only from switchAccount; load runs here, which makes stored
	 * values readable right after construction.
	 */
	private AppSession(String filename, byte[] encodePassword) {
		super(App.getInstance().getApplicationContext(), filename, encodePassword);
		
		String ftpUrl = AppConfig.current.ftpUrl;
		Calendar.getInstance();
		long nowMs = System.currentTimeMillis();
		load();
	}
	
	public static void appendLog(String string) {
		debugLog.append(string);
		debugLog.append('\n');
		
	}

	/**
	 * Runs a retry loop for the given request: the policy returns -1 after a success and 10000 ms
	 * after a failure, copying each outcome into running.
	 */
	public static void syncFromServer(String s) {
		running.set(false);
		HttpRequests.startRetryLoop(s, true, new HttpRequests.RetryPolicy() {
			@Override
			public int nextDelay(boolean success, int lastDelay) {
				running.set(success);
				return success == true ? -1 : 1000*10;
			}			
		});
	}

}
