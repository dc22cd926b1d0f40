package com.Android.Afaria.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.AfariaMessageService;
import com.Android.Afaria.R;
import com.Android.Afaria.StatusUI;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;

/**
 * This actvity contains and acts as coupler for instances where the user interface needed during
 * the course of sync needs to have user's input to value like Username and Password.  As soon as
 * a valid input is received, the session is restarted as normal.
 */
public class AuthenticationUIActivity extends AfariaBaseActivity {
    /**
     * Request code for the AuthenticationUI launch. onActivityResult ignores any other code.
     */
    final static int	RESULT_CODE	= 1;
    private static final String TAG   = "Authentication";
    
    /**
     * -1 and null mean the launching intent did not supply the value.
     */
    private int StatusCode 	    = -1;
    private String SessionType	= null;
    private int ChannelID       = -1;
    private String TransmitterID= null;

    @Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent   = getIntent();
        StatusCode      = intent.getIntExtra(getString(R.string.authentication_status_code), -1);

        CharSequence cSessionType   = intent.getCharSequenceExtra(getString(R.string.authentication_session_type));
        // A missing session type becomes "", so the equalsIgnoreCase calls in onActivityResult
        // cannot throw.
        SessionType                 = (cSessionType == null ? "" : cSessionType.toString());

        ChannelID       = intent.getIntExtra(getString(R.string.statusui_channelid), -1);

        CharSequence cTransID   = intent.getCharSequenceExtra(getString(R.string.statusui_transid));
        // Stays null when absent. The foreground path then omits it, and the background path
        // passes it through.
        TransmitterID           = (cTransID == null ? null : cTransID.toString());

		// On recreation the dialog is already open and its result returns to this instance.
		if (savedInstanceState == null) startAuthenticationUI();
	}
	    
    @Override
	protected void onResume() {
		super.onResume();  // Always call the superclass method first
	}
        
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {              
		switch (requestCode) {
			case RESULT_CODE:
			    // Only "BGType" and "FGType", compared case-insensitively, are handled. For any
			    // other type no handler runs, and this activity is not finished.
			    if (SessionType.equalsIgnoreCase("BGType"))       handleBackgroundSession(resultCode, data);
			    else if (SessionType.equalsIgnoreCase("FGType"))	 handleForegroundSession(resultCode, data);
                break;
        default:
            break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles the user input OK/Cancel/Close for a background session.
	 * @param resultCode
	 * @param data
	 */
	private void handleBackgroundSession(int resultCode, Intent data) {
	    // On OK, the username is stored encrypted with a "(MASKED)" suffix and the password
	    // encrypted. The domain is stored as entered.
	    if (resultCode == Activity.RESULT_OK) {
            DebugLogger.logInfo(TAG, "Username/Password entered");
            String username	        = data.getStringExtra("USERNAME");
            String password	        = data.getStringExtra("PASSWORD");
            String domain	        = data.getStringExtra("DOMAIN");
            boolean updateUsername  = data.getBooleanExtra("UpdateUsername", false);
            
            String encryptedPass	= SrvrToken.encryptPassword(this, password);
            ClientProperties.set(getString(R.string.server_username_pref), SrvrToken.encryptPasswordWithKST(this, username) + "(MASKED)");
            ClientProperties.set(getString(R.string.server_password_pref), encryptedPass);
            ClientProperties.set(getString(R.string.server_domain_pref), domain);

            handleUsername(username, updateUsername);

            // Move to HOME screen as a cheap effect to waiting for the sync...
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
            // A channel of -1, meaning none supplied, is sent as channel 0.
            if (ChannelID != -1) SessionController.executeSessionWithTransmitter(AfariaSessionThread.Reason.ManualConnection, ChannelID, TransmitterID);
            else SessionController.executeSessionWithTransmitter(AfariaSessionThread.Reason.ManualConnection, 0, TransmitterID);
       } else {
            // Here to handle when cancel is executed.  Move to home screen.
    		DebugLogger.logInfo(TAG, "Authentication dialog canceled! Let's go home...");
	        // On cancel, a CHECK action is sent to AfariaMessageService before returning to the home
	        // screen.
	        Intent c2dmIntent   = new Intent(this, AfariaMessageService.class);
	        c2dmIntent.setAction("com.Android.Afaria.c2dm.intent.CHECK");
	        startService(c2dmIntent);
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
       }
       // Both outcomes end this activity, so it never stays on the back stack.
       finish();
	}

	/**
	 * Handles the dialog result for a foreground session. It stores the same preferences as the
	 * background path but returns to StatusUI instead of running the session here.
	 */
	private void handleForegroundSession(int resultCode, Intent data) {
	    if (resultCode == Activity.RESULT_OK) {
            DebugLogger.logInfo(TAG, "Username/Password entered");
            String username     = data.getStringExtra("USERNAME");
            String password     = data.getStringExtra("PASSWORD");
            String domain       = data.getStringExtra("DOMAIN");
            boolean updateUsername  = data.getBooleanExtra("UpdateUsername", false);
            
            String encryptedPass    = SrvrToken.encryptPassword(this, password);
            ClientProperties.set(getString(R.string.server_username_pref), SrvrToken.encryptPasswordWithKST(this, username) + "(MASKED)");
            ClientProperties.set(getString(R.string.server_password_pref), encryptedPass);
            ClientProperties.set(getString(R.string.server_domain_pref), domain);

            // If the update Username, update the value from the checkbox in AuthenticationUI
            handleUsername(username, updateUsername);

            Intent sessionIntent  = new Intent(this, StatusUI.class);
            // CLEAR_TOP brings an existing StatusUI forward and removes the activities above it.
            // Channel and transmitter extras are added only when supplied.
            sessionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (ChannelID != -1)                sessionIntent.putExtra(getString(R.string.statusui_channelid), ChannelID);
            if (TransmitterID != null)          sessionIntent.putExtra(getString(R.string.statusui_transid), TransmitterID);
            startActivity(sessionIntent);

        } else {
            // Here to handle when cancel is executed.
            DebugLogger.logInfo(TAG, "Authentication dialog canceled! Let's go back to Status UI, but not accomplish anything...");
    		// After prompt, just resubmit bogus C2DM request to force the sync again...
	        Intent c2dmIntent   = new Intent(this, AfariaMessageService.class);
	        c2dmIntent.setAction("com.Android.Afaria.c2dm.intent.CHECK");
	        startService(c2dmIntent);            
        }
        finish();
	}

	/**
	 * Runs only when the user asked to update the username. It scans prompt entries 0 to count-1
	 * and rewrites every entry whose key is "UserName", ignoring case.
	 */
	private void handleUsername(String username, boolean updatePreference) {
        // Check if we have to update username, if true, parse and update usernames from user input, 
        if (updatePreference) {
            int userPromptCount = ClientProperties.get(getString(R.string.user_prompt_count), 0);
            if (userPromptCount > 0) {
                for (int i=0; i< userPromptCount; i++ ) {
                    String userPromptkey = ClientProperties.get(String.format(getString(R.string.user_prompt_key), i), "");
                    if (userPromptkey.equalsIgnoreCase("UserName")) {
                        // set value for username
                        String promptVal = String.format(getString(R.string.user_prompt_val), i);
                        String curVal = ClientProperties.get(promptVal, "");
                        // Keeps the stored form: a value that was masked is re-encrypted and
                        // suffixed with "(MASKED)", otherwise plain text is stored.
                        if (curVal.lastIndexOf("(MASKED)") != -1 ) {
                            ClientProperties.set(promptVal, SrvrToken.encryptPasswordWithKST(this, username) + "(MASKED)");
                        } else {
                            ClientProperties.set(promptVal, username);
                        }
                        // Reset the platform listing revision to 0
                        ClientProperties.set("platform_listing_rev", Integer.toString(0));
                    }
                }
            }
        }
    }
	
	/**
	 * Launches the authentication UI and waits for its result
	 */
    public void startAuthenticationUI() {
        // Forwards the status code so the dialog can reflect why credentials are needed.
        Intent intent   = new Intent(this, AuthenticationUI.class);
        intent.putExtra(getString(R.string.authentication_status_code), StatusCode);
        startActivityForResult(intent, RESULT_CODE);
    }	
}
