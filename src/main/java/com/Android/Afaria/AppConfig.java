package com.Android.Afaria;

import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;

/**
 * Where the package server (the app catalogue) is: read from the client properties appServerIP,
 * appServerRSPrefix/appServerRSFarm (relay path), appServerDirectory and appServerIdentifier,
 * which the server sets through an "-apps:" command file (section "Apps" of a config file).
 */
public class AppConfig extends ConfigFileReader
{
	public static String serverHost = "";
	public static String serverBasePath = "";
	public static String serverSubPath = "";
	public static String appIdentifier = "";

	private static final String[][] FILE_KEYS = {
		{ "Apps.Server", "appServerIP" },
		{ "Apps.RelayServerFarmID", "appServerRSFarm" },
		{ "Apps.RelayServerPrefix", "appServerRSPrefix" },
		{ "Apps.Directory", "appServerDirectory" },
		{ "Apps.Identifier", "appServerIdentifier" },
	};

	private AppConfig(String path)
	{
		super(path);
	}

	public static void init(Context context)
	{
		ClientProperties.init(context);
		serverHost = ClientProperties.getDecryptedString("appServerIP", "");
		String prefix = ClientProperties.getDecryptedString("appServerRSPrefix", "");
		String farm = ClientProperties.getDecryptedString("appServerRSFarm", "");
		// Through a relay server the path is prefix/farm, as for the sessions (HttpRelaySession).
		serverBasePath = (farm.length() > 0) ? prefix + "/" + farm : prefix;
		serverSubPath = ClientProperties.getDecryptedString("appServerDirectory", "");
		appIdentifier = ClientProperties.getDecryptedString("appServerIdentifier", "");
	}

	/**
	 * Stores the package server settings and the apps policy of a command file.
	 *
	 * @return true when the file held any of them
	 */
	public static boolean applyApps(Context context, String path)
	{
		ConfigFileReader.resetState();
		boolean applied = false;
		try
		{
			AppConfig file = new AppConfig(path);
			for (String[] key : FILE_KEYS)
			{
				if (valueMap.containsKey(key[0]))
				{
					ClientProperties.setEncryptedString(key[1], file.getValue(key[0]));
					applied = true;
				}
			}
			if (valueMap.containsKey("Apps.Policy"))
			{
				AppPolicyHolder.policy = file.getValue("Apps.Policy");
				applied = true;
			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("Apps", "AppConfig.applyApps: ", e);
		}
		finally
		{
			ConfigFileReader.resetState();
		}
		if (applied)
			init(context);
		return applied;
	}

	public static void clearSettings()
	{
		for (String[] key : FILE_KEYS)
			ClientProperties.removeKey(key[1]);
		serverHost = "";
		serverBasePath = "";
		serverSubPath = "";
		appIdentifier = "";
		AppPolicyHolder.policy = null;
	}

	/**
	 * Deletes the cached package list.
	 */
	public static void clearStoredData(Context context)
	{
		if (context != null)
			new File(context.getFilesDir(), "applist.xml").delete();
	}
}
