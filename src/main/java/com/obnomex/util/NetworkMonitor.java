/*
 * Watches connectivity broadcasts and posts the current network type on the EventBus under
 * "evNetworkMonitorStatusUpdate". init must run first: it stores the application context and
 * creates the single instance, whose constructor registers it for connectivity changes. Before
 * that, getInstance returns null. Queries such as isConnected and getCurrentNetworkType fetch the
 * active network from the system service on each call.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventBus;

/**
 *         NetworkMonitor.
 */
public class NetworkMonitor extends BroadcastReceiver {

    /**
     * NONE stands both for no active network and for one that is not connected.
     */
    public enum NetworkType {
        NONE,
        MOBILE,
        WIFI,
        ETHERNET,
        BLUETOOTH,
        OTHER
    }

    public interface NetworkState {
    }

    //The one generic DefaultNetworkState...
    class DefaultNetworkState implements NetworkState {
    }

    protected NetworkState networkState;

    public boolean isConnected() {
        return (getNetworkType(getConnectivityManager().getActiveNetworkInfo()) != NetworkType.NONE);
    }

    public boolean isOnline(){
        return isConnected();
    }

    /**
     * Any other action is dropped. Every exception, including one from a null action, is
     * swallowed, so a failure posts nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
            // Notify when there is no network, it is connected, or connectivity was lost
            boolean shouldNotify = activeNetwork == null || activeNetwork.isConnected() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // False only when an active network exists but is not connected and the broadcast does
            // not report lost connectivity; such states post nothing.
            if (shouldNotify) {
                NetworkType type = getCurrentNetworkType();

                //Ok Send it out
                EventBus.post("evNetworkMonitorStatusUpdate", type);
            }
        }
        catch(Throwable ex){
        }
    }

    private static Context appContext;
    private static NetworkMonitor instance;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * appContext must already be set, which init does before calling this; otherwise
     * registerReceiver throws.
     */
    protected NetworkMonitor() {

        appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        networkState = new DefaultNetworkState();
    }

    /**
     * Checks ethernet, wifi, bluetooth and mobile in that order. Any other connected type maps to
     * OTHER, and null or unconnected info maps to NONE.
     */
    private NetworkType getNetworkType(NetworkInfo networkInfo) {

        if(networkInfo!=null && networkInfo.isConnected()){ //Connected

            if(networkInfo.getType()==ConnectivityManager.TYPE_ETHERNET)  {
                return NetworkType.ETHERNET;
            }
            else
                if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI)  {
                    return NetworkType.WIFI;
                }
                else
                    if(networkInfo.getType()==ConnectivityManager.TYPE_BLUETOOTH)  {
                        return NetworkType.BLUETOOTH;
                    }
                    else
                        if(networkInfo.getType()==ConnectivityManager.TYPE_MOBILE)  {
                            return NetworkType.MOBILE;
                        }
                        else
                            return NetworkType.OTHER;
        }
        else //Not connected
            return NetworkType.NONE;
    }

    /**
     * Each field is set only once, so later calls with another context change nothing.
     */
    public static void init(Context context){
        if(appContext == null) { appContext = context.getApplicationContext(); }
        if(instance == null) { instance = new NetworkMonitor(); }
    }

    /**
     * Returns the constant's own name, with OTHER for anything unmatched; a null type throws at
     * the switch.
     */
    public static String getTypeName(NetworkType networkType) {
        switch (networkType){
            case BLUETOOTH:
                return "BLUETOOTH";
            case ETHERNET:
                return "ETHERNET";
            case WIFI:
                return "WIFI";
            case MOBILE:
                return "MOBILE";
            case NONE:
                return "NONE";
            default:
                return "OTHER";
        }
    }

    protected ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkType getCurrentNetworkType() {
        return getNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }
}
