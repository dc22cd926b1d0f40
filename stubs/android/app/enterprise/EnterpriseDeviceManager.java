package android.app.enterprise;

import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;
import com.sec.enterprise.firewall.Firewall;

/**
 * Stand-in for Samsung's EnterpriseDeviceManager ("enterprise_policy" service; Samsung SDK, not
 * served by any registry). Every getter hands out the device's one policy object of that kind,
 * which keeps what it is told. Absent device (the default): the constructor throws.
 */
public class EnterpriseDeviceManager
{
	public enum EnterpriseSdkVersion
	{
		ENTERPRISE_SDK_VERSION_2, ENTERPRISE_SDK_VERSION_2_1, ENTERPRISE_SDK_VERSION_2_2,
		ENTERPRISE_SDK_VERSION_3, ENTERPRISE_SDK_VERSION_4, ENTERPRISE_SDK_VERSION_4_1,
		ENTERPRISE_SDK_VERSION_5
	}

	/** Device-admin state kept by the manager itself. */
	public static class AdminState extends StandInPolicy {}

	private static volatile EnterpriseSdkVersion sdkVersion = EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5;

	protected final Context context;

	public EnterpriseDeviceManager(Context context)
	{
		SamsungDeviceStandIn.require();
		this.context = context;
	}

	/** Test hook: the SDK level the device reports. */
	public static void setEnterpriseSdkVer(EnterpriseSdkVersion version) { sdkVersion = version; }

	public EnterpriseSdkVersion getEnterpriseSdkVer() { return sdkVersion; }

	private static AdminState admin() { return SamsungDeviceStandIn.get(AdminState.class); }

	public void removeActiveAdmin(ComponentName admin) { admin().list("removedAdmins").add(admin); }
	public boolean setAdminRemovable(boolean removable) { return admin().put("adminRemovable", removable); }
	public boolean setAdminRemovable(boolean removable, String packageName) { return admin().put("adminRemovable", removable); }
	public boolean getAdminRemovable() { return admin().bool("adminRemovable", true); }
	public void setMinPasswordComplexChars(ComponentName admin, int value) { getPasswordPolicy().setMinPasswordComplexChars(admin, value); }
	public void setPasswordHistory(ComponentName admin, int value) { getPasswordPolicy().setPasswordHistory(admin, value); }
	public void reboot(String reason) { getPasswordPolicy().reboot(reason); }

	public ApplicationPolicy getApplicationPolicy() { return SamsungDeviceStandIn.get(ApplicationPolicy.class); }
	public WifiPolicy getWifiPolicy() { return SamsungDeviceStandIn.get(WifiPolicy.class); }
	public RestrictionPolicy getRestrictionPolicy() { return SamsungDeviceStandIn.get(RestrictionPolicy.class); }
	public EmailAccountPolicy getEmailAccountPolicy() { return SamsungDeviceStandIn.get(EmailAccountPolicy.class); }
	public ExchangeAccountPolicy getExchangeAccountPolicy() { return SamsungDeviceStandIn.get(ExchangeAccountPolicy.class); }
	public SecurityPolicy getSecurityPolicy() { return SamsungDeviceStandIn.get(SecurityPolicy.class); }
	public BluetoothPolicy getBluetoothPolicy() { return SamsungDeviceStandIn.get(BluetoothPolicy.class); }
	public MiscPolicy getMiscPolicy() { return SamsungDeviceStandIn.get(MiscPolicy.class); }
	public BrowserPolicy getBrowserPolicy() { return SamsungDeviceStandIn.get(BrowserPolicy.class); }
	public PasswordPolicy getPasswordPolicy() { return SamsungDeviceStandIn.get(PasswordPolicy.class); }
	public RoamingPolicy getRoamingPolicy() { return SamsungDeviceStandIn.get(RoamingPolicy.class); }
	public FirewallPolicy getFirewallPolicy() { return SamsungDeviceStandIn.get(FirewallPolicy.class); }
	public ApnSettingsPolicy getApnSettingsPolicy() { return SamsungDeviceStandIn.get(ApnSettingsPolicy.class); }
	public LocationPolicy getLocationPolicy() { return SamsungDeviceStandIn.get(LocationPolicy.class); }
	public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return SamsungDeviceStandIn.get(PhoneRestrictionPolicy.class); }
	public Firewall getFirewall() { return SamsungDeviceStandIn.get(Firewall.class); }
}
