package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.SamsungDeviceStandIn;

import org.json.JSONArray;

/**
 * Stand-in for Samsung's ELM licence manager (Samsung SDK, not served by any registry). It always
 * refuses activation: the result arrives, as on a device, by the LICENSE_STATUS broadcast, with
 * status "fail" and error 201 (invalid licence). As no licence is ever active, no API call data is
 * recorded. Absent device: getInstance throws.
 */
public class EnterpriseLicenseManager
{
	public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
	public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
	public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
	public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE";
	public static final int ERROR_INVALID_LICENSE = 201;
	public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

	private final Context context;

	private EnterpriseLicenseManager(Context context)
	{
		this.context = context;
	}

	public static EnterpriseLicenseManager getInstance(Context context)
	{
		SamsungDeviceStandIn.require();
		return new EnterpriseLicenseManager(context);
	}

	public JSONArray getApiCallDataByAdmin(String packageName)
	{
		return new JSONArray();
	}

	public void activateLicense(String key)
	{
		context.sendBroadcast(new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName())
				.putExtra(EXTRA_LICENSE_STATUS, "fail")
				.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE)
				.putExtra(EXTRA_LICENSE_RESULT_TYPE, LICENSE_RESULT_TYPE_ACTIVATION));
	}
}
