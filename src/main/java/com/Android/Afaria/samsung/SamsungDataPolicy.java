/*
 * Forwards storage and flag calls for one policy id to the MmepSession service. These calls store
 * typed data, raw bytes or keyed bytes, read the enabled flag, set the enabled, active, allowed,
 * locked, blocked and visible flags, and apply a flag and an option. The shared static instance is
 * rebound on every later getInstance, so its id and service come from the latest call. Most calls
 * are skipped when policyId is 0 or the stored service is null. A RemoteException is logged, and
 * the boolean calls then return false.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

public class SamsungDataPolicy extends SamsungPolicyBase {

    /**
     * One object per process, shared by every caller of getInstance.
     */
    private static SamsungDataPolicy instance;

    public SamsungDataPolicy(Object policy) {
        super(policy);
    }

    /**
     * A later call rebinds the existing object, so references taken earlier now use the new id and
     * service as well.
     */
    static SamsungDataPolicy getInstance(Object policy) {
        if(null == instance) {
            instance = new SamsungDataPolicy(policy);
        }
        else {
            instance.bind(policy);
        }
        return instance;
    }

    public void storeData(String type, byte[] value) {
        try {
            if ((0 != policyId) && (null != service)) {
                // type and value go to the service unchanged; the method reports neither success
                // nor failure to its caller.
                service.storeData(policyId, type,value);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return;
    }

    public void storeBytes(byte[] value) {
        try {
            if ((0 != policyId) && (null != service)) {
                service.storeBytes(policyId, value);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return;
    }

    public void storeBytesWithKey(byte[] value, String key) {
        try {
            if ((0 != policyId) && (null != service)) {
                // The value and key are passed to storeBytesWithKey together with this policy id.
                service.storeBytesWithKey(policyId, value, key);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return;
    }

    public boolean isEnabled() {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.isEnabled(policyId);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    public boolean setPolicyEnabled(boolean flag) {
        boolean status = false;
        try {
            // This guard asks MmepSession for its current service instead of testing policyId and
            // the stored field, so a zero policyId is still sent; the call itself goes through the
            // field set by bind.
            if (null != MmepSession.getService() ) {
                status = service.setPolicyEnabled(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    public boolean setPolicyActive(boolean flag) {
        boolean status = false;
        try {
            // Uses the same guard as setPolicyEnabled: only the session's current service is
            // checked, not policyId.
            if( null != MmepSession.getService() ) {
                status = service.setPolicyActive(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    /**
     * Returns to the usual guard on policyId and the stored service; false means skipped, failed,
     * or a false answer from the service.
     */
    public boolean setPolicyAllowed(boolean flag){
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.setPolicyAllowed(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    public boolean setPolicyLocked(boolean flag) {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.setPolicyLocked(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }
    /**
     * Unlike the setPolicy methods, this and applyPolicyOption return nothing, so callers cannot
     * see whether the flag took effect.
     */
    public void applyPolicyFlag(boolean flag) {
        try {
            if ((0 != policyId) && (null != service)) {
                service.applyPolicyFlag(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return;
    }

    public void applyPolicyOption(boolean flag) {
        try {
            if ((0 != policyId) && (null != service)) {
                service.applyPolicyOption(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return;
    }

    public boolean setPolicyBlocked(boolean flag) {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.setPolicyBlocked(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    public boolean setPolicyVisible(boolean flag) {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.setPolicyVisible(policyId, flag);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }
}
