/*
 * Wraps LGMDMManager so device policies can be read and set on LG devices: data roaming,
 * encryption, simple passwords, forced password change and wipes. Elsewhere every call becomes a
 * no-op. The no-argument constructor looks up the manager and sets enabled only if it got one. The
 * Context constructor also builds the device admin component that most policy calls pass along.
 * Each method first checks isEnabled(), then calls the manager, catching NoSuchMethodError so a
 * manager lacking that call is logged instead of crashing; other throwables still reach the
 * caller.
 */
package com.Android.Afaria.LG;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;

public class LGDevicePolicy extends LgMdmBase {
    /**
     * Stays null when getInstance returns null or throws, and in both cases enabled stays false.
     */
    private LGMDMManager manager = null;
    /**
     * Set only by the Context constructor; after the no-argument constructor it stays null and is
     * handed as-is to every call that takes it.
     */
    private ComponentName adminComponent = null;
    public LGDevicePolicy() {
        // Cleared before the lookup so that any failure below leaves the wrapper disabled.
        enabled = false;
        try {
            manager = LGMDMManager.getInstance();
            if (manager != null) {
                enabled = true;
            }
        }
        catch (NoClassDefFoundError e) {
            // The runtime raises NoClassDefFoundError when the LG MDM classes are absent from the
            // device, so this case is logged as a warning rather than an error.
            DebugLogger.logWarning("LG", "NoClassDefFoundError: " + e.getMessage());
        }
        catch(NullPointerException npe){
            DebugLogger.logError("LG", "NullPointerException: " + npe.getMessage());
        }
        catch (Exception e) {
            DebugLogger.logError("LG", "Exception: " + e.getMessage());
        }
    }

    public LGDevicePolicy(Context context) {
        // Runs the manager lookup first, so enabled is settled before the admin component is
        // built.
        this();
        // Component name of the device admin, passed to the LG policy calls
        adminComponent = new ComponentName(context, DeviceAdminController.class);
    }

    public int getAllowDataRoaming() {
        // Returns -9000 while disabled or when the manager lacks the method; otherwise true maps
        // to 1 and false to 0.
        int rc = -9000;
        if (isEnabled()) {
            try {
                rc = manager.getAllowDataRoaming(adminComponent) ? 1 : 0;
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on getAllowDataRoaming. This is likely a newer device.", e);
            }
        }
        return rc;
    }

    public void setEncryptionPolicy(int encryption) {
        if (isEnabled()) {
            try {
                DebugLogger.logInfo("LG", "setEncryptionPolicy: " + encryption);
                manager.setEncryptionPolicy(adminComponent, encryption);
                // Reads the policy straight back so the log shows what the manager reports after
                // the set, not just what was requested.
                int rc = manager.getEncryptionPolicy(adminComponent);
                DebugLogger.logInfo("LG", "getEncryptionPolicy: " + rc);
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on setEncryptionPolicy. This is likely a newer device.", e);
            }
        }
    }

    public void setAllowDataRoaming(boolean enabled) {
        if (isEnabled()) {
            try {
                manager.setAllowDataRoaming(adminComponent, enabled);
                DebugLogger.logInfo("LG", "setAllowDataRoaming, enabled:" + enabled);
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on setAllowDataRoaming. This is likely a newer device.", e);
            }
        }
    }

    public int getStorageEncryptionStatus() {
        int rc = -9000;
        if (isEnabled()) {
            try {
                // Unlike the other getters this takes no admin component; the 0 argument is passed
                // through as written.
                rc = manager.getStorageEncryptionStatus(0);
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on getStorageEncryptionStatus. This is likely a newer device.", e);
            }
        }
        return rc;
    }

    public void wipeData(int flags) {
        if (isEnabled()) {
            try {
                DebugLogger.logInfo("LG", "LG wipeData: " + flags);
                // flags reaches the manager unchanged; wipeAllData makes the same call with a
                // fixed 1.
                manager.wipeData(flags);
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on wipeDevice. This is likely a newer device.", e);
            }
        }
    }

    public void setEnforcePasswordChange(boolean enable) {
        if (isEnabled()) {
            try {
                manager.setEnforcePasswordChange(enable);
                DebugLogger.logInfo("LG", "setEnforcePasswordChange: " + enable);
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on setEnforcePasswordChange. This is likely a newer device.", e);
            }
        }
    }

    public int getEnforcePasswordChange() {
        int rc = -9000;
        if (isEnabled()) {
            try {
                boolean value = manager.getEnforcePasswordChange();
                rc = value == true ? 1 : 0;
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on getEnforcePasswordChange. This is likely a newer device.", e);
            }
        }
        return rc;
    }

    public void setAllowSimplePassword(boolean enabled) {
        if (isEnabled()) {
            try {
                manager.setAllowSimplePassword(adminComponent, enabled);
                DebugLogger.logInfo("LG", "setAllowSimplePassword, enabled:" + enabled);
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on getAllowSimplePassword.  This is likely a newer device.", e);
            }
        }
    }

    public int getAllowSimplePassword() {
        int rc = -9000;
        if (isEnabled()) {
            try {
                boolean value = manager.getAllowSimplePassword(adminComponent);
                rc = value ? 1 : 0;
            } catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on getAllowSimplePassword.  This is likely a newer device. ", e);
                // A missing method reports 0 here, the same value as a disallowed simple password,
                // where the other getters report -9000.
                rc = 0;
            }
        }
        return rc;
    }

    public void wipeAllData(){
        if (isEnabled()) {
            try {
                DebugLogger.logInfo("LG", "wipeData");
                manager.wipeData(1);
            }
            catch (NoSuchMethodError e) {
                DebugLogger.logInfo("LG", "No such method error on fullStorageCardWipe. This is likely a newer device.", e);
            }
        }
    }
}
