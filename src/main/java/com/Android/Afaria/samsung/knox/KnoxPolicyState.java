/*
 * Tracks, in two static flags that start true, whether a Knox config policy or a Knox app policy
 * is still in force. Each setter stores its flag and then re-checks both. When neither holds and
 * Knox is available, removeOwnContainer is called on a new KnoxPolicyBase. reset puts both flags
 * back to true without touching any container.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.tools.DebugLogger;

public class KnoxPolicyState
{
    private static boolean knoxConfigFlag = true;
    private static boolean knoxAppFlag = true;    

    public static void setKnoxConfig(boolean enable)
    {
        knoxConfigFlag = enable;
        removeUnneededContainer();
    }
    
    private static boolean hasKnoxPolicy()
    {
        return knoxConfigFlag || knoxAppFlag;
    }
    
    private static void removeUnneededContainer()
    {
        if (hasKnoxPolicy() == false)
        {
            if (KnoxPolicyBase.isKnoxAvailable()) 
            {
                DebugLogger.logDebug("Core", "No Knox config or Knox app policy, remove container if it exists");
                new KnoxPolicyBase().removeOwnContainer();
            }
        }
    }
    
    /**
     * Back to the start state after the container's policies were reset.
     */
    public static void reset()
    {
        knoxConfigFlag = true;
        knoxAppFlag = true;
    }

    public static void setKnoxAppPolicy(boolean enable)
    {
        knoxAppFlag = enable;
        
        removeUnneededContainer();
    }
}
