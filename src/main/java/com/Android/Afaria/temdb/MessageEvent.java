package com.Android.Afaria.temdb;

/**
 * An individual SMS or MMS messages event.
 */
public class MessageEvent {
	/** The database ID of the event. -1 if not set. */
	public int mEventId;
	
	/** 
	 * The MSV id for the message.
	 */
	public int mMsvId;
	
	/**
	 * The remote party details.
	 * 
	 * For MMS this will be a list of To recipients separated by a semicolon ';' 
	 */
	public String mRemoteParty;
	
	/** The date and time of the event */
	public IsoDate mDateTime;
	
	/** Direction of communication */
	public int mDirection;
	
	/** Message type */
	public int mType;
	
	/** Network info */
	public NetworkInfo mNetworkInfo;
	
	/** Location info */
	public LocationInfo mLocationInfo;
	
	/**
	 * Date and time the event was exported.
	 */
	public IsoDate mExportedTime;
	
	/**
	 *  Default constructor.
	 */
	public MessageEvent(){
		// -1 means not yet stored. AddMessageEvent sets the real id.
		this.mEventId= -1;
		this.mMsvId = 0;
		this.mRemoteParty = "";
		// A new IsoDate holds the time of construction.
		this.mDateTime = new IsoDate();
		this.mDirection = 0;
		this.mType = 0;
		this.mNetworkInfo = new NetworkInfo();
		this.mLocationInfo = new LocationInfo();
		// The null date is written as "", so the event counts as not exported until
		// UpdateMessageEventExportedTime runs.
		this.mExportedTime = IsoDate.nullDate();
	}
}
