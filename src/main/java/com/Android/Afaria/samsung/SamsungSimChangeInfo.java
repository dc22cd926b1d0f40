/*
 * Carries a SIM change record through a Parcel: a timestamp, a change type, and the old and new
 * SIM. The SIM fields use this package's SamsungSimInfo, but in the Parcel each is held as the
 * MMEP plugin's SamsungSimInfo. writeToParcel wraps both SIMs in that type, and the Parcel
 * constructor reads that type back and converts it with toSimInfo.
 */
package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Samsung info class holding information about a change in sim
 */
public class SamsungSimChangeInfo implements Parcelable
{
	public long timestamp;
	public int changeType;
	public SamsungSimInfo oldSim;
	public SamsungSimInfo newSim;
	
	/********************************** PARCELABLE STUFF ***********************/
	private SamsungSimChangeInfo(Parcel pIn)
	{
		timestamp = pIn.readLong();
		changeType = pIn.readInt();
		// Uses the MMEP class's own class loader so the plugin type can be resolved. A null entry
		// leaves the field null.
		com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo tempSim = (com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo) pIn.readParcelable(com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo.class.getClassLoader());
		if (tempSim != null)
			oldSim = tempSim.toSimInfo();
		else
			oldSim = null;
		tempSim = (com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo) pIn.readParcelable(com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo.class.getClassLoader());
		if (tempSim != null)
			newSim = tempSim.toSimInfo();
		else
			newSim = null;
	}
	
	public static final Parcelable.Creator<SamsungSimChangeInfo> CREATOR = new Parcelable.Creator<SamsungSimChangeInfo>()
	{		
		public SamsungSimChangeInfo createFromParcel(Parcel in)
		{			
			return new SamsungSimChangeInfo(in);
		}		
		public SamsungSimChangeInfo[] newArray(int size)
		{			
			return new SamsungSimChangeInfo[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(timestamp);
		dest.writeInt(changeType);
		// The write order must match the Parcel constructor: timestamp, changeType, old SIM, then
		// new SIM.
		com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo tempOld = new com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo(oldSim);
		dest.writeParcelable(tempOld, flags);
		com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo tempNew = new com.Android.SamsungMMEP.SamsungMMEP.SamsungSimInfo(newSim);
		dest.writeParcelable(tempNew, flags);
	}
}
