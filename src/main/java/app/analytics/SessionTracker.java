package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

/**
 * Counts started-but-not-stopped activities across processes; a session starts on the first start
 * and ends 10 seconds after the count returns to zero.
 */
class SessionTracker implements Application.ActivityLifecycleCallbacks, MultiProcessComm.Listener
{
	protected Tracker core;
	protected int activeComponentCount = 0;
	protected boolean sessionActive = false;


	SessionTracker(Tracker core)
	{
		this.core = core;
		core.builder.application.registerActivityLifecycleCallbacks(this);
		core.multiProcessComm.listeners.add(this);
	}


	/**
	 * Rechecks the count when it fires, so a component started during the 10-second delay keeps
	 * the session open.
	 */
	protected Runnable sessionEndTask = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			synchronized (SessionTracker.this)
			{
				if (activeComponentCount == 0 && sessionActive)
					endSession();
			}
		}
	};


	protected synchronized void startSession()
	{
		sessionActive = true;
		core.trackEvent("session_start", null);
		core.configStore.commit();
	}


	protected synchronized void endSession()
	{
		sessionActive = false;
		core.trackEvent("session_end", null);
		core.configStore.commit();
		core.scheduleSend(true);
	}


	@Override
	public boolean onMessage(String id, String data)
	{
		if (id.equals("componentStart"))
		{
			synchronized (this)
			{
				// sessionActive guards against a second session_start when a component starts
				// while a scheduled end is still pending.
				if (activeComponentCount == 0 && !sessionActive)
					startSession();
				activeComponentCount++;
				core.log("SessionTracker.componentStart(" + data + ") -> ActiveComponentsCount=" + activeComponentCount);
			}

			return true;
		}

		if (id.equals("componentStop"))
		{
			synchronized (this)
			{
				// Relies on every componentStop being paired with an earlier componentStart; an
				// unpaired stop drives the count negative and no end is scheduled.
				activeComponentCount--;

				if (0 == activeComponentCount)
					core.executor.schedule(sessionEndTask, 10, TimeUnit.SECONDS);

				core.log("SessionTracker.componentStop(" + data + ") -> ActiveComponentsCount=" + activeComponentCount);
			}

			return true;
		}

		// False tells the caller this listener did not consume the message id.
		return false;
	}



	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		// Goes through multiProcessComm rather than counting directly, so starts in any process
		// reach onMessage.
		core.multiProcessComm.send("componentStart", activity.getClass().getName());
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		core.multiProcessComm.send("componentStop", activity.getClass().getName());
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}


}
