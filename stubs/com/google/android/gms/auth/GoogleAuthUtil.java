package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (the client library is served by no registry): only
 * removeAccount, which hands the request to the platform AccountManager and answers with its result
 * bundle (key "booleanResult"). Where no authenticator of the account's type is installed (a device
 * without Play services), the account manager refuses and this throws GoogleAuthException.
 * Blocks: call it off the main thread.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static Bundle removeAccount(Context context, Account account) throws GoogleAuthException, IOException {
        try {
            return AccountManager.get(context).removeAccount(account, null, null, null).getResult();
        } catch (AuthenticatorException | OperationCanceledException e) {
            throw new GoogleAuthException("Account removal failed: " + e.getMessage(), e);
        }
    }
}
