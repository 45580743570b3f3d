/*
 * Runs queued download actions in an Android foreground service that is started from push
 * messages. The static init queues an action and starts the service. onStartCommand takes a wake
 * lock, enters the foreground and waits for a usable network, then starts login. The evAppInitDone
 * event then launches each queued action as a DownloadTask. Each task starts its document
 * downloads and reports per-document progress, from ZipDir events and page-ready callbacks, to
 * updateDownloadProgress, which refreshes one shared notification and drops finished actions. The
 * service stops itself once the download manager is idle and both the queue and the running set
 * are empty; this is checked on completion, on zip events and every 30 seconds.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.pay.PaymentLibrary;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.ZipDir;

import de.tortador.pnpdigital.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Listens on the EventBus for evAppInitDone and zip directory events; uiEvent's boolean result
 * follows mIsCreated and turns false once the queue has been drained.
 */
public class AutoDownloadService extends Service implements EventListener {

    public static final boolean FLOG = true;
    public static final String TAG = "AutoDownloadService";

    /**
     * Static, so actions queued by init() from any caller stay in it across service instances
     * within the process; every access in this class synchronizes on the list itself.
     */
    protected static LinkedList<DownloadAction> mActionQueue = new LinkedList<>();
    protected NotificationChannel mChannel;
    /**
     * Holds actions whose DownloadTask has been started and whose documents have not all reached a
     * final value; updateDownloadProgress removes an action when its summed progress hits the
     * maximum, and an empty set is one of the stop conditions.
     */
    protected Set<DownloadAction> mCurrRunningActions = new HashSet<>();
    protected PowerManager.WakeLock mWakeLock;
    protected boolean mIsCreated;
    protected int mInitAppCallsLeft = MAX_SUBSEQUENT_INIT_APP_COUNT;

    public static final int MAX_SUBSEQUENT_INIT_APP_COUNT = 10;
    public static final int SUBSEQUENT_INIT_APP_DELAY = 30 * 1000; // 30 sec.
    /**
     * Scale of one document's progress: a document is complete at 1000, and a failed one (-1) is
     * counted as 1000 so it cannot hold up completion; the overall maximum is the document count
     * times this value.
     */
    private static final int MAX_PROGRESS = 1000;

    /**
     * Carries the request time in milliseconds, set by init on the ACTION_INIT intent.
     */
    public static final String EXTRA_REQ_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";

    // use explicit Intent .setAction(...)
    public static final String ACTION_INIT = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
    public static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";

    // prefs for settings and last consume action timestamp
    public static final String PREF_IS_ENABLED = "prefAutoDownloadEnabled";
    public static final String PREF_ALLOW_MOBILE_NETWORK = "prefAutoDownloadAllowMobileNetwork";
    /**
     * Written by init each time an action is queued; processPush reads it to decide whether a
     * plain message push falls inside the consume window.
     */
    public static final String PREF_LAST_ACTION_TIMESTAMP_MILLIS = "prefAutoDownloadLastActionTsMillis";

    // in the case one of the last consumeNewIssuePushesTimeMillis hours was a autodownload "action"
    // we keep on assuming that we are in autodownload mode and do not emit plain "new issue"
    // push notifications in order to reduce noise.
    public static final long consumeNewIssuePushesTimeMillis = 8 * 60 * 60 * 1000; // 8 h.
    /**
     * Null means the feature is off: processPush returns false at once, isEnabled is false and
     * enable() reports false.
     */
    private static ActionFactory mActionFactory = null;
    /**
     * Handle for the 30-second periodic stop check; it stays null until
     * startCyclicStopConditionsCheck runs, and stopCyclicStopConditionsCheck catches the resulting
     * exception if it is still null.
     */
    ScheduledFuture<?> mCyclicStopConditionsCheckScheduledFuture;
    /**
     * The action is offered and the timestamp committed under the queue lock, so a concurrent stop
     * check sees the queued action. The service is then started with ACTION_INIT. On API 26+ it
     * must be a foreground start, which is why onStartCommand calls startForeground even when
     * nothing is queued.
     */
    public static void init(final DownloadAction action) {
        synchronized( mActionQueue ) {
            mActionQueue.offer( action );
            // Seconds are multiplied by 1000, so the stored value is in milliseconds with
            // whole-second resolution, e.g. 1234 s becomes 1234000 ms; commit writes synchronously
            // before the service is started.
            App.getPreferencesEditor().putLong( PREF_LAST_ACTION_TIMESTAMP_MILLIS, App.getInstance().getCurrentTimeSeconds() * 1000L ).commit();
        }

        Intent intent = new Intent( App.getInstance(), AutoDownloadService.class );
        intent.setAction( ACTION_INIT );
        intent.putExtra( EXTRA_REQ_TIMESTAMP, App.getInstance().getCurrentTimeSeconds() * 1000L );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            App.getInstance().startForegroundService( intent );
        } else {
            App.getInstance().startService( intent );
        }
    }

    /**
     * Parses the "apps" entry as a JSON object and returns true only when its content-available
     * field equals 1; a missing key, unparsable JSON or an absent field (which defaults to 0) all
     * give false.
     */
    public static boolean isAutoDownloadTriggerPush( final Map<String, String> data ) {
        final String apps = data.get( "apps" );
        try {
            JSONObject aps = apps == null ? null : new JSONObject( apps );
            if( aps != null ) {
                final boolean ret = aps.optInt( "content-available", 0 ) == 1;
                if( FLOG ) {
                    data.toString();
                }
                return ret;
            }
        } catch( Throwable e ) {
            if( FLOG ) {
                data.toString();
            }
            return false;
        }
        if( FLOG ) {
            data.toString();
        }
        return false;
    }

    /**
     * @param data push data
     * @return true iff it should be handled by removing a following "new issue" push
     */
    public static boolean processPush( final Map<String, String> data ) {
        // Without a factory no push is turned into an action and none is swallowed.
        if( mActionFactory == null ) {
            return false;
        }

        try {
            final JSONObject aps = PushService.parseActionJson( data );
            // The factory decides whether the push is a download trigger; a null result means it
            // is not one.
            DownloadAction action = mActionFactory.createAction( data, aps );
            // A trigger push is queued only while enabled, and the result is false either way.
            if( action != null ) {
                if( isEnabled() ) {
                    init( action );
                }
                return false;
            } else {
                // Only pushes with no action JSON but a "message" key can be swallowed, and only
                // within 8 h of the last queued action. For example, a last action 3 h ago gives 3
                // h < 8 h, so true; 9 h ago gives false. A never-set timestamp reads as 0, so the
                // gap is huge and the result is false.
                if( aps == null && data.containsKey( "message" ) ) {
                    final long lastActionMillis = App.getAppPreferences().getLong( PREF_LAST_ACTION_TIMESTAMP_MILLIS, 0 );
                    if( App.getInstance().getCurrentTimeSeconds() * 1000L - lastActionMillis < consumeNewIssuePushesTimeMillis ) {
                        return true;
                    }
                }
            }
        } catch( Throwable e ) {
        }
        return false;
    }

    /**
     * checks whether downloads are complete and AutoDownloadService can be stopped.
     * stops the service (via shutDown()) it if every action has finished processing.
     *
     * @return true iff service has been stopped or the check failed
     */
    private synchronized boolean runCheckForStopConditions() {
        // Synchronized on the service, so calls from the periodic check, event handlers and
        // progress updates run one at a time. Each collection's size is read under that
        // collection's own lock, and the three conditions are combined afterwards.
        try {
            int actionQueueSize;
            synchronized( mActionQueue ) {
                actionQueueSize = mActionQueue.size();
            }
            int runningActionsSize;
            synchronized (mCurrRunningActions) {
                runningActionsSize = mCurrRunningActions.size();
            }
            if( DownloadManager.isIdle() &&
                    actionQueueSize == 0 &&
                    runningActionsSize == 0 ) {
                // we've done our mission - finish home...
                shutDown();

                return true;
            }
        } catch( Throwable e ) {
            // Any exception is reported as true even though nothing was stopped, matching the
            // documented contract.
            return true;
        }
        return false;
    }

    /**
     *
     * @param action the action the progress belongs to
     * @param prog progress per document (0..MAX_PROGRESS, negative on error)
     * @return true iff all downloads done (or cancelled due to error)
     */
    private boolean updateDownloadProgress( final DownloadAction action, final int[] prog ) {

        if( FLOG ) {
            action.getDescription();
            Arrays.toString( prog );
        }

        // Failed documents (negative values) add the full MAX_PROGRESS and are counted as errors.
        // For example, {1000, -1, 400} gives sum 2400 of max 3000 with one error, which shows as
        // progress. Once the 400 becomes 1000 the sum is 3000 and equals max, so the action
        // finishes with success false.
        int sum = 0;
        int errors = 0;
        for( int i = 0; i < prog.length; ++i ) {
            if( prog[i] < 0 ) {
                sum += MAX_PROGRESS;
                errors++;
            } else {
                sum += prog[i];
            }
        }

        // An empty array gives max 0 and sum 0, so the action counts as finished at once;
        // doInBackground relies on this for actions without documents.
        int max = prog.length * MAX_PROGRESS;
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE );

        // all done
        if( sum == max ) {
            // The action is removed before the stop check because the running set must be empty
            // for the service to stop. The finished notification is posted after that check, so
            // the stopForeground(true) inside shutDown does not remove it.
            mCurrRunningActions.remove( action );
            runCheckForStopConditions();
            // check whether Notification need to be shown
            final Notification notification
                    = createAutoDownloadFinishedNotification(action, errors == 0);
            if (notification != null) {
                // All notifications of this service share id 124 (foreground, progress, finished,
                // failure), so each one replaces the previous one.
                mgr.notify(124, notification);
            }
            return true;
        }

        // A null builder from the action suppresses the progress notification, but the progress is
        // still tracked.
        final Notification notification = createAutoDownloadProgressNotification( action, sum, max);
        if( notification != null ) {
            mgr.notify(124, notification );
        }

        // not done yet
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // mIsCreated is read by uiEvent and by DownloadTask's event handlers to decide whether to
        // keep reacting; it is cleared here and in shutDown.
        mIsCreated = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIsCreated = false;
        // Releases the wake lock and cancels the periodic check so neither outlives the service
        // instance.
        releaseWakeLock();
        stopCyclicStopConditionsCheck();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        // A restart after START_STICKY can deliver a null intent; it is ignored and the service is
        // not restarted again.
        if( intent == null || intent.getAction() == null ) {
            return START_NOT_STICKY;
        }

        // ACTION_INIT is acted on only while enabled; otherwise control falls through to the
        // disable check and the final START_NOT_STICKY without startForeground.
        if( isEnabled() && intent.getAction().equals( ACTION_INIT ) ) {
            requestWakeLock();

            final boolean nothingQueued;
            synchronized( mActionQueue ) {
                nothingQueued = mActionQueue.size() == 0;
            }
            // Nothing to start; the foreground state is still entered as the foreground start
            // requires, and the service stops if no work is left.
            if( nothingQueued ) {
                Notification notification = createAutoDownloadInitializingNotification();
                if( notification != null ) {
                    startForeground( 124, notification );
                }
                // With an empty queue this stops the service unless the download manager is busy
                // or actions are still running.
                runCheckForStopConditions();
                return START_NOT_STICKY;
            }

            // When PaymentLibrary has no instance, initBackground runs first; any exception is
            // ignored and start-up continues.
            if( PaymentLibrary.getInstance() == null ) {
                try {
                    App.getInstance().initBackground();
                } catch( Throwable e ) {
                }
            }

            // Enters the foreground with an indeterminate progress bar before any network wait,
            // whichever network branch follows.
            Notification notification = createAutoDownloadInitializingNotification();
            if (notification != null) {
                startForeground( 124, notification );
            }

            // The listener is registered before startLogin is called so that it is in place before
            // login begins; the periodic check then ensures the service stops even if no
            // completion event arrives.
            if( hasProperNetwork() ) {
                EventBus.register( "evAppInitDone", AutoDownloadService.this );
                App.getInstance().startLogin( true );
                startCyclicStopConditionsCheck();
            } else {
                // Without a usable network, a scheduler thread polls up to 30 times with
                // one-second sleeps (about 30 s), then checks once more.
                App.getInstance().getScheduler().execute(new Runnable() {

                    @Override
                    public void run() {
                        int retries = 30;
                        while( !hasProperNetwork() && retries > 0 ) {
                            --retries;
                            try {
                                Thread.sleep( 1000 );
                            } catch( Throwable e ) {
                            }
                        }

                        if( hasProperNetwork() ) {
                            if( FLOG ) {
                                NetworkMonitor.getTypeName( NetworkMonitor.getInstance().getCurrentNetworkType() );
                            }

                            // Same start sequence as the direct path, run on the scheduler thread.
                            EventBus.register( "evAppInitDone", AutoDownloadService.this );
                            App.getInstance().startLogin( true );
                            startCyclicStopConditionsCheck();
                        } else {
                            if( FLOG ) {
                                NetworkMonitor.getTypeName( NetworkMonitor.getInstance().getCurrentNetworkType() );
                            }

                            // After the wait fails, the service leaves the foreground, then posts
                            // the failure notification and calls stopSelf on the main thread.
                            Handler handler = new Handler( Looper.getMainLooper() );
                            stopForeground( true );

                            handler.post( new Runnable() {

                                @Override
                                public void run() {
                                    Notification notification = createAutoDownloadInitFailedNoProperNetworkNotification();
                                    if (notification != null) {
                                        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE );
                                        mgr.notify(124, notification);
                                    }
                                    stopSelf();
                                }
                            } );
                        }
                    }
                } );
            }

            // START_STICKY lets the system restart the service; such a restart is handled by the
            // null-intent check above.
            return START_STICKY;
        }

        // The preference has already been set to false by disable(), so this only tears down the
        // foreground state, the periodic check and the service; the queue is left as it is.
        if( intent.getAction().equals( ACTION_DISABLE ) ) {
            stopForeground( true );
            stopCyclicStopConditionsCheck();
            stopSelf();

            return START_NOT_STICKY;
        }

        if( FLOG ) {
            isEnabled();
            intent.getAction();
        }
        return START_NOT_STICKY;
    }

    /**
     * Exceptions are swallowed, including the one thrown when no lock was ever requested and
     * mWakeLock is null.
     */
    protected void releaseWakeLock() {
        try {
            mWakeLock.release();
            boolean b = mWakeLock.isHeld();
        } catch( Throwable e ) {
        }
    }

    /**
     * A new lock object is created on each call. It is not reference counted, so one release frees
     * it, and the 30-minute timeout (1,800,000 ms) releases it on its own.
     */
    protected void requestWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE );
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService" );
            mWakeLock.setReferenceCounted( false );
            mWakeLock.acquire( 30 * 60 * 1000L /*30 minutes*/ );
            boolean b = mWakeLock.isHeld();
        } catch( Throwable e ) {
        }
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    @Override
    public boolean uiEvent( final String eventName, Object msg ) {
        // After shutDown or onDestroy, events are ignored and false is returned.
        if( !mIsCreated ) {
            return false;
        }

        // Each action is added to the running set before start, so a task that completes quickly
        // can still be removed by updateDownloadProgress. If start refuses (restored state or
        // negative timestamp), the action leaves the running set but stays queued for a later
        // evAppInitDone.
        if( eventName.equals( "evAppInitDone" ) && msg != null ) {
            AppState appState = (AppState) msg;

            synchronized( mActionQueue ) {
                for( Iterator<DownloadAction> it = mActionQueue.iterator(); it.hasNext(); ) {
                    DownloadAction action = it.next();
                    mCurrRunningActions.add( action );
                    if( action.start( this, appState ) ) {
                        it.remove();
                    } else {
                        mCurrRunningActions.remove( action );
                    }
                }
                // Returns false once every queued action has started; otherwise control falls
                // through and returns mIsCreated.
                if( mActionQueue.isEmpty() ) { // consumed all
                    return false;
                }
            }
        } else if( eventName.equals( "evZipDirReady" ) || eventName.equals( "evZipDirDlError" ) ) {
            // A zip directory finishing or failing may leave the download manager idle, so the
            // stop conditions are rechecked.
            runCheckForStopConditions();
        }

        return mIsCreated;
    }

    /**
     * The preference is committed before the intent is sent, so isEnabled is already false when
     * onStartCommand handles it. A plain startService is used here.
     */
    public static void disable() {
        App.getPreferencesEditor().putBoolean( PREF_IS_ENABLED, false ).commit();
        Intent intent = new Intent( App.getInstance(), AutoDownloadService.class );
        intent.setAction( ACTION_DISABLE );
        App.getInstance().startService( intent );
    }

    /**
     * The preference is written even when no factory is set; the result is true only if the commit
     * succeeded and a factory exists.
     */
    public static boolean enable() {
        return App.getPreferencesEditor().putBoolean( PREF_IS_ENABLED, true ).commit()
                && mActionFactory != null;
    }

    /**
     *
     * @return currently running action (when only a single one is running) - else null
     */
    private DownloadAction getCurrRunningAction() {
        // Returns null both when nothing is running and when several actions run at once.
        if( mCurrRunningActions.isEmpty() ) {
            return null;
        } else if( mCurrRunningActions.size() == 1 ) {
            return mCurrRunningActions.iterator().next();
        } else {
            return null;
        }
    }

    /**
     * With mobile allowed, any type other than NONE qualifies; otherwise NONE and MOBILE are both
     * rejected. For example, MOBILE with the preference false gives false.
     */
    private boolean hasProperNetwork() {
        final NetworkMonitor.NetworkType none = NetworkMonitor.NetworkType.NONE;
        final NetworkMonitor.NetworkType currNetworkType = NetworkMonitor.getInstance().getCurrentNetworkType();
        final boolean allowMobileNetwork = isMobileNetworkAllowed();
        final boolean hasCurrentNetworkTypeSupport = allowMobileNetwork
                ? currNetworkType != none
                : currNetworkType != none && currNetworkType != NetworkMonitor.NetworkType.MOBILE;

        return hasCurrentNetworkTypeSupport;
    }

    /**
     *
     * @return true iff an action factory is set and auto download is enabled in the preferences
     */
    public static boolean isEnabled() {
        // The preference defaults to false, so the feature stays off until enable or
        // setDefaultSettings stores true.
        return mActionFactory != null
                && App.getAppPreferences().getBoolean( PREF_IS_ENABLED, false );
    }


    /**
     * Defaults to false, so mobile networks are refused unless explicitly allowed.
     */
    public static boolean isMobileNetworkAllowed() {
        return App.getAppPreferences().getBoolean( PREF_ALLOW_MOBILE_NETWORK, false );
    }

    public static void setActionFactory( ActionFactory factory ) {
        mActionFactory = factory;
    }

    public static void setAllowMobileNetwork( boolean enable ) {
        App.getPreferencesEditor().putBoolean( PREF_ALLOW_MOBILE_NETWORK, enable ).commit();
    }

    /**
     * set default values for keys PREF_IS_ENABLED and PREF_ALLOW_MOBILE_NETWORK,
     * unless they have already been set.
     *
     * @param enable default value for PREF_IS_ENABLED
     * @param allowMobileNetwork default value for PREF_ALLOW_MOBILE_NETWORK
     */
    public static void setDefaultSettings( boolean enable, boolean allowMobileNetwork ) {
        // contains() keeps any value already stored, so an explicit user choice is never
        // overwritten; each key is committed separately.
        if( !App.getAppPreferences().contains( PREF_IS_ENABLED ) ) {
            App.getPreferencesEditor().putBoolean( PREF_IS_ENABLED, enable ).commit();
        }
        if( !App.getAppPreferences().contains( PREF_ALLOW_MOBILE_NETWORK ) ) {
            App.getPreferencesEditor().putBoolean( PREF_ALLOW_MOBILE_NETWORK, allowMobileNetwork ).commit();
        }
    }

    private void shutDown() {
        // mIsCreated is cleared first, so event handlers stop asking to stay registered even
        // before onDestroy runs.
        mIsCreated = false;
        stopForeground( true /*true == removeNotification*/ );
        stopSelf();
    }

    private void startCyclicStopConditionsCheck() {
        // First run after 30 s, then every 30 s on the app scheduler.
        mCyclicStopConditionsCheckScheduledFuture = App.getInstance().getScheduler().scheduleAtFixedRate( new Runnable() {
            @Override
            public void run() {
                runCheckForStopConditions();
            }
        }, 30, 30, TimeUnit.SECONDS );
    }

    private void stopCyclicStopConditionsCheck() {
        try {
            // cancel(true) also interrupts a check that is running at that moment.
            mCyclicStopConditionsCheckScheduledFuture.cancel( true );
        } catch( Throwable e ) {

        }
    }

    /**
     * createAction returns null for pushes that are not download triggers. getChannelImportance is
     * read only when the channel is first created, and either builder may return null to suppress
     * its notification.
     */
    public static interface ActionFactory {
        DownloadAction createAction( Map<String, String> data, JSONObject apps );
        int getChannelImportance();
        NotificationCompat.Builder createInitFailedBuilder();
        NotificationCompat.Builder createInitializingBuilder();
    }

    /**
     * Subclasses supply the documents and notification builders; docs is filled by DownloadTask
     * from prepareDocs and is then indexed in step with the task's progress arrays.
     */
    public static abstract class DownloadAction {
        protected PdfDocument[] docs;
        private DownloadTask runner;

        public abstract PdfDocument[] prepareDocs( AppState appState );
        public abstract NotificationCompat.Builder createFinishedNotification(boolean success );
        public abstract NotificationCompat.Builder createProgressNotification();

        /**
         * Refuses a restored app state or a negative state timestamp, returning false so the
         * service keeps the action queued; otherwise it creates and starts a DownloadTask on the
         * app executor.
         */
        public final boolean start( AutoDownloadService service, AppState appState ) {
            if( appState.isRestored()
                    || appState.getTimestamp() < 0 ) {
                return false;
            } else {
                runner = new DownloadTask( service, this, appState );
                runner.executeOnP4PExecutor();
                return true;
            }
        }

        /**
         * The base version returns the fixed name "DownloadAction"; subclasses can override it for
         * a per-action text.
         */
        public String getDescription() {
            return DownloadAction.class.getSimpleName();
        }

    }

    /**
     * On API 26+ the channel is created once per service instance and cached in mChannel; its
     * importance comes from the factory, or IMPORTANCE_HIGH when there is none. Older platforms
     * have no channels, and the fixed id returned for them is only stored on the builder.
     */
    public String getAutoDownloadDefaultAppNotificationChannelId() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if( mChannel != null ) {
                return mChannel.getId();
            }

            final String defaultChannelName = App.getInstance().getString( R.string.autoDownloadNotificationChannelName );
            final String defaultChannelDescription = App.getInstance().getString( R.string.autoDownloadNotificationChannelDescription );
            final int defaultChannelImportance = mActionFactory != null
                    ? mActionFactory.getChannelImportance()
                    : NotificationManager.IMPORTANCE_HIGH;

            mChannel = new NotificationChannel( "auto_download_channel_01", defaultChannelName,
                    defaultChannelImportance );
            mChannel.setDescription( defaultChannelDescription );
            mChannel.enableLights( true );
            mChannel.enableVibration( true );
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE );
            manager.createNotificationChannel( mChannel );
            return mChannel.getId();

        } else {
            return "miscellaneous";
        }
    }

    /**
     * setProgress(0, 0, false) removes the progress bar and auto-cancel lets a tap dismiss it; a
     * null builder yields null and the caller skips notify.
     */
    protected Notification createAutoDownloadFinishedNotification( final DownloadAction action, final boolean success ) {
        NotificationCompat.Builder builder = action.createFinishedNotification( success );
        if( builder != null ) {
            builder.setChannelId( getAutoDownloadDefaultAppNotificationChannelId() );
            builder.setProgress( 0, 0, false );
            builder.setAutoCancel( true );

            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Calls mActionFactory directly; it is reached only from ACTION_INIT handling, which first
     * requires isEnabled and therefore a set factory.
     */
    protected Notification createAutoDownloadInitFailedNoProperNetworkNotification() {
        NotificationCompat.Builder builder = mActionFactory.createInitFailedBuilder();
        if( builder != null ) {
            builder.setChannelId( getAutoDownloadDefaultAppNotificationChannelId() );
            builder.setProgress( 0, 0, false );

            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Indeterminate bar, shown while login and action start are pending.
     */
    protected Notification createAutoDownloadInitializingNotification() {
        NotificationCompat.Builder builder = mActionFactory.createInitializingBuilder();
        if( builder != null ) {
            builder.setChannelId( getAutoDownloadDefaultAppNotificationChannelId() );
            builder.setProgress( MAX_PROGRESS, 0, true );

            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Determinate bar, for example 2400 of 3000 for three documents.
     */
    protected Notification createAutoDownloadProgressNotification( final DownloadAction action, final int sum, final int max ) {
        NotificationCompat.Builder builder = action.createProgressNotification();
        if( builder != null ) {
            builder.setChannelId( getAutoDownloadDefaultAppNotificationChannelId() );
            builder.setProgress( max, sum, false );

            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * One task per started action. It starts the action's downloads and then receives their
     * events, writing each document's value into mDocsProgress and passing the whole array to the
     * service.
     */
    public static class DownloadTask extends P4PAsyncTask implements EventListener {

        protected AutoDownloadService mService;
        protected AppState mAppState;
        protected DownloadAction mAction;
        /**
         * A non-null entry marks the document as downloading page by page; uiEvent uses this to
         * choose how progress is scaled.
         */
        protected ZipDir[] mPPDZipDirs;
        protected PpdListener[] mPPDListeners;
        /**
         * Per-document progress in 0..MAX_PROGRESS, or -1 for failure; the same array is passed on
         * each update so the service sees every document.
         */
        protected int[] mDocsProgress;

        /**
         * For each document the state is set as follows. A document that cannot be downloaded is
         * marked -1 at once. A started download registers for error events and for either page
         * callbacks (page by page) or zip events. A download that startDownload did not start is
         * handled from its existing ZipDir as the inline comment describes.
         */
        @Override
        protected final Boolean doInBackground() {
            try {
                
                mAction.docs = mAction.prepareDocs( mAppState );
                if( mAction.docs != null ) {
                    mPPDZipDirs = new ZipDir[ mAction.docs.length ];
                    mPPDListeners = new PpdListener[ mAction.docs.length ];
                    mDocsProgress = new int[ mAction.docs.length ];
                    Arrays.fill( mDocsProgress, 0 );

                    for( int i = 0; i < mAction.docs.length; ++i ) {
                        PdfDocument doc = mAction.docs[i];
                        if( App.getInstance().getIssueStore().canDownload( doc ) ) {
                            if( App.getInstance().startDownload( doc ) ) {
                                // The download is recorded in the tracker only when startDownload
                                // actually started it.
                                App.getInstance().getTracker().setDownloadProperties( doc.getId(), true, App.getInstance().getCurrentTimeSeconds() );

                                EventBus.register( "evZipDirDlError", this );
                                if( doc.isPageByPage() ) {
                                    if( FLOG ) {
                                        mAction.getDescription();
                                        doc.toString();
                                    }
                                    // mPPDZipDirs[i] must be assigned before the PpdListener is
                                    // built, because its constructor reads that slot.
                                    ZipDir pdfZipDir = App.getInstance().createIssueDownload( doc );
                                    mPPDZipDirs[i] = pdfZipDir;
                                    mPPDListeners[i] = new PpdListener( mService, i );
                                } else {
                                    if( FLOG ) {
                                        mAction.getDescription();
                                        doc.toString();
                                    }
                                    EventBus.register( doc.getPdfZipEventName(), this );
                                    EventBus.register( "evZipDirReady", this );
                                }
                            } else {
                                ZipDir pdfZipDir = App.getInstance().createIssueDownload( doc );
                                // Downloads that startDownload did not start are handled only when
                                // the ZipDir is in state 3; other states are marked failed so they
                                // cannot block completion.
                                if( pdfZipDir.getState() == 3 ) {
                                    if (doc.isPageByPage()) {
                                        mPPDZipDirs[i] = pdfZipDir;
                                        mPPDListeners[i] = new PpdListener(mService, i);
                                        final boolean secure = App.getInstance().isSecureDownload();
                                        PdfPPDService.startPdfDownload(App.getInstance(), pdfZipDir.getDir(), doc.getZipUrl(), doc.getZipNamePattern(), secure, false);
                                    } else {
                                        // A whole-file document in the accepted state counts as
                                        // already complete.
                                        mDocsProgress[i] = MAX_PROGRESS;
                                        mService.updateDownloadProgress( mAction, mDocsProgress );
                                    }
                                }
                                else {
                                    if( FLOG ) {
                                        mAction.getDescription();
                                        doc.toString();
                                    }
                                    mDocsProgress[i] = -1;
                                    mService.updateDownloadProgress( mAction, mDocsProgress );
                                }
                            }
                        } else {
                            mDocsProgress[i] = -1;
                            mService.updateDownloadProgress( mAction, mDocsProgress );
                        }
                    }
                }

                // No documents: an empty progress array makes updateDownloadProgress finish the
                // action at once with success true.
                if( mAction.docs == null || mAction.docs.length == 0 ) {
                    if( mDocsProgress == null ) {
                        mDocsProgress = new int[0];
                    }
                    mService.updateDownloadProgress( mAction, mDocsProgress );
                }

                if( FLOG ) {
                    String msg = mAction.getDescription() + ".runAction(" + mAppState + ") OK";
                }
                return true;
            } catch( Throwable e ) {
                if( FLOG ) {
                    String msg = mAction.getDescription() + ".runAction(" + mAppState + ") EX";
                }
                return false;
            }
        }

        @Override
        protected final void onPostExecute(final Boolean b ) {

            try {
                
                if( FLOG ) {
                    String msg = mAction.getDescription() + ".postRunAction(" + mAppState + ") OK";
                }
            } catch( Throwable e ) {
                if( FLOG ) {
                    String msg = mAction.getDescription() + ".postRunAction(" + mAppState + ") EX";
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            try {
                // Falls back to the app's current state when none was passed; the exception for a
                // missing state is caught here, so the task still runs.
                if( mAppState == null ) {
                    mAppState = App.getInstance().getAppState();
                }
                if( mAppState == null ) {
                    throw new IllegalStateException( "no AppState!" );
                }
                
                if( FLOG ) {
                    String msg = mAction.getDescription() + ".preRunAction(" + mAppState + ") OK";
                }
            } catch( Throwable e ) {
                if( FLOG ) {
                    String msg = mAction.getDescription() + ".preRunAction(" + mAppState + ") EX";
                }
            }
        }

        @Override
        public boolean uiEvent( final String eventName, final Object eventObj ) {

            // Whole-file progress: the document is matched by event name and its scaled value
            // stored; the handler keeps returning true while the service is alive and that
            // document is below MAX_PROGRESS.
            if( eventName.equals( "evZipDirReady" ) ) {
                ZipDir zipDir = (ZipDir) eventObj;
                for( int i = 0; i < mAction.docs.length; ++i ) {
                    if( mAction.docs[i].getPdfZipEventName().equals( zipDir.getEventName() ) ) {
                        int sum = zipDir.scaleProgress( MAX_PROGRESS );
                        mDocsProgress[i] = zipDir.scaleProgress( MAX_PROGRESS );
                        mService.updateDownloadProgress( mAction, mDocsProgress );

                        return mService.mIsCreated && sum < MAX_PROGRESS;
                    }
                }
                return mService.mIsCreated;
            } else if( eventName.equals( "evZipDirDlError" ) ) {
                ZipDir zipDir = (ZipDir) eventObj;
                for( int i = 0; i < mAction.docs.length; ++i ) {
                    if( mAction.docs[i].getPdfZipEventName().equals( zipDir.getEventName() ) ) {
                        mDocsProgress[i] = -1;
                        boolean ret = mService.updateDownloadProgress( mAction, mDocsProgress );
                        if( ret && mPPDListeners != null && mPPDListeners[i] != null ) {
                            mPPDListeners[i].unregister();
                        }

                        return mService.mIsCreated && !ret;
                    }
                }
                return mService.mIsCreated;
            } else {
                // A document-specific event: whole-file documents store the scaled value, while
                // page-by-page ones divide it by the page count. For example, a scaled 1000 over
                // 20 pages stores 50.
                for( int i = 0; i < mAction.docs.length; ++i ) {
                    PdfDocument doc = mAction.docs[i];
                    if( doc.getPdfZipEventName().equals( eventName ) ) {
                        ZipDir zipDir = (ZipDir) eventObj;
                        if( mPPDZipDirs[i] == null ) {
                            int sum = zipDir.scaleProgress( MAX_PROGRESS );
                            mDocsProgress[i] = zipDir.scaleProgress( MAX_PROGRESS );
                            mService.updateDownloadProgress( mAction, mDocsProgress );

                            return mService.mIsCreated && sum < MAX_PROGRESS;
                        } else {
                            final int pages = doc.getPages();
                            final int sum = zipDir.scaleProgress( MAX_PROGRESS );
                            mDocsProgress[i] = sum / pages;
                            mService.updateDownloadProgress( mAction, mDocsProgress );

                            return mService.mIsCreated && sum < MAX_PROGRESS;
                        }
                    }
                }
            }

            // Events that match no document return false.
            return false;
        }

        /**
         * Receives page-ready broadcasts for one page-by-page document and turns them into that
         * document's progress value.
         */
        class PpdListener implements PdfPPDService.PagePdfReadyListener {

            protected int index;
            protected int pendingPages = 0;
            PdfPPDService.PPDBroadcastReceiver receiver;

            PpdListener( final Context context, final int index ) {
                this.index = index;
                // Registers a receiver for the document's directory at construction time, using
                // mService as the context.
                this.receiver = PdfPPDService.registerPageReceiver( context, mPPDZipDirs[index].getDir(), this );
            }

            void unregister() {
                try {
                    // Exceptions are ignored, so calling this twice or after the receiver is gone
                    // does not fail.
                    mService.unregisterReceiver( receiver );
                } catch( Throwable e ) {
                }
            }

            @Override
            public void ppdPagePdfReady(int progress, int page, boolean[] statuses ) {

                // A callback for a page whose status is still false counts as a pending (failed)
                // page. Progress is ready pages times 1000 divided by the total: with 10 pages and
                // 7 ready, the value is 700.
                int progSum = 0;
                try {
                    if( page >= 0 ) {
                        if( !statuses[page] ) {
                            ++pendingPages;
                        }
                    }

                    for( int i = 0; i < statuses.length; ++i ) {
                        if( statuses[i] ) {
                            ++progSum;
                        }
                    }

                    int prog = progSum * MAX_PROGRESS / statuses.length;
                    mDocsProgress[index] = prog;
                } catch( Throwable e ) {
                }

                // The document is processed when ready plus pending pages cover every page (9
                // ready and 1 pending of 10), or when a page-less callback shows all pages ready;
                // any pending page then turns the value into -1.
                boolean allPagesProcessed =
                        (( progSum + pendingPages ) == statuses.length)
                                || (page < 0 && progSum == statuses.length );
                if( allPagesProcessed && pendingPages > 0 ) {
                    mDocsProgress[index] = -1;
                }
                boolean ret = mService.updateDownloadProgress(mAction, mDocsProgress);
                // Stops listening once the whole action is done, this document has reached full
                // progress, or every page has been processed.
                if( ret || mDocsProgress[index] == MAX_PROGRESS || allPagesProcessed ) {
                    // signals that this listener is to be unregistered
                    throw new IllegalStateException( "AutoDownloadService AutoDownload - Unregister DocPPDListener" );
                }
            }
        }

        /**
         * appState may be null here; onPreExecute then fills it from the app.
         */
        public DownloadTask( AutoDownloadService service, DownloadAction action, AppState appState ) {

            mService = service;
            this.mAction = action;
            this.mAppState = appState;
        }

    }

}
