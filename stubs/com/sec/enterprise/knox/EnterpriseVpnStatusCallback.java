package com.sec.enterprise.knox;

/**
 * Stand-in for Samsung's EnterpriseVpnStatusCallback (Knox container SDK, not served by any
 * registry): told the outcome of a VPN operation (6 = removed).
 */
public abstract class EnterpriseVpnStatusCallback
{
	public abstract void updateStatus(String profileName, int code, String message);
}
