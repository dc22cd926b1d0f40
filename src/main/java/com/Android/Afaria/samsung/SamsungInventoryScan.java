/*
 * Adds Samsung enterprise inventory on top of the generic InventoryScanner. It reads the data
 * through one of two backends fixed at construction: the native wrappers from SamsungPolicyHelper
 * when it reports AES support, or else the Knox standard SDK when the SamsungElmActivated client
 * property is true. scan runs the base scan and then appends installed application IDs and the
 * managed application list. scanExtended runs the base version and then the addExtraInventory
 * hook. The listing methods check their backend's availability and return early when it is absent.
 */
package com.Android.Afaria.samsung;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.request.InventoryScanner;
import com.Android.Afaria.knoxstandard.KnoxApplicationPolicy;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.knoxstandard.ManagedAppInfo;
import com.Android.Afaria.knoxstandard.MiscPolicyAccess;
import com.Android.Afaria.knoxstandard.SamsungRoamingPolicy;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.Locale;

public class SamsungInventoryScan extends InventoryScanner {
    /**
     * Both flags are assigned only in the constructor and stay fixed for the life of the scanner.
     */
    protected boolean elmActivated = false;
    protected boolean useNativeApi = false;

    /**
     * The Knox misc policy read by the camera scanner subclass; it is null unless the constructor
     * took the ELM branch.
     */
    public MiscPolicyAccess knoxPolicy;

    protected SamsungPolicyHelper nativeUtils   = new SamsungPolicyHelper();
    /**
     * These native wrappers are filled only when useNativeApi is true, and the Knox fields below
     * only on the ELM branch.
     */
    protected AppControlManager     nativeAppControl;
    protected SamsungDataPolicy  nativeRestrictionPolicy;
    protected ScreenPolicyProxy     nativeRoamingPolicy;

    protected KnoxPolicyManager knoxStandard;
    protected KnoxApplicationPolicy knoxAppPolicy;
    protected SamsungRoamingPolicy  knoxRoamingPolicy;

    /**
     * Initializes the Samsung Enterprise managers either through the native API
     * or, when ELM is activated, through the Knox standard SDK.
     */
    public SamsungInventoryScan() {
        // The helper's answer is fixed here. When it is true, the native wrappers are used even if
        // the ELM property is also set, because the Knox setup sits in the else branch.
        useNativeApi = nativeUtils.isAesSupported();
        elmActivated = ClientProperties.getBoolean("SamsungElmActivated", false);

        if(useNativeApi) {
            nativeAppControl = nativeUtils.getAdminWrapper();
            nativeRestrictionPolicy = nativeUtils.getBluetoothWrapper();
            nativeRoamingPolicy  = nativeUtils.getRoamingWrapper();

        } else if(elmActivated) {
            // knoxStandard and the three Knox policies are set only on this branch. If neither
            // branch runs, every policy field stays null and the listing methods stop at their
            // null checks.
            knoxStandard = new KnoxPolicyManager();
            knoxAppPolicy = knoxStandard.getApplicationPolicy();
            knoxPolicy = knoxStandard.getMiscPolicy();
            knoxRoamingPolicy = knoxStandard.getRoamingPolicy();

        }

    }
    
    /**
     * Returns a new empty list on every call, so this scanner declares no custom inventory names.
     */
    @Override
    
    protected ArrayList<String> getCustomInventoryNames() {
        return new ArrayList<String>();
    }

    /**
     * Emits one InstalledApplicationsIDs group per package name, each holding a single Name value.
     * With three names, the log line ends in "InstalledApplicationsIDs[3]". The early returns skip
     * the log entirely, while a null array logs a count of 0.
     */
    private void addInstalledApplications() {

        if (!isClassEnabled(ClassType.Software))
            return;
        
        int count = 0;
        if(useNativeApi) {        	
            
            if (nativeAppControl == null || !nativeAppControl.isEnabled())
                return;
            
            String[] apps = nativeAppControl.getBlackListPackages();
            if (apps != null) {
                count = apps.length;
                for (String app : apps) {
                    beginGroup("InstalledApplicationsIDs");
                    addValue("Name", app);
                    endGroup("InstalledApplicationsIDs");
                }
            }
            
        } else {
            // Reads the property at call time, whereas checkApplication uses the elmActivated
            // value cached by the constructor.
            if (!ClientProperties.getBoolean("SamsungElmActivated", false))
                return;
            
            if (knoxAppPolicy == null || !knoxAppPolicy.isAvailable())
                return;

            String[] apps = knoxAppPolicy.getInstalledAppIds();
            if (apps != null) {
                count = apps.length;
                for (String app : apps) {
                    beginGroup("InstalledApplicationsIDs");
                    addValue("Name", app);
                    endGroup("InstalledApplicationsIDs");
                }
            } // if apps
        }
            
        DebugLogger.logDebug("Inventory", String.format(Locale.US,
            "SamsungInventoryScan.addInstalledApplicationsID: %s[%d]",
            "InstalledApplicationsIDs", count));
    } // method

    @Override
    public boolean scan() {
        // The base result is returned unchanged; the two Samsung steps report nothing back.
        boolean res = super.scan();

        addInstalledApplications();
        addManagedApplicationsList();

        return res;
    }

    @Override
    public boolean scanExtended() {
        boolean result = super.scanExtended();
        addExtraInventory();
        return result;
    }

    /**
     * Empty hooks for subclasses. addExtraInventory runs after the base extended scan, and
     * onAppChecked runs once for each package that checkApplication actually inspects.
     */
    protected void addExtraInventory() {}

    protected void onAppChecked(String appPackage) {}

    @Override
    protected boolean checkApplication(String packageName) {
        // Starts as true, and the method returns true on every path. When the backend is
        // unavailable, no AppRunning value is added and onAppChecked is not called.
        boolean isRunning = true;

        if (useNativeApi) {
            if (nativeAppControl == null || !nativeAppControl.isEnabled())
                return true;
            
            // In native mode the running value comes from the whitelist check; in Knox mode it
            // comes from isRunning.
            isRunning = nativeAppControl.isPackageWhiteListed(packageName);
        } else {
            if(!elmActivated)
                return true;

            if (knoxAppPolicy == null || !knoxAppPolicy.isAvailable()) 
                return true;

            isRunning = knoxAppPolicy.isRunning(packageName);
        }

        // The hook runs before AppRunning is added, so a subclass can add its own values first.
        onAppChecked(packageName);
        addValue("AppRunning", Boolean.toString(isRunning));

        return true;
    }

    @Override
    protected void addDeviceInfo() {
    }

    @Override
    protected void addHardwareInfo() {
    }

    @Override
    protected void addNetworkInfo() {}

    @Override
    protected void addStorageInfo() {}

    @Override
    protected void addSecurityInfo() {}

    @Override
    protected void addMdmInfo() {
        // Maps the API level to a label: 1 gives "Samsung v1", 3 gives "Samsung v2.1", 5 gives
        // "Samsung v3", and any other non-zero value, such as 7 or a negative one, gives "Samsung
        // v4". Level 0 adds "Unsupported" and returns at once.
        String mdmVersion = "";
        
        if (useNativeApi) {
            switch(nativeUtils.getApiVersion()) {
                case 0  : mdmVersion = "Unsupported";  addProperty("MDMVersion", mdmVersion);
                    return; // NOTE: here we will return

                case 1  :   mdmVersion = "Samsung v1"; break;
                case 2  :   mdmVersion = "Samsung v2"; break;
                case 3  :   mdmVersion = "Samsung v2.1"; break;
                case 4  :   mdmVersion = "Samsung v2.2"; break;
                case 5  :   mdmVersion = "Samsung v3"; break;
                default :   mdmVersion = "Samsung v4"; break;
            }
        } else {
            // Without the property, no MDMVersion is added at all, unlike level 0, which still
            // reports "Unsupported". knoxStandard is assigned only when the constructor took the
            // ELM branch.
            if (!ClientProperties.getBoolean("SamsungElmActivated", false))
                return; // NOTE: here we won't report anything
            
            switch (knoxStandard.getEnterpriseSdkVersion()) {
                case 0: mdmVersion = "Unsupported"; addProperty("MDMVersion", mdmVersion); return;
                case 1 :  mdmVersion = "Samsung v1"; break;
                case 2 :  mdmVersion = "Samsung v2"; break;
                case 3 :  mdmVersion = "Samsung v2.1"; break;
                case 4 :  mdmVersion = "Samsung v2.2"; break;
                case 5 :  mdmVersion = "Samsung v3"; break;
                default : mdmVersion = "Samsung v4"; break;
            }
        }

        addProperty("MDMVersion", mdmVersion);
    }


    /**
     * Emits one ManagedApplicationsList group per managed app, each with seven values. They are
     * the package, the install and uninstall counts, three disable flags and an installed flag
     * looked up per package. A disable flag reads "true" only when its raw field is exactly 1, so
     * 0 or 2 both give "false".
     */
    public void addManagedApplicationsList() { 

        if (!isClassEnabled(ClassType.Managed_Software))
            return;
        
        int managedCount = 0;
              
        if (useNativeApi) {
            if (nativeAppControl == null || !nativeAppControl.isEnabled())
                return;
            
            SamsungManagedAppInfo[] managedApps = nativeAppControl.getManagedApps(null);
            
            if(managedApps != null) {
                managedCount = managedApps.length;                        
                for (int i = 0; i < managedCount; i++) {
                    // Each app costs one extra backend call for the installed flag:
                    // isPackageBlackListed in native mode, isInstalled in Knox mode.
                    boolean isInstalled = nativeAppControl.isPackageBlackListed(managedApps[i].appPackage);
                    beginGroup("ManagedApplicationsList");
                    addValue("AppPkg", managedApps[i].appPackage);
                    addValue("AppInstallCount", Integer.toString(managedApps[i].installCount));
                    addValue("AppUninstallCount", Integer.toString(managedApps[i].uninstallCount));
                    addValue("AppDisabled", (managedApps[i].appDisabled == 1) ? "true" : "false");
                    addValue("AppInstallationDisabled",
                     (managedApps[i].installationDisabled == 1) ? "true" : "false");
                    addValue("AppUninstallationDisabled",
                     (managedApps[i].uninstallationDisabled == 1) ? "true" : "false");
                    addValue("AppInstalled", Boolean.toString(isInstalled));
                    endGroup("ManagedApplicationsList");
                } // apps
            }
            
        } else {
            if (!ClientProperties.getBoolean("SamsungElmActivated", false))
                return;

            if (knoxAppPolicy == null || !knoxAppPolicy.isAvailable())
                return;
            
            ManagedAppInfo[] managedApps = knoxAppPolicy.getManagedStatus(null);
            
            if(managedApps != null) {
                managedCount = managedApps.length;
            
                for (int i = 0; i < managedCount; i++) {
                    boolean isInstalled = knoxAppPolicy.isInstalled(managedApps[i].appPackage);
                    beginGroup("ManagedApplicationsList");
                    addValue("AppPkg", managedApps[i].appPackage);
                    addValue("AppInstallCount", Integer.toString(managedApps[i].installCount));
                    addValue("AppUninstallCount", Integer.toString(managedApps[i].uninstallCount));
                    addValue("AppDisabled", (managedApps[i].appDisabled == 1) ? "true" : "false");
                    addValue("AppInstallationDisabled",
                     (managedApps[i].installationDisabled == 1) ? "true" : "false");
                    addValue("AppUninstallationDisabled",
                     (managedApps[i].uninstallationDisabled == 1) ? "true" : "false");
                    addValue("AppInstalled", Boolean.toString(isInstalled));
                    endGroup("ManagedApplicationsList");
                } // apps
            }
        } // if

        // Reached only after the early returns are passed; a null array logs a count of 0.
        DebugLogger.logDebug("Inventory", String.format(Locale.US,
            "SamsungInventoryScan.addManagedApplicationsList: %s[%d]",
            "ManagedApplicationsList", managedCount));
        
    }

}
