package com.sec.enterprise.knox;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Samsung's ContainerFirewallPolicy (Knox container SDK, not served by any registry):
 * keeps the container's iptables rule lists, URL filter and options it is told.
 */
public class ContainerFirewallPolicy extends StandInPolicy
{
	private List<String> copy(String name) { return new ArrayList<String>(this.<String>list(name)); }
	private boolean replace(String name, List<String> rules) { list(name).clear(); return addAll(name, rules); }

	public boolean removeIptablesRules()
	{
		list("allow").clear(); list("deny").clear(); list("redirectExceptions").clear(); list("reroute").clear();
		return true;
	}
	public boolean addIptablesAllowRules(List<String> rules) { return addAll("allow", rules); }
	public List<String> getIptablesAllowRules() { return copy("allow"); }
	public boolean addIptablesDenyRules(List<String> rules) { return addAll("deny", rules); }
	public List<String> getIptablesDenyRules() { return copy("deny"); }
	public boolean setIptablesRedirectExceptionsRules(List<String> rules) { return replace("redirectExceptions", rules); }
	public List<String> getIptablesRedirectExceptionsRules() { return copy("redirectExceptions"); }
	public boolean addIptablesRerouteRules(List<String> rules) { return addAll("reroute", rules); }
	public List<String> getIptablesRerouteRules() { return copy("reroute"); }
	public boolean setIptablesOption(boolean enable) { return put("iptables", enable); }
	public boolean setURLFilterEnabled(boolean enable) { return put("urlFilter", enable); }
	public boolean setURLFilterList(List<String> urls) { return replace("urls", urls); }
	public List<String> getURLFilterList() { return copy("urls"); }
}
