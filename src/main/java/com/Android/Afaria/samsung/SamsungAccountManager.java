/*
 * Runs background workers that match the locally stored Exchange and email account lists against
 * the accounts that actually exist on the device. startIfNeeded enqueues work once the device
 * checks pass, and the screen receiver registered in onCreate enqueues more work on every screen
 * on/off change; onHandleWork passes each item to onStart. On screen on, onStart launches a
 * restart thread for each list; that thread stops any older worker through the shared volatile
 * running flag, waits, and starts a fresh worker. On screen off, onStart only clears the flags.
 * Each worker polls for the IDs of new accounts, drops entries whose accounts are gone, and saves
 * or deletes the info file when anything changed.
 */
package com.Android.Afaria.samsung;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.util.ArrayList;
import java.util.Locale;

public class SamsungAccountManager extends JobIntentService {

  /**
   * Shorthand for a start not caused by an MMEP replacement, so workers that are still alive are
   * left running.
   */
  public static void startIfNeeded(Context context) {
    startIfNeeded(context, false);
  }

  /**
   * Every enqueue, from startIfNeeded and from the screen receiver, goes through here with job ID
   * 1024. JobIntentService expects a single ID per service class.
   */
  static void enqueueService(Context context, Intent work) {
    enqueueWork(
        context, SamsungAccountManager.class, 1024, work);
  }

  public static void startIfNeeded(Context context, boolean mmepReplaced) {
    try {
      // MMEP only counts when it is both required and installed.
      boolean isMmepInstalled =
          MmepManager.isMmepRequired(context) &&
              MmepManager.isMmepInstalled(context);
      // A device qualifies either through MMEP or when the app's package name contains "samsung"
      // after lower-casing. Locale.US keeps the lower-casing independent of the user's locale.
      boolean isSamsungDevice =
          (isMmepInstalled ||
           context.getPackageName()
               .toLowerCase(Locale.US)
               .contains("samsung"));

      // Only start when the device admin check passes and there are
      // account info files with pending work.
      DevicePolicyHelper helper = new DevicePolicyHelper(
          context.getSystemService(Context.DEVICE_POLICY_SERVICE));
      // All four conditions must hold: a qualifying device, this app as device owner, SDK at least
      // ICE_CREAM_SANDWICH, and at least one info file.
      if (isSamsungDevice &&
          helper.isDeviceOwner(
              new ComponentName(context, DeviceAdminController.class)) &&
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
          (SamsungInfoFiles.hasEasInfo() ||
           SamsungInfoFiles.hasEmailInfo())) {
        PowerManager pm =
            (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The screen state is sampled at enqueue time and travels in the intent. onStart reads a
        // missing extra as screen off, and in that case it starts no worker.
        boolean screenOn = pm.isScreenOn();

        DebugLogger.logInfo("SamsungAccountManager",
                            "Starting Samsung account manager service.");
        Intent serviceIntent = new Intent(context, SamsungAccountManager.class);
        serviceIntent.putExtra("screen_state", screenOn);
        // When true, onStart restarts the workers even if one is already running.
        serviceIntent.putExtra("mmep_replaced", mmepReplaced);

        enqueueService(context, serviceIntent);
      }
    } catch (Exception e) {
      // Every failure here is only logged, so callers never receive an exception.
      DebugLogger.logError("SamsungAccountManager",
                           "Fatal failure in SamsungAccountManager", e);
    }
  }

  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  BroadcastReceiver screenReceiver = null;
  /**
   * Holds the current Exchange restart thread or worker, and null means none. Restart threads and
   * workers compare it with Thread.currentThread() to learn whether they are still current, and a
   * finishing worker clears it only if it still holds itself.
   */
  Thread exchangeThread = null;
  /**
   * Same role as exchangeThread, for the email list.
   */
  Thread emailThread = null;
  /**
   * The Exchange worker checks this before each entry and on each poll. Clearing it from another
   * thread (screen off, a restart, onDestroy) makes the worker stop its walk, save what it found
   * and end. volatile makes the change visible across threads.
   */
  volatile boolean exchangeRunning = false;
  /**
   * Same role as exchangeRunning, for the email worker.
   */
  volatile boolean emailRunning = false;
  /**
   * Application context stored in onCreate. Both workers use it to check for MMEP and to bind a
   * session.
   */
  private Context context = null;
  /**
   * Reconciles the stored Exchange list. An entry with account ID 0 is polled every 3 seconds
   * until the device reports an ID. Any other entry is checked once and marked null if the device
   * no longer has it.
   */
  private final Runnable exchangeRunnable = new Runnable() {
    @Override
    public void run() {

      MmepSession mmep = null;

      try {
        DebugLogger.logInfo("SamsungAccountManager",
                            "Starting Exchange account management thread.");

        // A session is bound only when MMEP is installed. It is unbound on the normal path below
        // and also in the catch block.
        if (MmepManager.isMmepInstalled(context)) {
          DebugLogger.logInfo(
              "SamsungAccountManager",
              "ManageExchangeAccounts.run() binding");
          mmep = new MmepSession(context);
          mmep.bind();
        }

        ArrayList<ExchangeAccount> eas = SamsungInfoFiles.loadEasInfo();

        // An empty list means nothing is queried or written; the thread only logs and ends.
        if (eas.size() > 0) {
          // Getting the restriction wrapper.
          SamsungPolicyHelper helper = new SamsungPolicyHelper();
          SamsungAccountService service = helper.getRestrictionWrapper();

          boolean changed = false;

          // The flag is checked again before each entry, so screen off or a restart ends the walk
          // early. Changes already made are still removed and saved below.
          for (int i = 0; i < eas.size() && exchangeRunning == true; i++) {

            ExchangeAccount exchangeAccount = eas.get(i);

            if (exchangeAccount.getAccountId() == 0) {
              boolean done = false;
              // Loops until an ID arrives or the flag drops. An account that never appears keeps
              // the walk on this entry, polling every 3 seconds.
              while (!done && exchangeRunning == true) {
                // The lookup uses domain, user and server. A result of -1 means the device has no
                // such account yet.
                long id = service.queryId(exchangeAccount.getDomain(),
                                          exchangeAccount.getUser(),
                                          exchangeAccount.getServer());

                if (id != -1) {
                  // An ID was returned, which means the account has been
                  // created on the device and we can now track it by ID.
                  DebugLogger.logInfo(
                      "SamsungAccountManager",
                      "Account with UUID: " + exchangeAccount.getUuid() +
                          " has been initialized.  Account ID: " + id +
                          " will be added to file.");
                  exchangeAccount.setAccountId(id);
                  changed = true;
                  done = true;
                } else {
                  // An interrupt only cuts the wait short and is logged. Polling continues while
                  // the flag is still set.
                  try {
                    // Account ID was not returned, which means account hasn't
                    // been created yet.
                    Thread.sleep(3000);
                  } catch (InterruptedException e) {
                    DebugLogger.logWarning(
                        "SamsungAccountManager",
                        "Failed to sleep during while setting the EAS account id. Exception: " +
                            e.getMessage());
                  }
                }
              }
            } else {
              // Checking to make sure the account still exists, otherwise
              // remove the account from our tracking file.
              long id = service.queryId(exchangeAccount.getDomain(),
                                        exchangeAccount.getUser(),
                                        exchangeAccount.getServer());

              if (id != -1) {
                // Nothing to do here.
              } else {
                // Account registered using the UUID was not found.  The
                // account has been removed.
                DebugLogger.logInfo(
                    "SamsungAccountManager",
                    "Account with UUID: " + exchangeAccount.getUuid() +
                        " has been deleted. Entry will be removed from file.");
                // Nulling the entry in place instead of removing it keeps the for loop's indices
                // aligned with the list.
                changed = true;
                eas.set(i, null); // Marked here, removed below.
              }
            }
          }

          int index = -1;
          // Each pass removes the first null. For [a, null, b, null] it removes index 1, giving
          // [a, b, null], then index 2, giving [a, b].
          while ((index = eas.indexOf(null)) != -1) {
            DebugLogger.logInfo("SamsungAccountManager",
                                "Removing EAS: Index:" + index);
            eas.remove(index);
          }

          // The file is touched only when something changed. An empty result deletes the file
          // instead of saving an empty list.
          if (changed) {
            if (eas.isEmpty()) {
              SamsungInfoFiles.deleteEasInfo();
            } else {
              SamsungInfoFiles.saveEasInfo(eas);
            }
          }
        }

        DebugLogger.logInfo("SamsungAccountManager",
                            "Stopping Exchange account management thread.");

        // Clears the field only if no newer thread has taken it, so a restart already in progress
        // keeps its claim.
        if (exchangeThread == Thread.currentThread()) {
          exchangeThread = null;
        }

        // Unbinding from MMEP
        if (mmep != null) {
          mmep.unbind();
        }
      } catch (Exception e) {
        DebugLogger.logError("SamsungAccountManager",
                             "Fatal failure in SamsungAccountManager", e);
        if (exchangeThread == Thread.currentThread()) {
          exchangeThread = null;
        }
        // mmep is still null if the failure came before binding, and the helper skips it in that
        // case.
        unbindAfterFailure(mmep);
      }
    }
  };

  // Used by both workers' catch blocks: an unbind that fails as well is only logged.
  private static void unbindAfterFailure(MmepSession mmep) {
    if (mmep != null) {
      try {
        mmep.unbind();
      } catch (Exception ex) {
        DebugLogger.logError("SamsungAccountManager",
                             "Fatal failure in SamsungAccountManager", ex);
      }
    }
  }

  /**
   * Stops the current Exchange worker and starts a new one. Clearing the flag ends the old
   * worker's loops. The 3500 ms wait is longer than the worker's 3000 ms poll sleep, so a worker
   * sleeping between polls wakes and sees the cleared flag before the flag is set again.
   */
  private final Runnable restartExchangeRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        exchangeRunning = false;
        Thread.sleep(3500);
        // If a newer restart thread replaced this one in the field during the wait, this thread
        // leaves the work to it.
        if (exchangeThread != Thread.currentThread()) {
          return;
        }
        // The flag is set again only after the wait, because it was cleared above. The new worker
        // needs it true from its very first check.
        exchangeRunning = true;
        // The worker takes this restart thread's place in the field, so from now on the worker
        // counts as current.
        exchangeThread = new Thread(null, exchangeRunnable);
        exchangeThread.start();
      } catch (Exception e) {
        DebugLogger.logError("SamsungAccountManager",
                             "Fatal failure in RestartExchangeAccountThread "
                             + "SamsungAccountManager",
                             e);
      }
    }
  };
  /**
   * Does the same reconciliation as the Exchange worker, but for the email list. The timestamp
   * field serves as the account ID, and zero means the account has not yet been seen on the
   * device. When an ID first appears, the email policy is applied to that account.
   */
  private final Runnable emailRunnable = new Runnable() {
    @Override
    public void run() {
      MmepSession mmep = null;

      try {
        DebugLogger.logInfo("SamsungAccountManager",
                            "Starting Email account management thread.");

        if (MmepManager.isMmepInstalled(context)) {
          DebugLogger.logInfo(
              "SamsungAccountManager",
              "ManageEmailAccounts.run() binding");
          mmep = new MmepSession(context);
          mmep.bind();
        }

        ArrayList<SamsungLicenseInfo> email =
            SamsungInfoFiles.loadEmailInfo();

        if (email.size() > 0) {
          SamsungPolicyHelper helper = new SamsungPolicyHelper();
          // Lookups use key, device ID and serial. A result of -1 means no matching account
          // exists.
          AccountServiceWrapper service = helper.getCameraWrapper();

          boolean changed = false;

          for (int i = 0; i < email.size() && emailRunning == true; i++) {

            SamsungLicenseInfo emailAccount = email.get(i);

            if (emailAccount.getTimestamp() == 0) {
              boolean done = false;
              // As in the Exchange worker, polls every 3 seconds until an ID arrives or
              // emailRunning drops.
              while (!done && emailRunning == true) {
                long id = service.getAccountId(emailAccount.getKey(),
                                               emailAccount.getDeviceId(),
                                               emailAccount.getSerial());

                if (id != -1) {
                  // An ID was returned, which means the account has been
                  // created on the device and we can now track it by ID.
                  DebugLogger.logInfo(
                      "SamsungAccountManager",
                      "Account with UUID: " + emailAccount.getName() +
                          " has been initialized.  Account ID: " + id +
                          " will be added to file.");
                  // The ID is stored before applyEmailPolicy runs, because that method reads it
                  // back through getTimestamp for each of its calls.
                  emailAccount.setTimestamp(id);

                  // Apply email policy here
                  applyEmailPolicy(emailAccount, service);

                  DebugLogger.logInfo("SamsungAccountManager",
                                      "Account with UUID: " +
                                          emailAccount.getName() +
                                          " has been updated.");

                  // applyEmailPolicy's result is not checked. The entry is marked changed and
                  // saved either way.
                  changed = true;
                  done = true;
                } else {
                  try {
                    // Account ID was not returned, which means account hasn't
                    // been created yet.
                    Thread.sleep(3000);
                  } catch (InterruptedException e) {
                    DebugLogger.logWarning(
                        "SamsungAccountManager",
                        "Failed while sleeping when attempting to update the email policy. Exception: " +
                            e.getMessage());
                  }
                }
              }
            } else {
              // Checking to make sure the account still exists, otherwise
              // remove the account from our tracking file.
              long id = service.getAccountId(emailAccount.getKey(),
                                             emailAccount.getDeviceId(),
                                             emailAccount.getSerial());

              if (id != -1) {
                // Nothing further to do.
              } else {
                // Account registered using the UUID was not found.  The
                // account has been removed.
                DebugLogger.logInfo(
                    "SamsungAccountManager",
                    "Account with UUID: " + emailAccount.getName() +
                        " has been deleted. Entry will be removed from file.");
                changed = true;
                // Nulled in place so the loop's indices stay aligned with the list.
                email.set(i, null); // Marked here, removed below.
              }
            }
          }

          int index = -1;
          // Removes the nulls one at a time, always the first one left.
          while ((index = email.indexOf(null)) != -1) {
            DebugLogger.logInfo("SamsungAccountManager",
                                "Removing Email: Index:" + index);
            email.remove(index);
          }

          // Saves only on change, and deletes the file instead of saving an empty list.
          if (changed) {
            if (email.isEmpty()) {
              SamsungInfoFiles.deleteEmailInfo();
            } else {
              SamsungInfoFiles.saveEmailInfo(email);
            }
          }
        }

        DebugLogger.logInfo("SamsungAccountManager",
                            "Stopping Email account management thread.");

        // Clears the field only when no newer thread has claimed it.
        if (emailThread == Thread.currentThread()) {
          emailThread = null;
        }

        // unbinding from MMEP
        if (mmep != null) {
          mmep.unbind();
        }
      } catch (Exception e) {
        DebugLogger.logError("SamsungAccountManager",
                             "Fatal failure in SamsungAccountManager", e);
        if (emailThread == Thread.currentThread()) {
          emailThread = null;
        }
        unbindAfterFailure(mmep);
      }
    }
  };

  /**
   * Email counterpart of restartExchangeRunnable. It uses the same 3500 ms wait and the same check
   * that it is still the current thread.
   */
  private final Runnable restartEmailRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        emailRunning = false;
        Thread.sleep(3500);
        if (emailThread != Thread.currentThread()) {
          return;
        }
        emailRunning = true;
        emailThread = new Thread(null, emailRunnable);
        emailThread.start();
      } catch (Exception e) {
        DebugLogger.logError("SamsungAccountManager",
                             "Fatal failure in RestartEmailAccountThread "
                             + "SamsungAccountManager",
                             e);
      }
    }
  };

  /**
   * The work is handed to onStart, whose threads do it all.
   */
  @Override
  protected void onHandleWork(Intent intent) {
    // onStart returns as soon as it has started the threads. The job therefore ends quickly while
    // the workers keep running on their own threads.
    onStart(intent, 0);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    try {
      // Stored for the workers, which read it from their own threads.
      context = getApplicationContext();
      AfariaMain.initSubsystems(context);

      IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

      screenReceiver = new ScreenStateReceiver();
      // Screen on/off broadcasts reach only receivers registered at runtime, so the receiver is
      // registered here rather than declared statically.
      registerReceiver(screenReceiver, intentFilter);

      DebugLogger.logInfo(
          "SamsungAccountManager",
          "Broadcast receiver registered for screen on/off broadcasts."); 
    } catch (Exception e) {
      DebugLogger.logError("SamsungAccountManager",
                           "Fatal failure in SamsungAccountManager", e);
    }
  }

  @Override
  public void onStart(Intent intent, int startId) {
    try {
      // Both files are checked again on every work item.
      boolean exchange = SamsungInfoFiles.hasEasInfo();
      boolean email = SamsungInfoFiles.hasEmailInfo();

      if (!exchange && !email) {
        DebugLogger.logInfo(
            "SamsungAccountManager",
            "EAS info file has been deleted.  No accounts with pending action.  Stopping service.");
        // stopSelf only requests a stop and the method carries on. With both values false, neither
        // branch below starts a thread.
        stopSelf();
      }

      // The screen receiver's intents never set this, so only startIfNeeded can force a restart.
      boolean mmepReplaced = intent.getBooleanExtra("mmep_replaced", false);

      // A missing extra is read as screen off, which stops workers instead of starting them.
      boolean screenOn = intent.getBooleanExtra("screen_state", false);

      if (screenOn) {
        DebugLogger.logInfo("SamsungAccountManager", "Screen on.");

        if (exchange) {
          // Set before the thread check so that a live worker keeps going. When a restart thread
          // is launched, it clears the flag again first.
          exchangeRunning = true;

          // A live worker is left alone unless MMEP was replaced; the field then holds the new
          // restart thread, so an older worker or restart no longer counts as the current one.
          if (exchangeThread == null || mmepReplaced) {
            exchangeThread = new Thread(null, restartExchangeRunnable);
            exchangeThread.start();
          }
        }

        if (email) {
          emailRunning = true;

          // Same rule as the Exchange branch above.
          if (emailThread == null || mmepReplaced) {
            emailThread = new Thread(null, restartEmailRunnable);
            emailThread.start();
          }
        }

      } else {
        DebugLogger.logInfo("SamsungAccountManager", "Screen off.");
        // Workers notice at their next check, save what they have and end, clearing their thread
        // field. The next screen on then starts them again.
        exchangeRunning = false;
        emailRunning = false;
      }
    } catch (Exception e) {
      DebugLogger.logError("SamsungAccountManager",
                           "Fatal failure in SamsungAccountManager", e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    try {
      // Workers still running stop at their next flag check; the threads are not joined.
      exchangeRunning = false;
      emailRunning = false;

      DebugLogger.logInfo("SamsungAccountManager", "onDestroy()");

      // Pairs with the registerReceiver call in onCreate.
      unregisterReceiver(screenReceiver);

      DebugLogger.logInfo(
          "SamsungAccountManager",
          "Broadcast receiver unregistered for screen on/off broadcasts."); 
    } catch (Exception e) {
      DebugLogger.logError("SamsungAccountManager",
                           "Fatal failure in SamsungAccountManager", e);
    }
  }

  /**
   * Pushes the stored email settings, in a fixed order of calls, to the device account whose ID is
   * held in the timestamp field. Each call overwrites isSuccess, so the return value is the result
   * of the last call that completed. An exception skips the remaining calls and is only logged.
   */
  private boolean applyEmailPolicy(SamsungLicenseInfo account,
                                   AccountServiceWrapper aw) {
    boolean isSuccess = false;

    try {
      isSuccess = aw.removeStringSetting(account.getStatus(),
                                         account.getTimestamp());
      isSuccess = aw.removeIntSetting(account.getVersion(),
                                         account.getTimestamp());
      isSuccess = aw.updateStringSetting(account.getActivationCode(),
                                         account.getTimestamp());
      isSuccess = aw.setStringSetting(account.getEncryptedSecret(),
                                      account.getTimestamp());

      // clearAccount runs only for enabled accounts.
      if (account.isEnabled()) {
        isSuccess = aw.clearAccount(account.getTimestamp());
      }

      isSuccess = aw.unlockStringSetting(account.getExtraOne(),
                                         account.getTimestamp());

      boolean enable;
      boolean disable;

      // Maps extraTwo to two flags. "always" gives enable true and disable false, "silent" gives
      // false and true, and "never" gives false and false. Any other value falls back to the
      // "always" pair.
      if (account.getExtraTwo().equals("always")) {
        enable = true;
        disable = false;
      } else if (account.getExtraTwo().equals("silent")) {
        enable = false;
        disable = true;
      } else if (account.getExtraTwo().equals("never")) {
        enable = false;
        disable = false;
      } else {
        enable = true;
        disable = false;
      }

      isSuccess = aw.updateBooleanSetting(enable, account.getTimestamp());
      isSuccess = aw.setBooleanSetting(disable, account.getTimestamp());
    } catch (Exception e) {
      DebugLogger.logError("SamsungAccountManager",
                           "Fatal failure in SamsungAccountManager", e);
    }

    return isSuccess;
  }

  /**
   * Turns screen broadcasts into enqueued work that carries screen_state. For any other action,
   * screenOn keeps its previous value, which starts as false.
   */
  private class ScreenStateReceiver extends BroadcastReceiver {
    private boolean screenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
      // Forward the screen state to the service so that the account threads
      // only run while the screen is on.
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        screenOn = false;
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        screenOn = true;
      }

      // This intent carries no mmep_replaced, so onStart does not restart workers that are still
      // alive.
      Intent i = new Intent(context, SamsungAccountManager.class);
      i.putExtra("screen_state", screenOn);
      enqueueService(context, i);
    }
  }
}
