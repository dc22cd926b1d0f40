package com.Android.Afaria.temdb;

/**
 * Direction of a messages event.
 */
public final class Direction {
	/**
	 * The communication is incoming.
	 */
	public static final int EIncoming = 0;

	/**
	 * The communication is outgoing.
	 */
	public static final int EOutgoing = 1;
}
