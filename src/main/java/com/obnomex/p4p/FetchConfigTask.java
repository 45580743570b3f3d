/*
 * Unregisters this device's app id on the server and, if the server confirms, reloads the app
 * configuration. doInBackground returns the fresh AppInfo or null. onPostExecute maps that to the
 * callback: null gives false, a valid result gives true, and an invalid one gives false and
 * installs the result's app id.
 */
package com.obnomex.p4p;

import java.text.SimpleDateFormat;

import com.obnomex.util.HttpRequests;
import org.json.JSONArray;
import org.json.JSONObject;

public class FetchConfigTask extends P4PAsyncTask2 {
	private String appId;

	public interface Callback {
		void onResult2(boolean success);
	}

	private Callback listener;

	public FetchConfigTask(String appId, Callback listener) {
		this.listener = listener;
		this.appId = appId;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		boolean success = false;
		ServerApi.ResultFlag resultFlag = null;

		String resetAppIdUrl = App.getInstance().getAppState().getConfig().getUnregisterDeviceUrl();

		ServerApi.AppInfo appInfo = null;

		String appid = this.appId;
		String udid = AppSession.getInstance().getHashedAndroidId();

		SimpleDateFormat dateFormat = ServerApi.dateFormat;

		try {
			resultFlag = new ServerApi.ResultFlag();

			// The hashed device id and the stored app id go as query parameters, e.g. base +
			// "?udid=H&appid=A".
			resetAppIdUrl += "?udid=" + udid + "&appid=" + appid;

			HttpRequests.HttpResponse<String> response = HttpRequests.get(resetAppIdUrl);
			String body = "";
			if (response.isSuccessful()) {
				body = response.getBody();
				JSONArray result = new JSONArray(body);
				JSONObject entry = result.getJSONObject(0);
				resultFlag.enabled = entry.getString("status").equalsIgnoreCase("ok");
				if (!resultFlag.enabled)
					entry.optString("error", "error");

				success = true;
			}
		} catch (Throwable ex) {

		}

		// The session app id is cleared before the config reload; when the server did not confirm,
		// no reload happens and null is returned.
		if (success && resultFlag.enabled) {
			AppSession.getInstance().setAppId(null);
			appInfo = App.getInstance().fetchAppConfig(false);
		}

		return appInfo;
	}

	@Override
	protected void onPostExecute(Object obj) {
		
		if(obj == null) {
			listener.onResult2(false);
			return;
		}

		ServerApi.AppInfo result = (ServerApi.AppInfo) obj;
		if (result != null) {
			if (result.isValid)
			{	
				listener.onResult2(true);
				return;
			}
			else
			{
				// The callback runs before initAppId, so it sees the state before the new app id
				// is installed.
				listener.onResult2(false);
				App.getInstance().initAppId(result.appId);
				return;				
			}
		}

	}

}
