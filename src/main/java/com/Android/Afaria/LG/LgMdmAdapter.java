/*
 * Wraps LGMDMManager calls for Exchange and POP/IMAP email configurations and for the
 * manual-sync-when-roaming setting, each addressed through the device admin component. The
 * constructor sets enabled only when getInstance returns a manager, and no method reaches the
 * manager unless enabled. Adds and modifies skip a null config, and deletes skip a null or empty
 * address. A NoSuchMethodError is logged as a warning and swallowed; other exceptions reach the
 * caller.
 */
package com.Android.Afaria.LG;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMEXCHANGEConfig;
import com.lge.mdm.config.LGMDMPOPIMAPConfig;

public class LgMdmAdapter extends LgMdmBase {
    private ComponentName adminComponent = null;
    private LGMDMManager manager = null;

    public LgMdmAdapter(Context context) {
        // Built before the try, so it is set even if the manager lookup fails.
        this.adminComponent = new ComponentName(context, DeviceAdminController.class);
        this.enabled = false;
        try {
            this.manager = LGMDMManager.getInstance();
            if (this.manager != null) {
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
    public int getManualSyncWhenRoaming() {
        // The inventory scanner reports the inverse of this value; -9000 means the adapter is
        // disabled or the call is missing.
        int iResult = -9000;
        if (this.enabled) {
            try {
                if (this.manager.getManualSyncWhenRoaming(this.adminComponent)) {
                    iResult = 1;
                } else {
                    iResult = 0;
                }
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on getManualSyncWhenRoaming. This is likely a newer device.", ex);
            }
        }
        return iResult;
    }

    public void addExchangeConfig(LGMDMEXCHANGEConfig config) {
        if (this.enabled && config != null) {
            try {
                this.manager.addExchangeConfig(config);
                DebugLogger.logInfo("LG", "addExchangeConfig, name:" + config.name);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on addExchangeConfig. This is likely a newer device.", ex);
            }
        }
    }

    public void addPopImapConfig(LGMDMPOPIMAPConfig config) {
        if (this.enabled && config != null) {
            try {
                // Always adds. LgEmailAccountHelper deletes by address first when it needs to
                // replace a config.
                this.manager.addPOPIMAPConfig(config);
                DebugLogger.logInfo("LG", "addPOPConfig, name:" + config.name);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on addPOPConfig. This is likely a newer device.", ex);
            }
        }
    }

    /**
     * Exchange deletes are keyed by user email rather than by a config object.
     */
    public void deleteExchangeConfig(String userEmail) {
        if (this.enabled && userEmail != null && userEmail.length() != 0) {
            try {
                this.manager.deleteExchangeConfig(userEmail);
                DebugLogger.logInfo("LG", "deleteExchangeConfig, user email:" + userEmail);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on deleteExchangeConfig. This is likely a newer device.", ex);
            }
        }
    }

    public void setManualSyncWhenRoaming(boolean allow) {
        // isEnabled reads the same flag that the other methods test directly.
        if (isEnabled()) {
            try {
                this.manager.setManualSyncWhenRoaming(this.adminComponent, allow);
                DebugLogger.logInfo("LG", "setManualSyncWhenRoaming, allow:" + allow);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on setManualSyncWhenRoaming. This is likely a newer device.", ex);
            }
        }
    }

    public void modifyExchangeConfig(LGMDMEXCHANGEConfig config) {
        if (this.enabled && config != null) {
            try {
                this.manager.modifyExchangeConfig(config);
                DebugLogger.logInfo("LG", "modifyExchangeConfig, name:" + config.name);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on modifyExchangeConfig. This is likely a newer device.", ex);
            }
        }
    }

    public void modifyPopImapConfig(LGMDMPOPIMAPConfig config) {
        if (this.enabled && config != null) {
            try {
                this.manager.modifyPOPIMAPConfig(config);
                DebugLogger.logInfo("LG", "modifyPOPConfig, name:" + config.name);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on modifyPOPConfig. This is likely a newer device.", ex);
            }
        }
    }

    /**
     * POP/IMAP deletes are keyed by user email as well; this is the call used for both account
     * removal and replacement.
     */
    public void deletePopImapConfig(String userEmail) {
        if (this.enabled && userEmail != null && userEmail.length() > 0) {
            try {
                this.manager.deletePOPIMAPConfig(userEmail);
                DebugLogger.logInfo("LG", "deletePOPConfig, user email:" + userEmail);
            } catch (NoSuchMethodError ex) {
                DebugLogger.logWarning("LG", "No such method error on deletePOPConfig. This is likely a newer device.", ex);
            }
        }
    }
}
