/*
 * Forwards Firebase token refreshes to GcmRegistration, which stores the new token and checks in
 * with the server.
 */
package com.Android.Afaria.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService
{
  private static final String TAG = "FCMInstanceIDListenerService";

  @Override
  public void onTokenRefresh()
  {
    GcmRegistration.onRegistered(this.getApplicationContext());
  }
}
