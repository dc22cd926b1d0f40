/*
 * Wraps a remote security service behind one shared object obtained through getInstance. Every
 * method forwards to the service with the policyId from SamsungPolicyBase, but only when that id
 * is non-zero and a service is bound. A RemoteException is logged under the "Samsung" tag and
 * turned into a fallback of false, or null for getNames.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

import java.util.List;

public class SamsungSecurityService extends SamsungPolicyBase {
    private static SamsungSecurityService instance = null;

    public SamsungSecurityService(Object service) {
        super(service);
    }

    /**
     * The first call constructs the object from its service; later calls reuse it and pass the new
     * service to bind.
     */
    static SamsungSecurityService getInstance(Object service) {
        if (instance == null) {
            instance = new SamsungSecurityService(service);
        } else {
            instance.bind(service);
        }
        return instance;
    }

    /**
     * false is returned when policyId is 0, when no service is bound or when the remote call
     * throws, as well as when the service answers false.
     */
    public boolean isEnabled() {
        try {
            if (policyId != 0 && service != null) {
                return service.isEnabled(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean checkPair(String key, String value) {
        try {
            if (policyId != 0 && service != null) {
                return service.checkPair(policyId, key, value);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the service's answer to the change, or false when the wrapper is not ready or the
     * call fails.
     */
    public boolean setFlag(boolean enabled) {
        try {
            if (policyId != 0 && service != null) {
                return service.setFlag(policyId, enabled);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    /**
     * getNames is the only method here whose fallback is null rather than false, so callers need a
     * null check before iterating.
     */
    public List<String> getNames() {
        try {
            if (policyId != 0 && service != null) {
                return service.getNames(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return null;
    }

    public boolean isSet() {
        try {
            if (policyId != 0 && service != null) {
                return service.isSet(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean isReady() {
        try {
            if (policyId != 0 && service != null) {
                return service.isReady(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }
}
