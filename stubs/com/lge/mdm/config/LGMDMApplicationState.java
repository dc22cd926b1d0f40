/*
 * Stand-in for LG's MDM SDK (com.lge.mdm, not served by any registry): the managed state of one
 * application as LGMDMManager keeps it. Written from the project's callers only.
 */
package com.lge.mdm.config;

public class LGMDMApplicationState {
    private String packageName;
    // 0 none, 1 whitelisted, 2 blacklisted
    private int allowInstallation;
    private int allowUninstallation;
    // 0 default, 1 allow, 2 disallow
    private int enable;

    public LGMDMApplicationState() {
    }

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }

    public int getAllowInstallation() { return allowInstallation; }
    public void setAllowInstallation(int allowInstallation) { this.allowInstallation = allowInstallation; }

    public int getAllowUninstallation() { return allowUninstallation; }
    public void setAllowUninstallation(int allowUninstallation) { this.allowUninstallation = allowUninstallation; }

    public int getEnable() { return enable; }
    public void setEnable(int enable) { this.enable = enable; }
}
