/*
 * Callback told which downloader a finished download belongs to.
 */
package com.obnomex.util.download;

public interface CompletionListener 
{
	public void onCompleted(Downloader d);
}
