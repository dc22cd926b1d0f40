/*
 * Manages email accounts on the device: creating, finding, reconfiguring and deleting them,
 * through reflective calls on the inherited policy object. Callers share one wrapper from
 * getInstance. A typical sequence creates an account with addNewAccount or finds one with
 * getAccountId, then passes the returned long id to the per-account setters or to deleteAccount.
 * Each call resolves the target Method afresh, invokes it and, except for
 * sendAccountsChangedBroadcast, turns the returned object's text into a long or boolean. The two
 * checked exceptions are logged rather than rethrown, so callers see a default value instead of an
 * error.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Wraps an email account policy object and calls it through reflection. Each method looks up a
 * method of the same name on the runtime class of policy, invokes it, and turns the result
 * into a primitive. The Class arrays must match the target's parameter types and their order
 * exactly.
 */
public class EmailAccountPolicy2 extends ReflectivePolicyBase
{
	/**
	 * The shared wrapper; it stays null until the first getInstance call and is never reset
	 * afterwards.
	 */
	private static EmailAccountPolicy2 instance;

	/**
	 * Private, so getInstance is the only way to build the wrapper.
	 */
	private EmailAccountPolicy2(Object enterpriseManager)
	{
		// Hands the base class the manager together with the name "getEmailAccountPolicy"; the
		// policy field that every method below reads is inherited from there.
		super(enterpriseManager, "getEmailAccountPolicy");
	}

	/**
	 * Lazily created single instance. Only the first call's enterpriseManager is used; later calls
	 * return the existing wrapper and ignore their argument.
	 */
	static EmailAccountPolicy2 getInstance(Object enterpriseManager)
	{
		// The null test is what makes the first caller's manager win; a second call with a
		// different manager still receives the wrapper built from the first.
		if (instance == null)
		{
			instance = new EmailAccountPolicy2(enterpriseManager);
		}

		return instance;
	}

	/**
	 * Looks up the id of an existing account from its address, server and protocol strings, passed
	 * in that order to match the three String parameter types. The id returned here is what the
	 * per-account setters below take as accountID.
	 */
	public long getAccountId(String emailAddress, String serverAddress, String protocol)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "getAccountId", new Class[]{String.class, String.class, String.class});

		// Zero is the fallback. It is returned when the target returns null or when one of the two
		// caught exceptions occurs.
		long result = 0L;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, emailAddress, serverAddress, protocol);
		
			// This is the only method here that tolerates a null result; it leaves result at 0
			// instead of parsing.
			if (resultObj != null)
			{
				// The result goes through its text form, so a returned Long 42 becomes "42" and
				// then 42L. Text that is not a decimal long throws NumberFormatException, which
				// neither catch block handles.
				result = Long.parseLong(resultObj.toString());
			}
		}
		catch (IOException e)
		{
			// Only IOException and DisableKeyguardFeaturesMissingException are caught here; any
			// other exception thrown during lookup or invocation reaches the caller.
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		// A caller cannot tell a real id of 0 from the fallback, because both arrive as 0.
		return result;
	}
	
	/**
	 * Creates an account from nineteen values in one call. The Class array below and the argument
	 * list passed to invokeMethod must stay in the same order: an int port after each server
	 * address, and the six boolean flags listed outgoing first, then incoming.
	 */
	public long addNewAccount(String emailAddress, String inComingProtocol, String inComingServerAddress, int inComingServerPort,
			String inComingServerLogin, String inComingServerPassword, String outGoingProtocol, String outGoingServerAddress,
			int outGoingServerPort, String outGoingServerLogin, String outGoingServerPassword, boolean outGoingServerUseSSL,
			boolean outGoingServerUseTLS, boolean outGoingServerAcceptAllCertificates, boolean inComingServerUseSSL,
			boolean inComingServerUseTLS, boolean inComingServerAcceptAllCertificates, String signature, boolean notifyEnabled)
	{
		// Returns -1 when the call fails.
		Method m = ReflectionHelper.findMethod(policy.getClass(), "addNewAccount", new Class[]{String.class, String.class, String.class, int.class,
				String.class, String.class, String.class, String.class, int.class, String.class, String.class, boolean.class, boolean.class,
				boolean.class, boolean.class, boolean.class, boolean.class, String.class, boolean.class});

		// Starting at -1 rather than 0, as getAccountId does, means the failure value cannot
		// collide with an id of 0.
		long result = -1;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, emailAddress, inComingProtocol, inComingServerAddress,
					inComingServerPort, inComingServerLogin, inComingServerPassword, outGoingProtocol, outGoingServerAddress,
					outGoingServerPort, outGoingServerLogin, outGoingServerPassword, outGoingServerUseSSL, outGoingServerUseTLS,
					outGoingServerAcceptAllCertificates, inComingServerUseSSL, inComingServerUseTLS, inComingServerAcceptAllCertificates,
					signature, notifyEnabled);
			
			// Parses the new account id from the result's text, for example a returned 7 becomes
			// "7" and then 7L. Unlike getAccountId there is no null test before toString.
			result = Long.parseLong(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		// The returned id feeds the accountID parameter of the setter methods that follow.
		return result;
	}

	/**
	 * Calls a no-argument method on the policy and discards anything it returns, so the caller
	 * gets no success signal.
	 */
	public void sendAccountsChangedBroadcast()
	{
		// Declared outside the try so the invoke step below can still see it when the lookup
		// fails.
		Method m = null;
		try
		{
			// A null parameter-type array is passed because the target takes no arguments, which
			// matches the invokeMethod call below that supplies no values.
			m = ReflectionHelper.findMethod(policy.getClass(), "sendAccountsChangedBroadcast", (Class[]) null);
		}
		catch (NullPointerException e)
		{
			// Logging and continuing means m can still be null when invokeMethod runs next. What
			// happens then depends on ReflectionHelper.
			DebugLogger.logError("Samsung", "NullPointerException: " + e.getMessage());
		}

		try
		{
			// No result is read, so any value the target returns is ignored.
			ReflectionHelper.invokeMethod(policy, m);
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}

	/**
	 * Every boolean setter from here down follows the same pattern. It reads false unless the
	 * target's result text equals "true" ignoring case, so a returned Boolean.TRUE gives true,
	 * while "1", "yes" or a failed call all give false.
	 */
	public boolean setInComingServerPort(int port, long accountID)
	{
		// The int.class and long.class entries name primitive parameters. The port and accountID
		// values are boxed to Integer and Long when handed to invokeMethod.
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setInComingServerPort", new Class[]{int.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, port, accountID);
			
			// Boolean.parseBoolean accepts only "true" in any letter case; every other string
			// yields false.
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Makes the given account the default; the single long.class entry must match the target's
	 * lone parameter.
	 */
	public boolean setAsDefaultAccount(long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setAsDefaultAccount", new Class[]{long.class});
		
		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * The path string comes before the account id, matching the {String, long} parameter order.
	 */
	public boolean setOutGoingServerPathPrefix(String path, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setOutGoingServerPathPrefix", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, path, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets the silent-vibrate flag for one account; a false return covers both "target said no"
	 * and "call failed".
	 */
	public boolean setSilentVibrateOnEmailNotification(boolean vibrate, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setSilentVibrateOnEmailNotification", new Class[]{boolean.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, vibrate, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Same shape as setOutGoingServerPathPrefix, but it looks up the incoming-server method by
	 * name.
	 */
	public boolean setInComingServerPathPrefix(String path, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setInComingServerPathPrefix", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, path, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets the always-vibrate flag, which is a separate target method from the silent-vibrate one
	 * above.
	 */
	public boolean setAlwaysVibrateOnEmailNotification(boolean vibrate, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setAlwaysVibrateOnEmailNotification", new Class[]{boolean.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, vibrate, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Port comes first and the id second; swapping them in the Class array would select a
	 * different signature or none.
	 */
	public boolean setOutGoingServerPort(int port, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setOutGoingServerPort", new Class[]{int.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, port, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Deletes the account by id; the result is false when the target reports failure or when
	 * either caught exception occurs.
	 */
	public boolean deleteAccount(long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "deleteAccount", new Class[]{long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * The interval value is passed through unchanged. Its units and valid range are set by the
	 * target method, not checked here.
	 */
	public boolean setSyncInterval(int interval, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setSyncInterval", new Class[]{int.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, interval, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Renames an account; the name string is forwarded as given, null included.
	 */
	public boolean setAccountName(String accountName, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setAccountName", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, accountName, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets whether the incoming server accepts all certificates; the flag is boxed to Boolean for
	 * the reflective call.
	 */
	public boolean setInComingServerAcceptAllCertificates(boolean accept, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setInComingServerAcceptAllCertificates", new Class[]{boolean.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, accept, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Forwards the outgoing password string as given; it is neither copied nor checked here.
	 */
	public boolean setOutGoingServerPassword(String passwd, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setOutGoingServerPassword", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, passwd, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets the outgoing accept-all-certificates flag, using the same {boolean, long} parameter
	 * order as the incoming version.
	 */
	public boolean setOutGoingServerAcceptAllCertificates(boolean accept, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setOutGoingServerAcceptAllCertificates", new Class[]{boolean.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, accept, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Forwards the incoming password string to the target unchanged.
	 */
	public boolean setInComingServerPassword(String passwd, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setInComingServerPassword", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, passwd, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets SSL for the incoming server; TLS has no separate setter in this class.
	 */
	public boolean setInComingServerSSL(boolean enable, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setInComingServerSSL", new Class[]{boolean.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, enable, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Replaces the signature text that addNewAccount set at creation.
	 */
	public boolean setSignature(String signature, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setSignature", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, signature, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets SSL for the outgoing server, using the same {boolean, long} order as the incoming
	 * version.
	 */
	public boolean setOutGoingServerSSL(boolean enable, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setOutGoingServerSSL", new Class[]{boolean.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, enable, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets the sender display name for the given account.
	 */
	public boolean setSenderName(String senderName, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setSenderName", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, senderName, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * The protocol string is passed through without checks; which values the target accepts is
	 * decided there.
	 */
	public boolean setInComingProtocol(String protocol, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setInComingProtocol", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, protocol, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets the outgoing protocol, the counterpart of setInComingProtocol, with the same {String,
	 * long} parameter order.
	 */
	public boolean setOutGoingProtocol(String protocol, long accountID)
	{
		Method m = ReflectionHelper.findMethod(policy.getClass(), "setOutGoingProtocol", new Class[]{String.class, long.class});

		boolean result = false;
		try
		{
			Object resultObj = ReflectionHelper.invokeMethod(policy, m, protocol, accountID);
			
			result = Boolean.parseBoolean(resultObj.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "SamsungEmailAccountPolicy IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		
		// Each setter above repeats the same lookup, invoke, parse and log sequence, so a change
		// to error handling has to be applied to each of them.
		return result;
	}
}
