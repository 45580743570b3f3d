/*
 * Collects the cache entries of one page: a main list of '.'-prefixed entries, one list per other
 * prefix, and the set of permanent variants. New entries are written through the owning PageCache,
 * which is told via onChanged after each change.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PageGroup{
	
	LinkedList<CacheEntry> entries;
	Hashtable<Character, LinkedList<CacheEntry>> entriesByPrefix;
	HashSet<Integer> variants;
	PageCache cache;
	int bookId;
	int pageId;
	Date date;
	
	/**
	 * Inserts at the head, while createEntry and saveEntry append; temporary entries don't add to
	 * variants.
	 */
	public void addEntry( CacheEntry entry ){
		if( !entry.temporary ){
			this.variants.add( entry.variant );
		}
		entries.add( 0, entry );
		cache.onChanged();
	}

	/**
	 * cache.save gets null, so only an empty file named by formatEntryName is created; the variant
	 * is then recorded as present.
	 */
	public CacheEntry createEntry( Bitmap bitmap, int variant ){
		
		CacheEntry entry = cache.save( null,PageCache.formatEntryName(
				this.bookId, 
				this.pageId,
				this.date.getTime(),
				variant ));
		
		if( entry == null ){ return null; }

		this.variants.add( variant );
		this.entries.add( entry );
		cache.onChanged();
		return entry;
	}
	
	public CacheEntry saveEntry( Bitmap bitmap, int variant ){

		// extra fifth name part marks the entry as temporary
		CacheEntry entry = cache.save( bitmap, 
				String.format( ".%1$s_%2$s_%3$s_%4$s_%5$s",
						Integer.toString( this.bookId, 36 ),
						Integer.toString( this.pageId, 36 ),
						Long.toString( this.date.getTime(), 36 ),
						Integer.toString( variant, 36 ),
						Integer.toString( (int) (System.currentTimeMillis() >> 10), 36 ) ) );

		if( entry != null ){
			entry.temporary = true;
		}

		if( entry == null ){ return null; }
		
		this.entries.add( entry );
		cache.onChanged();
		return entry;
	}

	/**
	 * Deletes the files of permanent entries with this variant; temporary copies stay in the list.
	 */
	public void removeVariant( int variant ){
		
		this.variants.remove( variant );
		
		Iterator<CacheEntry> it = this.entries.iterator();
		while( it.hasNext() ){
			CacheEntry entry = it.next();
			if( entry.variant == variant && !entry.temporary ){
				cache.deleteEntry( entry );
				it.remove();
			}
		}
		cache.onChanged();
	}

	public PageGroup( PageCache cache, int bookId, int pageId, Date date ){

		this.cache = cache;
		this.entries = new LinkedList<CacheEntry>();
		this.entriesByPrefix = new Hashtable<Character, LinkedList<CacheEntry>>();
		this.variants = new HashSet<Integer>();

		this.bookId = bookId;
		this.pageId = pageId;
		this.date = date;
		
		char[] prefixes = PageCache.getPrefixes();
		
		// One empty list per known prefix, so loadGroup can add to any prefix's list without a
		// null check.
		for( int i = 0; i < prefixes.length; i++ ){
			this.entriesByPrefix.put( prefixes[ i ], new LinkedList<CacheEntry>() );
		}
	}

	public List<CacheEntry> getEntries() {
		return entries;
	}

	public boolean hasVariant( int variant ){
		return this.variants.contains( variant );
	}
}
