/*
 * Applies a device-management configuration through a policy manager: EAS mail accounts,
 * application rules, password, hardware, encryption, roaming and certificates. Building it with a
 * policy manager collects the policy objects and reconciles the stored account records against
 * what the device API reports. load() then rereads those records, and apply() runs configure()
 * followed by applyPendingSettings(). Settings come from the inherited listMap and getList, where
 * each key holds a list of strings that the apply methods walk in order. The accounts list is
 * shared state: each create, update and delete path edits it and then writes it back through the
 * info-file store, so the stored file mirrors the list.
 */
package com.Android.Afaria.knoxstandard;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.PayloadEncoder;

/**
 * Subclasses reach the policy objects and the account list through the protected fields, and can
 * replace applyPendingSettings, createAccount, updateAccount and addAccount.
 */
public class KnoxStandard extends ConfigFileReader
{
	/**
	 * Device-admin component that the password and encryption calls act for; only applyConfig sets
	 * it, so the protected constructor alone leaves it null.
	 */
	protected ComponentName adminComponent;
	protected MiscPolicyAccess miscPolicy;
	protected KnoxPolicyManager policyManager;
	protected DevicePolicyHelper devicePolicy;

	protected ExchangeAccountPolicy2 exchangeApi;
	protected KnoxApplicationPolicy applicationPolicy;
	private SamsungRoamingPolicy roamingPolicy;
	protected PasswordPolicy passwordPolicy;

	/**
	 * In-memory copy of the stored EAS account records, one per UUID. Paths that change it persist
	 * it with saveEasInfo; it stays null until applyConfig or load fills it.
	 */
	protected ArrayList<ApnRecordStore> accounts = null;
	protected Context context;
	/**
	 * Only the constructors here set active and paused (both false); the getters further down
	 * report them.
	 */
	protected boolean active;
	protected boolean paused;


	/**
	 * Reads no configuration source and does not run applyConfig. Only applicationPolicy is set,
	 * from a freshly built manager, so every other policy field stays null until a subclass fills
	 * it.
	 */
	protected KnoxStandard(Context context)
	{
		super();
		this.active = false;
		this.paused = false;
		this.context = context;
		accounts = null;
		applicationPolicy = (new KnoxPolicyManager()).getApplicationPolicy();
	}

	public KnoxStandard(Context context, KnoxPolicyManager knoxManager)
	{
		// Base state has to exist before applyConfig, because applyConfig reads context to build
		// the admin component and the device-policy helper.
		this(context);
		applyConfig(knoxManager);
	}

	private KnoxStandard(String source, Context context)
	{
		// The source string goes to the reader superclass. No policy objects are set here; the
		// public four-argument form fills them through applyConfig.
		super(source);
		this.active = false;
		this.paused = false;
		this.context = context;
		accounts = null;
	}

	public KnoxStandard(String source, Context context, KnoxPolicyManager knoxManager)
	{
		this(source, context);
		applyConfig(knoxManager);
	}

	/**
	 * Replaces the part after "::" (or the "$N...$" reference) of an element with the dependent value.
	 * @param element
	 * @param dependentValue
	 * @return the updated element, or null if the element has neither form
	 */
	public static String replaceDependentValue(String element, String dependentValue)
	{
		String updatedElement = null;
		// For the "::" form, the text before the first "::" is kept and the rest is replaced. For
		// example "cert::old::pw" with "new" gives "cert::new", so anything after the first "::",
		// a second field included, is dropped. This form wins when both markers appear.
		if (element.contains("::"))
		{
			updatedElement = element.substring(0, element.indexOf("::"));
			updatedElement += "::" + dependentValue;
		}
		else if (element.contains("$N"))
		{
			// For the "$N" form, the name between "$N" and the next "$" becomes the prefix. For
			// "a$Nkey$b": indexOf("$N") is 1, start is 3, stop is 6, so the result is "key", or
			// "key::v" for dependent value "v". "$N$" gives stop equal to start and no closing "$"
			// gives -1, so both return null.
			int start = element.indexOf("$N") + 2;
			int stop = element.indexOf("$", start);
			if ((stop > start) && (stop < element.length()))
			{
				updatedElement = element.substring(start, stop);
				if ((dependentValue != null) && (dependentValue.length() > 0))
				{
					updatedElement += "::" + dependentValue;
				}
			}
		}
		return updatedElement;
	}

	/**
	 * Stores the manager, takes each policy object from it, then reconciles the stored EAS records
	 * with the device: records the API cannot find are dropped, and found records that lack an ID
	 * get the API's ID. The file is rewritten only if something changed.
	 */
	private void applyConfig(KnoxPolicyManager config)
	{
		this.policyManager = config;

		adminComponent = new ComponentName(context, DeviceAdminController.class);
		devicePolicy =  new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
		exchangeApi = this.policyManager.getExchangeAccountPolicy();
		applicationPolicy = this.policyManager.getApplicationPolicy();
		roamingPolicy = this.policyManager.getRoamingPolicy();
		passwordPolicy = this.policyManager.getPasswordPolicy();
		miscPolicy = this.policyManager.getMiscPolicy();

		boolean updatedReferences = false;

		try
		{
			accounts = SamsungInfoFiles.loadEasInfo();

			for (int i = 0; i < accounts.size(); i += 1)
			{
				ApnRecordStore currentAccount = accounts.get(i);

				long testID = currentAccount.getAccountId();
				// The lookup uses the domain, user and server triple, and -1 means the device
				// holds no such account.
				long apiAccountID = exchangeApi.lookupAccountId(currentAccount.getDomain(), currentAccount.getUser(), currentAccount.getServer());

				DebugLogger.logInfo("Samsung", "KnoxStandardInitialization: ID from File:" + testID + " ID from API:" + apiAccountID);

				//Account not found
				if (apiAccountID == -1)
				{
					// On API 14 and up, an unfound record is dropped only if it already stored a
					// non-zero ID, so a record still at ID 0 survives. Below 14, any unfound
					// record is dropped.
					if(Build.VERSION.SDK_INT >= 14) {
						if (testID != 0L) {
							updatedReferences = true;
							// The entry is set to null instead of removed so that index i keeps
							// pointing at the right element while the loop runs forward; the nulls
							// are swept out afterwards.
							accounts.set(i, null);
						}
					}else{
						accounts.set(i, null);
						updatedReferences = true;
					}

				}
				//Account found, but no ID stored yet
				else if (testID == 0L)
				{
					updatedReferences = true;
					currentAccount.setAccountId(apiAccountID);
				}
			}

			//Remove the accounts marked as null
			int index = accounts.indexOf(null);
			// indexOf(null) with remove(int) deletes the marked entries one at a time, first to
			// last, until none are left.
			while (index != -1)
			{
				DebugLogger.logInfo("Samsung", "Removing EAS: Index:" + index);
				accounts.remove(index);
				index = accounts.indexOf(null);
			}

			//Save the account information if it changed
			if (updatedReferences == true)
			{
				// If no record is left, the file is deleted rather than saved empty, so
				// hasExchangeAccounts sees no stored info.
				if(accounts.isEmpty()){
					SamsungInfoFiles.deleteEasInfo();
				}else{
					SamsungInfoFiles.saveEasInfo(accounts);
				}
			}

		}
		catch (Exception ex)
		{
			// Any failure, including one from the lookup, stops reconciliation. Entries already
			// changed in memory stay changed, but the file is not written.
			DebugLogger.logError("Samsung", "Failed to initialize KnoxStandard. Exception: " + ex.getMessage());
		}

	}

    /**
     * Sets the client certificate of an Exchange account, or clears it if none can be loaded.
     * @param originalPath Path to certificate, both actual and (SCEP)
     * @param password
     */
	private void setClientCertificate(String originalPath, String password, long accountId)
	{
		// Certificate and password stay null unless loading yields bytes, so setClientAuthCert
		// below receives nulls and the account's client certificate is cleared.
		CertificateData certData = new CertificateData();
        byte[] certificateData = null;
        String decodedPassword = null;
        
        
        certData.certBytes = null;
        certData.source = originalPath;
        // certData.password is handled in encrypted form, the same as in createAccount, and it is
        // decrypted below just before the API call.
        certData.password = AesStore.getInstance().encryptString(password);

        // loadExchangeCertificate only reports that a source was given, so the certBytes check is
        // what shows that loading succeeded. A failed SCEP request, for example, returns true with
        // null bytes.
        if (loadExchangeCertificate(certData, context) && (certData.certBytes != null))
        {
            certificateData = certData.certBytes;
            if (certData.password != null)
            {
                decodedPassword = AesStore.getInstance().decrypt(certData.password);
            }
        }
        exchangeApi.setClientAuthCert(certificateData, decodedPassword, accountId);
        DebugLogger.logInfo("Samsung", (certificateData == null) ? "Client Auth Certificate cleared" : "Client Auth Certificate set");
	}
	
    /**
     * Fills certData from one of three source forms: an "(SCEP)" marker triggers a certificate
     * request, "::" marks an inline encoded payload with an optional password, and anything else
     * is read as a file path. The return value only says whether source was non-empty, whatever
     * happened while loading.
     */
    public static boolean loadExchangeCertificate(CertificateData certData, Context context)
    {
        boolean isCertificatePresent = ((certData.source != null) && !"".equals(certData.source));
        DebugLogger.logDebug("Samsung", "Samsung exchange certificate present: " + isCertificatePresent);
        
        // The marker can sit anywhere in the source. Removing it leaves the request reference that
        // CertificatesAPI resolves in the Exchange certificate context.
        if (certData.source.contains("(SCEP)"))
        {
            DebugLogger.logDebug("Samsung", "Attempting SCEP request for Samsung exchange certifcate.");
            String request = certData.source.replace("(SCEP)", "");
            certData.password = ""; //Unknown at this time
            
            PkcsCertificate samsungCert = CertificatesAPI.retrieveCertificate(request, EnrollmentAPI.CertContext.Exchange);
            if (samsungCert != null)
            {
                certData.certBytes = samsungCert.getCertificateBytes();
                certData.password = samsungCert.getPassword();
            }
            else
            {
                DebugLogger.logError("Samsung", "SCEP Request failed");
            }   
        }
        else if (certData.source.contains("::"))
        {
            DebugLogger.logDebug("Samsung", "Attempting to parse Samsung exchange certifcate.");
            // source is rewritten to the part after the first "::". For "x::DATA::pw", source
            // becomes "DATA::pw", certString becomes "DATA" and "pw" is stored encrypted as the
            // password. Without a second "::", the caller's password is kept.
            certData.source = certData.source.substring(certData.source.indexOf("::") + 2);
            String certCombined = certData.source;
            String certString = certCombined;
            
            if (certCombined.contains("::"))
            {
                certString = certCombined.substring(0, certCombined.indexOf("::"));
                certCombined = certCombined.substring(certCombined.indexOf("::") + 2);
                certData.password = AesStore.getInstance().encryptString(certCombined);
            }
            
            try
            {
                certData.certBytes = PayloadEncoder.decode(certString);
            }
            catch (IOException ex)
            {               
                DebugLogger.logInfo("Samsung", "Failed to decode certificate.");
                // On a decode failure, certBytes keeps whatever the caller set, null in the
                // callers here, and the presence flag is still returned.
                return isCertificatePresent;
            }
        }
        else
        {
            DebugLogger.logDebug("Samsung", "Attempting to load from SD card Samsung exchange certifcate.");
            // readFileBytes returns null when the file is missing or unreadable, and callers treat
            // that as no certificate.
            certData.certBytes = readFileBytes(certData.source);
        }
        
        // This message is logged on every path that reaches here, including a failed SCEP request
        // or file read.
        DebugLogger.logDebug("Samsung", "Samsung exchange certificate successfully retrieved.");
        
        return isCertificatePresent;
    }
    
    public static byte[] readFileBytes(String path) 
    {
        // Reads the whole file one byte at a time into memory. An empty file gives an empty array,
        // while a missing or unreadable one gives null. try-with-resources closes the stream on
        // each path.
        ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
        
        try (FileInputStream inputStream = new FileInputStream(path))
        {
            int i;
          
            while ((i = inputStream.read()) != -1) 
            {
                tempBuffer.write(i);
            }

            return tempBuffer.toByteArray();
        } 
        catch (FileNotFoundException e) 
        {
            DebugLogger.logError("Samsung", "FileNotFoundException: " + e.getMessage());
        } 
        catch (IOException e) 
        {
            DebugLogger.logError("Samsung", "KnoxStandardConfig IOException: " + e.getMessage());
        }
        
        return null;
    }
	
	/**
	 * Removes one EAS account from the device and from the stored records. The record's own stored
	 * ID is used unless the API reports a different valid ID.
	 */
	private void deleteAccount(ApnRecordStore account)
	{
		if (account == null)
		{
			return;
		}

		try
		{
			long testID = account.getAccountId();
			long apiAccountID = exchangeApi.lookupAccountId(account.getDomain(), account.getUser(), account.getServer());

			DebugLogger.logInfo("Samsung", "DeleteEASAccount: ID from File:" + testID + " ID from API:" + apiAccountID);

			//Prefer the ID reported by the API when it differs and is valid.
			if (apiAccountID != testID && apiAccountID != -1L)
			{
				testID = apiAccountID;
			}
			// The device account is deleted first and the record afterwards, so a throwing device
			// call leaves the record in place.
			exchangeApi.deleteAccount(testID);
			if(Build.VERSION.SDK_INT >= 14) {
				// The broadcast goes out only on API 14 and up, the same split that applyConfig
				// uses.
				sendAccountsChangedBroadcast();
			}
			// removeAccount drops the record and also rewrites the info file.
			removeAccount(account.getUuid());

			DebugLogger.logInfo("Samsung", "Exchange account deleted. Account ID:" + testID);
		}
		catch (Exception ex)
		{
            // Failures are only logged. The record then stays at its position, which
            // deleteAllAccounts detects and drops by hand.
            DebugLogger.logError("Samsung", "KnoxStandard.deleteAccount(SamsungEAS):", ex);
		}
	}

	public void deleteAllAccounts()
	{
		if (accounts != null)
		{
			// deleteAccount normally removes entry 0 through removeAccount; an entry it leaves
			// in place is dropped here so the loop moves on. A null entry stops the loop, and
			// the list and file are cleared anyway.
			while (accounts.size() > 0)
			{
				ApnRecordStore account = accounts.get(0);
				if (account == null)
				{
					DebugLogger.logError("Samsung", "Failed to delete Exchange Account");
					break;
				}
				deleteAccount(account);
				if (!accounts.isEmpty() && accounts.get(0) == account)
				{
					DebugLogger.logError("Samsung", "Failed to delete Exchange Account");
					accounts.remove(0);
				}
			}
			// The list is cleared and the file deleted even when device-side deletions failed, so
			// no record of those accounts remains.
			accounts.clear();
			SamsungInfoFiles.deleteEasInfo();
		}
	}

	public static void deleteNitroDeskConfig(String packageName) {
		// Acts only on the one exact package name. The stored configuration file in the session
		// files directory is deleted, and the boolean result of delete is ignored, so a missing
		// file goes unreported.
		if(packageName.equals("com.nitrodesk.droid20.nitroid")) {
			try {
				String filePath = SessionController.getFilesDir() + File.separator + "NitroAccountConfig.dat";
				File f = new File(filePath);
				f.delete();

			} catch (Exception ex) {
				DebugLogger.logError("SamsungConfig.CheckForNitroDesk", ex.getMessage());
			}
		}
	}

	// Strips braces and parentheses from a UUID and adds the dashes to a 32 character one.
	public static String normalizeUuid(String uuid) {
		if (uuid.indexOf("{") != -1 || uuid.indexOf("}") != -1 )
		{
			uuid = uuid.replace("{","").replace("}","");
		}
		if(uuid.indexOf("(") != -1 || uuid.indexOf(")") != -1)
		{
			uuid = uuid.replace("(","").replace(")","");
		}
		// Runs after brace and parenthesis stripping, so "{" plus 32 hex digits plus "}" also
		// qualifies. The inserts at 8, 13, 18 and 23 each count the dashes already added, giving
		// groups of 8-4-4-4-12. A 36-character dashed UUID is returned unchanged.
		if(uuid.length() == 32){
			uuid = new StringBuffer(uuid).insert(8, "-").toString();
			uuid = new StringBuffer(uuid).insert(13, "-").toString();
			uuid = new StringBuffer(uuid).insert(18, "-").toString();
			uuid = new StringBuffer(uuid).insert(23, "-").toString();
		}
		return uuid;
	}
    public static boolean isNotEmpty(String value) {
        // Both null and "" count as empty.
        return (value != null) && (value.length() > 0);
    }
	
	//EAS Config
	private void applyExchangeAccountPolicy()
	{
		// Each list entry is one comma-separated account line and is installed, updated or removed
		// on its own.
		if (listMap.containsKey("Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy"))
		{
			ArrayList<String> rawAccountConfig = getList("Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy");
			for (int i = 0; i < rawAccountConfig.size(); i += 1)
			{
				installExchangeAccount(rawAccountConfig.get(i));
			}
		}
	}

	/**
	 * Parses one account line, checks it, then removes, creates or updates the account keyed by
	 * its normalized UUID. Any parse failure logs an error and installs nothing.
	 */
	private void installExchangeAccount(String profileString)
	{
		// String.split drops trailing empty strings, so a line whose last fields are empty comes
		// out shorter, and the fixed index reads below can then fail.
		String[] fields = profileString.trim().split(",");
		ApnRecordStore account;

		String uuid;
		String server;
		String domain;
		String email;
		String user;
		String password;
		String accountName;
		boolean acceptAllSSLCertificates;
		boolean useSSL;
		String certificate;
		String certificatePassword;
		int pastDays;
		int syncInterval;
		String vibrateMode;
		boolean alwaysVibrate;
		boolean silentVibrate;

		try
		{
			// Fields 0 to 13 are required positions. A shorter line throws ArrayIndexOutOfBounds,
			// which is caught and aborts the install.
			uuid = fields[0];
			server = fields[1];
			domain =  fields[2];
			email = fields[3];
			user = fields[4];
			password = fields[5];
			//Account name defaults to the email address
			accountName = (fields[6].length() == 0) ? email : fields[6];
			// An empty field takes the default: accept-all-certificates false, SSL true. Otherwise
			// only "YES" in any case counts as true.
			acceptAllSSLCertificates = (fields[7].length() == 0) ? false : fields[7].equalsIgnoreCase("YES");
			useSSL = (fields[8].length() == 0) ? true : fields[8].equalsIgnoreCase("YES");
			certificate = fields[9];
			certificatePassword = fields[10];
			// An empty past-days field defaults to 3 and an empty sync interval to -1. A
			// non-numeric value throws NumberFormatException and aborts like a missing field.
			pastDays = (fields[11].length() == 0) ? 3 : Integer.parseInt(fields[11]);
			syncInterval = (fields[12].length() == 0) ? -1 : Integer.parseInt(fields[12]);
			vibrateMode = fields[13];

			// An unrecognised or empty mode behaves like "always".
			if(vibrateMode.equals("always"))
			{
				alwaysVibrate = true;
				silentVibrate = false;
			}
			else if(vibrateMode.equals("silent"))
			{
				alwaysVibrate = false;
				silentVibrate = true;
			}
			else if(vibrateMode.equals("never"))
			{
				alwaysVibrate = false;
				silentVibrate = false;
			}
			else
			{
				alwaysVibrate = true;
				silentVibrate = false;
			}
		}
		catch(Exception ex)
		{
			SessionLog.logError("EAS information incomplete. EAS not installed.");
			return;
		}

		String signature = "Sent from Samsung Mobile";
		int peakSyncStart;
		int peakSyncEnd;
		int randomDelayForCalendarSync;
		int peakSyncType;
		int offPeakSyncType;
		int offPeakSyncDays;
		int offPeakSyncEnabled;
		int downloadAttachments;
		boolean isDefault;
		int testConfigCode;

		try
		{
			try {
				// The signature is optional. A missing field 14 keeps the default text.
				signature = fields[14];
			} catch (Exception e) {
				//Ignore
			}

			peakSyncStart = 540;
			peakSyncEnd = 1020;
			randomDelayForCalendarSync = -2;
			// Past field 15, the block is all or nothing: once more than 15 fields exist, fields
			// 16 to 22 must all be present, or the outer catch aborts the install.
			if(fields.length > 15)
			{
				if (fields[15].length() != 0)
				{
					peakSyncStart = Integer.parseInt(fields[15]);
				}
				if (fields[16].length() != 0)
				{
					peakSyncEnd = Integer.parseInt(fields[16]);
				}
				if (fields[17].length() != 0)
				{
					randomDelayForCalendarSync = Integer.parseInt(fields[17]);
				}
				peakSyncType = (fields[18].length() == 0) ? 0 : Integer.parseInt(fields[18]);
				offPeakSyncType = (fields[19].length() == 0) ? 0 : Integer.parseInt(fields[19]);
				offPeakSyncDays = (fields[20].length() == 0) ? 3 : Integer.parseInt(fields[20]);
				// An off-peak day count of -1 switches off-peak sync off (0). Any other value, the
				// default 3 included, switches it on (1).
				offPeakSyncEnabled = (offPeakSyncDays == -1) ? 0 : 1;
				if (fields[21].length() != 0)
				{
					downloadAttachments = fields[21].equalsIgnoreCase("YES") ? 1 : 0;
				}
				else
				{
					downloadAttachments = 1;
				}
				isDefault = (fields[22].length() == 0) ? true : fields[22].equalsIgnoreCase("YES");
			}
			else
			{
				peakSyncType = 0;
				offPeakSyncType = 0;
				offPeakSyncDays = 3;
				offPeakSyncEnabled = 1;
				downloadAttachments = 1;
				isDefault = true;
			}

			// Hash of every setting except the identity fields (domain, user, server and email are
			// compared separately by hasChanged). updateAccount compares this code to decide
			// whether the per-setting calls must be reapplied.
			testConfigCode = (password + accountName + acceptAllSSLCertificates + useSSL +
					certificate + certificatePassword + pastDays +
					syncInterval + vibrateMode + signature + peakSyncStart + peakSyncEnd +
					"62" + randomDelayForCalendarSync + peakSyncType + offPeakSyncType +
					offPeakSyncDays + "true" + downloadAttachments + offPeakSyncEnabled
					+ isDefault).hashCode();
		}
		catch(Exception ex)
		{
			SessionLog.logError("EAS information incomplete. EAS not installed.");
			return;
		}


		// Checks run in order: UUID first, then the server, domain and user triple. The email
		// field may be empty, because an empty email means removal.
		if (!isNotEmpty(uuid))
		{
			SessionLog.logError("EAS UUID invalid. EAS not installed.");
			return;
		}
		else if((isNotEmpty(server) && isNotEmpty(domain) && isNotEmpty(user)) == false)
		{
			SessionLog.logError("EAS required fields incomplete. EAS not installed.");
			return;
		}

		// Normalizing before any lookup lets braced, parenthesized or undashed forms of the same
		// UUID match the stored record.
		uuid = normalizeUuid(uuid);

		if (!isNotEmpty(email))
		{
			//An empty email removes the account if it exists.
			deleteAccountByUuid(uuid);
			return; //End of remove account
		}

		// No stored record means a new install; an existing record is updated only if the
		// hasChanged or expiry test below passes.
		account = findAccount(uuid);

		if (account == null)
		{
			//install new account
			createAccount(uuid, server, domain, email, user, password, accountName, acceptAllSSLCertificates, useSSL,
					certificate, certificatePassword, pastDays, syncInterval, alwaysVibrate, silentVibrate, signature, peakSyncStart, peakSyncEnd,
					62, randomDelayForCalendarSync, peakSyncType, offPeakSyncType,
					offPeakSyncDays, true, downloadAttachments, offPeakSyncEnabled
					,isDefault, testConfigCode);
		}
		else
		{
			//Check if certificate is expiring
			boolean certExpiring = false;

			if (certificate != null && !certificate.trim().equals(""))
			{
				// The expiry check runs only when a non-blank certificate reference is configured.
				certExpiring = CertExpirationStore.getInstance(context).isCertExpiring2(certificate);
			}

			//Update only when the configuration changed or the certificate is expiring
			if (account.hasChanged(domain, user, server, email, testConfigCode) || certExpiring)
			{
				updateAccount(account, server, domain, email, user, password, accountName, acceptAllSSLCertificates, useSSL,
						certificate, certificatePassword, pastDays, syncInterval, alwaysVibrate, silentVibrate, signature, peakSyncStart, peakSyncEnd,
						62, randomDelayForCalendarSync, peakSyncType, offPeakSyncType,
						offPeakSyncDays, true, downloadAttachments, offPeakSyncEnabled
						,isDefault, testConfigCode, certExpiring);
			}
		}
	}

	/**
	 * Drops the first record whose UUID equals uuid exactly and rewrites the info file. If nothing
	 * matches, only a message is logged and the file stays untouched.
	 */
	private void removeAccount(String uuid)
	{
		int index = -1;

		// The loop condition stops at the first match, so later duplicates, if any, are left
		// alone.
		for (int i = 0; (i < accounts.size()) && (index == -1); i++)
		{
			if ((accounts.get(i).getUuid()).equals(uuid))
			{
				index = i;
			}
		}

		if (index != -1)
		{
			accounts.remove(index);
			DebugLogger.logInfo("Samsung", "EAS Account information removed for UUID: " + uuid);
			SamsungInfoFiles.saveEasInfo(accounts);
		}
		else
		{
			DebugLogger.logInfo("Samsung", "UUID not found in order to delete.");
		}
	}

	/**
	 * Returns the first record with an exactly equal UUID, or null, so callers need to pass a
	 * normalized UUID.
	 */
	private ApnRecordStore findAccount(String targetUuid)
	{
		ApnRecordStore targetAccount = null;
		int index = -1;

		for (int i = 0; (i < accounts.size()) && (index == -1); i++)
		{
			if ((accounts.get(i).getUuid()).equals(targetUuid))
			{
				index = i;
			}
		}

		if (index != -1)
		{
			targetAccount = accounts.get(index);
			DebugLogger.logInfo("Samsung", "UUID found: " + targetAccount.getDescription());
		}
		else
		{
			DebugLogger.logInfo("Samsung", "UUID not found.");
		}

		return targetAccount;
	}

	/**
	 * Same deletion as deleteAccount, but the record is found by UUID first.
	 */
	private void deleteAccountByUuid(String uuid)
	{
		try
		{
			ApnRecordStore account = findAccount(uuid);

			if (account == null)
			{
				// Without a stored record nothing is deleted on the device, even if the API would
				// still find a matching account.
				return;
			}

			long testID = account.getAccountId();
			long apiAccountID = exchangeApi.lookupAccountId(account.getDomain(), account.getUser(), account.getServer());

			DebugLogger.logInfo("Samsung", "DeleteEASAccount: ID from File:" + testID + " ID from API:" + apiAccountID);

			//Prefer the ID reported by the API when it differs and is valid.
			if (apiAccountID != testID && apiAccountID != -1L)
			{
				testID = apiAccountID;
			}
			exchangeApi.deleteAccount(testID);
			if(Build.VERSION.SDK_INT >= 14) {
				sendAccountsChangedBroadcast();
			}
			removeAccount(uuid);

			DebugLogger.logInfo("Samsung", "Exchange account deleted. Account ID:" + testID);
		}
		catch (Exception ex)
		{
            DebugLogger.logError("Samsung", "KnoxStandard.deleteAccount(String):", ex);
		}

	}

	/**
	 * Adds a new EAS account on the device and records it. The certificate has to be loaded first:
	 * a source that yields no bytes leaves accountID at -1, so no account is created.
	 */
	protected void createAccount(String uuid, String server, String domain, String email, String user,
			String password, String accountName, boolean acceptAllSSLCertificates, boolean useSSL, String certificateLocation,
			String certificatePassword, int pastDays, int syncInterval, boolean alwaysVibrate, boolean silentVibrate, String signature, int peakSyncStart,
			int peakSyncEnd, int peakSyncDays, int randomDelayForCalendarSync, int peakSyncType,
			int offPeakSyncType, int offPeakSyncDays, boolean allowRoamingSync, int downloadAttachments, int offPeakSyncEnabled
			,boolean isDefault, int testConfigCode)
	{

		long accountID = -1;
		CertificateData certData = new CertificateData();

		certData.certBytes = null;
		certData.source = certificateLocation;
		certData.password = AesStore.getInstance().encryptString(certificatePassword);

		// There are three outcomes: a source with bytes creates the account, a source without
		// bytes creates nothing, and an empty source creates the account without a certificate.
		if (loadExchangeCertificate(certData, context))
		{
			if (certData.certBytes != null)
			{
				accountID = exchangeApi.addNewAccount(accountName, email, user, domain, pastDays, randomDelayForCalendarSync, isDefault, user,
						"12.0", signature, alwaysVibrate, silentVibrate, server, useSSL, false, acceptAllSSLCertificates, password, "");
			}

		}
		else
		{
			//If no certificate is required
			accountID = exchangeApi.addNewAccount(accountName, email, user, domain, pastDays, randomDelayForCalendarSync, isDefault, user,
					"12.0", signature, alwaysVibrate, silentVibrate, server, useSSL, false, acceptAllSSLCertificates, password, "");

		}

		// addNewAccount reports failure as -1, and the skipped case above also stays -1. Both only
		// log a session error and store no record.
		if (accountID != -1)
		{
			exchangeApi.setSignature(signature, accountID);

			if (certData.certBytes != null)
			{
				exchangeApi.setClientAuthCert(certData.certBytes, AesStore.getInstance().decrypt(certData.password), accountID);
				DebugLogger.logInfo("Samsung", "Client Authentication Certificate set.  Account ID used: " + accountID);
			}

			// The stored record carries the encrypted config code, and addAccount replaces any
			// record with the same UUID before the file is saved.
			addAccount(new ApnRecordStore(uuid, accountID, domain, user, server, email, AesStore.getInstance().encryptString(Integer.toString(testConfigCode))));
			SamsungInfoFiles.saveEasInfo(accounts);
		}
		else
		{
			SessionLog.logError("Samsung exchange configuration failed.");
		}

	}

	/**
	 * Keeps at most one record per UUID: a matching record is replaced in place, otherwise the new
	 * one is appended.
	 */
	protected void addAccount(ApnRecordStore newAccount)
	{
		for (int i = 0; i < accounts.size(); i ++)
		{
			if (accounts.get(i).getUuid().equals(newAccount.getUuid()))
			{
				accounts.set(i, newAccount);
				return;
			}
		}
		accounts.add(newAccount);
	}

	/**
	 * Brings an existing device account in line with the parsed settings. It changes the identity
	 * fields first, reapplies every setting only if the config code differs, then replaces the
	 * stored record.
	 */
	protected void updateAccount(ApnRecordStore oldAccount, String server, String domain, String email, String user, String password, String accountName,
			boolean acceptAllSSLCertificates, boolean useSSL, String certificateLocation, String certificatePassword, int pastDays, int syncInterval,
			boolean alwaysVibrate, boolean silentVibrate, String signature, int peakSyncStart, int peakSyncEnd, int peakSyncDays, int randomDelayForCalendarSync,
			int peakSyncType, int offPeakSyncType, int offPeakSyncDays, boolean allowRoamingSync, int downloadAttachments, int offPeakSyncEnabled
			,boolean isDefault, int testConfigCode, boolean reapplyCert)
	{

		long accountID = oldAccount.getAccountId();

		//Any BaseValue parameters changed?
		if ((!(oldAccount.getDomain().equals(domain))) ||
				(!(oldAccount.getServer().equals(server))) ||
				(!(oldAccount.getEmail().equals(email))) ||
				(!(oldAccount.getUser().equals(user))))
		{
			// The API can return a new account ID for the changed identity, and all later calls
			// use it.
			long newAccountID = exchangeApi.setAccountBaseParameters(user, domain, email, server, accountID);
			DebugLogger.logInfo("Samsung", "Set new Base Parameters. AccountID:" + newAccountID +
					" NewUser:" + ((user != null) ? user : "null") +
					" NewDomain:" + ((domain != null) ? domain : "null") +
					" NewEmail:" + ((email != null)? email: "null") +
					" NewServer:" + ((server != null) ? server: "null"));

			if (newAccountID < 0)
			{
				DebugLogger.logError("Samsung", "Failed to update: AccountID:" + accountID +
						" User:" + oldAccount.getUser() + " Domain:" + oldAccount.getDomain() + " Email:" + oldAccount.getEmail() + " Server:" + oldAccount.getServer());
				// A negative ID aborts the update, leaving both the stored record and the file
				// unchanged.
				return;
			}
			accountID = newAccountID;
		}
		
		// An equal code means none of the hashed settings changed. Then only an expiring
		// certificate, passed as reapplyCert, needs work.
		if (!Integer.toString(testConfigCode).equals(oldAccount.getConfigCode()))
		{
			exchangeApi.setPassword(password, accountID);
			DebugLogger.logInfo("Samsung", "Password set");

			exchangeApi.setAccountName(accountName, accountID);
			DebugLogger.logInfo("Samsung", "Account name set:" + accountName);

			exchangeApi.setAcceptAllCertificates(acceptAllSSLCertificates, accountID);
			DebugLogger.logInfo("Samsung", "Accept All Certificates set");

			exchangeApi.setSSL(useSSL, accountID);
			DebugLogger.logInfo("Samsung", "Use SSL set:" + useSSL);

			exchangeApi.setPastDaysToSync(pastDays, accountID);
			DebugLogger.logInfo("Samsung", "Past Days Sync set:" + pastDays);

			exchangeApi.setSyncInterval(syncInterval, accountID);
			DebugLogger.logInfo("Samsung", "Sync interval set");

			// Silent wins over always only when both flags are set. With neither set, both vibrate
			// options are switched off.
			if (alwaysVibrate && !silentVibrate) {
				exchangeApi.setAlwaysVibrateOnEmailNotification(true, accountID);
				DebugLogger.logInfo("Samsung", "Always vibrate set");
			} else if (silentVibrate) {
				exchangeApi.setSilentVibrateOnEmailNotification(true, accountID);
				DebugLogger.logInfo("Samsung", "Vibrate when silent set");
			} else {
				exchangeApi.setAlwaysVibrateOnEmailNotification(false, accountID);
				exchangeApi.setSilentVibrateOnEmailNotification(false, accountID);
				DebugLogger.logInfo("Samsung", "Never vibrate set");
			}

			exchangeApi.setSignature(signature, accountID);
			DebugLogger.logInfo("Samsung", "Signature set: " + signature);

			// An empty certificate reference leaves the account's existing client certificate as
			// it is.
			if (!certificateLocation.equals(""))
			{
				setClientCertificate(certificateLocation, certificatePassword, accountID);
			}
		}
		else
		{
			if (reapplyCert)
			{
				setClientCertificate(certificateLocation, certificatePassword, accountID);
			}
		}
		
		if(Build.VERSION.SDK_INT >= 14) {
			sendAccountsChangedBroadcast();
		}

		ApnRecordStore newData = new ApnRecordStore(oldAccount.getUuid(), accountID, domain, user, server, email, AesStore.getInstance().encryptString(Integer.toString(testConfigCode)));
		
		// Removing and then appending moves the record to the end of the list. The file is
		// rewritten with the new ID and config code.
		accounts.remove(oldAccount);
		accounts.add(newData);

		SamsungInfoFiles.saveEasInfo(accounts);
	}

	//End of EAS config

	//Common Policies
	protected void clearPassword()
	{
		// RemoteReset reaches this method; it hands a null argument to the manager's reboot call.
		policyManager.reboot(null);
	}

	protected void setMinPasswordComplexChars(int minimumComplexChars)
	{
		policyManager.setMinPasswordComplexChars(adminComponent, minimumComplexChars);
		DebugLogger.logInfo("Samsung", "Minimum password complex chars set");
	}

	protected void setPasswordHistory(int passwordHistory)
	{
		policyManager.setPasswordHistory(adminComponent, passwordHistory);
		DebugLogger.logInfo("Samsung", "Password history set");
	}

	protected void setSdCardEncryption(boolean required)
	{
		// The same flag goes to both the device-policy helper and the misc policy, so the two
		// settings stay in step.
		devicePolicy.setRequireStorageCardEncryption(adminComponent, required);
		miscPolicy.setExternalStorageEncryption(required);
	}


	//device based encryption
	protected void setDeviceEncryption(boolean required)
	{
		devicePolicy.setRequireDeviceEncryption(adminComponent, required);
		miscPolicy.setInternalStorageEncryption(required);
	}

	/**
	 * A failure is logged and swallowed, so account changes never fail because of the broadcast.
	 */
	public void sendAccountsChangedBroadcast() {
		try {
			exchangeApi.sendAccountsChangedBroadcast();
		} catch (Exception ex) {
			DebugLogger.logError("Samsung", "Failed sending an account changed Broadcast. Exception: " + ex.getMessage());

		}
	}

	/**
	 * Empty here, and apply() calls it after configure(). A subclass can override it to finish
	 * deferred work.
	 */
	public void applyPendingSettings() {

	}
	/**
	 * Turns Bluetooth off and then polls once a second while the adapter reports
	 * STATE_TURNING_OFF, at most 60 times, so the wait is capped at about a minute. Without an
	 * adapter nothing happens.
	 */
	protected void disableBluetoothAndWait() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		int refreshIteration = 60;

		if (btAdapter != null) {
			btAdapter.disable();
			while (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF && refreshIteration > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
                    // An interrupt is logged and the loop carries on counting down, so the wait
                    // still ends within the cap.
                    DebugLogger.logError("Samsung", "Failed while sleeping waiting for BlueTooth to turn off.  Exception: ", ex);
				}
				refreshIteration -= 1;
                DebugLogger.logInfo("Samsung", "Bluetooth turning off.");
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPaused() {
		return paused;
	}


	protected void storeCertificate(String certificateType, byte[] payloadBytes)
	{
		// The type strings used here are "PKCS12" and "CERT".
		miscPolicy.installCertificateWithType(certificateType, payloadBytes);
	}

	/**
	 * Session entry, step one. The configuration file was read when this reader was built; the
	 * stored account records are read again so that apply works on the records as they are now.
	 */
	public void load()
	{
		accounts = SamsungInfoFiles.loadEasInfo();
	}

	/**
	 * Session entry, step two: applies the configuration, then what it gathered for afterwards
	 * (icon, media, certificate removal).
	 */
	public void apply()
	{
		configure();
		applyPendingSettings();
	}

	/**
	 * Below ICE_CREAM_SANDWICH the device API adds no accounts (see the SDK checks of the account
	 * paths), so there is nothing to apply there but the notice.
	 */
	public void applyLegacyAccounts()
	{
		DebugLogger.logInfo("Samsung", "Accounts are not applied below ICE_CREAM_SANDWICH");
	}

	public boolean hasEmailAccounts()
	{
		// Answers from the stored info file, not from the device.
		return SamsungInfoFiles.hasEmailInfo();
	}

	public boolean hasExchangeAccounts()
	{
		return SamsungInfoFiles.hasEasInfo();
	}

    /**
     * All steps share one try block, so an exception in an earlier step skips every later one. For
     * example, a black-list entry without a name throws on detail[1] and skips the password,
     * hardware, encryption and roaming steps.
     */
    public void configure()
    {
        try
        {
            applyExchangeAccountPolicy();
            applyApplicationPolicy();
            applyPasswordPolicy();
            applyHardwarePolicy();
            applyEncryptionPolicy();
            applyRoamingPolicy();
        }
        catch (Exception ex)
        {
            DebugLogger.logError("Samsung", "Failed while configuring Samsung. Exception: " + ex.getMessage());
        }
    }

	//Beginning of applyApplicationPolicy()
	private void applyApplicationPolicy()
	{
		ArrayList<String> values;
		String value;
		String name;
		String command;

		// Both lists are cleared on every run, so after it they hold only what this
		// configuration's "add" entries put back.
		applicationPolicy.clearWhiteList();
		applicationPolicy.clearBlackList();

		if (listMap.containsKey("Samsung.SamsungApplicationPolicy.EnableAndroidMarket"))
		{
			values = getList("Samsung.SamsungApplicationPolicy.EnableAndroidMarket");

			for (int i = 0; i < values.size(); i ++)
			{
				// Each value is applied in turn and the last one wins: "0" disables the market,
				// and any other value enables it.
				if (((values.get(i)).equals("0")))
				{
					applicationPolicy.disableMarket();
					DebugLogger.logInfo("Samsung", "Disabled Android Market");
                }
				else
				{
					applicationPolicy.enableMarket();
					DebugLogger.logInfo("Samsung", "Enabled Android Market");
                }
            }
        }

		if (listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungBlackListPolicy"))
		{
			values = getList("Samsung.SamsungApplicationPolicy.SamsungBlackListPolicy");

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				// Entries have the form "command,packageName". A command other than "add" or
				// "delete" is ignored without a log.
				String[] detail = value.split(",");
				command = detail[0];
				name = detail[1];

				if (command.equalsIgnoreCase("add"))
				{
					boolean result = applicationPolicy.addToBlackList(name);
					DebugLogger.logInfo("Samsung", "addAppPackageNameToBlackList: " + name + " result: " + result);
				}
				else if (command.equalsIgnoreCase("delete"))
				{
					boolean result = applicationPolicy.removeFromBlackList(name);
					DebugLogger.logInfo("Samsung", "removeAppPackageNameFromBlackList: " + name + " result: " + result);
				}
			}

		}

		if (listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungWhiteListPolicy"))
		{
			values = getList("Samsung.SamsungApplicationPolicy.SamsungWhiteListPolicy");

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				String[] detail = value.split(",");
				command = detail[0];
				name = detail[1];

				if (command.equalsIgnoreCase("add"))
				{
					boolean result = applicationPolicy.addToWhiteList(name);
					DebugLogger.logInfo("Samsung", "addAppPackageNameToWhiteList: " + name + " result: " + result);
				}
				else if (command.equalsIgnoreCase("delete"))
				{
					boolean result = applicationPolicy.removeFromWhiteList(name);
					DebugLogger.logInfo("Samsung", "removeAppPackageNameFromWhiteList: " + name + " result: " + result);
				}
			}

		}


		/* Install app, requires a full file system path */
		if (listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungApplicationInstallRemoveUpdatePolicy"))
		{
			values = getList("Samsung.SamsungApplicationPolicy.SamsungApplicationInstallRemoveUpdatePolicy");

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				String[] detail = value.split(",");
				command = detail[0];
				name = detail[1];

				// The install entry is "install,apkPath", and it is skipped when the same version
				// of that package is already installed.
				if (command.equalsIgnoreCase("install"))
				{
                    if (!isApkInstalled(name))
                    {
                        applicationPolicy.installApp(name, false);
                        DebugLogger.logInfo("Samsung", "Installed application");
                    }
                }
                else if (command.equalsIgnoreCase("update"))
                {
                    // Update uses the same guard as install, so it runs only when the archive's
                    // version is not the one installed.
                    if (!isApkInstalled(name))
                    {
                        applicationPolicy.updateApp(name);
                        DebugLogger.logInfo("Samsung", "Updated application");
                    }
                }
                else if (command.equalsIgnoreCase("remove"))
                {
                    String packageName = "";
                    try
                    {
                        // The remove entry is "remove,apkPath,packageName". Without the third
                        // field the name stays "", and the isInstalled check below decides.
                        packageName = detail[2];
                    }
                    catch (ArrayIndexOutOfBoundsException ex)
                    {
                        DebugLogger.logError("Samsung", "No package name provided for application uninstall. Exception: " + ex.getMessage());
                    }

                    if (applicationPolicy.isInstalled(packageName))
                    {
						// The uninstall block is lifted first so that an earlier
						// setUninstallDisabled(true) for the package cannot stop this uninstall.
						applicationPolicy.setUninstallDisabled(packageName, false);
						applicationPolicy.uninstallApp(packageName, false);
                        DebugLogger.logInfo("Samsung", "Uninstalled application");
                    }
                    else
                    {
                        DebugLogger.logInfo("Samsung", "Cannot uninstall " + packageName + " because it is not installed.");
                    }
                }
                else
                {
                    DebugLogger.logWarning("Samsung", "Unknown policy command sent to InstallRemoveUpdate: " + command);
                }
			}
		}

		if (listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungApplicationEnableDisablePolicy"))
		{
			values = getList("Samsung.SamsungApplicationPolicy.SamsungApplicationEnableDisablePolicy");
			ArrayList<String> enable = new ArrayList<>();
			ArrayList<String> disable = new ArrayList<>();

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				String[] detail = value.split(",");
				// Entries have six fields: name, app enabled, install allowed, uninstall allowed,
				// wipe data, delete managed info. parseBoolean returns null for any other word,
				// which leaves that aspect untouched.
				name = detail[0];
				Boolean installEnable = parseBoolean(detail[1]);
				Boolean installationEnable = parseBoolean(detail[2]);
				Boolean uninstallEnable = parseBoolean(detail[3]);
				Boolean dataWipe = parseBoolean(detail[4]);
				Boolean delete = parseBoolean(detail[5]);

				//Enable/disable app
				if (installEnable != null)
				{
					if (installEnable)
					{
						enable.add(name);
					}
					else
					{
						disable.add(name);
					}
				}

				//Enable/disable install
				if (installationEnable != null)
				{
					if (installationEnable)
					{
						applicationPolicy.enableInstallation(name);
						DebugLogger.logInfo("Samsung", "Application install enabled");

					}
					else
					{
						applicationPolicy.disableInstallation(name);
						DebugLogger.logInfo("Samsung", "Application install disabled");
					}
				}

				//Enable / disable uninstall of apk
				if (uninstallEnable != null)
				{
					// The policy call takes "disabled", so the allow flag is inverted: "yes" gives
					// false, meaning uninstall is allowed.
					applicationPolicy.setUninstallDisabled(name, !(uninstallEnable.booleanValue()));
					DebugLogger.logInfo("Samsung", (uninstallEnable) ? "Application uninstall enabled" : "Application uninstall disabled");
				}

				//Wipe app data
				if (dataWipe != null)
				{
					if (dataWipe)
					{
						applicationPolicy.wipeData(name);
						// Also clears locally stored data for the one package name that
						// deleteNitroDeskConfig matches.
						deleteNitroDeskConfig(name);
						DebugLogger.logInfo("Samsung", "Wipe application data");
					}
				}

				//Delete managed app info
				if (delete != null)
				{
					if (delete)
					{
						applicationPolicy.deleteManagedInfo(name);
						DebugLogger.logInfo("Samsung", "Deleted managed app info");
					}
				}
			}
			//Enabling/disabling of the application can handle several apps at once, so the set of values to be
			//enabled and disabled is built up then set at the end.
			if (enable.size() > 0)
			{
				setApplicationsEnabled(enable, true);
			}
			if (disable.size() > 0)
			{
				// Disabling runs after enabling, so a name listed with both settings ends
				// disabled.
				setApplicationsEnabled(disable, false);
			}
		}
	}

	protected void setApplicationsEnabled(ArrayList<String> names, boolean value)
	{
		for (String element : names)
		{
			// Each name is set one at a time, and a single summary message is logged for the whole
			// batch.
			applicationPolicy.setAppState(element, value);
		}
		DebugLogger.logInfo("Samsung", ((value) ? "Enabled application" : "Disabled application"));
	}

	/**
	 * Installs a device certificate from a configured reference. "(SCEP)" requests one in the
	 * keychain context and stores it as PKCS12; any other non-empty value goes to
	 * installCertificate. Null or "" does nothing.
	 */
	protected void installSecurityCertificate(String certificate)
	{
		byte[] certBytes;

		if ((!"".equals(certificate)) && (certificate != null))
		{
			DebugLogger.logDebug("Samsung", "Samsung security certificate present: true");

			if (certificate.contains("(SCEP)"))
			{
				DebugLogger.logDebug("Samsung", "Attempting SCEP request for Samsung security certifcate.");
				//SCEP Reference - If "cert" contains "(SCEP) we have a SCEP request
				String request = certificate.replace("(SCEP)", "");

				PkcsCertificate samsungCert = CertificatesAPI.retrieveCertificate(request, EnrollmentAPI.CertContext.Keychain);
				if (samsungCert != null)
				{
					certBytes = samsungCert.getCertificateBytes();
					storeCertificate("PKCS12", certBytes);
					DebugLogger.logInfo("Samsung", "Certificate installed");
				}
				else
				{
					SessionLog.logError("Certificate installation failed.");
					DebugLogger.logError("Samsung", "SCEP Request failed");
				}
			}
			else
			{
				DebugLogger.logDebug("Samsung", "Attempting to parse Samsung security certifcate.");
				installCertificate(certificate);
			}
			// This message is logged after every non-empty reference, including failed requests.
			DebugLogger.logDebug("Samsung", "Samsung security certificate successfully parsed.");
		}
	}

	protected Boolean parseBoolean(String value)
	{
		// The match ignores case: "enabled" or "yes" give TRUE, "disabled" or "no" give FALSE, and
		// anything else, "" included, gives null.
		if (value.equalsIgnoreCase("enabled") || value.equalsIgnoreCase("yes"))
		{
			return Boolean.TRUE;
		}
        if (value.equalsIgnoreCase("disabled") || value.equalsIgnoreCase("no"))
        {
            return Boolean.FALSE;
        }
		return null;
	}

	/**
	 * Stores a certificate given inline or by file path. Only the bytes are passed on, and the
	 * type is chosen from the form: an inline password or a ".P12" file means PKCS12, otherwise
	 * CERT.
	 */
	private void installCertificate(String certificate)
	{
		String message;
		byte[] contents;
		String encodedCertificate = "";
		String password = "";

		if (certificate.contains("::"))
		{
			// The payload follows the first "::", and an optional password follows a second. For
			// "x::DATA::pw", encodedCertificate is "DATA" and the type is PKCS12; for "x::DATA"
			// the type is CERT.
			String certCombined = certificate.substring(certificate.indexOf("::") + 2);
			encodedCertificate = certCombined;
			if (certCombined.contains("::"))
			{
				encodedCertificate = certCombined.substring(0, certCombined.indexOf("::"));
				password = certCombined.substring(certCombined.indexOf("::") + 2);
			}
            
            try
            {
                contents = PayloadEncoder.decode(encodedCertificate);
                storeCertificate(("".equals(password)) ? "CERT" : "PKCS12", contents);
                message = "Certificate installed";
            }
            catch (IOException ex)
            {
                message = "Certificate could not be decoded";
            }
		}
		else
		{
			contents = readFileBytes(certificate);
			message = "Certificate could not be read";
			if (contents != null)
			{
				// The suffix test upper-cases with Locale.US, so ".p12" also counts, whatever the
				// device's default locale.
				storeCertificate((certificate.toUpperCase(Locale.US).endsWith(".P12")) ? "PKCS12": "CERT", contents);
				message = "Certificate installed";
			}
		}

		DebugLogger.logInfo("Samsung", message);
	}

	/**
	 * True only when the archive can be read, its package is installed, and the installed
	 * versionCode equals the archive's versionCode.
	 */
	private boolean isApkInstalled(String apkPath)
	{
		// Check if the same version of the Apk is already installed
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
		int apkVersion;

		if (packageInfo != null)
		{
			try
			{
				apkVersion = packageManager.getPackageInfo(packageInfo.packageName, 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException ex)
			{
                DebugLogger.logError("Samsung", "NameNotFoundException: " + ex.getMessage());
				// A package that is not installed gets -1, which cannot equal the archive's
				// versionCode in the check below.
				apkVersion = -1;
			}
			
			if (applicationPolicy.isInstalled(packageInfo.packageName) && (apkVersion == packageInfo.versionCode))
			{
				return true;
			}
		}
		else
		{
			DebugLogger.logInfo("Samsung", "Apk " + apkPath + " was not found.");
		}
		return false;
	}

	//Applying Hardware Policy
	private void applyHardwarePolicy()
	{
		ArrayList<String> values;
		String value;

		//Either the Misc or the Restriction key is accepted
		if (listMap.containsKey("Samsung.SamsungMiscPolicy.CameraState") || listMap.containsKey("Samsung.SamsungRestrictionPolicy.CameraState"))
		{
			// When both keys are present, the Misc key is used and the Restriction key is ignored.
			// The other hardware and encryption settings follow the same rule.
			String packageSetting = "Samsung.SamsungMiscPolicy.CameraState";
			if (!listMap.containsKey("Samsung.SamsungMiscPolicy.CameraState"))
				packageSetting = "Samsung.SamsungRestrictionPolicy.CameraState";
			values = getList(packageSetting);

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				// Only "1" turns the feature on; any other value turns it off, and if there are
				// several values, the last one wins.
				miscPolicy.setCameraState(value.equals("1"));
				DebugLogger.logInfo("Samsung", "Camera state set");
			}
		}

		if (listMap.containsKey("Samsung.SamsungMiscPolicy.MicrophoneState") || listMap.containsKey("Samsung.SamsungRestrictionPolicy.MicrophoneState"))
		{
			String packageSetting = "Samsung.SamsungMiscPolicy.MicrophoneState";
			if (!listMap.containsKey("Samsung.SamsungMiscPolicy.MicrophoneState"))
				packageSetting = "Samsung.SamsungRestrictionPolicy.MicrophoneState";
			values = getList(packageSetting);

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				miscPolicy.setMicrophoneState((value.equals("1")));
				DebugLogger.logInfo("Samsung", "Microphone state set");
			}
		}

		if (listMap.containsKey("Samsung.SamsungMiscPolicy.WiFiState") || listMap.containsKey("Samsung.SamsungRestrictionPolicy.WiFiState"))
		{
			String packageSetting = "Samsung.SamsungMiscPolicy.WiFiState";
			if (!listMap.containsKey("Samsung.SamsungMiscPolicy.WiFiState"))
				packageSetting = "Samsung.SamsungRestrictionPolicy.WiFiState";
			values = getList(packageSetting);

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				miscPolicy.setWiFiState((value.equals("1")));
				DebugLogger.logInfo("Samsung", "WiFi State set");
			}
		}

		if (listMap.containsKey("Samsung.SamsungMiscPolicy.BluetoothState") || listMap.containsKey("Samsung.SamsungRestrictionPolicy.BluetoothState"))
		{
			String packageSetting = "Samsung.SamsungMiscPolicy.BluetoothState";
			if (!listMap.containsKey("Samsung.SamsungMiscPolicy.BluetoothState"))
				packageSetting = "Samsung.SamsungRestrictionPolicy.BluetoothState";
			values = getList(packageSetting);

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				if (!value.equals("1"))
				{
					// The adapter is switched off, waiting up to a minute, before the policy state
					// is set, so that the radio is not left on when the policy disables it.
					disableBluetoothAndWait();
				}
				miscPolicy.setBluetoothState((value.equals("1")));
				DebugLogger.logInfo("Samsung", "Blue Tooth State set");
			}
		}
	}

	private void applyPasswordPolicy()
	{
		ArrayList<String> values;

		if (listMap.containsKey("Samsung.SamsungDevicePolicy.RemoteReset"))
		{
			values = getList("Samsung.SamsungDevicePolicy.RemoteReset");
			for (int i = 0; i < values.size(); i ++)
			{
				if ((values.get(i).equals("1")))
				{
					// Each "1" in the list triggers clearPassword, so duplicates repeat it.
					clearPassword();
				}
			}
		}

		// Complexity and history are applied only while the EnableRequired client flag is set.
		// Otherwise, if a password policy was set earlier, both are reset to 0.
		if (ClientProperties.getFlag("PasswordSecurity.EnableRequired", false))
		{

			if (listMap.containsKey("Samsung.SamsungDevicePolicy.MinPasswordComplexChars"))
			{
				values = getList("Samsung.SamsungDevicePolicy.MinPasswordComplexChars");

				for (int i = 0; i < values.size(); i ++)
				{
					// A non-numeric value throws, and configure() then skips the remaining steps.
					setMinPasswordComplexChars(Integer.parseInt(values.get(i)));
				}

			}

			if (listMap.containsKey("Samsung.SamsungDevicePolicy.PasswordHistory"))
			{
				values = getList("Samsung.SamsungDevicePolicy.PasswordHistory");

				for (int i = 0; i < values.size(); i ++)
				{
					int history = Integer.parseInt(values.get(i));
					DebugLogger.logInfo("Samsung", "Setting password history to: " + history);
					setPasswordHistory(history);
				}
			}
		}
		else if(ClientProperties.getFlag("PasswordPolicySet", false))
		{
			setMinPasswordComplexChars(0);
			setPasswordHistory(0);
		}

	}

	/* Encryption Policy is Applied */
	private void applyEncryptionPolicy()
	{
		ArrayList<String> values;
		String value;

		if (listMap.containsKey("Samsung.SamsungMiscPolicy.StartDeviceEncryption") || listMap.containsKey("Samsung.SamsungSecurityPolicy.StartDeviceEncryption"))
		{
			String packageSetting = "Samsung.SamsungMiscPolicy.StartDeviceEncryption";
			if (!listMap.containsKey("Samsung.SamsungMiscPolicy.StartDeviceEncryption"))
				packageSetting = "Samsung.SamsungSecurityPolicy.StartDeviceEncryption";
			values = getList(packageSetting);

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				// "1" requires device encryption and any other value clears the requirement; the
				// helper and the misc policy are both set.
				setDeviceEncryption(value.equals("1"));
				DebugLogger.logInfo("Samsung", "Start device encryption");
			}
		}

		//Start SD Card Encryption
		if (listMap.containsKey("Samsung.SamsungMiscPolicy.StartSDCardEncryption") || listMap.containsKey("Samsung.SamsungSecurityPolicy.StartSDCardEncryption"))
		{
			String packageSetting = "Samsung.SamsungMiscPolicy.StartSDCardEncryption";
			if (!listMap.containsKey("Samsung.SamsungMiscPolicy.StartSDCardEncryption"))
				packageSetting = "Samsung.SamsungSecurityPolicy.StartSDCardEncryption";
			values = getList(packageSetting);

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				//If device encryption is also being started, remember the SD card setting for the next boot
				if(listMap.containsKey("Samsung.SamsungMiscPolicy.StartDeviceEncryption") || listMap.containsKey("Samsung.SamsungSecurityPolicy.StartDeviceEncryption")){
					ClientProperties.setBoolean("doSDCardEncryptionOnBootup", true);
					ClientProperties.setString("doSDCardEncryptionOnBootupValue", value);
				}
				// The SD card setting is applied now even when it is also saved for the next boot.
				setSdCardEncryption(value.equals("1"));

				DebugLogger.logInfo("Samsung", "Start SD card encryption");
			}
		}

		//Install certificates
		if (listMap.containsKey("Samsung.SamsungMiscPolicy.InstallCertificateWithType") || listMap.containsKey("Samsung.SamsungSecurityPolicy.InstallCertificateWithType"))
		{
			String packageSetting = "Samsung.SamsungMiscPolicy.InstallCertificateWithType";
			if (!listMap.containsKey("Samsung.SamsungMiscPolicy.InstallCertificateWithType"))
				packageSetting = "Samsung.SamsungSecurityPolicy.InstallCertificateWithType";
			values = getList(packageSetting);

			for (int i = 0; i < values.size(); i ++)
			{
				value = values.get(i);
				// Each value is a certificate reference in a form that installSecurityCertificate
				// accepts.
				installSecurityCertificate(value);
			}
			// Both keys are removed after installation, so a later configure() on the same reader
			// does not install the certificates again.
			listMap.remove("Samsung.SamsungMiscPolicy.InstallCertificateWithType");
			listMap.remove("Samsung.SamsungSecurityPolicy.InstallCertificateWithType");
		}
	}

//Applying Knox Roaming Policy
	
	private void applyRoamingPolicy() 
	{
        // Each roaming switch allows its feature only for the value "1". With several values, the
        // last one decides.
        ArrayList<String> values;
		
		//Data
		if (listMap.containsKey("Samsung.SamsungRoamingPolicy.RoamingData"))
		{	
			values = getList("Samsung.SamsungRoamingPolicy.RoamingData");
			for (int i = 0; i < values.size(); i ++)
			{
				roamingPolicy.setRoamingData((values.get(i).equals("1")));
				DebugLogger.logInfo("Samsung", "Allow roaming data set");
			}	
		}
		
		//Sync
		if (listMap.containsKey("Samsung.SamsungRoamingPolicy.RoamingSync"))
		{		
			values = getList("Samsung.SamsungRoamingPolicy.RoamingSync");
			for (int i = 0; i < values.size(); i ++)
			{
				roamingPolicy.setRoamingSync((values.get(i).equals("1")));
				DebugLogger.logInfo("Samsung", "Allow automatic sync while roaming set");	
			}
		}
			
		//Push
		if (listMap.containsKey("Samsung.SamsungRoamingPolicy.RoamingPush"))
		{
			values = getList("Samsung.SamsungRoamingPolicy.RoamingPush");
			for (int i = 0; i < values.size(); i ++)
			{
				roamingPolicy.setRoamingPush((values.get(i).equals("1")));
				DebugLogger.logInfo("Samsung", "Allow push while roaming set");
			}
		}
	}

	//End Roaming Policy
	
	public static class CertificateData
    {
        /**
         * Carries the loaded bytes, the reference (loadExchangeCertificate rewrites it for the
         * inline form) and the password, which callers here store encrypted and decrypt before
         * use.
         */
        public byte[] certBytes;
		public String source;
		public String password;
    }
}
