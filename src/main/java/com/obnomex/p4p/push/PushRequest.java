/*
 * Base type for queued push requests: readiness, sending, retry budget.
 */
package com.obnomex.p4p.push;

public abstract class PushRequest
{
  protected int retryCount = 1;
  
  public abstract boolean send();
  public abstract boolean isReady();
}
