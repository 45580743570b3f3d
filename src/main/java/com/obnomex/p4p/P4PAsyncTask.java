/*
 * Lets subclasses implement a no-argument doInBackground and start themselves on a given executor
 * or on one of App's two schedulers.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class P4PAsyncTask extends AsyncTask<Void, Void, Boolean> {

	protected abstract Boolean doInBackground();

	@Override
	protected final Boolean doInBackground(Void... params) {
		return doInBackground();
	}
	
	public void executeOnExecutor(Executor exec)
	{
		// The cast selects the varargs overload with a null parameter array.
		executeOnExecutor(exec, (Void[])null);
	}
	
	public void executeOnP4PExecutor() {
		executeOnExecutor(App.getScheduler(), (Void[]) null);
	}

	public void executeOnP4PReportingExecutor() {
		executeOnExecutor(App.getBackgroundScheduler(), (Void[]) null);
	}
}
