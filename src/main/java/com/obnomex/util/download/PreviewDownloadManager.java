/*
 * Manager installed when no accessible storage volume exists. It lists nothing and stops nothing,
 * and it hands out PreviewZip entries that have no folder on disk.
 */
package com.obnomex.util.download;

import java.util.ArrayList;
import java.util.List;

public class PreviewDownloadManager extends DownloadManager
{

	@Override
	public synchronized void stopAll(){}
	
	@Override
	public List<ZipDir> listZips()
	{
		return new ArrayList<ZipDir>();
	}
	
	@Override
	public ZipDir getZipDir(String pdfId, String currentFile, String version, long timestamp)
	{
		try
		{
			// Any failure while building the PreviewZip is swallowed and reported as null.
			return new PreviewZip(this, null,pdfId, currentFile, version, timestamp);
		}
		catch(Throwable t){}
		return null;
	}
	
	@Override
	public ZipDir getZipDirWithFiles(String pdfId, String[] files, String version, long timestamp)
	{
		try
		{
			return new PreviewZip(this, null,pdfId, files, version, timestamp);
		}
		catch(Throwable t){}
		return null;
	}

}
