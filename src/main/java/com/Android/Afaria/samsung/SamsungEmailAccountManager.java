package com.Android.Afaria.samsung;

import android.content.Context;
import android.os.Build;

import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.PayloadEncoder;

/**
 * Keeps a stored list of email account records in line with the email service. Each record is
 * keyed by getName, which holds the account UUID, and its timestamp field holds the account id the
 * service returned.
 */
public class SamsungEmailAccountManager extends SamsungPolicy
{
	/**
	 * String that references the location on local storage where the email
	 * account information is stored.
	 */
	private final String		storageKey;

	/**
	 * Reference to the email provider.
	 */
	private final AccountServiceWrapper emailApi;
	
	/**
	 * Filled by both constructors before anything else runs. Every method below assumes the list
	 * is non-null.
	 */
	private ArrayList<SamsungLicenseInfo>	accounts						= null;
	
	private BooleanPolicyProxy restrictionController;

	// Set after the first account of each kind is added; the stock e-mail client is removed only before that.
	private boolean emailAdded, exchangeAdded;

	public SamsungEmailAccountManager( Context _appContext, AccountServiceWrapper email, String _fileName )
	{
		super( _appContext );
		emailApi = email;
		storageKey = _fileName;
		// The records in the given file are reconciled with the email service as soon as the
		// object is built, before any policy is applied.
		configureExchangeAccount( storageKey );
	}

	public SamsungEmailAccountManager( String LogGroup, Context _appContext, SamsungPolicyHelper appConfig )
	{
		super( LogGroup, _appContext, appConfig );
		
		// Only this constructor sets restrictionController, which applyRestrictionPolicies calls
		// into.
		restrictionController = configSource.getApplicationWrapper();
		
		emailApi = configSource.getCameraWrapper();
		storageKey = SamsungInfoFiles.getEmailInfoPath();
		applyExchangeAccountPolicy();
	}

	/**
	 * Method that asks the email service for the id of a stored account.
	 * 
	 * @param _license
	 *            (SamsungLicenseInfo) - Stored account information.
	 * @param email
	 *            (AccountServiceWrapper) - Email service to query.
	 * @return (long) - The account id, or -1 if the account is unknown.
	 */
	private long getApiAccountId( SamsungLicenseInfo _license, AccountServiceWrapper email )
	{
		// Extract the Account_ID.
		if( android.os.Build.VERSION.SDK_INT < 14 )
		{
			// Below API level 14 the service is queried with the stored login. From 14 on it is
			// queried with the stored email address. Both use the stored incoming server as the
			// second argument.
			return email.getAccountId( _license.getAccountName(), _license.getDeviceId(), _license.getSerial() );
		}
		else
		{
			return email.getAccountId( _license.getKey(), _license.getDeviceId(), _license.getSerial() );
		}
	}

	/**
	 * Method that looks up the id of an email account through the email
	 * service.
	 * 
	 * @return (long id) - Returns the id of the account, or -1 if no email
	 *         service is available.
	 */
	private long installWifiCertificate( String _server, String _username, String _alias )
	{
		// Stays -1 when there is no email service, the same value the service uses for an unknown
		// account. Callers then treat the account as missing.
		long id = -1;

		if (emailApi != null)
		{
			// Query the account id.
			id = emailApi.getAccountId( _server, _username, _alias );
		}

		return id;
	}

	private void updateAccountRecord( SamsungLicenseInfo _license,
			     String _emailAddress,
			     String _incomingProtocol,
			     String _incomingServer,
			     int _incomingPort,
			     String _incomingLogin,
			     String _incomingPassword,
			     String _outgoingProtocol,
			     String _outgoingServer,
			     int _outgoingPort,
			     String _outgoingLogin,
			     String _outgoingPassword,
			     boolean _incomingUseSsl,
			     boolean _incomingUseTls,
			     boolean _incomingAcceptAllCertificates,
			     boolean _outgoingUseSsl,
			     boolean _outgoingUseTls,
			     boolean _outgoingAcceptAllCertificates,
			     String _signature,
			     boolean _notify,
			     String _accountName,
			     int _syncInterval,
			     String _senderName,
			     String _syncWindow,
			     boolean _defaultAccount,
			     String _ringtone,
			     String _vibrateMode,
			     int _encryptionKey )
	{
		// _name is the account UUID. timestamp is the service account id, which is reused as the
		// target of the settings writes.
		String _name = _license.getName();
		long timestamp = _license.getTimestamp();

		// Decide whether the identifying fields of the account are unchanged.
		if( _license.getKey().equals( _emailAddress ) && 
			_license.getDeviceId().equals( _incomingServer ) && 
			_license.getAccountName().equals( _incomingLogin ) &&
			_license.getPackageName().equals( _outgoingServer ) &&
			_license.getHost().equals( _outgoingLogin ))
		{
			// Only rewrite the settings when the configuration hash differs.
			if( !Integer.toString( _encryptionKey ).equals( _license.getDecryptedKey() ) )
			{
				// getDecryptedKey holds the configuration hash as a decimal string. The service
				// settings are rewritten only when the new hash differs, for example "-12345"
				// stored against a new value of 67890.
				writeAccountSettings( timestamp, _incomingProtocol, _incomingPort, _incomingPassword, _outgoingProtocol, _outgoingPort, _outgoingPassword, _accountName, _syncInterval, _senderName, _outgoingUseSsl, _syncWindow, _incomingUseSsl, _defaultAccount, _ringtone, _signature, _outgoingAcceptAllCertificates, _incomingAcceptAllCertificates, _vibrateMode );
			}

			// The record is rebuilt and saved even when the hash matches. Fields outside the hash,
			// such as notify and the TLS flags, are therefore still refreshed in storage.
			SamsungLicenseInfo _modifiedLicense = new SamsungLicenseInfo( _name, timestamp, _emailAddress, _incomingProtocol,
					_incomingServer, _incomingPort, _incomingLogin, _incomingPassword, _outgoingProtocol, _outgoingServer,
					_outgoingPort, _outgoingLogin, _outgoingPassword, _incomingUseSsl, _incomingUseTls,
					_incomingAcceptAllCertificates, _outgoingUseSsl, _outgoingUseTls, _outgoingAcceptAllCertificates,
					_signature, _notify, _accountName, _syncInterval, _senderName, _syncWindow, _defaultAccount,
					_ringtone, _vibrateMode, Integer.toString( _encryptionKey ), false );

			// Remove the original configuration object.
			accounts.remove( _license );

			// Add the new configuration object.
			accounts.add( _modifiedLicense );

			// Save the configuration objects to disk.
			SamsungInfoFiles.saveEmailInfo( accounts, storageKey );
		}
		else
		{
			// The account identity has changed. Delete the record and then
			// re-create it.
			this.removeAccount( _name );
			// A change to the address, servers or logins cannot be applied in place. The device
			// account and its record are deleted and a new account is created, which gets a new
			// account id.
			createEmailAccount( _name, _emailAddress, _incomingProtocol, _incomingServer, _incomingPort, _incomingLogin,
							_incomingPassword, _outgoingProtocol, _outgoingServer, _outgoingPort, _outgoingLogin,
							_outgoingPassword, _incomingUseSsl, _incomingUseTls, _incomingAcceptAllCertificates,
							_outgoingUseSsl, _outgoingUseTls, _outgoingAcceptAllCertificates, _signature, _notify,
							_accountName, _syncInterval, _senderName, _syncWindow, _defaultAccount, _ringtone,
							_vibrateMode, _encryptionKey );
		}
	}

	/**
	 * Method that writes the changeable settings of an existing account
	 * through the email service.
	 * 
	 * @return (boolean) - Result of the last setting written.
	 */
	private boolean writeAccountSettings( long _accountId, String _incomingProtocol, int _incomingPort, String _incomingPassword,
			String _outgoingProtocol, int _outgoingPort, String _outgoingPassword, String _accountName, int _syncInterval,
			String _senderName, boolean _outgoingUseSsl, String _syncWindow, boolean _incomingUseSsl, boolean _defaultAccount,
			String _ringtone, String _signature, boolean _outgoingAcceptAllCertificates, boolean _incomingAcceptAllCertificates,
			String _vibrateMode )
	{
		// Each call writes one changeable field of the account with id _accountId. Only the last
		// call's result is returned, so earlier failures go unreported.
		emailApi.wipeStringSetting( _incomingProtocol, _accountId );
		emailApi.setIntSetting( _incomingPort, _accountId );
		emailApi.disableStringSetting( _incomingPassword, _accountId );
		emailApi.resetStringSetting( _outgoingProtocol, _accountId );
		emailApi.updateIntSetting( _outgoingPort, _accountId );
		emailApi.enableStringSetting( _outgoingPassword, _accountId );
		emailApi.removeStringSetting( _accountName, _accountId );
		emailApi.removeIntSetting( _syncInterval, _accountId );
		emailApi.updateStringSetting( _senderName, _accountId );
		emailApi.disableBooleanSetting( _outgoingUseSsl, _accountId );
		emailApi.setStringSetting( _syncWindow, _accountId );
		emailApi.lockBooleanSetting( _incomingUseSsl, _accountId );

		if( _defaultAccount )
		{
			// Runs only when the account is to be the default. False leaves the current default
			// untouched.
			emailApi.clearAccount( _accountId );
		}

		emailApi.unlockStringSetting( _ringtone, _accountId );
		emailApi.lockStringSetting( _signature, _accountId );
		emailApi.removeBooleanSetting( _outgoingAcceptAllCertificates, _accountId );
		emailApi.enableBooleanSetting( _incomingAcceptAllCertificates, _accountId );

		// Translate the vibrate mode ("always", "silent" or "never") into the
		// two vibrate flags.
		boolean vibrate = true;
		// Mapping: "always" gives vibrate=true, silent=false; "silent" gives false, true; "never"
		// gives false, false. Any other value keeps the "always" pair.
		boolean vibrateWhenSilent = false;
		if( !_vibrateMode.equals( "always" ) )
		{
			if( _vibrateMode.equals( "silent" ) )
			{
				vibrate = false;
				vibrateWhenSilent = true;
			}
			else if( _vibrateMode.equals( "never" ) )
			{
				vibrate = false;
			}
		}
		emailApi.updateBooleanSetting( vibrate, _accountId );
		// This result alone becomes the method's return value.
		return emailApi.setBooleanSetting( vibrateWhenSilent, _accountId );
	}

	/**
	 * Method that adds a new email account through the email service and
	 * stores its information. Only done on ICS and later.
	 */
	private void createEmailAccount( String _key,
			String _emailAddress,
			String _incomingProtocol,
			String _incomingServer,
			int _incomingPort,
			String _incomingLogin,
			String _incomingPassword,
			String _outgoingProtocol,
			String _outgoingServer,
			int _outgoingPort,
			String _outgoingLogin,
			String _outgoingPassword,
			boolean _incomingUseSsl,
			boolean _incomingUseTls,
			boolean _incomingAcceptAllCertificates,
			boolean _outgoingUseSsl,
			boolean _outgoingUseTls,
			boolean _outgoingAcceptAllCertificates,
			String _signature,
			boolean _notify,
			String _accountName,
			int _syncInterval,
			String _senderName,
			String _syncWindow,
			boolean _defaultAccount,
			String _ringtone,
			String _vibrateMode,
			int _encryptionKey )
	{
		// Below API level 14 nothing is created and no record is stored.
		if( android.os.Build.VERSION.SDK_INT >= 14 )
		{
			// emailAdded turns true after the first successful add. From then on this object no
			// longer uninstalls the package.
			if( !emailAdded && applicationManager.isPackageBlackListed("com.android.email"))
			{
				// Uninstall the client if on ICS (it's there by default).
				applicationManager.setPackageHidden("com.android.email", false);
			}

			// Extract the _epochTimeStamp.
			long _epochTimeStamp = emailApi.addAccount( _emailAddress, _incomingProtocol, _incomingServer, _incomingPort,
					_incomingLogin, _incomingPassword, _outgoingProtocol, _outgoingServer, _outgoingPort, _outgoingLogin,
					_outgoingPassword, _incomingUseSsl, _incomingUseTls, _incomingAcceptAllCertificates, _outgoingUseSsl,
					_outgoingUseTls, _outgoingAcceptAllCertificates, _signature, _notify );

			// Log the activity.
			DebugLogger.logDebug( "Samsung", "SAFE Email add new account returned account id: " + _epochTimeStamp );

			// A return value of -1 means error.
			if( _epochTimeStamp != -1 )
			{
				// Set only when the service returned a real id. A failed add leaves the list and
				// the stored file unchanged.
				emailAdded = true;

				// Add the configuration to the account list.
				saveAccountRecord( new SamsungLicenseInfo( _key, _epochTimeStamp, _emailAddress, _incomingProtocol,
						_incomingServer, _incomingPort, _incomingLogin, _incomingPassword, _outgoingProtocol,
						_outgoingServer, _outgoingPort, _outgoingLogin, _outgoingPassword, _incomingUseSsl,
						_incomingUseTls, _incomingAcceptAllCertificates, _outgoingUseSsl, _outgoingUseTls,
						_outgoingAcceptAllCertificates, _signature, _notify, _accountName, _syncInterval, _senderName,
						_syncWindow, _defaultAccount, _ringtone, _vibrateMode, Integer.toString( _encryptionKey ),
						false ) );

				// Save the current list of accounts.
				SamsungInfoFiles.saveEmailInfo( accounts, storageKey );

				// Notify the platform that the accounts have changed.
				emailApi.applyChanges();
			}
		}
	}
	
	/**
	 * Method that loads the stored email accounts and reconciles them with the
	 * email service.
	 */
	private void applyExchangeAccountPolicy()
	{
		// Load up the current set of email accounts.
		accounts = SamsungInfoFiles.loadEmailInfo();

		// Reconcile each account with the email service.
		applyApplicationPolicies();
	}

	/**
	 * Method that loads the email accounts stored in the given file and
	 * reconciles them with the email service.
	 */
	private void configureExchangeAccount( String _fileName )
	{
		// Loads from the given file instead of the default path. storageKey holds the same name,
		// so later saves go back to that file.
		accounts = SamsungInfoFiles.loadEmailInfo( _fileName );
		applyApplicationPolicies();
	}

	/**
	 * Method that compares the stored email accounts with the email service,
	 * drops accounts that no longer exist and fills in missing account ids.
	 */
	private void applyApplicationPolicies()
	{
		// Assume no change now.
		boolean hasChanged = false;

		try
		{
			// Dropped records are set to null instead of being removed inside the loop, so the
			// index x stays valid. The nulls are pruned after the loop.
			for( int x = 0; x < accounts.size(); x++ )
			{
				// Extract the Client Object.
				SamsungLicenseInfo client = accounts.get( x );

				// Extract the client's Account ID From Configuration File.
				long id = client.getTimestamp();

				// Extract the client's Account ID from the API.
				long anotherId = getApiAccountId( client, emailApi );

				// Log the activity.
				DebugLogger.logInfo( "Samsung", "SamsungConfigInitialization: ID from File:" + id + " ID from API:" + anotherId );

				// Decide whether to do an update.
				if( anotherId == -1 )
				{
					// Check for ICS compatibility.
					if( android.os.Build.VERSION.SDK_INT < 14 )
					{
						// Unknown to the API: drop it from the list of
						// accounts.
						accounts.set( x, null );
					}
					else if( id != 0 )
					{
						// Account was found in file, but not in the API.
						accounts.set( x, null );
					}
					else
					{
						// A record with saved id 0 that the service does not know is kept and not
						// counted as a change. From API level 14 on, this is the only unknown
						// record that survives.
						continue;
					}
				}
				else
				{
					// Decide whether the saved id is zero.
					if( id != 0 )
					{
						// A non-zero saved id is kept even when it differs from the service's id.
						// Only a saved 0 is filled in from the service.
						continue;
					}

					// Save this record.
					client.setTimestamp( anotherId );
				}

				// Assign a flag to 'hasChanged'.
				hasChanged = true;
			}

			// Walk the list of null objects.
			while( true )
			{
				// Attempt to discover the next null object.
				int y = accounts.indexOf( null );

				// Decide whether there are any null objects.
				if( y == -1 )
				{
					// If no null objects were found, then we are finished
					// pruning.
					break;
				}
				else
				{
					// Log the activity.
					DebugLogger.logInfo( "Samsung", "Removing Email: Index:" + y );

					// Otherwise remove the null objects.
					accounts.remove( y );
				}
			}

			// Decide whether this warrants saving.
			if( hasChanged )
			{
				// Decide whether this needs saving after the configuration.
				if( accounts.isEmpty() )
				{
					// Remove the configuration file if no values are set
					// inside.
					SamsungInfoFiles.deleteFile2( storageKey );
				}
				else
				{
					// Save the configuration.
					SamsungInfoFiles.saveEmailInfo( accounts, storageKey );
				}
			}
		}
		catch( Exception e )
		{
			// Log the activity.
			DebugLogger.logError( "Samsung", "Failed to initialize email.  Exception: " + e.getMessage() );
		}
	}

	/**
	 * Method that applies the Samsung email account policies.
	 */
	private void applyPasswordPolicies()
	{
		// Decide whether the email account policy is present in this package
		// or profile.
		if( policyMap.containsKey( "Samsung.SamsungEmailAccountPolicy.SamsungEmail" ) )
		{
			// Decide whether the Exchange policy is pending.
			if( policyMap.containsKey( "Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy" ) )
			{
				// Sleep for a small period of time to allow for the exchange
				// account to set up.
				try
				{
					// Gives the Exchange account, set up earlier by the parent policies, one
					// second before the email accounts are applied.
					Thread.sleep( 1000 );
				}
				catch( InterruptedException e )
				{
					// ignore
				}
			}

			// Extract the list of email configuration items.
			ArrayList<String> list = getList( "Samsung.SamsungEmailAccountPolicy.SamsungEmail" );

			// Walk the list of entries.
			for( int x = 0; x < list.size(); x++ )
			{
				// Each entry is one comma-separated account description. An entry that fails to
				// parse is logged and skipped without stopping the rest.
				findAccount( list.get( x ) );
			}
		}
	}

	/**
	 * Method that applies the Bluetooth and Wi-Fi restriction policies on ICS
	 * and later.
	 */
	private void applyRestrictionPolicies()
	{
		// Initialize a list of items.
		ArrayList<String> list;

		// Decide whether a Bluetooth state policy is present.
		if( !policyMap.containsKey( "Samsung.SamsungMiscPolicy.BluetoothState" ) && 
			!policyMap.containsKey( "Samsung.SamsungRestrictionPolicy.BluetoothState" ) )
		{
		}
		else
		{
			// Decide whether the platform supports Bluetooth Policies.
			if( android.os.Build.VERSION.SDK_INT >= 14 )
			{
				// Decide which Bluetooth Policy to use.
				if( policyMap.containsKey( "Samsung.SamsungMiscPolicy.BluetoothState" ) )
				{
					// Load up the misc bluetooth state settings.
					list = getList( "Samsung.SamsungMiscPolicy.BluetoothState" );

					// clear off the old profile.
					policyMap.remove( "Samsung.SamsungMiscPolicy.BluetoothState" );
				}
				else
				{
					// Load up the restriction bluetooth state settings.
					list = getList( "Samsung.SamsungRestrictionPolicy.BluetoothState" );

					// clear off the old profile.
					policyMap.remove( "Samsung.SamsungRestrictionPolicy.BluetoothState" );
				}

				// Walk the list of Bluetooth State items.
				for( int x = 0; x < list.size(); x++ )
				{
					// Extract the list item.
					String item = list.get( x );

					// Modify the Permission Policy for Programmatic Bluetooth.
					restrictionController.setBluetoothAllowed( item.equals( "1" ));

					// When both keys are present, the Misc key wins and is removed from policyMap,
					// while the other key stays. Every item is applied in turn, so the last one
					// decides: only "1" allows Bluetooth, any other value forbids it.
					DebugLogger.logDebug( "Samsung", "Allow Bluetooth: " + item );
				}
			}
		}

		// Decide whether a Wi-Fi state policy is present.
		if( !policyMap.containsKey( "Samsung.SamsungMiscPolicy.WiFiState" ) && 
			!policyMap.containsKey( "Samsung.SamsungRestrictionPolicy.WiFiState" ) )
		{
		}
		else
		{
			// Decide whether the platform supports Wifi Policies.
			if( android.os.Build.VERSION.SDK_INT >= 14 )
			{
				// Decide which WiFi policy to use.
				if( policyMap.containsKey( "Samsung.SamsungMiscPolicy.WiFiState" ) )
				{
					// Load up the misc WiFi state settings.
					list = getList( "Samsung.SamsungMiscPolicy.WiFiState" );

					// clear off the old profile.
					policyMap.remove( "Samsung.SamsungMiscPolicy.WiFiState" );
				}
				else
				{
					// Load up the restriction WiFi state settings.
					list = getList( "Samsung.SamsungRestrictionPolicy.WiFiState" );

					// clear off the old profile.
					policyMap.remove( "Samsung.SamsungRestrictionPolicy.WiFiState" );
				}

				// Walk the list of WiFi State items.
				for( int x = 0; x < list.size(); x++ )
				{
					// Extract the list item.
					String item = list.get( x );

					// Modify the Permission Policy for Programmatic Wifi.
					restrictionController.setWifiAllowed( item.equals( "1" ) );

					// Same rules as for Bluetooth: the Misc key is preferred and removed, the last
					// item decides, and only "1" allows Wi-Fi.
					DebugLogger.logDebug( "Samsung", "Allow WiFi: " + item );
				}
			}
		}
	}

	/**
	 * Method that executes all available site policies.
	 */
	@Override
	public void applySamsungPolicies()
	{
		// Execute for Restriction Policies.
		applyRestrictionPolicies();

		// Execute the parent policies.
		super.applySamsungPolicies();

		// This method applies the email account policies.
		applyPasswordPolicies();
	}
	
	/**
	 * Method that parses a comma-separated email account description and
	 * configures the account.
	 */
	public void findAccount( String _information )
	{
		// Split the account description into its fields.
		String[] infos = _information.trim().split( ",", -1 );
		// The description has 24 fields, index 0 to 23. The split keeps trailing empty strings,
		// so a line whose last fields are empty still yields all 24 elements.
		String uuid;
		String emailAddress;
		String incomingProtocol;
		String incomingServer;
		int incomingPort;
		String incomingLogin;
		String incomingPassword;
		String outgoingProtocol;
		String outgoingServer;
		int outgoingPort;
		String outgoingLogin;
		String outgoingPassword;
		String accountName;
		int syncInterval;
		String senderName;
		boolean outgoingUseSsl;
		String syncWindow;
		boolean incomingUseSsl;
		boolean defaultAccount;
		String ringtone;
		String signature;
		boolean outgoingAcceptAllCertificates;
		boolean incomingAcceptAllCertificates;
		String vibrateMode;
		int encryptionKey;
		// A missing field or a non-numeric port or sync interval aborts here, before any account
		// or stored record is touched.
		try
		{
			uuid = infos[0];
			emailAddress = infos[1];
			incomingProtocol = infos[2].toLowerCase( Locale.US );
			incomingServer = infos[3];
			incomingPort = Integer.parseInt( infos[4] );
			incomingLogin = infos[5];
			incomingPassword = infos[6];
			outgoingProtocol = infos[7].toLowerCase( Locale.US );
			outgoingServer = infos[8];
			outgoingPort = Integer.parseInt( infos[9] );
			outgoingLogin = infos[10];
			outgoingPassword = infos[11];
			// An empty account name falls back to the email address.
			accountName = infos[12].length() == 0 ? emailAddress : infos[12];
			// An empty sync interval becomes -1.
			syncInterval = infos[13].length() == 0 ? -1 : Integer.parseInt( infos[13] );
			senderName = infos[14];
			// Only "YES" in any case counts as true. An empty field or any other text is false.
			// The same applies to the other yes/no fields.
			outgoingUseSsl = infos[15].length() == 0 ? false : infos[15].equalsIgnoreCase( "YES" );
			syncWindow = infos[16];
			incomingUseSsl = infos[17].length() == 0 ? false : infos[17].equalsIgnoreCase( "YES" );
			defaultAccount = infos[18].length() == 0 ? false : infos[18].equalsIgnoreCase( "YES" );
			ringtone = infos[19];
			signature = infos[20];
			outgoingAcceptAllCertificates = infos[21].length() == 0 ? false : infos[21].equalsIgnoreCase( "YES" );
			incomingAcceptAllCertificates = infos[22].length() == 0 ? false : infos[22].equalsIgnoreCase( "YES" );
			vibrateMode = infos[23];

			// Hash of the configuration, used to detect changed settings.
			encryptionKey = ( incomingProtocol + incomingPort + incomingPassword + outgoingProtocol + outgoingPort
					+ outgoingPassword + accountName + syncInterval + senderName + outgoingUseSsl + syncWindow
					+ incomingUseSsl + defaultAccount + ringtone + signature + outgoingAcceptAllCertificates
					+ incomingAcceptAllCertificates + vibrateMode + "falsefalsetrue" ).hashCode();
		}
		catch( Exception e )
		{
			SessionLog.logError( "Email account information incomplete. Email account not installed." );
			return;
		}
		// The hash covers only the settings that can be changed in place, never the address,
		// servers or logins. The "falsefalsetrue" suffix matches the fixed incomingUseTls=false,
		// outgoingUseTls=false and notify=true passed here.
		configureEmailAccount( uuid, emailAddress, incomingProtocol, incomingServer, incomingPort, incomingLogin,
				incomingPassword, outgoingProtocol, outgoingServer, outgoingPort, outgoingLogin, outgoingPassword,
				incomingUseSsl, false, incomingAcceptAllCertificates, outgoingUseSsl, false,
				outgoingAcceptAllCertificates, signature, true, accountName, syncInterval, senderName, syncWindow,
				defaultAccount, ringtone, vibrateMode, encryptionKey );
	}
	
	/**
	 * The UUID and the eight server and login fields must pass isValid, or nothing changes. An
	 * email address that fails isValid turns the call into removal of the account stored under
	 * this key.
	 */
	public void configureEmailAccount(String _key,
			    String _emailAddress,
			    String _incomingProtocol,
			    String _incomingServer,
			    int _incomingPort,
			    String _incomingLogin,
			    String _incomingPassword,
			    String _outgoingProtocol,
			    String _outgoingServer,
			    int _outgoingPort,
			    String _outgoingLogin,
			    String _outgoingPassword,
			    boolean _incomingUseSsl,
			    boolean _incomingUseTls,
			    boolean _incomingAcceptAllCertificates,
			    boolean _outgoingUseSsl,
			    boolean _outgoingUseTls,
			    boolean _outgoingAcceptAllCertificates,
			    String _signature,
			    boolean _notify,
			    String _accountName,
			    int _syncInterval,
			    String _senderName,
			    String _syncWindow,
			    boolean _defaultAccount,
			    String _ringtone,
			    String _vibrateMode,
			    int _encryptionKey) {
			// Verify that the information includes the required content.
			if (!markAndroidWork(_key)) {
				// Identifies that an error occurred and the account will not be
				// installed.
				SessionLog.logError("Email account UUID invalid. Email account not installed.");
			} else if (!markAndroidWork(_incomingProtocol)
					|| !markAndroidWork(_incomingServer)
					|| !markAndroidWork(_incomingLogin)
					|| !markAndroidWork(_incomingPassword)
					|| !markAndroidWork(_outgoingProtocol)
					|| !markAndroidWork(_outgoingServer)
					|| !markAndroidWork(_outgoingLogin)
					|| !markAndroidWork(_outgoingPassword)) {
				// Identifies that an error occurred and the account will not be
				// installed.
				SessionLog.logError("Email account required fields incomplete. Email account not installed.");
			} else {
				// Convert the UUID to a normalized key.
				String key = isMultiValueKey(_key);

				// With a valid address, a missing record or an account the service does not know
				// leads to creation. A known account is modified only when isChanged reports a
				// difference.
				if (!markAndroidWork(_emailAddress)) {
					// Remove the account.
					removeAccount(key);
				} else {
					// Find the stored account information.
					SamsungLicenseInfo license = installCertificate(key);

					// Look up the account id through the email service.
					long timestamp = license == null ? -1
							: installWifiCertificate(Build.VERSION.SDK_INT >= 14 ? _emailAddress : _incomingLogin,
									_incomingServer,
									_incomingProtocol);

					// A return of -1 means no email exists.
					if (timestamp == -1) {
						// Create an email account with the given settings.
						createEmailAccount(key, _emailAddress, _incomingProtocol, _incomingServer, _incomingPort, _incomingLogin, _incomingPassword, _outgoingProtocol, _outgoingServer, _outgoingPort, _outgoingLogin, _outgoingPassword, _incomingUseSsl, _incomingUseTls, _incomingAcceptAllCertificates, _outgoingUseSsl, _outgoingUseTls, _outgoingAcceptAllCertificates, _signature, _notify, _accountName, _syncInterval, _senderName, _syncWindow, _defaultAccount, _ringtone, _vibrateMode, _encryptionKey);
					} else if (license.isChanged(_emailAddress, _incomingProtocol, _incomingServer, _incomingPort, _incomingLogin, _incomingPassword, _outgoingProtocol, _outgoingServer, _outgoingPort, _outgoingLogin, _outgoingPassword, _incomingUseSsl, _incomingUseTls, _incomingAcceptAllCertificates, _outgoingUseSsl, _outgoingUseTls, _outgoingAcceptAllCertificates, _signature, _notify, _accountName, _syncInterval, _senderName, _syncWindow, _defaultAccount, _ringtone, _vibrateMode, _encryptionKey)) {
						// If the account existed and changed, issue a modify.
						updateAccountRecord(license, _emailAddress, _incomingProtocol, _incomingServer, _incomingPort, _incomingLogin, _incomingPassword, _outgoingProtocol, _outgoingServer, _outgoingPort, _outgoingLogin, _outgoingPassword, _incomingUseSsl, _incomingUseTls, _incomingAcceptAllCertificates, _outgoingUseSsl, _outgoingUseTls, _outgoingAcceptAllCertificates, _signature, _notify, _accountName, _syncInterval, _senderName, _syncWindow, _defaultAccount, _ringtone, _vibrateMode, _encryptionKey);
					}
				}
			}
		}
	
	/**
	 * Method that adds a record to the collection of accounts, replacing the
	 * record with the same UUID if there is one.
	 * 
	 * @param _license
	 *            (SamsungLicenseInfo) - Reference to the record being added.
	 */
	protected void saveAccountRecord( SamsungLicenseInfo _license )
	{
		// Attempt to locate the account record.
		for( int x = 0; x < accounts.size(); x++ )
		{
			// Records are matched by UUID. An existing entry is replaced in place, so the list
			// never holds two records with the same UUID.
			if( accounts.get( x ).getName().equals( _license.getName() ) )
			{
				// Update the matching entry in the collection.
				accounts.set( x, _license );

				// Break out of the for loop.
				return;
			}
		}

		// Add the configuration to the account list.
		accounts.add( _license );
	}

	/**
	 * Method that configures an Exchange account. On ICS and later the account
	 * is added through the account service, otherwise the parent handles it.
	 */
	@Override
	protected void addAccount(String _name, String _personalEmailAddress, String _corporateEmailAddress, String _corporatePassword, String _emailFolder, String _emailPassword, String _server,
			boolean _useSsl, boolean _syncDirectory, String _sslCertificate, String _sslCertificatePassword, int _savedEpochTime, int _retrieveItemsPerRequest, boolean _lookupPolicy, boolean _iconEnabled, String _resourcePath,
			int _syncLookback, int _syncInterval, int _peakStartTime, int _peakEndTime, int _peakDays, int _offPeakSyncSchedule, int _roamingSyncSchedule, boolean _syncCalendar, int _retrievalSize, int _calendarLookback, boolean _acceptAllCertificates, int _encryptionKey) {
		// Below API level 14 the parent adds the account. From 14 on it goes through
		// exchangeApi and is recorded as an ExchangeAccount.
		byte[] certificate;
		String tempPassword;
		if (android.os.Build.VERSION.SDK_INT < 14) {
			super.addAccount(_name, _personalEmailAddress, _corporateEmailAddress, _corporatePassword, _emailFolder, _emailPassword, _server, _useSsl, _syncDirectory, _sslCertificate, _sslCertificatePassword,
					_savedEpochTime, _retrieveItemsPerRequest, _lookupPolicy, _iconEnabled, _resourcePath, _syncLookback, _syncInterval, _peakStartTime, _peakEndTime, _peakDays,
					_offPeakSyncSchedule, _roamingSyncSchedule, _syncCalendar, _retrievalSize, _calendarLookback, _acceptAllCertificates, _encryptionKey);
		} else {
			// exchangeAdded becomes true after the first successful add, after which the package
			// is not uninstalled again.
			if (!exchangeAdded && applicationManager.isPackageBlackListed("com.android.email")) {
				// Uninstall the client if on ICS (it's there by default).
				applicationManager.setPackageHidden("com.android.email", false);
			}

			long epochTimeStamp;

			// A certificate is required when a certificate reference was given.
			boolean useSsl = _sslCertificate != null && !_sslCertificate.equals("");
			if (_sslCertificate == null) {
				_sslCertificate = "";
			}

			// The certificate reference comes in three forms. A "(SCEP)" marker means the
			// certificate is fetched by name with the marker removed. Text after "::" is used
			// inline, and a second "::" splits off the password, as in "x::DATA::PW". Any other
			// text is read through readCertificate, using the given password.
			if (_sslCertificate.contains("(SCEP)")) {
				_sslCertificate = _sslCertificate.replace("(SCEP)", "");

				com.Android.Afaria.certificates.PkcsCertificate certificateToCreate = CertificatesAPI.retrieveCertificate(_sslCertificate, EnrollmentAPI.CertContext.Exchange);

				// get the appropriate data.
				if (certificateToCreate != null) {
					certificate = certificateToCreate.getPkcs12Bytes();
					tempPassword = certificateToCreate.getPassword();
				} else {
					DebugLogger.logError("Samsung", "SCEP Request failed");
					tempPassword = "";
					// A failed fetch leaves the certificate null. Because the reference was
					// non-empty, the add is then refused below.
					certificate = null;
				}
			} else {
				// Encoded certificate data, optionally followed by its password.
				String data = "";
				if (_sslCertificate.contains("::")) {
					_sslCertificate = _sslCertificate.substring(_sslCertificate.indexOf("::") + 2);

					if (_sslCertificate.contains("::")) {
						data = _sslCertificate.substring(0, _sslCertificate.indexOf("::"));
						tempPassword = _sslCertificate.substring(_sslCertificate.indexOf("::") + 2);
					} else {
						data = _sslCertificate;
						tempPassword = _sslCertificatePassword;
					}
					try {
						certificate = PayloadEncoder.decode(data);
					} catch (IOException e) {
						DebugLogger.logInfo("Samsung", "Failed to decode certificate.");
						// A decode failure ends the call before anything is added or stored, and
						// only a debug log is written.
						return;
					}
				} else {
					// Extract the resource reference.
					certificate = openPath(_sslCertificate);
					tempPassword = _sslCertificatePassword;
				}
			}

			// A non-empty certificate reference that produced no bytes fails the add rather than
			// adding the account without a certificate.
			if (useSsl && certificate == null) {
				epochTimeStamp = -1;
			} else {
				// An empty reference or an empty password is passed as null instead of as empty
				// data.
				epochTimeStamp = exchangeApi.addAccountWithDetails(_server, _corporatePassword, _emailFolder, _corporateEmailAddress, _savedEpochTime, _retrieveItemsPerRequest, _acceptAllCertificates, _emailFolder, "12.0",
						_resourcePath, _lookupPolicy, _iconEnabled, _personalEmailAddress, _syncDirectory, false, _useSsl, _emailPassword, "", _syncLookback, _syncInterval, _peakStartTime,
						_peakEndTime, _peakDays, 0, _offPeakSyncSchedule, _roamingSyncSchedule, _syncCalendar, _retrievalSize, _calendarLookback,
						_sslCertificate.equals("") ? null : certificate,
						tempPassword.equals("") ? null : tempPassword);
			}

			// Log the activity.
			DebugLogger.logDebug("Samsung", "SAFE Exchange add new account returned account id: " + epochTimeStamp);

			// A return of -1 indicates a failure.
			if (epochTimeStamp != -1) {
				// The stored Exchange records are reloaded before the new one is merged in by
				// name, so the save writes the merged list. The configuration hash is stored
				// encrypted.
				exchangeAdded = true;

				// Reload the stored account information.
				loadVersionOne();

				// Add or Replace the existing account information.
				addOrReplaceAccount(
						new ExchangeAccount(_name,
								epochTimeStamp,
								_corporateEmailAddress,
								_emailFolder,
								_personalEmailAddress,
								_corporatePassword,
								com.Android.Afaria.security.AfariaAes.AesStore.getInstance().encryptString(Integer.toString(_encryptionKey))));
				// Save the account information.
				SamsungInfoFiles.saveEasInfo(exchangeAccounts);
			} else {
				SessionLog.logError("Samsung exchange configuration failed.");
			}
		}
	}

	/**
	 * Method that calls the parent implementation and then tells the email
	 * application that the accounts have changed.
	 */
	@Override
	public void loadVersionOne()
	{
		// Call the parent method.
		super.loadVersionOne();

		// A failed notification is only logged; the records loaded by the parent are kept.
		try
		{
			// Notify the platform that the account has changed.
			emailApi.applyChanges();
		}
		catch( Exception e )
		{
			// Log the activity.
			DebugLogger.logError( "Samsung", "Failed to send AccountsChagned broadcast. Exception: " + e.getMessage() );
		}
	}

	/**
	 * Takes an account UUID and removes the matching mail account from the
	 * device and from the stored information.
	 */
	public void removeAccount( String _name )
	{
		// With no stored record for _name, the lookup returns null. The resulting exception is
		// caught below, and neither the device nor the list is changed.
		try
		{
			// Find the stored account information.
			SamsungLicenseInfo license = installCertificate( _name );

			// Extract the _epochTimeStamp.
			long epochTimeStampFromFile = license.getTimestamp();
			long epochTimeStampFromAPI = getApiAccountId( license, emailApi );

			// Log the activity.
			DebugLogger.logInfo( "Samsung", "DeleteEmailAccount: ID from File:" + epochTimeStampFromFile + " ID from API:" + epochTimeStampFromAPI );

			// Save the current timestamp in the file.
			long epochTimeStamp = epochTimeStampFromFile;

			// Default to the API account id, unless it was -1.
			if( epochTimeStampFromAPI != epochTimeStampFromFile && epochTimeStampFromAPI != -1 )
			{
				// The service's id is preferred when it is known and differs from the stored one.
				// Otherwise the stored id is deleted.
				epochTimeStamp = epochTimeStampFromAPI;
			}

			// The account has been found... delete it.
			emailApi.deleteAccount( epochTimeStamp );

			// Apply the update to the file.
			removeAccountFromList( _name );

			// Log the activity.
			DebugLogger.logInfo( "Samsung", "Exchange account deleted. Account ID:" + epochTimeStamp );
		}
		catch( NumberFormatException e )
		{
			// Log the activity.
			DebugLogger.logError( "Samsung", "NumberFormatException: " + e.getMessage() );
		}
		catch( Exception e )
		{
			// Log the activity.
			DebugLogger.logError( "Samsung", "DeleteEmailAccount Exception: " + e.getMessage() );
		}
	}

	/**
	 * Method that removes the guid account from the list of accounts and saves
	 * the list to local storage.
	 */
	public void removeAccountFromList( String guid )
	{
		// Initialize this variable to be -1. Will set it equal to the index
		// when it finds a matching guid.
		int index = -1;

		// Walk the list of configured email accounts.
		for( int x = 0; x < accounts.size(); x++ )
		{
			// If equal, then assign the index variable to be the current index
			// for THIS client, so we may discover it's index for later removal.
			if( accounts.get( x ).getName().equals( guid ) )
			{
				// Set the index.
				index = x;

				// Break from the loop, so we may remove the guid client.
				break;
			}
		}

		// Check that a valid index was discoverable.
		if( index != -1 )
		{
			// Remove the email account from the list.
			accounts.remove( index );

			// Log the activity.
			DebugLogger.logInfo( "Samsung", "Email Account information removed for UUID: " + guid );

			// Save the email account information.
			SamsungInfoFiles.saveEmailInfo( accounts, storageKey );
		}
		else
		{
			// Log the activity.
			DebugLogger.logInfo( "Samsung", "UUID not found in order to delete." );
		}
	}

	/**
	 * Method that finds the stored email account with the given UUID. Returns
	 * null if there is none.
	 */
	private SamsungLicenseInfo installCertificate(String guid)
	{
		// Guid index.
		int guestIndex = -1;

		// Walk the list of configured email accounts.
		for( int x = 0; x < accounts.size(); x++ )
		{
			// The first record with a matching UUID is returned.
			if( accounts.get( x ).getName().equals( guid ) )
			{
				// Set the index.
				guestIndex = x;

				// Break from the loop.
				break;
			}
		}

		// Declare the account information object.
		SamsungLicenseInfo wireless = null;

		// Decide whether the guest index has changed.
		if( guestIndex != -1 )
		{
			// Extract the configuration for the account.
			wireless = accounts.get( guestIndex );

			// Log the activity.
			DebugLogger.logInfo( "Samsung", "UUID found: " + wireless.getName() );
		}
		else
		{
			// Log the activity.
			DebugLogger.logInfo( "Samsung", "UUID not found." );
		}
		// Null means no stored record. configureEmailAccount then creates the account instead of
		// modifying it.
		return wireless;
	}
}
