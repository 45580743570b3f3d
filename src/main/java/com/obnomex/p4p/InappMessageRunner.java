/*
 * Wraps one in-app message so that running it hands the message, as a one-element array, to an
 * HTML render task on the P4P executor.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.HtmlRenderTask;
import com.obnomex.p4p.inappmsg.InappMessage;

class InappMessageRunner implements Runnable {
	
	final InappMessage msg;

	InappMessageRunner(App app,InappMessage msg) {
		this.msg = msg;
	}

	@Override
	public void run() {
		new HtmlRenderTask().executeOnP4PExecutor(new InappMessage[]{ msg });
	}
}
