/*
 * Wraps a remote package service behind one shared object. Each method calls the service with the
 * policyId from SamsungPolicyBase only when that id is non-zero and a service is bound, and it
 * logs RemoteException instead of throwing.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

import java.util.List;

public class SamsungPackageService extends SamsungPolicyBase {
    private static SamsungPackageService instance = null;

    public SamsungPackageService(Object pkgService) {
        super(pkgService);
    }

    /**
     * Creates the object on the first call and afterwards passes each new service to bind on that
     * same object.
     */
    static SamsungPackageService getInstance(Object service) {
        if (instance == null) {
            instance = new SamsungPackageService(service);
        } else {
            instance.bind(service);
        }
        return instance;
    }

    /**
     * Returns null when the wrapper is not ready or the remote call fails, so callers need to
     * check for null before iterating.
     */
    public List<String> listPackages() {
        try {
            if (policyId != 0 && service != null) {
                return service.listPackages(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return null;
    }

    public void setPackageFlag(String packageName, boolean allow) {
        try {
            if (policyId != 0 && service != null) {
                service.setPackageFlag(policyId, packageName, allow);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
    }

    /**
     * A false here can also mean that the wrapper was not ready or the call failed.
     */
    public boolean isPackageAllowed(String packageName) {
        try {
            if (policyId != 0 && service != null) {
                return service.isPackageAllowed(policyId, packageName);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }
}
