package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Entry point for a device policy controller that sets up a work account: prepares the working
 * environment (Play Store and Play Services versions, enroller accounts, work account authenticator)
 * and adds the work account. Both run on a thread of their own and report to their callbacks from it,
 * so a caller may wait for the outcome.
 */
public class AndroidForWorkAccountSupport {
    private static HandlerThread thread;

    private final Context context;
    private final ComponentName adminComponent;
    private final Handler handler;

    public AndroidForWorkAccountSupport(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = new Handler(getThread().getLooper());
    }

    private static synchronized HandlerThread getThread() {
        if (thread == null) {
            thread = new HandlerThread("dpcsupport");
            thread.start();
        }
        return thread;
    }

    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new EnvironmentPreparer(context, adminComponent, handler, true).start(callback);
            }
        });
    }

    public void addAndroidForWorkAccount(final String token, final WorkAccountAddedCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onError(WorkAccountAddedCallback.Error.EMPTY_TOKEN);
            return;
        }
        if (!new DevicePolicyManagerHelper(context).isDeviceOrProfileOwner()) {
            Log.e("dpcsupport", "Must be Device Owner or Profile Owner to add a work account.");
            callback.onError(WorkAccountAddedCallback.Error.FAILED_PRECONDITION);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Account account = null;
                try {
                    account = new WorkAccountAdder(context).addWorkAccount(token);
                } catch (RuntimeException e) {
                    Log.e("dpcsupport", "Exception adding work account.", e);
                }
                if (account != null) {
                    callback.onAccountAdded(account, token);
                } else {
                    callback.onError(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
                }
            }
        });
    }
}
