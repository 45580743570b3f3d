/*
 * Checks a subscription key against the server in the background. It loads the status from the
 * config's register-device URL with the key and the hashed Android id. On an ok status, it stores
 * the returned app id in the session and applies the returned payments through
 * applyRemoteProducts.
 */
package com.obnomex.p4p;

public class LoginTask extends P4PAsyncTask2 {

	private LoginCallback callback;
	private String key;


	@Override
	protected Object doInBackground(Object[] params) {
		String registerDeviceUrl = App.getInstance().getAppState().getConfig().getRegisterDeviceUrl();

		ServerApi.Result<ServerApi.SubscriptionStatus> res = ServerApi.loadStatus(registerDeviceUrl,key, AppSession.getInstance().getHashedAndroidId());

		ServerApi.SubscriptionStatus result = null;

		// A failed request returns null, so the callback receives null; a status that is not ok is
		// passed back without touching the session.
		if (!res.success) {
			return null;
		} else {
			result = res.value;
			if (result.ok) {
				AppSession.getInstance().setAppId(result.appId);
				App.getInstance().applyRemoteProducts(result.payments, App.getInstance().getAppState(), App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(),false,true);
			}
		}


		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		ServerApi.SubscriptionStatus subscriptionStatus = (ServerApi.SubscriptionStatus) result;
		callback.onResult(subscriptionStatus);
	}

	public LoginTask(String key, LoginCallback callback) {
		this.callback = callback;
		this.key = key;
	}

	public interface LoginCallback {
		public abstract void onResult(ServerApi.SubscriptionStatus result);
	}
}
