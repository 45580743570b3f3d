/*
 * Opens the link of the activity's current top advert when the attached view is clicked.
 */
package com.obnomex.swmh;

import android.view.View;

class MainActivityClickListener implements View.OnClickListener {
	final MainActivity activity;
	
	MainActivityClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.openAdLink(activity.getTopAdvert());
	}
}
