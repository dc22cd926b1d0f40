package com.sec.enterprise.knox;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's ContainerVpnPolicy (Knox container SDK, not served by any registry): the
 * container-wide VPN profile and the per-app profiles it is told.
 */
public class ContainerVpnPolicy extends StandInPolicy
{
	private Map<String, String> apps() { return map("apps"); }

	public boolean addVpnProfile(String profile) { return put("profile", profile); }
	public boolean removeVPNProfile() { return put("profile", null); }
	public boolean addVpnProfileToApp(String profile, String packageName) { apps().put(packageName, profile); return true; }
	public boolean removeVpnForApplication(String packageName) { return apps().remove(packageName) != null; }
	public String[] getAllPackagesForProfile(String profile)
	{
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, String> e : apps().entrySet())
			if (e.getValue().equals(profile)) result.add(e.getKey());
		return result.toArray(new String[0]);
	}
}
