package com.Android.Afaria;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.gcm.GcmRegistration;

/**
 * The push registration as the settings screen handles it: the Google accounts of the device and
 * the registration of the client, which GcmRegistration keeps.
 */
public class C2dmAccounts
{
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static Account[] accounts = new Account[0];

	/**
	 * Push needs the Google account service on the device.
	 */
	public static boolean isC2dmCapable(Context context)
	{
		for (AuthenticatorDescription type : AccountManager.get(context).getAuthenticatorTypes())
		{
			if (GOOGLE_ACCOUNT_TYPE.equals(type.type))
				return true;
		}
		return false;
	}

	public static void createAccountList(Context context)
	{
		accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
	}

	public static int getNumAccounts()
	{
		return accounts.length;
	}

	public static String getRegistrationID(Context context)
	{
		return GcmRegistration.getRegistrationId(context);
	}

	/**
	 * Registers with the given sender, for the app id the enrollment stored.
	 */
	public static void register(Context context, String senderAccount)
	{
		GcmRegistration.register(context, senderAccount, ClientProperties.getDecryptedString("fcmAppId", ""));
	}

	public static void unregister(Context context)
	{
		GcmRegistration.unregister(context);
	}

	/**
	 * Drops the stored registration; with unregister, the registration is also withdrawn.
	 */
	public static void clearRegistrationId(Context context, boolean unregister)
	{
		if (unregister)
			GcmRegistration.unregister(context);
		else
			ClientProperties.removeKey("gcm_registration_id");
	}
}
