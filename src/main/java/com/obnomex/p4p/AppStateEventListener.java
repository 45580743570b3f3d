/*
 * Forwards a null or AppState payload to App.updateSsoSession, ignores other payloads, and always
 * reports the event as handled.
 */
package com.obnomex.p4p;

import com.obnomex.events.EventListener;

public class AppStateEventListener implements EventListener {

	@Override
	public boolean uiEvent(String arg0, Object arg1) {
		if (arg1 == null || (arg1 instanceof AppState))
			App.getInstance().updateSsoSession((AppState) arg1);
		return true;
	}
}
