/*
 * Starts an enrollment session thread once the device reports an active or connecting network, and
 * registers a connectivity broadcast receiver only while it is waiting for one. checkConnectivity
 * is the single entry point: it either starts the session and unregisters, or registers and
 * returns. The receiver calls it again on each connectivity change that reports a network. Session
 * status messages come back on the handler and are passed to the SessionListener, if one is set.
 */
package com.Android.Afaria.tem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.tools.DebugLogger;

public class ConnectivityMonitor {
    private final Context context;
    /**
     * Tracks registration so that registering and unregistering each happen only once;
     * unregistering a receiver that was never registered throws.
     */
    private boolean listening;
    
    private SessionListener listener;

    public ConnectivityMonitor (final Context context) {
        this.context = context;
        listening = false;
        listener = null;
    }
    

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            DebugLogger.logDebug("TEM", "AfariaSession ConnectivityReceiver action: " + action);
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) )
                    return;
            // EXTRA_NO_CONNECTIVITY true means every network is down, so there is nothing to
            // retry; a missing extra counts as false and triggers a check.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
               checkConnectivity();
        }
    };

    private void startListening() {
        if (!listening) {
            DebugLogger.logDebug("TEM", "Afaria startListeningForConnection ");
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
            listening = true;
        }
    }


    private void stopListening() {
        if (listening) {
            DebugLogger.logDebug("TEM", "AfariaSession stopListeningForConnection ");
            context.unregisterReceiver(connectivityReceiver);
            listening = false;
        }
    }   


    private  boolean isNetworkActive () {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();    

            // Connecting counts as active, so a session may start before the link is fully up.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                DebugLogger.logDebug("TEM", "AfariaSession isNetworkActive true ");
                return true;
            }
        }
        DebugLogger.logDebug("TEM", "AfariaSession isNetworkActive false ");
        return false;
    }


    /**
     * Built with no looper argument, so messages run on the thread that created this monitor,
     * which must have a looper.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLogger.logDebug("TEM", "AfariaSession session handler status " + msg.what);
            if (listener != null) {
                listener.onSessionMessage(msg);
            }
        }
    };

    private void startSessionThread () {
        DebugLogger.logDebug("TEM", "AfariaSession startSessionThread ");
        //start the thread to send enrollment
        AfariaSessionThread sessionThread = new AfariaSessionThread(context, AfariaSessionThread.Reason.TemEnrollment, handler, -21);
        sessionThread.start();
    }


    // Start a session if the network is up, otherwise wait for connectivity
    public void checkConnectivity() {
        if (isNetworkActive()) {
            startSessionThread();
            // After a session starts, later connectivity changes no longer start more sessions
            // until checkConnectivity is called again.
            stopListening();
        }
        else {
            startListening();
        }
    }
    
    public void setListener (SessionListener listen) {
        this.listener = listen;
        // Setting a listener also runs a check, so a session may start right away.
        checkConnectivity ();
    }
    
}
