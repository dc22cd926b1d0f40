package com.samsung.android.knox;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Samsung's enterprise SDK (not served by any registry): the device switch shared by
 * every stand-in class of android.app.enterprise, com.sec.enterprise and com.samsung.android.knox.
 * The device is absent by default (a Robolectric device is not a Samsung one); a test says
 * setPresent(true). While absent, every SDK entry point throws as on a device without the SDK.
 * It also keeps the one instance of each stand-in policy, so state told through one manager is
 * answered through any other; reset() forgets all of it.
 */
public final class SamsungDeviceStandIn
{
	private static volatile boolean present = false;
	private static final Map<Class<?>, Object> instances = new HashMap<>();
	private static final Map<String, String> packageFiles = new HashMap<>();

	private SamsungDeviceStandIn() {}

	public static void setPresent(boolean isPresent) { present = isPresent; }

	public static boolean isPresent() { return present; }

	/** Throws, as the missing SDK would, unless a test said the device is present. */
	public static void require()
	{
		if (!present)
			throw new UnsupportedOperationException("Samsung enterprise SDK not present on this device");
	}

	/** The device's one instance of a stand-in class (made on first use). */
	public static synchronized <T> T get(Class<T> type)
	{
		require();
		Object o = instances.get(type);
		if (o == null) {
			try {
				o = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			instances.put(type, o);
		}
		return type.cast(o);
	}

	/** Test hook: the package that installing the given APK file puts on the device. */
	public static synchronized void addPackageFile(String apkPath, String packageName)
	{
		packageFiles.put(apkPath, packageName);
	}

	/** The package a test registered for the APK file, or null (an unreadable package). */
	public static synchronized String packageOfFile(String apkPath)
	{
		return packageFiles.get(apkPath);
	}

	/** Back to a device without the SDK and with no state. */
	public static synchronized void reset()
	{
		present = false;
		instances.clear();
		packageFiles.clear();
	}
}
