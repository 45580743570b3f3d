package com.obnomex.p4p.datasource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gives a {@link DataSource.DataModel} access to the cache file of the {@link DataSource} loading it.
 */
interface DataCacheWriter {
	/**
	 * Returns null when the data source has no new cache file; the caller then reads the server
	 * response without caching it.
	 */
	OutputStream openNewDataCacheOutputStream() throws IOException;
}
