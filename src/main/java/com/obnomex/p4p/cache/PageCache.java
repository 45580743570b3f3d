/*
 * Keeps page bitmaps as files in one directory and indexes them by page id into PageGroup objects.
 * init creates the shared instance and its directory. loadEntries or reload then scans the
 * directory, turns each file into a CacheEntry by its first-character prefix, and fills the flat
 * entries list and the groups map. save writes a bitmap shrunk to fit maxBytes, removeGroup
 * deletes a page's files, and onChanged is the hook groups call after each change.
 */
package com.obnomex.p4p.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class PageCache{
	
	protected int maxBytes;
	protected File directory;
	protected Vector<CacheEntry> entries;
	protected HashMap<Integer, PageGroup> groups;
	/**
	 * Maps a name prefix to the entry class that createEntry builds by reflection; each class
	 * needs a public (File, PageCache) constructor.
	 */
	protected static Hashtable<Character, Class<? extends CacheEntry>> entryTypes = new Hashtable<Character, Class<? extends CacheEntry>>();
	private static char[] prefixes;
	
	/**
	 * Computed once and cached: '.' comes first, then the registered prefixes in enumeration
	 * order, so types registered after the first call are left out.
	 */
	public static char[] getPrefixes(){
		if( prefixes == null ){
			prefixes = new char[entryTypes.size()+1];
			prefixes[0] = '.';
			Enumeration<Character> keys = entryTypes.keys();

			int i = 1;
			while( keys.hasMoreElements() ){
				prefixes[ i++ ] = keys.nextElement();
			}
		}
		return prefixes;
	}
	
	public void onChanged() {
	}

    /**
     * Example: bookId 10, pageId 35, time 36 and variant 0 give ".a_z_10_0".
     */
    public static String formatEntryName( int bookId, int pageId, long time, int variant ){
        return String.format( ".%1$s_%2$s_%3$s_%4$s",
        	Integer.toString( bookId, 36 ),
            Integer.toString( pageId, 36 ),
            Long.toString( time, 36 ),
            Integer.toString( variant, 36 ) );
    }

    /**
     * Same layout with no variant value. loadGroup takes such a path and matches files whose
     * names, after their prefix, start with it.
     */
    public static String formatGroupName( int bookId, int pageId, long time ){
        return String.format( ".%1$s_%2$s_%3$s_%4$s",
        	Integer.toString( bookId, 36 ),
            Integer.toString( pageId, 36 ),
            Long.toString( time, 36 ),
            "" );

    }

	protected static PageCache instance;

	public static PageCache getInstance(){
		return instance;
	}

	public static boolean init( Context context ){
		
		File parent = context.getExternalFilesDir(null);
		instance = new PageCache();
		// 200 * 1024 = 204800 bytes caps the uncompressed ARGB size that save allows.
		return instance.setup( parent, ".bookmarks", 200 * 1024 );
	}
	
	protected PageCache(){
		new LinkedList<>();
	}

	public boolean setup( File parent, String name, int maxBytes ){

		this.maxBytes = maxBytes;
		this.directory = new File( parent, name );
		if( !this.directory.exists() ){
			return this.directory.mkdirs();
		}
		return true;
	}

	public boolean reload(){
		return this.loadEntries( null );
	}
	
	public boolean loadEntries( AppState state ){

		try{
			entries = new Vector<CacheEntry>();
			groups = new HashMap<Integer, PageGroup>();
			
			// listFiles returns null when the directory is missing, and the catch turns that into
			// false.
			File[] files = this.directory.listFiles();

			// newest files first
			Arrays.sort( files, new Comparator(){

				@Override
				public int compare( Object a, Object b ){
					return Long.valueOf( ( (File) b ).lastModified() ).compareTo( ( (File) a ).lastModified() );
				}} );

			for( int i = 0; i < files.length; i++ ){
				
				CacheEntry entry = this.createEntry( files[ i ] );
				if( entry == null ){ continue; }

				this.entries.add( entry );
				PageGroup group = groups.get( entry.pageId );
				// The first file seen for a page id, which is the newest, sets the group date.
				// Because addEntry inserts at the head, each group's list ends up oldest first.
				if( group == null ){
					groups.put(entry.pageId, group = new PageGroup( this, entry.bookId, entry.pageId, entry.date ) );
				}
				group.addEntry( entry );
			}

			return true;

		}catch( Throwable ex ){
			return false;
		}
	}
	
	public PageGroup loadGroup( String path ){
		try {
			// The path's first character is its prefix and is dropped; the remaining parts give
			// book id, page id and time.
			String[] segments = path.substring( 1 ).split( "_" );
			int idx = 0;

			final int bookId = Integer.parseInt( segments[ idx++ ], 36);
			final int pageId = Integer.parseInt( segments[ idx++ ], 36);

			Date date = new Date( Long.parseLong( segments[ idx++ ], 36) );
			PageGroup group = new PageGroup(this, bookId, pageId, date);

			final String[] names = new String[ getPrefixes().length ];
			for( int i = 0; i < names.length; i++ ){
				names[ i ] = this.getPrefixes()[ i ] + path.substring( 1 );
			}

			File[] files = this.directory.listFiles( new FilenameFilter() {

				@Override
				public boolean accept( File dir, String filename ) {
					for( int i = 0; i < names.length; i++ ){
						if( filename.startsWith( names[ i ] ) ){
							return true;
						}
					}
					return false;
				}
			} );
			
			for( int i = 0; i < files.length; i++ ){
				
				CacheEntry entry = this.createEntry( files[ i ] );
				if( entry == null ){ continue; }

				// Plain entries go to the main list and, unless temporary, record their variant;
				// prefixed entries go to that prefix's list.
				if( entry.getPrefix() == '.' ){
					group.entries.add( entry );
					if( !entry.temporary ){
						group.variants.add( entry.variant );	
					}
				}else{
					group.entriesByPrefix.get( entry.getPrefix()).add( entry );
				}
			}

			return group;

		}catch( Throwable ex ){
			return null;
		}
	}

	public CacheEntry save( Bitmap bitmap, String name ){
		
		CacheEntry entry = null;
		FileOutputStream output = null;
		try {
			File file = new File( this.directory, name );
			// With no bitmap, only an empty file is created, or kept if it already exists, and
			// wrapped in an entry.
			if( bitmap == null ){
				if( !file.exists() ){
					file.createNewFile();
				}
				entry = new DefaultEntry( file, this );
				return entry;
			}
			output = new FileOutputStream( file );
			int totalBytes = bitmap.getWidth() * bitmap.getHeight() * 4;
			if( totalBytes > maxBytes ){

				// scale down keeping the aspect ratio so the ARGB size fits maxBytes
				double ratio = (double) bitmap.getWidth() / bitmap.getHeight(); 
				// Solves w*h*4 = maxBytes with w/h = ratio. For a 1000x500 bitmap and 204800
				// bytes, ratio 2 gives x = 320, so the result is 320x160, exactly 204800 bytes.
				double x = Math.sqrt( maxBytes * ratio / 4 );
				
				int width = (int) Math.round( x );
				int height = (int) Math.round( x / ratio );
				Point target = new Point( width, height );
				
				bitmap = Bitmap.createScaledBitmap( bitmap, target.x, target.y, true );
			}
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, output );
			entry = new DefaultEntry( file, this );
			
		}catch( Throwable ex ){
			// Any failure, including a name the entry constructor can't parse, yields null; the
			// close in finally also tolerates a stream that was never opened.
			entry = null;
		}finally{
			try{
				output.close();
			}catch( Throwable ex ){
			}
		}

		return entry;
	}
	
	/**
	 * A '.' prefix skips the registry. An unregistered prefix leaves cls null and, like any
	 * reflection or parse error, ends in null, which callers skip.
	 */
	protected CacheEntry createEntry( File file ) {
		try {
			char prefix = file.getName().charAt( 0 );
			if( prefix == '.' ){
				return new DefaultEntry( file, this );
			}

			Class<? extends CacheEntry> cls = entryTypes.get( prefix );
			Constructor<? extends CacheEntry> ctor = cls.getConstructor( File.class, PageCache.class );
			return ctor.newInstance( file, this );

		} catch (Throwable e) {}
		return null;
	}

	public boolean deleteEntry( CacheEntry entry ){
		try{
			return entry.file.delete();

		}catch( Throwable ex ){
			return false;
		}
	}

	/**
	 * Deletes each file in the group's main list, drops it from the flat list, then forgets the
	 * group; returns false for an unknown page id.
	 */
	public boolean removeGroup(int pageId) {
		PageGroup group = groups.get( pageId );
		if( group == null ){ return false; }
		
		Iterator<CacheEntry> it = group.getEntries().iterator();
		while( it.hasNext() ){
			CacheEntry entry = it.next();
			entries.remove( entry );

			this.deleteEntry( entry );
		}

		groups.remove( pageId );
		return true;
	}

	public List<CacheEntry> getEntries() {
		return entries;
	}
}
