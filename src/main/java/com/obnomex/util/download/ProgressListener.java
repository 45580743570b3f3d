/*
 * Callback receiving a downloader's progress against its maximum, and its status codes.
 */
package com.obnomex.util.download;

public interface ProgressListener
{
	public void onProgress(Downloader d, int progress, int progressMax);
	public void onStatus(Downloader downloader, int status);
}
