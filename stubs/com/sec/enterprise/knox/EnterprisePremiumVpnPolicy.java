package com.sec.enterprise.knox;

import android.app.enterprise.CertificateInfo;

import com.samsung.android.knox.StandInPolicy;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's EnterprisePremiumVpnPolicy (Knox SDK, not served by any registry): keeps
 * the device-wide VPN connections (by name), their certificates, the apps bound to each profile and
 * the mode of operation. The first argument of the (String, String) methods is the VPN client type.
 */
public class EnterprisePremiumVpnPolicy extends StandInPolicy
{
	private Map<String, EnterprisePremiumVpnConnection> connections() { return map("connections"); }
	private Map<String, String> apps() { return map("apps"); }

	public boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection connection, String oldName)
	{
		if (connection == null || connection.name == null) return false;
		if (oldName != null) connections().remove(oldName);
		connections().put(connection.name, connection);
		return true;
	}

	public List<EnterprisePremiumVpnConnection> getAllEnterpriseVpnConnections(String vpnType)
	{
		return new ArrayList<>(connections().values());
	}

	public EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(String vpnType, String name)
	{
		return connections().get(name);
	}

	public boolean removeEnterpriseVpnConnection(String vpnType, String name, EnterpriseVpnStatusCallback callback)
	{
		boolean removed = connections().remove(name) != null;
		if (removed && callback != null) callback.updateStatus(name, 6, "removed");
		return removed;
	}

	public List<String> getForwardRoutes(String vpnType, String name)
	{
		EnterprisePremiumVpnConnection c = connections().get(name);
		return c == null ? null : c.forwardRoutes;
	}

	public boolean isDefaultRouteEnabled(String vpnType, String name)
	{
		EnterprisePremiumVpnConnection c = connections().get(name);
		return c != null && c.isDefaultrouteEnabled;
	}

	public boolean setCACertificate(String vpnType, String name, byte[] data, String password) { return keep("ca:" + name, data); }
	public boolean setUserCertificate(String vpnType, String name, byte[] data, String password) { return keep("user:" + name, data); }
	public CertificateInfo getCACertificate(String vpnType, String name) { return (CertificateInfo) value("ca:" + name); }
	public CertificateInfo getUserCertificate(String vpnType, String name) { return (CertificateInfo) value("user:" + name); }

	private boolean keep(String key, byte[] data)
	{
		if (data == null) return false;
		Certificate cert = null;
		try {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
		} catch (Exception e) {
			// a credential bundle or an unreadable blob: kept without a parsed certificate
		}
		return put(key, new CertificateInfo(cert));
	}

	public boolean addVpnProfileToApp(String packageName, String profile) { apps().put(packageName, profile); return true; }
	public boolean removeVpnForApplication(String packageName) { return apps().remove(packageName) != null; }
	public String[] getAllPackagesForProfile(String profile)
	{
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, String> e : apps().entrySet())
			if (e.getValue().equals(profile)) result.add(e.getKey());
		return result.toArray(new String[0]);
	}

	public boolean setVpnModeOfOperation(boolean fips) { return put("fipsMode", fips); }
	public int getVpnModeOfOperation() { return bool("fipsMode", false) ? 1 : 0; }
}
