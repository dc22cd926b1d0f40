/*
 * Runs a background service that, while the screen is on, reconciles saved EAS and email account
 * entries with the accounts the device policy reports. startIfEnabled and the screen receiver both
 * start the service with a screen_state extra. onStart turns that extra into wanted and active
 * flags and, for each list, launches a restart thread that waits 3.5 s and then hands off to the
 * matching task thread. Each task polls for entries not yet bound to an account ID, drops entries
 * whose account has gone, and rewrites or deletes the file. Screen-off and onDestroy clear the
 * flags, which ends the task loops at their next check.
 */
package com.Android.Afaria.knoxstandard;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

public class KnoxStandardAccountManager extends IntentService
{
  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  BroadcastReceiver screenReceiver = null;
  /**
   * Holds the restart thread, then the task thread it starts, and is reset to null when either
   * finishes without handing off; onStart begins a new chain only while this is null.
   */
  Thread exchangeThread = null;
  Thread emailThread = null;
  /**
   * The task loops check exchangeActive on each pass and stop when it is cleared; exchangeWanted
   * records whether the screen is on, and after the restart delay it decides whether the task runs
   * at all.
   */
  volatile boolean exchangeActive = false;
  volatile boolean exchangeWanted = false;
  private final Runnable restartExchangeRunnable = new Runnable() {

    
    public void run()
    {
      try {
        // Clearing active first makes any task loop still checking it stop. It is set again after
        // the 3.5 s pause so the new task's loops run, and exchangeWanted, which a screen-off
        // start may have cleared in the meantime, decides whether the task starts.
        exchangeActive = false;
        Thread.sleep(3500);
        exchangeActive = true;
        if (!exchangeWanted) {
          exchangeThread = null;
          return;
        }
        exchangeThread = new Thread(null, exchangeManagerTask);
        exchangeThread.start();
      }
      catch (Exception ex) {
        DebugLogger.logError("SamsungAccountManager", "Fatal failure in RestartExchangeAccountThread SamsungAccountManager", ex);
      }
    } };
  /**
   * Same roles as exchangeActive and exchangeWanted, for the email task and emailThread.
   */
  volatile boolean emailActive = false;
  volatile boolean emailWanted = false;
  private final Runnable restartEmailRunnable = new Runnable() {
	 
    
    public void run() {
      try {
        // Same sequence as the EAS restart runnable, ending in emailManagerTask.
        emailActive = false;
        Thread.sleep(3500);
        emailActive = true;
        if (!emailWanted) {
          emailThread = null;
          return;
        }
        emailThread = new Thread(null, emailManagerTask);
        emailThread.start();
      }
      catch (Exception ex) {
        DebugLogger.logError("SamsungAccountManager", "Fatal failure in RestartEmailAccountThread SamsungAccountManager", ex);
      }
    } };

  private Context context = null;
  private final Runnable exchangeManagerTask = new Runnable(){
	  
	  public void run() {
		  try {
			  DebugLogger.logInfo("SamsungAccountManager", "Starting Exchange account management thread.");
			  // An account ID of 0 marks an entry whose account has not yet appeared in the policy
			  // lookup.
			  ArrayList<ApnRecordStore> entries = SamsungInfoFiles.loadEasInfo();
			  if (entries.size() > 0) {
				  boolean needsDelete = false;
				  ExchangeAccountPolicy2 pwdPolicy = new KnoxPolicyManager().getExchangeAccountPolicy();
				  for (int i = 0; (i < entries.size()) && (exchangeActive); ++i) {
					  ApnRecordStore entry = entries.get(i);
					  if (entry.getAccountId() == 0L) {
						  // Polls every 3 s until the lookup returns something other than -1,
						  // which binds the ID to the entry, or until exchangeActive is cleared;
						  // in that case the entry keeps ID 0 and the outer loop stops too.
						  while (exchangeActive) {
							  long accountId = pwdPolicy.lookupAccountId(entry.getDomain(), entry.getUserName(), entry.getServerHost());
							  if (accountId != -1L) {
								  DebugLogger.logInfo("SamsungAccountManager", "Account with UUID: " + entry.getUuid() + " has been initialized.  Account ID: " + accountId + " will be added to file.");
								  entry.setAccountId(accountId);
								  needsDelete = true;
								  break;
							  }
							  try {
								  Thread.sleep(3000L);
							  }
							  catch (InterruptedException ex) {
								  DebugLogger.logError("SamsungAccountManager", "Exception in manage exchange accounts: " + ex.getMessage(), ex);
							  }
						} 
					} else {
						// A bound entry whose lookup now returns -1 is set to null rather than
						// removed, so the indexes for the rest of the loop stay valid.
						long accountId = pwdPolicy.lookupAccountId(entry.getDomain(), entry.getUserName(), entry.getServerHost());
						if (accountId == -1L) {
							DebugLogger.logInfo("SamsungAccountManager", "Account with UUID: " + entry.getUuid() + " has been deleted. Entry will be removed from file.");
							entries.set(i, null);
							needsDelete = true;
						} 
					} 
				}

				int nullindex;
				// Removes the null slots one at a time; with nulls at 1 and 3, removing index 1
				// shifts the second null to index 2, and the next indexOf finds it there.
				while ((nullindex = entries.indexOf(null)) != -1) {
					DebugLogger.logInfo("SamsungAccountManager", "Removing EAS: Index:" + nullindex);
					entries.remove(nullindex);
				}

				// needsDelete is set by any change, whether a binding or a removal; the file is
				// written only then, and is deleted rather than saved empty.
				if (needsDelete) {
					if (entries.isEmpty())
						SamsungInfoFiles.deleteEasInfo();
					else {
						SamsungInfoFiles.saveEasInfo(entries);
					}
				}
			}

			DebugLogger.logInfo("SamsungAccountManager", "Stopping Exchange account management thread.");
			// Clearing the field lets the next screen-on start in onStart begin a new chain.
			exchangeThread = null;
		} catch (Exception ex) {
			DebugLogger.logError("SamsungAccountManager", "Fatal failure in SamsungAccountManager", ex);
			exchangeThread = null;
		}
  	}
  };
  
  
  private final Runnable emailManagerTask = new Runnable() {
    
    public void run()
    {
      try {
        DebugLogger.logInfo("SamsungAccountManager", "Starting Email account management thread.");
        // Email entries reuse the timestamp as the account ID: 0 means not yet bound, and
        // setTimestamp stores the ID once it is found.
        ArrayList<ProfileSettings> entries = SamsungInfoFiles.loadEmailInfo();
        if (entries.size() > 0) {
          boolean needsDelete = false;
          EmailAccountPolicy2 emailPolicy = new KnoxPolicyManager().getEmailAccountPolicy();
          for (int i = 0; (i < entries.size()) && (emailActive); ++i) {
            ProfileSettings store = entries.get(i);

            if (store.getTimestamp() == 0L) {
              while (emailActive) {
                try {
                  long accountId = emailPolicy.getAccountId(store.getName(), store.getAddress(), store.getType());
                  if (accountId != -1L) {
                    DebugLogger.logInfo("SamsungAccountManager", "Account with UUID: " + store.getId() + " has been initialized.  Account ID: " + accountId + " will be added to file.");

                    // The ID must be stored before settings are applied, because
                    // applyEmailSettings addresses the account through getTimestamp.
                    store.setTimestamp(accountId);
                    applyEmailSettings(store, emailPolicy);
                    DebugLogger.logInfo("SamsungAccountManager", "Account with UUID: " + store.getId() + " has been updated.");
                    needsDelete = true;
                    break;
                  }
                  // An InterruptedException from this sleep is logged and the loop continues; only
                  // a cleared emailActive or a found ID ends it.
                  Thread.sleep(3000);
                }
                catch (InterruptedException ex) {
                  DebugLogger.logError("SamsungAccountManager", "Exception managing email accounts: " + ex.getMessage(), ex);
                }
              }
            }
            else
            {
              long accountId = emailPolicy.getAccountId(store.getName(), store.getAddress(), store.getType());
              if (accountId == -1L) {
                DebugLogger.logInfo("SamsungAccountManager", "Account with UUID: " + store.getId() + " has been deleted. Entry will be removed from file.");

                // As in the EAS task, null slots keep the indexes stable until the removal pass
                // below.
                entries.set(i, null);
                needsDelete = true;
              }
            }
          }

          int nullindex;
          while ((nullindex = entries.indexOf(null)) != -1) {
            DebugLogger.logInfo("SamsungAccountManager", "Removing Email: Index:" + nullindex);
            entries.remove(nullindex);
          }

          if (needsDelete) {
            if (entries.isEmpty()) {
              SamsungInfoFiles.deleteEmailInfo();
            }
            else {
              SamsungInfoFiles.saveEmailInfo(entries);
            }
          }
        }
        DebugLogger.logInfo("SamsungAccountManager", "Stopping Email account management thread.");
        emailThread = null;
      }
      catch (Exception ex) {
        DebugLogger.logError("SamsungAccountManager", "Fatal failure in SamsungAccountManager", ex);
        emailThread = null;
      }
    } };

  public KnoxStandardAccountManager()
  {
    super("SamsungAccountManager");
  }

  /**
   * Starts the service only when the activation property is set, the device admin component is
   * active, the SDK is 14 or later, and at least one info file exists. The current screen state is
   * passed so onStart knows whether to begin work at once.
   */
  public static void startIfEnabled(Context context) {
    try {
      boolean featureEnabled = ClientProperties.getBoolean("SamsungElmActivated", false);

      DevicePolicyHelper dpm = new DevicePolicyHelper(context.getSystemService("device_policy"));

      if (featureEnabled
          && dpm.isAdminActive(new ComponentName(context, DeviceAdminController.class))
          && (Build.VERSION.SDK_INT >= 14)
          && ((SamsungInfoFiles.hasEasInfo()) || (SamsungInfoFiles.hasEmailInfo()))) {
            
            boolean screenOn = ((PowerManager)context.getSystemService("power")).isScreenOn();
            DebugLogger.logInfo("SamsungAccountManager", "Starting Samsung account manager service.");

            Intent addManagedAccountIntent = new Intent(context, KnoxStandardAccountManager.class);
            addManagedAccountIntent.putExtra("screen_state", screenOn);
            context.startService(addManagedAccountIntent);
      }
    } catch (Exception ex) {
      DebugLogger.logError("SamsungAccountManager", "Fatal failure in SamsungAccountManager", ex);
    }
  }

  /**
   * Pushes the stored profile values to the account whose ID is held in the timestamp. The return
   * value reflects only the last policy call, and an exception, including one from a null token,
   * returns whatever value had been reached by then.
   */
  private boolean applyEmailSettings(ProfileSettings emailProfile, EmailAccountPolicy2 emailPolicy) {
    boolean lastSuccess = false;
    try {
      lastSuccess = emailPolicy.setAccountName(emailProfile.getOwner(), emailProfile.getTimestamp());
      lastSuccess = emailPolicy.setSyncInterval(emailProfile.getLevel(), emailProfile.getTimestamp());
      lastSuccess = emailPolicy.setInComingServerPathPrefix(emailProfile.getTitle(), emailProfile.getTimestamp());
      lastSuccess = emailPolicy.setOutGoingServerPathPrefix(emailProfile.getRegion(), emailProfile.getTimestamp());
      // The default-account call is made only for enabled profiles; otherwise the previous result
      // is kept.
      lastSuccess = emailProfile.isEnabled() ? emailPolicy.setAsDefaultAccount(emailProfile.getTimestamp()) : lastSuccess;
      lastSuccess = emailPolicy.setSenderName(emailProfile.getAccount(), emailProfile.getTimestamp());

      // "silent" vibrates only in silent mode, "never" disables both, any other value vibrates always
      boolean always = false;
      // These defaults are already the "silent" outcome, so that token passes both checks
      // unchanged.
      boolean silent = true;

      if (emailProfile.getToken().equals("always")) {
        always = true;
        silent = false;
      } else if (!emailProfile.getToken().equals("silent")) {
        if (!emailProfile.getToken().equals("never")) {
          always = true;
        }
        silent = false;
      }

      lastSuccess = emailPolicy.setAlwaysVibrateOnEmailNotification(always, emailProfile.getTimestamp());
      lastSuccess = emailPolicy.setSilentVibrateOnEmailNotification(silent, emailProfile.getTimestamp());
    }
    catch (Exception ex) {
      DebugLogger.logError("SamsungAccountManager", "Fatal failure in SamsungAccountManager", ex);
    }
    return lastSuccess;
  }

  public void onCreate() {
    super.onCreate();
    try {
      // Subsystems are initialised here because onCreate runs before onStart can start any task
      // thread.
      context = getApplicationContext();
      AfariaMain.initSubsystems(context);

      // Screen on and off broadcasts reach only receivers registered at run time, so the receiver
      // is created here rather than declared statically.
      IntentFilter screenStateFilter = new IntentFilter("android.intent.action.SCREEN_ON");
      screenStateFilter.addAction("android.intent.action.SCREEN_OFF");
      screenReceiver = new ScreenStateReceiver();
      // Only the system sends these, so the receiver is not exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        registerReceiver(screenReceiver, screenStateFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(screenReceiver, screenStateFilter);
      }
      DebugLogger.logInfo("SamsungAccountManager", "Broadcast receiver registered for screen on/off broadcasts.");
    }
    catch (Exception ex)
    {
      DebugLogger.logError("SamsungAccountManager", "Fatal failure in SamsungAccountManager", ex);
    }
  }

  public void onDestroy() {
    super.onDestroy();
    try {
      // Clearing both flags for each list makes running task loops exit at their next check and
      // stops a pending restart runnable from starting its task.
      exchangeWanted = false;
      exchangeActive = false;
      emailWanted = false;
      emailActive = false;
      DebugLogger.logInfo("SamsungAccountManager", "onDestroy()");
      unregisterReceiver(screenReceiver);
      DebugLogger.logInfo("SamsungAccountManager", "Broadcast receiver unregistered for screen on/off broadcasts.");
    }
    catch (Exception ex)
    {
      DebugLogger.logError("SamsungAccountManager", "Fatal failure in SamsungAccountManager", ex);
    }
  }

  /**
   * onStart is overridden without calling the base version, so intents are never queued to this
   * method and the service does not stop itself after each one.
   */
  protected void onHandleIntent(Intent intent)
  {
  }

  public void onStart(Intent intent, int startid) {
    try {
      boolean hasEasInfo = SamsungInfoFiles.hasEasInfo();
      boolean hasEmailInfo = SamsungInfoFiles.hasEmailInfo();

      // stopSelf only requests the stop and the method keeps running, but with both flags false
      // neither list gets a thread.
      if ((!hasEasInfo) && (!hasEmailInfo)) {
        DebugLogger.logInfo("SamsungAccountManager", "EAS info file has been deleted.  No accounts with pending action.  Stopping service.");
        stopSelf();
      }

      // A missing extra counts as screen off and clears the flags.
      if (intent.getBooleanExtra("screen_state", false))
      {
        DebugLogger.logInfo("SamsungAccountManager", "Screen on.");

        if (hasEasInfo) {
          exchangeWanted = true;
          exchangeActive = true;
          // The flags are set even when a thread already exists, so a chain still in its restart
          // pause, or a running task, carries on.
          if (exchangeThread == null) {
            exchangeThread = new Thread(null, restartExchangeRunnable);
            exchangeThread.start();
          }
        }

        if (hasEmailInfo) {
          emailWanted = true;
          emailActive = true;
          if (emailThread == null) {
            emailThread = new Thread(null, restartEmailRunnable);
            emailThread.start();
          }
        }
      }
      else
      {
        DebugLogger.logInfo("SamsungAccountManager", "Screen off.");
        exchangeWanted = false;
        exchangeActive = false;
        emailWanted = false;
        emailActive = false;
      }
    }
    catch (Exception ex)
    {
      DebugLogger.logError("SamsungAccountManager", "Fatal failure in SamsungAccountManager", ex);
    }
  }

  /**
   * Forwards each screen change by starting the service again with the new state, which then
   * reaches onStart.
   */
  private class ScreenStateReceiver extends BroadcastReceiver
  {
    /**
     * Keeps the last state seen; an action other than the two registered ones leaves it unchanged
     * and resends it.
     */
    private boolean screenOn;

    private ScreenStateReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals("android.intent.action.SCREEN_OFF"))
        this.screenOn = false;
      else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
        this.screenOn = true;
      }

      Intent addManagedAccountIntent = new Intent(context, KnoxStandardAccountManager.class);
      addManagedAccountIntent.putExtra("screen_state", this.screenOn);
      context.startService(addManagedAccountIntent);
    }
  }
}
