/*
 * Wipes the client's enrollment state so the device can be set up again. initialize is the single
 * entry point. It may first set a default-preference flag. It then clears policies, stored
 * settings, prompt and seed properties, push registration, schedules, container and configuration
 * policies, and finally server settings and credentials. clearPromptAndSeedData and
 * clearServerSettings are public and can also be called on their own. Every step works on shared
 * stores reached through static helpers and the main class's application context.
 */
package com.Android.Afaria;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.Android.Afaria.applist.AppListManager;
import com.Android.Afaria.applist.PackageRequestQueue;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.gcm.GcmRegistration;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.samsung.knox.KnoxConfig;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.tools.DebugLogger;

import unnamed.KnoxContainerPolicies;
import unnamed.ScheduleDatabase;

/*
 * This class is used to setup the client device for another use.
 */

public class AppSetup
{
    
    /**
     * Opened during class loading, so the main class must already return a usable application
     * context when any member of this class is first touched.
     */
    static SharedPreferences prefs = AfariaMain.getAppContext().getSharedPreferences("AOP_PREFS_String", Context.MODE_PRIVATE);
    static SharedPreferences.Editor prefsEditor = prefs.edit();
    
    public static void initialize()
    {
        // The flag is set only on API levels above 17 (JELLY_BEAN_MR1), only for the one
        // manufacturer matched here, and only when the vendor API is reachable and the service
        // package is installed. The checks are nested, so each later check runs only if the
        // earlier ones passed.
        if ((Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) && (Build.MANUFACTURER.toLowerCase().contains("samsung")))
        {
            if (SessionController.isSamsungApiAvailable())
            {
                if (MmepManager.isMmepInstalled(AfariaMain.getAppContext()))
                {
                    // The write uses apply(), so it is asynchronous; getBooleanPref reads the same
                    // default preferences and the same key.
                    PreferenceManager.getDefaultSharedPreferences(AfariaMain.getAppContext()).edit().putBoolean("AOP_PREFS_String", true).apply();
                    getBooleanPref("AOP_PREFS_String");
                }
            }
        }
        
        PolicyManager.clearPolicies(AfariaMain.getAppContext());
        
        AppConfig.clearSettings();
        clearPromptAndSeedData(); 
        
        resetGcmAccounts(AfariaMain.getAppContext());

        
        // Delete the schedules
        
        AppConfig.clearSettings();
        new ScheduleDatabase().clearSchedules();
        
        Scheduler.cancelSchedule();
        Scheduler.clearVariables();
        
        // Delete All Container policies being held 
        AppConfig.clearStoredData(AfariaMain.getAppContext());
        new KnoxContainerPolicies().clearAll();
        
        // Any exception from loading or resetting the configuration is logged and otherwise
        // ignored, so the reset still reaches clearServerSettings.
        try {            
            // see if there is a knox config available... 
            final KnoxPolicyBase config = new KnoxConfig(AfariaMain.getAppContext()).loadConfig();
            
            // remove all knox policies
            
            config.resetPolicies();
            
        } catch (final Exception ex) {
            // well... ignore this.
            DebugLogger.logInfo("MobSec", "No Knox Configuration, so we're not doing that for reset enrollment.");
        }
        
        // Runs last, after policies and schedules are cleared, and drops the server login,
        // credentials and session storage.
        clearServerSettings();

    }
     
    /**
     * Unregisters push messaging first, then removes the stored account and app-id keys.
     */
    private static void resetGcmAccounts(Context context) {

        GcmRegistration.unregister(context);

        ClientProperties.remove(new String[]{
                "c2dmAccount",
                "connectionC2dmAccount",
                "fcmAppId"
        });
    }
    
    /**
     * Returns false when the key is absent from the default preferences.
     */
    public static boolean getBooleanPref(String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(AfariaMain.getAppContext()).getBoolean(key, false);
        
    }
    
    /**
     * Removes UserPrompt{i}_Key and UserPrompt{i}_Val for i from 0 to userPromptCount minus 1
     * before userPromptCount itself is removed; reversing the order would lose the count and leave
     * the indexed keys behind. With a count of 2 the loop removes UserPrompt0_Key,
     * UserPrompt0_Val, UserPrompt1_Key and UserPrompt1_Val. A missing count reads as 0 and skips
     * the loop.
     */
    public static void clearPromptAndSeedData() {
        int promptLen = ClientProperties.getInt("userPromptCount", 0);
        for (int i = 0; i < promptLen; i++) {
            ClientProperties.remove(new String[] {
                String.format("UserPrompt%s_Key", i),
                String.format("UserPrompt%s_Val", i)
            });
        }
        // Among these keys is AdminUnlockFlag, which the unlock command in CommandProcessor sets
        // after a successful unlock.
        ClientProperties.remove(new String[] {
            "seed_data_flag",
            "ServerSupportMMEP",
            "connectAfterInstall",
            "serverIP",
            "relayServerFarmID",
            "relayServerPrefix",
            "c2dmAccount",
            "TransmitterID",
            "clientCertAlias",
            "mbdDnv",
            "mbdPrefix",
            "mbdPromptVar",
            "mbdType",
            "appServerIP",
            "appServerRSFarm",
            "appServerRSPrefix",
            "appServerDirectory",
            "userPromptCount",
            "NeedUserPrompts",
            "SentUserPrompts",
            "userPrompts",
            "Remediation_Policy_Processed",
            "Wiped_Nitro_Via_Remediation",
            "Password_Prompt_Count",
            "PolicyRestriction",
            "PolicyRestrictionReason",
            "PasswordSecurity.PolicyRestriction",
            "AdminUnlockFlag",
            "Enrollment_Url",
            "SecurityKey",
            "IsNewServer",
            "CallbackSupport",
            "OOBInventorySupport",
            "serverChannel",
            "exchangeUserName",
            "UseIdentityCertificate",
            "cronEnabled",
            "NitrodeskStatus",
            "MobilePlaceURL",
            "ShowOptionalApps",
            "ScheduleProcessTime"
        });
    }
    
    public static void clearServerSettings() 
    {
        ClientProperties.remove(new String[] {
            "platform_listing_rev",
            "serverDomain",
            "serverUsername",
            "serverPassword"            
        });
        
        AppListManager.reset();        
        PolicyManager.clearPolicy(AfariaMain.getAppContext(), PolicyType.Authentication);
        
        Credentials.clear();
        SessionController.clearSessionStorage();
        PackageRequestQueue.refresh();
    }

   

}
