/*
 * Main activity: behaves like P4PActivity but also starts the app's background tasks once created.
 */
package com.obnomex.p4p;

import android.os.Bundle;

public class P4PMainActivity extends P4PActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//start app background tasks
		App.getInstance().initBackground();
	}
}
