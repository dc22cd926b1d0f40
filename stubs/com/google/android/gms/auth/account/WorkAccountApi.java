package com.google.android.gms.auth.account;

import android.accounts.Account;

/**
 * Stand-in for Google Play services' WorkAccountApi (the client library is served by no registry): only
 * the result type of adding a work account, which the dpcsupport WorkAccountApiHelper produces.
 */
public interface WorkAccountApi {
    interface AddAccountResult {
        /** The account that was added, or null when adding failed. */
        Account getAccount();
    }
}
