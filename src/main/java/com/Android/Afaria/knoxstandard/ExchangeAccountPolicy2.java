/*
 * Wraps a reflectively obtained device policy object and forwards Exchange account operations to
 * it by method name and parameter types, so the code compiles without the policy's own API. Each
 * public method looks up a Method on the class of the inherited policy field, invokes it through
 * ReflectionHelper and turns the returned Object into a long, boolean or String by parsing its
 * toString(). IOException and DisableKeyguardFeaturesMissingException are logged and replaced by a
 * default result, while other exceptions, such as a NumberFormatException from parsing, reach the
 * caller. One shared instance is created lazily through getInstance, so the manager passed first
 * decides which policy object every later caller uses.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Samsung KNOX ExchangeAccountPolicy wrapper class.
 *
 */
public class ExchangeAccountPolicy2 extends ReflectivePolicyBase{
	
	/**
	 * The single shared wrapper; it stays null until the first getInstance call and is never reset
	 * afterwards.
	 */
	private static ExchangeAccountPolicy2 instance;
	
	/**
	 * Private so that getInstance is the only way to build one; the base class gets the manager
	 * and the accessor name, and every method below uses the policy field it inherits.
	 */
	private ExchangeAccountPolicy2(Object enterpriseManager){
		super(enterpriseManager, "getExchangeAccountPolicy");
	}
	
	/**
	 * The enterpriseManager is used only on the first call. Later calls return the existing
	 * instance and ignore their argument.
	 */
	static ExchangeAccountPolicy2 getInstance(Object enterpriseManager){
		// Lazy creation: with no instance yet the wrapper is built from this argument, and any
		// non-null instance is returned unchanged.
		if(instance == null){
			instance = new ExchangeAccountPolicy2(enterpriseManager);
		}
		return instance;
	}
	
	/**
	 * Returns the id the policy reports for this domain, user and server triple, or 0 when the
	 * call fails or yields null.
	 */
	public long lookupAccountId(String domain, String user, String server){
		// 0 is the result for a failed lookup, unlike the -1 that the add methods return.
		long accountId = 0;
		// The three String classes must match the target signature exactly, because the lookup is
		// by name plus parameter types.
		Method m=ReflectionHelper.findMethod(policy.getClass(), "getAccountId", new Class[]{String.class, String.class, String.class});
		try {
			Object oAccountId = ReflectionHelper.invokeMethod(policy, m, domain, user, server);
			// The result is parsed from its text, so a returned Long 42 becomes "42" and then 42L;
			// text that is not a number throws NumberFormatException, which is not caught here.
			if(oAccountId!=null)
				accountId = Long.parseLong(oAccountId.toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return accountId;	
	}
	
	/**
	 * Creates an account from 18 settings and returns the new id, or -1 if the call fails or
	 * returns null.
	 */
	public long addNewAccount(String displayName, String emailAddress, String user, String domain, int pastDaysToSync, 
			int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature,
			boolean vibrateAlways, boolean vibrateWhenSilent, String server, 
			boolean ssl, boolean tls, boolean acceptAllCertificates, String 
			password, String pathPrefix) {
		// -1 marks failure so that callers can tell it apart from any id the policy returns.
		long accountId = -1;	
		
		// The type array has 18 entries that line up one by one with the 18 arguments passed
		// below, so a reorder in either list finds the wrong overload or none.
		Method m=ReflectionHelper.findMethod(policy.getClass(), "addNewAccount", 
				new Class[]{String.class, String.class, String.class, String.class, int.class, 
				int.class, boolean.class, String.class, String.class, String.class, 
				boolean.class, boolean.class, String.class, boolean.class, boolean.class, 
				boolean.class, String.class, String.class});

		try {
			// The int and boolean arguments are boxed when passed as Objects, which matches the
			// int.class and boolean.class entries used for the lookup.
			Object oAccountId = ReflectionHelper.invokeMethod(policy, m, 
					displayName, emailAddress, user, domain, pastDaysToSync, syncInterval, 
					isDefault, senderName, protocolVersion, signature,
					vibrateAlways, vibrateWhenSilent, server, 
					ssl, tls, acceptAllCertificates,
					password, pathPrefix);
			if(oAccountId!=null)
				accountId = Long.parseLong(oAccountId.toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return accountId;		
	}
	
	/**
	 * Same target name as addNewAccount, but with 31 parameters: peak timing, schedules, retrieval
	 * size, sync flags and a client certificate are added to the 18 base settings.
	 */
	public long addNewAccountExtended(String displayName, String emailAddress, String user, String domain, int pastDaysToSync, 
			int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature,
			boolean vibrateAlways, boolean vibrateWhenSilent, String server, 
			boolean ssl, boolean tls, boolean acceptAllCertificates, String 
			password, String pathPrefix, int peakStart, int peakEnd, 
			int peakDays, int offPeakSchedule, int roamingSchedule, int unused, int retrievalSize, 
			int periodCalendar, boolean dataSync, int syncContacts,
			int syncCalendar, byte[] clientCert, String clientCertPassword) {
		// Stays -1 when the invocation throws or returns null.
		long accountId = -1;	
		
		// Picks the 31-parameter overload of addNewAccount: 4 Strings, 2 ints, a boolean, 3
		// Strings, 2 booleans, a String, 3 booleans, 2 Strings, 8 ints, a boolean, 2 ints, a byte
		// array and a String.
		Method m=ReflectionHelper.findMethod(policy.getClass(), "addNewAccount", 
				new Class[]{String.class, String.class, String.class, String.class, int.class, 
				int.class, boolean.class, String.class, String.class, String.class, 
				boolean.class, boolean.class, String.class, boolean.class, boolean.class, 
				boolean.class, String.class, String.class, int.class, int.class, 
				int.class, int.class, int.class, int.class, int.class, int.class,
				boolean.class, int.class, int.class, byte[].class, String.class});

		try {
			// Declared outside the inner try so that the null check below still runs after a
			// logged failure.
			Object oAccountId=null;
			// Unlike the other methods, this inner try also catches RuntimeException from the
			// invocation, logs it and leaves oAccountId null, so the method returns -1 instead of
			// throwing.
			try {
				oAccountId = ReflectionHelper.invokeMethod(policy, m, 
						displayName, emailAddress, user, domain, pastDaysToSync, syncInterval, 
						isDefault, senderName, protocolVersion, signature,
						vibrateAlways, vibrateWhenSilent, server, 
						ssl, tls, acceptAllCertificates,
						password, pathPrefix, peakStart, peakEnd, 
						peakDays, offPeakSchedule, roamingSchedule, unused, retrievalSize, 
						periodCalendar, dataSync, syncContacts,
						syncCalendar, clientCert, 	clientCertPassword);
			} catch (RuntimeException e) {
				DebugLogger.logError("Samsung", "RuntimeException: " + e.getMessage());
			} catch (DisableKeyguardFeaturesMissingException e) {
				DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
			}
			// Parsing sits outside the inner try, so a NumberFormatException from it is not caught
			// by the RuntimeException handler and goes to the caller.
			if(oAccountId!=null)
				accountId = Long.parseLong(oAccountId.toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		}
		return accountId;		
	}
	
	/**
	 * Renames an account and changes its address, login and password in one call, returning the
	 * parsed long result or 0 after a logged failure.
	 */
	public long setAccountBaseParameters(String newName, String newAddress, String login, String password, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setAccountBaseParameters", new Class[]{String.class, String.class, String.class, String.class, long.class});
		try {
			// The result is dereferenced directly, so the parse only succeeds when the policy
			// returns an object whose text is a valid long.
			return Long.parseLong(
					ReflectionHelper.invokeMethod(policy, m, 
							newName, newAddress, login, password, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		// Reached only after one of the two logged exceptions.
		return 0;		
	}
	
	/**
	 * Returns the text of the policy's device id, or null when the call fails or returns null.
	 */
	public String readDeviceId() {
		Class<?> clzz = policy.getClass();
		String deviceId = null;
		
		// The typed null is passed as the parameter-type array for a method that takes no
		// arguments; the cast avoids handing an untyped null to the helper.
		Method m=ReflectionHelper.findMethod(clzz, "getDeviceId", (Class<?>[])null);
		try {
			Object oDeviceId = ReflectionHelper.invokeMethod(policy, m);
			// A non-null result is turned into its string form and not checked further.
			if(oDeviceId!=null)
				deviceId = oDeviceId.toString();
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return deviceId;	
	}
	
	/**
	 * Fire-and-forget setter: any return value from the policy is dropped, and failures are only
	 * logged.
	 */
	public void setPastDaysToSync(int pastDaysToSynch, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setPastDaysToSync", new Class[]{int.class, long.class});
		
		try {
			// The argument order, days first and then the account id, follows the int, long lookup
			// above.
			ReflectionHelper.invokeMethod(policy, m, 
					pastDaysToSynch, accountId);
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}
	
	/**
	 * Sets the password of the given account; no result is reported, so callers cannot tell
	 * success from a logged failure.
	 */
	public void setPassword(String password, long accountId) {	
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setPassword", new Class[]{String.class, long.class});
		try {
			ReflectionHelper.invokeMethod(policy, m, 
					 password, accountId);
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}
	
	/**
	 * Turns SSL on or off for the given account; errors are logged and otherwise ignored.
	 */
	public void setSSL(boolean sslEnabled, long accountId) {	
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setSSL", new Class[]{boolean.class, long.class});
		try {
			ReflectionHelper.invokeMethod(policy, m, sslEnabled, accountId);
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}
	
	/**
	 * Passes the raw PKCS#12 bytes and their password together with the account id, in the order
	 * of the lookup types.
	 */
	public void setClientAuthCert(byte[] pkcs12, String password, long accountId) {	
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setClientAuthCert", new Class[]{byte[].class, String.class, long.class});
		try {
			ReflectionHelper.invokeMethod(policy, m, 
					pkcs12, password, accountId);
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}
	
	/**
	 * Returns true only if the policy's result reads as "true", ignoring case; any other text
	 * gives false, and so does a logged failure.
	 */
	public boolean setSyncPeakTimings(int peakSyncDays, int peakSyncStart, int peakSyncEnd, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setSyncPeakTimings", new Class[]{int.class, int.class, int.class, long.class});
		try {
			// The parameter order passed on is days, start and end, then the account id, as listed
			// in the type array.
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					peakSyncDays, peakSyncStart, peakSyncEnd, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Removes the account with this id; false covers both a refusal reported by the policy and a
	 * logged exception.
	 */
	public boolean deleteAccount(long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "deleteAccount", new Class[]{long.class});
		try {
			// Boolean.parseBoolean yields true only for the text "true" in any case, so a result
			// of "TRUE" counts as success and "1" does not.
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;
	}
	
	/**
	 * Sets four sync flags for contacts, calendar, tasks and notes in one call, returning the
	 * parsed boolean result.
	 */
	public boolean setDataSyncs(boolean contactSync, boolean calendarSync, 
			boolean taskSync, boolean notesSync, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setDataSyncs", new Class[]{boolean.class, boolean.class, boolean.class, boolean.class, long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					contactSync, calendarSync, taskSync, notesSync, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Asks the policy to send its accounts-changed broadcast; nothing is returned.
	 */
	public void sendAccountsChangedBroadcast() {
		Method m = null;
		try{
			// This lookup alone is wrapped for NullPointerException; if one is caught, m stays
			// null and is still passed to the invocation below.
			m=ReflectionHelper.findMethod(policy.getClass(), "sendAccountsChangedBroadcast", (Class<?>[])null);
		} catch (NullPointerException e) {
			DebugLogger.logError("Samsung", "NullPointerException: " + e.getMessage());
		}
		
		// The invocation runs whether or not the lookup above succeeded.
		try {
			ReflectionHelper.invokeMethod(policy, m);
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}
	
	/**
	 * Arguments are forwarded in the order peakSchedule, offPeakSchedule, roamingSchedule, accountId.
	 * This order must match the type array above.
	 */
	public boolean setSyncSchedules(int peakSchedule, int offPeakSchedule, int roamingSchedule, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setSyncSchedules", new Class[]{int.class, int.class, int.class, long.class});
		try {
			// The policy's result is turned into a boolean through its text, and false is returned
			// after a logged exception.
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					peakSchedule, offPeakSchedule, roamingSchedule, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Passes its int argument to setSyncInterval together with the account id and reports the
	 * parsed boolean result.
	 */
	public boolean setSyncInterval(int peakDays, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setSyncInterval", new Class[]{int.class, long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					peakDays, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Marks the account as the default one; the result is true only when the policy's answer reads
	 * as "true".
	 */
	public boolean setAsDefaultAccount(long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setAsDefaultAccount", new Class[]{long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Sets the display name of the account identified by accountID, using the String, long
	 * signature.
	 */
	public boolean setAccountName(String nickName, long accountID) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setAccountName", new Class[]{String.class, long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					nickName, accountID).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Sets whether the account always vibrates on new mail; false is returned both when the policy
	 * refuses and when a logged exception occurs.
	 */
	public boolean setAlwaysVibrateOnEmailNotification(boolean val, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setAlwaysVibrateOnEmailNotification", new Class[]{boolean.class, long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					val, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Sets the account's signature text; like the other boolean setters, it returns false on any
	 * handled failure.
	 */
	public boolean setSignature(String signature, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setSignature", new Class[]{String.class, long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					signature, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Sets vibration while the device is silent for the given account, forwarding the flag before
	 * the id.
	 */
	public boolean setSilentVibrateOnEmailNotification(boolean val, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setSilentVibrateOnEmailNotification", new Class[]{boolean.class, long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					val, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
	
	/**
	 * Sets the accept-all-certificates flag for the account and returns true only when the
	 * policy's result reads as "true".
	 */
	public boolean setAcceptAllCertificates(boolean val, long accountId) {
		Method m=
			ReflectionHelper.findMethod(policy.getClass(), "setAcceptAllCertificates", new Class[]{boolean.class, long.class});
		try {
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, m, 
					val, accountId).toString());
		} catch (IOException e) {
			DebugLogger.logError("Samsung", "SamsungExchangeAccountPolicy IOException: " + e.getMessage());
		} catch (DisableKeyguardFeaturesMissingException e) {
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;	
	}
}
