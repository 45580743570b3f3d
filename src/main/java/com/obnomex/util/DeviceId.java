/*
 * Builds one device identifier string at construction by joining, with hyphens, the secure Android
 * ID, a hashed ID from AppSession, and the build manufacturer, model and device name; getDeviceId
 * returns that stored string.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.AppSession;

/**
 *     Dedicated device identifier.
 */
public class DeviceId {

	protected String deviceId;

	public DeviceId(Context c) {

		deviceId = Settings.Secure.getString(c.getContentResolver(),Settings.Secure.ANDROID_ID)+
				"-"+AppSession.getInstance().getHashedAndroidId()+
				"-"+ Build.MANUFACTURER+
				"-"+Build.MODEL+
				"-"+Build.DEVICE;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
