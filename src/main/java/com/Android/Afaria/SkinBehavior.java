/*
 * Stores and reads two UI settings, the skin and the behavior, as plain strings in client
 * properties. Only "MobileSecure" and "Afaria" are accepted; any other value is logged as a
 * warning and not stored. Reads fall back when nothing is stored: empty behavior counts as
 * default, and an empty skin reads as "Afaria".
 */
package com.Android.Afaria;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

public class SkinBehavior {

	private static final String MOBILE_SECURE_SKIN = "MobileSecure";
	private static final String AFARIA_SKIN = "Afaria";

	public static void setSkin(String skin) {
		// Calling equals on the constants means a null skin is rejected with a warning rather than
		// throwing.
		if ((MOBILE_SECURE_SKIN.equals(skin))
				|| (AFARIA_SKIN.equals(skin)))
		{
			ClientProperties.setString("currentSkin", skin);
		}
		else {
			DebugLogger.logWarning("MobSec",
					"The UI was attempted to be altered with skin type: "
							+ skin);
		}
	}

	public static boolean isMobileSecureBehavior() {
		String currentBehavior = ClientProperties.getString("currentBehavior", "");

		return MOBILE_SECURE_SKIN.equals(currentBehavior);
	}
	
	private static void setBehavior(String behavior) {
		// Calling equals on the argument means null would throw; its only caller, resetBehavior,
		// always passes "Afaria".
		if ((behavior.equals(MOBILE_SECURE_SKIN))
				|| (behavior.equals(AFARIA_SKIN))) {
			ClientProperties.setString("currentBehavior", behavior);
		} else {
			DebugLogger.logWarning("MobSec",
					"The UI was attempted to be altered with behavior type: "
							+ behavior);
		}
	}

	public static boolean isDefaultBehavior() {
		String currentBehavior = ClientProperties.getString("currentBehavior", "");
		// Empty and "Afaria" count as default; any other stored string, "MobileSecure" included,
		// does not.
		return currentBehavior.isEmpty() || AFARIA_SKIN.equals(currentBehavior);
	}

	public static void resetBehavior() {
		ClientProperties.getDecryptedString("ShowOptionalApps", "");
		setBehavior(AFARIA_SKIN);
	}

	public static String getSkin() {
		String skin = ClientProperties.getString("currentSkin", "");
		// A missing or empty skin reads as "Afaria", though nothing is written back.
		if (skin == null || skin.isEmpty()) {
			skin = AFARIA_SKIN;
		}
		return skin;
	}
}
