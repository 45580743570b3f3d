/*
 * Keeps lists of PdfDocument grouped by integer theme id and persists them through the
 * PersistentStore base as a single binary entry under key 1. save serializes the whole map into
 * that entry and then calls the base save; load clears the map, calls the base load and rebuilds
 * the map from the entry. addArticlesToTheme changes memory only, while removeArticles saves right
 * away. parseArticle fills defaults into a JSON object, changing the caller's object, before
 * handing it to PdfDocument.fromJson.
 */
package com.obnomex.swmh.xmlfeatures;

import android.util.SparseArray;

import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.util.PersistentStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCache extends PersistentStore {

	/**
	 * Theme id to its documents; a key appears once a document is added or loaded for it, and
	 * stays even when its list becomes empty.
	 */
	private SparseArray<List<PdfDocument>> articlesByTheme = new SparseArray<List<PdfDocument>>();
	
	public ArticleCache(String file, byte[] secKey) {
		super(file, secKey);
		
		this.setEnabled(true);
	}
	
	public void addArticlesToTheme(Collection<PdfDocument> articles, int themeId) {
		for (PdfDocument article: articles) {
			if (article == null)
				continue;
			
			// A new list is only put into the map when its first article is actually added;
			// duplicates are found with contains, so equality decides.
			List<PdfDocument> documents = this.articlesByTheme.get(themeId);
			if (documents == null)
				documents = new ArrayList<PdfDocument>();
			
			if (!documents.contains(article)) {
				documents.add(article);
				this.articlesByTheme.put(themeId, documents);
			}
		}
	}
	
	public void removeArticles(Collection<PdfDocument> articles) {
		for (PdfDocument article: articles) {
			// The list is found by the article's own group id, so an article added under a
			// different theme id is not removed.
			List<PdfDocument> documents = this.articlesByTheme.get(article.getGroupId());
			if (documents != null && documents.contains(article)) {
				documents.remove(article);
				this.articlesByTheme.put(article.getGroupId(), documents);
			}
		}
		
		// Saves even when nothing was removed.
		this.save();
	}
	
	public List<PdfDocument> getArticlesForTheme(ProductGroup theme) {
		List<PdfDocument> result = null;
		
		// Returns the stored list itself, so changes to it change the cache; null for a null theme
		// or an unknown id.
		if (theme != null)
			result = this.articlesByTheme.get(theme.getGroupId());
		
		return result;
	}
	
	@Override
	public synchronized boolean load() {
		// Cleared first so a failed base load leaves an empty cache instead of stale entries.
		this.articlesByTheme.clear();
		if (!super.load()) {
			return false;
		}
		
		// entry 1 holds the documents per theme
		try {
			byte[] b = this.getData(1);
			if (b != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(bais);
				
				// Layout: theme count, then per theme its id, document count and documents, as
				// written by save.
				int themeCount = dis.readInt();
				for (int i = 0; i < themeCount; i++) {
					int themeId = dis.readInt();
					int docCount = dis.readInt();
					ArrayList<PdfDocument> documents = new ArrayList<PdfDocument>();
					
					for (int j = 0; j < docCount; j++)
						documents.add(PdfDocument.read(dis));
					
					this.articlesByTheme.put(themeId, documents);
				}
			}
		} catch (Throwable err) {
			// Themes read before the error stay in the map.
			return false;
		}

		return true;
		
	}
	
	@Override
	public synchronized boolean save() {
		boolean result = false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(this.articlesByTheme.size());
			for (int i = 0; i < this.articlesByTheme.size(); i++) {
				dos.writeInt(this.articlesByTheme.keyAt(i));
				
				List<PdfDocument> docs = this.articlesByTheme.valueAt(i);
				dos.writeInt(docs.size());
				for (int j = 0; j < docs.size(); j++) {
					PdfDocument doc = docs.get(j);
					
					// Written with writeV10 but read back with PdfDocument.read, so the two
					// formats must stay compatible.
					doc.writeV10(dos);
				}
			}
			
			this.putData(1, baos.toByteArray());
			// If serializing throws, the result stays false and the base save is not called.
			result = super.save();
			
		} catch (Throwable err) {
			
		}
		return result;
	}
	
	public static PdfDocument parseArticle(JSONObject json, ProductGroup parent, ProductCatalog productCatalog) throws JSONException {
		if (!json.has("media_size"))
			json.put("media_size", 0);

		if (!json.has("pdf_size"))
			json.put("pdf_size", 0);

		// derive the full release date from the timestamp when it is missing
		if ((!json.has("release_date_full") || json.getString("release_date_full").length() == 0) && json.has("release_date_full_ts")) {
			long rdts = json.getLong("release_date_full_ts");
			Date rdd = new Date(rdts * 1000);
			String sdd = new SimpleDateFormat("dd/MM/yy").format(rdd);
			json.put("release_date_full", sdd);
		}

		PdfDocument result = com.obnomex.p4p.catalog.PdfDocument.fromJson(json, parent, productCatalog);

		return result;
	}
	

}
