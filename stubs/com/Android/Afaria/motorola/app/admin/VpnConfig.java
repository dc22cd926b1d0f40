/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 */
package com.Android.Afaria.motorola.app.admin;

/** A VPN profile handed to DevicePolicyManagerExt, named by its id. */
public class VpnConfig {
    String id;
    String name;
    String server;
    String dnsSearchDomain;

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setServer(String server) { this.server = server; }
    public void setDnsSearchDomain(String dnsSearchDomain) { this.dnsSearchDomain = dnsSearchDomain; }
}
