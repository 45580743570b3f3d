/*
 * ZipDir without a folder: it keeps its id as the name, reports state 0 and lists no files. It
 * ignores state changes, file selection and deletion, and its downloads never start and always
 * report 0 of 1000.
 */
package com.obnomex.util.download;

import java.io.File;

class PreviewZip extends ZipDir
{
	String zipName;
	
	@Override
	public void selectFile(int nr){}
	
	@Override
	public String getEventName()
	{
		return "pdfZipEvent-"+getNumericId();
	}
	
	@Override
	public boolean isPreview(){return zipName.endsWith(".preview.zip");};
	
	@Override
	void setState(int state){}
	
	@Override
	public synchronized boolean delete(){return true;}
	
	@Override
	public synchronized int scaleProgress(int progressMax){return 0;}
	
	PreviewZip(DownloadManager manager, File dir, String pdfId, String currentFile, String version, long timestamp)
	{
		// The dir argument is dropped; passing null keeps the base class from building any file
		// paths.
		super(manager, null, pdfId, currentFile, version, timestamp);
		zipName = pdfId;
	}
	
	PreviewZip(DownloadManager manager, File dir, String pdfId, String [] files, String version, long timestamp)
	{
		super(manager, null, pdfId, files, version, timestamp);
		zipName = pdfId;
	}
	
	@Override
	public int getNumericId()
	{
		try
		{
			return Integer.parseInt(zipName);
		}
		catch(Throwable t){}
		
		try
		{
			// Drops the 12-character ".preview.zip" suffix, so "7.preview.zip" gives 7; other
			// names give -1.
			return Integer.parseInt(zipName.substring(0,zipName.length()-12));
		}
		catch(Throwable t){}
		return -1;
	}
	
	@Override
	public String getDirName(){return zipName;}
	
	@Override
	public File getCacheDir(){return null;};
	
	@Override
	public int getState(){return 0;};
	
	@Override
	public File[] listFiles(){return new File[]{};}
	
	@Override
	public synchronized Downloader getDownload(){return null;}
	
	@Override
	public synchronized Downloader obtainDownload(boolean doEnqueue)
	{
		// Each call builds a fresh Downloader; none is stored, so getDownload keeps returning
		// null.
		return new Downloader()
		{
			@Override
			public boolean	startDownload(){return false;}
			
			@Override
			public void		stop(){}
			
			@Override
			public void		setListener(ProgressListener lnr){}
			
			@Override
			public void addDownloadCompletedListener(CompletionListener listener){}
			
			@Override
			public int		getProgressMax(){return 1000;}
			
			@Override
			public int		getProgress(){return 0;}
			
			@Override
			public ZipDir	getZipDir(){return PreviewZip.this;}
		};
	}
}
