/*
 * Wraps one policy id so a ready flag can be read and set through the MmepSession service, using
 * the same shared, rebindable instance and zero-id guard as the other policy wrappers.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

public class SamsungReadyPolicy extends SamsungPolicyBase {

    private static SamsungReadyPolicy instance;

    public SamsungReadyPolicy(Object policy) {
        super(policy);
    }

    static SamsungReadyPolicy getInstance(Object policy) {
        if(null == instance) {
            instance = new SamsungReadyPolicy(policy);
        }
        else {
            instance.bind(policy);
        }
        return instance;
    }

    /**
     * False both when the call is skipped for a zero id or missing service and when it throws
     * RemoteException.
     */
    public boolean isReady() {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.isReady(policyId);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    /**
     * Returns the service's answer, or false when skipped or failed, so false alone does not show
     * whether the flag changed.
     */
    public boolean setReady(boolean flag) {

        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.setReady(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }
}
