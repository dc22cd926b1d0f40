/*
 * Listens for Knox ELM and KLMS license status broadcasts and acts on those that failed or that
 * Afaria itself requested. KnoxLicenseThread marks a request by setting AfariaTriggeredKnoxLicense
 * before it applies or deactivates a key. onReceive reads the extras on the main thread, consumes
 * that flag and handles deactivation results directly. All other results go to LicenseStatusTask
 * in the background, which loads configuration after a successful activation or turns an error
 * code into a message and queues a SamsungElm policy bundle for PolicyManager.
 */
package com.Android.Afaria.samsung.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.KnoxLicenseHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.ToastHelper;

import unnamed.KnoxContainerPolicies;

/**
 * Monitors for ELM license intents.
 * 
 */
public class KnoxLicenseReceiver extends BroadcastReceiver {
	/**
	 * Each onReceive call writes this field and LicenseStatusTask reads it on its background
	 * thread, so a later broadcast replaces the context a pending task will use.
	 */
	private Context context;
	
	private final String tag = "Knox";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before ClientProperties is initialized are dropped, since the
		// triggered flag and the activation flags are stored there.
		if (!ClientProperties.isInitialized())
			return;
		
		this.context = context;
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		
		if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") || action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
			// Both actions carry the same data under parallel extra names. isKnox selects which
			// set of names to read and sets the log prefix.
			final boolean isKnox = action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
			final int errorCode = intent.getIntExtra(isKnox ? "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE" : "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", -1);
			final String status = intent.getStringExtra(isKnox ? "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS" : "com.samsung.android.knox.intent.extra.LICENSE_STATUS");
			final int resultType = intent.getIntExtra(isKnox ? "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE" : "com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE", -1);
			
			// The flag is removed as soon as it is read, so each Afaria-triggered request is
			// matched to a single status broadcast.
			boolean triggered = ClientProperties.getBoolean("AfariaTriggeredKnoxLicense", false);
			if (triggered)
				ClientProperties.removeKey("AfariaTriggeredKnoxLicense");
			
			DebugLogger.logDebug(tag, (isKnox ? "ELM " : "KLMS ") + "status: " + status 
					+ " type: " + resultType + " error: " + errorCode);
			
			// A successful broadcast that Afaria did not request, meaning error 0 with the flag
			// absent, is not acted on at all.
			if (errorCode != 0 || triggered) {
				// Result type 802 is handled here as a deactivation result. It is reported by
				// toast, all container policies are cleared only when the error code is 0, and the
				// background task is not started.
				if (triggered && KnoxPolicyBase.isKnox1_2OrLater()
						&& resultType == 802) {
					ToastHelper.showToast("KLMS deactivation status: " + status + " type: " + resultType + " error: " + errorCode, Toast.LENGTH_SHORT);
					
					if (errorCode == 0) {
						KnoxContainerPolicies policies = new KnoxContainerPolicies();
						policies.clearAll();
					}
					return;
				}
				
				new LicenseStatusTask(resultType, status, errorCode).execute(action);
				
				// This runs alongside the task. A success marks ELM as activated. If the standard
				// activation flow set KnoxStandardElmActivation, that flag is consumed, the user
				// is told, and a session is started with the current connection info.
				if (errorCode == 0 && status.equals("success")) {
					ClientProperties.setBoolean("SamsungElmActivated", true);
					
					if (ClientProperties.getBoolean("KnoxStandardElmActivation", false)) {
						ClientProperties.removeKey("KnoxStandardElmActivation");
						Toast.makeText(context, "ELM License Activated", Toast.LENGTH_LONG).show();
						
						// kick off session
						xecInfo info = SessionController.getCurrentXecInfo();
						AfariaSessionThread session = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.AutoConnect, info);
						session.start();
					}
				}
			}
		}
	}
	
	private class LicenseStatusTask extends AsyncTask<String, Void, Void> {
		int resultType;
		String status;
		int errorCode;
		public LicenseStatusTask(final int resultType, final String status, final int errorCode) {
			this.resultType = resultType;
			this.status = status;
			this.errorCode = errorCode;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String action = params[0];
			if (action == null || action.length() <= 0)
				return null;
			
			final boolean isKnox = action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
			try {
				// Only result type 800 has success handling; any other successful result type
				// leaves the switch and reaches the final return null.
				if (errorCode == 0 && status.equals("success")) {
					switch (resultType) {
					case 800:
						KnoxConfig config = new KnoxConfig(context);
						DebugLogger.logInfo(tag, (isKnox ? "ELM " : "KLMS ") + "licence accepted.");
						// For the KNOX_LICENSE_STATUS action the config reader is closed first. If
						// the newer license API is usable, the config is loaded. Otherwise a
						// SamsungElm bundle with isKlms false is queued: it is processed in the
						// background when the app is not in the foreground, or directly when no
						// session holds the lock.
						if (isKnox) {
							config.closeReader();
							
							if (KnoxLicenseHelper.isKnoxLicenseApiUsable()) {
								config.loadVersionTwo();	
								return null;
							} else {
								PolicyBundle bundle = new PolicyBundle(PolicyType.SamsungElm);
								bundle.putBoolean("isKlms", false);
								PolicyManager.addPolicy(context, bundle);

								if (!AfariaMain.isAppForeground()) {
									PolicyManager.processPoliciesInBackground(context);
								} else if (!SessionController.sessionLock.isLocked()) {
									PolicyManager.processPolicies(context);
								}
								return null;
							}
						}
						
						config.loadVersionTwo();	
						return null;
					} // switch end
				} else {
					String errorMessage = null;
					String statusMessage = null;
					boolean networkError = false;
					// For example, error 502 maps to the network message and sets networkError,
					// while error 999 falls to the unknown message. The code is then appended
					// after the message, ending in ", 502".
					switch (errorCode) {
						case 101:
						case 201:
						case 203:
							statusMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_ERROR_INVALID_LICENSE);
							break;
						case 700:
						case 701:
						case 702:
							statusMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_ERROR_INVALID_LICENSE);
							break;
						case 601:
							statusMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_ERROR_USER_DISAGREE);
							break;
						case 301:
							statusMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_ERROR_INTERNAL);
							break;
						case 401:
						case 501:
						case 502:
							statusMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_ERROR_NETWORK);
							networkError = true;
							break;
						default:
							statusMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_ERROR_UNKNOWN);
							break;
					}

					errorMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_LICENSE_ACTIVATION_FAILURE)
							+ statusMessage + ", " + errorCode;
					SessionLog.logError(errorMessage);
					DebugLogger.logError(tag, errorMessage);

					// Network failures are only logged unless the result type is 800. For example,
					// error 501 with type 801 returns here, while 501 with type 800 continues and
					// queues the failure policy.
					if (networkError && resultType != 800)
						return null;
					
					PolicyBundle bundle = new PolicyBundle(PolicyType.SamsungElm);
					bundle.putBoolean("isKlms", isKnox);
					bundle.putString("errorMsg", errorMessage);
					PolicyManager.addPolicy(context, bundle);

					// The bundle stays queued while a session is active; it is processed right
					// away only when none is.
					if (!SessionController.isSessionActive()) {
						PolicyManager.processPolicies(context);
					}

					return null;
				}
			}
			catch (Exception e) {
				// Exceptions from config loading or policy handling are logged here. The message
				// names the KNOX action even when the broadcast was the other one.
				DebugLogger.logError(tag, "Action: com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS unknown error", e);
			}
			
			return null;
		}
		
	}
}
