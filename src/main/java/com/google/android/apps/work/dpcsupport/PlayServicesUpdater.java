/*
 * Brings the package com.google.android.gms up to date and reports the result once through a
 * WorkingEnvironmentCallback. start registers a PackageInstaller session callback and adopts any
 * session already open for that package. Only when none exists does it bind to the Play Store
 * update service, whose reply is handled in handleServiceConnected. Two handler timeouts guard the
 * flow: one fires if the binding never connects, the other if no matching install session shows up
 * afterwards. The finished flag lets only one of reportSuccess and reportFailure take effect, and
 * each of them unregisters the session callback.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.finsky.services.IPackageUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class PlayServicesUpdater {
    /**
     * Window of 30 000 ms, counted from the end of the service call, within which a session for
     * the package must have been seen.
     */
    static final long sessionTimeoutMillis = TimeUnit.MILLISECONDS.convert(30l, TimeUnit.SECONDS);

    /**
     * 10 000 ms allowed between bindService and handleServiceConnected running.
     */
    private static final long connectTimeoutMillis = TimeUnit.MILLISECONDS.convert(10l, TimeUnit.SECONDS);

    private final Context context;
    private final Handler handler;
    private final PackageInstaller packageInstaller;

    /**
     * Ids of install sessions for the package. start and onCreated fill it, onFinished drains it,
     * and the session timeout reads it.
     */
    private final List<Integer> sessionIds = new ArrayList<>();
    private final PackageInstaller.SessionCallback sessionCallback = new InstallSessionCallback();

    /**
     * Set only in handleServiceConnected. The connection timeout reads it to tell whether the
     * binding arrived in time.
     */
    private boolean connected = false;

    private WorkingEnvironmentCallback callback;

    PlayServicesUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    private void scheduleConnectionTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the run already ended (for example because bindService returned false),
                // reportFailure drops this call.
                if (!connected) {
                    Log.e("dpcsupport", "Timed out while connecting to service.");
                    reportFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
                }
            }
        }, connectTimeoutMillis);
    }

    /**
     * Runs on handler. It wraps the binder in the service proxy and makes one call with the
     * package name and a bundle whose "unauthenticated" flag is true. It then reads the "success"
     * boolean from the reply; a missing key counts as false.
     */
    private void handleServiceConnected(ServiceConnection connection, IBinder binder) {
        IPackageUpdateService service;
        service = IPackageUpdateService.Stub.asInterface(binder);
        connected = true;
        try {
            Bundle params = new Bundle();
            params.putBoolean("unauthenticated", true);

            Bundle result;
            try {
                result = service.a("com.google.android.gms", params);
            } finally {
                // Unbinding in finally releases the connection whether the call returns or throws,
                // so each binding serves exactly one call.
                context.unbindService(connection);
            }
            boolean success = result.getBoolean("success", false);

            if (!success) {
                Log.e("dpcsupport", "Play services update failed to start.");
                reportFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (Exception e) {
            // Any exception here, including a remote failure or a null reply making getBoolean
            // throw, becomes PLAY_SERVICES_UPDATE_REMOTE_FAILURE.
            Log.e("dpcsupport", "Failure in package update service.", e);
            reportFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        }

        // Scheduled on every path, even after a failure. In that case reportFailure ignores the
        // timeout because finished is already set.
        scheduleSessionTimeout();
    }

    /**
     * The first report wins; later successes or failures are dropped, so the callback hears
     * exactly one outcome per run.
     */
    private void reportFailure(WorkingEnvironmentCallback.Error error) {
        if (finished) {
            return;
        }
        finished = true;

        packageInstaller.unregisterSessionCallback(sessionCallback);

        callback.onError(error);
    }

    private void scheduleSessionTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fails only if no session for the package is tracked when the delay ends.
                if (sessionIds.isEmpty()) {
                    reportFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_SESSION_NOT_FOUND);
                }
            }
        }, sessionTimeoutMillis);
    }

    private boolean finished = false;

    private void reportSuccess() {
        if (finished) {
            return;
        }
        Log.i("dpcsupport", "Play services successfully updated.");
        finished = true;

        packageInstaller.unregisterSessionCallback(sessionCallback);

        callback.onSuccess();
    }

    /**
     * The session callback is registered before the scan of existing sessions, so a session
     * created between the two steps is still caught by onCreated.
     */
    void start(WorkingEnvironmentCallback callback) {
        this.callback = callback;
        packageInstaller.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));

        for (PackageInstaller.SessionInfo info : packageInstaller.getAllSessions()) {
            if ("com.google.android.gms".equals(info.getAppPackageName())) {
                sessionIds.add(info.getSessionId());
            }
        }

        // If an install of the package is already running, the updater waits for its onFinished.
        // It makes no service call and schedules no timeout in this case.
        if (!sessionIds.isEmpty()) {
            // Ongoing session detected.
            return;
        }

        // Targets the update service by action and by the explicit Play Store package.
        Intent intent = new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
        intent.setPackage("com.android.vending");
        boolean connecting = context.bindService(intent, new PackageUpdateServiceConnection(), Context.BIND_AUTO_CREATE);

        if (!connecting) {
            Log.e("dpcsupport", "Unable to connect to service");
            reportFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }

        // Also scheduled after a failed bind; the timeout then does nothing because finished is
        // already set.
        scheduleConnectionTimeout();
    }

    private class PackageUpdateServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // Captured so that handleServiceConnected can unbind this same connection once the
            // call is done.
            final ServiceConnection connection = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleServiceConnected(connection, binder);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logged. The outcome is still decided by the timeouts or the session callbacks.
            Log.e("dpcsupport", "Service has been disconnected");
        }
    }

    private class InstallSessionCallback extends PackageInstaller.SessionCallback {
        @Override
        public void onCreated(int sessionId) {
            // A null SessionInfo means the session can no longer be found, so it is not tracked.
            PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(sessionId);
            if (sessionInfo == null) {
                return;
            }
            if ("com.google.android.gms".equals(sessionInfo.getAppPackageName())) {
                sessionIds.add(sessionId);
            }
        }

        @Override
        public void onBadgingChanged(int sessionId) {
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            // Progress is forwarded only for tracked sessions. It goes straight out on the main
            // looper the callback was registered with, not through handler.
            if (sessionIds.contains(sessionId)) {
                Log.i("dpcsupport", new StringBuilder(46).append("Play services update progress: ").append(progress).toString());
                callback.onProgress(progress);
            }
        }

        @Override
        public void onFinished(final int sessionId, final boolean success) {
            // Posted to handler, so finishing sessions are processed on the same thread as the
            // timeouts and handleServiceConnected.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sessionIds.contains(sessionId)) {
                        // Integer.valueOf selects remove(Object); remove(int) would treat the id
                        // as a list index.
                        sessionIds.remove(Integer.valueOf(sessionId));
                        // The first tracked session to finish decides the result, because later
                        // reports are ignored.
                        if (success) {
                            reportSuccess();
                        } else {
                            reportFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                        }
                    }
                }
            });
        }
    }
}
