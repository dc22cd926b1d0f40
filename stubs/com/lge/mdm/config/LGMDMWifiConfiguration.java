/*
 * Stand-in for LG's MDM SDK (com.lge.mdm, not served by any registry): the Wi-Fi network record handed
 * to LGMDMManager; the callers use it exactly as an android.net.wifi.WifiConfiguration.
 */
package com.lge.mdm.config;

import android.net.wifi.WifiConfiguration;

public class LGMDMWifiConfiguration extends WifiConfiguration {
    public LGMDMWifiConfiguration() {
        super();
    }
}
