/*
 * Installs a Play Store APK from a stream through a PackageInstaller session and reports the
 * result via a WorkingEnvironmentCallback. start registers this receiver for its own completion
 * broadcast and turns on ENSURE_VERIFY_APPS if it was not already set. It then writes and commits
 * the session. The commit's PendingIntent delivers the result to onReceive, which passes it to
 * handler. Success and failure both unregister the receiver and return the restriction to its
 * earlier state.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class PlayStoreInstaller extends BroadcastReceiver {
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;
    private final Handler handler;
    private final PackageInstaller packageInstaller;
    private final UserManager userManager;

    /**
     * True when ENSURE_VERIFY_APPS was already set before start; in that case this class neither
     * adds nor clears it.
     */
    private boolean verifyAppsWasRestricted;
    private WorkingEnvironmentCallback callback;
    /**
     * Stays -1 until a session is created; onReceive ignores results for any other id.
     */
    private int installSessionId = -1;

    PlayStoreInstaller(Context context, ComponentName adminComponent, Handler handler) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;

        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        packageInstaller = context.getPackageManager().getPackageInstaller();
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * The broadcast is limited to this app's package and uses the session id as its request code,
     * so each session gets its own PendingIntent.
     */
    private IntentSender createCompletionIntentSender(Context context, int sessionId) {
        Intent intent = new Intent("PLAY_STORE_UPDATE_COMPLETE");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, 0);
        return pendingIntent.getIntentSender();
    }

    private void applyVerifyAppsRestriction() {
        Bundle restrictions = userManager.getUserRestrictions();
        verifyAppsWasRestricted = restrictions.getBoolean(UserManager.ENSURE_VERIFY_APPS);
        if (!verifyAppsWasRestricted) {
            devicePolicyManager.addUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
        }
    }

    private void reportFailure(WorkingEnvironmentCallback.Error error) {
        context.unregisterReceiver(this);

        clearVerifyAppsRestriction();

        callback.onError(error);
    }

    /**
     * Copies the stream in 64 KiB chunks until read returns -1, fsyncs and closes both streams,
     * then commits. The result arrives later as a broadcast, not as a return value.
     */
    private void installSession(InputStream apkContent) throws IOException {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.android.vending");
        int sessionId = packageInstaller.createSession(params);
        installSessionId = sessionId;

        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        OutputStream out;
        // Offset 0 and length -1 write an entry whose size is not known in advance.
        out = session.openWrite("dpcsupport", 0, -1);

        byte[] buffer = new byte[64*1024];
        int read;
        while ((read = apkContent.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        session.fsync(out);
        apkContent.close();
        out.close();

        session.commit(createCompletionIntentSender(context, sessionId));
    }

    private void clearVerifyAppsRestriction() {
        // Clears only a restriction that applyVerifyAppsRestriction added, so a restriction set
        // before start stays in place.
        if (!verifyAppsWasRestricted) {
            devicePolicyManager.clearUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
        }
    }

    private void reportSuccess() {
        Log.i("dpcsupport", "Successfully updated Play Store.");
        context.unregisterReceiver(this);

        clearVerifyAppsRestriction();

        callback.onSuccess();
    }

    void start(InputStream apkContent, WorkingEnvironmentCallback callback) {
        this.callback = callback;

        context.registerReceiver(this, new IntentFilter("PLAY_STORE_UPDATE_COMPLETE"));

        applyVerifyAppsRestriction();

        try {
            installSession(apkContent);
        } catch (IOException e) {
            Log.e("dpcsupport", "Failed to install play store apk", e);
            reportFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Extras are read on the receiving thread. A missing status defaults to STATUS_FAILURE,
        // and a missing session id is -1, which is rejected below.
        final int receivedSessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (receivedSessionId == -1 || receivedSessionId != installSessionId) {
                    return;
                }
                // Any status other than STATUS_SUCCESS is reported as PLAY_STORE_INSTALL_FAILED.
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    reportSuccess();
                } else {
                    Log.e("dpcsupport", "Play store install session failed.");
                    reportFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED);
                }
            }
        });
    }
}
