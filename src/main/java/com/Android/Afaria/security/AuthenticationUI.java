package com.Android.Afaria.security;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.applist.AppListItem;
import com.Android.Afaria.applist.AppListManager;
import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.enrollment.CheckinAgent;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.enrollment.EnrollmentKeyTask;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyFetchTask;
import com.Android.Afaria.policy.PolicyHandler;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.KnoxLicenseHelper;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.knox.KnoxAttestationService;
import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.HttpsTrustManager;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class AuthenticationUI extends AfariaBaseActivity implements AppListManager.AppListEventListener
{
	private final static String LOGTAG = "Authentication";
	final static String AuthPolicyBundle = "AuthPolicies";
    private final static String ShowErrorAlertBundleField = "showErrorAlert";	
    private final static String ProgressBarVisibleBundle = "progressBarVisible";
    private final static long MAX_WAIT_APPLIST_TIMEOUT_MILLI_SECS = 50000L; // 50 seconds
    /**
     * Keyed by cause ID, which is each bundle's getId(). AuthCauseThread works on a copy and
     * removes the causes it clears from this map as well.
     */
    private final HashMap<Integer, PolicyBundle> policies = new HashMap<Integer, PolicyBundle>();
    private AuthCauseThread causeThread = null;
    
    private String userName = null;;
    private String domain = null;
	
	// Cause IDs of the reason that authentication is being required
	public static enum AuthFailureCause 
	{
		Session(0), 
		SCEPRequest(1), 
		IdentityRequest(2), 
		KeyRequest(3), 
		PolicyRequest(4), 
		PackageRequest(5), 
		ELMRequest(6), 
		InventoryUploadRequest(7), 
		Attestation(8),
		GcmCheckinRequest(9),
	    MbdCheckinRequest(10),
	    ConnectionCheckinRequest(11),
		AndroidWorkProvisionedCheckinRequest(12),
	    Unknown(9999);	
		
		private int m_ID = 9999;
		private static AuthFailureCause[] allCauses = AuthFailureCause.values();
		
		AuthFailureCause(int ID)
		{
			this.m_ID = ID;
		}
		
		/**
		 * Return the AuthFailureCause enum that corresponds with the given ID
		 */
		public static AuthFailureCause fromInteger(int nID) 
		{
			// Looks up by position in declaration order, not by m_ID. The two match for 0 to 12.
			// Index 13 yields Unknown, and any other value, including Unknown's own 9999, throws
			// ArrayIndexOutOfBoundsException.
			return allCauses[nID];
		}
		
		/**
		 * Return the ID that corresponds to the given enum
		 */
		public int getID()
		{
			return this.m_ID;
		}
	}
	
	/**
	 * Message shown while authentication is still required
	 */
	private String getAuthMessage(final Context context) 
	{
		// With credentials already stored, the message says the user was not authenticated.
		// Otherwise it says authentication is incomplete.
		int nMessageID = (Credentials.hasCredentials()) ?  R.string.IDS_SESS_UNAUTHENTICATED_USER : R.string.IDS_SESS_INCOMPLETE_AUTH;
		return context.getString(nMessageID);
	}
	
	/**
	 * Called on the UI thread after the worker finishes. If any Authentication policy remains, the
	 * activity switches to error mode. Otherwise it restarts the session if none is running and
	 * closes.
	 */
	private void checkAuthentication()
	{
		// If the progress bar is still shown then make sure the correct layout will be shown 
		// if the error dialog is taken off
		showProgress(false);
		// If there are still authentication policies then we should go into "alert" mode
		if (PolicyManager.getPolicyCount(getApplicationContext(), PolicyType.Authentication) > 0) 
		{
			showError(getAuthMessage(getApplicationContext()));
		}
		else 
		{
			// Continue with the session
			if (!SessionController.isSessionActive())
			{
				PolicyManager.restartSession(getApplicationContext());
			}
			// Since no errors then stop this activity
			finish();
		}
	}
	
	/**
	 * Entries are added by bundle id, so a bundle with an id already present replaces the earlier
	 * one. Elements that are not PolicyBundles are skipped. The map is never emptied here.
	 */
	@SuppressWarnings("unchecked")
	private void loadPolicies(Intent newIntent)
	{
		// Extract the authentication related policies from the intent
		Serializable data = newIntent.getSerializableExtra(AuthenticationUI.AuthPolicyBundle);
		ArrayList<PolicyBundle> authPolicies = null;
		if (data != null && data instanceof ArrayList<?>)
		{
			authPolicies = (ArrayList<PolicyBundle>)data;
		}
		if (authPolicies != null)
		{
			for(int i = 0; i < authPolicies.size(); i++)
			{
				Object obj = authPolicies.get(i);
				if (obj instanceof PolicyBundle)
				{
					PolicyBundle authBundle = (PolicyBundle)obj;
					DebugLogger.logInfo(LOGTAG, "Auth Policy (" + i + "): " + authBundle.toString());
					synchronized (this.policies) {
						this.policies.put(Integer.valueOf(authBundle.getId()), authBundle);
					}
				}
			}
		}
	}
	
	private void showError(String reason)
	{
		// The flag is set before the views change, so onSaveInstanceState keeps error mode across
		// rotation. The OK button uses it to return to the prompt.
		showErrorAlert = true;
		try {

			// Hide the prompt and show the error text in its place
			findViewById(R.id.AuthenticationPrompt).setVisibility(View.GONE);
			findViewById(R.id.authenticationUserNameEditText).setVisibility(View.GONE);
			findViewById(R.id.authenticationUserPasswordEditText).setVisibility(View.GONE);
			findViewById(R.id.authenticationCancelButton).setVisibility(View.GONE);
			TextView errText = ((TextView)findViewById(R.id.AuthenticationError));
			if (errText != null) 
			{
				errText.setVisibility(View.VISIBLE);
				errText.setText(reason);
			}

		} catch (Exception ex) {
			DebugLogger.logDebug(LOGTAG, "We had an error trying to display our error dialog.  Exception: " + ex.getLocalizedMessage());
		}
	}
	
	private void runAuthentication(boolean wasOk)
	{
		if (wasOk)
		{
			// Process the authentication causes on a worker thread
			showProgress(true);
			// Each OK submission starts a fresh thread and replaces the reference. The reference
			// is what a configuration change hands to the new instance.
			causeThread = new AuthenticationUI.AuthCauseThread(this);
			causeThread.start();
		}
		else
		{
			DebugLogger.logInfo(LOGTAG, "Authentication dialog canceled!");
			// Close the dialog
			finish();
		}
	}
	
	private void fillCredentials()
	{
		// Grab the user name and password from the credentials manager
		userName = Credentials.getUserName();
		String password = Credentials.getPassword();
		domain = Credentials.getDomain();
		
		userNameEdit = ((EditText)findViewById(R.id.authenticationUserNameEditText));
		passwordEdit = ((EditText)findViewById(R.id.authenticationUserPasswordEditText));
		String user = userName;
		// A non-empty domain is joined with a backslash. For example, domain CORP and user jdoe
		// give "CORP\jdoe", and a null user gives "CORP\".
		if ((domain != null) && (domain.length() > 0))
		{
			user = domain + "\\";
			if(userName != null) 
			{
				user += userName;
			}
		}
		userNameEdit.setText(user);
		passwordEdit.setText(password);
		((Button)findViewById(R.id.authenticationCancelButton)).setOnClickListener(cancelListener);
		userNameEdit.requestFocus();
	}
	
	private void showProgress(boolean showProgress)
	{
		((LinearLayout)findViewById(R.id.AuthenticationControlLayout)).setVisibility(showProgress ? View.GONE : View.VISIBLE);
		((LinearLayout)findViewById(R.id.ProgressLayout)).setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}
	
	private boolean isProgressShown()
	{
		return (((LinearLayout)findViewById(R.id.ProgressLayout)).getVisibility() == View.VISIBLE);
	}
	
	private void adjustLayoutMargins()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    float logicalDensity = getResources().getDisplayMetrics().density;
	    // Width in density-independent pixels. For example, 1200 px at density 2.0 gives 600,
	    // which takes the tablet branch.
	    float logicalWidth = metrics.widthPixels / logicalDensity;
        int orientation = getResources().getConfiguration().orientation;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int topMargin = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        	
        	if (logicalWidth >= 600) { //tablet
        		// For example, 1920 px of height gives a top margin of 640.
        		topMargin = metrics.heightPixels / 3;
        	}
        	else { // phone
        		topMargin = controlsTopMargin;
        	}
    		params.setMargins(0, topMargin, 0, 0);
        	
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	
			// For example, 1080 px of height gives a top margin of 270. Any other orientation
			// leaves both layouts with a top margin of 0.
			int landscapeTopMargin = metrics.heightPixels / 4;
			params.setMargins(0, landscapeTopMargin, 0, 0);
        }
        ((LinearLayout)findViewById(R.id.AuthenticationControlLayout)).setLayoutParams(params);
        ((LinearLayout)findViewById(R.id.ProgressLayout)).setLayoutParams(params);
	}
	
	private void showPrompt()
	{
		try {
		findViewById(R.id.AuthenticationPrompt).setVisibility(View.VISIBLE);
		findViewById(R.id.authenticationUserNameEditText).setVisibility(View.VISIBLE);
		findViewById(R.id.authenticationUserPasswordEditText).setVisibility(View.VISIBLE);
		findViewById(R.id.authenticationCancelButton).setVisibility(View.VISIBLE);
		findViewById(R.id.AuthenticationError).setVisibility(View.GONE);
		} catch (Exception ex) {
			DebugLogger.logDebug(LOGTAG, "We had an error trying to hide our error dialog.  Exception: " + ex.getLocalizedMessage());
		}
		
	}
	
	private boolean hasUserName()
	{
		String user = userNameEdit.getText().toString();
		// toString() never returns null, so only the empty check matters.
		return ((user != null) && (user.length() > 0));
	}
	
	private void cancelAuthentication()
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onClick(CANCEL)");
		// Only the fields are cleared. Values already stored in Credentials are left alone.
		userName = null;
		domain = null;
		runAuthentication(false);
	}
	
	private boolean appListLoaded = false;
	private boolean controlsRequested = false;
	private int controlsTopMargin = 0;
	private boolean showErrorAlert = false;
	private EditText userNameEdit = null;
    private EditText passwordEdit = null;
	
	@Override
	public void onEvent(int eventMask, String message, AppListItem item) 
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onAppListChanged(): " + eventMask);
		// Both events must arrive, in either order, before the required apps are processed.
		// showProgress touches views, so it is sent to the UI thread.
		if (eventMask == 6) 
		{
			controlsRequested = true;
			runOnUiThread(
					new Runnable() {
						public void run() {
							showProgress(false);
					}
				});
		}
		if (eventMask == 1) 
		{
			appListLoaded = true;
		}
		if (controlsRequested && appListLoaded) 
		{
			// Both flags are reset before the worker starts, so a later pair of events starts the
			// cycle over.
			appListLoaded = false; //not necessary here, but just in case completing task fails at following section
			controlsRequested = false; //not necessary here, but just in case completing task fails at following section			
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The application context is used because this activity finishes right after
					// starting the thread.
					Context context = AfariaMain.getAppContext();
					MmepSession session = null;
					try {
						if (MmepManager.verifyInstallation(context)) {
							DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onAppListChanged() binding");
							session = new MmepSession(context);
					        session.bind();
						}
					} catch (Exception e) {
						DebugLogger.logError(LOGTAG, "AuthenticationUI.onAppListChanged(), Exception: ", e);
					}
				    // Runs whether or not binding succeeded. unbind runs whenever a session object
				    // was created, even if bind threw.
				    SessionController.processRequiredApps();
				    if (session != null) {
				    	session.unbind();
				    }
				}
			});
			thread.start();
		    finish();
		}
	}
	
	private final View.OnClickListener cancelListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			cancelAuthentication();
			// Close the dialog
			finish();
		}
	};	
	
	private final View.OnClickListener okListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onClick(OK)");
			// In error mode, OK only brings back the prompt with the stored credentials. Nothing
			// is submitted.
			if (showErrorAlert)
			{
				showErrorAlert = false;
				showPrompt();
				// Re-initialize all the text to be shown
				fillCredentials();
			}
			else
			{
				// Save the credentials input and pass back to the authenticator
				if (hasUserName())
				{
					// Save away the user information
					userName = userNameEdit.getText().toString().trim();
					String password = passwordEdit.getText().toString().trim();
					
					Credentials.setUserName(AfariaMain.getAppContext(), userName);
					Credentials.setPassword(AfariaMain.getAppContext(), password);
					
					runAuthentication(true);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onCreate()");
		// This is a service thread so if it is still running when the rotation occurs
		// then we should get back the old instance and re-attach it to the UI
		causeThread = (AuthenticationUI.AuthCauseThread)getLastNonConfigurationInstance();
		if (causeThread != null) {
			causeThread.setOwner(this);
			if (causeThread.finished) {
			    causeThread.restartOnUi();
			}
		}
		// Load up the causes
		loadPolicies(getIntent());
		setContentView(R.layout.authentication);
		LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.AuthenticationControlLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)controlsLayout.getLayoutParams();
		// The layout's own top margin must be captured before adjustLayoutMargins replaces the
		// params. The phone portrait case reuses this value.
		controlsTopMargin = params.topMargin;
		adjustLayoutMargins();
		((Button)findViewById(R.id.authenticationOkButton)).setOnClickListener(okListener);
		if(bundle != null) 
		{
			showErrorAlert = bundle.getBoolean(ShowErrorAlertBundleField);
		}
		if (showErrorAlert) {
			showError(getAuthMessage(this));
		}
		else
		{
			fillCredentials();
		}
	}
	
	@Override
	public void onDestroy()
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onKeyUp(): " + keyCode);
		// Key code 4 is KEYCODE_BACK. The cancel runs first, and the default back handling still
		// follows.
		if (4 == keyCode) 
		{
			cancelAuthentication();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onNewIntent()");
		// New causes are merged into the existing map. getIntent() still returns the original
		// intent.
		loadPolicies(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	public void onPause()
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onPause()");
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onResume()");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.onSaveInstanceState()");
		outState.putBoolean(ShowErrorAlertBundleField, showErrorAlert);
		outState.putBoolean(ProgressBarVisibleBundle, isProgressShown());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return causeThread;
	}
	
	
/* Causes Thread class */
	static class AuthCauseThread extends Thread 
	{
		
		private HashMap<Integer, PolicyBundle> policies = new HashMap<Integer, PolicyBundle>();
		private AuthenticationUI owner = null;
		private final Context context;
		boolean finished = false;
				
		AuthCauseThread(AuthenticationUI pOwner) 
		{
			// The context stays fixed at the first owner activity, even after setOwner swaps the
			// owner on recreation. CheckinAgent is always built with this first activity.
			context = pOwner;
			// The thread works on its own copy of the activity's map, so a later onNewIntent does
			// not change it while it runs. Causes cleared here are also removed from the activity's map.
			this.policies = new HashMap<Integer, PolicyBundle>(pOwner.policies);
			setOwner(pOwner);
		}
		
		private void startSession() 
		{
			xecInfo xecInfo = SessionController.getCurrentXecInfo();
			AfariaSessionThread thread = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.Authentication, xecInfo);
			thread.start();
		}
		
		private void handleCertificateFailure(AuthFailureCause cause, AfariaException exception)
		{
			// Only error 110 with sub-error 1110 clears the cause and drops the certificate. Any
			// other error leaves the cause in place, so it is retried on the next run.
			if ((exception.getErrorCode() == 110) && (exception.getSubErrorCode() == 1110)) 
			{
				// Clear the policy request cause
				clearCause(cause, PolicyType.Authentication);
				// Remove the certificate since the server rejected the provided certificate
				CertificatesAPI.notifyRejected(this.owner);
			}
		}
		
		
		private void clearCause(AuthFailureCause cause, PolicyType policyType) 
		{		
			removeCause(cause, policyType, true);
		}
		
		
		/**
		 * Removes the cause from both PolicyManager and the local map. clearCause passes permanent
		 * as true, while the session path passes false.
		 */
		private void removeCause(AuthFailureCause cause, PolicyType policyType, boolean permanent) 
		{		
			PolicyManager.removePolicy(this.owner, cause.getID(), policyType, permanent);
			policies.remove(Integer.valueOf(cause.getID()));
			synchronized (owner.policies) {
				owner.policies.remove(Integer.valueOf(cause.getID()));
			}
		}
		
		private void restartOnUi()
		{
			// Must start it on the UI thread
			owner.runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						owner.checkAuthentication();
					}
				});
		}
		
/* Enroll API causes*/
		private boolean hasEnrollCauses()
		{
		    // KeyRequest counts as both an enroll cause and a session cause. run() handles enroll
		    // causes first, and a successful key update clears KeyRequest from this map, so the
		    // session path no longer sees it. A failed update leaves it in place, and the session
		    // path then uses its AuthXecInfo.
		    return ((policies != null) && 
			   (policies.containsKey(AuthFailureCause.IdentityRequest.getID()) || 
			    policies.containsKey(AuthFailureCause.KeyRequest.getID()) ||
			    policies.containsKey(AuthFailureCause.PolicyRequest.getID()) ||
			    policies.containsKey(AuthFailureCause.InventoryUploadRequest.getID()) ||
			    policies.containsKey(AuthFailureCause.ConnectionCheckinRequest.getID())  ||
			    policies.containsKey(AuthFailureCause.GcmCheckinRequest.getID()) ||
			    policies.containsKey(AuthFailureCause.MbdCheckinRequest.getID()) ||
    		    policies.containsKey(AuthFailureCause.ELMRequest.getID()) ||
			    policies.containsKey(AuthFailureCause.Attestation.getID())));
		}
		
		private void handleEnrollCauses()
		{
			try 
			{
				if (policies != null)
				{
	/* Prcoess the Identity Cause */
					// Security certificate identity cause
					if (policies.containsKey(Integer.valueOf(AuthFailureCause.IdentityRequest.getID()))) 
					{
						DebugLogger.logDebug(LOGTAG, "Identity Request Cause found");
						{
							try 
							{
								// Request the user certificate
								DebugLogger.logDebug(LOGTAG, "Retrieving user certificate");								
								PkcsCertificate auth = CertificatesAPI.retrieveUserCertificate();
								if ((auth != null) && (auth.getCertificates() != null))
								{
									DebugLogger.logDebug(LOGTAG, "Successful Identity certificate request");
									// The certificate is saved before the trust manager cache is
									// cleared, so the reload picks up the new client certificate.
									CertificateKeyStore.saveCertToKeyStore("Identity", auth);
									
									// Clear the cached certificates so the client certificate is reloaded
									try {
										HttpsTrustManager.getInstance().clearCache();
									} catch (GeneralSecurityException e) {
										DebugLogger.logError("MobSec", "Error clearing HttpsTrustManager cache: " + e.getMessage());
									}
																			
									try {
										HttpsTrustManager.getInstance().clearCache();
									} catch (GeneralSecurityException e) {
										DebugLogger.logError("MobSec", "Error clearing HttpsTrustManager cache: " + e.getMessage());																	
									}
									
									try {
										// The identity cause is cleared only once the saved
										// certificate can be read back through Credentials. If it
										// cannot, the cause stays for the next run.
										if (Credentials.getIdentityCertificate() != null) {
											SessionController.clearSessionStorage();
											clearCause(AuthFailureCause.IdentityRequest, PolicyType.Authentication);
										}
									} catch (AfariaException e) {
										DebugLogger.logError(LOGTAG, "Error attempting to load identity certificate.");
									}

								}
							}
							catch (AfariaException e)
							{
								DebugLogger.logWarning(LOGTAG, "AuthUI.IdentityRequest:", e);
								// Only error code 1 gives up on the identity request. The user is
								// told through a Notification policy whose id is the message's
								// hashCode, so the same text always produces the same id.
								if (e.getErrorCode() == 1)
								{
									clearCause(AuthFailureCause.IdentityRequest, PolicyType.Authentication);
									String message = owner.getString(R.string.IDS_CERTIFICATE_GENERATION_FAILURE);
									// Add a notification to inform the user about the certificate generation failure
									PolicyBundle bundle = new PolicyBundle(message.hashCode(), PolicyType.Notification);
									bundle.putString("NotifyMsg", message);									
									PolicyManager.addPolicy(this.owner, bundle);
								}
							}
						}
					}
					
	/* Process the Key Update Cause */
					// Security certificate key update cause
					if (policies.containsKey(Integer.valueOf(AuthFailureCause.KeyRequest.getID()))) 
					{
						
						DebugLogger.logDebug(LOGTAG, "Key Request Cause found");
						try 
						{
							// Never taken; keeps the AfariaException handler below valid
							if (false) {
								throw (AfariaException) null;
							}
							
							DebugLogger.logDebug(LOGTAG, "Attempting to update key");							
							
							// Generate and send the key update																	
							EnrollmentKeyTask.generateAndSendKey();
							DebugLogger.logDebug(LOGTAG, "Successful key update");

							// Clear the Authentication Cause because it has been handled
							clearCause(AuthFailureCause.KeyRequest, PolicyType.Authentication);
						} 
						catch (AfariaException e) 
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.KeyRequest:", e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.KeyRequest:", e);
						}
					}
					
	/* Procecss the Policy Request Cause */
					// Security certificate policy request cause
					if (policies.containsKey(AuthFailureCause.PolicyRequest.getID())) 
					{
						DebugLogger.logDebug(LOGTAG, "Policy Request Cause found");
						try 
						{
							DebugLogger.logDebug(LOGTAG, "Getting Policy Data");							
							// Request the policy data
							final String policy = PolicyFetchTask.fetchPoliciesIfEnrolled();
							DebugLogger.logDebug(LOGTAG, "Successful Policy request");							
							// Clear the Authentication Cause because it has been handled
							clearCause(AuthFailureCause.PolicyRequest, PolicyType.Authentication);						
							DebugLogger.logDebug(LOGTAG, "Process the policy data");							
							PolicyHandler.processPolicies(policy);
						} 
						catch (AfariaException e) 
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.PolicyRequest:", e);
							handleCertificateFailure(AuthFailureCause.PolicyRequest, e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.PolicyRequest:", e);
						}
					}
					
	/* Procecss the ELM Request Cause */
					// ELM license request
					if (policies.containsKey(AuthFailureCause.ELMRequest.getID())) 
					{
						DebugLogger.logDebug(LOGTAG, "ELM Request Cause found");
						String elmLicense = null;
						try 
						{
						    PolicyBundle bundle = policies.get(AuthFailureCause.ELMRequest.getID());
							String elmLicenseType = bundle.getString("ElmLicenseType");
							String elmVersion = bundle.getString("ElmVersion");
	
							DebugLogger.logDebug(LOGTAG, "Getting ELM Data");
							final byte[] elmData = EnrollmentAPI.getElmLicense(elmLicenseType, elmVersion);
							if (elmData != null) 
							{
								// Decoded with the platform default charset and trimmed. For
								// example, bytes ending in a newline give a license string without
								// it.
								elmLicense = new String(elmData).trim();
							}
							DebugLogger.logDebug(LOGTAG, "Successful ELM Request");
							// Clear the Authentication Cause because it has been handled
							clearCause(AuthFailureCause.ELMRequest, PolicyType.Authentication);
							if ((elmLicense != null) && (elmLicense.length() > 0))
							{
								// Activate the license
								DebugLogger.logDebug(LOGTAG, "Activate the ELM License");
								KnoxLicenseHelper kh = new KnoxLicenseHelper(AfariaMain.getAppContext());
								// The second argument is true only when the license type is
								// exactly "KLMKey". A null type gives false.
								kh.activateLicense(elmLicense, "KLMKey".equals(elmLicenseType));
							}
						} 
						catch (AfariaException e) 
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.ELMRequest:", e);
							//Handle when ELM Enroll fails due to certificate issue
							handleCertificateFailure(AuthFailureCause.ELMRequest, e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.ELMRequest:", e);
						}
					}
					
	/* Procecss the Inventory Request Cause */
					// Upload inventory request cause
					if (policies.containsKey(AuthFailureCause.InventoryUploadRequest.getID())) 
					{
						DebugLogger.logDebug(LOGTAG, "Inventory Upload Request Cause found");
						try 
						{
							PolicyBundle bundle = policies.get(AuthFailureCause.InventoryUploadRequest.getID());
							final Object inventory = bundle.getValue("InventoryData");
							// Upload the inventory
							EnrollmentAPI.uploadInventory(inventory);
							
							// Clear the Authentication Cause because it has been handled
							clearCause(AuthFailureCause.InventoryUploadRequest, PolicyType.Authentication);
						} 
						catch (AfariaException e) 
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.InventoryUploadRequest:", e);
							handleCertificateFailure(AuthFailureCause.InventoryUploadRequest, e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.InventoryUploadRequest:", e);
						}
					}
					
	/* Connection Checkin Causes */
					// Checkin Connection
					if (policies.containsKey(AuthFailureCause.ConnectionCheckinRequest.getID()))
					{
						DebugLogger.logDebug(LOGTAG, "Connection Checkin Request Cause found");
						try 
						{
							// Never taken; keeps the AfariaException handler below valid
							if (false) {
								throw (AfariaException) null;
							}
							// Send the agent checkin command
							CheckinAgent connectionAgent = new CheckinAgent(context, CheckinAgent.CheckinType.Connection);
							connectionAgent.execute();
							
							// A connection checkin also covers the GCM and MBD causes. Dropping
							// them from the map here stops their own blocks below from running in
							// this pass, and the clearCause calls remove them from PolicyManager
							// as well.
							policies.remove(Integer.valueOf(AuthFailureCause.GcmCheckinRequest.getID()));
							policies.remove(Integer.valueOf(AuthFailureCause.MbdCheckinRequest.getID()));
							
							clearCause(AuthFailureCause.ConnectionCheckinRequest, PolicyType.Authentication);
							clearCause(AuthFailureCause.GcmCheckinRequest, PolicyType.Authentication);
							clearCause(AuthFailureCause.MbdCheckinRequest, PolicyType.Authentication);
						} 
						catch (AfariaException e) 
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.ConnectionCheckinRequest:", e);
							//Handle when Checkin Connection fails due to certificate issue								
							handleCertificateFailure(AuthFailureCause.ConnectionCheckinRequest, e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.ConnectionCheckinRequest:", e);
						}						
					}					
					
	/* GCM Checkin Cause */
					// Check-in GCM
					if (policies.containsKey(AuthFailureCause.GcmCheckinRequest.getID()))
					{
						DebugLogger.logDebug(LOGTAG, "GCM Checkin Request Cause found");
						try
						{
							// Never taken; keeps the AfariaException handler below valid
							if (false) {
								throw (AfariaException) null;
							}
							// Send the agent checkin command
							CheckinAgent gcmAgent = new CheckinAgent(context, CheckinAgent.CheckinType.GcmRegistrationId);
							gcmAgent.execute();
							clearCause(AuthFailureCause.GcmCheckinRequest, PolicyType.Authentication);
						} 
						catch (AfariaException e) 
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.GcmCheckinRequest:", e);
							//Handle when Checkin gcm fails due to certificate issue								
							handleCertificateFailure(AuthFailureCause.GcmCheckinRequest, e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.GcmCheckinRequest:", e);
						}							
					}
					
	/* Android for Work Provisioned Cause */
					// Check-in Android for Work Provisioned API
					if (policies.containsKey(AuthFailureCause.AndroidWorkProvisionedCheckinRequest.getID()))
					{
						DebugLogger.logDebug(LOGTAG, "Android for Work Provisioned Request Cause found");
						try
						{
							// Never taken; keeps the AfariaException handler below valid
							if (false) {
								throw (AfariaException) null;
							}
							// Send the agent checkin command
							CheckinAgent gcmAgent = new CheckinAgent(context, CheckinAgent.CheckinType.AndroidWorkProvisioned);
							gcmAgent.execute();
							clearCause(AuthFailureCause.AndroidWorkProvisionedCheckinRequest, PolicyType.Authentication);
						}
						catch (AfariaException e)
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.AndroidWorkProvisionedCheckinRequest:", e);
							//Handle when the checkin fails due to certificate issue								
							handleCertificateFailure(AuthFailureCause.AndroidWorkProvisionedCheckinRequest, e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.AndroidWorkProvisionedCheckinRequest:", e);
						}	
					}					
					
	/* MDM Checkin Causes */
					// Check-in MDM
					if (policies.containsKey(AuthFailureCause.MbdCheckinRequest.getID()))
					{
						DebugLogger.logDebug(LOGTAG, "Connection Checkin Request Cause found");
						try 
						{
							// Never taken; keeps the AfariaException handler below valid
							if (false) {
								throw (AfariaException) null;
							}
							// Send the agent checkin command
							CheckinAgent mdmAgent = new CheckinAgent(context, CheckinAgent.CheckinType.ManagedByDevice);
							mdmAgent.execute();
							clearCause(AuthFailureCause.MbdCheckinRequest, PolicyType.Authentication);
						} 
						catch (AfariaException e) 
						{
							DebugLogger.logWarning(LOGTAG, "AuthUI.MdmCheckinRequest:", e);
							//Handle when Checkin mbd fails due to certificate issue								
							handleCertificateFailure(AuthFailureCause.MbdCheckinRequest, e);
						}
						catch (Exception e)
						{
							// Catch all of the other exceptions
							DebugLogger.logError(LOGTAG, "AuthUI.MdmCheckinRequest:", e);
						}
					}	
					
	/* Attestation Cause */
					// Check-in Attestation
					if (policies.containsKey(AuthFailureCause.Attestation.getID())) 
					{
						try 
						{
							// The nonce is fetched before the cause is cleared. If the nonce
							// request throws, the cause stays.
							String nonce = EnrollmentAPI.attestationGetNonce();
							
							// Read the bundle before clearing the cause removes it from the map
							PolicyBundle bundle = policies.get(AuthFailureCause.Attestation.getID());
							clearCause(AuthFailureCause.Attestation, PolicyType.Authentication);
							// A bundle without an action extra passes action 0 to the attestation
							// service.
							int nType = bundle.getInt("Knox.KnoxAttestationService.Extra.Action", 0);							
							Intent intent = new Intent(this.owner, KnoxAttestationService.class);
							intent.putExtra("Knox.KnoxAttestationService.Extra", 2);
							intent.putExtra("Knox.KnoxAttestationService.Extra.Action", nType);
							intent.putExtra("Knox.KnoxAttestationService.Extra.Nonce", nonce);
							KnoxAttestationService.submitAttestation(this.owner, intent);
						}
						catch (AfariaException ex) 
						{
							DebugLogger.logError(LOGTAG, "EnrollmentAPI.attestationGetNonce():", ex);
							//Handle when Attestation gets Nonce fails due to certificate issue								
							handleCertificateFailure(AuthFailureCause.Attestation, ex);
						}
						catch (Exception ex) 
						{
							DebugLogger.logError(LOGTAG, "Error with attestation");
						}
					}
				}
				DebugLogger.logDebug(LOGTAG, "Done processing Enroll API Causes");
			}
			catch (Exception e)
			{
				DebugLogger.logError(LOGTAG, "AuthenticationUI.handleEnrollAPICauses():", e);
			}
		}		
				
/* Package API causes*/		

		private boolean hasPackageCause()
		{
			return ((policies != null) && (policies.containsKey(Integer.valueOf(AuthFailureCause.PackageRequest.getID()))));
		}
		
		private void handlePackageCause()
		{
			try
			{
				if ((policies != null) && (policies.containsKey(Integer.valueOf(AuthFailureCause.PackageRequest.getID())))) 
				{
					DebugLogger.logDebug(LOGTAG, "Package Request Cause found");
					try 
					{	
						/**waiting for completing the GetApplications and GetConfig Task in AppListManager.**/
						ConditionSignalManager signalManager = ConditionSignalManager.getInstance();
						signalManager.register("AppPortalGetList");						
						try {
							AppListManager.init(this.owner);
							AppListManager.startRequest();
							signalManager.waitForSignal("AppPortalGetList", MAX_WAIT_APPLIST_TIMEOUT_MILLI_SECS);					
						} catch (NoSuchElementException ex) {
							DebugLogger.logError(LOGTAG, "NoSuchElementException: " + ex.getMessage());
						} catch (InterruptedException iex) {
							DebugLogger.logError(LOGTAG, "InterruptedException: " + iex.getMessage());
						}		
						/**end waiting completing */	
						
						if (!AppListManager.isRequestFailed()) {						
							DebugLogger.logDebug(LOGTAG, "Successful Package request");							
							final Context context = AfariaMain.getAppContext();
							MmepSession session = null;
							if (MmepManager.verifyInstallation(context)) {
								try {
									DebugLogger.logVerbose(LOGTAG, "AuthenticationUI.handlePackageAPICause() binding");
									session = new MmepSession(context);
									session.bind();
								} catch (Exception e) {
									DebugLogger.logError(LOGTAG, "AuthenticationUI.handlePackageAPICause(), Exception: ", e);
								}
								
								SamsungPolicyHelper helper =new SamsungPolicyHelper();
								// With MMEP installed, required apps are processed only when AES
								// is supported. Without MMEP, they are processed only when the
								// SamsungElmActivated setting is true.
								if (helper.isAesSupported())
									SessionController.processRequiredApps();
								
								if (session != null) {
									session.unbind();
								}
							} else if (ClientProperties.getBoolean("SamsungElmActivated", false)) {
								SessionController.processRequiredApps();								
							}
							// Clear the Authentication Cause because it has been handled
							clearCause(AuthFailureCause.PackageRequest, PolicyType.Authentication);
						}
						
					} 					
					catch (Exception e)
					{
						// Catch all of the other exceptions
						DebugLogger.logError(LOGTAG, "Exception: ", e);
					}
				}
			} 
			catch (Exception e)
			{
				DebugLogger.logError(LOGTAG, "AuthenticationUI.handlePackageAPICause():", e);
			}
		}
		
/* Session based causes*/
		private boolean hasSessionCause()
		{
			return (policies != null) && 
			 (policies.containsKey(AuthFailureCause.Session.getID()) || 
			  policies.containsKey(AuthFailureCause.SCEPRequest.getID()) ||
			  policies.containsKey(AuthFailureCause.KeyRequest.getID()));
		}
		
		private void handleSessionCauses()
		{
			try
			{
				if (policies != null)
				{
					int channelId = -1;
					String transmitterInfo = null;
					xecInfo autoinstallInfo = null;
				
					// Key update cause takes precedence over the session and SCEP causes
					if (policies.containsKey(Integer.valueOf(AuthFailureCause.KeyRequest.getID()))) 
					{
						DebugLogger.logDebug(LOGTAG, "Key Request (Session-Based) Cause found");
						PolicyBundle bundle = policies.get(AuthFailureCause.KeyRequest.getID());
						autoinstallInfo = (xecInfo)bundle.getObject("AuthXecInfo");
					}
					// Session and SCEP Cause
					else 
					{
						if (policies.containsKey(Integer.valueOf(AuthFailureCause.Session.getID()))) 
						{
							// Status update cause
							DebugLogger.logDebug(LOGTAG, "Session Cause found");
							PolicyBundle bundle = policies.get(Integer.valueOf(AuthFailureCause.Session.getID()));
							channelId = bundle.getInt("StatusUIChannelID", -1);
							transmitterInfo = bundle.getString("StatusUITransmitterID");
						}
						else if (policies.containsKey(Integer.valueOf(AuthFailureCause.SCEPRequest.getID()))) 
						{
							// SCEP Update cause
							DebugLogger.logDebug(LOGTAG, "SCEP Request Cause found");
							PolicyBundle bundle = policies.get(Integer.valueOf(AuthFailureCause.SCEPRequest.getID()));
							channelId = bundle.getInt("StatusUIChannelID", -1);
							transmitterInfo = bundle.getString("StatusUITransmitterID");
						}
					}
		
					// Start a session for the session related causes
					{
						AfariaSessionThread thread;
						if (autoinstallInfo != null)
						{
							thread = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.Authentication, autoinstallInfo);						
						}
						else if (channelId != -1)
						{
							thread = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.Authentication, channelId, transmitterInfo);
						}
						else
						{
							// With no xecInfo and no channel (-1 was the "not found" default), the
							// session starts on channel 0. It keeps any transmitter read from the
							// bundle.
							thread = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.Authentication, 0, transmitterInfo);
						}
						thread.start();
						// These removals are not permanent, unlike the clearCause calls on the
						// enroll path. They run whether or not the bundle held usable values.
						removeCause(AuthFailureCause.KeyRequest, PolicyType.Authentication, false);
						removeCause(AuthFailureCause.Session, PolicyType.Authentication, false);
						removeCause(AuthFailureCause.SCEPRequest, PolicyType.Authentication, false);
					}
				}
			}
			catch (Exception e)
			{
				DebugLogger.logError(LOGTAG, "AuthenticationUI.handleSessionBasedCauses():", e);
			}
		}
		
/* Cause Thread Methods*/	
		void setOwner(AuthenticationUI pOwner) 
		{
			owner = pOwner;
		}
		
		@Override
		public void run() 
		{
			// Causes run in a fixed order: enroll, then package, then session. A plain session is
			// started when no session cause exists. The UI check is always scheduled at the end,
			// whatever failed.
			DebugLogger.logDebug(LOGTAG, "Start Execute Causes Thread!");
	            
			// Process all of the required causes
		    if (hasEnrollCauses()) 
	        {
	        	DebugLogger.logDebug(LOGTAG, "Contains Enroll API Causes!");
		    	handleEnrollCauses();	        	
	        }
	           
	        if (hasPackageCause())
	        {
	        	DebugLogger.logDebug(LOGTAG, "Contains Package API Causes!");	        	
	    		handlePackageCause();
	        }
		    	           
		    if (hasSessionCause()) 
	        {
	        	DebugLogger.logDebug(LOGTAG, "Contains Session Based Causes!");
				handleSessionCauses();
	        }
	        else
	       	{
	        	// No session based cause, so run a session with the current settings
	        	startSession();
	       	}
		    			
	        // Goes to whichever activity currently owns the thread. finished is set only
	        // afterwards, so a recreated activity checks it to see whether this call may have
	        // reached the previous instance.
	        restartOnUi();
			finished = true;

			DebugLogger.logDebug(LOGTAG, "End Execute Causes Thread!");
		}
		
	}
}
