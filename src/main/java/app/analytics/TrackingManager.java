package app.analytics;

import android.app.Application;

import java.util.HashSet;

/**
 * Holds the tracking on/off switch read from shared preferences; getInstance returns null until
 * init is called.
 */
public class TrackingManager
{
    protected Application app;
    private boolean enabled = false; // whether tracking is switched on in the preferences

    private HashSet<TrackingListener> listeners = new HashSet<>();
    private static TrackingManager sInstance;

    protected TrackingManager(Application app)
    {
        this.app = app;
        // Tracking defaults to on when the preference has never been written.
        this.enabled = this.app.getSharedPreferences("prefTrackingManager", 0).getBoolean("prefTrackingIsOn", true);
    }
    
    
    public static TrackingManager getInstance(){
    	
    	return sInstance;
    }
    
    public static void init(Application app){
    	
    	sInstance = new TrackingManager(app);
    	
    }
    
    public void addListener(TrackingListener task){
    	
    	listeners.add(task);
    }

    public static interface TrackingListener
    {

    }


    public boolean isTrackingOff(){

        return !enabled;
    }

    public boolean isEnabled(){

        return enabled;
    }
}
