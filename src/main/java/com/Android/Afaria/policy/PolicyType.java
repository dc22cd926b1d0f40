/*
 * Enumerates the policy kinds the client handles, each with a fixed numeric code, and converts
 * names, integers and numeric strings to constants, falling back to Unknown on any failure. Codes
 * are grouped by range: 0–3 Android Work, 4–11 common, 100 and 1000–1001 vendor specific,
 * 20000–20004 AfW local settings. getDisplayName maps a type to a localized string resource, and
 * isLegacyType reports membership in a fixed subset.
 */
package com.Android.Afaria.policy;

import android.content.Context;

import com.Android.Afaria.R;

public enum PolicyType
{
	// ================================================================================================================================
	// Android Work
	// ================================================================================================================================
	AndroidWorkEnrollment(0),
	AndroidWorkConfiguration(1),
	AndroidWorkUser(2),
	AndroidWorkUninstallPersonal(3),
	// ================================================================================================================================
	// Common
	// ================================================================================================================================
	AfariaAdmin(4),
	Notification(5),
	Authentication(6),
	Password(7),
	Encryption(8),
	TEM(9),
	SamsungElm(10),
  KnoxContainer(11),

	// ================================================================================================================================
	// Vendor Specific
	// ================================================================================================================================
	Nitrodesk(100),
	SamsungCert(1000),
	SamsungWifi(1001),

	// ================================================================================================================================
	// AfW Local Settings
	// ================================================================================================================================
	AfW_Security(20000),
	AfW_Restrictions(20001),
	AfW_Chrome(20002),
	AfW_PIM(20003),
	AfW_WIFI(20004),
	// ================================================================================================================================
	// Default
	// ================================================================================================================================
	Unknown(Integer.MAX_VALUE);

	// ------------------------------------------------------------------------
	// Conversion Functions
	// ------------------------------------------------------------------------
	public static PolicyType fromName(String name)
	{
		try
		{
			// valueOf matches the exact, case-sensitive constant name; an unknown name throws
			// IllegalArgumentException and null throws NullPointerException, both turned into
			// Unknown, so "password" gives Unknown while "Password" gives Password.
			return PolicyType.valueOf(name);
		}
		catch (Exception ex)
		{
			return Unknown;
		}
	}

	// ------------------------------------------------------------------------
	public static String getDisplayName(Context context, PolicyType policyType)
	{
		int iPolicyName = R.string.policyname_unknown;
		// Types without a case here, such as AndroidWorkConfiguration, the AfW_ entries and
		// Unknown, keep the policyname_unknown string.
		switch(policyType)
		{
			case SamsungCert:
				iPolicyName = R.string.policyname_certificate;
				break;

			case SamsungWifi:
				iPolicyName = R.string.policyname_samsungwifi;
				break;

			case TEM:
				iPolicyName = R.string.policyname_tem;
				break;

			case SamsungElm:
				iPolicyName = R.string.policyname_samsungelm;
				break;
      case KnoxContainer:
        iPolicyName=R.string.policyname_knoxcontainer;
        break;

			case Authentication:
				iPolicyName = R.string.policyname_authentication;
				break;

			case AndroidWorkEnrollment:
				iPolicyName = R.string.policyname_afw_provisioning;
				break;

			case AndroidWorkUser:
				iPolicyName = R.string.policyname_afw_user_provisioning;
				break;

			case AndroidWorkUninstallPersonal:
				iPolicyName = R.string.policyname_afw_uninstall_personal;
				break;

			case Password:
				iPolicyName = R.string.policyname_password;
				break;

			case Nitrodesk:
				iPolicyName = R.string.policyname_nitrodesk;
				break;

			case AfariaAdmin:
				iPolicyName = R.string.policyname_admin;
				break;

			case Encryption:
				iPolicyName = R.string.policyname_encryption;
				break;

			case Notification:
				iPolicyName = R.string.policyname_notification;
				break;
		}

		return context.getString(iPolicyName);
	}

	// ------------------------------------------------------------------------
	public final int code;

	PolicyType(int code)
	{
		// This code, not the ordinal, is what fromInt and fromIntString match against, so values
		// such as 20000 are never array positions.
		this.code = code;
	}

	// ------------------------------------------------------------------------
	public static boolean isLegacyType(PolicyType policyType)
	{
		// Twelve constants return true; AndroidWorkEnrollment, AndroidWorkConfiguration,
		// AndroidWorkUser, every AfW_ entry and Unknown fall through to false.
		switch(policyType)
		{
			case AndroidWorkUninstallPersonal:
			case Authentication:
			case Password:
			case Encryption:
			case AfariaAdmin:
			case Notification:
			case SamsungWifi:
			case TEM:
			case SamsungElm:
      case KnoxContainer:
			case Nitrodesk:
			case SamsungCert:
				return true;
		}

		return false;
	}

	// ------------------------------------------------------------------------
	private static PolicyType[] cachedValues = null;

	public static PolicyType fromInt(int code)
	{
		try
		{
			// values() builds a new array on every call, so the first result is kept and reused
			// across lookups.
			if (cachedValues == null)
				cachedValues = PolicyType.values();

			// The number is matched against each constant's code. Numbers with no match give
			// Unknown.
			for (PolicyType type : cachedValues)
				if (type.code == code)
					return type;
			// For example, 1001 returns SamsungWifi and 5000 returns Unknown; Integer.MAX_VALUE
			// matches Unknown's own code.
			return Unknown;
		}
		catch (Exception ex)
		{
			return Unknown;
		}
	}

	// ------------------------------------------------------------------------
	public static PolicyType fromIntString(String codeAsString)
	{
		try
		{
			// parseInt rejects null, non-numeric text and values outside the int range, each
			// giving Unknown; "20002" returns AfW_Chrome.
			return fromInt(Integer.parseInt(codeAsString));
		}
		catch (Exception e)
		{
			return Unknown;
		}
	}
}
