/*
 * Queues push-related requests and sends them on the app scheduler, and loads or saves per-device
 * messaging switches with the server. addToQueue stores a request and, at most once per
 * MIN_QUEUE_FLUSH_INTERVAL_MILLIS, starts a QueueFlusher, which takes the whole queue, hands each
 * ready request to a RequestSender and puts unready ones back. A failed send is queued again while
 * its retry count stays above zero. The app-init event also triggers a flush, and processPushOpen
 * turns an opened notification into a PushConfirm once per track id. SwitchesState handles the
 * switches through asynchronous HTTP calls whose completion arrives as bus events.
 */
package com.obnomex.p4p.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.HttpClient;
import com.obnomex.util.gui.ProgressProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager
    implements EventListener
//================================================================
{
  //----------------------------
  public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;
  
  //-----------------------------------
  protected long mLastQueueFlush = 0;
  
  /**
   * Track ids already confirmed by processPushOpen, kept only in memory for this manager's
   * lifetime, so a repeated open of the same notification is not confirmed twice.
   */
  protected HashSet<String>
      mProcessedPushOpenTrackIds = new HashSet<String>();
  /**
   * The switches state from the latest getSwitchesState call, cleared again if starting its load
   * throws.
   */
  protected SwitchesState mCurrSS = null;
  
  //===============================================================================
  protected class RequestSender
      implements Runnable
  {
    PushRequest request = null;
    
    RequestSender(PushRequest request_)
    { request = request_; }
    
    
    //-----------------------------------
    @Override
    public void run()
    {
      try
      {
        if(!request.send())
        {
          // The count is decremented before the test, so with the default of 1 it reaches 0 and a
          // failed request is dropped after one attempt; a count of 3 allows three attempts.
          if(--request.retryCount > 0)
            addToQueue(request);
        }
      }
      catch(Throwable ignore)
      { ignore.printStackTrace(); }
    }
  }
  
  //============================================
  protected class QueueFlusher
      implements Runnable
  {
    @Override
    public void run()
    {
      try
      {
        // Taking the queue with flush set installs a fresh deque, so requests put back below land
        // in the new one and this loop ends once the taken deque is drained.
        Deque<PushRequest> locQ = getQueue(true);
  
        if(!locQ.isEmpty())
        {
          PushRequest curr = locQ.pollFirst();
          RequestSender rs = null;
          
          while(curr != null)
          {
            // isReady is checked before the sender is scheduled; PushConfirm fills the fields its
            // send reads during this call.
            if(curr.isReady())
            {
              rs = new RequestSender(curr);
              mExecutor.execute(rs);
            }
            else
              addToQueue(curr);
            
            if(!locQ.isEmpty())
              curr = locQ.pollFirst();
            else
              break;
          }
        }
  
        //-----------------------------
          PushRequest curr = null;
          RequestSender rs = null;
          
          while(curr != null)
          {
            if(curr.isReady())
            {
              rs = new RequestSender(curr);
              mExecutor.execute(rs);
            }
            else
              addToQueue(curr);
    
            if(!locQ.isEmpty())
              curr = locQ.pollFirst();
            else
              break;
          }
      }
      catch(Throwable ignore)
      { ignore.printStackTrace(); }
    }
  }
  
  
  //------------------------------------------------------
  protected ScheduledExecutorService mExecutor = App.getScheduler();
  /**
   * addToQueue pushes at the head and the flusher polls from the head, so the newest request is
   * handled first; access goes through the synchronized addToQueue and getQueue.
   */
  protected Deque<PushRequest> mReqQueue = new ArrayDeque<PushRequest>();
  
  
  protected PushManager()
  {
    // Subscribing here lets requests queued before app init be flushed once init completes, even
    // inside the throttle interval.
    EventBus.subscribe("evAppInitDone", this);
  }
  
  //--------------------------------------------------------
  private static PushManager mSingleton = null;
  
  /**
   * Lazily creates the single instance on first call.
   */
  public static PushManager get()
  {
    if(mSingleton == null)
      mSingleton = new PushManager();
    
    return mSingleton;
  }
  
  
  /**
   * With flush_ true, returns the current queue and replaces it with an empty one, so the caller
   * holds the returned deque alone; with false, returns the live queue.
   */
  private synchronized Deque<PushRequest> getQueue(boolean flush_)
  {
    Deque<PushRequest> ret = mReqQueue;
    
    if(flush_)
      mReqQueue = new ArrayDeque<PushRequest>();
    
    return ret;
  }
  
  
  public String getApiBaseUrl()
  {
    try
    {
      // Any failure along this chain, such as a missing app state or config, is swallowed and
      // gives null.
      return App.getInstance().getAppState().getConfig().getMessagingApiUrl();
    }
    catch(Throwable ignore)
    {}
    
    return null;
  }
  
  public String getInAppMessagesConfirmUrl()
  {
    return getApiBaseUrl() + "/msg/inappmsg/confirm";
  }
  
  public String getInAppMessagesUrl()
  {
    return getApiBaseUrl() + "/msg/inappmsg/get";
  }
  
  
  /**
   * Starts an asynchronous load of the switches and shows a blocking progress dialog; the listener
   * is called later from SwitchesState.uiEvent. If starting the load throws, the listener is
   * called at once with no server response, so commOk and statusOk report false.
   */
  public void getSwitchesState(SwitchesListener ssl_, ProgressProvider pp_)
  {
    if(ssl_ == null || pp_ == null)
      throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
    
    SwitchesState ss = mCurrSS = new SwitchesState(ssl_, pp_);
    
    try
    {
      ss.loadCurrentState();
      pp_.showBlockingProgressDialog();
    }
    catch(Throwable ignore)
    {
      mCurrSS.requestFailed();
      mCurrSS = null;
    }
  }
  
  
  protected synchronized void addToQueue(PushRequest req_)
  {
    mReqQueue.push(req_);
    long ts = System.currentTimeMillis();
    
    // With the last flush at 10000 ms, a request at 11500 ms (difference 1500) only waits in the
    // queue, while one at 12500 ms (difference 2500) schedules a flusher; a waiting request is
    // flushed by a later addToQueue call or the init event.
    if(ts - mLastQueueFlush > MIN_QUEUE_FLUSH_INTERVAL_MILLIS)
    {
      mLastQueueFlush = System.currentTimeMillis();
      
      QueueFlusher qf = new QueueFlusher();
      
      mExecutor.execute(qf);
    }
  }
  
  
  public boolean processPushOpen(Activity currentActivity_, Intent i_)
  {
    if(i_ == null)
      return false;
    
    try
    {
      Bundle extras = i_.getExtras();
      if(extras == null)
        return false;
      
      // The notification payload is a JSON string in the extra named acction.
      String pData = extras.getString("acction");
      if(pData == null)
        return false;
      
      JSONObject pObj = new JSONObject(pData);
      String trackId = pObj.optString("trackId", null);
      // The method returns true for any parsable payload, even one with no track id or an already
      // confirmed id, for which nothing is queued.
      if(trackId != null && !mProcessedPushOpenTrackIds.contains(trackId))
      {
        mProcessedPushOpenTrackIds.add(trackId);
        PushConfirm pc = new PushConfirm(trackId);
        addToQueue(pc);
      }
      
      return true;
    }
    catch(Throwable ignore)
    {}
    
    return false;
  }
  
  
  @Override
  public boolean uiEvent(String eventDesc_, Object result_)
  {
    // This flush is not throttled and does not update mLastQueueFlush.
    if(eventDesc_.equals("evAppInitDone"))
    {
      QueueFlusher qf = new QueueFlusher();
      
      mExecutor.execute(qf);
      return true;
    }
    
    return false;
  }
  
  
  //=====================================================================================
  public interface SwitchesListener
  //---------------------------------
  {
    void p4pLifeSwitchesStateUpdate(SwitchesState ss_);
  }
  
  
  /**
   * Holds one switches exchange with the server: the parsed latest response, the changes asked
   * for, and the load or save call in progress.
   */
  public static class SwitchesState
      implements EventListener
  //----------------------------------
  {
    /**
     * mServerResponse is the parsed body of the last successful call; mRequestedStateChanges
     * collects switch values from the setState_ methods until saveState sends them.
     */
    protected JSONObject mServerResponse = null,
        mRequestedStateChanges = null;
    
    /**
     * Listener and progress provider are held weakly so this object does not keep them alive; if
     * either has been collected, uiEvent ignores responses.
     */
    protected WeakReference<SwitchesListener>
        mListener = null;
    protected WeakReference<ProgressProvider>
        mProgressProvider = null;
    /**
     * Once a response arrives uiEvent nulls the other call, so commOk checks the call that
     * finished.
     */
    protected volatile HttpClient.HttpCall
        mSetStateRequest = null,
        mGetStateRequest = null;
    
    /**
     * UNDEFINED marks a switch the server did not report.
     */
    public final static int
        UNDEFINED = -1,
        OFF = 0,
        ON = 1;
    
    protected SimpleDateFormat mSdf = null;
    private   static final String
        SWITCH_ID_INAPP = "inapp";
    
    
    /**
     * Subscribes to the bus event for finished asynchronous HTTP calls; uiEvent matches the event
     * result against this object's own calls.
     */
    protected SwitchesState(SwitchesListener ssl_, ProgressProvider pp_)
    {
      mListener = new WeakReference<SwitchesListener>(ssl_);
      mProgressProvider = new WeakReference<ProgressProvider>(pp_);
      
      EventBus.subscribe("P4PHttp_asyncReqDone", this);
      
      mRequestedStateChanges = new JSONObject();
    }
    
    
    /**
     * Requires a parsed response and an OK HTTP response on the current call; the save call takes
     * precedence when both are set.
     */
    public boolean commOk()
    {
      if(mServerResponse == null)
        return false;
      
      if(mSetStateRequest != null)
      {
        return (mSetStateRequest.getResponse() != null && mSetStateRequest.getResponse().isOk());
      }
      else
      {
        return (mGetStateRequest != null && mGetStateRequest.getResponse() != null && mGetStateRequest.getResponse().isOk());
      }
    }
    
    public String getApplicationId()
    {
      if(mServerResponse == null)
        return null;
      
      // Gives an empty string when the field is missing.
      return mServerResponse.optString("application_id");
    }
    
    public Date getCurrentDate()
    {
      if(mServerResponse == null)
        return null;
      
      try
      {
        if(mSdf == null)
          mSdf = new SimpleDateFormat("dd.MM.yyyy");
        
        // A missing field parses as an empty string and fails, giving null; the format object is
        // created once and reused.
        return mSdf.parse(mServerResponse.optString("currentDate"));
      }
      catch(ParseException e)
      { return null; }
    }
    
    public String getErrorMsg()
    {
      if(mServerResponse == null)
        return null;
      
      // The null default makes a missing error field give null rather than empty text.
      return mServerResponse.optString("error", null);
    }
    
    public int getState_INAPP()
    {
      if(mServerResponse == null)
        return UNDEFINED;
      
      // A missing or non-numeric switch gives UNDEFINED (-1).
      return mServerResponse.optInt(SWITCH_ID_INAPP, UNDEFINED);
    }
    
    public void loadCurrentState()
    {
      String udid = AppSession.getInstance().getHashedAndroidId();
      // Reads the current switches with the hashed device id as a query parameter; the result
      // arrives later through uiEvent.
      String baseUrl = PushManager.get().getApiBaseUrl()
          + "/channels?udid=" + udid;
      
      HttpClient.HttpRequest hr = App.getInstance().getPreferenceHelper().get(baseUrl);
      
      hr.setStringHandler();
      mGetStateRequest = hr.prepare();
      mGetStateRequest.enqueue();
    }
    
    /**
     * Uses the same callback as success; the listener tells them apart through commOk and
     * statusOk.
     */
    protected void requestFailed()
    {
      SwitchesListener ssl = mListener.get();
      if(ssl != null)
        ssl.p4pLifeSwitchesStateUpdate(this);
    }
    
    
    public void saveState(SwitchesListener ssl_, ProgressProvider pp_)
    {
      if(ssl_ == null || pp_ == null)
        throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
      
      String udid = AppSession.getInstance().getHashedAndroidId();
      String applicationId = AppConfig.current.getEffectiveName();
      // Pending changes go as a JSON string in the channels header, e.g. {"inapp":0} after
      // setState_INAPP(false).
      String changes = mRequestedStateChanges.toString();
      String baseUrl = PushManager.get().getApiBaseUrl() + "/channels";
      
      HashMap<String, String> headerMap = new HashMap<String, String>();
      headerMap.put("udid", udid);
      headerMap.put("application_id", applicationId);
      headerMap.put("channels", changes);
  
      // Replaces the references set at construction, so the new listener receives the save result.
      mListener = new WeakReference<SwitchesListener>(ssl_);
      mProgressProvider = new WeakReference<ProgressProvider>(pp_);
      HttpClient.HttpRequest hr = App.getInstance().getPreferenceHelper().getAuthenticated(baseUrl);
      
      hr.addHeaders(headerMap);
      hr.setStringHandler();
      mSetStateRequest = hr.prepare();
      mSetStateRequest.enqueue();
      pp_.showBlockingProgressDialog();
    }
    
    protected void requestSuccess()
    {
      SwitchesListener ssl = mListener.get();
      if(ssl != null)
        ssl.p4pLifeSwitchesStateUpdate(this);
    }
    
    
    public SwitchesState setState_INAPP(boolean onOff_)
    {
      try
      {
        // Stores ON (1) or OFF (0); returning this lets calls chain into saveState.
        mRequestedStateChanges.put(SWITCH_ID_INAPP, (onOff_ ? ON : OFF));
      }
      catch(JSONException e)
      { e.printStackTrace(); }
      
      return this;
    }
    
    public boolean statusOk()
    {
      // A missing status defaults to error, so only an explicit OK, in any letter case, passes.
      if(commOk())
        return mServerResponse.optString("status", "error").equalsIgnoreCase("OK");
      else
        return false;
    }
  
  
    //--------------------------------------
    @Override
    public boolean uiEvent(String eventDesc_, Object result_)
    {
      // The state is damaged when the listener or progress provider has been collected; responses
      // are then ignored and false is returned.
      boolean damagedState = !(mListener.get() != null && mProgressProvider.get() != null);
      ProgressProvider pp = mProgressProvider.get();
      
      // Calls are matched by identity with the event result, so events for other HTTP calls fall
      // through and return true when not damaged.
      if(!damagedState && result_ == mGetStateRequest)
      {
        // Clearing the save call makes commOk judge this load.
        mSetStateRequest = null;
        
        if(pp != null)
          pp.hideBlockingProgressDialog();
        
        HttpClient.HttpResponse hr = mGetStateRequest.getResponse();
        if(hr.isOk())
        {
          try
          {
            // A body that is not a JSON object falls through to requestFailed and keeps the
            // previous mServerResponse.
            mServerResponse = new JSONObject(hr.getBody());
            requestSuccess();
            return !damagedState;
          }
          catch(Throwable ignore)
          {}
        }
        
        requestFailed();
      }
      else if(!damagedState && result_ == mSetStateRequest)
      {
        // Clearing the load call makes commOk judge this save.
        mGetStateRequest = null;
        
        if(pp != null)
          pp.hideBlockingProgressDialog();
        
        HttpClient.HttpResponse hr = mSetStateRequest.getResponse();
        if(hr.isOk())
        {
          try
          {
            mServerResponse = new JSONObject(hr.getBody());
            requestSuccess();
            return !damagedState;
          }
          catch(Throwable ignore)
          {}
        }
        
        requestFailed();
      }
      
      return !damagedState;
    }
  }
}
