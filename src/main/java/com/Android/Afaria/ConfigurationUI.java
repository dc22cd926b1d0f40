package com.Android.Afaria;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Android.Afaria.applist.PackageRequestQueue;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.security.SrvrToken;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ServerParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Config UI under Settings
public class ConfigurationUI extends AfariaBaseActivity {

	// EditText controls
	private EditText	mServerChannelEditText		= null;
	protected String	mServerChannelString		= null;

	private EditText	mServerIPEditText			= null;
	protected String	mServerIPString             = null;

	private EditText	mRSFarmIDEditText			= null;
	protected String	mRSFarmIDString             = null;

	private EditText	mRSPrefixEditText			= null;
	protected String	mRSPrefixString             = null;

	private EditText	mExchangeUserNameEditText	= null;
	private String		mExchangeUserNameString		= null;
    private String      mExchangeUserNameStringOld  = null;

	private TextView	mResetServerLabel			= null;
	private CheckBox	mResetServerCheckBox		= null;

	private TextView    mHeartbeatIgnoreDayLabel    = null;
	private CheckBox    mHeartbeatIgnoreDayCheckBox = null;
	private boolean     mHeartbeatIgnoreDay         = false;

	private TextView    mHeartbeatKickOffLabel      = null;
	private Button      mHeartbeatKickOffButton     = null;


	private boolean		mResetServer				= false;
    private Context     mContext                    = null;


	private EditText	mServerUsernameEditText	    = null;
	protected String	mServerUsernameString	    = null;
    protected String	mServerUsernameStringOld    = null;
	protected String	mServerDomainString		    = null;

	private EditText	mServerPasswordEditText	    = null;
	protected String	mServerPasswordString	    = null;

	private boolean     mC2DMDebugEnabled           = false;

    private String      mC2dmSendAccountNameString  = null;
	private boolean		mC2dmNagScreen				= true;
	private boolean		mCreatingAccount			= false;
	private TextView	mC2dmSyncAccountLabel		= null;
	private Button		mC2dmAddButton				= null;
	private TextView	mC2dmSendAccountLabel		= null;
	private EditText	mC2dmSendAccountEditText	= null;

    // This property is used to check if we are editing the application
    // server configuration settings or not.
    protected boolean   mEditAppServerSettings      = false;


    // Broadcast receiver to update the UI for seed data processing
	private BroadcastReceiver UpdateUIReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Toast.makeText(context, context.getString(R.string.xml_seed_data_processed), Toast.LENGTH_SHORT).show();
			UpdateUI();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);

		mContext = this;

		// UpdateUI must run first: it looks up the C2DM views and the reset checkbox that the
		// steps below use, so moving it later would leave those fields null.
		UpdateUI();

		// handle button listeners for the onscreen buttons
		Button okButton = (Button) findViewById(R.id.configOkButton);
		okButton.setOnClickListener(mButtonListener);
		Button cancelButton = (Button) findViewById(R.id.configCancelButton);
		cancelButton.setOnClickListener(mButtonListener);
		Button c2dmAddButton = (Button) findViewById(R.id.configC2dmAddButton);
		c2dmAddButton.setOnClickListener(mButtonListener);

        Button heartbeatKickoffButton = (Button) findViewById(R.id.heartbeatKickoffDebugButton);
        heartbeatKickoffButton.setOnClickListener(mButtonListener);

		mServerUsernameEditText = (EditText)findViewById(R.id.configUsernameEditText);
		mServerPasswordEditText = (EditText)findViewById(R.id.configPasswordEditText);

		// Set the visibility of reset server label and reset server
		// check box depending if you are editing app server settings
		// or server config settings.
		mResetServerLabel	= (TextView) findViewById(R.id.resetConfigLabel);
		mResetServerCheckBox = (CheckBox) findViewById(R.id.resetServerConfiguration);
		// If you are editing app server config, then we do not need to
		// have the reset server settings.
		if (mEditAppServerSettings) {
			mResetServerLabel.setVisibility(View.GONE);
			mResetServerCheckBox.setEnabled(false);
			mResetServerCheckBox.setVisibility(View.GONE);
		} else {
			mResetServerLabel.setVisibility(View.VISIBLE);
			mResetServerCheckBox.setEnabled(true);
			mResetServerCheckBox.setVisibility(View.VISIBLE);
		}

		mHeartbeatIgnoreDayLabel    = (TextView) findViewById(R.id.heartbeatIgnoreDayLabel);
		mHeartbeatIgnoreDayCheckBox = (CheckBox) findViewById(R.id.heartbeatIgnoreDay);
		mHeartbeatKickOffLabel      = (TextView) findViewById(R.id.heartbeatKickoffDebugLabel);
		mHeartbeatKickOffButton     = (Button) findViewById(R.id.heartbeatKickoffDebugButton);

		// Heartbeat debug controls appear only when "Heartbeat" logging is on; otherwise they are
		// GONE and take no space.
		boolean heartbeatDebugEnabled = DebugLogger.isCategoryEnabled("Heartbeat");
		mHeartbeatIgnoreDayLabel.setVisibility( heartbeatDebugEnabled    ? View.VISIBLE : View.GONE );
		mHeartbeatIgnoreDayCheckBox.setVisibility( heartbeatDebugEnabled ? View.VISIBLE : View.GONE );
		mHeartbeatKickOffLabel.setVisibility( heartbeatDebugEnabled      ? View.VISIBLE : View.GONE );
		mHeartbeatKickOffButton.setVisibility( heartbeatDebugEnabled     ? View.VISIBLE : View.GONE );


		// C2DM Controls
		mC2dmAddButton.setVisibility(View.GONE);
		mC2dmAddButton.setEnabled(false);
		mC2dmSyncAccountLabel.setVisibility(View.GONE);

		mC2dmSendAccountEditText.setEnabled(true);

        // C2DM controls are hidden when editing app server settings or when the device cannot do
        // C2DM.
        if ( !mEditAppServerSettings && C2dmAccounts.isC2dmCapable(mContext) ) {
			checkForC2dmAccount();
		} else {
			mC2dmSendAccountLabel.setVisibility(View.GONE);
			mC2dmSendAccountEditText.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		UpdateUI();

		// Runs after returning from the account-creation screen that addC2dmSyncAccount opened, so
		// the new account can be picked up.
		if (!mEditAppServerSettings && C2dmAccounts.isC2dmCapable(mContext) && mCreatingAccount) {
			checkForC2dmAccount();
		}

		registerReceiver(UpdateUIReceiver,  new IntentFilter("com.Android.Afaria.UpdateUI"));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Skipped while an account is being created, because the activity pauses when the account
		// screen opens and the check runs again in onResume.
		if ( !mEditAppServerSettings && C2dmAccounts.isC2dmCapable(mContext) && !mCreatingAccount) {
			checkForC2dmAccount();
		}

		unregisterReceiver(UpdateUIReceiver);
	}

	/**
	 * Reloads every field from ClientProperties and pushes the values into the views, dropping any
	 * edits not yet saved.
	 */
	private void UpdateUI()
	{
		// initialize these fields, so we won't get accessor on
		// null object on a destroy.
		mServerChannelString = new String();
		mServerIPString = new String();
		mRSFarmIDString = new String();
        mRSPrefixString = new String();
		mExchangeUserNameString = new String();
		mServerUsernameString = new String();
		mServerPasswordString = new String();

		readServerPreferences();

		// get relevant UI controls and set data
		mServerIPEditText = (EditText) findViewById(R.id.serverIPEditText);
		mServerIPEditText.setText(mServerIPString);
		mServerIPEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// Checked when the field loses focus, so a bad server address is reported
					// before OK or Back.
					String input = mServerIPEditText.getText().toString();
					boolean bValidField = validateIPAddress(input);
					if (!bValidField) showIPAddressErrorMessage();
				}
			}
		});

		mServerChannelEditText = (EditText) findViewById(R.id.serverChannelEditText);
		mServerChannelEditText.setText(mServerChannelString);

		mRSFarmIDEditText = (EditText) findViewById(R.id.relayServerFarmIdEditText);
        mRSFarmIDEditText.setText(mRSFarmIDString);

		mRSPrefixEditText = (EditText) findViewById(R.id.relayServerPrefixEditText);
        mRSPrefixEditText.setText(mRSPrefixString);

		mExchangeUserNameEditText = (EditText) findViewById(R.id.exchangeUserNameEditText);
		mExchangeUserNameEditText.setText(mExchangeUserNameString);

		mResetServerCheckBox = (CheckBox) findViewById(R.id.resetServerConfiguration);
		mResetServerCheckBox.setChecked(mResetServer);
		mResetServerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
				// The confirmation dialog only appears on checking; unchecking needs no
				// confirmation.
				if ( mResetServerCheckBox.isChecked() )
				{
					checkResetSettings();
				}
			}
		});

		mHeartbeatIgnoreDayCheckBox = (CheckBox) findViewById(R.id.heartbeatIgnoreDay);
		mHeartbeatIgnoreDayCheckBox.setChecked(mHeartbeatIgnoreDay);
        mHeartbeatIgnoreDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Written to ClientProperties at once, not on OK, so the heartbeat sees it without
				// a save.
				ClientProperties.set(getString(R.string.cron_heartbeat_ignoreday),
						mHeartbeatIgnoreDayCheckBox.isChecked());
			}
		});

		mServerUsernameEditText = (EditText) findViewById(R.id.configUsernameEditText);
		String displayUsername = (mServerDomainString != null && mServerDomainString.length() > 0) ?
				mServerDomainString + "\\" + mServerUsernameString : mServerUsernameString;
		mServerUsernameEditText.setText(displayUsername);

		mServerPasswordEditText = (EditText)findViewById(R.id.configPasswordEditText);
		mServerPasswordEditText.setText(mServerPasswordString);

		mC2dmSyncAccountLabel = (TextView) findViewById(R.id.configC2dmSyncAcctLabel);
		mC2dmAddButton = (Button) findViewById(R.id.configC2dmAddButton);
		mC2dmSendAccountLabel = (TextView) findViewById(R.id.configC2dmSendAcctLabel);
		mC2dmSendAccountEditText = (EditText) findViewById(R.id.configC2dmSendAcctEditText);
		mC2dmSendAccountEditText.setText(mC2dmSendAccountNameString);
		mC2dmSendAccountEditText.setEnabled(mC2DMDebugEnabled);
	}

	/**
	 * Registers or unregisters C2DM based on the send-account text, or offers to add a Google
	 * account when none exists. Always clears mCreatingAccount at the end.
	 */
	private void checkForC2dmAccount()
	{
		mC2dmSendAccountNameString = mC2dmSendAccountEditText.getText().toString();

        // Make a list of the accounts on the device. Then get the number of accounts.
		C2dmAccounts.createAccountList(mContext);
		int numAccounts = C2dmAccounts.getNumAccounts();
		if (numAccounts > 0) {
			DebugLogger.logInfo("C2DM", "Google accounts exist");
            // If the user wrote an account, we need to check if the registration token
            // has been saved to perform the registration with Google server.
			if ( C2dmAccounts.getRegistrationID(mContext).equals(getString(R.string.empty)) ) {
				DebugLogger.logInfo("C2DM", "No registration ID exists");
				if ( !mC2dmSendAccountNameString.equals(getString(R.string.empty)) ) {
					// While an account is being created, registration is left to the broadcast
					// receiver rather than done here.
					if (!mCreatingAccount) {
						DebugLogger.logInfo("C2DM", "Registering with Google server");
						C2dmAccounts.register(mContext, mC2dmSendAccountNameString);
					}
					else {
						DebugLogger.logInfo("C2DM", "Registration should occur in the broadcast receiver");
					}
				}
				else {
					DebugLogger.logInfo("C2DM", "No send account specified");
				}
			}
			// There is a registration token saved.
			else {
			    // If the account is reset, perform an unregistration with Google.
				DebugLogger.logInfo("C2DM", "Registration ID exists: " + C2dmAccounts.getRegistrationID(mContext));
				// An empty send account with a stored ID means the account was cleared, so the
				// stored registration is dropped.
				if ( mC2dmSendAccountNameString.equals(getString(R.string.empty)) ) {
					DebugLogger.logInfo("C2DM", "No send account specified, unresgistering");
					C2dmAccounts.clearRegistrationId(mContext, true);
				}
			}

			mC2dmSyncAccountLabel.setVisibility(View.GONE);
			mC2dmAddButton.setVisibility(View.GONE);
			mC2dmAddButton.setEnabled(false);
		}
		else if (mCreatingAccount) {
			Toast.makeText(mContext, getString(R.string.ID_CFG_C2DM_CREATE_CANCELED), Toast.LENGTH_LONG).show();
		}
		else if ( !mC2dmSendAccountNameString.equals(getString(R.string.empty)) ) {
			mC2dmSyncAccountLabel.setVisibility(View.VISIBLE);
			mC2dmAddButton.setEnabled(true);
			mC2dmAddButton.setVisibility(View.VISIBLE);

			if (mC2dmNagScreen) {
				// Cleared and saved before the dialog shows, so the prompt appears at most once
				// even if the user ignores it.
				mC2dmNagScreen = false;
				saveServerPreferences();
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.ID_CFG_C2DM_CREATE_MSG))
					.setPositiveButton(getString(R.string.ID_CAP_OK), addAccountDlgClickListener)
					.setNegativeButton(getString(R.string.ID_CAP_CANCEL), addAccountDlgClickListener).show();
			}
		}

		mCreatingAccount = false;
	}

	private void addC2dmSyncAccount()
	{
		// Captures and saves the current edits first; the account screen pauses this activity and
		// UpdateUI reloads from saved values on resume.
		getFieldData();
		saveServerPreferences();

		// Tells onPause and onResume that the account screen is open, so the C2DM check waits
		// until the user returns.
		mCreatingAccount = true;
		AccountManager accountMgr = AccountManager.get(mContext);
		accountMgr.addAccount("com.google", null, null, null, (Activity)mContext, null, null);
	}

	public void checkResetSettings()
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick OK or Cancel; Cancel unchecks the box. Setting it
		// checked again on OK does not fire the listener, since the state is unchanged.
		alt_bld.setCancelable(false).setMessage(R.string.ID_CFG_SETTINGS_RESET)
		.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					mResetServerCheckBox.setChecked(true);
				}
			})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mResetServerCheckBox
						.setChecked(false);
			}
		});
		AlertDialog ad = alt_bld.create();
		ad.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if ( KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Invalid input turns Back into a Space key before it reaches super, so the screen
			// stays open; valid input is saved before leaving.
			if (!validInput())
				keyCode = KeyEvent.KEYCODE_SPACE; //- void the back function if current data does not makes sense
			else
				saveConfigSettings();
		}
		return super.onKeyUp(keyCode, event);
	}

	private boolean validateIPAddress(String address)
	{
        // Any space makes the address invalid, even inside the host part.
        if( address.contains(" ") ){
            return false;
        }

		Pattern protocolPattern = Pattern.compile("^(xnet[s]?|http[s]?)://", Pattern.CASE_INSENSITIVE);
		Matcher protocolMatcher = protocolPattern.matcher(address);
		boolean valid = protocolMatcher.find();

		return valid;
	}

    private void showIPAddressErrorMessage() {
        String sTitle = getString(R.string.config_invalid_input_title);
        String sError = getString(R.string.config_invalid_input_ip) + "\n";
        String sButton = getString(R.string.ID_CAP_OK);

        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle(sTitle);
        ad.setMessage(sError);
        ad.setPositiveButton(sButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int whichButton) {
                mServerIPEditText.requestFocus();
                // Puts back the last loaded or saved address, throwing away the invalid text.
                mServerIPEditText.setText(mServerIPString);
            }
        });
        ad.setIcon(R.drawable.afaria64x64);
        ad.setCancelable(true);
        ad.show();
    }

	protected boolean validInput()
	{
		boolean ret = false;

		String serverAddress = mServerIPEditText.getText().toString();
		boolean bValidIP = validateIPAddress(serverAddress);

		if (bValidIP)
		{
			ret = true;
		}
		else
		{
            showIPAddressErrorMessage();
		}
		return ret;
	}

	/**
	 * Copies every view into the fields; the username goes through ParseUsername, which also sets
	 * the domain.
	 */
	private void getFieldData()
	{
		mServerIPString				= mServerIPEditText.getText().toString();
		mRSFarmIDString				= mRSFarmIDEditText.getText().toString();
        mRSPrefixString             = mRSPrefixEditText.getText().toString();
		mServerChannelString		= mServerChannelEditText.getText().toString();
		mExchangeUserNameString		= mExchangeUserNameEditText.getText().toString();
        mResetServer                = mResetServerCheckBox.isChecked();
		mHeartbeatIgnoreDay         = mHeartbeatIgnoreDayCheckBox.isChecked();
		ParseUsername(mServerUsernameEditText.getText().toString());
		mServerPasswordString		= mServerPasswordEditText.getText().toString();
        mC2dmSendAccountNameString  = mC2dmSendAccountEditText.getText().toString();
	}

	private void saveConfigSettings()
	{
        //Save server IP string prior to getting field data
		String currServerIPString = mServerIPString;
		getFieldData();

        // If you are not editing app server config settings and a server ip change is detected then close this UI, then continue on saving core config settings.
		if ( !mEditAppServerSettings && ServerParser.isServerIpPrefModified(currServerIPString, mServerIPString) ) {
			Toast.makeText(getApplicationContext(), getString(R.string.ID_CFG_APP_SERVER_SETTINGS_CHANGED), Toast.LENGTH_SHORT).show();
			// finish() does not return early; the settings below are still saved.
			finish();
		}

		saveServerPreferences();
		saveUserPromptRelatedFields();

		PackageRequestQueue.refresh();
	}


	protected boolean readServerPreferences()
	{
		ClientProperties.Initialize( this );

		// get value. If nothing found use default
		mServerChannelString		= ClientProperties.getDecryptedString(getString(R.string.server_channel_pref), getString(R.string.default_server_channel));
		mServerIPString				= ClientProperties.getDecryptedString(getString(R.string.server_ip_pref), getString(R.string.default_server_ip));
		mRSFarmIDString				= ClientProperties.getDecryptedString(getString(R.string.relay_server_farmid_pref), getString(R.string.default_relay_server_farmid));
		mRSPrefixString				= ClientProperties.getDecryptedString(getString(R.string.relay_server_prefix_pref), getString(R.string.default_relay_server_prefix));

		mExchangeUserNameString		= ClientProperties.getDecryptedString(getString(R.string.exchange_user_name_pref), getString(R.string.default_exchange_user_name));
		// A "(MASKED)" suffix marks an encrypted value: "abc(MASKED)" drops its 8 suffix
		// characters and "abc" is decrypted.
		// The Old copies are the baseline saveUserPromptRelatedFields compares against to decide
		// whether a session is needed.
		mExchangeUserNameStringOld = mExchangeUserNameString;

		mC2dmSendAccountNameString	= ClientProperties.get(getString(R.string.c2dm_role_account_name_pref), getString(R.string.empty));
		mC2dmNagScreen				= ClientProperties.get(getString(R.string.c2dm_nag_screen_pref), true);

		// Unlike the other fields, username and domain default to null when not stored.
		mServerUsernameString		= ClientProperties.get(getString(R.string.server_username_pref), null);
		if ( mServerUsernameString != null ) {
			if ( mServerUsernameString.lastIndexOf("(MASKED)") != -1 ) {
				mServerUsernameString = SrvrToken.decryptPasswordWithKST(mServerUsernameString.substring(0, mServerUsernameString.length() - "(MASKED)".length()) );
			}
		}
		mServerUsernameStringOld = mServerUsernameString;
		mServerDomainString			= ClientProperties.getDecryptedString(getString(R.string.server_domain_pref), null);
		mServerPasswordString		= SrvrToken.decryptPassword(this, ClientProperties.get(getString(R.string.server_password_pref), null));

		mResetServer				= false;
		mHeartbeatIgnoreDay         = ClientProperties.get(getString(R.string.cron_heartbeat_ignoreday), false );
		mC2DMDebugEnabled           = DebugLogger.isCategoryEnabled("C2DM");

		return true;
	}

	protected boolean saveServerPreferences()
	{
		ClientProperties.Initialize( this );

		// in case of reset, revert to default values
		if (mResetServer)
		{
			// Defaults replace the fields before the save below, so the reset values are what gets
			// written. Channel is cleared rather than set to its default.
			mServerIPString					= getString(R.string.default_server_ip);
			mRSFarmIDString                 = getString(R.string.default_relay_server_farmid);
            mRSPrefixString                 = getString(R.string.default_relay_server_prefix);
            mServerChannelString            = "";
            // Old and new usernames are both set to "", so saveUserPromptRelatedFields sees no
            // username change after a reset.
            mExchangeUserNameStringOld      = "";
			mExchangeUserNameString			= "";
            mServerUsernameStringOld        = "";
			mServerUsernameString			= "";
			mServerDomainString				= "";
			mServerPasswordString			= "";
            mC2dmSendAccountNameString      = "";

            // Reset revision information.
            ClientProperties.set("platform_listing_rev", Integer.toString(0));

			// Reset User prompt related info
			int userPromptCount = ClientProperties.get(getString(R.string.user_prompt_count), 0);
			// Clears every stored prompt key and value pair from 0 to count-1 before the count
			// itself is set to 0.
			for (int i = 0; i < userPromptCount; i++)
			{
				// Reset key
				String promptKey = String.format(
						getString(R.string.user_prompt_key), i);
				String promptVal = String.format(
						getString(R.string.user_prompt_val), i);

				ClientProperties.set(promptKey, "");
				ClientProperties.set(promptVal, "");
			}
			// Reset user prompt count
			ClientProperties.set(getString(R.string.user_prompt_count), 0);

			// Reset the connect after install pref and the seed data flag
			ClientProperties.set(mContext.getString(R.string.connect_after_install_pref), "0");
			ClientProperties.set("seed_data_flag", false);

			//Device was reset, allow remediation policy to be applied again.
			ClientProperties.set("Remediation_Policy_Processed", false);
			ClientProperties.set("Wiped_Nitro_Via_Remediation", false);

			//Reset the password prompt numbers
			ClientProperties.set("Password_Prompt_Count", 0);
		}

		// save data
		ClientProperties.setEncryptedString(getString(R.string.server_ip_pref), mServerIPString);
		ClientProperties.setEncryptedString(getString(R.string.relay_server_farmid_pref), mRSFarmIDString);
        ClientProperties.setEncryptedString(getString(R.string.relay_server_prefix_pref), mRSPrefixString);
		ClientProperties.setEncryptedString(getString(R.string.server_channel_pref), mServerChannelString);

		// The Exchange user is kept encrypted, as the check-in and hello packet read it. The server
		// username is stored with the "(MASKED)" suffix that readServerPreferences strips.
		ClientProperties.setEncryptedString(getString(R.string.exchange_user_name_pref), mExchangeUserNameString);

		ClientProperties.set(getString(R.string.c2dm_nag_screen_pref), mC2dmNagScreen);

		String encryptedPlainUsername = SrvrToken.encryptPasswordWithKST(this, mServerUsernameString ) + "(MASKED)";
		ClientProperties.set(getString(R.string.server_username_pref), encryptedPlainUsername);
		// Kept encrypted, as the session's credentials read it.
		ClientProperties.setEncryptedString(getString(R.string.server_domain_pref), mServerDomainString);
		ClientProperties.set(getString(R.string.server_password_pref), SrvrToken.encryptPassword(this, mServerPasswordString));
		ClientProperties.set(getString(R.string.cron_heartbeat_ignoreday), mHeartbeatIgnoreDay);

		// The previous account must be read before it is overwritten below.
		String previousAccount = ClientProperties.get(getString(R.string.c2dm_role_account_name_pref),
													  getString(R.string.empty));

		// C2DM is re-registered only when an account was stored before and it changed; clearing it
		// just unregisters. A first-time account is not registered here.
		if (previousAccount.length() > 0 && !mC2dmSendAccountNameString.equals(previousAccount))
		{
			C2dmAccounts.unregister(mContext);

			if (!mC2dmSendAccountNameString.equals(getString(R.string.empty)))
			{
				C2dmAccounts.register(mContext, mC2dmSendAccountNameString);
			}
		}
		ClientProperties.set(getString(R.string.c2dm_role_account_name_pref), mC2dmSendAccountNameString);

		return true;
	}


	/**
	 * A changed username or Exchange user that is bound to a user prompt rewrites that prompt's
	 * value and starts a session. With no prompts, only a server username change starts one.
	 */
	private void saveUserPromptRelatedFields() {

		// Check to see if any user prompt related fields are changed.
		// These changes need to trigger a session though.
		int userPromptCount = ClientProperties.get( mContext.getString(R.string.user_prompt_count), 0);
		boolean needToRunSession = false;
		if (userPromptCount > 0) {

			// Check each one for any changes
			for (int i = 0; i < userPromptCount; i++) {

				String key = String.format(mContext.getString(R.string.user_prompt_key), i );
				String actualKey = ClientProperties.get(key, "");

				if ( actualKey.equalsIgnoreCase("UserName")) {
					// Is the currently value the different?
					if (!mServerUsernameString.equals(mServerUsernameStringOld)) {
						needToRunSession = true;
						String promptVal = String.format( mContext.getString(R.string.user_prompt_val), i );
						// Prompt values are kept encrypted, as the check-in and hello packet read them.
						ClientProperties.setEncryptedString( promptVal, mServerUsernameString );
					}

				} else if ( actualKey.equalsIgnoreCase("ExchangeUser")) {

					// Is the currently value the different?
					if (!mExchangeUserNameString.equals(mExchangeUserNameStringOld)) {
						needToRunSession = true;
						String promptVal = String.format( mContext.getString(R.string.user_prompt_val), i );
						// Prompt values are kept encrypted, as the check-in and hello packet read them.
						ClientProperties.setEncryptedString( promptVal, mExchangeUserNameString );
					}
				}
			}

			if (needToRunSession) {
				// With a friendly-name MBD type, the platform listing revision is reset to 0 as
				// well.
				if ( isUserPromptFriendlyName() ) {
					ClientProperties.set("platform_listing_rev", Integer.toString(0));
				}
				// Launch the sync thread since something changed.
				AfariaSessionThread afariaSessionThread = new AfariaSessionThread(mContext, AfariaSessionThread.Reason.ManualConnection, -3);
				afariaSessionThread.start();
			}
		} else {
			// User Prompt is not enabled.

			// Check if a server user name change is detected and sync.
			if (!mServerUsernameString.equals(mServerUsernameStringOld)) {
				// Resetting the listing revision to 0 goes with the server username change that
				// starts the session.
				ClientProperties.set("platform_listing_rev", Integer.toString(0));
				// Launch the sync thread since something changed.
				AfariaSessionThread afariaSessionThread = new AfariaSessionThread(mContext, AfariaSessionThread.Reason.ManualConnection, -3);
				afariaSessionThread.start();
			}
		}
	}

	/**
	 * True only when the MBD type parses to -1. An empty, null or non-numeric value gives false; a
	 * non-numeric one is also logged.
	 */
	private boolean isUserPromptFriendlyName() {
		String msMbdType = ClientProperties.get( mContext.getString(R.string.mbd_type_pref), mContext.getString(R.string.default_mbd_type));
		if ( (msMbdType == null) || (msMbdType.length() == 0) ) {
			return false;
		}
		try {
			if ( Integer.parseInt(msMbdType) == -1 ) {
				// Friendly Name does not have an MBD so it is fixed at -1
				return true;
			}
		} catch  (NumberFormatException ex) {
			DebugLogger.logError("Inventory", "getFriendlyNamePrefs NumberFormatException\n" + ex.getMessage());
		}
		return false;
	}

	private void ParseUsername(String fullUsername)
	{
		// Splits at the first backslash: "A\B\C" gives domain "A" and user "B\C". With no
		// backslash the domain becomes "".
		int dIndex = fullUsername.indexOf('\\');
		if (dIndex != -1)
		{
			mServerDomainString = fullUsername.substring(0, dIndex);
			mServerUsernameString = fullUsername.substring(dIndex + 1);
		}
		else
		{
			mServerDomainString = "";
			mServerUsernameString = fullUsername;
		}
	}

	DialogInterface.OnClickListener addAccountDlgClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					addC2dmSyncAccount();
					break;

				// Any other button is handled like Cancel.
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, getString(R.string.ID_CFG_C2DM_CREATE_CANCELED), Toast.LENGTH_LONG).show();
			}
		}
	};

	// handle button clicks
	private View.OnClickListener mButtonListener = new View.OnClickListener()
	{
		// check for valid input and if yes, save data and finish activity
		public void onClick(View bClicked)
		{
			// The clicked view is matched by identity against each button's view.
			if (bClicked == (Button) findViewById(R.id.configOkButton))
			{
				if (validInput())
				{
					saveConfigSettings();
					setResult(Activity.RESULT_OK, null);
					finish();
				}
			} else if (bClicked == (Button) findViewById(R.id.configCancelButton))
			{
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
			else if ( bClicked == (Button) findViewById(R.id.configC2dmAddButton) )
			{
				addC2dmSyncAccount();
			}
			else if ( bClicked == (Button) findViewById(R.id.heartbeatKickoffDebugButton) )
			{
				AfariaCronService.startHeartbeat(mContext);
			}
		}
	};
}
