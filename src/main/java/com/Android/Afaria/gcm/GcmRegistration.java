/*
 * Keeps the device's Firebase messaging token in ClientProperties and reports it to the server
 * through a CheckinAgent. When a token is already stored, register first unregisters in the
 * background and re-registers once that finishes; otherwise it registers directly. unregister does
 * the same teardown without re-registering. The static registering flag lets one of these
 * background tasks start at a time, and instanceId holds the Firebase instance that onRegistered
 * and unregistration use.
 */
package com.Android.Afaria.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.Android.Afaria.SeedData;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.CheckinAgent;
import com.Android.Afaria.tools.DebugLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Performs GCM registration by retrieving the registration token from the device
 * The instance id is then stored as a client property to be used later for
 * performing remote commands or messages.
 *
 */
public final class GcmRegistration {
  /**
   * Null until initFirebase or registerInBackground sets it, and reset to null by unregistration;
   * onRegistered does nothing while it is null.
   */
  private static FirebaseInstanceId instanceId;
  private static final Object initLock = new Object();
  /**
   * Set under the class lock before a background task starts and cleared in its onPostExecute.
   * While it is true, the register and unregister paths return at once without queuing the
   * request.
   */
  private static boolean registering = false;
  /**
   * Uptime in milliseconds when the last check-in started. Because it starts at 0, the first
   * check-in runs only once uptime exceeds ten seconds.
   */
  static private Long lastCheckinTime = new Long(0);
  private static final Object checkinLock = new Object();

  /**
   * Does nothing when no token is stored. Passing no sender id makes the teardown check in
   * afterwards instead of registering again.
   */
  public static void unregister(Context context) {
    ClientProperties.init(context);

    final String regId = ClientProperties.getString("gcm_registration_id", "");
    if (regId.isEmpty()) {
      DebugLogger.logInfo(Tag, "No GCM registration id to unregister");
      return;
    }

    unregisterFromGcm(context, null, null);
  }

  /**
   * Also records the app version code and SDK level alongside the token.
   */
  static void storeRegistrationId(Context context, String regid) {
    ClientProperties.init(context);
    ClientProperties.setString("gcm_registration_id", regid);
    ClientProperties.setInt("appVersion", getAppVersionCode(context));
    ClientProperties.setInt("osVersion", android.os.Build.VERSION.SDK_INT);
    DebugLogger.logDebug(Tag, "GCM ID set to " + regid);
  }

  /**
   * A blank sender id aborts. A blank app id only warns, and registerInBackground then uses a
   * fixed application id.
   */
  public static void register(final Context context, final String projectId, final String appId) {
    if (TextUtils.isEmpty(projectId)) {
      DebugLogger.logInfo(Tag, "We can not register FCM with a blank sender id.");
      return;
    }

    if (TextUtils.isEmpty(appId)) {
      DebugLogger.logWarning(Tag, "Attempting to register FCM without an App Id.");
    }

    if (registering == true) {
      return;
    }

    ClientProperties.init(context);

    // An existing token leads to unregister-then-register, so the old instance is deleted before
    // one is created for the new project id.
    final String previousId = ClientProperties.getString("gcm_registration_id", "");
    if (!previousId.isEmpty()) {
      DebugLogger.logInfo(Tag, "GCM ID is already registered.  Unregistering and reregistering the current project ID ("
        + projectId
        + ").");
      unregisterFromGcm(context, projectId, appId);
    } else {
      registerInBackground(context, projectId, appId);
    }
  }

  public static String getRegistrationId(Context context) {
    ClientProperties.init(context);
    final String registrationId = ClientProperties.getString("gcm_registration_id", "");
    if (registrationId.isEmpty()) {
      DebugLogger.logInfo(Tag, "No GCM registration id found!");
    }
    return registrationId;
  }

  /**
   * Initializes the default Firebase app from the sender id and app id when no Firebase app
   * exists yet, then stores its token and checks in.
   */
  public static void initFirebase(Context context, String senderId, String appId) {
    synchronized (initLock) {
      // Acts only when no Firebase app exists yet, so repeated calls do nothing. A null token
      // stores nothing, and the token can arrive later through onRegistered.
      if (FirebaseApp.getApps(context).size() == 0) {
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(context,
                new FirebaseOptions.Builder()
                        .setApplicationId(appId)
                        .setGcmSenderId(senderId)
                        .build());
        instanceId = FirebaseInstanceId.getInstance(firebaseApp);
        String token = instanceId.getToken();
        if (token != null) {
          storeRegistrationId(context, token);
          checkin(context);
        }
      }
    }
  }

  /**
   * The counter is kept in ClientProperties, so names keep increasing across restarts: a stored 2
   * yields "firebaseApp3" and stores 3.
   */
  private static String nextFirebaseAppName() {
    // Create a firebase app name
    int currentCounter = ClientProperties.getInt("fcmFirebaseAppIndex", 0);
    currentCounter++;
    ClientProperties.setInt("fcmFirebaseAppIndex", currentCounter);
    return "firebaseApp" + currentCounter;
  }

  static void checkin(Context context) {
    // No check-in happens until the seed data flag is set.
    if (!SeedData.isSeedDataFlagSet()) {
      return;
    }

    synchronized (checkinLock) {

      long currentTime = SystemClock.uptimeMillis();
      // Skips a check-in when the previous one started ten seconds or less ago. With the last at
      // 5000 ms and now at 12000 ms, the difference of 7000 sends nothing; at 15001 ms the
      // difference is 10001 and a new CheckinAgent thread starts.
      long difference = currentTime - lastCheckinTime;
      if (difference > 10000) {
        new CheckinAgent(context, CheckinAgent.CheckinType.GcmRegistrationId).start();
        lastCheckinTime = currentTime;
      }
    }
  }

  public static void onRegistered(Context context) {
    if (instanceId == null) {
      return;
    }

    String token = instanceId.getToken();

    storeRegistrationId(context, token);
    checkin(context);

    String msg = "Device registered, registration ID = " + token;

    DebugLogger.logInfo(Tag, "FCM registerInBackground (Managed?" + (AndroidWorkHelper.isDeviceAdminForPackage() ? "true" : "false") + "): " + msg);
  }

  private static void unregisterFromGcm(final Context context, final String projectId, final String appId) {
    if (registering == true) {
      return;
    }

    DebugLogger.logInfo(Tag, "Unregistering the device from GCM");
    unregisterInBackground(context, projectId, appId);
  }

  /**
   * Checking and setting the flag under the class lock lets only one caller start a task; the flag
   * is cleared in onPostExecute.
   */
  private static void registerInBackground(final Context context, final String projectId, final String appId) {
    synchronized (GcmRegistration.class) {
      if (registering == true) {
        return;
      }
      registering = true;
    }

    DebugLogger.logDebug(Tag, "FCM registerInBackground for " + projectId);

    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
      protected String doInBackground(Void... parentParams) {
        String msg = "";
        // Already set before the task starts, and cleared in onPostExecute.
        registering = true;

        FirebaseOptions.Builder options = new FirebaseOptions.Builder()
                                                             .setGcmSenderId(projectId);
        if (TextUtils.isEmpty(appId)) {
          options.setApplicationId("fake_app_id");
          DebugLogger.logWarning(Tag, "No App ID provided by the server, server most likely contains a bad configuration.");
        } else {
          options.setApplicationId(appId);
        }

        FirebaseApp firebaseApp;

        // The first registration uses the default Firebase app. Later ones need a new name from
        // nextFirebaseAppName, because initializeApp rejects a name already in use.
        if (FirebaseApp.getApps(context).size() == 0) {
          firebaseApp = FirebaseApp.initializeApp(context, options.build());
        } else {
          String earlyAppName = GcmRegistration.nextFirebaseAppName();
          firebaseApp = FirebaseApp.initializeApp(context, options.build(), earlyAppName);
        }
        instanceId = FirebaseInstanceId.getInstance(firebaseApp);
        String token = instanceId.getToken();

        msg = "Device registered, registration ID = " + token;
        // A null token is neither stored nor checked in; the task still reports the message.
        if (token != null) {
          storeRegistrationId(context, token);
          checkin(context);
        }
        return msg;
      }

      @Override
      protected void onPostExecute(String result) {
        onRegistrationResult(result);
      }

      private void onRegistrationResult(String result) {

        DebugLogger.logInfo(Tag, "FCM registerInBackground (Managed?" + (AndroidWorkHelper.isDeviceAdminForPackage() ? "true" : "false") + "): " + result);

        registering = false;
      }
    };
    task.execute(null, null, null);
  }

  private static void clearRegistrationId(Context context) {
    DebugLogger.logInfo(Tag, "Clearing the current registration id from preferences.");
    ClientProperties.init(context);
    ClientProperties.removeKey("gcm_registration_id");
    ClientProperties.removeKey("appVersion");
  }

  /**
   * @param context application's context.
   */
  private static void unregisterInBackground(final Context context, final String projectId, final String appId) {
    // Uses the same single-task guard as registerInBackground. hasSenderId, captured now, decides
    // whether the task ends with a check-in or a new registration.
    synchronized (GcmRegistration.class) {
      if (registering == true) {
        return;
      }
      registering = true;
    }

    final boolean hasSenderId = !TextUtils.isEmpty(projectId);

    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... parentParams) {
        String msg = "";
        registering = true;

        try {
          // Deleting the instance id also drops its tokens before the stored copy is cleared. With
          // no instance, only the stored id is cleared.
          if (instanceId != null) {
            instanceId.deleteInstanceId();
            instanceId = null;
          }

          clearRegistrationId(context);
          // Without a sender id there is no re-registration, so the server is told now through a
          // check-in, which the throttle or seed flag may still skip.
          if (!hasSenderId)
            GcmRegistration.checkin(context);
        } catch (Exception ex) {
          msg = "Error: " + ex.getLocalizedMessage();
          // On failure the flag is cleared here and again in onPostExecute, and re-registration
          // still follows if a sender id was given.
          registering = false;
        }
        return msg;
      }

      @Override
      protected void onPostExecute(String result) {
        onUnregistrationResult(result);
      }

      private void onUnregistrationResult(String result) {

        DebugLogger.logInfo(Tag, "GCM unregisterInBackground (Managed?" + (AndroidWorkHelper.isDeviceAdminForPackage() ? "true" : "false") + "): " + result);

        // Cleared before registerInBackground is called, since that method returns at once while
        // the flag is set.
        registering = false;
        // If we have send id then we want to re register with the new project id
        if (hasSenderId)
          registerInBackground(context, projectId, appId);
      }
    };
    task.execute(null, null, null);
  }

  /**
   * Failure to find the app's own package surfaces as a RuntimeException.
   */
  private static int getAppVersionCode(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private static final String Tag = "GCM";
}
