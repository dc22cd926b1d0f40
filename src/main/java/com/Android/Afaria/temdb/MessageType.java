package com.Android.Afaria.temdb;

/**
 * Type of a messages event.
 */
public final class MessageType {
	/**
	 * These values are stored as-is in the Type column, so they must not be renumbered.
	 */
	public static final int ESms = 0;
	public static final int EMms = 1;
}
