/*
 * Reads and sets whether GPS and wireless networks may be used for location, calling LGMDMManager
 * on behalf of the device admin component. The constructor sets enabled only when both the manager
 * and the DevicePolicyManager are obtained; failures, including missing MDM classes, are logged
 * and leave it disabled. Getters check only the manager reference, while setters require the
 * enabled flag.
 */
package com.Android.Afaria.LG;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;

public class LgLocationManager extends LgMdmBase {
    /**
     * Passed to every manager call; it is built before the try, so it exists even when MDM is
     * unavailable.
     */
    private ComponentName adminComponent = null;
    private DevicePolicyManager devicePolicyManager = null;
    private LGMDMManager manager = null;

    public LgLocationManager(Context context) {
        this.enabled = false;
        this.adminComponent = new ComponentName(context, DeviceAdminController.class);
        try {
            this.manager = LGMDMManager.getInstance();
            this.devicePolicyManager = (DevicePolicyManager) context.getSystemService("device_policy");
            if (this.manager != null && this.devicePolicyManager != null) {
                this.enabled = true;
            }
        } catch (NullPointerException ex) {
            DebugLogger.logError("LG", "NullPointerException: " + ex.getMessage());
        } catch (NoClassDefFoundError ex) {
            DebugLogger.logWarning("LG", "NoClassDefFoundError: " + ex.getMessage());
        } catch (Exception ex) {
            DebugLogger.logError("LG", "Exception: " + ex.getMessage());
        }
    }

    // returns 1 or 0, or -9000 when the state cannot be read
    public int getAllowGpsLocation() {
        int iResult = -9000;
        if (this.manager != null) {
            try {
                // A NoSuchMethodError from a manager without this call is logged as a warning and
                // leaves the result at -9000.
                if (this.manager.getAllowGPSLocation(this.adminComponent)) {
                    iResult = 1;
                } else {
                    iResult = 0;
                }
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on setManualSyncWhenRoaming. This is likely a newer device.", ex);
            }
        }
        return iResult;
    }

    public void setAllowGpsLocation(boolean allow) {
        if (isEnabled()) {
            try {
                // Without the enabled flag, or on NoSuchMethodError, the setting is left unchanged
                // and only a log line records it.
                this.manager.setAllowGPSLocation(this.adminComponent, allow);
                DebugLogger.logInfo("LG", "GPS enabled:" + allow);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on setManualSyncWhenRoaming. This is likely a newer device.", ex);
            }
        }
    }

    // returns 1 or 0, or -9000 when the state cannot be read
    public int getAllowWirelessLocation() {
        int iResult = -9000;
        if (this.manager != null) {
            try {
                // Same mapping as the GPS getter: true gives 1, false gives 0, and no manager or
                // no such method gives -9000.
                if (this.manager.getAllowWirelessLocation(this.adminComponent)) {
                    iResult = 1;
                } else {
                    iResult = 0;
                }
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on setManualSyncWhenRoaming. This is likely a newer device.", ex);
            }
        }
        return iResult;
    }

    public void setAllowWirelessLocation(boolean allow) {
        if (isEnabled()) {
            try {
                this.manager.setAllowWirelessLocation(this.adminComponent, allow);
                DebugLogger.logInfo("LG", "Location by Wireless enabled:" + allow);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on setManualSyncWhenRoaming. This is likely a newer device.", ex);
            }
        }
    }
}
