/*
 * Holder for an operator's MCC and MNC codes and roaming flag, zero or false by default.
 */
package com.Android.Afaria.tem;

public class OperatorInfo {
	public int mcc = 0;
	public int mnc = 0;
	public boolean roaming = false;
}
