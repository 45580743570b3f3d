/*
 * Process-wide singleton, created by init, that keeps article state in files under one cache
 * directory: read article ids in .artread, per-theme update dates in .themeUpdateDates, per-theme
 * article lists in .theme<listId> and per-article JSON in .article<articleId>.<issueId>. The
 * constructor loads the first two into memory. loadArticle looks for content in order: the
 * article's JSON file, the issue's page media, the articles of ThemeManager's themes, and finally
 * the server through ArticleUpdateTask. Listeners are held weakly and told about read state
 * changes and update results; update results are also posted to EventBus.
 */
package com.obnomex.swmh.xmlfeatures;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.html.MediaRepository;
import com.obnomex.p4p.html.PageMedia;
import com.obnomex.util.HttpRequests;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleManager {
	
	public interface ArticleListener {
		void onArticleRead(Article article);
		void onArticleUpdated(Article article, boolean ok);
	}
	
	// === Static ===
	private static ArticleManager instance = null;

	public static void init(String cacheDir) {
		instance = new ArticleManager(cacheDir);
	}
	public static ArticleManager getInstance() {
		return instance;
	}
	
	// === Fields ===
	private WeakHashMap<ArticleListener, Void> listeners = new WeakHashMap<>();
	private File cacheDir;
	private List<Integer> readArticleIds;
	private SparseArray<Date> themeUpdateDates;
	/**
	 * PageMedia per document id, filled by getTheme; failed loads are not stored, so they are
	 * retried on the next call.
	 */
	private SparseArray<PageMedia> mediaCache = new SparseArray<>();
	
	// === Constructor ===
	private ArticleManager(String cacheDir) {
		this.cacheDir = new File(cacheDir);
		if (!this.cacheDir.exists())
			this.cacheDir.mkdirs();
		
		readArticleIds = new ArrayList<>();
		themeUpdateDates = new SparseArray<>();
		
		FileInputStream fis = null;
		DataInputStream dis = null;
		
		// Each file is an int count followed by that many entries; a read error keeps the entries
		// read so far.
		synchronized (this) {
			try {
				readArticleIds.clear();
				
				File file = new File(this.cacheDir, ".artread");
				if (file.exists()) {
					fis = new FileInputStream(file);
					dis = new DataInputStream(fis);
					
					int size = dis.readInt();
					for (int i = 0; i < size; i++)
						readArticleIds.add(dis.readInt());
				}
			} catch (Throwable err) {
				
			} finally {
				try {
					fis.close();
					dis.close();
				} catch (Throwable err) {
				}
			}
		}
		
		themeUpdateDates.clear();
		
		fis = null;
		dis = null;
		
		try {
			File file = new File(this.cacheDir, ".themeUpdateDates");
			if (file.exists()) {
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				
				int size = dis.readInt();
				for (int i = 0; i < size; i++) {
					int catId = dis.readInt();
					// Each date is stored as milliseconds since the epoch.
					Date date = new Date(dis.readLong());
					themeUpdateDates.put(catId, date);
				}
			}
		} catch (Throwable err) {
			
		} finally {
			try {
				fis.close();
				dis.close();
			} catch (Throwable err) {
			}
		}
	}
	
	// === Public Methods ===
	
	public PageMedia getTheme(PdfDocument doc) {
		PageMedia result = null;

		if (doc != null) {
			Integer id = doc.getId();
			
			// A cached value wins; otherwise media is loaded only when the document's download
			// state is 3.
			if (mediaCache.get(id) != null) {
				result = mediaCache.get(id);
			} else {

				int status = App.getInstance().createIssueDownload(doc).getState();
				if (status == 3) {
					PageMedia media = MediaRepository.getInstance().loadForDocument(doc);

					if (media != null) {
						mediaCache.put(id, media);
						result = media;
					}
				}
			}
		}
		
		return result;
	}
	
	public boolean loadArticle(Article article, boolean ignoreServer) {
		boolean result = false;
		
		if (article == null)
			return result;
		
		boolean needsUpdate = false;
		
		// Without an issue the result stays false; an article that already has content needs no
		// lookup.
		if (article.getIssue() != null) {
			if (!article.hasContent()) {
				JSONObject json = null;

				DataInputStream dis = null;
				FileInputStream fis = null;

				try {
					// Article 12 in issue 345 gives ".article12.345", the same name
					// saveArticleMetadata and deleteArticleFile use.
					String filename = ".article" + article.getArticleId() + "." + article.getIssueId();
					File file = new File(cacheDir, filename);
					if (file.exists()) {
						fis = new FileInputStream(file);
						dis = new DataInputStream(fis);

						String jsonString = dis.readUTF();
						json = new JSONObject(jsonString);
					}
				} catch (Throwable err) {

				} finally {
					try {
						fis.close();
						dis.close();
					} catch (Throwable err) {
					}
				}

				if (json != null)
					article.applyJson(json);

				if (!article.hasContent()) {
					if (App.getInstance() != null && App.getInstance().getIssueStore() != null) {
						PdfDocument issue = App.getInstance().getIssueStore().getDocument(article.getIssueId());

						PageMedia theme = ArticleManager.getInstance().getTheme(issue);
						article.fillFromIssue(theme);
					}

					if (!article.hasContent()) {

						int artId = article.getArticleId();
						int page = article.getPage();
						int quicksearchId = article.getIssueId();

						JSONObject themeJson = null;

						if (ThemeManager.getInstance() != null && ThemeManager.getInstance().getThemes() != null) {
							themeLoop:
							for (ArticleCollection tmpTheme : ThemeManager.getInstance().getThemes()) {
								for (Article tmpArticle : tmpTheme.getArticles()) {

									// A match needs the same article id, page and issue id; the
									// first match ends both loops.
									if ((tmpArticle.getArticleId() == artId) && (tmpArticle.getPage() == page) && (tmpArticle.getIssueId() == quicksearchId)) {
										//this is our theme
										themeJson = tmpArticle.toJson();
										break themeLoop;
									}
								}
							}
						}

						if (themeJson != null)
							article.applyJson(themeJson);

						if (!article.hasContent()) {
							needsUpdate = true;
						}
					}
				}
			}
			
			if (!needsUpdate)
				result = true;
		}
		
		// The server request is only started when ignoreServer is true; it runs asynchronously, so
		// this call still returns false and the outcome arrives through listeners.
		if (!result && ignoreServer) {
			List<Article> needUpdate = new ArrayList<>();
			needUpdate.add(article);
			this.updateArticles(needUpdate, ignoreServer);
		}
		
		return result;
	}
	
	public Date getThemeUpdateDate(ArticleCollection theme) {
		// Null when no date was saved for that list id.
		return themeUpdateDates.get(theme.getListId());
	}

	public List<Article> loadThemeArticles(ArticleCollection theme) {
		List<Article> result = new ArrayList<>();
		
		DataInputStream dis = null;
		FileInputStream fis = null;
		
		try {
			// Same layout as exportArticles and saveThemeArticles write; a missing file gives an
			// empty list, a read error the articles read so far.
			String filename = ".theme" + theme.getListId();
			File file = new File(cacheDir, filename);
			if (file.exists()) {
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				
				int size = dis.readInt();
				for (int i = 0; i < size; i++)
					result.add(new Article(dis));
			}
		} catch (Throwable err) {
			
		} finally {
			try {
				fis.close();
				dis.close();
			} catch (Throwable err) {
			}
		}
		
		return result;
	}
	
	public synchronized boolean isArticleRead(int articleid) {
		boolean result = false;
		// Negative ids are never reported as read.
		if (articleid > -1)
			result = readArticleIds.contains(articleid);
		return result;
	}
	
	public synchronized void markArticleRead(Article article) {
		if (article.getArticleId() > -1) {
			// Boxed so that remove below picks remove(Object); an int would remove by index
			// instead.
			Integer idd = article.getArticleId();
			if (!readArticleIds.contains(idd)) {
				readArticleIds.add(idd);
				// The file is rewritten and listeners told only when the set actually changes.
				saveReadArticles();
				
				notifyArticleRead(article);
			}
		}
	}
	
	public synchronized void markArticleUnread(Article article) {
		if (article.getArticleId() > -1) {
			Integer idd = article.getArticleId();
			if (readArticleIds.contains(idd)) {
				readArticleIds.remove(idd);
				saveReadArticles();
				
				// Unread changes also go through onArticleRead.
				notifyArticleRead(article);
			}
		}
	}
	
	public void deleteArticleFile(Article article) {
		try {
			if (article != null) {
				String filename = ".article" + article.getArticleId() + "." + article.getIssueId();
				File file = new File(cacheDir, filename);
				file.delete();
			}
		} catch (Throwable err) {
		}
	}
	
	public void updateArticles(List<Article> articles, boolean ignoreServer) {
		
		ArticleUpdateTask task = new ArticleUpdateTask(articles);

		if (ignoreServer) {
			// With ignoreServer the task runs on the thread pool and can overlap other tasks;
			// otherwise it uses AsyncTask's default executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	public File exportArticles(List<Article> articles, String filename) {
		File file = null;
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		
		try {
			file = new File(cacheDir, filename);
			// Overwrites any existing file; on any error the method returns null.
			fos = new FileOutputStream(file, false);
			dos = new DataOutputStream(fos);
			
			dos.writeInt(articles.size());
			for (int i = 0; i < articles.size(); i++)
				articles.get(i).writeToStream(dos);
		} catch (Throwable err) {
			file = null;
		} finally {
			try {
				fos.close();
				dos.close();
			} catch (Throwable err) {}
		}
		
		return file;
	}
	
	public void saveArticleMetadata(Article article, JSONObject metadata) {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		
		try {
			String filename = ".article" + article.getArticleId() + "." + article.getIssueId();
			File file = new File(cacheDir, filename);
			fos = new FileOutputStream(file, false);
			dos = new DataOutputStream(fos);
			// writeUTF fails when the encoded JSON exceeds 65535 bytes; errors are swallowed.
			dos.writeUTF(metadata.toString());
		} catch (Throwable err) {
			
		} finally {
			try {
				fos.close();
				dos.close();
			} catch (Throwable err) {}
		}
	}

	public void saveThemeArticles(ArticleCollection theme, List<Article> articles, boolean saveUpdateDate) {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		
		try {
			String filename = ".theme" + theme.getListId();
			File file = new File(cacheDir, filename);
			fos = new FileOutputStream(file, false);
			dos = new DataOutputStream(fos);

			// A null list is written as a count of 0.
			if (articles != null) {
				dos.writeInt(articles.size());
				for (int i = 0; i < articles.size(); i++)
					articles.get(i).writeToStream(dos);
			} else {
				dos.writeInt(0);
			}
			
			if (saveUpdateDate)
				saveThemeUpdateDate(theme.getLastModified(), theme);
		} catch (Throwable err) {
		} finally {
			try {
				fos.close();
				dos.close();
			} catch (Throwable err) {}
		}
	}
	
	private void saveThemeUpdateDate(Date date, ArticleCollection theme) {
		if (date != null) {
			// Memory is updated first, then the whole file is rewritten from the map as int key
			// plus long milliseconds per entry.
			themeUpdateDates.put(theme.getListId(), date);
			
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			
			try {
				File file = new File(cacheDir, ".themeUpdateDates");
				fos = new FileOutputStream(file, false);
				dos = new DataOutputStream(fos);
				
				int size = themeUpdateDates.size();
				dos.writeInt(size);
				for (int i = 0; i < size; i++) {
					int key = themeUpdateDates.keyAt(i);
					Date time = themeUpdateDates.get(key);
					
					dos.writeInt(key);
					dos.writeLong(time.getTime());
				}
			} catch (Throwable err) {
				
			} finally {
				try {
					fos.close();
					dos.close();
				} catch (Throwable err) {
				}
			}
		}
	}
	
	private synchronized void saveReadArticles() {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		
		try {
			File file = new File(cacheDir, ".artread");
			fos = new FileOutputStream(file, false);
			dos = new DataOutputStream(fos);
			
			dos.writeInt(readArticleIds.size());
			// Rewrites the whole id list each time.
			for (int i = 0; i < readArticleIds.size(); i++)
				dos.writeInt(readArticleIds.get(i));
		} catch (Throwable err) {
			
		} finally {
			try {
				fos.close();
				dos.close();
			} catch (Throwable err) {
				
			}
		}
	}
	
	private void notifyArticleRead(Article article) {
		Log.d("ArticleManager", "notifyArticlesReadListeners " + article.getTitle());
		synchronized (listeners) {
			// Listeners are weak keys, so unreferenced ones drop out by themselves; a snapshot of
			// the keys is iterated while callbacks run instead of the live map.
			List<ArticleListener> listenerList = new ArrayList<>();
			for (ArticleListener listener : listeners.keySet())
				listenerList.add(listener);

			for (ArticleListener listener : listenerList)
				listener.onArticleRead(article);

		}
	}
	
	/**
	 * Each listener gets one onArticleUpdated call per article.
	 */
	static void notifyArticlesUpdated(ArticleManager inst, Collection<Article> articles, boolean updated) {
		Log.d("ArticleManager", "notifyArticleUpdatedListeners " + articles.toString());
		EventBus.post(updated ? "EvArticlesUpdated" : "EvArticlesUpdateFailed", articles);
		synchronized (inst.listeners) {
			List<ArticleListener> listenerList = new ArrayList<>();
			for (ArticleListener listener : inst.listeners.keySet())
				listenerList.add(listener);
			
			for (ArticleListener listener : listenerList) {
				for (Article a : articles)
					listener.onArticleUpdated(a, updated);
			}
		}
	}
	
	// === ArticleUpdateTask ===
	private class ArticleUpdateTask extends AsyncTask<Void, Object, Object> {
		
		private List<Article> articles = null;
		
		public ArticleUpdateTask(List<Article> articles) {
			this.articles = articles;
		}

		@Override
		protected Object doInBackground(Void... params) {
			ServerApi.Result<Boolean> postResult = null;
			
			if (this.articles != null) {
				String articlesUrl = null;

				if (App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getConfig() != null)
					articlesUrl = App.getInstance().getAppState().getConfig().getParameter("Articles");

				HashMap<String, String> input = null;
				
				try {
					
					// Request body is one field "articles" holding
					// {"articles":[{"document":issueId,"article":articleId}, ...]}; an empty list
					// sends nothing.
					JSONArray array = new JSONArray();
					for (Article a : this.articles) {
						JSONObject json = new JSONObject();
						json.put("document", a.getIssueId());
						json.put("article", a.getArticleId());
						
						array.put(json);
					}
					
					if (array.length() > 0) {
						JSONObject root = new JSONObject();
						root.put("articles", array);
						
						input = new HashMap<String, String>();
						input.put("articles", root.toString());
					}
					
				} catch (Throwable err) {
					input = null;
				}
				
				// Without a configured "Articles" URL or any articles, postResult stays null,
				// which onPostExecute reports as failure.
				if (articlesUrl != null && input != null) {
					Log.d("ArticleManager", "updateArticles url " + articlesUrl + " content " + input.toString());	
					
					postResult = new ServerApi.Result<Boolean>();
					try {
						HttpRequests.HttpResponse<String> jsonResponse = HttpRequests.postWithHeaders(articlesUrl, input);
						if (jsonResponse.isSuccessful()) {
							String postResponse = jsonResponse.getBody();
							Log.d("ArticleManager", "correct response " + postResponse);
							// The reply counts only when its first non-blank character is '['; any
							// other reply leaves value null and is reported as failure, and an
							// empty body throws and is caught below.
							if (postResponse.trim().charAt(0) == '[') {
								
								postResult.value = true;
								
								JSONArray arr = new JSONArray(postResponse);
								for (int i = 0; i < arr.length(); i++) {
									JSONObject articleJson = arr.getJSONObject(i);
									// Each returned object is matched by "articleId"; its keys
									// overwrite the article's current JSON, keys only in the old
									// JSON stay, and the merged JSON is saved to the article file
									// before being applied.
									int artId = articleJson.optInt("articleId", -1);

									for (Article a : this.articles) {
										if (a.getArticleId() == artId) {
											JSONObject oldJson = a.toJson();
											
											Iterator<String> keys = articleJson.keys();
											while (keys.hasNext()) {
												String key = keys.next();
												Object object = articleJson.get(key);
												oldJson.put(key, object);
											}
											
											saveArticleMetadata(a, oldJson);
											a.applyJson(oldJson);
										}
									}
								}
								
							} else {
								postResult.value = null;
							}
						} else {
							Log.d("ArticleManager", "error in getting response");
							postResult.success = false;
						}

					} catch (Exception err) {
						Log.d("ArticleManager", err.getMessage(), err);
						postResult.success = false;
						postResult.value = null;
					}
				}
			}
			
			return postResult;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The cast is unchecked because the task's result type is Object.
			ServerApi.Result<Boolean> id = (ServerApi.Result<Boolean>) result;
			
			super.onPostExecute(id);
			
			// Only value TRUE counts as success; the success field is not consulted.
			if (id == null || id.value == null || !id.value.booleanValue()) {
				notifyArticlesUpdated(ArticleManager.this, this.articles, false);
			} else {
				notifyArticlesUpdated(ArticleManager.this, this.articles, true);
			}
		}
		
	}
}
