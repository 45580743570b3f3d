/*
 * Parses a cached page file's name into its fields: a one-character prefix, then
 * underscore-separated base-36 parts for book id, page id, timestamp and variant. These fields are
 * exposed for ranking: time comes from the timestamp, sequence is its calendar year, priority is
 * its month and index is the variant. getPage looks the page up lazily and keeps the first
 * non-null result.
 */
package com.obnomex.p4p.cache;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.util.sort.Ranked;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class CacheEntry implements Ranked {

	/**
	 * Set when the name has five parts instead of getPartCount's count, as the names
	 * PageGroup.saveEntry writes do.
	 */
	protected boolean temporary = false;
	protected char prefix = '.';
	protected File file;
	protected int bookId;
	protected int pageId;
	protected Date date;
	protected int year;
	protected int month;
	protected int variant;
	private PdfDocument cachedPage;
	
	/**
	 * Tries the remote config, then the download store. Exceptions are swallowed, so null means
	 * not found or failed, and a null result is looked up again on the next call.
	 */
	public PdfDocument getPage(){
		if( cachedPage == null ){
			try {
				cachedPage = App.getInstance().getAppState().getRemoteConfig().getDocument( pageId );
				if( cachedPage == null ){
					cachedPage = App.getInstance().getDownloadStore().findDocument( pageId);
				}
			}catch( Throwable ex ){}
		}
		return cachedPage;
	}
	
	@Override
	public long getTime() {
		return date.getTime();
	}
	@Override
	public int getSequence() {
		return year;
	}
	@Override
	public int getPriority() {
		return month;
	}
	
	protected CacheEntry( File file, PageCache cache ){
		this.file = file;
		this.prefix = file.getName().charAt( 0 );
		// name after the prefix: bookId_pageId_time_variant[_suffix], all in base 36
		String[] segments = file.getName().substring( 1 ).split( "_" );

		// Any other part count throws, and a bad base-36 part throws NumberFormatException, so
		// PageCache.createEntry returns null for such files.
		if( segments.length == this.getPartCount() ){
			this.temporary = false;
		}else if( segments.length == 5 ){
			this.temporary = true;
			this.variant = Integer.parseInt( segments[ 4 ], 36);
		}else{
			throw new IllegalArgumentException();
		}

		int idx = 0;
		bookId = Integer.parseInt( segments[ idx++], 36);
		pageId = Integer.parseInt( segments[ idx++], 36);

		Calendar c = Calendar.getInstance();
		// The timestamp is in epoch milliseconds; year and month follow the default time zone, and
		// month counts from 0.
		c.setTimeInMillis( Long.parseLong( segments[ idx++], 36) );
		this.date = c.getTime();
		this.year = c.get( Calendar.YEAR );
		this.month = c.get( Calendar.MONTH );
		int weekday = c.get( Calendar.DAY_OF_WEEK );
		int day = c.get( Calendar.DATE );
		
		variant = Integer.parseInt( segments[ idx++], 36);
	}
	
	public CacheEntry(){}
	
	protected int getPartCount(){
		return 4;
	}
	
    public File getFile(){
        return file;    
    }

	public int getBookId() {
		return bookId;
	}
	
	public int getPageId(){
		return pageId;
	}

	public int getVariant(){
	    return variant;
	}
	
	public Date getDate(){
		return date;
	}

    @Override
    public int getIndex(){
        return this.variant;
    }
    
    public char getPrefix(){
    	return this.prefix;
    }

	@Override
	public String toString(){
		return super.toString();
	}

	/**
	 * Seconds since the last change, or 0 without a file; File.lastModified also gives 0 for a
	 * missing file.
	 */
	public long getModifiedTime(){
		return file == null? 0 : file.lastModified() / 1000;
	}
}
