/*
 * Asks the MmepSession service once whether it is supported and caches the answer in static fields
 * for the rest of the process.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

public class SamsungSupport {
    static Object instance;
    /**
     * Stays false when no service is available or the query throws.
     */
    static boolean supported;
    private static MmepApnService service;
    
    private SamsungSupport()
    {
        service = MmepSession.getService();        
        
        if(null != service) {
            try {
                supported = service.isSupported();
            } catch (RemoteException ex) {
                DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
                }
            }
        }
   
    public static SamsungSupport getInstance()
    {   
        if(null == instance) {
            instance = new SamsungSupport();
        }
        return (SamsungSupport) instance;
    }    

    /**
     * Whether a failed device call may be passed over instead of failing the policy: so when the
     * companion service reports support.
     */
    public static boolean isFailureTolerated()
    {
        getInstance();
        // getInstance runs the constructor only on its first call, so this returns the answer
        // cached then, even if the service becomes available later.
        return supported;
    }
}
