package com.Android.Afaria.samsung;

import android.content.Context;
import android.os.Build;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.ALog;

import java.util.ArrayList;

public class SamsungConfigRevision2_1 extends SamsungConfigRevision2 {

	private SamsungEmailAccountPolicy mEmailAP;
	private ArrayList<SamsungEmail> mEmailData = null;
	
	public SamsungConfigRevision2_1(String file, Context context, SamsungDevicePolicyManager sDPM) {
		super(file, context, sDPM);
	
		mEmailAP = mDPM.getEmailAccountPolicy();
	
		try {
			
			//Read the Email configuration information saved by the Agent
			mEmailData = SamsungAccountTools.readEmailInfo();
				
			boolean dataChanged = false;
			SamsungEmail sEmail = null;
			long oldID;
			long currentID;
				
			//Sync the saved account IDs with the ones reported by the API
			for(int i = 0; i < mEmailData.size(); i++) {
				
				sEmail = mEmailData.get(i);
				oldID = sEmail.getAccountID();
				currentID = _getAccountId(sEmail, mEmailAP);
					
				ALog.i("Samsung", "SamsungConfigInitialization: ID from File:" + oldID + " ID from API:" + currentID);
					
				//Account doesn't exist anymore
				if(currentID == -1)
				{
					// Below API 14, an account the API cannot find is always dropped. From API 14
					// on, an entry whose saved ID is still 0 is kept even when the lookup returns
					// -1.
					if(android.os.Build.VERSION.SDK_INT < 14)
					{
						//Drop the saved account on older versions
						mEmailData.set(i, null);
						dataChanged = true;
					}
					else
					{
						//The account doesn't exist but a valid ID is saved, so drop the saved account
						if(oldID != 0)
						{
							mEmailData.set(i, null);
							dataChanged = true;
						}
					}
				}
				else
				{
					//An oldID of 0 means the ID was not saved yet. Need to save the current ID
					if(oldID == 0)
					{
						sEmail.setAccountID(currentID);
						dataChanged = true;
					}
				}
			}
				
			int index;
				
			//Remove all deleted Email accounts from the data elements
			while((index = mEmailData.indexOf(null)) != -1)
			{
				ALog.i("Samsung", "Removing Email: " + "Index:" + index);
				mEmailData.remove(index);
			}
				
			//Save data to file if the ID was updated or deleted
			if(dataChanged)
			{
				// When the last entry has been dropped, the file is deleted instead of being
				// written out empty.
				if(mEmailData.isEmpty())
					SamsungAccountTools.deleteEmailInfoFile();
				else
					SamsungAccountTools.writeEmailInfoFile(mEmailData);
			}
			
		} catch (Exception ex) {
			// Any failure while syncing is only logged, so construction still completes.
			ALog.e("Samsung", "Exception: " + ex.getMessage());
		}
	}
	
	@Override
	public void setConfiguration() {
		// The base configuration is applied first. Each value under this key describes one email
		// account and is handled on its own.
		super.setConfiguration();
		if(hashCombo.containsKey("Samsung.SamsungEmailAccountPolicy.SamsungEmail")) {
			ArrayList<String> valList = pullFromCombo("Samsung.SamsungEmailAccountPolicy.SamsungEmail");
			for ( int j = 0; j< valList.size(); j++ )	{
				String value = valList.get(j);
				parseEmailAccount(value);
			}
		}
	}
	
	private void parseEmailAccount(String strEmail) {

		// Email information sent down is in the following order
		// <UUID>_Email Address_Incoming Protocol_Incoming Server
		// Address_Incoming Server Port_Incoming Server
		// Login_Incoming Server Password_Outgoing Protocol_Outgoing Server
		// Address_Outgoing Server Port_Outgoing Server Login_Outgoing Server
		// Password_Account Name_Sync Interval_Incoming Path
		// Prefix_Incoming SSL Enabled_Outgoing Path Prefix_Outgoing SSL
		// Enabled_Set As Default Account_Sender Name_Signature_Incoming Server
		// Accept All Certificates_Outgoing Server Accept All
		// Certificates_Vibrate_
		//
		// NOTE: replace "_" with ","

		String strTempUUID;
		String strEmailAddress;
		String strInComingProtocol;
		String strInComingServerAddress;
		String stInComingServerPort;
		int inComingServerPort = 0;
		String strInComingServerLogin;
		String strInComingServerPassword;
		String strOutGoingProtocol;
		String strOutGoingServerAddress;
		String strOutGoingServerPort;
		int outGoingServerPort = 0;
		String strOutGoingServerLogin;
		String strOutGoingServerPassword;
		String strAccountName;
		String strSyncInterval;
		int intSyncInterval = -1;
		String strIncomingPathPrefix;
		String strIncomingSSLEnabled;
		boolean bIncomingSSLEnabled = false;
		String strOutgoingPathPrefix;
		String strOutgoingSSLEnabled;
		boolean bOutgoingSSLEnabled = false;
		String strSetAsDefaultAccount;
		boolean bSetAsDefaultAccount = false;
		String strSenderName;
		String strSignature;
		String strIncomingServerAcceptAll;
		boolean bIncomingServerAcceptAll = false;
		String strOutgoingServerAcceptAll;
		boolean bOutgoingServerAcceptAll = false;
		String strVibrate;
		boolean isNotify = true;
		boolean outGoingServerUseTLS = false;
		boolean inComingServerUseTLS = false;
		int hashcode = -1;

		// Fields are split on commas, so a comma inside any value shifts every later field.
		// Trailing empty fields are kept, so a record whose last fields are empty still has all
		// of its entries.
		String strTemp = strEmail.trim();

		String[] aInfo = strTemp.split(",", -1);

		try {
			// Positions 6 and 11 are the incoming and outgoing passwords in the field order above,
			// so they are masked before the raw fields are logged.
			ALog.i("Samsung", "Email Data: " + maskEmailPasswords(aInfo));

			strTempUUID = aInfo[0];
			strEmailAddress = aInfo[1];
			// Both protocols are lowercased, so the hash and the change checks do not depend on
			// case.
			strInComingProtocol = aInfo[2].toLowerCase();
			strInComingServerAddress = aInfo[3];
			stInComingServerPort = aInfo[4];
			inComingServerPort = Integer.parseInt(stInComingServerPort);
			strInComingServerLogin = aInfo[5];
			strInComingServerPassword = aInfo[6];
			strOutGoingProtocol = aInfo[7].toLowerCase();
			strOutGoingServerAddress = aInfo[8];
			strOutGoingServerPort = aInfo[9];
			outGoingServerPort = Integer.parseInt(strOutGoingServerPort);
			strOutGoingServerLogin = aInfo[10];
			strOutGoingServerPassword = aInfo[11];
			// An empty account name falls back to the email address.
			if(aInfo[12].length()==0)
				strAccountName = strEmailAddress;
			else
				strAccountName = aInfo[12];
			strSyncInterval = aInfo[13];
			
			// An empty sync interval keeps -1. Any other text must parse as an integer, otherwise
			// the whole account is rejected.
			if(strSyncInterval.length() != 0)
				intSyncInterval = Integer.parseInt(strSyncInterval);
			
			strIncomingPathPrefix = aInfo[14];
			strIncomingSSLEnabled = aInfo[15];
			// Only "YES", in any case, gives true. Empty or any other text gives false, and the
			// same rule applies to the flags below.
			if(strIncomingSSLEnabled.length() != 0)
				bIncomingSSLEnabled = strIncomingSSLEnabled.equalsIgnoreCase("YES");
			strOutgoingPathPrefix = aInfo[16];
			strOutgoingSSLEnabled = aInfo[17];
			if(strOutgoingSSLEnabled.length() != 0)
				bOutgoingSSLEnabled = strOutgoingSSLEnabled.equalsIgnoreCase("YES");
			strSetAsDefaultAccount = aInfo[18];
			if(strSetAsDefaultAccount.length() != 0)
				bSetAsDefaultAccount = strSetAsDefaultAccount
						.equalsIgnoreCase("YES");
			strSenderName = aInfo[19];
			strSignature = aInfo[20];

			strIncomingServerAcceptAll = aInfo[21];
			if(strIncomingServerAcceptAll.length() != 0)
				bIncomingServerAcceptAll = strIncomingServerAcceptAll.equalsIgnoreCase("YES");
			
			strOutgoingServerAcceptAll = aInfo[22];
			if(strOutgoingServerAcceptAll.length() != 0)
				bOutgoingServerAcceptAll = strOutgoingServerAcceptAll.equalsIgnoreCase("YES");
				
			strVibrate = aInfo[23];

			// This hash covers only the non-base settings. The email address, server addresses and
			// logins are left out because UpdateEmailAccount compares them directly to decide
			// between an in-place update and re-creating the account. The TLS flags and isNotify
			// are fixed values here, yet they still feed the hash.
			String strConfData = strInComingProtocol + Integer
					.toString(inComingServerPort)
					+ strInComingServerPassword + strOutGoingProtocol
					+ Integer.toString(outGoingServerPort)
					+ strOutGoingServerPassword + strAccountName + Integer
					.toString(intSyncInterval) + strIncomingPathPrefix
					+ Boolean.toString(bIncomingSSLEnabled)
					+ strOutgoingPathPrefix + Boolean.toString(bOutgoingSSLEnabled)
					+ Boolean.toString(bSetAsDefaultAccount) + strSenderName
					+ strSignature
					+ Boolean.toString(bIncomingServerAcceptAll)
					+ Boolean.toString(bOutgoingServerAcceptAll)
					+ strVibrate
					+ Boolean.toString(outGoingServerUseTLS)
					+ Boolean.toString(inComingServerUseTLS)
					+ Boolean.toString(isNotify);

			// String.hashCode is defined by the Java language, so the same text always gives the
			// same value. That lets a hash saved in the info file be compared with one computed in
			// a later run.
			hashcode = strConfData.hashCode();

		} catch (Exception e) {
			// This catches any failure above, such as a missing field, an index past the end, or a
			// port or sync interval that is not a number. Nothing is added, updated or deleted in
			// that case.
			DeviceAdminController.Controller
					.broadcastStatusMessage(
							mContext,
							"Email account information incomplete. Email account not installed.",
							3, 0);
			return;
		}

		if (!validateStr(strTempUUID)) {
			DeviceAdminController.Controller.broadcastStatusMessage(mContext,
					"Email account UUID invalid. Email account not installed.",
					3, 0);
			return;
		}

		if (!(validateStr(strInComingProtocol)
				&& validateStr(strInComingServerAddress)
				&& validateStr(strInComingServerLogin)
				&& validateStr(strInComingServerPassword)
				&& validateStr(strOutGoingProtocol)
				&& validateStr(strOutGoingServerAddress)
				&& validateStr(strOutGoingServerLogin) && validateStr(strOutGoingServerPassword))) {
			DeviceAdminController
					.Controller
					.broadcastStatusMessage(
							mContext,
							"Email account required fields incomplete. Email account not installed.",
							3, 0);
			return;
		}

		final String strUUID = parseUUID(strTempUUID);
		SamsungEmail emailData = null;
		
		//An invalid email address means the account has to be deleted
		if(!validateStr(strEmailAddress)) {
			deleteEmailAccount(strUUID);
		}
		else
		{
			emailData = findEmailbyUUID(strUUID);
			
			//Add a new Email account
			if (emailData == null) {
				AddEmailAccount(strUUID, strEmailAddress, strInComingProtocol,
						strInComingServerAddress, inComingServerPort,
						strInComingServerLogin, strInComingServerPassword,
						strOutGoingProtocol, strOutGoingServerAddress,
						outGoingServerPort, strOutGoingServerLogin,
						strOutGoingServerPassword, bOutgoingSSLEnabled,
						outGoingServerUseTLS, bOutgoingServerAcceptAll,
						bIncomingSSLEnabled, inComingServerUseTLS,
						bIncomingServerAcceptAll, strSignature,
						isNotify, strAccountName, intSyncInterval,
						strIncomingPathPrefix, strOutgoingPathPrefix,
						bSetAsDefaultAccount, strSenderName,
						strVibrate, hashcode);
				return;
			}
			else //Update the Email account
			{
				//Update the account if its configuration changed.
				//The password is compared using its hash code.
				if(emailData.CheckForChanges(strEmailAddress,
						strInComingProtocol, strInComingServerAddress,
						inComingServerPort, strInComingServerLogin,
						strInComingServerPassword.hashCode(), strOutGoingProtocol,
						strOutGoingServerAddress, outGoingServerPort,
						strOutGoingServerLogin, strOutGoingServerPassword.hashCode(),
						bOutgoingSSLEnabled, outGoingServerUseTLS,
						bOutgoingServerAcceptAll, bIncomingSSLEnabled,
						inComingServerUseTLS, bIncomingServerAcceptAll,
						strSignature, isNotify, strAccountName,
						intSyncInterval, strIncomingPathPrefix,
						strOutgoingPathPrefix, bSetAsDefaultAccount,
						strSenderName, strVibrate, hashcode)) {
				
					UpdateEmailAccount(emailData, strEmailAddress, strInComingProtocol, strInComingServerAddress,
									   inComingServerPort, strInComingServerLogin, strInComingServerPassword, 
									   strOutGoingProtocol, strOutGoingServerAddress, outGoingServerPort, 
									   strOutGoingServerLogin, strOutGoingServerPassword, bOutgoingSSLEnabled,
									   outGoingServerUseTLS,bOutgoingServerAcceptAll, bIncomingSSLEnabled,
									   inComingServerUseTLS, bIncomingServerAcceptAll, strSignature, isNotify,
									   strAccountName, intSyncInterval, strIncomingPathPrefix, strOutgoingPathPrefix, 
									   bSetAsDefaultAccount, strSenderName, strVibrate, hashcode);
					
					return;//Update
				}
			}
		}
	}
	
	@Override
	protected void AddExchangeAccount(String uuid, String activeSyncHost, String domain, String email,
											  String username, String password, String accountName, boolean acceptAllCerts,
											  boolean useSSL, String setClientAuthCert, String certPassword, int pastDaysSync,
											  int syncInterval, boolean vibrateAlways, boolean vibrateWhenSilent, String signature, 
											  int peakStartTime, int peakEndTime, int peakDays, int offPeakSyncSchedule,
											  int roamingSyncSchedule, int retrivalSize, int periodCalendar, boolean isNotify, 
											  int syncContacts, int syncCalendar, boolean setDefault, int hash) {

		long accountID = -1;

		if (Build.VERSION.SDK_INT >= 14) {

			//Stop the default Email app before the first account is added
			if (!bMDM21EASAccountAdded && mAP.isApplicationRunning("com.android.email"))
				mAP.stopApp("com.android.email");
			
			accountID = mEAP.addNewAccount(accountName, email, username, domain, pastDaysSync,
										   syncInterval, setDefault, username, "12.0",
										   signature, vibrateAlways, vibrateWhenSilent, activeSyncHost, useSSL,
										   false, acceptAllCerts, password, "", peakStartTime, peakEndTime,
										   peakDays, offPeakSyncSchedule, roamingSyncSchedule, 0, retrivalSize,
										   periodCalendar, isNotify, syncContacts, syncCalendar, 
										   setClientAuthCert.equals("") ? null : getBinaryData(setClientAuthCert), certPassword.equals("") ? null : certPassword);
			
			
		} else {
			//Call base function on older versions
			super.AddExchangeAccount(uuid, activeSyncHost, domain, email, username, password, accountName,
									 acceptAllCerts, useSSL, setClientAuthCert, certPassword, pastDaysSync,
									 syncInterval, vibrateAlways, vibrateWhenSilent, signature, 
									 peakStartTime, peakEndTime, peakDays, offPeakSyncSchedule,
									 roamingSyncSchedule, retrivalSize, periodCalendar, isNotify, 
									 syncContacts, syncCalendar, setDefault, hash);
		}
		
		//If the account was added successfully, save the account information
		if(accountID != -1) {
				
			//The account has been added, set the global variable and broadcast an intent to alert
			bMDM21EASAccountAdded = true;
			
			//Notify the system that the accounts changed
			sendAccountsChangedBroadcast();
					
			//Keep the return value in order to set it as the ID into the SamsungEAS element
			mEASData.add(new SamsungEAS(uuid, accountID, domain, username, activeSyncHost, email, hash));
				
			//Save file
			SamsungAccountTools.writeEASInfoFile(mEASData);
		
		}
		
	}
	
	private void AddEmailAccount(String strUUID, String strEmailAddress,
						  		 String strInComingProtocol, String strInComingServerAddress,
						  		 int inComingServerPort, String strInComingServerLogin,
						  		 String strInComingServerPassword, String strOutGoingProtocol,
						  		 String strOutGoingServerAddress, int outGoingServerPort,
						  		 String strOutGoingServerLogin, String strOutGoingServerPassword,
						  		 final boolean bOutgoingSSLEnabled, final boolean outGoingServerUseTLS,
						  		 final boolean bOutgoingServerAcceptAll, final boolean bIncomingSSLEnabled, 
						  		 final boolean inComingServerUseTLS, final boolean bIncomingServerAcceptAll,
						  		 String strSignature, boolean isNotify, String strAccountName, 
						  		 int intSyncInterval, String strIncomingPathPrefix, String strOutgoingPathPrefix,
						  		 boolean bSetAsDefaultAccount, String strSenderName, final String strVibrate, final int hashcode) {
		
		//Only supported in ICS or higher
		if(Build.VERSION.SDK_INT >= 14)
		{
		
			//Stop the default Email app before the first account is added
			if (!bMDMEmailAccountAdded && mAP.isApplicationRunning("com.android.email"))
				mAP.stopApp("com.android.email");
			
			// -1 means the add failed. In that case nothing is recorded or written to the file.
			long accountID = mEmailAP.addNewAccount(strEmailAddress, strInComingProtocol, 
													strInComingServerAddress, inComingServerPort, strInComingServerLogin, strInComingServerPassword,
													strOutGoingProtocol, strOutGoingServerAddress, outGoingServerPort, strOutGoingServerLogin, strOutGoingServerPassword,
													bOutgoingSSLEnabled, outGoingServerUseTLS,bOutgoingServerAcceptAll, bIncomingSSLEnabled, inComingServerUseTLS,bIncomingServerAcceptAll,
													strSignature, isNotify);
			
			//If the account was added successfully, save the account information
			if(accountID != -1) {
					
				//The account has been added, set the global variable
				bMDMEmailAccountAdded = true;
				
				//Keep the return value in order to set it as the ID into the SamsungEmail element
				mEmailData.add(new SamsungEmail(strUUID, accountID, strEmailAddress, strInComingProtocol, strInComingServerAddress,
											    inComingServerPort, strInComingServerLogin, strInComingServerPassword.hashCode(), strOutGoingProtocol,
											    strOutGoingServerAddress, outGoingServerPort, strOutGoingServerLogin, strOutGoingServerPassword.hashCode(),
											    bOutgoingSSLEnabled, outGoingServerUseTLS,bOutgoingServerAcceptAll, bIncomingSSLEnabled, inComingServerUseTLS,bIncomingServerAcceptAll,
											    strSignature, isNotify, strAccountName, intSyncInterval, strIncomingPathPrefix, strOutgoingPathPrefix, 
											    bSetAsDefaultAccount, strSenderName, strVibrate, hashcode));
					
				//Save file
				SamsungAccountTools.writeEmailInfoFile(mEmailData);
				
			}

		}
		
	}
	
	//Updates the Email account, re-creating it if the base parameters (addresses and logins) changed
	private void UpdateEmailAccount(SamsungEmail currentData, String strEmailAddress,
			   					    String strInComingProtocol, String strInComingServerAddress,
			   					    int inComingServerPort, String strInComingServerLogin,
			   					    String strInComingServerPassword, String strOutGoingProtocol,
			   					    String strOutGoingServerAddress, int outGoingServerPort,
			   					    String strOutGoingServerLogin, String strOutGoingServerPassword,
			   					    final boolean bOutgoingSSLEnabled, final boolean outGoingServerUseTLS, final boolean bOutgoingServerAcceptAll,
			   					    final boolean bIncomingSSLEnabled, final boolean inComingServerUseTLS, final boolean bIncomingServerAcceptAll,
			   					    String strSignature, boolean isNotify, String strAccountName, 
			   					    int intSyncInterval, String strIncomingPathPrefix, String strOutgoingPathPrefix, 
			   					    boolean bSetAsDefaultAccount, String strSenderName, final String strVibrate, int hashcode) {
	
		long accountID = currentData.getAccountID();
		
		//Monitor only the base parameters
		if(currentData.getEmailAddress().equals(strEmailAddress) && currentData.getIncomingServerAddress().equals(strInComingServerAddress) &&
		   currentData.getInComingServerLogin().equals(strInComingServerLogin) && currentData.getOutGoingServerAddress().equals(strOutGoingServerAddress) && 	
		   currentData.getOutGoingServerLogin().equals(strOutGoingServerLogin))
		{
			
			//If the saved parameters were updated in the configuration, update the account on the device
			if(currentData.getHash() != hashcode)
			{
				//Update the parameters in the account
				UpdateEmailAccountNonBaseParameters(accountID, strInComingProtocol, inComingServerPort, strInComingServerPassword, strOutGoingProtocol, outGoingServerPort, strOutGoingServerPassword,
													strAccountName, intSyncInterval, strIncomingPathPrefix, bIncomingSSLEnabled, strOutgoingPathPrefix,
													bOutgoingSSLEnabled, bSetAsDefaultAccount, strSenderName, strSignature, bIncomingServerAcceptAll,
													bOutgoingServerAcceptAll, strVibrate);
			}
			
			//In this case there may have not been updated properties, but save the information anyway
			SamsungEmail updatedData = new SamsungEmail(currentData.getUUID(), accountID, strEmailAddress, strInComingProtocol, strInComingServerAddress,
								   	  inComingServerPort, strInComingServerLogin, strInComingServerPassword.hashCode(), strOutGoingProtocol,
								   	  strOutGoingServerAddress, outGoingServerPort, strOutGoingServerLogin, strOutGoingServerPassword.hashCode(),
								   	  bOutgoingSSLEnabled, outGoingServerUseTLS, bOutgoingServerAcceptAll, bIncomingSSLEnabled, inComingServerUseTLS, bIncomingServerAcceptAll,
								   	  strSignature, isNotify, strAccountName, intSyncInterval, strIncomingPathPrefix, strOutgoingPathPrefix, 
								   	  bSetAsDefaultAccount, strSenderName, strVibrate, hashcode);
								
			// The saved record is always replaced even when nothing was pushed. Remove then add
			// moves the entry to the end of the list.
			mEmailData.remove(currentData);
			mEmailData.add(updatedData);
			SamsungAccountTools.writeEmailInfoFile(mEmailData);
			
		}
		else //The email address, a server address or a login has been updated, so re-create the account
		{
			
			//Delete it
			deleteEmailAccount(currentData.getUUID());
			
			//Create a new one with the updated parameters
			AddEmailAccount(currentData.getUUID(), strEmailAddress, strInComingProtocol, strInComingServerAddress,
							inComingServerPort, strInComingServerLogin, strInComingServerPassword, strOutGoingProtocol, 
							strOutGoingServerAddress, outGoingServerPort, strOutGoingServerLogin, strOutGoingServerPassword,
							bOutgoingSSLEnabled, outGoingServerUseTLS, bOutgoingServerAcceptAll, bIncomingSSLEnabled, inComingServerUseTLS, bIncomingServerAcceptAll,
							strSignature, isNotify, strAccountName, intSyncInterval, strIncomingPathPrefix, strOutgoingPathPrefix, 
							bSetAsDefaultAccount, strSenderName, strVibrate, hashcode);
		}
		
	}
	
	private boolean UpdateEmailAccountNonBaseParameters(long accountID, String strInComingProtocol, int inComingServerPort, String strInComingServerPassword,
														String strOutGoingProtocol, int outGoingServerPort, String strOutGoingServerPassword, String strAccountName, 
													   	int intSyncInterval, String strIncomingPathPrefix, boolean bIncomingSSLEnabled, String strOutgoingPathPrefix,
														boolean bOutgoingSSLEnabled, boolean bSetAsDefaultAccount, String strSenderName, String strSignature,
														boolean bIncomingServerAcceptAll, boolean bOutgoingServerAcceptAll, String strVibrate) {
		
		mEmailAP.setInComingProtocol(strInComingProtocol, accountID);
		mEmailAP.setInComingServerPort(inComingServerPort, accountID);
		mEmailAP.setInComingServerPassword(strInComingServerPassword, accountID);
		mEmailAP.setOutGoingProtocol(strOutGoingProtocol, accountID);
		mEmailAP.setOutGoingServerPort(outGoingServerPort, accountID);
		mEmailAP.setOutGoingServerPassword(strOutGoingServerPassword, accountID);
		
		mEmailAP.setAccountName(strAccountName, accountID);
		mEmailAP.setSyncInterval(intSyncInterval, accountID);
		
		mEmailAP.setInComingServerPathPrefix(strIncomingPathPrefix, accountID);
		mEmailAP.setInComingServerSSL(bIncomingSSLEnabled, accountID);
		
		mEmailAP.setOutGoingServerPathPrefix(strOutgoingPathPrefix, accountID);
		mEmailAP.setOutGoingServerSSL(bOutgoingSSLEnabled, accountID);
		
		// The default account is only ever set here. A false value never clears an existing
		// default.
		if(bSetAsDefaultAccount)
			mEmailAP.setAsDefaultAccount(accountID);
			
		mEmailAP.setSenderName(strSenderName, accountID);
		mEmailAP.setSignature(strSignature, accountID);
		
		mEmailAP.setInComingServerAcceptAllCertificates(bIncomingServerAcceptAll, accountID);
		mEmailAP.setOutGoingServerAcceptAllCertificates(bOutgoingServerAcceptAll, accountID);
		
		boolean VibrateAlways = true;
		boolean VibrateWhenSilent = false;
			
		//Set the Vibrate options
		if(strVibrate.equals("always")) {
			VibrateAlways = true;
			VibrateWhenSilent = false;
		} else if(strVibrate.equals("silent")) {
			VibrateAlways = false;
			VibrateWhenSilent = true;
		} else if(strVibrate.equals("never")) {
			VibrateAlways = false;
			VibrateWhenSilent = false;
		}
			
		mEmailAP.setAlwaysVibrateOnEmailNotification(VibrateAlways, accountID);
		
		// Only the result of this last call is returned. Failures of the earlier setters are not
		// reported.
		return mEmailAP.setSilentVibrateOnEmailNotification(VibrateWhenSilent, accountID);
		
	}
	
	private void deleteEmailAccount(String uuid) {
		try {
			//Retrieve the accountID and call delete
			SamsungEmail sEmail = findEmailbyUUID(uuid);
			if(sEmail == null)
				return;
			long oldID = sEmail.getAccountID();
			
			long currentID = _getAccountId(sEmail, mEmailAP);

			ALog.i("Samsung", "DeleteEmailAccount: ID from File:" + oldID + " ID from API:" + currentID);

			// The ID reported by the API wins when it differs from the saved one and is not -1.
			// For example, saved 5 and API 7 deletes 7, while saved 5 and API -1 deletes 5.
			long id = (currentID != oldID && currentID != -1) ? currentID : oldID;
			
			mEmailAP.deleteAccount(id);
			
			// The saved entry is removed and the file is rewritten after the device delete call,
			// whatever that call reports.
			deleteEmailFromFile(uuid);
			ALog.i("Samsung", "Exchange account deleted. Account ID:" + id);
		} catch (NumberFormatException nfe) {
			ALog.e("Samsung", "NumberFormatException: " + nfe.getMessage());
		}
	}
	
	private void deleteEmailFromFile(String uuid) {
		
		//Remove the entry from the data vector
		int index = -1;
			
	    for(int i = 0; i < mEmailData.size(); i++)
	    {
	        // Only the first entry with this UUID is removed, and the file is rewritten only when
	        // one was found.
	        if(mEmailData.get(i).getUUID().equals(uuid))
	        {
	            index = i;
	            break;
	        }
	    }
			
	    //If it was found, remove it from the global vector
	    if(index != -1)
	    {			
	    	mEmailData.remove(index);
			ALog.i("Samsung", "Email Account information removed for UUID: " + uuid);
					
			SamsungAccountTools.writeEmailInfoFile(mEmailData);	
						
		}
	    else
	    	ALog.i("Samsung", "UUID not found in order to delete.");
		
	}
	
	private SamsungEmail findEmailbyUUID(String uuid) {
		
		//Find the UUID in Email data array
		SamsungEmail sEmail = null;
		
		int index = -1;
				
		// Returns the first entry with a matching UUID, or null when there is none.
		for(int i = 0; i < mEmailData.size(); i++) {
			if(mEmailData.get(i).getUUID().equals(uuid)) {
			    index = i;
			    break;
			}
		}
		
		if(index != -1) {
			sEmail = mEmailData.get(index);
			ALog.i("Samsung", "UUID found: " + sEmail.GetDataString());
		}
		else
			ALog.i("Samsung", "UUID not found.");
		
		return sEmail;
		
	}
	
	private static String maskEmailPasswords(String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append((i == 6 || i == 11) ? "****" : fields[i]);
		}
		return sb.toString();
	}
	
	private long _getAccountId(SamsungEmail sEmail, SamsungEmailAccountPolicy emailAP) {
		
		String accountLogin;
		
		// The lookup key is the email address from API 14 on and the incoming login below it. The
		// incoming server address and protocol are used in both cases. -1 means no matching
		// account.
		if(Build.VERSION.SDK_INT >= 14)
			accountLogin = sEmail.getEmailAddress();
		else
			accountLogin = sEmail.getInComingServerLogin();
		
		return emailAP.getAccountId(accountLogin,sEmail.getIncomingServerAddress(),
									sEmail.getIncomingProtocol());
		
	}
	
	@Override
	/**
	 * Sends a broadcast message for Email Accounts to update them into the UI
	 */
	public void sendAccountsChangedBroadcast() {
		//Call base function first
		super.sendAccountsChangedBroadcast();
		// A failure in the Email broadcast is only logged, so the base broadcast above still
		// stands.
		try {
			//Now call the Email account broadcast
			mEmailAP.sendAccountsChangedBroadcast();
		} catch(Exception ex) {
			ALog.e("Samsung", "Exception: " + ex.getMessage());
		}
	}

}
