package com.Android.Afaria.core;

/**
 * <code>DebugListener</code> is an interface implemented by any class
 * interested in receiving debugging or logging information.
 */
public interface DebugListener {
	
	/** Debug/Logged message */
	void sendDebugMsg(String msg);
}
