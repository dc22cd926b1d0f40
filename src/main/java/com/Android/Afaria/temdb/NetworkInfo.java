package com.Android.Afaria.temdb;

/**
 * Network information for a communications event.
 */
public class NetworkInfo {

	/** Network information ID. -1 if not set. */
	public int mNetworkInfoId;
	 
	/** GSM only Mobile Country Code. Empty if not set. */
	public String mMcc;
	 
	/**
	 * GSM only Mobile Network Code of current network; mRoaming = false or
	 * MNC of MSC serving the device; mRoaming = true. Empty if not set.
	 */
	public String mMnc;
	 
	/** Whether the device is in-roaming. */
	public boolean mRoaming;
	 
	public Subscriber mSubscriber;
	
	/**
	 * -1 marks info not yet stored, and table readers skip the lookup for negative ids.
	 * mSubscriber is never null after construction.
	 */
	public NetworkInfo()
	{
		this.mNetworkInfoId= -1;
		this.mMcc = "";
		this.mMnc = "";
		this.mRoaming = false;
		this.mSubscriber = new Subscriber();
	}
}
