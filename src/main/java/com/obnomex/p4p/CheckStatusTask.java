/*
 * Asks the server whether the app id may be reset. A background GET to the configured reset URL
 * yields Boolean TRUE only when the reply parses and its first entry reports success, and
 * onPostExecute hands that result to the callback.
 */
package com.obnomex.p4p;

import java.text.SimpleDateFormat;

import com.obnomex.util.HttpRequests;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckStatusTask extends P4PAsyncTask2 {

	public interface Callback
	{
		void onResult(boolean result);
	}

	private Callback listener;
	
	private String token=null;
	
	public CheckStatusTask(String token, Callback listener)
	{
		this.listener = listener;
		this.token = token;
	}
		
	protected Object doInBackground(Object[] params)
	{
		boolean success = false;
		ServerApi.StatusFlag resultFlag = null;
		String resetAppIdUrl = App.getInstance().getAppState().getConfig().getResetAppIdUrl();

		String hashedAndroidId = AppSession.getInstance().getHashedAndroidId();

		SimpleDateFormat dateFormat = ServerApi.dateFormat;
				
		try {
			resultFlag = new ServerApi.StatusFlag();
			
			HttpRequests.HttpResponse<String> response = HttpRequests.get(resetAppIdUrl);
			String body = "";
			if (response.isSuccessful()) {
				body = response.getBody();
				JSONArray result = new JSONArray(body);
				JSONObject entry = result.getJSONObject(0);
				// Expects a JSON array whose first object holds a status; for [{"status":"OK"}]
				// the comparison ignores case, so enabled becomes true.
				resultFlag.enabled = entry.getString("status").equalsIgnoreCase("ok");
				if ( !resultFlag.enabled )
					entry.optString("error", "error");

				success = true;
			}			
		}catch (Throwable ex){
			
		}
		
		// A non-success HTTP reply, an unparsable body, a missing field or any other exception
		// inside the try leaves success false, so the callback gets FALSE.
		if ( success && resultFlag.enabled )
			return Boolean.TRUE;
		return Boolean.FALSE;
	}
	
	protected void onPostExecute(Object obj)
	{
		Boolean result = (Boolean)obj;
		listener.onResult(result);
	}
	
}
