/*
 * Performs device-admin actions: locking the screen, optionally with a new password; testing for
 * and performing a password clear; pushing a password change; and wiping storage. Every action
 * goes through a DevicePolicyHelper built from the system policy service. adminComponent names
 * this app's admin receiver in those calls. Password changes are routed by OEM type to Samsung
 * (MMEP or Knox), to LG, or to a dialog activity on other devices. Clearing or resetting the
 * password first lowers this admin's password requirements. The clear path restores the length and
 * quality afterwards, but the lock path does not restore the character-class minimums.
 */
package com.Android.Afaria.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.LG.LGDevicePolicy;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.knoxstandard.PasswordPolicy;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.samsung.SamsungComponentPolicy;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.knox.KnoxContainerNotReadyException;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.OemHelper;
import com.Android.Afaria.tools.SystemUtils;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceLockManager {
    private final DevicePolicyHelper devicePolicy;
    private ComponentName adminComponent;

    public DeviceLockManager(Context context) {
        // adminComponent stays null when the policy manager is unavailable. Every method that uses
        // it checks isManagerAvailable first.
        devicePolicy = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));

        if (devicePolicy.isManagerAvailable()) {
            adminComponent = new ComponentName(context, DeviceAdminController.class);
        }
    }

    /**
     * Deletes a file, or a directory tree depth-first, because a directory can be removed only
     * once it is empty. It stops at the first child that fails and returns false, leaving the rest
     * in place. A path that does not exist, or any exception, also returns false. Each delete
     * attempt is logged with its path.
     */
    private boolean deleteRecursively(File dir) {
        try {
            if (dir.exists()) {
                String[] children = dir.isDirectory() ? dir.list() : null;
                if(children != null)
                    for (String child : children) {
                        boolean success = deleteRecursively(new File(dir, child));
                        if (!success)
                            return false;
                    }

                String debugDir = dir.getPath();
                boolean success = dir.delete();
                DebugLogger.logDebug("Security",debugDir+" : " + (success ? "successfull" : "failed"));
                return success;
            }
        } catch (Exception e) {
            DebugLogger.logError("Security","Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * When MMEP is installed, binds a session and returns the email policy's isActive, but only if
     * isAllowed; the session is unbound before returning. Otherwise, if Knox ELM is activated and
     * its password policy is active, returns the result of enforcePwdChange. Every other case
     * returns false.
     */
    private boolean forceSamsungPassword() {
        Context _context = AfariaMain.getAppContext();

        if (MmepManager.isMmepInstalled(_context)) {
            // For MMEP (do not use Knox API)
            DebugLogger.logInfo("Security", "DeviceAdminController.forcePassword() binding");
            MmepSession mmepSession = new MmepSession(_context);
            mmepSession.bind();
            SamsungComponentPolicy emailPolicy=((new SamsungPolicyHelper()).getEmailWrapper());
            boolean ret = emailPolicy.isAllowed() ? emailPolicy.isActive() : false;
            mmepSession.unbind();
            return ret;
        }
        else
        if (ClientProperties.getBoolean("SamsungElmActivated", false)) {
            // For Knox
            KnoxPolicyManager policyManager = new KnoxPolicyManager();
            PasswordPolicy emailPasswordPolicy = policyManager.getPasswordPolicy();
            if (emailPasswordPolicy.isPolicyActive()) {
                return emailPasswordPolicy.enforcePwdChange();
            }
        }

        return false;
    }

    /**
     * Sets LG's enforce-password-change flag when the LG policy is enabled and returns true. False
     * means nothing was set.
     */
    private boolean forceLgPassword() {
        LGDevicePolicy lgp = new LGDevicePolicy(AfariaMain.getAppContext());

        if (lgp.isEnabled()) {
            lgp.setEnforcePasswordChange(true);
            return true;
        }

        return false;
    }

    /**
     * First reads the aggregate minimum length and quality across all admins (null admin). It then
     * sets this admin's requirements to 0 and unspecified so that resetPassword accepts an empty
     * password. Finally it gives those aggregate values back to this admin and records
     * AdminUnlockFlag.
     */
    public void unlockAdministrator() {
        if (canUnlockAdministrator()) {
            int minPasswordLength = devicePolicy.getPasswordMinimumLength(null);
            int passwordQuality = devicePolicy.getPasswordQuality(null);

            devicePolicy.setPasswordMinimumLength(adminComponent, 0);
            devicePolicy.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            devicePolicy.resetPassword("", 0);

            devicePolicy.setPasswordMinimumLength(adminComponent, minPasswordLength);
            devicePolicy.setPasswordQuality(adminComponent, passwordQuality);

            ClientProperties.setBoolean("AdminUnlockFlag", true);
            DebugLogger.logDebug("Security", "Administrator unlock successful");
        }
    }

    /**
     * Does nothing unless this app is an active admin. Samsung and LG devices are told to force a
     * change through their own APIs; other devices get a dialog activity. The policy is reapplied
     * only if the Samsung or LG call returned true and PasswordPolicyEnforcer reports the password
     * as expired.
     */
    public void enforcePasswordChange(Context context) {
        if (!(devicePolicy.isManagerAvailable() && devicePolicy.isAdminActive(adminComponent))) {
            return;
        }

        boolean samsungExpired = false;
        boolean lgExpired = false;
        OemHelper.MdmType mdmType = OemHelper.getMdmType();
        switch (mdmType) {
            case Samsung:
                samsungExpired = forceSamsungPassword();
                break;
            case LG:
                lgExpired = forceLgPassword();
                break;
            default:
                // Other OEMs - ask the user to change the password
                Intent intent;
                // API levels below 29 use PasswordDialogActivity; 29 and above use
                // PasswordDialogActivityNew.
                if(Build.VERSION.SDK_INT < 29){
                    intent = new Intent(context, PasswordDialogActivity.class);
                }else{
                    intent = new Intent(context, PasswordDialogActivityNew.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }

        PasswordPolicyEnforcer enforcer = new PasswordPolicyEnforcer(context);
        if (
                        (samsungExpired ||
                        lgExpired) &&
                        enforcer.isPasswordExpired()
        ) {
            enforcer.applyPolicy(true);
        }
    }

    /**
     * With a null argument, only locks the screen. Otherwise newPass is decrypted with AesStore,
     * cut to its first 14 characters, set as the device password, and the screen is locked. A
     * decrypted value shorter than 14 characters makes substring throw. This path returns early
     * unless canUnlockAdministrator is true.
     */
    public void lockDevice(String newPass) {
        if (!(devicePolicy.isManagerAvailable() && devicePolicy.isAdminActive(adminComponent))) {
            return;
        }

        String msg;

        if(newPass == null){
            devicePolicy.lockNow();
            msg =  "User lock successful";
        }else {
            if (!canUnlockAdministrator()) {
                return;
            }
            //Resetting lock screen without losing policy rules
            devicePolicy.setPasswordMinimumSymbols(adminComponent, 0);
            devicePolicy.setPasswordMinimumLetters(adminComponent, 0);
            devicePolicy.setPasswordMinimumLowerCase(adminComponent, 0);
            devicePolicy.setPasswordMinimumNonLetter(adminComponent, 0);
            devicePolicy.setPasswordMinimumNumeric(adminComponent, 0);
            devicePolicy.setPasswordMinimumUpperCase(adminComponent, 0);

            newPass = com.Android.Afaria.security.AfariaAes.AesStore.getInstance().decrypt(newPass);
            newPass = newPass.substring(0, 14);
            devicePolicy.resetPassword(newPass, 0);
            devicePolicy.lockNow();
            msg = "Administrator lock successful";
        }
        DebugLogger.logDebug("Security", msg);
    }

    /**
     * Asks the Knox container's password policy to force a change. If the container is not ready,
     * its status is logged and nothing else happens.
     */
    public void forceKnoxPasswordChange(Context context) {
        KnoxPolicyBase kPolicy = new KnoxPolicyBase();
        try{
            kPolicy.getPasswordPolicy(context).enforcePwdChange();
        } catch (KnoxContainerNotReadyException ex){
            DebugLogger.logError("Knox", "Error forcing password change: " + ex.getContainerStatus(), ex);
        }

    }

    /**
     * Returns false if this app is not an active admin, if storage encryption is active or
     * activating, or if a Knox or legacy Samsung policy blocks PIN changes. Otherwise it probes:
     * it sets this admin's length and quality to 0 and unspecified, then reads the aggregate
     * across all admins. If another admin still requires, say, length 6, the result is false. This
     * admin's own values are restored before returning.
     */
    public boolean canUnlockAdministrator() {
        if ((devicePolicy.isManagerAvailable() && devicePolicy.isAdminActive(adminComponent))) {
            boolean isBlockPinChangePolicyEnabled = false;

            if (OemHelper.getMdmType() == OemHelper.MdmType.Samsung) {
                if (ClientProperties.getBoolean("SamsungElmActivated", false)) {
                     KnoxPolicyManager knoxPolicyManager = new KnoxPolicyManager();
                     if (knoxPolicyManager.isAvailable()) {
                         isBlockPinChangePolicyEnabled = knoxPolicyManager.getSecurityPolicy().isPinChangeBlocked();
                     }

                } else {
                    SamsungPolicyHelper samsungPolicy = new SamsungPolicyHelper();
                    if (samsungPolicy.isAesSupported()) {
                        isBlockPinChangePolicyEnabled = samsungPolicy.getSecurityWrapper().isPinChangeBlocked();
                    }
                }
            }

            // Any active or activating status, or a PIN-change block, goes to the else branch and
            // returns false. The empty if branch lets every other status continue.
            int encryptionStatus = devicePolicy.getStorageEncryptionStatus();
            if (encryptionStatus != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE &&
                    encryptionStatus != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY &&
                    encryptionStatus != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER &&
                    encryptionStatus != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING &&
                    !isBlockPinChangePolicyEnabled){
            } else {
                return false;
            }

            int minPasswordLength = devicePolicy.getPasswordMinimumLength(adminComponent);
            int passwordQuality = devicePolicy.getPasswordQuality(adminComponent);

            devicePolicy.setPasswordMinimumLength(adminComponent, 0);
            devicePolicy.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

            int pMinLength = devicePolicy.getPasswordMinimumLength(null);
            int pQuality = devicePolicy.getPasswordQuality(null);
            boolean canUnlock = pQuality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED && pMinLength == 0;

            devicePolicy.setPasswordMinimumLength(adminComponent, minPasswordLength);
            devicePolicy.setPasswordQuality(adminComponent, passwordQuality);

            return canUnlock;
        }

        return false;
    }

    /**
     * Deletes the contents of each mount point that SystemUtils reports, one child at a time, then
     * calls wipeData(0) to reset the device. The mount directories themselves are kept, and a
     * child that fails to delete does not stop the loop. wipeData is outside the try, so it also
     * runs after a FileNotFoundException.
     */
    public void clearExternalStorage(Context context) {
        if (!(devicePolicy.isManagerAvailable())) {
            return;
        }

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/mounts"));

            for (String mountPoint : SystemUtils.getMountPoints()) {
                File directory = new File(mountPoint);
                if (directory.exists() && directory.isDirectory()) {
                    String [] children = directory.list();
                    if (children != null)
                    for(String child : children){
                        File file = new File(directory,child);
                        deleteRecursively(file);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            DebugLogger.logError("Security", "FileNotFoundException: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLogger.logError("Security", "ActionController IOException: ", e);
                }
            }
        }

        devicePolicy.wipeData(0);
    }

}
