package com.sec.enterprise.firewall;

/**
 * Stand-in for Samsung's FirewallRule (Samsung SDK, not served by any registry): a plain rule
 * record.
 */
public class FirewallRule
{
	public enum RuleType { ALLOW, DENY }

	private final RuleType ruleType;
	private final Firewall.AddressType addressType;
	private String ipAddress;
	private String portNumber;
	private String packageName;
	private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
	private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;

	public FirewallRule(RuleType ruleType, Firewall.AddressType addressType)
	{
		this.ruleType = ruleType;
		this.addressType = addressType;
	}

	public RuleType getRuleType() { return ruleType; }
	public Firewall.AddressType getAddressType() { return addressType; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public String getIpAddress() { return ipAddress; }
	public void setPortNumber(String portNumber) { this.portNumber = portNumber; }
	public String getPortNumber() { return portNumber; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public String getPackageName() { return packageName; }
	public void setPortLocation(Firewall.PortLocation portLocation) { this.portLocation = portLocation; }
	public Firewall.PortLocation getPortLocation() { return portLocation; }
	public void setNetworkInterface(Firewall.NetworkInterface networkInterface) { this.networkInterface = networkInterface; }
	public Firewall.NetworkInterface getNetworkInterface() { return networkInterface; }
}
