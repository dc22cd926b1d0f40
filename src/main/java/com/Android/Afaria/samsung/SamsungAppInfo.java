/*
 * Carries an application's name and size across process boundaries as a Parcelable. writeToParcel
 * writes the name and then the size, and CREATOR rebuilds the object through the private Parcel
 * constructor, which reads them back in that same order.
 */
package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Samsung specific information about an application
 */
public class SamsungAppInfo implements Parcelable
{
	/** Name of the application */
	public String name;
	
	/** Size of the application */
	public double size;
	
	/******************  PARCELABLE METHODS  *****************/
	private SamsungAppInfo(Parcel pIn)
	{
		// Reads must follow the write order in writeToParcel, name first, or the values come back
		// misread.
		name = pIn.readString();
		size = pIn.readDouble();
	}
	
	public static final Parcelable.Creator<SamsungAppInfo> CREATOR = new Parcelable.Creator<SamsungAppInfo>() 
	{
        public SamsungAppInfo createFromParcel(Parcel in) 
        {
            return new SamsungAppInfo(in);
        }

        public SamsungAppInfo[] newArray(int size) 
        {
            return new SamsungAppInfo[size];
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
        dest.writeString(name);
        dest.writeDouble(size);
	}	
}
