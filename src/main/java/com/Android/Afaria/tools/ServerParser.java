package com.Android.Afaria.tools;

/**
 * Compares server addresses as the client uses them.
 */
public class ServerParser
{
	/**
	 * Whether the new address names another server than the old one: both are read as URLs
	 * (xnet:// when no scheme is given) and compared without regard to case.
	 */
	public static boolean isServerIpPrefModified(String oldServer, String newServer)
	{
		if (oldServer == null || newServer == null)
			return oldServer != newServer;
		UrlParser oldUrl = new UrlParser();
		oldUrl.parse(oldServer.trim());
		UrlParser newUrl = new UrlParser();
		newUrl.parse(newServer.trim());
		return !oldUrl.getUrl().equalsIgnoreCase(newUrl.getUrl());
	}
}
