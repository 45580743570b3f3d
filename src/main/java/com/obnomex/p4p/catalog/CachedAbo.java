/*
 * Base for abos whose last successful check and start of offline grace are persisted in the app's
 * issue store, under the abo's id plus 10000. Subclasses supply one status fetch and the
 * serialization of their own fields. verify retries that fetch and then updates the static CACHE
 * and the issue store's abo list according to the result. getAllValid reads the same CACHE to
 * decide which abos count as valid. reportStatus posts device, app and place details to the
 * configured abo status URL.
 */
package com.obnomex.p4p.catalog;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.swmh.abo.AboAccessChecker;
import com.obnomex.util.HttpRequests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * <p>An abo whose check state is persisted in the issue store.</p>
 */
public abstract class CachedAbo  implements AboFilter{

	// keyed by id; the persisted state is stored under id + 10000
	public static final SparseArray<CachedAbo> CACHE = new SparseArray<CachedAbo>();

	/**
	 * FAILED_TO_CHECK is kept apart from INVALID because a failed check leaves the stored state in
	 * place, while INVALID removes the abo.
	 */
	public enum AboStatus   {


		VALID,
		INVALID,
		FAILED_TO_CHECK;

	}

	// instance id (used as key for CACHE!)
	private int id = 0;

	//indicates if cachedAbo was not converted from external to standalone (internal) abo
	protected boolean fromExternal = false;

	public CachedAbo(int id, boolean fromExternal) {
		// A negative id is rejected, because id + 10000 is used as the store key and id as the
		// CACHE key.
		if(id < 0) throw new IllegalArgumentException("supplied id must be >= 0!");
		this.id = id;
		this.fromExternal = fromExternal;

		// External abos are neither loaded nor registered here; they enter CACHE only once verify
		// returns VALID.
		if (!fromExternal) {
			boolean load = false;
			synchronized(this) {
				byte[] state;
				try {
					state = App.getInstance().getIssueStore().load(this.id+10000);

					if(state != null) {
						DataInputStream  dataIn = new DataInputStream(new ByteArrayInputStream(state));

						long time;
						time = dataIn.readLong();
						// A stored zero stands for a missing date, matching what saveState writes
						// for null.
						if(time == 0) {
							this.lastCheck = null;
						} else {
							this.lastCheck = new Date(time);
						}

						time = dataIn.readLong();
						if(time == 0) {
							this.lastSync = null;
						} else {
							this.lastSync = new Date(time);
						}

						// readState runs before the subclass's own field initializers, so it must
						// only set fields that have no initializer, or the values it reads are
						// overwritten.
						readState(dataIn);
						load = true;
					}
				} catch (Throwable e) {
					load = false;
				}
			}

			if(load) {
				synchronized(CACHE) {
					CachedAbo check = CACHE.get(this.id);
					if(check == null) {
						CACHE.put(this.id, this);
						App.getInstance().getIssueStore().addCachedAbo(this);
					} else if(check != this) {
						CACHE.remove(this.id);
						CACHE.put(this.id, this);
						App.getInstance().getIssueStore().removeCachedAbo(check);
						App.getInstance().getIssueStore().addCachedAbo(this);
					}
				}
			}
		}
	}

	/**
	 * An abo counts when its last check is under 24 hours old, or, if older, when its grace period
	 * started less than 7 days ago. An abo that was never checked is skipped.
	 */
	public static List<CachedAbo> getAllValid() {
		ArrayList<CachedAbo> rs = new ArrayList<CachedAbo>();

		synchronized(CACHE) {
			for(int i = 0; i < CACHE.size(); i++) {
				CachedAbo c = CACHE.get(CACHE.keyAt(i));
				boolean valid = true;
				if (c.lastCheck != null) {
					long diff = c.currentDate().getTime() - c.lastCheck.getTime();
					// 24 hours is 86,400,000 ms; a zero or negative difference, as with a clock
					// set back, falls through to the grace rules.
					if (diff > 0l && diff < (24l*60l*60l*1000l)) {
						valid = true;
					} else {


						// The first expired check starts the grace period now and persists it, and
						// the abo still counts as valid this time.
						if (c.lastSync == null) {
							c.lastSync = c.currentDate();
							c.saveState();
						} else {
							long syncDiff = c.currentDate().getTime() - c.lastSync.getTime();
							// Example: a grace period that started 2 days ago gives 172,800,000
							// ms, which is below 604,800,000 (7 days), so the abo stays valid.
							valid = syncDiff > 0l && syncDiff < 7l*24l*60l*60l*1000l;
						}
					}
				} else {
					valid = false;
				}
				if(valid) rs.add(c);
			}
		}

		return rs;
	}

	/**
	 * Returns true once the POST returns without throwing; any exception is printed and yields
	 * false.
	 */
	public static boolean reportStatus(int[] pdfPlaceIds, String aboType, boolean status) {
		try {
			String udid = AppSession.getInstance().getHashedAndroidId();
			String appid =  AppSession.getInstance().getAppId(); 
			String app = AppConfig.current.appName;
			String application_id = AppConfig.current.getEffectiveName();
			
			String os = "Android-"+android.os.Build.VERSION.RELEASE;
			// The OS string is capped at 16 characters.
			if (os.length() > 16) os = os.substring(0, 16);

			// The device string is built backwards from ";" plus the screen class, then model,
			// then manufacturer, and is kept to at most 32 characters.
			String device = ";"+AppConfig.current.getScreenClass();

			String model = android.os.Build.MODEL ;
			String manufacturer = android.os.Build.MANUFACTURER ;

			// can we afford 2 chars manufacturer, and 32 added up in total?
			int pos = 32 - device.length();

			// can we afford the whole model + ";" ?
			if (pos > model.length()) {
				device = model + device;

				// can we afford the whole manufacturer + ";" ?
				if ((32 - device.length()) > manufacturer.length()) {
					device = manufacturer + ";" + device;
				} else if ((32 - device.length()) > 3) {
					// Example: with a 15-character device string, 17 characters remain; a
					// 20-character manufacturer is cut to 16 characters, and with ";" the result
					// is exactly 32.
					device = manufacturer.substring(0, (32 - device.length())-1)
							+ ";" + device;
				}
			} else {
				// The model is cut to the characters left, which fills the string to exactly 32.
				device = model.substring(0, pos) + device;
			}

			String lang = Locale.getDefault().toString();
			String country = AppSession.getInstance().getCountryCode();

			HashMap<String, String> values = new HashMap<String, String>();
			values.put("udid", udid);
			values.put("country", country);
			values.put("language", lang);
			values.put("device", device);
			values.put("os",os);
			values.put("app", app);
			values.put("application_id", application_id);
			values.put("sys", "android");
			if (appid != null) {
				values.put("appid", appid);
			}
			JSONArray placeArray = new JSONArray();
			for (int i=0; i < pdfPlaceIds.length; i++) {
				placeArray.put(pdfPlaceIds[i]);
			}
			values.put("pdf_place_id", placeArray.toString());
			if (aboType != null) {
				// The abo type is cut to its first 12 characters.
				values.put("abotype", aboType.length() > 12 ?  aboType.substring(0, 12) : aboType);
			}
			if (status) {
				values.put("status", "1");
			} else {
				values.put("status", "0");
			}

			HttpRequests.postWithHeaders(App.getInstance().getAppState().getConfig().getAboStatusUrl(), values);

			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	private Date lastCheck = null;
	private Date lastSync = null;


	/** checks the status of the abo, retrying with a pause in between */
	public AboStatus verify() {
		// Up to three fetches are made, with a 5-second sleep after every failed one, including
		// the last, so the calling thread can block for about 15 seconds.
		int retries = 0;

		AboStatus status = AboStatus.FAILED_TO_CHECK;
		while(retries < 3) {
			status = this.fetchStatus();
			if(status == AboStatus.FAILED_TO_CHECK) {
				try {
					Thread.sleep(5000);
				} catch (Throwable t) {}
				Log.e("ExtAbo", "check retry "  + (++retries));
			} else {
				break;
			}
		}

		switch(status) {
		case FAILED_TO_CHECK:
			// do NOT change lastCheck
			if(lastCheck != null) {
				if(lastSync == null) {
					lastSync = currentDate();
					this.saveState();
				}
			}
			break;
		case INVALID:
			// Removes the cached entry and its persisted state, then announces the change in
			// document access.
			this.removeFromStore();

			App.getInstance().notifyDocAccessUpdated();
			// A logout is tracked only for abos that were not flagged as external.
			if (this.fromExternal == false) {
				App.getInstance().getTracker().trackExternalAboLogout(false);
			}

			break;
		case VALID:
			// A success stamps the check time and ends any grace period before the abo is
			// registered and saved.
			lastCheck = currentDate();
			lastSync = null;
			synchronized(CACHE) {
				CachedAbo store = 	CACHE.get(this.id);
				if(store == null) {
					CACHE.put(this.id, this);
				} else if(store != this) {
					CACHE.remove(this.id);
					CACHE.put(this.id, this);
					App.getInstance().getIssueStore().removeCachedAbo(store);
				}
				App.getInstance().getIssueStore().addCachedAbo(this);
			}
			this.saveState();
			App.getInstance().notifyDocAccessUpdated();

			{
				// collect the ids of all groups whose latest document this abo allows
				JSONArray productIds = new JSONArray();
				try {
					for (ProductGroup g : App.getInstance().getAppState().getRemoteConfig().getGroups()) {

						final PdfDocument arbitraryDocument = g.latestDocument;

						// The cast requires the subclass to implement AboAccessChecker; any
						// failure in the loop is swallowed, leaving the ids collected so far.
						if (((AboAccessChecker) this).isAllowed(arbitraryDocument)) {
							productIds.put(g.groupId);
						}
					}
				} catch(Throwable t) {}

				Date validUntil = this.getDate();
				String abo = this.getAboProductId();

				App.getInstance().getTracker().trackExternalAboLogin(this.fromExternal, productIds, validUntil, abo);
				// Once cleared, later successful verifies report the login as not external.
				this.fromExternal = false;
			}
			break;
		}
		return status;
	}

	/**
	 * Same removal as an INVALID result, but always tracked as a logout with true.
	 */
	public void logoutFromExternal() {
		this.removeFromStore();

		App.getInstance().notifyDocAccessUpdated();
		App.getInstance().getTracker().trackExternalAboLogout(true);
	}

	/**
	 * Clears the CACHE entry and the issue store's abo list before deleting the persisted record
	 * at id + 10000 and committing.
	 */
	public void removeFromStore() {
		synchronized(CACHE) {
			CachedAbo obj = CACHE.get(this.id);
			CACHE.remove(this.id);

			if(obj != null) App.getInstance().getIssueStore().removeCachedAbo(obj);


			DataCache  store = App.getInstance().getIssueStore();
			// Without a store, only the in-memory entries are removed.
			if(store == null) return;

			store.remove(this.id + 10000);
			store.commit();
		}
	}

	/**
	 * Record layout: lastCheck in ms, lastSync in ms (0 for null), then the subclass data; the
	 * constructor reads these in the same order.
	 */
	public final synchronized boolean saveState() {
		try {
			DataCache  store = App.getInstance().getIssueStore();
			int id = this.id + 10000;

			ByteArrayOutputStream  byteOut = new ByteArrayOutputStream();
			DataOutputStream  dataOut = new DataOutputStream(byteOut);

			dataOut.writeLong(lastCheck == null ? 0l : lastCheck.getTime());
			dataOut.writeLong(lastSync == null ? 0l : lastSync.getTime());

			this.writeState(dataOut);
			store.store(id, byteOut.toByteArray());
			// Returns the store's commit result; any exception, including a missing store, gives
			// false.
			return store.commit();
		} catch(Throwable t) {}

		return false;
	}

	/**
	 * Every time comparison in this class uses the session clock through this method, so a
	 * subclass can override it.
	 */
	protected Date currentDate() {
		return AppSession.getInstance().now();
	}

	/**
	 * Returns false only when a check happened within the last 24 hours, inclusive, and no grace
	 * period is running. Example: a check 2 hours ago with no grace period gives false.
	 */
	public boolean isValid() {
		if (lastCheck == null) {
			return true;
		}
		if (lastSync != null) {
			return true;
		}

		/*
		 * check for more than 24 hours old
		 */
		long diff = currentDate().getTime() - lastCheck.getTime();

		return !(diff >= 0l && diff <= (24l*60l*60l*1000l));
	} 

	/**
	 * The two methods must read and write the same fields in the same order, since they share one
	 * stored record.
	 */
	protected abstract boolean readState(DataInput dataIn) throws IOException;
	protected abstract boolean writeState(DataOutput dataOut) throws IOException;

	protected abstract String getAboProductId();
	
	/**
	 * Performs a single attempt; verify adds the retries.
	 */
	protected abstract AboStatus fetchStatus();
	/**
	 * Its result is passed to the login tracking as the valid-until date.
	 */
	protected abstract Date getDate();
}
