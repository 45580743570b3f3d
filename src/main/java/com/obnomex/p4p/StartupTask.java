/*
 * Startup work in the background. It flushes pending purchases, then fetches the app config when
 * AppConfig.useCache is set, and otherwise calls refreshSsoAndInit. doInBackground returns 0 for
 * success, 1 for failure and 2 when the server reports a changed app. In that last case
 * App.initAppId takes over and the listener is not called. The blocking progress dialog is shown
 * in onPreExecute and hidden in onPostExecute.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogHost;

public class StartupTask extends P4PAsyncTask2 {

	private StartupListener listener;
	private ProgressDialogHost dialog;


	@Override
	protected Object doInBackground(Object[] params) {
		App.getInstance().flushPendingPurchases(false);

		boolean onlyRefreshLocalProducts = true;
		boolean doPushRegistration = true;

		// With useCache, a null result, or one that is neither valid nor changed, falls through to
		// return 1.
		if (AppConfig.useCache) {
			ServerApi.AppInfo result = App.getInstance().fetchAppConfig(true);

			if (result != null) {
				if (result.isValid) {
					return 0;
				}

				if (result.appChanged) {

					// initAppId runs on the activity's UI thread when an activity exists;
					// otherwise it runs directly on this background thread.
					if (App.getInstance().getActivity() != null) {
						App.getInstance().getActivity().runOnUiThread(new ShowMessageRunnable(this, result));
					} else {
						App.getInstance().initAppId(result.appId);
					}

					return 2;
				}
			}
		} else {
			return App.getInstance().refreshSsoAndInit(App.getInstance().getAppState(), App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(),onlyRefreshLocalProducts,doPushRegistration) ? 0 : 1;
		}

		return 1;
	}

	@Override
	protected void onPostExecute(Object result) {

		Integer p = (Integer)result;

		if (dialog != null) {
			dialog.hideBlockingProgressDialog();
		}

		// p is never null, because every path of doInBackground returns an Integer.
		if (p != 2 && listener!=null) {
			listener.onDone(p==0?true:false);
		}
	}

	public StartupTask(StartupListener listener, ProgressDialogHost dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	protected void onPreExecute() {
		if (dialog != null) {
			dialog.showBlockingProgressDialog();
		}
	}

	public interface StartupListener {
		public abstract void onDone(boolean result);
	}
}
