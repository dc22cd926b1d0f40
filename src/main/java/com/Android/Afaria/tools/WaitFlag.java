/*
 * Holds a boolean signal guarded by the instance's monitor. reset clears it and wakes every thread
 * waiting on this object, while set raises it without waking anyone.
 */
package com.Android.Afaria.tools;

public class WaitFlag {
    public static int STATE_NONE = -1;

    public static int STATE_READY = 0;

    public static int STATE_ABORTED = -2;
    
    private boolean signaled;

    public WaitFlag(boolean state) {
        signaled = state;
    }

    public synchronized void reset() {
        signaled = false;
        notifyAll();
    }

    public synchronized void set() {
        signaled = true;
    }
}
