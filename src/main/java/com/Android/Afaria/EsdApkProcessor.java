package com.Android.Afaria;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.Android.Afaria.applist.ApkInstaller;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Installs the APKs a session delivered ("-update", "-updateMMEP"): they are queued during the
 * session, handed to the installer after it, and pending until their package is added.
 */
public class EsdApkProcessor
{
	private static final ArrayList<String> queued = new ArrayList<String>();
	/** package name -> APK path, handed to the installer and not yet added */
	private static final HashMap<String, String> installing = new HashMap<String, String>();

	public static synchronized void processApk(String path)
	{
		DebugLogger.logInfo("ESD", "EsdApkProcessor: queued " + path);
		queued.add(path);
	}

	public static synchronized void processMmepApk(String path)
	{
		DebugLogger.logInfo("ESD", "EsdApkProcessor: queued MMEP package " + path);
		queued.add(path);
	}

	public static synchronized boolean hasPendingEsd()
	{
		return !queued.isEmpty() || !installing.isEmpty();
	}

	/**
	 * Hands every queued APK to the installer.
	 */
	public static synchronized void processQueued(Context context)
	{
		if (context == null)
			return;
		PackageManager pm = context.getPackageManager();
		for (String path : queued)
		{
			PackageInfo info = pm.getPackageArchiveInfo(path, 0);
			if (info == null)
			{
				DebugLogger.logError("ESD", "EsdApkProcessor: not an APK: " + path);
				continue;
			}
			installing.put(info.packageName, path);
			DebugLogger.logInfo("ESD", "EsdApkProcessor: installing " + info.packageName);
			ApkInstaller.startDownload(context, path);
		}
		queued.clear();
	}

	public static synchronized void onPackageChanged(Context context, String packageName)
	{
		if (installing.remove(packageName) != null)
			DebugLogger.logInfo("ESD", "EsdApkProcessor: installed " + packageName);
	}

	/**
	 * Before a session: forgets the installs whose package is on the device by now.
	 */
	public static synchronized void prepareForSession()
	{
		Context context = AfariaMain.getAppContext();
		if (context == null)
			return;
		PackageManager pm = context.getPackageManager();
		for (Iterator<Map.Entry<String, String>> it = installing.entrySet().iterator(); it.hasNext();)
		{
			try
			{
				pm.getPackageInfo(it.next().getKey(), 0);
				it.remove();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// still to be installed
			}
		}
	}
}
