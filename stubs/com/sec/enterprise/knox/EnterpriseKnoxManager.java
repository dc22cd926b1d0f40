package com.sec.enterprise.knox;

import android.content.Context;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.sec.enterprise.knox.container.KnoxContainerManager;

/**
 * Stand-in for Samsung's EnterpriseKnoxManager (Knox container SDK, not served by any registry):
 * the entry to the device's containers and premium VPN. Absent device (the default): getInstance
 * throws. The Knox version it reports can be set from a test.
 */
public class EnterpriseKnoxManager
{
	public enum EnterpriseKnoxSdkVersion
	{
		KNOX_ENTERPRISE_SDK_VERSION_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_0_1, KNOX_ENTERPRISE_SDK_VERSION_1_0_2,
		KNOX_ENTERPRISE_SDK_VERSION_1_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_2_0, KNOX_ENTERPRISE_SDK_VERSION_2_0,
		KNOX_ENTERPRISE_SDK_VERSION_2_1, KNOX_ENTERPRISE_SDK_VERSION_2_2, KNOX_ENTERPRISE_SDK_VERSION_2_3
	}

	private static volatile EnterpriseKnoxSdkVersion version = EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_3;

	/** Test hook: the Knox version the device reports. */
	public static void setVersion(EnterpriseKnoxSdkVersion knoxVersion) { version = knoxVersion; }

	public static EnterpriseKnoxManager getInstance()
	{
		return SamsungDeviceStandIn.get(EnterpriseKnoxManager.class);
	}

	public EnterpriseKnoxSdkVersion getVersion() { return version; }

	public EnterpriseContainerManager getEnterpriseContainerManager(int containerId)
	{
		return new EnterpriseContainerManager(containerId);
	}

	public KnoxContainerManager getKnoxContainerManager(Context context, int containerId)
	{
		return new KnoxContainerManager(containerId);
	}

	public EnterprisePremiumVpnPolicy getEnterpriseVpnPolicy()
	{
		return SamsungDeviceStandIn.get(EnterprisePremiumVpnPolicy.class);
	}
}
