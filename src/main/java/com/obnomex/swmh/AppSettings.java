package com.obnomex.swmh;

/**
 * The app's configuration: the values SpecApp hands to {@link com.obnomex.p4p.AppConfig} and the
 * payment and login set-up. Every server URL points at the publisher's server replacement on this
 * machine (loopback); host and port are settings, read from the system properties
 * {@code pnp.server.host} and {@code pnp.server.port} (or the whole base URL from {@code pnp.server.url}).
 */
public class AppSettings {

	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 8088;

	public static AppSettings instance;

	/** Base URL of the publisher's server (AppConfig serverUrl). */
	public String serverUrl;
	/** Path of the company list below serverUrl (AppConfig companiesUrl). */
	public String companiesUrl = "/pdf/companies_v2.json";
	/** Bundle id: app identifier towards the server, salt of the hashed device id (AppConfig bundleId). */
	public String bundleId = "de.tortador.pnpdigital";
	/** Config version; the manifest versionName must start with it (AppConfig appVersion). */
	public String appVersion = "1.0";
	public String appTitle = "PNP Digital";
	/** Key for the receipt data (AppConfig keyC). */
	public String appName = "pnpdigital";
	/** User name of the issue download server (AppConfig keyF). */
	public String publisher = "pnp";
	/** Password of the issue download server (AppConfig keyG). */
	public String region = "pnpdigital";
	/** Request timeout in seconds (AppConfig timeoutSeconds). */
	public int timeoutSeconds = 30;
	/** Key for the hashed password and the historical store (AppConfig keyD); must not be empty. */
	public String pdfOptions = "pnpdigital-d";
	/** Key for the hashed user name and the data cache (AppConfig keyE); must not be empty. */
	public String filePattern = "pnpdigital-e";
	/** Prefix of restored subscriptions' tokens (AppConfig restoredPrefix). */
	public String sessionTag = "Restored-Abo-";
	/** App id used for push and bookmarks instead of the bundle id, when set. */
	public String overrideName = null;
	/** Minimum app version (read by SpecApp, not applied). */
	public String minVersion = "1";
	/** External subscription login URL, used when the server settings name none. */
	public String ssoBaseUrl;
	/** Configuration string of the store provider (PaymentLibrary.initialize). */
	public String appId = "";

	public static void initialize() {
		AppSettings s = new AppSettings();
		String host = System.getProperty("pnp.server.host", DEFAULT_HOST);
		int port = Integer.getInteger("pnp.server.port", DEFAULT_PORT);
		s.serverUrl = System.getProperty("pnp.server.url", "http://" + host + ":" + port);
		s.ssoBaseUrl = s.serverUrl + "/externalabo/login";
		instance = s;
	}
}
