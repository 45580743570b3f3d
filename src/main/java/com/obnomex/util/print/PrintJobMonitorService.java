/*
 * Android service that watches the system print queue and stops itself once printing goes quiet.
 * onCreate fetches the PrintManager and schedules run on a single background thread every three
 * seconds, starting after three seconds. Each tick refreshes lastActivityTime when any job is
 * created, queued or started, then stops the service if that time is old enough. onDestroy shuts
 * the scheduler down so ticks end with the service.
 */
package com.obnomex.util.print;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PrintJobMonitorService extends Service implements Runnable {
    private PrintManager printManager = null;

    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Counts from construction, so if no jobs ever appear, the idle time runs from creation.
     */
    private long lastActivityTime = SystemClock.elapsedRealtime();

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not offered; the service is only started.
        return (null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        printManager =
                (PrintManager) getSystemService(Context.PRINT_SERVICE);

        executor.scheduleAtFixedRate(this, 3, 3, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return (super.onStartCommand(intent, flags, startId));
    }

    @TargetApi(19)
    @Override
    public void run() {
        // If this tick throws, the scheduler cancels all later ticks.
        List<PrintJob> jobs = printManager.getPrintJobs();


        for (PrintJob job : jobs) {
            PrintJobInfo info = job.getInfo();

            if (info.getState() == PrintJobInfo.STATE_CREATED || job.isQueued() || job.isStarted()) {
                lastActivityTime = SystemClock.elapsedRealtime();
            }
        }
        if (SystemClock.elapsedRealtime() - lastActivityTime > 6) {
            stopSelf();
        }
    }
}
