/*
 * Fetches device policies from the enrollment server and delivers the result string to a Handler.
 * It can run synchronously through requestPolicies or on a background thread as an AsyncTask. Both
 * paths call fetchPolicies, which wraps fetchPoliciesIfEnrolled and turns any failure into a null
 * result. An authentication failure also reports a rejected certificate or queues an
 * Authentication policy bundle.
 */
package com.Android.Afaria.policy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.transport.NetworkStatus;

public class PolicyFetchTask extends AsyncTask<Void, Void, String>
{
	private Handler resultHandler;

	public PolicyFetchTask(Handler resultHandler)
	{
		this.resultHandler = resultHandler;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------
	public static String fetchPoliciesIfEnrolled() throws AfariaException
	{
		String enrollmentUrl = ClientProperties.getDecryptedString("Enrollment_Url", null);
		// A missing stored enrollment URL means no enrollment, so null is returned without
		// contacting the server; errors from getPolicies propagate to the caller.
		if (enrollmentUrl != null)
			return EnrollmentAPI.getPolicies();

		return null;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------
	private static void dispatchResult(Handler handler, String policyResult)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.obj = policyResult;
			// dispatchMessage runs the handler's callback directly on the current thread instead
			// of queueing the message, so the handler sees the result before this method returns.
			handler.dispatchMessage(msg);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------------
	public static boolean requestPolicies(Handler handler)
	{
		boolean success = false;

		try
		{
			// Network availability is polled at most four times with no pause between checks; if
			// every check fails, i reaches 4 and the loop stops with isConnected false.
			int i = 0;
			boolean isConnected;

			// Make sure we have network access before proceeding.
			do
			{
				isConnected = NetworkStatus.isNetworkAvailable();
				i++;
			}
			while (!isConnected && i < 4);

			if (isConnected)
			{
				String policies = fetchPolicies();
				// fetchPolicies returns null on failure or when not enrolled, so true is returned
				// only when a result was actually handed to the handler.
				if (policies != null)
				{
					dispatchResult(handler, policies);
					success = true;
				}
			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("EnrollmentAPI", "PolicyAPI.getPoliciesSerial(handler):", e);
		}

		return success;
	}

	private static String fetchPolicies()
	{
		try
		{
			return fetchPoliciesIfEnrolled();
		}
		catch (AfariaException e)
		{
			DebugLogger.logError("EnrollmentAPI", "PolicyAPI.getPolicies():", e);
			SessionLog.logError("Failed to get policies: " + e.getLocalizedMessage());
			if (e.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED)
			{
				Context context = AfariaMain.getAppContext();
				if (e.getSubErrorCode() == AfariaException.SE_AUTH_CERTIFICATE_FAILURE)
				{
					CertificatesAPI.notifyRejected(context);
				}
				else
				{
					PolicyBundle policyBundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.PolicyRequest.getID(), PolicyType.Authentication);
					policyBundle.setInt("StatusCode", e.getErrorCode());
					PolicyManager.handlePolicy(context, policyBundle);
				}

				// With no session running, the queued policies are processed right away instead of
				// waiting for a session.
				if (!SessionController.isSessionActive())
					PolicyManager.handlePolicies(context);

			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("EnrollmentAPI", "PolicyAPI.getPolicies():", e);
			SessionLog.logError("Failed to get policies: " + e.getLocalizedMessage());
		}

		return null;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected String doInBackground(Void... params)
	{
		return fetchPolicies();
	}

	// ----------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onPostExecute(String result)
	{
		// Runs on the UI thread; unlike requestPolicies, a null result is still dispatched, so the
		// handler receives a Message whose obj may be null.
		dispatchResult(resultHandler, result);
	}
}
