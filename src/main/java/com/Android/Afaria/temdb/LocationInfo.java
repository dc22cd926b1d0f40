package com.Android.Afaria.temdb;

/**
 * Location information for communication events.
 */
public class LocationInfo {

	 /** A GSM cell ID. Valid values 0x0000 to 0xFFFF or CDMA BASE STATION ID 
		(BSID) */
	public int mCellId;
	
	/**
	 * Latitude in degrees; -90 (South) to +90 (North). 999 if not set.
	 */
	public double mLatitude;
	
	/**
	 * Longitude in degrees; -180 (West) to +180 (East). 999 if not set.
	 */
	public double mLongitude;
	
	/**
	 * -1 and 999 are outside the valid ranges and mark unset values.
	 */
	public LocationInfo()
	{
		this.mCellId= -1;
		this.mLatitude= 999;
		this.mLongitude= 999;
	}
}
