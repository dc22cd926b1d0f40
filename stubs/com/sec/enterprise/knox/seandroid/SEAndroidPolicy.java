package com.sec.enterprise.knox.seandroid;

import android.content.Context;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's SEAndroidPolicy (Knox SDK, not served by any registry): keeps the policy
 * files, enforcing mode and log level it is told (int results: 0 = success, -1 = refused).
 * Absent device: getInstance throws.
 */
public class SEAndroidPolicy extends StandInPolicy
{
	public static SEAndroidPolicy getInstance(Context context) { return SamsungDeviceStandIn.get(SEAndroidPolicy.class); }

	private int keep(String name, byte[] data) { return data == null ? -1 : (put(name, data) ? 0 : -1); }

	public int amsSetLogLevel(int level) { put("logLevel", level); return 0; }
	public int amsSetEnforce(boolean enforce) { put("amsEnforce", enforce); return 0; }
	public boolean amsGetEnforce() { return bool("amsEnforce", false); }
	public int setFileContexts(byte[] data) { return keep("fileContexts", data); }
	public int setPropertyContexts(byte[] data) { return keep("propertyContexts", data); }
	public int setSEAppContexts(byte[] data) { return keep("seappContexts", data); }
	public int setSELinuxPolicy(byte[] data) { return keep("selinuxPolicy", data); }
	public boolean setSELinuxEnforcing() { return put("selinuxEnforcing", true); }
	public int revokeSELinuxPolicy()
	{
		put("fileContexts", null); put("propertyContexts", null); put("seappContexts", null); put("selinuxPolicy", null);
		return 0;
	}
}
