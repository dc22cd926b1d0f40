/*
 * Applies an SEAndroid configuration held in the inherited configMap, through the
 * SeAndroidPolicyWrapper that the KnoxPolicyBase supplies at construction. apply first strips
 * prefixes from the four file payload values, and stops unless the enable key is present. It then
 * handles the attestation keys by storing the action and starting KnoxAttestationService, and
 * applies each SELinux setting in a fixed order, calling removeAndMark on each key once it is
 * handled. resultCode keeps the return code of the latest call that reports one. apply returns
 * false whenever it returns, and throws SecurityException when SELinux keys are present but the
 * Knox license API is not usable.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.samsung.KnoxLicenseHelper;
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.PayloadEncoder;

public class KnoxSeAndroidPolicyHandler extends KnoxConfigBase
{
    /**
     * Obtained once per handler; every SELinux call in apply goes through it.
     */
    private final SeAndroidPolicyWrapper seAndroidPolicy;
    private static String setEnforceKey = "Knox.KnoxSEAndroidPolicy.SetEnforce";
    private static String setLogLevelKey = "Knox.KnoxSEAndroidPolicy.SetLogLevel";
    private static String setFileContextsKey = "Knox.KnoxSEAndroidPolicy.SetFileContexts";
    private static String setPropertyContextsKey = "Knox.KnoxSEAndroidPolicy.SetPropertyContexts";
    private static String setSeAppContextsKey = "Knox.KnoxSEAndroidPolicy.SetSEAppContexts";
    private static String setSeLinuxPolicyKey = "Knox.KnoxSEAndroidPolicy.SetSELinuxPolicy";
    private static String setSeLinuxEnforcingKey = "Knox.KnoxSEAndroidPolicy.SetSELinuxEnforcing";
    private static String enableContextsAndPoliciesKey = "Knox.KnoxSEAndroidPolicy.EnableContextsAndPolicies";
    private static String enableKey = "Knox.KnoxSEAndroidPolicy.Enable";
    private static String attestationKey = "Knox.KnoxSEAndroidPolicy.Attestation";
    private static String attestationActionKey = "Knox.KnoxSEAndroidPolicy.AttestationAction";
    
    /**
     * apply puts resultCode back to this value at its start, so a run in which no call reports a
     * code ends with -10.
     */
    private final int defaultResultCode = -10;
    /**
     * Overwritten by setLogLevel, the four file calls, setSeLinuxEnforcing (as 1 or 0) and
     * revokeSeLinuxPolicy; the setEnforce result is only logged.
     */
    private int resultCode = defaultResultCode;
	
    public KnoxSeAndroidPolicyHandler(KnoxPolicyBase knoxPolicy, Context context)
    {
		super(knoxPolicy);
		seAndroidPolicy = knoxPolicy.getSeAndroidPolicy(context);
	}
	
    private void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }
    
    /**
     * Rewrites only the first value stored under the key. For "abc:def:xyz" the last ':' is at
     * index 7, so the value becomes "xyz". With no ':' the index is -1, prefixEndIndex is 0, and
     * the value is left alone. A missing key does nothing, and an empty list makes get(0) throw,
     * which is caught and logged.
     */
    private void stripValuePrefix(HashMap<String, ArrayList<String>> hashMap, String channelName)
    {
        ArrayList<String> values = new ArrayList<String>();
        values = hashMap.get(channelName);
        if (values != null)
        {
            String value = values.get(0);
            try
            {
                // drop everything up to and including the last ':' of the value
                int prefixEndIndex = (value.lastIndexOf(":") + 1);
                if (prefixEndIndex > 0)
                {
                    value = value.substring(prefixEndIndex);
                    values.set(0, value);
                    hashMap.put(channelName, values);
                }
            }
            catch (IndexOutOfBoundsException ex)
            {
              DebugLogger.logError("Knox", "IndexOutOfBoundsException: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Only the four keys that carry encoded file payloads are stripped; the flag and number values
     * are left as they are.
     */
    private void stripAllPrefixes(HashMap<String, ArrayList<String>> hashMap)
    {
      stripValuePrefix(hashMap, setFileContextsKey);
      stripValuePrefix(hashMap, setPropertyContextsKey);
      stripValuePrefix(hashMap, setSeAppContextsKey);
      stripValuePrefix(hashMap, setSeLinuxPolicyKey);
    }

	@Override
	protected boolean apply() {

		// Runs before the enable check, so the payload values are already stripped when the blocks
		// below trim and decode them.
		stripAllPrefixes(configMap);

        // Reset on each call so that a code from an earlier apply is not reported for this one.
        setResultCode(defaultResultCode);
        
        if (!configMap.containsKey(enableKey))
        {
            // without the enable key, the file based settings are dropped
            removeAndMark(setFileContextsKey);
            removeAndMark(setPropertyContextsKey);
            removeAndMark(setSeAppContextsKey);
            removeAndMark(setSeLinuxPolicyKey);
            // Attestation and the other SELinux keys stay in configMap on this path; only the four
            // file keys are removed.
            return false;
        }
        
        if (configMap.containsKey(attestationKey))
        {
            // Only the first value of the key counts.
            boolean attestationEnabled = isTrueValue(getValues(attestationKey, configMap).get(0).trim());
            final String passedKey = "Knox_Attestation_Passed";
            final String attestationPropertyKey = "Knox_Attestation";

            if (attestationEnabled)
            {
                if (configMap.containsKey(attestationActionKey))
                {
                    // A non-numeric action makes parseInt throw NumberFormatException, which
                    // nothing in apply catches.
                    int action = Integer.parseInt(getValues(attestationActionKey, configMap).get(0).trim());
                    // Stored before the container check, so the action is kept even when no
                    // attestation is started.
                    ClientProperties.setInt(attestationPropertyKey, action);
                    
                    // Attestation is only submitted when the container status is anything other
                    // than CONTAINER_DOESNT_EXIST.
                    if (seAndroidPolicy.getContainerStatus() != KnoxContainerNotReadyException.CONTAINER_DOESNT_EXIST)
                    {
                        // start the attestation through the service
                        Intent intent = new Intent(AfariaMain.getAppContext(), KnoxAttestationService.class);
                        
                        // The intent carries the marker 1 and the configured action for the
                        // service to read.
                        intent.putExtra("Knox.KnoxAttestationService.Extra", 1);
                        intent.putExtra("Knox.KnoxAttestationService.Extra.Action", action);
                        
                        KnoxAttestationService.submitAttestation(AfariaMain.getAppContext(), intent);
                    }
                }
            }
            else
            {
                // Turning attestation off clears both the stored action and the passed flag.
                ClientProperties.remove(new String[] {attestationPropertyKey, passedKey});
            }
            
            DebugLogger.logDebug("Knox", "Enforcing attestation: " + attestationEnabled);
            // Both attestation keys are removed whether attestation was enabled or not.
            removeAndMark(attestationActionKey);
            removeAndMark(attestationKey);
        }

        // This check runs before any setting is applied, and the throw sits outside the try below.
        // The SecurityException therefore leaves apply, and the enable key and all SELinux keys
        // stay in configMap.
        if ((configMap.containsKey(setEnforceKey) || 
            configMap.containsKey(setLogLevelKey) || 
            configMap.containsKey(setFileContextsKey) || 
            configMap.containsKey(setPropertyContextsKey) ||
            configMap.containsKey(setSeAppContextsKey) ||
            configMap.containsKey(setSeLinuxPolicyKey) ||
            configMap.containsKey(setSeLinuxEnforcingKey) ||
            configMap.containsKey(enableContextsAndPoliciesKey)) &&
            !KnoxLicenseHelper.isKnoxLicenseApiUsable())
        {
            // SELinux settings cannot be applied without a usable Knox license API
            throw new SecurityException("SELinuxWorkaround");
        }
        
        try
        {
			 // Settings run in a fixed order: enforce, log level, file, property and app contexts,
			 // policy, enforcing, then revoke. Later calls overwrite resultCode from earlier ones.
			 if (configMap.containsKey(setEnforceKey))
			 {
				 boolean enforce = isTrueValue(getValues(setEnforceKey, configMap).get(0).trim());
				 
				 // The return code is logged but does not change resultCode.
				 int returnCode = seAndroidPolicy.setEnforce(enforce);
				 
				 DebugLogger.logDebug("Knox", "Calling setEnforce" + " with: " + enforce + " returned " + returnCode);
				 removeAndMark(setEnforceKey);
			 }
			 
			 if (configMap.containsKey(setLogLevelKey))
			 {
				 // As with the attestation action, a non-numeric value throws
				 // NumberFormatException out of apply.
				 int logLevel = Integer.parseInt(getValues(setLogLevelKey, configMap).get(0).trim());
				 
				 int returnCode = seAndroidPolicy.setLogLevel(logLevel);
				 setResultCode(returnCode);

				 DebugLogger.logDebug("Knox", "Calling setLogLevel" + " with: " + logLevel + " returned " + returnCode);
				 removeAndMark(setLogLevelKey);
			 }
			 
			 if (configMap.containsKey(setFileContextsKey))
			 {
				 String payload = getValues(setFileContextsKey, configMap).get(0).trim();
				 
				 try
				 {
					 // An empty payload after trimming skips both the decode and the platform
					 // call, but the key is still removed.
					 if (payload.length() > 0)
					 {
						 byte[] fileBytes = PayloadEncoder.decode(payload);
						 int returnCode = seAndroidPolicy.setFileContexts(fileBytes);
						 setResultCode(returnCode);

						 DebugLogger.logDebug("Knox", "Calling setFileContexts" + " with file size " + fileBytes.length + " returned " + returnCode);
					 }
				 }
				 catch (IOException e)
				 {
				     // A decode failure skips only this call. The key is removed below and the
				     // later settings still run.
				     DebugLogger.logError("Knox", "Calling setFileContexts failed to decode file bytes: " + e.getMessage());
				 }
				 removeAndMark(setFileContextsKey);
			 }
			 
			 if (configMap.containsKey(setPropertyContextsKey))
			 {
				 String payload = getValues(setPropertyContextsKey, configMap).get(0).trim();
				 
				 try
				 {
					 if (payload.length() > 0)
					 {
						 byte[] fileBytes = PayloadEncoder.decode(payload);
						 int returnCode = seAndroidPolicy.setPropertyContexts(fileBytes);
						 setResultCode(returnCode);

						 DebugLogger.logDebug("Knox", "Calling setPropertyContexts" + " with file size " + fileBytes.length + " returned " + returnCode);
					 }
				 }
				 catch (IOException e)
				 {
				     DebugLogger.logError("Knox", "Calling setPropertyContexts failed to decode file bytes: " + e.getMessage());
				 }
				 removeAndMark(setPropertyContextsKey);
			 }
			 
			 if (configMap.containsKey(setSeAppContextsKey))
			 {
				 String payload = getValues(setSeAppContextsKey, configMap).get(0).trim();
				 
				 try
				 {
					 if (payload.length() > 0)
					 {
						 byte[] fileBytes = PayloadEncoder.decode(payload);
						 int returnCode = seAndroidPolicy.setSeAppContexts(fileBytes);
						 setResultCode(returnCode);

						 DebugLogger.logDebug("Knox", "Calling setSEAppContexts" + " with file size " + fileBytes.length + " returned " + returnCode);
					 }
				 }
				 catch (IOException e)
				 {
				     DebugLogger.logError("Knox", "Calling setSEAppContexts failed to decode file bytes: " + e.getMessage());
				 }
				 removeAndMark(setSeAppContextsKey);
			 }
			 
			 if (configMap.containsKey(setSeLinuxPolicyKey))
			 {
				 // Same pattern as the other file payloads: skip when empty, log when the decode
				 // fails, and always remove the key.
				 String payload = getValues(setSeLinuxPolicyKey, configMap).get(0).trim();
				 
				 try
				 {
					 if (payload.length() > 0)
					 {
						 byte[] fileBytes = PayloadEncoder.decode(payload);
						 int returnCode = seAndroidPolicy.setSeLinuxPolicy(fileBytes);
						 setResultCode(returnCode);

						 DebugLogger.logDebug("Knox", "Calling setSELinuxPolicy" + " with file size " + fileBytes.length + " returned " + returnCode);
					 }
				 }
				 catch (IOException e)
				 {
				     DebugLogger.logError("Knox", "Calling setSELinuxPolicy failed to decode file bytes: " + e.getMessage());
				 }
				 
				removeAndMark(setSeLinuxPolicyKey);
			 }
			 
			 if (configMap.containsKey(setSeLinuxEnforcingKey))
			 {
				 boolean enforcing = isTrueValue(getValues(setSeLinuxEnforcingKey, configMap).get(0).trim());

				 // A false value makes no call and leaves resultCode untouched, though the key is
				 // still removed.
				 if (enforcing)
				 {
					 boolean returnCode = seAndroidPolicy.setSeLinuxEnforcing();

					 if (returnCode)
					 {
						 // The boolean result is mapped to 1 for success and 0 for failure, so it
						 // fits the int resultCode.
						 setResultCode(1);
					 }
					 else
					 {
						 setResultCode(0);
					 }
					 
					 DebugLogger.logDebug("Knox", "Calling setSELinuxEnforcing" + " returned: " + returnCode);
				 }
				 
				 removeAndMark(setSeLinuxEnforcingKey);
			 }

			 if (configMap.containsKey(enableContextsAndPoliciesKey))
			 {
				 boolean enable = isTrueValue(getValues(enableContextsAndPoliciesKey, configMap).get(0).trim());
				 
				 // Only a true value triggers revokeSeLinuxPolicy; false just consumes the key.
				 if (enable)
				 {
					 int returnCode = seAndroidPolicy.revokeSeLinuxPolicy();
					 setResultCode(returnCode);

					 DebugLogger.logDebug("Knox", "Calling revokeSELinuxPolicy" + " with: " + enable + " returned " + returnCode);
				 }
				 
				 removeAndMark(enableContextsAndPoliciesKey);
			 }
			 
		}
		catch (SecurityException ex)
		{
			// Reached when any wrapper call throws SecurityException. The calls before it in the
			// try have already run, and the ones after it are skipped.
			DebugLogger.logError("Knox", "SELinux Security Exception", ex);
			 
			// the platform rejected the settings, so drop all of them
			removeAndMark(setEnforceKey);
			removeAndMark(setLogLevelKey);
			removeAndMark(setFileContextsKey);
			removeAndMark(setPropertyContextsKey);
			removeAndMark(setSeAppContextsKey);
			removeAndMark(setSeLinuxPolicyKey);
			removeAndMark(setSeLinuxEnforcingKey);
			removeAndMark(enableContextsAndPoliciesKey);
		}
		
		if (configMap.containsKey(enableKey))
		{
			// Consumed last, on both the normal path and the SecurityException path.
			removeAndMark(enableKey);
		}
		
    	// The result does not depend on which settings succeeded; resultCode carries that detail.
    	return false;
	}
}
