/*
 * Requests the device's policies from the server through the callback agent base class. prepare
 * sets the Version header, the IsAfwDevice header when the app is device admin for its package,
 * and a fixed post body. handleResponse passes the reply to PolicyHandler.processPolicies.
 * handleAfariaException logs failures and reacts to authentication errors.
 */
package com.Android.Afaria.policy;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.transport.httpconnection.HttpResponse;

import java.net.HttpURLConnection;

public class PolicyAgent extends CallbackAgent {
	static public String TAG = "Policy";

	/**
	 * Without a callback URI, the getPolicies endpoint path is used.
	 */
	public PolicyAgent(Context ctx) {
		super(ctx, "policy/android/getPolicies");
	}

	public PolicyAgent(Context ctx, String callbackUri) {
		super(ctx, callbackUri);
	}
	
	@Override
	protected String getDescription() {
		return "PolicyAgent";
	}

	@Override
	protected void handleAfariaException(AfariaException e) {
		DebugLogger.logError(TAG, "PolicyAPI.getPolicies():", e);
		SessionLog.logError("Failed to get policies: "
				+ e.getLocalizedMessage());
		
		// Determine what type of failure occurred
		if (e != null && e.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED) {
			Context ctx = AfariaMain.getAppContext();
			
			// We need to determine if we recieved a successful server response
			// but it rejected our certificate
			if (e.getSubErrorCode() == AfariaException.SE_AUTH_CERTIFICATE_FAILURE) {
				CertificatesAPI.notifyRejected(ctx);
			} else {
				AuthenticationUI.AuthFailureCause id = AuthenticationUI.AuthFailureCause.PolicyRequest;
				PolicyBundle bundle = new PolicyBundle(id.getID(), PolicyType.Authentication);
	
				bundle.setInt("StatusCode", e.getErrorCode());
	
				PolicyManager.reportPolicyFailure(ctx, bundle);
			}
			
			// If SessionController Is Not Active
			if (!SessionController.isSessionActive()) {
				PolicyManager.handleNoActiveSession(ctx);
			}
		}
	}

	@Override
	protected boolean handleResponse(HttpResponse response) {
		DebugLogger.logDebug(TAG, "Process the policy data");

		// The body is processed whatever the status code, but only HTTP 200 counts as success.
		PolicyHandler.processPolicies(response.getResponseString());
		return (response.getResponseCode() == HttpURLConnection.HTTP_OK);
	}

	@Override
	protected void prepare() {
		addHeader("Version", "1.0");

		if(AndroidWorkHelper.isDeviceAdminForPackage())
			addHeader("IsAfwDevice", "1");

		setPostData("HashData");

	}

}
