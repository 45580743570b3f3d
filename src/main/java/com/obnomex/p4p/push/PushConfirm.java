/*
 * Reports to the messaging server that a push notification with a given track id was opened, as
 * one kind of queued push request. isReady gathers the base URL, application name and hashed
 * device id into fields and checks network and app state. send then posts those values as headers
 * and reads a status from the JSON reply, so isReady must run before send.
 */
package com.obnomex.p4p.push;

import android.text.TextUtils;

import app.analytics.TrackingManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.HttpRequests;

import java.util.HashMap;

import org.json.JSONArray;

public class PushConfirm extends PushRequest
{
  protected String trackId = null;
  protected String apiBaseUrl = null;
  protected String applicationId = null;
  protected String udid = null;
  
  
  public PushConfirm(String trackId_)
  {
    trackId = trackId_;
  }
  
  
  @Override
  public boolean isReady()
  {
    // With tracking off the request counts as ready, and send returns true at once, so it leaves
    // the queue without any network call.
    if(TrackingManager.getInstance().isTrackingOff())
      return true;
    
    try
    {
      apiBaseUrl = PushManager.get().getApiBaseUrl();
      applicationId = com.obnomex.p4p.AppConfig.current.getEffectiveName();
      udid = AppSession.getInstance().getHashedAndroidId();
      
      AppState state = App.getInstance().getAppState();
      
      // No network, a restored app state or any empty value keeps the request waiting; an
      // exception while gathering values also yields false.
      return
          (AppSession.isNetworkAvailable()
          && state != null
          && !state.isRestored()
          && !TextUtils.isEmpty(apiBaseUrl)
          && !TextUtils.isEmpty(applicationId)
          && !TextUtils.isEmpty(udid));
    }
    catch(Throwable ignore)
    { ignore.printStackTrace(); }
    
    return false;
  }
  
  @Override
  public boolean send()
  {
    if(TrackingManager.getInstance().isTrackingOff())
      return true;
    
    try
    {
      HashMap<String, String> headers = new HashMap<String, String>();
  
      headers.put("applicationId", applicationId);
      headers.put("udid", udid);
      headers.put("trackId", trackId);
      
      
      HttpRequests.HttpResponse<String> cr = HttpRequests.postWithHeaders(apiBaseUrl + "/msg/pushmsg/confirm", headers);
      
      if(cr.isSuccessful())
      {
        String body = cr.getBody();
        
        // The reply is read as a JSON array whose first object holds the status; OK and ERROR both
        // count as handled, so neither is retried, while other statuses, a failed response or a
        // parse error return false.
        String status = new JSONArray(body).getJSONObject(0).getString("status");
        if(status.equalsIgnoreCase("OK"))
          return true;
        else if(status.equalsIgnoreCase("ERROR"))
          return true;
      }
    }
    catch(Throwable ignore)
    { ignore.printStackTrace(); }
    
    return false;
  }
  
  
  //--------------------------------
  @Override
  public boolean equals(Object o)
  {
    if(this == o)
      return true;
    if(o == null || PushConfirm.class != o.getClass())
      return false;
  
    PushConfirm that = (PushConfirm) o;
  
    // Equality and hash use only the track id, so two confirmations for the same id are equal.
    return ((trackId != null) ? trackId.equals(that.trackId) : (that.trackId == null));
  }

  @Override
  public int hashCode()
  {
    return (trackId != null ? trackId.hashCode() : 0);
  }
}
