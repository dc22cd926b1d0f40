package com.sec.enterprise.firewall;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Samsung's Firewall (Samsung SDK, not served by any registry): keeps the rules it is
 * given and whether it is enabled. clearRules removes the rules of the given type (1 allow,
 * 2 deny, any other value all).
 */
public class Firewall extends StandInPolicy
{
	public enum NetworkInterface { ALL_NETWORKS, WIFI_DATA_ONLY, MOBILE_DATA_ONLY }
	public enum PortLocation { ALL, LOCAL, REMOTE }
	public enum AddressType { IPV4, IPV6 }

	public List<FirewallRule> getRules() { return new ArrayList<FirewallRule>(this.<FirewallRule>list("rules")); }

	public boolean addRules(FirewallRule[] rules)
	{
		if (rules == null) return false;
		List<FirewallRule> kept = list("rules");
		for (FirewallRule r : rules)
			if (r != null) kept.add(r);
		return true;
	}

	public boolean clearRules(int type)
	{
		for (Iterator<FirewallRule> it = this.<FirewallRule>list("rules").iterator(); it.hasNext(); ) {
			FirewallRule r = it.next();
			if ((type != 1 && type != 2) || (type == 1) == (r.getRuleType() == FirewallRule.RuleType.ALLOW))
				it.remove();
		}
		return true;
	}

	public boolean enableFirewall(boolean enable) { return put("enabled", enable); }
	public boolean isFirewallEnabled() { return bool("enabled", false); }
}
