package com.Android.Afaria.tools;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Abstract base class providing reflection helper functions.<br />
 * <br />
 * The functions provided serve to encapsulate the calls to invoke required methods, reporting errors
 * in case they occur. Also, they are able to bubble up certain exceptions (e.g. those that are
 * thrown by method calls themselves).
 *
 */
public abstract class ReflectionHelper
{
	/**
	 * Invokes a method, providing a method object, an object instance and arguments to be passed.
	 *
	 * @param objectInstance The calling instance object on which to invoke the method.
	 * @param targetMethod The method that should be invoked.
	 * @param args The argument values to be passed to the function being called.<br /><i>(optional)</i>
	 *
	 * @return The result of the method call or null, if it did not succeed (or the result was null).
	 *
	 * @throws RuntimeException in case the target method threw a runtime exception or a checked exception other than an IOException.
	 * @throws IOException in case an IOException occurred on the target method being called.<br /><i>Note: This exception is declared to be thrown from the target method being called.</i>
	 * @throws DisableKeyguardFeaturesMissingException in case that disabling keyguard features has been requested but the corresponding admin policy is missing.
	 */
	public static Object invokeMethod(Object objectInstance, Method targetMethod, Object... args)
		throws IOException, DisableKeyguardFeaturesMissingException
    {
		try
		{
			try
			{
				return targetMethod.invoke(objectInstance, args);
			}
			catch(IllegalArgumentException ila)
			{
				DebugLogger.logError("MobSec", "IllegalArgumentException: " + ila.getMessage());
			}
			catch(IllegalAccessException ile)
			{
				DebugLogger.logError("MobSec", "IllegalAccessException: " + ile.getMessage());
			}
			catch(NullPointerException npe)
			{
				DebugLogger.logError("MobSec", "NullPointerException: " + npe.getMessage());
			}
			catch(InvocationTargetException ite)
			{
				// Bubble up
				Throwable t = ite.getCause();
				if(t instanceof SecurityException)
				{
					String message = t.getMessage();
					if(message.contains("disable-keyguard-features") && targetMethod.getName().equals("setKeyguardDisabledFeatures"))
					{
						// Disabling keyguard features failed due to missing admin policy
						DebugLogger.logInfo("MobSec", "The call to setKeyguardDisabledFeatures() failed due to missing admin policy, disable-keyguard-features.");
						throw new DisableKeyguardFeaturesMissingException();
					}
					else
					{
						// Any other Security error
						DebugLogger.logError("MobSec", "SecurityException: " + t.getMessage());
					}
				}
				else
				{
					if(t instanceof IOException)
					{
						throw (IOException) t;
					}
					else if(t instanceof RuntimeException)
					{
						throw (RuntimeException) t;
					}
					else if(t instanceof Error)
					{
						throw (Error) t;
					}
					throw new RuntimeException(ite);
				}
	        }
		}
		catch (Throwable t)
		{
			throw rethrowUnchecked(t);
		}
		return null;
    }

	/**
	 * Finds the public method specified via the given class type, name and parameter list,
	 * reporting an error message in case the method could not be found.
	 *
	 * @param classType The type specification of the class to be checked for the method (note: it can be a method specified in a parent class).
	 * @param methodName The name of the method to be found.
	 * @param paramTypes The parameter types that are passed to the method.
	 *
	 * @return The Method object representing the found method, or null if the method could not be found.
	 */
	public static Method findMethod(Class<?> classType, String methodName, Class<?>... paramTypes)
	{
		try
		{
			return classType.getMethod(methodName, paramTypes);
		}
		catch(SecurityException se)
		{
			DebugLogger.logError("MobSec", "SecurityException: " + se.getMessage());
		}
		catch(NoSuchMethodException nsme)
		{
			DebugLogger.logError("MobSec", "NoSuchMethodException: " + nsme.getMessage());
		}
		return null;
    }

	// Rethrows any throwable (checked or not) without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
