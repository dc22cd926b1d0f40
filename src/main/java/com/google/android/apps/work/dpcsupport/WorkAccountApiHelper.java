package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccountApi;
import com.google.android.gms.common.api.PendingResult;

import java.util.concurrent.TimeUnit;

/**
 * Adds a work account ("com.google.work") from the token the enterprise server issued, through the
 * work account authenticator that Play Services registers with the account manager.
 */
class WorkAccountApiHelper {
    private final Context context;

    WorkAccountApiHelper(Context context) {
        this.context = context;
    }

    /** True when an authenticator for work accounts is installed. */
    boolean isAvailable() {
        for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
            if (WorkAccountAuthenticatorEnabler.WORK_ACCOUNT_TYPE.equals(authenticator.type)) {
                return true;
            }
        }
        return false;
    }

    /** Starts adding the account; the result holds the account, or null if none was added. */
    PendingResult<WorkAccountApi.AddAccountResult> addWorkAccount(String token) {
        Bundle options = new Bundle();
        options.putString("token", token);
        final AccountManagerFuture<Bundle> future = AccountManager.get(context)
                .addAccount(WorkAccountAuthenticatorEnabler.WORK_ACCOUNT_TYPE, null, null, options, null, null, null);
        return new PendingResult<WorkAccountApi.AddAccountResult>() {
            @Override
            public WorkAccountApi.AddAccountResult await(long time, TimeUnit unit) {
                Account account = null;
                try {
                    Bundle result = future.getResult(time, unit);
                    String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String type = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
                    if (name != null && type != null) {
                        account = new Account(name, type);
                    }
                } catch (Exception e) {
                    Log.w("dpcsupport", "Adding work account failed.", e);
                }
                final Account added = account;
                return new WorkAccountApi.AddAccountResult() {
                    @Override
                    public Account getAccount() {
                        return added;
                    }
                };
            }
        };
    }
}
