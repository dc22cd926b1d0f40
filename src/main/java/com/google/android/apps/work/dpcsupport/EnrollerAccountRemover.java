package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Removes enroller accounts from the device.
 * <p>
 * Enroller accounts are Google accounts whose name is not an email address. Accounts that look
 * like email addresses are not removed.
 * <p>
 * Removal requires being Device Owner, Google account management not being disabled and modifying
 * accounts not being disallowed.
 */
class EnrollerAccountRemover {

    private final Context context;
    private final DevicePolicyManagerHelper dpmHelper;
    private final DevicePolicyManager devicePolicyManager;
    private final UserManager userManager;

    /** Time to wait after retrying removal of enroller accounts. */
    private static final long retryDelayMs = (int) TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS);

    EnrollerAccountRemover(Context context) {
        this.context = context;
        dpmHelper = new DevicePolicyManagerHelper(context);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Attempts to remove all enroller accounts from the device.
     * <p>
     * Enroller accounts are accounts whose name is not an email address. Any other account on the
     * device is skipped.
     * <p>
     * Returns false if an enroller account could not be removed after 10 attempts.
     */
    boolean removeEnrollerAccounts() {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (account.name.contains("@")) {
                String accountName = String.valueOf(account.name);
                Log.w("dpcsupport", accountName.length() != 0 ? "Unexpected account on device: ".concat(accountName)
                        : new String("Unexpected account on device: "));
            } else {
                String accountName = String.valueOf(account.name);
                Log.i("dpcsupport", accountName.length() != 0 ? "Removing enroller account: ".concat(accountName)
                        : new String("Removing enroller account: "));
                boolean isRemoved = false;
                for (int i = 0; i < 10 && !isRemoved; i++) {
                    isRemoved = removeEnrollerAccount(account);
                    if (i < 10 && !isRemoved) {
                        SystemClock.sleep(retryDelayMs);
                    }
                }
                if (!isRemoved) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Attempts to remove a single enroller account from the device.
     * <p>
     * Fails if we are not Device Owner, if Google account management is disabled or if modifying
     * accounts is disallowed. Waits up to 30 seconds for the removal to finish.
     */
    private boolean removeEnrollerAccount(final Account account) {
        String errorMessage;
        if (!dpmHelper.isDeviceOwner()) {
            errorMessage = "Cannot remove enroller accounts when not device owner.";
        } else if (!Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled())
                .contains("com.google")) {
            if (!userManager.hasUserRestriction("no_modify_accounts")) {
                AsyncTask<Account, Void, Boolean> removeTask = new AsyncTask<Account, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Account... accounts) {
                        return removeAccount(accounts);
                    }

                    protected Boolean removeAccount(Account... accounts) {
                        Account account = accounts[0];
                        try {
                            return GoogleAuthUtil.removeAccount(context, account).getBoolean("booleanResult");
                        } catch (GoogleAuthException | IOException e) {
                            String accountName = String.valueOf(account.name);
                            Log.e("dpcsupport", accountName.length() != 0 ? "Failed to remove enroller account: " .concat(accountName)
                                    : new String("Failed to remove enroller account: "), e);
                            return false;
                        }
                    }
                }.execute(new Account[]{account});
                errorMessage = "Failed to remove enroller account - failed";
                Exception exception;
                try {
                    return removeTask.get(30, TimeUnit.SECONDS).booleanValue();
                } catch (InterruptedException e) {
                    exception = e;
                    Thread.currentThread().interrupt();
                    errorMessage = "Failed to remove enroller account - thread interrupted";
                } catch (ExecutionException e) {
                    exception = e;
                } catch (TimeoutException e) {
                    Log.e("dpcsupport", "Failed to remove enroller account - timed out", e);
                    removeTask.cancel(true);
                    return false;
                }
                Log.e("dpcsupport", errorMessage, exception);
                return false;
            }
            errorMessage = "Cannot remove enroller accounts disallowed modifying accounts";
        } else {
            errorMessage = "Cannot remove enroller accounts if Google account management is disabled";
        }
        Log.e("dpcsupport", errorMessage);
        return false;
    }
}
