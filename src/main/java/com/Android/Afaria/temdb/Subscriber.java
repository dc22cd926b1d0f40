package com.Android.Afaria.temdb;

public class Subscriber
{
	public int mSubscriberId;
	/**
	 * Holds the IMSI of the SIM card.
	 */
	public String mImsi; // the IMSI (subscriber id) of the SIM card.
	public String mOwnTelNumber;
	
	public Subscriber()
	{
		// -1 means this subscriber has no stored row yet.
		mSubscriberId = -1;
		mImsi = "";
		mOwnTelNumber = "";
	}
}
