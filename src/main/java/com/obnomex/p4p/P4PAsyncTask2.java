/*
 * AsyncTask base with shortcuts for running on three app executors: the general scheduler, the zip
 * download executor and the background reporting scheduler. The no-argument forms pass a null
 * params array, so doInBackground receives null instead of an empty array.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.util.download.DownloadManager;

public abstract class P4PAsyncTask2<_PARAMS, _PROGRESS, _RESULT> extends
		AsyncTask<_PARAMS, _PROGRESS, _RESULT> {	
	
	
	
	public void executeOnP4PExecutor(_PARAMS... params) {
		executeOnExecutor(App.getScheduler(), params);
	}
	
	public void executeOnP4PExecutor() {
		executeOnExecutor(App.getScheduler(), (_PARAMS[])null);
	}

	public void executeOnZipDownloadExecutor(_PARAMS... params) {
		executeOnExecutor(DownloadManager.getExecutor(), params);
	}

	public void executeOnZipDownloadExecutor() {
		executeOnExecutor(DownloadManager.getExecutor(), (_PARAMS[]) null);
	}

	public void executeOnP4PReportingExecutor(_PARAMS... params) {
		executeOnExecutor(App.getBackgroundScheduler(), params);
	}

	public void executeOnP4PReportingExecutor() {
		executeOnExecutor(App.getBackgroundScheduler(), (_PARAMS[]) null);
	}
	
	
	
}
