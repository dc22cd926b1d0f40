package com.sec.enterprise.knox;

import java.util.List;

/**
 * Stand-in for Samsung's EnterprisePremiumVpnConnection record (Knox SDK, not served by any
 * registry).
 */
public class EnterprisePremiumVpnConnection
{
	public String type;
	public String name;
	public String host;
	public String username;
	public String password;
	public String psk;
	public String groupname;
	public String backupVPNServer;
	public boolean isUserAuthEnabled;
	public boolean backupServerEnabled;
	public boolean mobikeEnabled;
	public boolean deadPeerDetect;
	public boolean pfs;
	public boolean isDefaultrouteEnabled;
	public int authMethod;
	public int iPSecIDType;
	public int ikeVersion;
	public int p1Mode;
	public int suiteBType;
	public int p1DHGroup;
	public int splitTunnelType;
	public List<String> forwardRoutes;

	public EnterprisePremiumVpnConnection() {}
}
