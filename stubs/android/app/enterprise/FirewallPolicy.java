package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Samsung's FirewallPolicy (Samsung SDK, not served by any registry): keeps the
 * iptables deny and proxy rules and options it is told.
 */
public class FirewallPolicy extends StandInPolicy
{
	public boolean addIptablesDenyRules(List<String> rules) { return addAll("denyRules", rules); }
	public boolean cleanIptablesDenyRules() { list("denyRules").clear(); return true; }
	public boolean setIptablesOption(boolean enable) { return put("iptables", enable); }
	public boolean setIptablesProxyRules(String address, String port) { list("proxyRules").clear(); return list("proxyRules").add(address + ":" + port); }
	public List<String> getIptablesProxyRules() { return new ArrayList<String>(this.<String>list("proxyRules")); }
	public boolean cleanIptablesProxyRules() { list("proxyRules").clear(); return true; }
	public boolean setIptablesProxyOption(boolean enable) { return put("proxyOption", enable); }
	public boolean getIptablesProxyOption() { return bool("proxyOption", false); }
}
