/*
 * Keeps the list of monitored topic collections, saves it to a .themes file in the given
 * directory, and refreshes it from the server named by the TopicMonitor config parameter. init
 * must run first, and the constructor loads the saved list and each collection's stored articles.
 * ThemeLoadTask fetches the list in the background, then hands collections without articles to
 * ArticleDownloadTask and deleted ones to ArticleSyncTask; the download task also passes deleted
 * collections on to a sync task. These three tasks report to the registered ThemeListeners, and a
 * pending flag in the "prefs" preferences keeps MonitorToggleTask from repeating an activate or
 * deactivate already under way.
 */
package com.obnomex.swmh.xmlfeatures;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.swmh.PNPApp;
import com.obnomex.util.HttpRequests;
import com.obnomex.util.gui.ProgressDialogHost;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {

	
	/**
	 * Sends an activate or deactivate request for this app id to the monitor server and, when the
	 * server answers with status OK, records the new state as themenMonitorActive.
	 */
	private class MonitorToggleTask extends AsyncTask {
		private boolean activate;
		private Date date;
		
		@Override
		protected Object doInBackground(Object[] args) {
			String url = null;
			ServerApi.Result result = null;
			String serverUrl = ThemeManager.getMonitorUrl();
			String appId = AppSession.getInstance().getAppId();
			// Without an app id no request is made and null is returned, so onPostExecute changes
			// no preference.
			if(appId == null || appId.length() == 0) return result;
			
			SharedPreferences settings = PNPApp.getInstance2().getSharedPreferences("prefs", 0);
			// A stored pending value equal to the requested state means the same toggle is already
			// under way, so this call backs out; the default of !activate can never match.
			// Otherwise the requested state is written as pending first, and commit writes it
			// synchronously so a second task sees it.
			if(settings.contains("themenMonitorActivePending") && settings.getBoolean("themenMonitorActivePending", !activate) == activate) {
				//still waiting for an execution
				return result;
			} else {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("themenMonitorActivePending", activate);
				editor.commit();
			}
			
			try {
				if(activate) {
					url = String.format(Locale.GERMAN, "%s?action=activate&appid=%s", serverUrl, appId);
				} else {
					if(date != null) {
						
						// The date is sent as yyyy-MM-dd HH:mm:ss and URL-encoded, so the space
						// becomes a plus sign and the colons are escaped.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
						String dateStr = URLEncoder.encode(sdf.format(date), "UTF-8");
						url = String.format(Locale.GERMAN, "%s?action=deactivate&appid=%s&date=%s", serverUrl, appId, dateStr);
					} else {
						return result;
					}
				}
			} catch(Throwable e) {
				//do nothing
			}
			
			if(url != null) {
				result = new ServerApi.Result();
				try {
					HttpRequests.HttpResponse<String> response = HttpRequests.get(url);
					// Only a JSON body whose status field equals OK, ignoring case, sets value to
					// TRUE; any other status sets FALSE without touching success, while an HTTP or
					// parse failure sets success to false.
					if(response.isSuccessful()) {
						String json = response.getBody();
						JSONObject obj = new JSONObject(json);
						String status = obj.optString("status", null);
						if(status != null && status.equalsIgnoreCase("OK")) {
							result.value = Boolean.TRUE;
						} else {
							result.value = Boolean.FALSE;
						}
					} else {
						result.success = false;
					}
				} catch(Exception e) {
					result.success = false;
					result.value = null;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Object res) {
			ServerApi.Result results = (ServerApi.Result)res;
			super.onPostExecute(results);
			
			if(results != null) {
				SharedPreferences settings = PNPApp.getInstance2().getSharedPreferences("prefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				// The state flag changes only on a confirmed OK, but the pending flag is cleared
				// for any non-null result, so a failed request can be tried again.
				if(results.success && results.value != null && ((Boolean)results.value).booleanValue()) {
					//success
					editor.putBoolean("themenMonitorActive", activate);
				}
				editor.remove("themenMonitorActivePending");
				editor.commit();
			}
		}
		
		/**
		 * The validUntil argument is stored as the date sent with a deactivate request.
		 */
		public MonitorToggleTask(boolean activate, Date validUntil) {
			this.activate = activate;
			this.date = validUntil;
		}
	}
	
	/**
	 * Prunes each collection's stored articles down to those whose ids the server still lists, one
	 * collection at a time.
	 */
	private class ArticleSyncTask extends AsyncTask {
		private List<ArticleCollection> themes;
		
		@Override
		protected Object doInBackground(Object[] args) {
			//server url declaration
			String serverUrl = ThemeManager.getMonitorUrl();
			ServerApi.Result result = null;
			// execute(new Void[0]) passes an empty but non-null array, so this branch runs for the
			// callers in this class.
			if(args != null) {
				result = new ServerApi.Result();
				result.value = Boolean.TRUE;
				for(int i = 0; i < themes.size(); i++) {
					ArticleCollection col = themes.get(i);
					String url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d&onlyid=true", serverUrl, col.getListId());
					if(url != null) {
						try {
							HttpRequests.HttpResponse<String> response = HttpRequests.get(url);
							if(response.isSuccessful()) {
								String json = response.getBody();
								JSONArray ids = new JSONArray(json);
								List<Integer> foundIds = new ArrayList<Integer>();
								for(int k = 0; k < ids.length(); k++) {
									// Entries that are not numbers read as -1 and are skipped.
									int id = ids.optInt(k, -1);
									if(id > -1) foundIds.add(Integer.valueOf(id));
								}
								
								List<Article> artCollList = ArticleManager.getInstance().loadThemeArticles(col);
								if(artCollList.size() > 0) {
									List<Article> artCollDelList = new ArrayList<Article>();
									for(Article artColl : artCollList) {
										// Example: server ids [3, 5] with stored articles 3, 4 and
										// 5 put article 4 in the delete list; the collection drops
										// it and the pruned list of 3 and 5 is saved.
										if(!foundIds.contains(artColl.getArticleId())) {
											artCollDelList.add(artColl);
										}
									}
									if(artCollDelList.size() > 0) {
										col.removeArticles(artCollDelList);
										artCollList.removeAll(artCollDelList);
										ArticleManager.getInstance().saveThemeArticles(col, artCollList, false);
									}
								}
								publishProgress(new ArticleCollection[] { col });
							} else {
								// An unsuccessful response stops the whole loop, so later
								// collections are not pruned; a malformed JSON body only marks
								// value FALSE and moves on.
								result.success = false;
								return result;
							}
						} catch(JSONException e) {
							result.value = Boolean.FALSE;
						} catch(Throwable e) {
							result.success = false;
							result.value = null;
							return result;
						}
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Marks the first collection as refreshing before work starts; onProgressUpdate moves
			// this marker along the list.
			if(themes.size() > 0) {
				ThemeManager.this.notifyListeners(themes.get(0), false);
			}
		}
		

		@Override
		protected void onPostExecute(Object res) {
			super.onPostExecute((ServerApi.Result)res);
			// Every collection is reported updated at the end, including any the loop never
			// reached after an early return.
			for(int i = 0; i < themes.size(); i++) {
				ArticleCollection col = themes.get(i);
				ThemeManager.this.notifyListeners(col, true);
			}
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			// Each published collection is reported updated and the next one in the task's list is
			// marked refreshing. Example: with [A, B, C], finishing A gives A updated and B
			// refreshing; finishing C marks nothing further.
			ArticleCollection[] cols = (ArticleCollection[])progress;
			if(cols != null) {
				for(int i = 0; i < cols.length; i++) {
					ThemeManager.this.notifyListeners(cols[i], true);
				}
				if(cols.length > 0) {
					int idx = themes.indexOf(cols[cols.length - 1]);
					if(idx != -1 && idx + 1 < themes.size()) {
						ThemeManager.this.notifyListeners(themes.get(idx + 1), false);
					}
				}
			}
		}
		
		public ArticleSyncTask(List<ArticleCollection> themes) {
			// The list is copied so later changes to the caller's list do not affect the loop.
			this.themes = new ArrayList<ArticleCollection>(themes);
		}
	}
	
	/**
	 * Downloads each collection's articles, merges them with the stored ones, and saves the merged
	 * list.
	 */
	private class ArticleDownloadTask extends AsyncTask {
		
		private List<ArticleCollection> themes;
		
		@Override
		protected Object doInBackground(Object[] args) {
			//server url declaration
			String serverUrl = ThemeManager.getMonitorUrl();
			ServerApi.Result result = null;
			if(args != null) {
				result = new ServerApi.Result();
				result.value = Boolean.TRUE;
				for(int i = 0; i < themes.size(); i++) {
					ArticleCollection col = themes.get(i);
					String url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d", serverUrl, col.getListId());
					try {
						// With a stored last-modified timestamp the request carries it as a
						// URL-encoded timestamp parameter; if formatting fails the request goes
						// out without it.
						String timestamp = col.formatLastModified();
						if(timestamp != null && timestamp.length() > 0) {
							url = url + "&timestamp=" + URLEncoder.encode(timestamp, "UTF-8");
						}
					} catch(Throwable e) {
						//do nothing
					}
					if(url != null) {
						try {
							HttpRequests.HttpResponse<String> response = HttpRequests.get(url);
							if(response.isSuccessful()) {
								String json = response.getBody();
								JSONArray items = new JSONArray(json);
								List<Article> arts = new ArrayList<Article>();
								// Stored articles go in first and duplicates, judged by equals,
								// are dropped; downloaded items without an issue are ignored.
								List<Article> artCollList = ArticleManager.getInstance().loadThemeArticles(col);
								if(artCollList.size() > 0) {
									for(Article artColl : artCollList) {
										if(!arts.contains(artColl)) arts.add(artColl);
									}
								}
								for(int k = 0; k < items.length(); k++) {
									Article art = new Article(items.getJSONObject(k), col);
									if(art.getIssue() != null) {
										if(!arts.contains(art)) arts.add(art);
									}
								}
								arts = PNPApp.getInstance2().filterArticles(arts);
								// After the app's filter the list is cut to its first 500 entries
								// in the order filterArticles returns. Example: 520 entries keep
								// indices 0 to 499.
								if(arts.size() > 500) arts = arts.subList(0, Math.min(arts.size(), 500));
								col.setArticles(arts);
								ArticleManager.getInstance().saveThemeArticles(col, arts, true);
								publishProgress(new ArticleCollection[] { col });
							} else {
								// Unlike the sync task, a failed response only marks the result
								// and the loop goes on to the next collection.
								result.success = false;
							}
						} catch(JSONException e) {
							result.value = Boolean.FALSE;
						} catch(Throwable e) {
							result.success = false;
							result.value = null;
						}
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(themes.size() > 0) {
				ThemeManager.this.notifyListeners(themes.get(0), false);
			}
		}
		
		@Override
		protected void onPostExecute(Object res) {
			super.onPostExecute((ServerApi.Result)res);
			
			// Deleted collections stay marked refreshing and go to a sync task that prunes their
			// articles; the rest are reported updated.
			List<ArticleCollection> colsToSync = new ArrayList<ArticleCollection>();
			for(int i = 0; i < themes.size(); i++) {
				ArticleCollection col = themes.get(i);
				if(col.isDeleted()) {
					colsToSync.add(col);
					ThemeManager.this.notifyListeners(col, false);
				} else {
					ThemeManager.this.notifyListeners(col, true);
				}
			}
			if(colsToSync.size() > 0) new ArticleSyncTask(colsToSync).execute(new Void[0]);
		}
		
		@Override
		protected void onProgressUpdate(Object[] progress) {
			ArticleCollection[] cols = (ArticleCollection[])progress;
			if(cols != null) {
				for(int i = 0; i < cols.length; i++) {
					ThemeManager.this.notifyListeners(cols[i], true);
				}
				if(cols.length > 0) {
					int idx = themes.indexOf(cols[cols.length - 1]);
					if(idx != -1 && idx + 1 < themes.size()) {
						ThemeManager.this.notifyListeners(themes.get(idx + 1), false);
					}
				}
			}
		}
		
		public ArticleDownloadTask(List<ArticleCollection> themes) {
			this.themes = new ArrayList<ArticleCollection>(themes);
		}
	}
	
	/**
	 * Runs fetchThemeList in the background behind an optional blocking progress dialog, then
	 * schedules article work for the new list.
	 */
	private class ThemeLoadTask extends AsyncTask {
		private ProgressDialogHost dialogHost;
		
		
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchThemeList(ThemeManager.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(dialogHost != null) dialogHost.showBlockingProgressDialog();
		}

		@Override
		protected void onPostExecute(Object themes) {
			super.onPostExecute((ServerApi.Result)themes);
			if(dialogHost != null) dialogHost.hideBlockingProgressDialog();
			// Listeners hear onThemesChanged before any per-collection refresh is announced.
			notifyAllChanged(ThemeManager.this);
				
			List<ArticleCollection> colsToDownload = new ArrayList<ArticleCollection>();
			List<ArticleCollection> colsToSync = new ArrayList<ArticleCollection>();
			for(int i = 0; i < ThemeManager.this.themes.size(); i++) {
				ArticleCollection col = ThemeManager.this.themes.get(i);
				// Collections without articles are downloaded; deleted ones with articles are only
				// synced; all others get no refreshing notice and no task.
				if(col.isEmpty() || col.getArticles().size() == 0) colsToDownload.add(col);
				else if(col.isDeleted()) colsToSync.add(col);
				else continue;
				ThemeManager.this.notifyListeners(col, false);
			}
			if(colsToDownload.size() > 0) new ArticleDownloadTask(colsToDownload).execute(new Void[0]);
			if(colsToSync.size() > 0) new ArticleSyncTask(colsToSync).execute(new Void[0]);
				
		}

		public ThemeLoadTask(ProgressDialogHost host) {
			dialogHost = host;
		}
	}
	
	/**
	 * Set only by init; getInstance returns null before that.
	 */
	private static ThemeManager instance;

	/**
	 * Weak keys let a listener drop out once nothing else references it; the map serves only as a
	 * set.
	 */
	private WeakHashMap<ThemeListener, Void> listeners = new WeakHashMap<ThemeListener, Void>();
	
	/**
	 * Replaced by a new list in fetchThemeList, so a list obtained earlier from getThemes may no
	 * longer be the current one.
	 */
	private List<ArticleCollection> themes;
	private File dir;
	
	
	/**
	 * Reads the TopicMonitor parameter from the app config, or returns null while any link of that
	 * chain is missing.
	 */
	private static String getMonitorUrl() {
		if(App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getConfig() != null) {
			return App.getInstance().getAppState().getConfig().getParameter("TopicMonitor");
		} else {
			return null;
		}
	}
	
	public static ThemeManager getInstance() {
		return instance;
	}
	
	public static void init(String rootDir) {
		instance = new ThemeManager(rootDir);
	}
	
	/**
	 * Returns null without an app id; otherwise a Result whose value is the new list, null when
	 * the server lists no themes, or success false on failure.
	 */
	static ServerApi.Result fetchThemeList(ThemeManager man) {
		String serverUrl = ThemeManager.getMonitorUrl();
		ServerApi.Result result = null;
		String appId = AppSession.getInstance().getAppId();
		if(appId == null || appId.length() == 0) return result;
		try {
			String url = null;
			try {
				url = String.format("%s?action=list&appid=%s", serverUrl, appId);
			} catch(Throwable e) {
				//do nothing
			}
			if(url != null) {
				result = new ServerApi.Result();
				try {
					HttpRequests.HttpResponse<String> response = HttpRequests.get(url);
					if(response.isSuccessful()) {
						//check if we got an array
						String json = response.getBody();
						String testJson = json.trim();
						// A body whose trimmed text starts with '[' is parsed as the new list; any
						// other successful body empties the list.
						if(testJson.charAt(0) == '[') {
							List<ArticleCollection> cols = new ArrayList<ArticleCollection>();
							JSONArray items = new JSONArray(json);
							// Holds the manager's lock, the same monitor saveThemes and the
							// constructor use, so the list swap and the save happen together.
							synchronized(man) {
								for(int i = 0; i < items.length(); i++) {
									ArticleCollection col = new ArticleCollection(items.getJSONObject(i));
									cols.add(col);
									// Each new collection gets mergeFrom with the previous list
									// before man.themes is replaced below.
									col.mergeFrom(man.themes);
								}
								result.value = cols;
								man.themes = cols;
								man.saveThemes();
							}
						} else {
							//no themes
							synchronized(man) {
								man.themes.clear();
								man.saveThemes();
							}
							result.value = null;
						}
					} else {
						result.success = false;
					}
				} catch(Throwable e) {
					result.success = false;
					result.value = null;
				}
			}
		} catch(Throwable e) {
			//do nothing
		}
		
		return result;
	}
	
	static void notifyAllChanged(ThemeManager man) {
		synchronized(man.listeners) {
			// Keys are copied to a list first so the weak map is not iterated while a callback
			// runs.
			ArrayList<ThemeListener> l = new ArrayList<ThemeListener>();
			for(ThemeListener obj : man.listeners.keySet()) {
				l.add(obj);
			}
			for(ThemeListener obj : l) {
				obj.onThemesChanged();
			}
		}
	}
	
	private ThemeManager(String rootDir) {
		dir = new File(rootDir);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		themes = new ArrayList<ArticleCollection>();
		synchronized(this) {
			themes.clear();
			
			DataInputStream in = null;
			FileInputStream inStr = null;
			try {
				// The file holds an int count followed by that many serialized collections,
				// matching saveThemes; each collection's articles come from ArticleManager. A read
				// error stops loading and keeps the collections read so far.
				File inFile = new File(dir, ".themes");
				if(inFile.exists()) {
					inStr = new FileInputStream(inFile);
					in = new DataInputStream(inStr);
					int num = in.readInt();
					for(int i = 0; i < num; i++) {
						ArticleCollection col = new ArticleCollection(in);
						col.setArticles(ArticleManager.getInstance().loadThemeArticles(col));
						themes.add(col);
					}
				}
			} catch(Throwable e) {
				// do nothing
			} finally {
				try {
					if(inStr != null) inStr.close();
					if(in != null) in.close();
				} catch(Throwable e) {
					// do nothing
				}
			}
		}
		SharedPreferences settings = PNPApp.getInstance2().getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Clears a pending toggle left by an earlier run so it cannot make MonitorToggleTask back
		// out.
		editor.remove("themenMonitorActivePending");
		editor.commit();
	}
	
	/**
	 * Writes the format the constructor reads: the count, then each collection's own write output;
	 * the file is overwritten, not appended, and errors are swallowed.
	 */
	private synchronized void saveThemes() {
		DataOutputStream out = null;
		FileOutputStream outStr = null;
		
		try {
			File outFile = new File(dir, ".themes");
			outStr = new FileOutputStream(outFile, false);
			out = new DataOutputStream(outStr);
			out.writeInt(themes.size());
			for(int i = 0; i < themes.size(); i++) {
				themes.get(i).write(out);
			}
		} catch(Throwable e) {
			//do nothing
		} finally {
			try {
				outStr.close();
				out.close();
			} catch(Throwable e) {
				//do nothing
			}
		}
	}
	
	public void updateMonitorState(AppState appState, DataCache dataCache) {
		// Needs a remote config; otherwise nothing happens. Each collection then recomputes its
		// visibility and is reported updated.
		if(appState == null || appState.getRemoteConfig() == null) return;
		for(ArticleCollection col : themes) {
			col.refreshVisible();
			notifyListeners(col, true);
		}
		
		List<PdfDocument> headerVisDocuments = new ArrayList<PdfDocument>();
		// product groups are iterated but contribute no documents
		for(ProductGroup xpg : appState.getRemoteConfig().getGroups()) {
		}
		//newest first
		Collections.sort(headerVisDocuments, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((PdfDocument)o2).getReleaseDateFull().compareTo(
						((PdfDocument)o1).getReleaseDateFull());
				}
			}
		);
		
		boolean hasCurrentDocs = false;
		for(int i = 0; i < headerVisDocuments.size(); ++i) {
			
			PdfDocument mday = headerVisDocuments.get(i);
			hasCurrentDocs = true;
		}
		
		SharedPreferences settings = PNPApp.getInstance2().getSharedPreferences("prefs", 0);
		// The default of !hasCurrentDocs makes a missing flag agree, so no toggle is sent; a task
		// runs only when the stored state differs from whether current documents exist.
		boolean prevActive = settings.getBoolean("themenMonitorActive", !hasCurrentDocs);
		if(hasCurrentDocs && !prevActive) {
			//try to re-enable monitor
			new MonitorToggleTask(true, null).execute(new Void[0]);
		} else if(!hasCurrentDocs && prevActive) {
			new MonitorToggleTask(false, null).execute(new Void[0]);
		}
	}
	
	public List<ArticleCollection> getThemes() {
		// Returns the live list itself, not a copy.
		return themes;
	}

	public void refreshThemes(ProgressDialogHost dialogHost) {
		new ThemeLoadTask(null).execute(new Void[0]);
	}
	
	private void notifyListeners(ArticleCollection coll, boolean updated) {
		// Null is rejected up front; updated collections also go out on the EventBus as
		// evThemeUpdated, refreshing ones do not.
		Objects.requireNonNull(coll);
		
		synchronized(this.listeners) {
			ArrayList<ThemeListener> l = new ArrayList<ThemeListener>();
			for(ThemeListener obj : this.listeners.keySet()) {
				l.add(obj);
			}
			for(ThemeListener obj : l) {
				if(updated) obj.onCollectionUpdated(coll);
				else obj.onCollectionRefreshing(coll);
			}
			if(updated) EventBus.post("evThemeUpdated", coll);
		}
	}
}
