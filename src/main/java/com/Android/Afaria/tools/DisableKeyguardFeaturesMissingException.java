package com.Android.Afaria.tools;

/**
 * Checked exception with a fixed message and no other state.
 */
public class DisableKeyguardFeaturesMissingException extends Exception
{
	public DisableKeyguardFeaturesMissingException()
	{
		super("Calling setKeyguardDisabledFeatures() requires the "
				+ "device administrator policy disable-keyguard-features.");
	}
}
