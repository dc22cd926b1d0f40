/*
 * Receives the session status messages that ConnectivityMonitor's handler forwards.
 */
package com.Android.Afaria.tem;

import android.os.Message;

public interface SessionListener {
    public void onSessionMessage (Message msg);
}
