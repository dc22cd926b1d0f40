package com.Android.SamsungMMEP.SamsungMMEP;

import android.content.Context;

/**
 * Stand-in for the session (binding) class of the "SamsungMMEP" companion app's client library, which no
 * registry serves. The companion is absent by default (a non-Samsung device): getService() is null until a
 * test calls setPresent(true), which installs a fresh MmepStore that keeps what it is told and answers from it.
 * bind/open/connect/start and their opposites are the same operation under the names the callers use.
 */
public class MmepSession {
    private static volatile MmepStore store = null;
    private static int boundSessions = 0;

    protected final Context context;
    private boolean bound = false;

    public MmepSession(Context context) {
        this.context = context;
    }

    public void bind() {
        synchronized (MmepSession.class) {
            if (!bound) {
                bound = true;
                boundSessions++;
            }
        }
    }

    public void unbind() {
        synchronized (MmepSession.class) {
            if (bound) {
                bound = false;
                boundSessions--;
            }
        }
    }

    public void open() { bind(); }

    public void close() { unbind(); }

    public void connect() { bind(); }

    public void disconnect() { unbind(); }

    public void start() { bind(); }

    public void stop() { unbind(); }

    /** The companion's service, or null while the companion is absent. */
    public static MmepApnService getService() {
        MmepStore s = store;
        return s == null ? null : s.service();
    }

    public static MmepApnService getApnService() {
        return getService();
    }

    public static MmepApnService getInstance() {
        return getService();
    }

    /** Test control: the companion app is installed (with a fresh, empty state) or absent. */
    public static void setPresent(boolean present) {
        store = present ? new MmepStore() : null;
    }

    /** Test view of what the companion was told; null while it is absent. */
    public static MmepStore getStore() {
        return store;
    }

    public static synchronized int getBoundSessions() {
        return boundSessions;
    }
}
