/*
 * Contract for one download task: start and stop it, read its progress and register the listeners
 * it notifies.
 */
package com.obnomex.util.download;

public interface Downloader
{
	public boolean startDownload();
	public void stop();
	public void setListener(ProgressListener lnr);
	public void	addDownloadCompletedListener(CompletionListener listener);
	
	public int getProgressMax();
	public int getProgress();
	
	public ZipDir getZipDir();
}
