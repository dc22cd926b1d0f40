/*
 * Applies a Knox single sign-on configuration from the inherited configMap through the
 * KnoxSsoPolicy taken from the KnoxPolicyBase. apply handles the customer id enrollment first,
 * then the white list, black list, reauthentication, unenrollment and company info, removing each
 * key as it is consumed. onPrepare sets syncPending, which makes apply also delete allowed apps
 * that are missing from this run's white list. Nothing in this class clears the flag. When none of
 * the enrolling steps ran but a customer id is still set, apply unenrolls.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class KnoxSsoPolicyHandler extends KnoxConfigBase
{
    /**
     * Every enrollment, list and customer-info call goes through this one policy object.
     */
    private final KnoxSsoPolicy ssoService;
    /**
     * Set only by onPrepare; while true, apply prunes allowed apps that are not in the white list.
     */
    private boolean syncPending;

    public KnoxSsoPolicyHandler(KnoxPolicyBase policyBase)
    {
        super(policyBase);
        ssoService = policyBase.getKnoxSsoPolicy();
    }
    
    /**
     * Mutates the list it is given, so apply passes a copy and keeps its own whitelist intact for
     * the sync step. If getAllowedApps throws, the error is logged and the full list is stored. An
     * empty remainder stores nothing.
     */
    private void saveWhiteListForLater(ArrayList<String> whitelist)
    {
        try
        {
            // drop the apps that are already on the white list
            whitelist.removeAll(ssoService.getAllowedApps());
        }
        catch (Exception e)
        {
            DebugLogger.logDebug("Knox", "saveForLater threw: " + e.getMessage());
        }

        // persist the remaining entries
        if (whitelist.size() > 0)
        {
            dal.putPolicyEntry("Knox.KnoxSsoPolicy.WhiteList", whitelist, true);
        }
    }
    
    /**
     * Uses only the second piece: "a::b::c" yields "b" and drops "c". Input without "::" comes
     * back untrimmed.
     */
    private String stripPrefix(String data)
    {
        // a value of the form "prefix::value" yields the part after the separator,
        // anything else is returned as is
        final String special = "::";
        String[] values = data.split(special);
        
        if (values != null && values.length > 1)
        {
            return values[1].trim();
        }
        
        return data;
    }

    @Override
    protected boolean apply() throws KnoxContainerNotReadyException {
        
        // if there's no sso policy, then let's bail
        if (!configMap.containsKey("Knox.KnoxSsoPolicy.WhiteList") &&
                !configMap.containsKey("Knox.KnoxSsoPolicy.Enable"))
        {
            // Returns before any other SSO key, including CustomerId, is read or removed.
            return false;
        }
        
        boolean ssoPolicyApplied = false;
        ArrayList<String> whitelist = new ArrayList<String>();

        if (configMap.containsKey("Knox.KnoxSsoPolicy.CustomerId"))
        {
            String customerId = getValues("Knox.KnoxSsoPolicy.CustomerId", configMap).get(0).trim();
            if (!isBlank(customerId))
            {
                try
                {
                    // You must first unenroll existing enrollment unless it's the same customer id
                    String existingCustomerId = ssoService.getSsoCustomerId();
                    // The comparison ignores case, so "ABC" and "abc" keep the existing
                    // enrollment. A KnoxContainerNotReadyException here is swallowed, and
                    // setSsoCustomerId still runs.
                    if (isBlank(existingCustomerId) ||
                        !existingCustomerId.equalsIgnoreCase(customerId))
                    {
                        ssoService.unenrollSso();
                    }
                }
                catch (KnoxContainerNotReadyException kczex)
                {
                }
                    
                boolean ssoReturnCode = ssoService.setSsoCustomerId(customerId);
                DebugLogger.logDebug("Knox", "Calling setSsoCustomerId" + " returned " + ssoReturnCode);
                
                removeAndMark("Knox.KnoxSsoPolicy.CustomerId");
                ssoPolicyApplied = true;
            }
            else
            {
                try
                {
                    // if customer id is blank, then unenroll
                    boolean ssoReturnCode = ssoService.unenrollSso();
                    DebugLogger.logDebug("Knox", "Unenrolling because blank customer id returned: " + ssoReturnCode);
                }
                catch (KnoxContainerNotReadyException kcnrex)
                {
                }
                
                // ssoPolicyApplied stays false on this blank id path.
                removeKey("Knox.KnoxSsoPolicy.CustomerId");
                
                removeKey("Knox.KnoxSsoPolicy.WhiteList");
                removeKey("Knox.KnoxSsoPolicy.BlackList");
                
                removeKey("Knox.KnoxSsoPolicy.CompanyName");
                removeKey("Knox.KnoxSsoPolicy.CompanyLogo");
                
            }
        }
        
        if (configMap.containsKey("Knox.KnoxSsoPolicy.WhiteList"))
        {
            // Replaces the empty default. Without a WhiteList key, whitelist stays empty, so a
            // pending sync would treat every allowed app as not listed.
            whitelist = getValues("Knox.KnoxSsoPolicy.WhiteList", configMap); 
            String customerId = ssoService.getSsoCustomerId();
            // The customer id is read back from the service, so an id set above in this call is
            // the one used.
            boolean ssoReturnCode = ssoService.setSsoWhiteList(customerId, whitelist);
            DebugLogger.logDebug("Knox", "Calling setSsoWhiteList" + " returned " + ssoReturnCode);
            removeAndMark("Knox.KnoxSsoPolicy.WhiteList");
            
            // retain the list for use later when deleting outstanding items
            saveWhiteListForLater(new ArrayList<String>(whitelist));
            
            ssoPolicyApplied = true;
        }
        
        if (configMap.containsKey("Knox.KnoxSsoPolicy.BlackList"))
        {
            // Each listed app is removed from the white list of the current customer id.
            ArrayList<String> blackList = getValues("Knox.KnoxSsoPolicy.BlackList", configMap);
            String customerId = ssoService.getSsoCustomerId();
            // the listed apps are removed from the white list
            boolean arrayReturnCode = ssoService.deleteSsoWhiteList(customerId, blackList);
            DebugLogger.logDebug("Knox", "Calling setSsoBlackList" + " returned " + arrayReturnCode);
            removeAndMark("Knox.KnoxSsoPolicy.BlackList");
            ssoPolicyApplied = true;
        }

        if (configMap.containsKey("Knox.KnoxSsoPolicy.ForceReauth"))
        {
            // Neither this step nor the unenroll below sets ssoPolicyApplied.
            boolean ssoReturnCode = ssoService.forceReauthenticate();
            DebugLogger.logDebug("Knox", "Calling forceReauthenticate" + " returned " + ssoReturnCode);
            removeAndMark("Knox.KnoxSsoPolicy.ForceReauth");
        }
        
        if (configMap.containsKey("Knox.KnoxSsoPolicy.Unenroll"))
        {
            boolean ssoReturnCode = ssoService.unenrollSso();
            DebugLogger.logDebug("Knox", "Calling unenroll" + " returned " + ssoReturnCode);
            removeAndMark("Knox.KnoxSsoPolicy.Unenroll");
        }
        
        if (configMap.containsKey("Knox.KnoxSsoPolicy.CompanyName") ||
            configMap.containsKey("Knox.KnoxSsoPolicy.CompanyLogo"))
        {
        	// A missing name or logo is passed as an empty string, so setting one alone still
        	// sends both.
        	String ssoCompanyName = "";
            if (configMap.containsKey("Knox.KnoxSsoPolicy.CompanyName"))
            {
                ssoCompanyName = getValues("Knox.KnoxSsoPolicy.CompanyName", configMap).get(0).trim();
            }
            
            String ssoCompanyLogo = "";
            if (configMap.containsKey("Knox.KnoxSsoPolicy.CompanyLogo"))
            {
                ssoCompanyLogo = stripPrefix(getValues("Knox.KnoxSsoPolicy.CompanyLogo", configMap).get(0).trim());
            }
            
            boolean ssoReturnCode = ssoService.setCustomerInfo(ssoCompanyName, ssoCompanyLogo);
            DebugLogger.logDebug("Knox", "Calling setCustomerInfo" + " returned " + ssoReturnCode);
            removeAndMark("Knox.KnoxSsoPolicy.CompanyName");
            removeAndMark("Knox.KnoxSsoPolicy.CompanyLogo");
            ssoPolicyApplied = true;
        }
        
        // Example: allowed apps [a, b, c] with whitelist [a, c] gives doomedIds [b], which is then
        // deleted. Any exception during the prune is ignored.
        if (this.syncPending)
        {
            try
            {
                // remove the allowed apps that are no longer part of the white list
                List<String> doomedIds = new ArrayList<String>();
                
                for (String id : ssoService.getAllowedApps())
                {
                    if (!whitelist.contains(id))
                    {
                        doomedIds.add(id);
                    }
                }

                if (doomedIds.size() > 0)
                {
                    ssoService.deleteSsoWhiteList(ssoService.getSsoCustomerId(), doomedIds);
                }
            }
            catch (Exception ex)
            {
                
            }
        }

        try
        {
            // For example, a run holding only ForceReauth leaves ssoPolicyApplied false, so an
            // existing enrollment is removed. Exceptions from these calls are ignored.
            if (!ssoPolicyApplied && !isBlank(ssoService.getSsoCustomerId()))
            {
                // nothing was applied above but an enrollment still exists, so unenroll
                boolean ssoReturnCode = ssoService.unenrollSso();
                DebugLogger.logDebug("Knox", "Calling unenroll" + " returned " + ssoReturnCode);
            }
        }
        catch (Exception ec)
        {
        }
        
        DebugLogger.logDebug("Knox", "SSO policy enabled for container id: " + ssoService.getContainerId2());
        removeAndMark("Knox.KnoxSsoPolicy.Enable");
        // The result comes from the inherited mark state that removeAndMark updates during this
        // call.
        return isMarked();
    }

    @Override
    public void onPrepare() {
        // Arms the allowed-app prune for the following apply calls on this handler.
        syncPending = true;
    }

}
