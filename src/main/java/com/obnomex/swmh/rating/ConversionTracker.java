/*
 * Decides on each call which conversion pings to start. The install ping goes out until one
 * succeeds, and the usage ping goes out unless one already succeeded on the same local calendar
 * day.
 */
package com.obnomex.swmh.rating;

import android.app.Activity;

import java.util.Calendar;
import java.util.Date;

public class ConversionTracker {

    public static void trackConversion(Activity activity){
        boolean sendTag = activity.getSharedPreferences("pnpSPGRTag", 0).getBoolean("pnpSPGRInitSendTag", true);
        if (sendTag) {
            new Thread(new ConversionPingTask(activity, false)).start();
        }
        Date now = new Date();
        // With no stored stamp the default -1 maps to the instant just before the epoch, so on a
        // first run the day test fails and the usage ping goes out.
        Date previous = new Date(activity.getSharedPreferences("pnpSPGRTag", 0).getLong("pnpSPGRPingSendTag", -1));
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(now);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(previous);
        // The year must match as well, since day of year alone would also match the same date in
        // another year.
        boolean sameDay = calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        if (!sameDay) {
            new Thread(new ConversionPingTask(activity, true)).start();
        }
    }
}
