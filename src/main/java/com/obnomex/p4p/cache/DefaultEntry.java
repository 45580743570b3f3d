/*
 * Cache entry for files with the '.' prefix, parsed by the base constructor.
 */
package com.obnomex.p4p.cache;

import java.io.File;

public class DefaultEntry extends CacheEntry {
	
	protected DefaultEntry(File file, PageCache cache) {
		super(file, cache);
	}

	@Override
	public char getPrefix() {
		return '.';
	}
}
