/*
 * Applies a server-sent premium VPN policy from configMap to a Knox container, and can undo
 * per-app VPN assignments that the new policy no longer lists. apply() handles the container-wide
 * profile first: a blank value removes it, and a named profile replaces it unless that profile's
 * default route is enabled. It then binds per-app profiles through addVpnProfiles, collecting
 * profile-to-package lists in currentEntries. When onPrepare has run, apply also reads each
 * existing connection's container packages and hands both maps to VpnReconciler, which removes VPN
 * use app by app. Consumed keys are removed from configMap, and the result reports whether any key
 * was marked.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class KnoxPremVpnConfig extends KnoxConfigBase {
    /**
     * Set to true by onPrepare. When true, apply reconciles existing assignments against the new
     * config, and removes the container profile if no new one was installed.
     */
    private boolean forceReconcile = false;
	/**
	 * Taken from the policy in the constructor; every VPN read and change in this class goes
	 * through it.
	 */
	protected KnoxVpnManager vpnManager;
	/**
     * Dynamic enforcement of restrictions via the reconciler
     */
    protected KnoxPolicyCallback vpnReconciler;

    public KnoxPremVpnConfig(KnoxPolicyBase policy) {
		super(policy);
		vpnManager = policy.getVpnManager();
		// Built with inContainer true, so reconciliation removes VPNs through the container-app
		// call rather than the device-app call.
		vpnReconciler = new VpnReconciler(true);
	}
	
    /*
     * Vpn profile names are truncated to 16 characters.
     */
    protected String truncateProfileName(String profileName) {
        // Example: "CorporateVpnProfile01" (21 chars) becomes "CorporateVpnProf", and names of 16
        // or fewer chars come back unchanged. A null name throws NullPointerException here.
        if (profileName.length() > 16) {
            profileName = profileName.substring(0, 16);
        }
        return profileName;
    }

    /**
     * Add the following VPN profiles.
     */
    protected void addVpnProfiles(
            HashMap<String, ArrayList<String>> appEntries,
            ArrayList<String> appList,
            boolean isContainerProfile) throws KnoxContainerNotReadyException {
        String[] splits;

        // Each entry is comma-separated: field 1 is the package and field 2 the profile name, and
        // field 0 is not read. For example, "x,com.example.mail,MyVpn" binds com.example.mail to
        // MyVpn. The -1 limit keeps trailing empty fields, and an entry with fewer than three
        // fields throws ArrayIndexOutOfBoundsException.
        for (String app : appList) {
            app = app.trim();
            splits = app.split(",", -1);
            String appName = splits[1];
            String vpnName = truncateProfileName(splits[2]);
            boolean prevCreated = (vpnManager
                    .getVpnConnection(vpnName) != null);
            // The profile must already exist on the device; a missing one is logged, and the app
            // is not recorded in appEntries.
            if (!prevCreated) {
                DebugLogger.error(
                        "Knox",
                        "Profile " + vpnName + " doesn't exist.");
                continue;
            }
            // Profiles for which isDefaultRouteEnabled2 is true are skipped silently, and their
            // apps are not recorded either.
            if (vpnManager
                    .isDefaultRouteEnabled2(vpnName)) continue;
            boolean status = false;
            if (isContainerProfile) {
                status = vpnManager.addVpnProfileToContainerApp(vpnName, appName); 
                DebugLogger.debug(
                                "Knox",
                                "KnoxVpnConfig addVpnProfileToContainerApp for profile " + vpnName.toString()+" and package " + appName.toString() + " returned" + status);
                
            } else {
                status = vpnManager.addVpnProfileToApp2(appName, vpnName );
                DebugLogger.debug(
                                "Knox",
                                "KnoxVpnConfig addVpnProfileToApp for profile " + vpnName.toString()+" and package " + appName.toString() + " returned" + status);
            }
            // The app is recorded under its profile whether or not the add call returned true, so
            // reconciliation treats it as wanted either way.
            ArrayList<String> appEntry = null;
            if (appEntries.containsKey(vpnName)) {
                appEntry = appEntries.get(vpnName);
            } else {
                appEntry = new ArrayList<String>();
            }
            appEntry.add(appName);
            appEntries.put(vpnName, appEntry);
        }
    }

    /**
     * Do what ever is necessary to apply the config into the device or
     * Container.
     * 
     * @return true if the config is marked else false
     */
    @Override
    protected boolean apply() throws KnoxContainerNotReadyException {
        // Stays true unless a new container profile is actually installed below; while true, the
        // reconcile step may remove the container profile.
        boolean forceRemove = true;
        if (configMap.containsKey("Knox.KnoxPremVpnPolicy.Enable")) {
            HashMap<String, ArrayList<String>> prevEntries = new HashMap<String, ArrayList<String>>();
            HashMap<String, ArrayList<String>> currentEntries = new HashMap<String, ArrayList<String>>();
            // ContainerVPN must carry exactly one value. Zero or several values are logged and
            // ignored, and the key is then removed without being marked.
            if (configMap.containsKey("Knox.KnoxPremVpnPolicy.ContainerVPN")) {
            	String [] vpnArray;
                ArrayList<String> containProfileVal = getValues("Knox.KnoxPremVpnPolicy.ContainerVPN", configMap);
                if (containProfileVal.size() != 1) {
                    DebugLogger.debug(
                            "Knox",
                            "KnoxVpnConfig invalid configuration received from server for Knox.KnoxPremVpnPolicy.ContainerVPN");
                } else {
                    String value = containProfileVal.get(0);
                    value = value.trim();
                    // A value that is empty after trimming removes the container profile, and the
                    // key is left unmarked.
                    if (isBlank(value)) {
                        // Remove the profile and default VPN.
                        boolean status = vpnManager
                                .removeVpnProfile();
                        DebugLogger.debug(
                                "Knox",
                                "KnoxVpnConfig removeVpnProfileContainer() returned "
                                        + status);
                    } else {
                        // we have newer value
                        String vpnName = truncateProfileName(value );
                        // If the named profile has its default route enabled, nothing is installed
                        // and forceRemove stays true. The key is still marked in both cases.
                        if (!vpnManager
                                .isDefaultRouteEnabled2(vpnName )) {
                            forceRemove = false;
                            // The existing container profile is removed before the new one is
                            // added, and both results are only logged.
                            boolean status = vpnManager
                                    .removeVpnProfile();
                            DebugLogger.debug(
                                    "Knox",
                                    "KnoxVpnConfig removeVpnProfileContainer returned "
                                            + status);
                            status = vpnManager
                                    .addVpnProfile2(vpnName );
                            DebugLogger.info("Knox",
                                    "KnoxVpnConfig addVpnProfileContainer for profile "
                                            + vpnName.toString() + " returned "
                                            + status);
                            // The packages the device now reports for the new profile are seeded
                            // into currentEntries, so reconciliation does not strip them.
                            vpnArray = vpnManager.getPackagesForProfileInContainer(vpnName);
                            if (vpnArray != null && vpnArray.length > 0) {
                                List<String> vpnList = new ArrayList<String> (Arrays.asList(vpnArray));
                                currentEntries.put(vpnName, new ArrayList<String>(vpnList));
                            }
                        }
                        removeAndMark("Knox.KnoxPremVpnPolicy.ContainerVPN");
                    }
                }
                removeKey("Knox.KnoxPremVpnPolicy.ContainerVPN");
            }
            // Runs only when reconciling and no new container profile went in. A failure is logged
            // so that per-app handling still proceeds.
            if (forceReconcile && forceRemove) {
                try {
                    boolean status = vpnManager
                            .removeVpnProfile();
                    DebugLogger.debug("Knox",
                            "removeVpnProfileContainer due to reconciliation returned "
                                    + status);
                } catch (Exception ex) {
                    DebugLogger.error("Knox",
                            "removeVpnProfileContainer due to reconciliation failed: "
                                    + ex.toString());
                }
            }
            if (configMap.containsKey("Knox.KnoxPremVpnPolicy.ContainerAppVpn")) {
                ArrayList<String> containApps = getValues("Knox.KnoxPremVpnPolicy.ContainerAppVpn", configMap);
                // true selects the container-app binding call in addVpnProfiles.
                addVpnProfiles(currentEntries, containApps, true);
                removeAndMark("Knox.KnoxPremVpnPolicy.ContainerAppVpn");
            }
            /*
             * Check for previously set restrictions for clean up
             */

            if (forceReconcile) {
                try {

                    // prevEntries maps each existing connection name to the packages it has in the
                    // container; connections with no packages are left out.
                    for (EnterprisePremiumVpnConnection info : vpnManager.getAllVpnConnections()) {
                        String vpnName = info.name;
                        String[] vpnArray = vpnManager.getPackagesForProfileInContainer(vpnName);
                        if (vpnArray != null && vpnArray.length > 0) {
                            List<String> vpnList = new ArrayList<String> (Arrays.asList(vpnArray));
                            prevEntries.put(vpnName, new ArrayList<String>(vpnList) );
                        }
                    }
                    // prevEntries is passed first, and VpnReconciler walks its first map. Example:
                    // the device has MyVpn -> [a, b] and the config gives MyVpn -> [a], so b loses
                    // its VPN. A profile absent from currentEntries loses it for all its apps.
                    vpnReconciler.applyRestrictionMaps(prevEntries, currentEntries);

                } catch (Exception ex) {
                    DebugLogger.error("Knox",
                            "KnoxVpnConfig reconciliation of VPN assignments failed: "
                                    + ex.toString());
                }
                
            } // Reconcile
        } else {
            // With the policy disabled, all related keys are dropped unmarked and nothing on the
            // device changes.
            removeKey("Knox.KnoxPremVpnPolicy.Vpn");
            removeKey("Knox.KnoxPremVpnPolicy.ContainerVPN");
            removeKey("Knox.KnoxPremVpnPolicy.ContainerAppVpn");
            removeKey("Knox.KnoxPremVpnPolicy.DeviceVPN");
        }
        removeKey("Knox.KnoxPremVpnPolicy.Enable");
        // True only if removeAndMark ran for some key during this call.
        return isMarked();
    }
	
	@Override
    public void onPrepare() {
        forceReconcile = true;
    }

    @Override
    protected boolean isBlank(String value) {
        // Does not trim, so a string of spaces counts as non-blank here; apply trims before
        // calling it.
        return ((value == null) || (value.length() <= 0));
    }

    /**
     * Call back interface for the dynamic enforcement (reconciler) on the
     * restrictions.
     */
    protected class VpnReconciler implements KnoxPolicyCallback {
        /**
         * Chooses the container-app removal call over the device-app removal call.
         */
        private final boolean inContainer;

        VpnReconciler(boolean useContainer) {
            inContainer = useContainer;
        }

        @Override
        public void applyRestrictionMaps(
                HashMap<String, ArrayList<String>> currentEntries,
                HashMap<String, ArrayList<String>> prevEntries) {
            // Iterates the first map's profiles; apply passes the device's existing assignments as
            // this map.
            for (String vpn : currentEntries.keySet()) {
                ArrayList<String> currentApps = currentEntries.get(vpn);
                // A profile missing from the second map: every non-null app listed under it loses
                // its VPN.
                if (!prevEntries.containsKey(vpn)) {
                    // vpn has been removed
                    for (String msIdApp : currentApps) {
                        if (msIdApp == null) {
                            continue;
                        }
                        boolean ret = false;
                        if (inContainer) {
                            // A not-ready container is swallowed here, leaving ret false, so one
                            // failure does not stop the remaining removals.
                            try {
                                ret = vpnManager
                                        .removeVpnForContainerApp(msIdApp);
                            } catch (KnoxContainerNotReadyException e) {

                            }
                        } else {
                            ret = vpnManager
                                    .removeVpnForApplication2(msIdApp);
                        }
                        DebugLogger.debug("Knox", "Removing vpn " + vpn
                                + " for application " + msIdApp
                                + " returned " + ret);
                    }
                    continue;
                }
                ArrayList<String> prevApps = prevEntries.get(vpn);
                for (String msIdApp : currentApps) {
                    if (msIdApp == null) {
                        continue;
                    }
                    // Only apps missing from the second map's list for this profile are removed;
                    // apps that appear only in the second map are not added here.
                    if (!prevApps.contains(msIdApp)) {
                        boolean ret = false;
                        if (inContainer) {
                            try {
                                ret = vpnManager
                                        .removeVpnForContainerApp(msIdApp);
                            } catch (KnoxContainerNotReadyException e) {

                            }
                        } else {
                            ret = vpnManager
                                    .removeVpnForApplication2(msIdApp);
                        }
                        DebugLogger.debug("Knox", "Removing vpn " + vpn
                                + " for application " + msIdApp
                                + " returned " + ret);
                    }
                }
            }
        }
    }
}
