/*
 * Holds the support flag that LG policy wrappers set and callers query.
 */
package com.Android.Afaria.LG;

public abstract class LGPolicyBase {
	protected boolean bSupported;
	
	public boolean isSupported() {
		return bSupported;
	}
}
