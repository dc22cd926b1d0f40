package com.Android.Afaria;

/**
 * The apps policy the server sent in the last "-apps" command file (AppConfig.applyApps); while
 * it is set, the required apps are checked after each session.
 */
public class AppPolicyHolder
{
	public static String policy = null;
}
