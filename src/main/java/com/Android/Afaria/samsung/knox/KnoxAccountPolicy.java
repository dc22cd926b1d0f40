/*
 * Applies Knox container Exchange and email account policy taken from configMap, and keeps two
 * record files, KnoxEASInfo.dat and KnoxEmailInfo.dat, in step with the accounts that exist in the
 * container. apply is the entry point: when the enable key is true it resolves pending account
 * IDs, deletes accounts that vanished from the container or that the policy no longer lists, then
 * installs or updates each comma-separated Exchange and email policy line. A record with account
 * ID 0 is pending; later calls look it up by domain, username and server (Exchange) or by address,
 * incoming server and protocol (email), and store the ID once found. The static methods handle
 * result broadcasts and wipes, and load their own copies of the files rather than using an
 * instance's lists.
 */
package com.Android.Afaria.samsung.knox;

import android.app.enterprise.Account;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.samsung.AccountInfoStore;
import com.Android.Afaria.samsung.EmailAccountInfo;
import com.Android.Afaria.samsung.EmailAccountInstaller;
import com.Android.Afaria.samsung.EmailAccountService;
import com.Android.Afaria.samsung.ExchangeAccountInfo;
import com.Android.Afaria.samsung.KnoxEmailAccountManager;
import com.Android.Afaria.samsung.KnoxUtils;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Uses configMap, getValues, isTrueValue, removeAndMark and isMarked from KnoxConfigBase; each
 * instance keeps its account records in memory and writes them back to file after each change.
 */
public class KnoxAccountPolicy extends KnoxConfigBase{
	/**
	 * Every policy line is split on this; String.split with no limit drops trailing empty strings,
	 * so a line ending in blank fields yields a shorter array.
	 */
	final String listSeparator = ",";
	/**
	 * Field indexes 0 to 23 of a policy line. Exchange lines are read up to index 23 and email
	 * lines up to index 20, and a shorter line is rejected by the parser that reads it.
	 */
	final int slotZero = 0;
	final int slotOne = 1;
	final int slotTwo = 2;
	final int slotThree = 3;
	final int slotFour = 4;
	final int slotFive = 5;
	final int slotSix = 6;
	final int slotSeven = 7;
	final int slotEight = 8;
	final int slotNine = 9;
	final int slotTen = 10;
	final int slotEleven = 11;
	final int slotTwelve = 12;
	final int slotThirteen = 13;
	final int slotFourteen = 14;
	final int slotFifteen = 15;
	final int slotSixteen = 16;
	final int slotSeventeen = 17;
	final int slotEighteen = 18;
	final int slotNineteen = 19;
	final int slotTwenty = 20;
	final int slotTwentyOne = 21;
	final int slotTwentyTwo = 22;
	final int slotTwentyThree = 23;
	/**
	 * A second set of names for 1 to 20, used both as indexes (exchangeSlotEighteen,
	 * exchangeSlotTwenty + 1) and as the default value 3 for the past-days and calendar-period
	 * settings.
	 */
	final int exchangeSlotOne = 1;
	final int exchangeSlotTwo = 2;
	final int exchangeSlotThree = 3;
	final int exchangeSlotFour = 4;
	final int exchangeSlotFive = 5;
	final int exchangeSlotSix = 6;
	final int exchangeSlotSeven = 7;
	final int exchangeSlotEight = 8;
	final int exchangeSlotNine = 9;
	final int exchangeSlotTen = 10;
	final int exchangeSlotEleven = 11;
	final int exchangeSlotTwelve = 12;
	final int exchangeSlotThirteen = 13;
	final int exchangeSlotFourteen = 14;
	final int exchangeSlotFifteen = 15;
	final int exchangeSlotSixteen = 16;
	final int exchangeSlotSeventeen = 17;
	final int exchangeSlotEighteen = 18;
	final int exchangeSlotNineteen = 19;
	final int exchangeSlotTwenty = 20;

	/**
	 * configMap keys: the Exchange and email policy keys hold one account line per value, the
	 * enable key gates all of apply, and the allow-user-add key holds a single flag in its first
	 * value.
	 */
	static private String EXCHANGE_POLICY_KEY   = "Knox.KnoxExchangeAccountPolicy.ExchangeAccountPolicy";
	static private String EXCHANGE_ENABLE_KEY   = "Knox.KnoxExchangeAccountPolicy.Enable";
	/**
	 * Record file paths are fixed when the class loads, from SessionController.getFilesDir().
	 */
	static private String EXCHANGE_INFO_FILE    = SessionController.getFilesDir()+File.separator+"KnoxEASInfo.dat";
	static private String EMAIL_POLICY_KEY      = "Knox.KnoxEmailAccountPolicy.KnoxEmail";
	static private String ALLOW_USER_ADD_KEY    = "Knox.KnoxEmailPolicy.AllowUserAddAccount";
	static private String EMAIL_INFO_FILE       = SessionController.getFilesDir()+File.separator+"KnoxEmailInfo.dat";

	/**
	 * Container services taken from the policy base in the constructor; the instance methods reach
	 * the container through these two.
	 */
	private KnoxExchangeAccount exchangeService = null;
	private KnoxEmailPolicy emailPolicy = null;
	
	/**
	 * In-memory copies of the record files. Instance methods edit these and save them;
	 * removeInvalidEmailAccounts replaces emailAccounts with a fresh load from the file.
	 */
	private ArrayList<ExchangeAccountInfo> exchangeAccounts = null;
	private ArrayList<EmailAccountInfo> emailAccounts = null;
	/**
	 * Passed to certificate loading, the email installer and the certificate expiry store.
	 */
	private Context context= null;
	
	/**
	 * Loads both record lists once at construction, so they reflect the files as of that moment;
	 * the static broadcast and wipe methods write the files without updating these lists.
	 */
	public KnoxAccountPolicy(KnoxPolicyBase base, Context ctx) {
		super(base);
		exchangeService = base.getExchangeAccount();
		emailPolicy = base.getEmailPolicy(ctx);
		exchangeAccounts = AccountInfoStore.loadExchangeAccounts(EXCHANGE_INFO_FILE);
		emailAccounts = AccountInfoStore.loadEmailAccounts(EMAIL_INFO_FILE);
		context = ctx;
	}

	/**
	 * parseIntOrDefault
	 * @param value
	 * @param defaultVal
	 * @return
	 */
	private int parseIntOrDefault(String value, int defaultVal) {
		// Returns defaultVal for null, empty or unparsable text. Integer.parseInt does not trim,
		// so " 5" also gives the default, while "15" gives 15.
		try {
			if (value != null && value.length() != 0) {
				return Integer.parseInt(value);
			} 
		} 
		catch (NumberFormatException e) {}
		return defaultVal;
	}

	/**
	 * processBroadcastResult
	 * @param intent
	 */
	public static void processBroadcastResult(Intent intent) {
		// Handles the result of an asynchronous account add or delete. Only result 0 leads to a
		// resync of the matching record file; any other code, including 8 from getResultCode for a
		// missing extra or another action, is only logged.
		String error;
		int errorCode = getResultCode(intent);
		if (errorCode != 0) {
			switch (errorCode) {
			case 1 : error = "Activation error"                      ; break;
			case 2 : error = "Authentication error"                  ; break;
			case 3 : error = "I/O error"                             ; break;
			case 4 : error = "Security policy unsupported"           ; break;
			case 5 : error = "Protocol version unsupported"          ; break;
			case 6 : error = "General security error"                ; break;
			case 7 : error = "Error when saving account to database" ; break;

			// Code 8, and any code above 7, lands here.
			default: error = "Unknown"; break;
			}

			DebugLogger.logError("Knox", "Process broadcast got Exception: " + error);
		} 
		else {
			try {
				if (intent.getAction().equals("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT") || 
						intent.getAction().equals("edm.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT")) {
					// This path works on a fresh copy loaded from the file, not on any instance's
					// list, and writes that copy back itself.
					KnoxExchangeAccount exchangeService = KnoxExchangeAccount.getInstance(null);
					ArrayList<ExchangeAccountInfo> exchangeAccounts = AccountInfoStore.loadExchangeAccounts(EXCHANGE_INFO_FILE);

					boolean fileModified = false;

					if (exchangeAccounts.size() > 0) {
						for (int i = 0; i < exchangeAccounts.size(); i++) {
							ExchangeAccountInfo exchangeAccount = exchangeAccounts.get(i);

							// A pending record with ID 0 takes the container ID once the account
							// appears; -1 means it is still not created and the record stays
							// pending.
							if (exchangeAccount.getAccountId() == 0){
								long accountId = exchangeService.getAccountId(
										exchangeAccount.getDomain(), exchangeAccount.getUsername(), exchangeAccount.getServer());
								
								/* If account does not exist in Knox container this will return -1 and no need to update */
								if (accountId != -1L) {
									DebugLogger.logInfo("Knox", "Account with UUID: " + 
											exchangeAccount.getUuid() + " has been initialized.  Account ID: " + accountId + 
											" will be added to file.");
									fileModified = true;

									/* This is added to update the AccountID within the exchangeAccounts array */
									exchangeAccount.setAccountId(accountId);
								}
							}
							else {
								/* If account no longer exists in Knox container, then this will return -1 */
								if (exchangeService.getAccountId(exchangeAccount.getDomain(), exchangeAccount.getUsername(), exchangeAccount.getServer()) == -1L) {
									DebugLogger.logInfo("Knox", "Account with UUID: " + 
											exchangeAccount.getUuid() + " has been deleted. Entry will be removed from file.");
									// Deleted records are set to null rather than removed, so the
									// indexes of the running loop stay valid; the loop below
									// sweeps them out.
									exchangeAccounts.set(i, null);
									fileModified = true;
								}
							}
						}

						int i;

						// indexOf(null) is searched again after each removal because removing
						// shifts later entries down. Example: [A, null, B, null] removes index 1,
						// then finds the second null now at index 2.
						while ((i = exchangeAccounts.indexOf(null)) != -1) {
							/* Delete EAS entry from file */
							/* Log removal of EAS */
							DebugLogger.logInfo("Knox", "Removing EAS: Index:" + i);
							exchangeAccounts.remove(i);
						}

						/* Update acccounts file if needed*/
						if (fileModified) {
							// An emptied list deletes the file instead of saving an empty one;
							// nothing is written when no record changed.
							if (exchangeAccounts.isEmpty()) {
								AccountInfoStore.deleteExchangeAccounts(EXCHANGE_INFO_FILE);
							} 
							else {
								AccountInfoStore.saveExchangeAccounts(exchangeAccounts, EXCHANGE_INFO_FILE);
							}
						}
					}
				}
				else if (intent.getAction().equals("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT") || 
						intent.getAction().equals("edm.intent.action.EMAIL_ACCOUNT_DELETE_RESULT")) {
					// Email results are resolved and pruned by syncEmailAccounts, which also
					// pushes signature, default, sender and vibrate settings to newly resolved
					// accounts.
					ArrayList<EmailAccountInfo> emailAccounts = AccountInfoStore.loadEmailAccounts(EMAIL_INFO_FILE);

					// A new KnoxPolicyBase supplies the container manager because this static
					// method has no instance to take it from.
					KnoxPolicyBase policyBase = new KnoxPolicyBase();
					EnterpriseContainerManager containerManager = policyBase.getContainerManager();

					KnoxEmailAccountManager knoxEmailManager = new KnoxEmailAccountManager(containerManager);

					if (emailAccounts.size() > 0) {
						syncEmailAccounts(emailAccounts, knoxEmailManager);
					}
				}
			} 
			catch (KnoxContainerNotReadyException e) {
				// A container that is not ready leaves the record file as it was.
				DebugLogger.logError("Knox", "processBroadcastResult: KnoxContainerNotReady Exception:" + e);
			} 
			catch (Exception e) {
				DebugLogger.logError("Knox", "processBroadcastResult: Exception:" + e);
			}
		}
	}

	/**
	 * installEmailAccount
	 * @param installer
	 * @param vals
	 */
	private void installEmailAccount(EmailAccountInstaller installer, String vals) {
		// Parses one email policy line and hands it to the installer. Fields: 0 address, 1
		// username, 2 incoming server (lowercased), 3 incoming password, 4 incoming port, 5
		// account name, 6 outgoing server, 7 outgoing security, 8 outgoing username (lowercased),
		// 9 outgoing password, 10 outgoing port, 11 sender name, 12 outgoing login, 13 incoming
		// security, 14 incoming username, 15 domain, 16 protocol, 17 synchronization, 20
		// disable-sync flag. Fields 18 and 19 are read by apply.
		String[] values = vals.trim().split(listSeparator);

		/* Prepare values for Knox Email Account */
		String emailAddress;
		String username;
		String emailIncomingServer;
		String emailIncomingServerPswd;
		int emailIncomingServerPort;
		String emailNameOfAccount;
		String emailOutgoingServer;
		String emailOutgoingServerLogin;
		String emailOutgoingServerUsername;
		String emailOutgoingServerPswd;
		int    emailOutgoingServerPort2;
		String senderName;
		String emailIncomingProtocolType;
		String emailIncomingServerUserName;
		String emailIncomingServerDomain;
		String synchronization;
		String synchronizationSchedule = "";
		int hashcode;
		
		// Apart from the security pair and disableSync, these are fixed for every line: TLS flags
		// off, automatic download on, default account on, maximum size -1, container ID -1,
		// preview and schedule empty, S/MIME flags off.
		boolean outgoingSSL           = false;
		boolean outgoingSSLCertsOnly  = false;
		boolean outgoingTLSCertsOnly  = false;
		boolean incomingSSL           = false;
		boolean incomingSSLCertsOnly  = false;
		boolean incomingTLS           = false;
		boolean automaticDownload     = true;
		boolean isDefault             = true;
		boolean disableSync           = false;
		
		int maxSizeToDownload         = -1;

		int containerId               = -1;
		String emailPreviewEnable     = "";

		boolean smimeEncAlways        = false;
		boolean smimeEncNever         = false;

		// A missing field or a non-numeric port throws inside this block and the whole line is
		// skipped with a session log entry, so no partial account is added.
		try {
			emailAddress                = values[slotZero  ];
			username                    = values[slotOne   ];
			emailIncomingServer         = values[slotTwo   ].toLowerCase(Locale.US);
			emailIncomingServerPswd     = values[slotThree ];
			emailIncomingServerPort     = Integer.parseInt(values[slotFour    ]);
			emailNameOfAccount          = values[slotFive  ];
			emailOutgoingServer         = values[slotSix   ];

			// Security text: "SSL" gives SSL without certificate-only, "SSLCerts" sets both flags,
			// any other non-empty text gives both false, and empty text keeps the false defaults.
			if (values[slotSeven].length() != 0) {

				if (values[slotSeven].equals("SSL")) {
					outgoingSSL           = true;
					outgoingSSLCertsOnly  = false;
				}
				else {
					if (values[slotSeven].equals("SSLCerts")) {
						outgoingSSL           = true;
						outgoingSSLCertsOnly  = true;
					}
					else {
						outgoingSSL           = false;
						outgoingSSLCertsOnly  = false;
					}
				}

			} 

			emailOutgoingServerUsername = values[slotEight ].toLowerCase(Locale.US);
			emailOutgoingServerPswd     = values[slotNine  ];
			emailOutgoingServerPort2    = Integer.parseInt(values[slotTen]);
			senderName                  = values[slotEleven];
			emailOutgoingServerLogin    = values[slotTwelve];

			// Field 13 sets the incoming pair with the same mapping as field 7 for outgoing.
			if (values[slotThirteen].length() != 0) {

				if (values[slotThirteen].equals("SSL")) {
					incomingSSL = true;
					incomingSSLCertsOnly = false;
				}
				else {
					if (values[slotThirteen].equals("SSLCerts")) {
						incomingSSL = true;
						incomingSSLCertsOnly = true;
					} 
					else {
						incomingSSL = false;
						incomingSSLCertsOnly = false;
					}
				}

			} 

			// An empty incoming username falls back to field 1.
			if (values[slotFourteen].length() == 0) {
				emailIncomingServerUserName = username;
			}
			else {
				emailIncomingServerUserName = values[slotFourteen];
			}

			emailIncomingServerDomain = values[slotFifteen];
			emailIncomingProtocolType = values[slotSixteen];
			synchronization = values[slotSeventeen];
			
			// Only "YES", in any letter case, disables sync; an empty or other value keeps sync
			// enabled.
			if (values[slotTwenty].length() == 0) {
				disableSync = false;
			}
			else {
				disableSync = values[slotTwenty].equalsIgnoreCase("YES");
			}

			// The hash is String.hashCode of the settings concatenated as text, with ints and
			// booleans in text form, so changing any of them, such as incoming port 993 to 995,
			// gives a different value, passed to the installer with the account. Address,
			// username, account name, sender name and both passwords are not part of it.
			hashcode = (emailIncomingServer     		+
							emailIncomingServerPort     	+                    
							emailOutgoingServer 			+
							emailOutgoingServerUsername 	+
							emailOutgoingServerPort2    	+
							emailOutgoingServerLogin    	+
							emailIncomingServerUserName 	+
							containerId                 	+
							outgoingSSL                 	+
							incomingSSL                 	+
							disableSync                 	+
							emailIncomingServerDomain		+
							emailIncomingProtocolType   	+
							outgoingSSLCertsOnly        	+
							incomingSSLCertsOnly			+
							synchronization             	+
							smimeEncAlways               	+
							smimeEncNever                	+
							automaticDownload
							).hashCode();
		} 
		catch (Exception e) {
			SessionLog.logError("Email account information incomplete. Email account not installed.");
			return;
		} 

		// Reached only when every field parsed; the installer receives the fixed values together
		// with the parsed ones.
		installer.addAccount(emailAddress, username, emailIncomingServer,
				emailIncomingServerPswd, emailIncomingServerPort,
				emailNameOfAccount, emailOutgoingServer,
				emailOutgoingServerUsername, emailOutgoingServerPswd,
				emailOutgoingServerPort2, senderName,
				emailOutgoingServerLogin, 
				incomingSSL,
				incomingTLS,
				incomingSSLCertsOnly,
				outgoingSSL,
				outgoingTLSCertsOnly,
				outgoingSSLCertsOnly,
				emailIncomingProtocolType,
				isDefault,
				emailIncomingServerUserName,
				maxSizeToDownload,
				emailPreviewEnable,
				synchronizationSchedule,
				disableSync,
				emailIncomingServerDomain,
				synchronization,
				hashcode);
	}

	/**
	 * setClientCertificate
	 * @param certAbsolutePath
	 * @param certKeystorePasswd
	 * @param containerAccountId
	 * @throws KnoxContainerNotReadyException
	 */
	private void setClientCertificate(	String certAbsolutePath, 
			String certKeystorePasswd, 
			long containerAccountId) throws KnoxContainerNotReadyException {

		// Loads the certificate at the given path and passes its bytes and decrypted password to
		// the container. If loading fails or yields no data, both stay null and the account's
		// client certificate is cleared, as the log line reports.
		KnoxUtils.ExchangeCertHolder certFile = new KnoxUtils.ExchangeCertHolder();

		certFile.certData = null;
		certFile.certPath = certAbsolutePath;
		certFile.certPassword = certKeystorePasswd;

		byte[]  certData    = null;
		String  certPwd     = null;

		/* Check to make sure a certificate parse result has been obtained */
		if ((KnoxUtils.loadCertificate(certFile, context)) &&
				(certFile.certData != null)) {

			certData = certFile.certData;

			// The stored password is decrypted only when a certificate loaded; a null password is
			// passed on as null.
			if (certFile.certPassword != null) {
				/* Decrypt previously encrypted password */
				certPwd = AesStore.getInstance().decrypt(certFile.certPassword);
			}

		}

		exchangeService.setClientAuthCert(certData, certPwd, containerAccountId);
		DebugLogger.logInfo("Knox", (certData == null) ? "Client Auth Certificate cleared" : "Client Auth Certificate set");

	}


	/**
	 * syncEmailAccounts
	 * @param emailAccounts
	 * @param knoxEmailManager
	 */
	static private void syncEmailAccounts(ArrayList<EmailAccountInfo> emailAccounts,  EmailAccountService knoxEmailManager)  {
		// Reconciles email records with the container: pending ones are resolved by address,
		// incoming server and protocol, then get their stored settings pushed; resolved ones the
		// container no longer finds are marked null and swept out after the loop. The file is
		// written only when something changed, and deleted when no record remains.
		boolean fileModified = false;
		for (int i = 0; i < emailAccounts.size(); i++) {
			EmailAccountInfo emailAccount = emailAccounts.get(i);

			if (emailAccount.getAccountId() == 0) {
				long accountId = knoxEmailManager.getAccountId(emailAccount.getEmailAddress(), emailAccount.getIncomingServer(), emailAccount.getIncomingProtocol());

				// A still-missing account keeps ID 0 and is tried again on a later call.
				if (accountId != -1L) {
					DebugLogger.logInfo("Knox", "Account with UUID: " + 
							emailAccount.getUuid() + " has been initialized.  Account ID: " + accountId + 
							" will be added to file.");

					/* This is added to update the AccountID within the emailAccounts array */
					emailAccount.setAccountId(accountId);
					
					updateInitializedEmailAccount(emailAccount, knoxEmailManager);

					DebugLogger.logInfo("Knox", "Account with UUID: " + emailAccount.getUuid() + " has been updated.");
					fileModified  = true;
					// The loop goes on after an account is resolved, so every pending account is
					// resolved in the same call.
					continue;
				}
			}
			else {
				/* If account no longer exists in Knox container, then this will return -1 */
				if (knoxEmailManager.getAccountId(emailAccount.getEmailAddress(), emailAccount.getIncomingServer(), emailAccount.getIncomingProtocol())	== -1L)
				{
					DebugLogger.logInfo("Knox", "Account with UUID: " + 
							emailAccount.getUuid() + " has been deleted. Entry will be removed from file.");

					/* Mark Email entry for removal */
					emailAccounts.set(i, null);
					fileModified  = true;
				}
			}
		}

		int i;

		// Null markers are removed only after the loop, one at a time, so the loop's indexes were
		// never shifted.
		while ((i = emailAccounts.indexOf(null)) != -1) {
			/* Delete Email entry from the list and log its removal */
			DebugLogger.logInfo("Knox", "Removing Email: Index:" + i);
			emailAccounts.remove(i);
		}

		/* Update acccounts file if needed*/
		if (fileModified)
		{
			if (emailAccounts.isEmpty())
			{
				AccountInfoStore.deleteEmailAccounts(EMAIL_INFO_FILE);
			} 
			else
			{
				AccountInfoStore.saveEmailAccounts(emailAccounts, EMAIL_INFO_FILE);
			}
		}
		
		return;
	}

	
	/**
	 * logExchangeSettings
	 * @param values
	 */
	private void logExchangeSettings(String[] values) {

		// Logs one Exchange line field by field. Field 5 and field 10, the account and certificate
		// passwords, are left out. The text is logged only after all fields are read, so a short
		// line logs just the heading and the exception. installExchangeAccount then rejects that line on its
		// own.
		DebugLogger.logInfo("Knox", "Exchange Settings: ");

		try {

			/* Log Exchange account parameter information */
			String logStr = "UUID: " + values[slotZero] + "\n";
			logStr += "exchangeServer: " + values[slotOne] + "\n";
			logStr += "domain: " + values[slotTwo] + "\n";
			logStr += "email: " + values[slotThree] + "\n";
			logStr += "username: " + values[slotFour] + "\n";
			// Account name logs field 6, or field 3 when field 6 is blank, the same fallback
			// installExchangeAccount applies.
			logStr += "accountName: " + ((values[slotSix].length() == 0) ? values[slotThree] : values[slotSix]) + "\n";
			logStr += "acceptAllCerts: " + values[slotSeven] + "\n";
			logStr += "useSSL: " + values[slotEight] + "\n";
			logStr += "setClientAuthCert: " + values[slotNine] + "\n";
			logStr += "pastDaysSync: " + values[slotEleven] + "\n";
			logStr += "syncInterval: " + values[slotTwelve] + "\n";
			logStr += "vibrateOnEmail: " + values[slotThirteen] + "\n";
			logStr += "signature: " + values[slotFourteen] + "\n";
			logStr += "peakStartTime: " + values[slotFifteen] + "\n";
			logStr += "peakEndTime: " + values[slotSixteen] + "\n";
			logStr += "offPeakSyncSchedule: " + values[slotSeventeen]+ "\n";
			logStr += "roamingSyncSchedule: " + values[slotEighteen]+ "\n";
			logStr += "retrievalSize: " + values[slotNineteen]+ "\n";
			// exchangeSlotTwenty + 1 is index 21, and + 2 and + 3 are 22 and 23, the same
			// positions installExchangeAccount reads.
			logStr += "periodCalendar: " + values[exchangeSlotTwenty + 1]+ "\n";
			logStr += "syncCalendar: " + values[slotTwenty]+ "\n";
			logStr += "syncContacts: " + values[exchangeSlotTwenty + 2]+ "\n";
			logStr += "setDefault: " + values[exchangeSlotTwenty + 3]+ "\n";
			DebugLogger.logInfo("Knox", logStr);
		}
		catch(Exception e) {
			DebugLogger.logException("Knox", "Exception while logging Exchange Account Settings: " + e.getLocalizedMessage() , e); 
		}
	}
	/**
	 * updateInitializedEmailAccount
	 * @param account
	 * @param accountService
	 * @return
	 */
	static private boolean  updateInitializedEmailAccount(EmailAccountInfo account, EmailAccountService accountService) {
		// Pushes the stored signature, default flag, sender name and vibrate mode to a newly
		// resolved email account. status is overwritten by each call, so the result reflects only
		// the last call, setSilentVibrateOnEmail, or false if an earlier call threw.
		boolean status = false;

		try {
			status = accountService.setSignature(account.getSignature(), account.getAccountId());
			if(account.isDefault())
				status = accountService.setAsDefaultAccount(account.getAccountId());
			status = accountService.setSenderName(account.getSenderName(), account.getAccountId());
			boolean admindefined = false;
			boolean silentDefined = false;
			// Vibrate mode mapping: "always" gives always on and silent off, "silent" gives silent
			// on only, "never" gives both off, and any other text gives always on.
			if(account.getVibrateMode().equals("always"))
				admindefined = true;
			else if(account.getVibrateMode().equals("silent"))
				silentDefined = true;
			else
				admindefined = account.getVibrateMode().equals("never") ? false : true;
			status = accountService.setAlwaysVibrateOnEmail(admindefined, account.getAccountId());
			status = accountService.setSilentVibrateOnEmail(silentDefined, account.getAccountId());
		} 
		catch (Exception e) {
			DebugLogger.logException("Knox",
					"Fatal failure in updateInitializedEmailAccount", e);
		}

		return status;
	}

	/**
	 * parseBooleanOrDefault
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	private boolean parseBooleanOrDefault(String value, boolean defaultValue)  {
		// Null or empty text gives the default; anything else is judged by the inherited
		// isTrueValue, so a non-empty value it does not accept gives false even when the default
		// is true.
		if (value != null && value.length() != 0) {
			return isTrueValue(value);
		}
		return defaultValue;
	}

	/**
	 * getResultCode
	 * @param intent
	 * @return
	 */
	private static int getResultCode(Intent intent) {

		// For the four account-result actions the "result" extra is read, with 8 when it is
		// absent; 8 is outside the codes processBroadcastResult names, so it is logged as Unknown.
		String action = intent.getAction();
		if ((action.equals("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT")) || 
			(action.equals("edm.intent.action.EMAIL_ACCOUNT_DELETE_RESULT")) ||
			(action.equals("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT")) ||
			(action.equals("edm.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT")) ) {
			return intent.getIntExtra("result", 8);
		}
		
		/* Any other action is reported as a failure result */
		return 8;

	}

	/**
	 * removeDeletedAccounts
	 * @param newKnoxPolicy
	 */
	private void removeDeletedAccounts(HashMap<String, ArrayList<String>> newKnoxPolicy)  {
		// Does nothing when Knox is unavailable. Exchange records are pruned before email records,
		// and an exception from the Exchange step skips the email step and is logged.
		try {
			if (KnoxPolicyBase.isKnoxAvailable()) {
				removeDeletedExchangeAccounts();
				removeDeletedEmailAccounts();
			}
		} catch (Exception e) {
			DebugLogger.logError("Knox", "KnoxExchangeConfig removeDeletedAccounts: " + e.toString());
		}
	}

	/**
	 * clearAccountData
	 */
	public static synchronized void clearAccountData() {
		// Forgets the Exchange service instance and deletes both record files; the accounts in the
		// container are not touched.
		KnoxExchangeAccount.clearInstance();
		AccountInfoStore.deleteExchangeAccounts(EXCHANGE_INFO_FILE);
		AccountInfoStore.deleteEmailAccounts(EMAIL_INFO_FILE);
	}

	/**
	 * wipeExchangeAccounts
	 */
	public static synchronized void wipeExchangeAccounts() {

		// Deletes from the container every account recorded in the Exchange file. wipeSuccess only
		// decides whether the final success line is logged. When Knox is unavailable nothing is
		// deleted and the file is kept.
		boolean wipeSuccess = true;
		if (KnoxPolicyBase.isKnoxAvailable()) {
			// The file is deleted inside this try, after the loop. An exception before that point
			// leaves the file in place, and the exception is logged.
			try {
				KnoxExchangeAccount exchangeService = KnoxExchangeAccount.getInstance(null);

				ArrayList<ExchangeAccountInfo> exchangeAccounts = AccountInfoStore.loadExchangeAccounts(EXCHANGE_INFO_FILE);

				for (ExchangeAccountInfo exchangeAccount : exchangeAccounts) {
					long accountId = exchangeAccount.getAccountId();

					/* If the account ID is still zero, then it still has not been created */
					if (accountId == 0)
					{
						// A pending record is looked up once more; a result of -1 or 0 still
						// counts as pending, so that account is not deleted and the wipe is logged
						// as incomplete.
						accountId = exchangeService.getAccountId(
								exchangeAccount.getDomain(), exchangeAccount.getUsername(), exchangeAccount.getServer());
					}

					/* If the value is still not set, the Exchange account is still pending and cannot be deleted */
					if (accountId > 0) {
						if (exchangeService.deleteAccount(accountId)) {
							DebugLogger.logInfo("Knox", "Wipe of Knox Exchange accounts succeeded for account: " + 
									exchangeAccount.getDisplayName());
						}
						else {
							/* Account is not deleted */
							wipeSuccess = false;
							String errStr  = "Wipe of Knox Exchange accounts failed for account: " + 
									exchangeAccount.getDisplayName();

							DebugLogger.logError("Knox", errStr);
						}
					}
					else
					{
						/* Account is not deleted */
						wipeSuccess = false;
						String errStr = "Wipe of Knox Exchange accounts not complete due to existing pending account: " + 
								exchangeAccount.getDisplayName();
						DebugLogger.logError("Knox", errStr);
					}
				}

				/* The accounts file is removed regardless of the outcome */
				AccountInfoStore.deleteExchangeAccounts(EXCHANGE_INFO_FILE);

				if (wipeSuccess)
				{
					DebugLogger.logInfo("Knox", "Wipe of Knox Exchange accounts successful.");
				}
			} catch (Exception e) {
				DebugLogger.logException("Knox", "Wipe of Knox Exchange accounts failed with exception", e);
			}
		}
	}
	
	
	/**
	 * installExchangeAccount
	 * @param data
	 * @throws KnoxContainerNotReadyException
	 */
	private void installExchangeAccount(String data) throws KnoxContainerNotReadyException {
		// Parses one Exchange policy line: 0 UUID, 1 server, 2 domain, 3 email, 4 username, 5
		// password, 6 account name, 7 accept-all-certificates, 8 SSL, 9 certificate name, 10
		// certificate password, 11 past days, 12 sync interval, 13 vibrate, 14 signature, 15 and
		// 16 peak start and end, 17 off-peak, 18 roaming, 19 retrieval, 20 calendar sync, 21
		// calendar period, 22 contacts sync, 23 default flag. Index 23 is read, so a line needs 24
		// fields.
		String[] values = data.trim().split(listSeparator);

		/* Prepare values for Exchange account */
		String accountUUID                   = "";
		String exchangeServer                = "";
		String domainName                    = "";
		String emailAddress                  = "";
		String username                      = "";
		String password                      = "";
		String accountName                   = "";
		String certificateName               = "";
		boolean acceptAllCerts               = false;
		boolean useSSL                       = true;
		String certificatePassword           = "";
		int pastDaysSync                     = 3;
		int syncInterval                     = -1;
		String vibrateVal                    = "";
		String signature                     = "";
		boolean vibrateAlways                = true;
		boolean vibrateWhenSilent            = false;
		int peakStartTime                    = 9 * 60;
		int peakEndTime                      = 17 * 60;
		// peakDays stays 62 and dataSync stays true; neither is read from the line, but both go
		// into the hash and to the container.
		int peakDays                         = 62;
		int offPeak                          = -2;
		int roaming                          = 0;
		int retrieval                        = 0;
		int periodCalendar                   = 3;
		boolean dataSync                     = true;
		int syncContacts                     = 1;
		int syncCalendar                     = 1;
		boolean setDefault                   = true;

		int hashcode                         = 0;

		// Any index beyond the line's length throws inside this block, and the line is dropped
		// before anything reaches the container.
		try {

			/* This method logs the eas settings received from the server */
			logExchangeSettings(values);

			accountUUID         = values[slotZero];
			exchangeServer      = values[slotOne];
			domainName 			= values[slotTwo];
			emailAddress   		= values[slotThree];
			username            = values[slotFour];
			password     		= values[slotFive];

			// A blank account name falls back to the email address in field 3.
			if (values[slotSix].length() == 0) {
				accountName     = emailAddress;
			} 
			else {
				accountName     = values[slotSix];
			}

			acceptAllCerts      = parseBooleanOrDefault(values[slotSeven], false);
			useSSL              = parseBooleanOrDefault(values[slotEight], true);

			certificateName     = values[slotNine];
			certificatePassword = values[slotTen];

			pastDaysSync   = parseIntOrDefault(values[slotEleven], exchangeSlotThree);
			syncInterval     = parseIntOrDefault(values[slotTwelve], -1);

			vibrateVal = values[slotThirteen];
			signature = values[slotFourteen];

			// Vibrate text maps as: "always" to always only, "silent" to silent only, "never" to
			// neither, and anything else, including empty, to always only.
			if (vibrateVal.equals("always")) {
				vibrateAlways     = true;
				vibrateWhenSilent = false;
			}
			else {
				if (vibrateVal.equals("silent")) {
					vibrateWhenSilent = true;
					vibrateAlways     = false;
				}
				else {
					if (vibrateVal.equals("never")) {
						vibrateWhenSilent = false;
						vibrateAlways = false;
					} else {
						vibrateWhenSilent = false;
						vibrateAlways = true;
					}
				}
			}

			// Blank or non-numeric times fall back to 9*60 = 540 and 17*60 = 1020; off-peak
			// defaults to -2, roaming and retrieval to 0.
			peakStartTime = parseIntOrDefault(values[slotFifteen], 9*60);
			peakEndTime   = parseIntOrDefault(values[slotSixteen], 17*60);

			offPeak = parseIntOrDefault(values[slotSeventeen], -2);
			roaming = parseIntOrDefault(values[slotEighteen], 0);
			retrieval = parseIntOrDefault(values[slotNineteen], 0);
			periodCalendar = parseIntOrDefault(values[exchangeSlotTwenty + 1], exchangeSlotThree);
			// Calendar and contacts flags become 1 or 0, because updateExchangeAccount turns them
			// back into flags by comparing with 1.
			syncCalendar = parseBooleanOrDefault(values[slotTwenty], true) ? 1 : 0;
			syncContacts = parseBooleanOrDefault(values[exchangeSlotTwenty + 2], true) ? 1 : 0;
			// The hash computed next covers the password, account settings and certificate name,
			// but not server, domain, email or username, which are passed to matches beside it.
			setDefault = parseBooleanOrDefault(values[exchangeSlotTwenty + 3], true);

			/* Accumulate information into hash for easy check for update */
			hashcode = (password  + 
					accountName     +
					acceptAllCerts  +
					useSSL          +
					certificateName +
					certificatePassword +
					pastDaysSync +
					syncInterval +
					vibrateVal + 
					signature       +
					peakStartTime    +
					peakEndTime      +
					peakDays +
					offPeak +
					roaming +
					retrieval +
					periodCalendar +
					dataSync +
					syncContacts +
					syncCalendar +
					setDefault   +
					certificateName).hashCode();
		} catch (Exception e) {
			// A short line reaches here; since String.split drops trailing empty fields, a line
			// whose last fields are blank is rejected the same way.
			DebugLogger.logError("Knox", "EAS information incomplete. EAS not installed.");
			return;
		}

		// The UUID is validated before it is normalized, and the normalized form is the key for
		// both lookup and storage, so removeDeletedExchangeAccounts normalizes policy UUIDs the
		// same way.
		boolean isThisUUIDvalid = KnoxUtils.isValid(accountUUID);

		if (!isThisUUIDvalid) {
			DebugLogger.logError("Knox", "EAS UUID invalid. EAS not installed.");
			return;
		}

		/* Normalize the validated UUID for Knox */
		accountUUID = KnoxUtils.normalizeUuid(accountUUID);

		// Server, domain and username are required; email, password and the other fields may be
		// empty.
		if (!((KnoxUtils.isValid(exchangeServer)) &&
				(KnoxUtils.isValid(domainName))         &&
				(KnoxUtils.isValid(username)) )) {

			DebugLogger.logError("Knox", "EAS required fields incomplete. EAS not installed.");
			return;
		}

		/* Need to check for existence and only update iff there is a change */
		ExchangeAccountInfo knoxExchangeAccount = findExchangeAccount(accountUUID);
		// No record for this UUID means a new container account is created and recorded.
		if (knoxExchangeAccount == null) {

			addExchangeAccount(accountUUID, exchangeServer,
					domainName, emailAddress,
					username, password,
					accountName, acceptAllCerts,
					useSSL, certificateName,
					certificatePassword, pastDaysSync,
					syncInterval, vibrateAlways,
					vibrateWhenSilent, signature,
					peakStartTime, peakEndTime,
					peakDays, offPeak,
					roaming, retrieval,
					periodCalendar, dataSync,
					syncContacts, syncCalendar,
					setDefault, hashcode);

			return;
		}

		/* Update existing exchange account as needed */
		boolean isCertSame = false;
		
		// For a non-empty certificate name the certificate expiry store is asked; a true answer
		// forces updateExchangeAccount even when matches returns false, and makes it reapply the
		// certificate.
		if (certificateName != null && !certificateName.trim().equals("")) {
			isCertSame = CertExpirationStore.getInstance(context).isCertExpiring2(certificateName);
		}

		// When neither matches nor the certificate check is true, the method ends without changing
		// the account or its record.
		if ( ( knoxExchangeAccount.matches(domainName, username, exchangeServer, emailAddress, hashcode)) || 
				(isCertSame == true) ) {
			updateExchangeAccount(knoxExchangeAccount, exchangeServer, domainName,
					emailAddress, username,
					password, accountName,
					acceptAllCerts, useSSL,
					certificateName, certificatePassword,
					pastDaysSync, syncInterval,
					vibrateAlways, vibrateWhenSilent,
					signature, peakStartTime,
					peakEndTime, peakDays,
					offPeak, roaming,
					retrieval, periodCalendar,
					dataSync, syncContacts,
					syncCalendar, setDefault,
					hashcode, isCertSame);
			return;
		}
		 
	}

	/**
	 * wipeEmailAccounts
	 */
	public static void
	wipeEmailAccounts() {
		// Removes every email account the container reports, not only recorded ones, then sends
		// one accounts-changed broadcast. A container that is not ready skips removal silently.
		// The record file is deleted afterwards even when Knox is unavailable or a removal failed.
		if (KnoxPolicyBase.isKnoxAvailable()) {
			try {
				KnoxPolicyBase policyBase = new KnoxPolicyBase();
				EnterpriseContainerManager containerManager = policyBase.getContainerManager();
				KnoxEmailAccountManager knoxEmailManager = new KnoxEmailAccountManager(containerManager);

				Account[] ems = knoxEmailManager.getAllAccounts();

				if (ems != null) {
					boolean allSucceeded = true;
					for (Account account : ems) {
						boolean res = knoxEmailManager.removeAccount(account.mId);
						DebugLogger.logDebug("Knox", (res ? "Successfully removed " : "Failed to remove ") + " account: " + account.mId + 
								": " + account.mDisplayName + "("+ account.mEmailAddress + ")");

						// Non-short-circuit & keeps allSucceeded false after any failed removal,
						// so the success line is logged only when every removal succeeded.
						allSucceeded = allSucceeded & res;
					}

					knoxEmailManager.sendAccountsChangedBroadcast();

					if (allSucceeded) {
						DebugLogger.logInfo("Knox", "Wipe of Knox Email accounts successful.");
					}
				}
			} 
			catch (KnoxContainerNotReadyException e) {

			}
		}

		/* The email accounts file is removed regardless of the outcome */
		AccountInfoStore.deleteEmailAccounts(EMAIL_INFO_FILE);
	}

	/**
	 * deleteExchangeAccount
	 * @param accountUUID
	 */
	private void deleteExchangeAccount(String accountUUID) {
		// Deletes the container account for a UUID and then its record. The live ID wins over the
		// stored one when it differs and is not -1: stored 0 with live 42 deletes 42, stored 42
		// with live -1 still tries 42, stored 0 with live -1 only logs. The found record is
		// removed whether or not the container delete succeeded, unless an exception is thrown
		// first.
		try {
			ExchangeAccountInfo knoxAccount = findExchangeAccount(accountUUID);

			if (knoxAccount != null) {

				long prevAccountID = knoxAccount.getAccountId();
				long accountID = exchangeService.getAccountId(
						knoxAccount.getDomain(), knoxAccount.getUsername(), knoxAccount.getServer());

				/* Check if account has been created, to be sure, this is just a double check */
				if (accountID != prevAccountID && accountID != -1L) {
					/* Need to make sure that the correct account ID is used */
					prevAccountID = accountID;
				}

				/* Only if account has been created */
				if (prevAccountID > 0) {

					DebugLogger.logInfo("Knox", "DeleteEASAccount: ID = " + prevAccountID + ", UUID = " + accountUUID);

					if (exchangeService.deleteAccount(prevAccountID)) {
						DebugLogger.logInfo("Knox", "DeleteEASAccount Succeeded: ID = " + prevAccountID + 
								", UUID = " + accountUUID);

						notifyAccountsChanged();
					}
					else {
						String errStr  = "DeleteEASAccount FAILED: ID = " + prevAccountID +
								", UUID = " + accountUUID;

						DebugLogger.logError("Knox", errStr);
					}
				}
				else {
					String errStr  = "Delete attempted for pending Knox account will have no effect: " + accountUUID;
					DebugLogger.logError("Knox", errStr);
				}

				removeExchangeAccount(accountUUID);
			}
		} catch (Exception e) {
			DebugLogger.logException("Knox", "SamsungConfig.deleteAccount(String):", e);
		}
	}

	/**
	 * deleteEmailAccount
	 * @param accountUUID
	 */
	private void deleteEmailAccount(String accountUUID) {
		try {


			// Deleting the account and removing its record are both left to EmailAccountInstaller;
			// a container that is not ready leaves both in place.
			KnoxEmailAccountManager knoxEmailAccount = emailPolicy.getEmailAccountManager(false);

			EmailAccountInstaller installer = new EmailAccountInstaller(
					context, knoxEmailAccount, EMAIL_INFO_FILE);

			installer.deleteAccount(accountUUID);
			installer.removeAccountRecord(accountUUID);
		} catch (KnoxContainerNotReadyException e) {

		}
	}

	/**
	 * indexOfExchangeAccount
	 * @param accountUUID
	 * @return
	 */
	private int indexOfExchangeAccount(String accountUUID) {
		// Linear search by exact UUID equality, returning the first match. Records are stored with
		// normalized UUIDs, so an unnormalized UUID is not found.
		for (int i = 0; i < exchangeAccounts.size(); i++) {

			if (exchangeAccounts.get(i).getUuid().equals(accountUUID)) {
				return i;
			}

		}

		/* No item containing the UUID */
		return -1;
	} 


	/**
	 * removeInvalidEmailAccounts
	 */
	private void removeInvalidEmailAccounts() {
		// Reloads email records from the file, replacing the in-memory list, then drops every
		// pending record after asking the policy to delete the matching pending account. A failed
		// delete is ignored and the record is still dropped. The file is saved only when a record
		// was removed.
		emailAccounts = AccountInfoStore.loadEmailAccounts((EMAIL_INFO_FILE));

		boolean fileModified = false;

		Iterator<EmailAccountInfo> iterator = emailAccounts.iterator();
		while (iterator.hasNext()) {
			EmailAccountInfo account = iterator.next();

			if (account.getAccountId() == 0) {

				try {

					emailPolicy.deletePendingAccount(account.getEmailAddress(), account.getIncomingServer(),
							account.getIncomingLogin());

				} catch (Exception e) {
				}

				// Iterator.remove lets the list shrink during the walk without a
				// ConcurrentModificationException.
				iterator.remove();

				fileModified = true;
			}
		}

		if (fileModified) {
			AccountInfoStore.saveEmailAccounts(emailAccounts, EMAIL_INFO_FILE);
		}
	}

	/**
	 * findExchangeAccount
	 * @param accountUUID
	 * @return
	 */
	private ExchangeAccountInfo findExchangeAccount(String accountUUID) {
		// Returns the record for a UUID, or null, and logs which; installExchangeAccount uses this
		// to choose between add and update, and deleteExchangeAccount to find the account to
		// delete.
		int index = indexOfExchangeAccount(accountUUID);

		/* -1 is never a valid item in an array list */
		if (index != -1) {
			ExchangeAccountInfo account = exchangeAccounts.get(index);

			DebugLogger.logInfo("Knox", "UUID found: " + account.getDisplayName());	

			return account;
		} 

		DebugLogger.logInfo("Knox", "UUID not found.");

		return null;
	}

	/**
	 * syncExchangeAccountIds
	 */
	private void syncExchangeAccountIds() {
		// Resolves pending Exchange records by domain, username and server; only an ID above 0 is
		// stored, so both -1 and 0 leave the record pending. A container that is not ready skips
		// that record. The file is saved only on change.
		boolean fileModified = false;

		for (ExchangeAccountInfo exchangeAccount : exchangeAccounts) {

			if (exchangeAccount.getAccountId() == 0) {

				try {

					long accountId = exchangeService.getAccountId(exchangeAccount.getDomain(), exchangeAccount.getUsername(), exchangeAccount.getServer());

					if (accountId > 0) {
						exchangeAccount.setAccountId(accountId);

						fileModified = true;
					}

				} catch (KnoxContainerNotReadyException e) {

				}
			}
		}

		if (fileModified) {
			AccountInfoStore.saveExchangeAccounts(exchangeAccounts, EXCHANGE_INFO_FILE);
		}

		// Email sync always follows, whether or not any Exchange ID changed.
		syncEmailAccountsWithContainer();
	}

	/**
	 * syncEmailAccountsWithContainer
	 */
	private void
	syncEmailAccountsWithContainer() {
		try {
			// Works on the instance's emailAccounts list; a container that is not ready skips the
			// sync.
			KnoxEmailAccountManager knoxEmailManager = emailPolicy.getEmailAccountManager(false);
			syncEmailAccounts(emailAccounts, knoxEmailManager);
		} 
		catch (KnoxContainerNotReadyException e) {
		}
	}

	/**
	 * removeExchangeAccount
	 * @param accountUUID
	 */
	private void removeExchangeAccount(String accountUUID) {
		// Removes the record and saves at once; an emptied list is saved as an empty list, where
		// the broadcast path would delete the file.
		int index = indexOfExchangeAccount(accountUUID);

		if (index != -1) {
			exchangeAccounts.remove(index);

			DebugLogger.logInfo("Knox", "EAS Account information removed for UUID: " + accountUUID);

			AccountInfoStore.saveExchangeAccounts(exchangeAccounts, EXCHANGE_INFO_FILE);
		} else {
			DebugLogger.logInfo("Knox", "UUID not found in order to delete.");
		}
	}



	/**
	 * removeManuallyDeletedExchangeAccounts
	 */
	private void removeManuallyDeletedExchangeAccounts(){
		try {
			// Drops resolved records whose container account returns no details. Matches are
			// gathered first and removed after the walk, since removing inside the for-each would
			// throw a ConcurrentModificationException. Pending records are skipped. The file is
			// saved even when nothing was removed.
			ArrayList<ExchangeAccountInfo> toRemove = new ArrayList<ExchangeAccountInfo>();

			for (ExchangeAccountInfo knoxAccount : exchangeAccounts) {

				if (knoxAccount.getAccountId() > 0) {
					if (exchangeService.getAccountDetails(knoxAccount.getAccountId()) == null) {
						toRemove.add(knoxAccount);
					}
				}
			}

			for (ExchangeAccountInfo remove : toRemove) {
				exchangeAccounts.remove(remove);
			}

			AccountInfoStore.saveExchangeAccounts(exchangeAccounts, EXCHANGE_INFO_FILE);

		} catch (Exception e) {
			DebugLogger.logError("Knox", "KnoxExchangeConfig removeManuallyDeletedAccounts: " + e.toString());
		}
	}

	/**
	 * removeManuallyDeletedEmailAccounts
	 */
	private void removeManuallyDeletedEmailAccounts() {
		// Same pruning for email records through the email account manager; a container that is
		// not ready leaves the list and file unchanged.
		try {
			ArrayList<EmailAccountInfo> toRemove = new ArrayList<EmailAccountInfo>();

			KnoxEmailAccountManager knoxEmailManager = emailPolicy.getEmailAccountManager(false);

			for (EmailAccountInfo knoxAccount : emailAccounts) {

				if (knoxAccount.getAccountId() > 0) {
					if (knoxEmailManager.getAccountDetails(knoxAccount.getAccountId()) == null) {
						toRemove.add(knoxAccount);
					}
				}
			}

			for (EmailAccountInfo remove : toRemove) {
				emailAccounts.remove(remove);
			}

			AccountInfoStore.saveEmailAccounts(emailAccounts, EMAIL_INFO_FILE);

		} 
		catch (KnoxContainerNotReadyException e) {

		}
		catch (Exception e) {
			DebugLogger.logError("Knox", "KnoxExchangeConfig removeManuallyDeletedAccounts: " + e.toString());
		}
	}
	
	
	private void removeDeletedExchangeAccounts() {

		// First drops records whose accounts vanished, then compares the rest with the UUIDs of
		// the current policy lines. With no policy key or no lines, every recorded account is
		// wiped; otherwise each recorded UUID absent from the lines is deleted from the container
		// and from the records.
		removeManuallyDeletedExchangeAccounts();
		ArrayList<String> lastPolicy = (configMap.containsKey(EXCHANGE_POLICY_KEY)) ? getValues(EXCHANGE_POLICY_KEY, configMap) : null;
		if ((lastPolicy == null) || (lastPolicy.size() == 0)) {
			wipeExchangeAccounts();
		} 
		else {
			ArrayList<ExchangeAccountInfo> toRemove = new ArrayList<ExchangeAccountInfo>();
			HashSet<String> lastPolicySet = new HashSet<String>();

			for (String value : lastPolicy) {
				String[] lineValues = value.trim().split(listSeparator);

				if (lineValues.length > 0) {
					// Field 0 is the UUID, normalized the same way installExchangeAccount normalizes it, so
					// stored UUIDs compare equal.
					lastPolicySet.add(KnoxUtils.normalizeUuid(lineValues[0]));
				}
			}

			for (ExchangeAccountInfo knoxAccount : exchangeAccounts) {

				if (!lastPolicySet.contains(knoxAccount.getUuid())) {
					toRemove.add(knoxAccount);
				}
			}

			// Deletion runs after the walk because deleteExchangeAccount removes entries from
			// exchangeAccounts.
			for (ExchangeAccountInfo remove : toRemove) {
				deleteExchangeAccount(remove.getUuid());
			}
		}
	}

	/**
	 * removeDeletedEmailAccounts
	 */
	private void removeDeletedEmailAccounts() {

		// Same flow for email: prune vanished accounts, wipe all when the policy is empty, else
		// delete each recorded account whose UUID no line lists. The wipe here removes every
		// container email account, not only recorded ones.
		removeManuallyDeletedEmailAccounts();
		
		ArrayList<String> lastPolicy = (configMap.containsKey(EMAIL_POLICY_KEY)) ? getValues(EMAIL_POLICY_KEY, configMap) : null;

		if ((lastPolicy == null) || (lastPolicy.size() == 0)) {

			wipeEmailAccounts();

		} else {
			ArrayList<EmailAccountInfo> toRemove = new ArrayList<EmailAccountInfo>();

			HashSet<String> lastPolicySet = new HashSet<String>();

			for (String value : lastPolicy) {

				String[] lineValues = value.trim().split(listSeparator);

				if (lineValues.length > 0) {

					lastPolicySet.add(KnoxUtils.normalizeUuid(lineValues[0]));

				}

			}

			for (EmailAccountInfo knoxAccount : emailAccounts) {

				if (!lastPolicySet.contains(knoxAccount.getUuid())) {

					toRemove.add(knoxAccount);

				}

			}

			for (EmailAccountInfo remove : toRemove) {

				deleteEmailAccount(remove.getUuid());

			}

		}

	}

	/**
	 * updateExchangeAccount
	 * @param knoxAccount
	 * @param exchangeServer
	 * @param domainName
	 * @param emailAddress
	 * @param username
	 * @param password
	 * @param accountName
	 * @param acceptAllCerts
	 * @param useSSL
	 * @param certificateName
	 * @param certificatePassword
	 * @param pastDaysSync
	 * @param syncInterval
	 * @param vibrateAlways
	 * @param vibrateWhenSilent
	 * @param signature
	 * @param peakStartTime
	 * @param peakEndTime
	 * @param peakDays
	 * @param offPeak
	 * @param roaming
	 * @param retrievalSize
	 * @param periodCalendar
	 * @param dataSync
	 * @param syncContacts
	 * @param syncCalendar
	 * @param setDefault
	 * @param hashCode
	 * @param certUpdate
	 * @throws KnoxContainerNotReadyException
	 */
	protected void updateExchangeAccount(ExchangeAccountInfo knoxAccount,
			String exchangeServer, String domainName,
			String emailAddress, String username,
			String password, String accountName,
			boolean acceptAllCerts, boolean useSSL,
			String certificateName, String certificatePassword,
			int pastDaysSync, int syncInterval,
			boolean vibrateAlways, boolean vibrateWhenSilent,
			String signature, int peakStartTime,
			int peakEndTime, int peakDays,
			int offPeak, int roaming,
			int retrievalSize, int periodCalendar,
			boolean dataSync, int syncContacts,
			int syncCalendar, boolean setDefault,
			int hashCode, boolean certUpdate) throws KnoxContainerNotReadyException {
		/* Resolve the container account ID of a pending account first */
		long accountID = knoxAccount.getAccountId();

		// A pending record is resolved first; if the container still lacks the account, the update
		// is abandoned and the record left as it is.
		if (accountID < 1)
		{
			accountID = exchangeService.getAccountId(knoxAccount.getDomain(), knoxAccount.getUsername(), knoxAccount.getServer());

			if (accountID > 0) {
				knoxAccount.setAccountId(accountID);
			}
			else {
				String errStr  = "Update attempted for pending Knox account will have no effect: " +
						knoxAccount.getUuid();

				DebugLogger.logError("Knox", errStr);
				return;
			}
		}

		/* Push all settings only when the stored configuration hash differs */
		if (!Integer.toString(hashCode).equals(knoxAccount.getHash())) {
			// Reached when the new hash text differs from the stored one; every setting is pushed,
			// then the certificate is set or cleared.
			exchangeService.setAccountName(accountName, accountID);
			DebugLogger.logInfo("Knox", "Account name set:" + accountName);

			exchangeService.setAcceptAllCertificates(acceptAllCerts, accountID);
			DebugLogger.logInfo("Knox", "Accept All Certificates set");

			exchangeService.setSSL(useSSL, accountID);
			DebugLogger.logInfo("Knox", "Use SSL set:" + useSSL);

			exchangeService.setPastDaysToSync(pastDaysSync, accountID);
			DebugLogger.logInfo("Knox", "Past Days Sync set:" + pastDaysSync);

			exchangeService.setSyncSchedules(syncInterval, offPeak, roaming, accountID);

			exchangeService.setSyncPeakTimings(peakDays, peakStartTime, peakEndTime, accountID);

			// The calendar and contacts ints hold 1 or 0 from installExchangeAccount, so == 1
			// turns them back into flags; the other two sync arguments are always false.
			exchangeService.setDataSyncs(syncCalendar == 1, syncContacts == 1, false, false, accountID);
			DebugLogger.logInfo("Knox", "Sync interval set");

			if (setDefault) {
				exchangeService.setAsDefaultAccount(accountID);
			}

			// One branch runs: always sets only the always flag, silent sets only the silent flag,
			// and neither clears both.
			if (vibrateAlways) {
				exchangeService.setAlwaysVibrateOnEmail(true, accountID);
				DebugLogger.logInfo("Knox", "Always vibrate set");
			} 
			else if (vibrateWhenSilent) {
				exchangeService.setSilentVibrateOnEmail(true, accountID);
				DebugLogger.logInfo("Knox", "Vibrate when silent set");
			} 
			else {
				exchangeService.setAlwaysVibrateOnEmail(false, accountID);
				exchangeService.setSilentVibrateOnEmail(false, accountID);
				DebugLogger.logInfo("Knox", "Never vibrate set");
			}

			exchangeService.setSignature(signature, accountID);

			DebugLogger.logInfo("Knox", "Signature set: " + signature);

			setClientCertificate(certificateName, certificatePassword, accountID);
		}
		else if (certUpdate) {
			// With an unchanged hash only the certificate is reapplied, and only when the expiry
			// check asked for it.
			setClientCertificate(certificateName, certificatePassword, accountID);
		}

		// The broadcast and the record rewrite run even when nothing was pushed.
		notifyAccountsChanged();

		// The old record is replaced by a new one at the end of the list, carrying the resolved
		// ID, the line's identity fields and the encrypted hash text; then the file is saved.
		exchangeAccounts.remove(knoxAccount);

		ExchangeAccountInfo newKnoxExchangeAccount = new ExchangeAccountInfo(knoxAccount.getUuid(), accountID, domainName,
				username, exchangeServer,
				emailAddress, AesStore.getInstance().encryptString(Integer.toString(hashCode)));

		exchangeAccounts.add(newKnoxExchangeAccount);

		AccountInfoStore.saveExchangeAccounts(exchangeAccounts, EXCHANGE_INFO_FILE);
	}

	/**
	 * addExchangeAccount
	 * @param accountUUID
	 * @param exchangeServer
	 * @param domainName
	 * @param emailAddress
	 * @param username
	 * @param password
	 * @param accountName
	 * @param acceptAllCerts
	 * @param useSSL
	 * @param certificateName
	 * @param certificatePassword
	 * @param pastDaysSync
	 * @param syncInterval
	 * @param vibrateAlways
	 * @param vibrateWhenSilent
	 * @param signature
	 * @param peakStartTime
	 * @param peakEndTime
	 * @param peakDays
	 * @param offPeak
	 * @param roaming
	 * @param retrievalSize
	 * @param periodCalendar
	 * @param dataSync
	 * @param syncContacts
	 * @param syncCalendar
	 * @param setDefault
	 * @param hashCode
	 * @throws KnoxContainerNotReadyException
	 */
	protected void addExchangeAccount(String accountUUID,
			String exchangeServer, String domainName,
			String emailAddress, String username,
			String password, String accountName,
			boolean acceptAllCerts, boolean useSSL,
			String certificateName, String certificatePassword,
			int pastDaysSync, int syncInterval,
			boolean vibrateAlways, boolean vibrateWhenSilent,
			String signature, int peakStartTime,
			int peakEndTime, int peakDays,
			int offPeak, int roaming,
			int retrievalSize, int periodCalendar,
			boolean dataSync, int syncContacts,
			int syncCalendar, boolean setDefault,
			int hashCode) throws KnoxContainerNotReadyException {
		long accountID           = -1;

		// The client certificate is loaded before creation so it can be preloaded with the
		// account; if loading fails, both certificate arguments stay null.
		KnoxUtils.ExchangeCertHolder certFile = new KnoxUtils.ExchangeCertHolder();

		certFile.certData = null;
		certFile.certPath = certificateName;
		certFile.certPassword = certificatePassword;

		byte[]  certDataUint8Array = null;
		String  certPwdForPreload  = null;

		/* Check to make sure a certificate parse result has been obtained */
		if ((KnoxUtils.loadCertificate(certFile, context)) &&
				(certFile.certData != null)) {

			certDataUint8Array = certFile.certData;

			if (certFile.certPassword != null) {
				/* Decrypt previously encrypted password */
				certPwdForPreload = AesStore.getInstance().decrypt(certFile.certPassword);
			}

		}

		// Creates the account with the parsed settings; username is passed in two positions, and
		// "12.0", "", false and 0 are the same for every account.
		accountID = exchangeService.addNewAccount(accountName, emailAddress,
				username, domainName,
				pastDaysSync, syncInterval,
				setDefault, username,
				"12.0", signature,
				vibrateAlways, vibrateWhenSilent,
				exchangeServer, useSSL,
				false, acceptAllCerts,
				password, "",
				peakStartTime, peakEndTime,
				peakDays, offPeak,
				roaming, 0,
				retrievalSize, periodCalendar,
				dataSync, syncContacts,
				syncCalendar, certDataUint8Array, certPwdForPreload);
		
		// Any result other than -1 is recorded, including 0, which the rest of the class treats as
		// pending and resolves later by domain, username and server. On -1 nothing is recorded, so
		// applying the same line again tries to add it again.
		if (accountID != -1) {
			ExchangeAccountInfo newKnoxExchangeAccount = new ExchangeAccountInfo(accountUUID, accountID, domainName,
					username, exchangeServer, emailAddress,
					AesStore.getInstance().encryptString(Integer.toString(hashCode)));

			exchangeAccounts.add(newKnoxExchangeAccount);

			AccountInfoStore.saveExchangeAccounts(exchangeAccounts, EXCHANGE_INFO_FILE);
		}
		else
		{
			DebugLogger.logError("Knox", "Failed to add Knox Exchange account:" + accountUUID);
		}
	}


	/**
	 * apply
	 * @return
	 * @throws KnoxContainerNotReadyException
	 */
	@Override
	protected boolean apply() throws KnoxContainerNotReadyException {
		// Does nothing and returns false unless the enable key is present and its first value is
		// true.
		if (!configMap.containsKey(EXCHANGE_ENABLE_KEY)) {
			return false;
		}

		ArrayList<String> values = getValues(EXCHANGE_ENABLE_KEY, configMap);
		boolean isExchangeEnalbled = isTrueValue(values.get(0).trim());

		if (!isExchangeEnalbled) {
			return false;
		}

		// Order: resolve pending IDs, prune accounts that vanished or left the policy, drop
		// pending email records, then install. Pruning reads the policy keys from configMap, so it
		// runs before the install blocks mark them.
		syncExchangeAccountIds();
		removeDeletedAccounts(configMap);
		removeInvalidEmailAccounts();

		if (configMap.containsKey(ALLOW_USER_ADD_KEY)) {
			values = getValues(ALLOW_USER_ADD_KEY, configMap);
			boolean isAllowUserAddEmailAcntEnalbled = isTrueValue(values.get(0).trim());
			// The allow-user-add flag is applied before any email line is installed.
			boolean ret = emailPolicy.allowUserAddEmailAccount(isAllowUserAddEmailAcntEnalbled);
			DebugLogger.logDebug("Knox", "Calling allowUserAddEmailAccount with: " + isAllowUserAddEmailAcntEnalbled + " returned " + ret);
			removeAndMark(ALLOW_USER_ADD_KEY);
		}

		if (configMap.containsKey(EXCHANGE_POLICY_KEY)) {
			values = getValues(EXCHANGE_POLICY_KEY, configMap);
			// Each line is installed on its own; a rejected line is logged and the remaining lines
			// continue.
			for (String string : values) {
				installExchangeAccount(string);
			}
			removeAndMark(EXCHANGE_POLICY_KEY);
		}

		if (configMap.containsKey(EMAIL_POLICY_KEY)) {
			// One installer serves every email line of this apply.
			KnoxEmailAccountManager knoxEmailManager = emailPolicy.getEmailAccountManager(true);
			EmailAccountInstaller installer = new EmailAccountInstaller(context, knoxEmailManager, EMAIL_INFO_FILE);
			values = getValues(EMAIL_POLICY_KEY, configMap);
			for (int i = 0; i < values.size(); i++) {				
				String vals = values.get(i);
				installEmailAccount(installer, vals);
				// A line with fewer than 20 elements is skipped here, as installEmailAccount has
				// already rejected it. Indexes 18 and 19 hold the forwarding and HTML flags.
				String[] vlues = vals.trim().split(listSeparator);
				if (vlues.length <= exchangeSlotNineteen) {
					DebugLogger.logError("Knox", "Email policy line incomplete. Forwarding and HTML settings not applied.");
					continue;
				}
				// The forwarding and HTML settings are keyed by field 1 of the line.
				String emailAddr = vlues[slotOne];
				boolean allowEmailForwarding = isTrueValue(vlues[exchangeSlotEighteen]);
				boolean allowHtmlEmail = isTrueValue(vlues[exchangeSlotNineteen]);
				boolean isPass = emailPolicy.setAllowEmailForwarding(emailAddr, allowEmailForwarding);
				DebugLogger.logDebug("Knox", "setAllowEmailForwarding for: " + emailAddr + " set to " + allowEmailForwarding + " returned " + isPass);
				isPass = emailPolicy.setAllowHtmlEmail(emailAddr, allowHtmlEmail);
				DebugLogger.logDebug("Knox", "setAllowHtmlEmail for: " + emailAddr + " set to " + allowHtmlEmail + " returned " + isPass);
			}
			removeAndMark(EMAIL_POLICY_KEY);
		}
		DebugLogger.logDebug("Knox", "Exchange account policy enabled for container id: " + exchangeService.getContainerId2());
		// The enable key is marked last, and the result is the inherited isMarked().
		removeAndMark(EXCHANGE_ENABLE_KEY);
		return this.isMarked();
	}

	/**
	 * notifyAccountsChanged
	 */
	public void notifyAccountsChanged() {
		// Sends the container's accounts-changed broadcast; any exception is logged and not passed
		// on, so callers continue.
		try {
			exchangeService.sendAccountsChangedBroadcast2();
		} 
		catch (Exception e) {
			DebugLogger.logError("Knox", "Failed to send accounts change broadcast. Exception: " + e.getMessage());
		}
	}
}
