/*
 * Reads device inventory values by reflection on policy, an object inherited from the base class,
 * through one shared instance created on first use. Each query follows one pattern: look up a
 * no-argument method by its platform name, invoke it on policy, turn a non-null result into text
 * or a boolean, and log under the tag Samsung on either caught exception. Text queries default to
 * an empty string and boolean ones to false. The queries share no state beyond policy and can be
 * called in any order.
 */
package com.Android.Afaria.knoxstandard;

/**
 * Fetches device inventory values by calling getter methods, looked up by name through reflection,
 * on the object held in policy. Every query returns a default instead of throwing for the two
 * exception types it catches.
 */
public final class SamsungDeviceInventory
    extends com.Android.Afaria.knoxstandard.ReflectivePolicyBase
{
    /**
     * Static, so all callers share this one instance; nothing in the class clears or replaces it
     * once it is set.
     */
    private static com.Android.Afaria.knoxstandard.SamsungDeviceInventory m_instance;

    /**
     * Private, so getInstance is the only way to create the object.
     */
    private
    SamsungDeviceInventory(
        java.lang.Object                                 enterpriseManager)
    {
        // The base class receives the handle together with the name "getDeviceInventory". Every
        // lookup below uses policy rather than the constructor argument.
        super(enterpriseManager, "getDeviceInventory");
    }

    /**
     * Returns the shared instance. The enterpriseManager argument is used only on the first call;
     * later calls return the existing instance and ignore the value passed.
     */
    static com.Android.Afaria.knoxstandard.SamsungDeviceInventory
    getInstance(
        java.lang.Object    enterpriseManager)
    {

        // The first caller's handle therefore decides which manager backs every later query.
        if (m_instance == null)
            m_instance = new SamsungDeviceInventory(enterpriseManager);

        return m_instance;
    }


    /**
     * Returns the result's own toString text, or an empty string when the call yields null or a
     * caught exception occurs, so an empty result cannot be told apart from a failure.
     */
    public java.lang.String queryTotalCapacityExternal()
    {
        String TAG = "Samsung";
        // TAG is a local rebuilt in each query rather than shared, and every query uses the same
        // value.
        String retVal = "";

        // The method is looked up by name with no parameter types, against the runtime class of
        // policy, on every call.
        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                                                 "getTotalCapacityExternal",
                                                                                                 (java.lang.Class<?>[])null);

        // Only the invocation sits inside the try; findMethod runs before it, so anything that
        // call throws is not handled by these catch clauses.
        try
        {
            do
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                // The if governs only the assignment; the break below runs either way, so the loop
                // body executes exactly once.
                if (obj != null)
                    retVal = obj.toString();
                    break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            // Logs just the message; retVal keeps its empty default and the method returns
            // normally.
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            // toString includes the exception class name as well as the message, unlike the
            // IOException branch.
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        return retVal;
        }

    /**
     * Same steps as the total external query, against getAvailableCapacityExternal; the result's
     * own toString sets the format, so a Long of 1024 would come back as "1024".
     */
    public java.lang.String queryAvailableCapacityExternal()
    {
        String TAG = "Samsung";
        String retVal = "";

        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(
            policy.getClass(),
            "getAvailableCapacityExternal",
            (java.lang.Class<?>[])null);

        try
        {
            do  // artificial loop - for "break" exit
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                if (obj != null)
                    retVal = obj.toString();
                    break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            // Same handling as in the total external query: the exception is logged and the empty
            // default is returned.
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        return retVal;
        }

    /**
     * Mirrors the external queries for internal storage, returning the text form of
     * getTotalCapacityInternal's result or an empty string.
     */
    public java.lang.String queryTotalCapacityInternal()
    {
        String TAG = "Samsung";
        String retVal = "";

        java.lang.reflect.Method    method =
            com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                 "getTotalCapacityInternal",
                                                                 (java.lang.Class<?>[])null);

        try
        {
            do
            {
                // invokeMethod is given only the target and the method, with no call arguments,
                // matching the null parameter-type list used in the lookup.
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                if (obj != null)
                    retVal = obj.toString();
                break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        // Whether the call returned a number or text, the result is handed back as text, so
        // callers parse capacities themselves.
        return retVal;
        }

    public java.lang.String queryAvailableCapacityInternal()
    {
        String TAG = "Samsung";
        String retVal = "";

        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                                                 "getAvailableCapacityInternal",
                                                                                                 (java.lang.Class<?>[])null);

        try
        {
            do
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                // A null result leaves retVal empty, so an empty string here also covers a value
                // the platform did not report.
                if (obj != null)
                    retVal = obj.toString();
                break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        return retVal;
        }

    public java.lang.String queryModelNumber()
    {
        String TAG = "Samsung";
        String retVal = "";

        // As in every query, policy must be non-null: policy.getClass() runs outside the try and
        // would throw NullPointerException before any catch applies.
        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                                                 "getModelNumber",
                                                                                                 (java.lang.Class<?>[])null);

        try
        {
            do
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                if (obj != null)
                    retVal = obj.toString();
                break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        return retVal;
        }

    public java.lang.String queryDeviceName()
    {
        String TAG = "Samsung";
        String retVal = "";

        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                                                 "getDeviceName",
                                                                                                 (java.lang.Class<?>[])null);

        try
        {
            do
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                // The text is whatever the returned object's toString gives; no trimming or checks
                // are applied.
                if (obj != null)
                    retVal = obj.toString();
                break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        return retVal;
        }

    /**
     * Boolean queries keep the same flow but default to false, so false also stands for a null
     * result or a caught exception.
     */
    public boolean queryDeviceSecure()
    {
        String TAG = "Samsung";
        boolean retVal = false;

        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                                                 "isDeviceSecure",
                                                                                                 (java.lang.Class<?>[])null);

        // Anything invokeMethod throws other than the two caught types propagates out of the
        // query.
        try
        {
            do
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                // The result is turned into text and parsed, so only text equal to true, ignoring
                // case, gives true: a Boolean TRUE yields "true" and so true, while "1" or "yes"
                // would give false.
                if (obj != null)
                    retVal = java.lang.Boolean.parseBoolean(obj.toString());
                break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        return retVal;
        }

    /**
     * Same steps as queryDeviceSecure against isDeviceLocked; false comes back both when the call
     * reports false and when it fails or returns null.
     */
    public boolean queryDeviceLocked()
    {
        String TAG = "Samsung";
        boolean retVal = false;

        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                                                 "isDeviceLocked",
                                                                                                 (java.lang.Class<?>[])null);

        try
        {
            do
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                if (obj != null)
                    retVal = java.lang.Boolean.parseBoolean(obj.toString());
                break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        return retVal;
        }

    /**
     * Text query against getModemFirmware with the same empty-string default.
     */
    public java.lang.String queryModemFirmware()
    {
        String TAG = "Samsung";
        // This starting value is returned unchanged on a null result or a caught exception.
        String retVal = "";

        java.lang.reflect.Method    method = com.Android.Afaria.tools.ReflectionHelper.findMethod(policy.getClass(),
                                                                                                 "getModemFirmware",
                                                                                                 (java.lang.Class<?>[])null);

        try
        {
            do
            {
                java.lang.Object    obj = com.Android.Afaria.tools.ReflectionHelper.invokeMethod(policy, method);

                if (obj != null)
                    retVal = obj.toString();
                break;
                } while (false);
            }
        catch (java.io.IOException ex)
        {
            // Both catch clauses log exactly as in the other queries, so the log line does not say
            // which query failed.
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "SamsungDeviceInventory IOException: " + ex.getMessage());
            }
        catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException ex)
        {
            com.Android.Afaria.tools.DebugLogger.logError(
                TAG,
                "DisableKeyguardFeaturesMissingExcepton: " + ex.toString());
            }

        // Empty when the call failed or returned null, otherwise the result's toString text.
        return retVal;
        }
    }
