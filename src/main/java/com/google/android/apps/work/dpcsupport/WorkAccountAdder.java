/*
 * Adds a work account from a refresh token through WorkAccountApiHelper. It retries a blocking
 * call, so the calling thread waits through every attempt and sleep.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

class WorkAccountAdder {
    private static final int retryDelayMillis =
        (int) TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS);

    private final Context context;

    WorkAccountAdder(Context context) {
        this.context = context;
    }

    /**
     * Returns null if the helper is unavailable, or if all five attempts fail; each attempt waits
     * up to 5 s. A failed attempt is followed by a 2000 ms sleep, and the logged attempt numbers
     * start at 0.
     */
    Account addWorkAccount(String initialRefreshToken) {
        Account account = null;

        WorkAccountApiHelper helper = new WorkAccountApiHelper(context);
        if (!helper.isAvailable()) {
            return null;
        }

        for (int i = 0; i < 5 && account == null; ++i) {
            Log.i("dpcsupport", new StringBuilder(41).append("Adding work account, attempt #").append(i).toString());

            account = helper.addWorkAccount(initialRefreshToken).await(5L, TimeUnit.SECONDS).getAccount();

            if (i < 5 && account == null) {
                SystemClock.sleep(retryDelayMillis);
            }
        }

        return account;
    }
}
