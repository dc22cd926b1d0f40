package com.Android.Afaria.temdb;

/**
 * One call log record. A new event has id -1 until CallTable.AddCallEvent stores it and assigns
 * the row id.
 */
public class CallEvent 
	{
    	public CallEvent()
    	{
    		mEventId = -1;
    		mRemoteParty = "";
    		mStartTime = new IsoDate();
    		mDirection = 0;
    		mDuration = 0;
    		mNetworkInfo = new NetworkInfo();
    		mLocationInfo = new LocationInfo();
    		mCompleted = false;
    		// Starts as a null date, so a new event counts as not yet exported.
    		mExportedTime = IsoDate.nullDate();
    	}

        public int               mEventId;     // Unique id for the call event.
        public String            mRemoteParty; // The remote party.
        public IsoDate           mStartTime;   // The start time of the call.
        public int               mDirection;   // The CallDirection type.
        public long              mDuration;    // The call duration in seconds (zero if in call).
        public NetworkInfo       mNetworkInfo; // The NetworkInfo.
        public LocationInfo      mLocationInfo;// The LocationInfo.
        public boolean           mCompleted;   // TRUE if the event has completed, FALSE if it is still active (e.g. an on going call).
        public IsoDate           mExportedTime;// The time the event was included in a dataset, or a script has explicitly processed the event.
	};
