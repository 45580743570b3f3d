/*
 * Callbacks for a collection refreshing, a collection updated, and the theme list changing.
 */
package com.obnomex.swmh.xmlfeatures;

public interface ThemeListener {

	public void onCollectionUpdated(ArticleCollection coll);
	
	public void onCollectionRefreshing(ArticleCollection coll);
	
	public void onThemesChanged();
}
