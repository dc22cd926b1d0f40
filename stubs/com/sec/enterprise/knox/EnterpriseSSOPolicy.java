package com.sec.enterprise.knox;

import com.samsung.android.knox.StandInPolicy;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's EnterpriseSSOPolicy (Knox container SDK, not served by any registry):
 * keeps, per SSO service, the customer id and info, the white-listed apps and enrolment, and
 * answers from them (0 = success).
 */
public class EnterpriseSSOPolicy extends StandInPolicy
{
	public String getSSOCustomerId(String service) { return string("customerId:" + service); }
	public int setSSOCustomerId(String service, String customerId) { put("customerId:" + service, customerId); return 0; }
	public int setCustomerInfo(String service, String name, String logo)
	{
		put("customerName:" + service, name);
		put("customerLogo:" + service, logo);
		return 0;
	}
	public int setSSOWhiteList(String service, String customerId, List<String> apps) { addAll("whiteList:" + service, apps); return 0; }
	public int deleteSSOWhiteList(String service, String customerId, List<String> apps) { removeAll("whiteList:" + service, apps); return 0; }
	public boolean getAppAllowedState(String service, String packageName) { return list("whiteList:" + service).contains(packageName); }
	public int unenroll(String service)
	{
		put("customerId:" + service, null);
		list("whiteList:" + service).clear();
		return 0;
	}
	public int forceReauthenticate(String service) { put("reauth:" + service, integer("reauth:" + service, 0) + 1); return 0; }
}
