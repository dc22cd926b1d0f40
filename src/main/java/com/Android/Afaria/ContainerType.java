package com.Android.Afaria;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Which container the client manages the device through. The debug log asks this on every line
 * (AndroidWorkHelper.isDeviceAdminForPackage), so nothing here may log.
 */
public class ContainerType
{
	public enum Container
	{
		None,
		AndroidForWork
	}

	/**
	 * The containers this device offers: a work profile needs Android 5 and managed users.
	 */
	public static List<Container> getPotentialContainers()
	{
		List<Container> containers = new ArrayList<Container>();
		Context context = AfariaMain.getAppContext();
		if (context != null && Build.VERSION.SDK_INT >= 21
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS))
		{
			containers.add(Container.AndroidForWork);
		}
		if (isManagingOwner() && !containers.contains(Container.AndroidForWork))
			containers.add(Container.AndroidForWork);
		return containers;
	}

	/**
	 * The container the client uses or can set up: a work profile when the device offers one.
	 */
	public static Container getContainer()
	{
		return getPotentialContainers().contains(Container.AndroidForWork) ? Container.AndroidForWork : Container.None;
	}

	/**
	 * The container the client manages the device through: a work profile wherever the device offers
	 * one, also before the client owns it (a session's AndroidWork config file then starts the
	 * profile's enrollment).
	 */
	public static Container getCurrent()
	{
		return getContainer();
	}

	public static Container getActiveContainer()
	{
		return getCurrent();
	}

	private static boolean isManagingOwner()
	{
		Context context = AfariaMain.getAppContext();
		if (context == null || Build.VERSION.SDK_INT < 21)
			return false;
		try
		{
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			return dpm != null && (dpm.isProfileOwnerApp(context.getPackageName()) || dpm.isDeviceOwnerApp(context.getPackageName()));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
