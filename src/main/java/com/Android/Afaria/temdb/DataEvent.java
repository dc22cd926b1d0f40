/*
 * Holds the details of one data connection event in public fields. The constructor gives every
 * field a default: empty strings, zero counters, new NetworkInfo and LocationInfo objects, and not
 * completed.
 */
package com.Android.Afaria.temdb;

public class DataEvent 
	{
        public DataEvent()
        	{
        	// This starts at -1 until a real event id is set.
        	mEventId = -1;
            mConnectionName = "";
            mAccessPointName = "";
            mBearerType = 0;
            mStartTime = new IsoDate();
            mDuration = 0;
            mBytesSent = 0;
            mBytesReceived = 0;
            mNetworkInfo = new NetworkInfo();
            mLocationInfo = new LocationInfo();
            mCompleted = false;
            // This starts as IsoDate.nullDate(), while mStartTime gets new IsoDate(), so a new
            // event has no export time.
            mExportedTime = IsoDate.nullDate();
        	}

        public int               mEventId;
        public String            mConnectionName;
        public String            mAccessPointName;
        public int               mBearerType;
        public IsoDate           mStartTime;
        public long              mDuration;
        public long              mBytesSent;
        public long              mBytesReceived;
        public NetworkInfo       mNetworkInfo;
        public LocationInfo      mLocationInfo;
        public boolean           mCompleted;
        public IsoDate           mExportedTime;
		}
