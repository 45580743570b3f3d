package com.obnomex.p4p.tmgs;

import java.util.HashMap;
import java.util.List;

/**
 * Stores article bookmarks.
 */
public abstract class BookmarkStore {

	/**
	 * Keyed by article id. The same article id under another document is not treated as the same
	 * bookmark.
	 */
	protected volatile HashMap<String, TMGSBookmark> mBookmarkedArticlesById = new HashMap<String, TMGSBookmark>();

	/**
	 * Access the list of all stored bookmarks.
	 * @return list of bookmarks
	 * @see BookmarkStore#addBookmark(TMGSItem) adding/removing bookmarks
	 */
	public abstract List<TMGSBookmark> getBookmarks();

	/**
	 * Add a bookmark to store the given TMGS item.
	 * @param containingItem item returned by the archive search
	 * @return the new bookmark
	 * 
	 * @see BookmarkStore#removeBookmark(TMGSBookmark) removing bookmarks
	 */
	public abstract TMGSBookmark addBookmark(TMGSItem containingItem);

	/**
	 * Removes a bookmark from store
	 * @param bookmark a stored bookmark
	 */
	public abstract boolean removeBookmark(TMGSBookmark bookmark);

	/**
	 * Looks up the stored bookmark for the given item by its article id.
	 * 
	 * @return the bookmark if its document id matches the item's, otherwise null
	 */
	public TMGSBookmark getBookmarkForArticle(TMGSItem meta) {
		if (meta == null) return null;
		
		TMGSBookmark b = mBookmarkedArticlesById.get(meta.articleId);
		// Document ids are compared with ==. A bookmark counts only when its article id and
		// document id both match the item.
		if(b != null && b.getDocumentId() == meta.documentId){
			return b;
		}
		return null;
	}

	/**
	 * When called the method is supposed to save internal data in case it is
	 * changed in memory and then attempt to sync the changes.
	 */
	public abstract void saveAndSync();

}
