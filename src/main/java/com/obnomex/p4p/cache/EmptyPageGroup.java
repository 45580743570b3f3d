/*
 * A page group with no cache, ids of -1 and no date. Its add, create and remove operations do
 * nothing, so it holds no entries and reports no variants.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.List;

public class EmptyPageGroup extends PageGroup {

    public EmptyPageGroup() {
        super( null, -1, -1, null );
    }

    @Override
    public void addEntry( CacheEntry entry ){
    }
    
	@Override
	public List<CacheEntry> getEntries() {
		return entries;
	}

	@Override
	public boolean hasVariant( int variant ){
		return false;
	}

	@Override
	public CacheEntry createEntry( Bitmap bitmap, int variant ){
		return null;
	}

	@Override
	public void removeVariant( int variant ){
		return;
	}
}
