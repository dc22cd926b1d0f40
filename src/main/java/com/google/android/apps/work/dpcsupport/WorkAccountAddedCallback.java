/*
 * Receives either the added account with its refresh token or one of three error kinds.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {
    public enum Error {
        EMPTY_TOKEN, EXCEPTION_ADDING_ACCOUNT, FAILED_PRECONDITION
    }

    public abstract void onAccountAdded(Account account, String refreshToken);

    public abstract void onError(Error error);
}
