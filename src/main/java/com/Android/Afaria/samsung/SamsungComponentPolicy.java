/*
 * Wraps one policy id from the MmepSession service and forwards component calls to it: adding and
 * removing a component state, adding a package to the allow list, and reading the allowed,
 * enabled-for, status-code and active values. One static instance is shared, and each later
 * getInstance rebinds it, so every holder sees the latest id and service. Every call is skipped
 * when policyId is 0 or the service is null, and a RemoteException is only logged, so reads then
 * fall back to false or 0.
 */
package com.Android.Afaria.samsung;

import android.content.ComponentName;
import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

public class SamsungComponentPolicy extends SamsungPolicyBase {

    /**
     * Shared by all callers; it is created on the first getInstance and rebound, not replaced,
     * after that.
     */
    private static SamsungComponentPolicy instance;

    public SamsungComponentPolicy(Object policy) {
        super(policy);
    }

    static SamsungComponentPolicy getInstance(Object policy) {
        if(null == instance) {
            instance = new SamsungComponentPolicy(policy);
        }
        else {
            instance.bind(policy);
        }
        return instance;
    }

    public void setAdminPermission(ComponentName componentName, int state) {
        try {
            if ((0 != policyId) && (null != service)) {
                service.addComponentState(policyId, componentName, state);
                }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return;
    }

    /**
     * Passes pkg to the service's addToAllowList for this policy id; nothing is returned, so a
     * skipped call and a failed one look the same to the caller.
     */
    public void setLicenseKey(String pkg) {
        try {
            if((0 != policyId) && (null != service)) {
                service.addToAllowList(policyId, pkg);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return;
    }

    public boolean isAllowed() {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.isAllowed(policyId);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    /**
     * Asks the service isEnabledFor(policyId, state) and returns that answer; nothing is set here,
     * and the result is false when the call is skipped or throws.
     */
    public boolean setPasswordChangeTimeout(int state) {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.isEnabledFor(policyId, state);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }

    /**
     * Returns 0 both when the call is skipped and when it fails, so 0 cannot be told apart from a
     * real status of 0.
     */
    public int getStatusCode() {
        int statusCode = 0;
        try {
            if ((0 != policyId) && (null != service)) {
                statusCode = service.getStatusCode(policyId);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return statusCode;
    }

    /**
     * Removes a component state through removeComponentState under the same guard as
     * setAdminPermission.
     */
    public void clearAdminPermission(ComponentName componentName, int state) {
        try {
            if ((0 != policyId) && (null != service)) {
                service.removeComponentState(policyId, componentName, state);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
    }

    public boolean isActive() {
        boolean status = false;
        try {
            if ((0 != policyId) && (null != service)) {
                status = service.isActive(policyId);
            }
        } catch (RemoteException ex) {
            DebugLogger.logError("Samsung", "RemoteException: " + ex.getMessage());
        }
        return status;
    }
}
