/*
 * Timer task that, each time it fires, makes the bookmark manager sync its pending changes.
 */
package com.obnomex.swmh.xmlfeatures;

import java.util.TimerTask;

class RefreshTask extends TimerTask
{
	final BookmarkManager manager;
	
	RefreshTask(final BookmarkManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run ()
	{
		this.manager.syncPendingChanges();
	}
}
