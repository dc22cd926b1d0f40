package com.samsung.android.knox;

import android.content.Context;

/**
 * Stand-in for Samsung's Knox EnterpriseDeviceManager (Samsung SDK, not served by any registry),
 * reached only by reflection (constructor with a Context, the admin methods and the policy
 * getters). Same device and policies as android.app.enterprise.EnterpriseDeviceManager. Absent
 * device (the default): the constructor throws.
 */
public class EnterpriseDeviceManager extends android.app.enterprise.EnterpriseDeviceManager
{
	public EnterpriseDeviceManager(Context context)
	{
		super(context);
	}
}
