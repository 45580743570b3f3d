/*
 * Sends one conversion ping to the Google ad services endpoint, carrying the advertising ID, the
 * ad-tracking opt-out and the package name, and records success in shared preferences.
 * ConversionTracker runs it on a new thread: with includeUsage false for the install ping and with
 * true for the daily usage ping. Only the usage variant stamps its send time.
 */
package com.obnomex.swmh.rating;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obnomex.util.HttpRequests;

import java.util.Date;

class ConversionPingTask implements Runnable {

    final Activity activity;
    final boolean includeUsage;

    ConversionPingTask(Activity activity, boolean includeUsage) {
        this.activity = activity;
        this.includeUsage = includeUsage;
    }

    @Override
    public void run() {
        try {
            // Fetching the advertising ID blocks, so this must not run on the main thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.activity.getApplicationContext());
            String url = String.format("https://www.googleadservices.com/pagead/conversion/%s/?rdid=%s&lat=%s&bundleid=%s&idtype=advertisingid&remarketing_only=1",
                    "YOUR_CONVERSION_ID",
                    adInfo.getId(), adInfo.isLimitAdTrackingEnabled() ? "1" : "0", this.activity.getPackageName());
            if (this.includeUsage) {
                url = url+"&appversion=2.0.8";
                url = url+"&usage_tracking_enabled=1";
                url = url+"&osversion="+ Build.VERSION.RELEASE;
            }
            // Any failure, including the ID lookup, is swallowed and leaves both preferences
            // untouched, so the next trackConversion call sends the ping again.
            if (HttpRequests.get(url).isSuccessful()) {
                // Any successful ping, usage or not, clears the init flag, so the install ping is
                // not sent again.
                this.activity.getSharedPreferences("pnpSPGRTag", 0).edit().putBoolean("pnpSPGRInitSendTag", false).apply();
                if (this.includeUsage)
                    this.activity.getSharedPreferences("pnpSPGRTag", 0).edit().putLong("pnpSPGRPingSendTag", (new Date()).getTime()).apply();
            }
        } catch (Exception e) {
        }
    }
}
