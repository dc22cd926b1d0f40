/*
 * Exposes a device restriction-policy object, reached through reflection, as typed boolean setters
 * and queries. Each public method looks up a method of the same name on the runtime class of the
 * inherited policy object and invokes it. It then turns the returned value into a boolean by
 * parsing its string form. An exception during invocation or conversion is logged and reported as
 * false, so callers cannot tell a failed call from a genuine false answer. getInstance creates one
 * shared instance, and every method works on the policy that instance holds.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

import java.lang.reflect.Method;

public class KnoxRestrictionPolicy
		extends ReflectivePolicyBase
{
	/**
	 * The sole shared instance. It stays null until the first getInstance call and is never reset
	 * afterwards, so the enterprise manager passed first stays bound for the life of the class.
	 */
	private static KnoxRestrictionPolicy instance;

	/**
	 * Private, so getInstance is the only way to build one from outside.
	 */
	private KnoxRestrictionPolicy(final Object enterpriseManager)
	{
		// Hands the enterprise manager and the method name getRestrictionPolicy to the base class.
		// Every method below reads the inherited policy field rather than the manager itself.
		super(enterpriseManager, "getRestrictionPolicy");
	}

	/**
	 * Only the enterpriseManager passed on the first call is used. Later calls return the existing
	 * instance and ignore their argument, even if it is a different object.
	 */
	static KnoxRestrictionPolicy getInstance(final Object enterpriseManager)
	{
		if (instance == null)
		{
			instance = new KnoxRestrictionPolicy(enterpriseManager);
		}
		return instance;
	}

	/**
	 * Shared path for queries that take no argument. Passing a null parameter-type array asks
	 * findMethod for a method with no parameters. The lookup sits outside the try block, so
	 * anything findMethod throws reaches the caller instead of becoming false.
	 */
	private boolean invokeBooleanGetter(final String methodName)
	{
		// If the inherited policy is null, getClass() throws here before the try, so the caller
		// sees the exception rather than a false result.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), methodName, (Class<?>[]) null);
		try
		{
			// Boolean.parseBoolean accepts only "true" in any letter case. A result that prints as
			// TRUE gives true, while 1 or yes gives false. A null result makes toString throw, and
			// the catch turns that into false.
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         // Only the exception message is written to the log. The false returned next is the only
         // signal the caller gets.
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Shared path for single-argument setters. The lookup asks for one primitive boolean
	 * parameter, and the value is forwarded unchanged. The result is whatever the policy method
	 * returns, not the state that was requested.
	 */
	private boolean invokeBooleanSetter(final String methodName, final boolean value)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), methodName, boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, value).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setBluetoothTethering(final boolean isAllowed)
	{
		// Repeats the invokeBooleanSetter steps inline. The Method is looked up again on every
		// call and nothing is cached between calls, so each call pays the reflective lookup cost.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setBluetoothTethering", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setUsbKiesAvailability(final boolean isAvailable)
	{
		// Same inline setter pattern. The returned boolean comes from the policy call, so true
		// means that call reported success as a value printing "true".
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setUsbKiesAvailability", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAvailable).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean allowFactoryReset(final boolean isAllowed)
	{
		// Delegates to invokeBooleanSetter. For example, allowFactoryReset(true) invokes the
		// policy's allowFactoryReset with true and returns true only if that call's result prints
		// as true.
		return this.invokeBooleanSetter("allowFactoryReset", isAllowed);
	}

	public boolean allowOTAUpgrade(final boolean isAllowed)
	{
		// Same delegation. A false here may mean the policy refused, or that the invocation threw
		// and was logged.
		return this.invokeBooleanSetter("allowOTAUpgrade", isAllowed);
	}

	public boolean allowSDCardWrite(final boolean isAllowed)
	{
		// Same delegation as the two methods above, with the flag passed through unchanged.
		return this.invokeBooleanSetter("allowSDCardWrite", isAllowed);
	}

	public boolean isUsbTetheringEnabled()
	{
		// Takes no argument, so the lookup uses a null parameter-type array, just as
		// invokeBooleanGetter does.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isUsbTetheringEnabled", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Unlike the no-argument queries, this query looks up an overload with one boolean parameter
	 * and forwards isEnabled to it. The value that overload returns is the result; the argument is
	 * not echoed back.
	 */
	public boolean isCameraEnabled(final boolean isEnabled)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isCameraEnabled", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isWifiTetheringEnabled()
	{
		// No-argument query. A null or non-"true" result both yield false.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isWifiTetheringEnabled", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isMicrophoneEnabled(final boolean isEnabled)
	{
		// Another query that takes a boolean. It uses a one-boolean lookup, so it will not match a
		// no-argument method of the same name.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isMicrophoneEnabled", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isNFCEnabled()
	{
		// No-argument query, built the same way as the tethering checks above.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isNFCEnabled", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setBluetoothState(final boolean isEnabled)
	{
		// Setter pattern. isEnabled is forwarded as the single boolean argument of the reflected
		// call.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setBluetoothState", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isNonMarketAppAllowed()
	{
		// No-argument query. When it fails it reports false, the same answer as "not allowed".
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isNonMarketAppAllowed", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean allowBluetooth(final boolean isAllowed)
	{
		// Setter pattern with isAllowed forwarded as is.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "allowBluetooth", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isBackgroundDataEnabled()
	{
		// No-argument query whose result is parsed from the invoked method's string form.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isBackgroundDataEnabled", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setSdCardState(final boolean isEnabled)
	{
		// Setter pattern. True is returned only when the reflected call's result prints as "true".
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setSdCardState", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isUsbDebuggingEnabled()
	{
		// No-argument query. Failures inside the try are logged and read as false.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isUsbDebuggingEnabled", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setCameraState(final boolean isEnabled)
	{
		// Setter pattern. Any failure after the lookup is logged and reported as false.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setCameraState", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isBluetoothTetheringEnabled()
	{
		// No-argument query matching the other tethering checks in this class.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isBluetoothTetheringEnabled", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setMicrophoneState(final boolean isEnabled)
	{
		// Setter pattern. The microphone flag is passed straight through.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setMicrophoneState", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isSdCardEnabled()
	{
		// No-argument query for the storage-card state.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isSdCardEnabled", (Class<?>[])null);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setWiFiState(final boolean isEnabled)
	{
		// Setter pattern. A blank line before the return does not change the flow.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setWiFiState", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());

			return false;
		}
	}

	public boolean isFactoryResetAllowed()
	{
		// Delegates to invokeBooleanGetter, so the no-argument lookup and false-on-failure rules
		// apply.
		return this.invokeBooleanGetter("isFactoryResetAllowed");
	}

	public boolean allowWiFi(final boolean isAllowed)
	{
		// Setter pattern. The lookup asks for one boolean parameter, and isAllowed is forwarded.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "allowWiFi", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());

			return false;
		}
	}

	public boolean isOTAUpgradeAllowed()
	{
		// Delegates to invokeBooleanGetter, like the factory-reset query.
		return this.invokeBooleanGetter("isOTAUpgradeAllowed");
	}

	public boolean isScreenCaptureEnabled(final boolean isAllowed)
	{
		// Query that takes a boolean. It finds a one-boolean overload and forwards isAllowed, and
		// the overload's own result becomes the answer.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isScreenCaptureEnabled", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());

			return false;
		}
	}

	public boolean isSDCardWriteAllowed()
	{
		// Delegates to invokeBooleanGetter. The result is true only when the policy's answer
		// prints as "true".
		return this.invokeBooleanGetter("isSDCardWriteAllowed");
	}

	public boolean setUsbTethering(final boolean isEnabled)
	{
		// Setter pattern. The tethering flag is forwarded unchanged to the reflected method.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setUsbTethering", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());

			return false;
		}
	}

	public boolean setWifiTethering(final boolean isEnabled)
	{
		// Setter pattern for the Wi-Fi tethering counterpart of the USB setter above.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setWifiTethering", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setScreenCapture(final boolean isEnabled)
	{
		// Setter pattern. The result reports the policy call's outcome, not the new capture state.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setScreenCapture", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());

			return false;
		}
	}

	public boolean isBackupAllowed(final boolean isAllowed)
	{
		// Query that takes a boolean and forwards isAllowed through a one-boolean lookup.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isBackupAllowed", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());

			return false;
		}
	}

	public boolean isClipboardAllowed(final boolean isAllowed)
	{
		// Same one-argument query form. A lookup failure propagates, while an invocation failure
		// returns false.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isClipboardAllowed", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isSettingsChangesAllowed(final boolean isAllowed)
	{
		// One-argument query. isAllowed is passed to the reflected overload unchanged.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isSettingsChangesAllowed", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isUsbKiesAvailable(final boolean isAvailable)
	{
		// One-argument query using the same lookup shape as the other availability check.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isUsbKiesAvailable", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAvailable).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isUsbMediaPlayerAvailable(final boolean isAvailable)
	{
		// One-argument query. A null result from the invocation becomes false through the caught
		// exception.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "isUsbMediaPlayerAvailable", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAvailable).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setEnableNFC(final boolean isEnabled)
	{
		// Setter pattern. The NFC flag is forwarded as the single argument.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setEnableNFC", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setBackup(final boolean isEnabled)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setBackup", boolean.class);
		// Setter pattern. The result is parsed from the reflected call's return value.
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setClipboardEnabled(final boolean isEnabled)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setClipboardEnabled", boolean.class);
		// Setter pattern. A result that is not "true" in any letter case yields false.
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setAllowNonMarketApps(final boolean isAllowed)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setAllowNonMarketApps", boolean.class);
		// Setter pattern. isAllowed is forwarded, and failures are logged and reported as false.
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean allowSettingsChanges(final boolean isAllowed)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "allowSettingsChanges", boolean.class);
		// Setter pattern. Each call repeats the lookup, since no Method is stored between calls.
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAllowed).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setBackgroundData(final boolean isEnabled)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setBackgroundData", boolean.class);
		// Setter pattern for background data, with the flag passed through.
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setUsbDebuggingEnabled(final boolean isEnabled)
	{
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setUsbDebuggingEnabled", boolean.class);
		// Setter pattern. Its return value follows the same parseBoolean rule as every method
		// here.
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isEnabled).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}

	public boolean setUsbMediaPlayerAvailability(final boolean isAvailable)
	{
		// Setter pattern for the last availability flag. A false result cannot tell a refusal
		// apart from an exception that was caught.
		final Method method = ReflectionHelper.findMethod(this.policy.getClass(), "setUsbMediaPlayerAvailability", boolean.class);
		try
		{
			return Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, method, isAvailable).toString());
		}
		catch (final Exception e)
		{
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
			return false;
		}
	}
}
