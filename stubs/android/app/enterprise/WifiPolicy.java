package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's WifiPolicy (Samsung SDK, not served by any registry): keeps the networks
 * (by SSID, each with the values it is told), the blocked networks and the policy flags, and
 * answers from them.
 */
public class WifiPolicy extends StandInPolicy
{
	private Map<String, Map<String, Object>> networks() { return map("networks"); }

	private boolean setNet(String ssid, String key, Object value)
	{
		Map<String, Object> net = networks().get(ssid);
		if (net == null) {
			net = new java.util.HashMap<>();
			networks().put(ssid, net);
		}
		net.put(key, value);
		return true;
	}

	private Object getNet(String ssid, String key)
	{
		Map<String, Object> net = networks().get(ssid);
		return net == null ? null : net.get(key);
	}

	private String getNetString(String ssid, String key)
	{
		Object o = getNet(ssid, key);
		return o == null ? null : o.toString();
	}

	public boolean setWifiProfile(WifiAdminProfile profile)
	{
		return setNet(profile.ssid, "Security", profile.security);
	}
	public boolean removeNetworkConfiguration(String ssid) { return networks().remove(ssid) != null; }
	public List<String> getNetworkSSIDList() { return new ArrayList<>(networks().keySet()); }
	public boolean getNetworkDHCPEnabled(String ssid) { Object o = getNet(ssid, "DHCP"); return o == null || (Boolean) o; }
	public boolean setNetworkDHCPEnabled(String ssid, boolean enabled) { return setNet(ssid, "DHCP", enabled); }
	public int getNetworkWEPKeyId(String ssid) { Object o = getNet(ssid, "WEPKeyId"); return o == null ? 0 : (Integer) o; }
	public boolean setNetworkWEPKeyId(String ssid, int id) { return setNet(ssid, "WEPKeyId", id); }
	public boolean setNetworkPrivateKey(String ssid, String value) { return setNet(ssid, "PrivateKey", value); }

	public boolean isNetworkBlocked(String ssid, boolean showMsg) { return list("blocked").contains(ssid); }
	public List<String> getBlockedNetworks() { return new ArrayList<String>(this.<String>list("blocked")); }
	public boolean addBlockedNetwork(String ssid) { return list("blocked").contains(ssid) || list("blocked").add(ssid); }
	public boolean removeBlockedNetwork(String ssid) { return list("blocked").remove(ssid); }

	public int getTlsCertificateSecurityLevel() { return integer("tlsLevel", 0); }
	public boolean setTlsCertificateSecurityLevel(int level) { return put("tlsLevel", level); }
	public int getMinimumRequiredSecurity() { return integer("minSecurity", 0); }
	public boolean setMinimumRequiredSecurity(int level) { return put("minSecurity", level); }
	public boolean getPasswordHidden() { return bool("passwordHidden", false); }
	public boolean setPasswordHidden(boolean hidden) { return put("passwordHidden", hidden); }
	public boolean getAllowUserProfiles(boolean showMsg) { return bool("allowUserProfiles", true); }
	public boolean setAllowUserProfiles(boolean allow) { return put("allowUserProfiles", allow); }
	public boolean getAllowUserPolicyChanges() { return bool("allowUserPolicyChanges", true); }
	public boolean setAllowUserPolicyChanges(boolean allow) { return put("allowUserPolicyChanges", allow); }
	public boolean getPromptCredentialsEnabled() { return bool("promptCredentials", true); }
	public boolean setPromptCredentialsEnabled(boolean enable) { return put("promptCredentials", enable); }
	public String getNetworkGateway(String ssid) { return getNetString(ssid, "Gateway"); }
	public boolean setNetworkGateway(String ssid, String value) { return setNet(ssid, "Gateway", value); }
	public String getNetworkIp(String ssid) { return getNetString(ssid, "Ip"); }
	public boolean setNetworkIp(String ssid, String value) { return setNet(ssid, "Ip", value); }
	public String getNetworkSubnetMask(String ssid) { return getNetString(ssid, "SubnetMask"); }
	public boolean setNetworkSubnetMask(String ssid, String value) { return setNet(ssid, "SubnetMask", value); }
	public String getNetworkPrimaryDNS(String ssid) { return getNetString(ssid, "PrimaryDNS"); }
	public boolean setNetworkPrimaryDNS(String ssid, String value) { return setNet(ssid, "PrimaryDNS", value); }
	public String getNetworkSecondaryDNS(String ssid) { return getNetString(ssid, "SecondaryDNS"); }
	public boolean setNetworkSecondaryDNS(String ssid, String value) { return setNet(ssid, "SecondaryDNS", value); }
	public String getNetworkPSK(String ssid) { return getNetString(ssid, "PSK"); }
	public boolean setNetworkPSK(String ssid, String value) { return setNet(ssid, "PSK", value); }
	public String getNetworkPassword(String ssid) { return getNetString(ssid, "Password"); }
	public boolean setNetworkPassword(String ssid, String value) { return setNet(ssid, "Password", value); }
	public String getNetworkIdentityValue(String ssid) { return getNetString(ssid, "IdentityValue"); }
	public boolean setNetworkIdentityValue(String ssid, String value) { return setNet(ssid, "IdentityValue", value); }
	public String getNetworkLinkSecurity(String ssid) { return getNetString(ssid, "LinkSecurity"); }
	public boolean setNetworkLinkSecurity(String ssid, String value) { return setNet(ssid, "LinkSecurity", value); }
	public String getNetworkWEPKey1(String ssid) { return getNetString(ssid, "WEPKey1"); }
	public boolean setNetworkWEPKey1(String ssid, String value) { return setNet(ssid, "WEPKey1", value); }
	public String getNetworkCaCertificate(String ssid) { return getNetString(ssid, "CaCertificate"); }
	public boolean setNetworkCaCertificate(String ssid, String value) { return setNet(ssid, "CaCertificate", value); }
	public String getNetworkClientCertificate(String ssid) { return getNetString(ssid, "ClientCertificate"); }
	public boolean setNetworkClientCertificate(String ssid, String value) { return setNet(ssid, "ClientCertificate", value); }
}
