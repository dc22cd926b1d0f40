/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 */
package com.Android.Afaria.motorola.app.admin;

/** L2TP over IPsec with a pre-shared key. */
public class L2tpIpsecPskConfig extends L2tpConfig {
    String presharedKey;

    public void setPresharedKey(String presharedKey) { this.presharedKey = presharedKey; }
}
