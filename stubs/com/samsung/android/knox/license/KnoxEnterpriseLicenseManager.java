package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.SamsungDeviceStandIn;

/**
 * Stand-in for Samsung's KLM/KPE licence manager (Samsung SDK, not served by any registry). It
 * always refuses: activation and deactivation both answer by the KNOX_LICENSE_STATUS broadcast
 * with status "fail" and error 201 (invalid licence), result type 800 (activation) or 802
 * (deactivation). Absent device: getInstance throws.
 */
public class KnoxEnterpriseLicenseManager
{
	public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
	public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
	public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
	public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
	public static final int ERROR_INVALID_LICENSE = 201;
	public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;
	public static final int LICENSE_RESULT_TYPE_DEACTIVATION = 802;

	private final Context context;

	private KnoxEnterpriseLicenseManager(Context context)
	{
		this.context = context;
	}

	public static KnoxEnterpriseLicenseManager getInstance(Context context)
	{
		SamsungDeviceStandIn.require();
		return new KnoxEnterpriseLicenseManager(context);
	}

	public void activateLicense(String key)
	{
		refuse(LICENSE_RESULT_TYPE_ACTIVATION);
	}

	public void deActivateLicense(String key)
	{
		refuse(LICENSE_RESULT_TYPE_DEACTIVATION);
	}

	private void refuse(int resultType)
	{
		context.sendBroadcast(new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName())
				.putExtra(EXTRA_LICENSE_STATUS, "fail")
				.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE)
				.putExtra(EXTRA_LICENSE_RESULT_TYPE, resultType));
	}
}
