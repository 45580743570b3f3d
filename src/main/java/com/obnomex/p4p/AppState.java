/*
 * Holds one snapshot of the app's loaded configuration, with a status code, the creation time, the
 * default locale and the session's country code captured at construction. InitTask builds these
 * snapshots and fills them through the setters, and App consumes them. A snapshot can be marked
 * invalid or flagged as restored from cache, and its age is measured from the construction time.
 */
package com.obnomex.p4p;

import java.util.Locale;
import java.util.Vector;

import com.obnomex.p4p.catalog.IssuePositionList;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.PublicationList;

public class AppState {
	/**
	 * Wall-clock millis set once in the constructor; getAgeMillis measures from it.
	 */
	private long timestamp;
	private String localeCode;

	private com.obnomex.p4p.catalog.AppConfig config;
	private IssuePositionList secondaryConfig = null;

	private int statusCode = 0;
	/**
	 * Copied from AppSession at construction, and left null when no session instance exists yet.
	 */
	private String initCountryCode;
	private Vector<PdfDocument> routes;
	private PdfDocument selectedRoute;

	private ProductCatalog remoteConfig;
	private PublicationList subConfig;
	/**
	 * Starts true, and only invalidate changes it; nothing here sets it back to true.
	 */
	private boolean valid = true;
	/**
	 * True for snapshots rebuilt from cached data at startup; InitTask.applyState skips the
	 * background threads and network work for them.
	 */
	private boolean restored = false;
	
	/**
	 * Package-visible result of the config fetch that InitTask.applyState stores here; null until
	 * that fetch runs.
	 */
	ServerApi.AppInfo initState;

	public boolean isNotRestored() {
		return restored == false;
	}
	
	public AppState(int status) {
		statusCode = status;
		timestamp = System.currentTimeMillis();
		localeCode = Locale.getDefault().toString();
		if (AppSession.getInstance() != null)
			initCountryCode = AppSession.getInstance().getCountryCode();
	}

	public AppState(int status, boolean restored) {
		this(status);
		this.restored = restored;
	}

	public IssuePositionList getSecondaryConfig() {
		return secondaryConfig;
	}
	
	public PublicationList getSubConfig() {
		return subConfig;
	}

	public String getInitCountryCode() {
		return initCountryCode;
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public com.obnomex.p4p.catalog.AppConfig getConfig() {
		return config;
	}

	public ProductCatalog getRemoteConfig() {
		return remoteConfig;
	}

	public Vector<PdfDocument> getRoutes() {
		return routes;
	}

	public PdfDocument getSelectedRoute() {
		return selectedRoute;
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void invalidate() {
		valid = false;
	}

	public boolean isRestored() {
		return restored;
	}
	
	public boolean isValid() {
		return valid;
	}

	public void setSecondaryConfig(IssuePositionList secCompanyInfo) {
		secondaryConfig = secCompanyInfo;
	}
	
	public void setConfig(com.obnomex.p4p.catalog.AppConfig config) {
		this.config = config;
	}

	public void setSubConfig(PublicationList payConfig) {
		this.subConfig = payConfig;
	}

	
	public void setRemoteConfig(ProductCatalog remoteConfig) {
		this.remoteConfig = remoteConfig;
	}

	public void setRoutes(Vector<PdfDocument> routes) {
		this.routes = routes;
	}

	public void setSelectedRoute(PdfDocument selectedRoute) {
		this.selectedRoute = selectedRoute;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Lists only the scalar fields; the config objects, routes and init state are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AppState{");
		sb.append("mTimestamp=").append(timestamp);
		sb.append(", mLocaleCode='").append(localeCode).append('\'');
		sb.append(", mStatusCode=").append(statusCode);
		sb.append(", mInitCountryCode='").append(initCountryCode).append('\'');
		sb.append(", mValid=").append(valid);
		sb.append(", mIsRestoredState=").append(restored);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Example: a snapshot built at 1000 ms and queried at 4500 ms reports 3500.
	 */
	public long getAgeMillis() {
		return System.currentTimeMillis() - timestamp;
	}

}
