package com.Android.Afaria.samsung;

import android.os.RemoteException;
import com.Android.Afaria.tools.DebugLogger;

/**
 * <p>Title: AccountServiceWrapper</p>
 * <p>Description: Wrapper for the Samsung account service</p>
 */
public class AccountServiceWrapper extends SamsungPolicyBase {
	/**
	 * Shared by every caller of getInstance. The public constructors do not set it, so a wrapper
	 * built directly stays separate from this one.
	 */
	private static AccountServiceWrapper instance;
	
	/**
	 * Initializes a new account service wrapper.
	 * 
	 * @param object
	 * 		Reference to the service.
	 */
	public AccountServiceWrapper(Object object) {
		super(object);
	}
	
	/**
	 * Initializes a new account service wrapper.
	 * 
	 * @param object
	 * 		Reference to the service.
	 * @param policyId
	 *		Samsung policy id.
	 */
	public AccountServiceWrapper(Object object, String policyId) {
		super(object, policyId);
	}
	
	/**
	 * Retrieves a reference to an AccountServiceWrapper, rebinding the
	 * existing instance to the given service if one already exists.
	 * 
	 * @param object
	 * 		Reference to the service.
	 * @return A reference to an AccountServiceWrapper.
	 */
	static AccountServiceWrapper getInstance(Object object) {
		// The first call creates the wrapper, and later calls reuse it and only rebind it. Any
		// caller still holding an earlier reference therefore also talks to the newly given
		// service.
		if (instance == null) {
			instance = new AccountServiceWrapper(object);
		}
		else {
			instance.bind(object);
		}

		return instance;
	}
	
	/**
	 * Retrieves the account id for the email account.
	 *  
	 * @param domain
	 * 		The domain.
	 * @param userName
	 * 		The username.
	 * @param password
	 * 		The password.
	 * @return The account id, or -1 if it could not be retrieved.
	 */
	public long getAccountId(String domain, String userName, String password) {
		// -1 comes back unchanged in three cases: the policy id is 0, no service is bound, or the
		// call fails. Callers cannot tell these apart from the return value alone.
		long id = -1;
		try {
			// With a policy id of 0 or no service, the remote call is skipped and nothing is
			// logged, so the silent -1 leaves no trace.
			if (policyId != 0 && service != null) {
				id = service.getAccountId(policyId, domain, userName, password);
			}
		}	
		catch (RemoteException ex) {
			// RemoteException gets its own message so the log shows whether the cross-process call
			// failed rather than some other error.
			DebugLogger.logError("Samsung", "Failed to get account id. RemoteException: " + ex.getMessage());
		} 
		catch (Exception ex) {
			DebugLogger.logError("Samsung", "Failed to get account id. Exception: " + ex.getMessage());
		}
			
		return id;
	}
	
	/**
	 * Adds a new email account.
	 * 
	 * @param domain
	 * 		The domain.
	 * @param userName
	 * 		The username.
	 * @param password
	 * 		The password.
	 * @param accountType
	 * 		The account type.
	 * @param pop3ServerAddr
	 * 		The POP3 server address.
	 * @param pop3UserName
	 * 		The POP3 server username.
	 * @param pop3Password
	 * 		The POP3 server password.
	 * @param pop3NetLoginDomain
	 * 		The POP3 server domain.
	 * @param emailValuesProviderId
	 * 		The email values provider id.
	 * @param configuredEmailAddress
	 * 		The configured email address.
	 * @param signature
	 * 		The signature as specified by the user or organization.
	 * @param allowRoaming
	 * 		Determines if roaming is allowed.
	 * @param useTransportSecurity
	 * 		Determines if tranport security should be used.
	 * @param syncContacts
	 * 		The flag indicating whether to sync contacts.
	 * @param syncCalendar
	 * 		The flag indicating whether to sync calendar.
	 * @param syncEmail
	 * 		The flag indicating whether to sync email.
	 * @param syncTasks
	 * 		The flag indicating whether to sync tasks.
	 * @param displayName
	 * 		Account name.
	 * @param isDefaultAccount
	 * 		The flag indicating whether the account will be the default account.
	 * @return The id of the new account, or -1 on failure.
	 */
	public long addAccount(String domain, String userName, String password, int accountType, 
				String pop3ServerAddr, String pop3UserName, String pop3Password, String pop3NetLoginDomain, 
				int emailValuesProviderId, String configuredEmailAddress, String signature, 
				boolean allowRoaming, boolean useTransportSecurity, boolean syncContacts,
				boolean syncCalendar, boolean syncEmail, boolean syncTasks, 
				String displayName, boolean isDefaultAccount) {
		
		// Same -1 convention as getAccountId, but only RemoteException is caught. Any other
		// exception from the service propagates to the caller.
		long id = -1;
		try {
			if (policyId != 0 && service != null) {
				id = service.addAccount(policyId, domain, userName, password, accountType, 
						pop3ServerAddr, pop3UserName, pop3Password, pop3NetLoginDomain, 
						emailValuesProviderId, configuredEmailAddress, signature, allowRoaming, 
						useTransportSecurity, syncContacts, syncCalendar, syncEmail, syncTasks, 
						displayName, isDefaultAccount);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return id;
	}
	
	/**
	 * Applies the account changes.
	 */
	public void applyChanges() {
		try {
			if (policyId != 0 && service != null) {
				// Failures are only logged. The caller gets no signal whether the changes were
				// applied, or whether the call was skipped because the wrapper was unbound.
				service.applyChanges(policyId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
	}
	
	/**
	 * Every boolean method below has the same shape. It returns false when the policy id is 0 or
	 * no service is bound. It returns false with a log line on RemoteException. Otherwise it
	 * returns the service's own result, and other exceptions are not caught. A false result
	 * therefore does not say which case occurred.
	 */
	public boolean setIntSetting(int id, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setIntSetting(policyId, id, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}

	public boolean clearAccount(long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.clearAccount(policyId, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}

	/**
	 * The string is handed to the service as is, null included. What it names is decided by the
	 * service, not here.
	 */
	public boolean setStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	/**
	 * The flag is passed through untouched. The returned boolean is the service's success result,
	 * not the setting's new value.
	 */
	public boolean setBooleanSetting(boolean status, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setBooleanSetting(policyId, status, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean updateIntSetting(int id, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.updateIntSetting(policyId, id, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean deleteAccount(long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.deleteAccount(policyId, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean updateStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.updateStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean updateBooleanSetting(boolean status, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.updateBooleanSetting(policyId, status, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean removeIntSetting(int id, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.removeIntSetting(policyId, id, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean removeStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.removeStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean removeBooleanSetting(boolean status, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.removeBooleanSetting(policyId, status, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean enableStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.enableStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean enableBooleanSetting(boolean status, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.enableBooleanSetting(policyId, status, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean disableStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.disableStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean disableBooleanSetting(boolean status, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.disableBooleanSetting(policyId, status, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean lockStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.lockStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean lockBooleanSetting(boolean status, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.lockBooleanSetting(policyId, status, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean unlockStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.unlockStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean wipeStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.wipeStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
	
	public boolean resetStringSetting(String str, long accountId) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.resetStringSetting(policyId, str, accountId);
			}
		}
		catch (RemoteException ex) {
			DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
		}
		
		return result;
	}
}
