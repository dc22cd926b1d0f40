package com.Android.Afaria.temdb;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ISO Date. No Time Zone (TZ) information is included as TEMDB uses all
 * dates in a TZ independant manner.
 */
public class IsoDate {

	/**
	 * Holds a UTC instant. Epoch 0 stands for a null date and prints as "".
	 */
	private Date date = new Date();
	
	/**
	 * Compare equality.
	 * 
	 * @param aDate - A date to compare with.
	 * @return true if equal, otherwise false. 
	 */
	public boolean equals(IsoDate aDate)
	{
		return date.equals(aDate.date);
	}
	
	/**
	 * Construct from a string. 
	 * 
	 * @param dateiso The date in the format yyyy-mm-ddThh:mm:ss.sss 
	 */
	public void fromString(String dateiso)
	{
		if ((dateiso == null) || (dateiso.length() == 0))
			date.setTime(0);
		else
		{
			Calendar cal= Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			cal.set(Calendar.YEAR, (dateiso.length() >= 4) ? Integer.parseInt(dateiso.substring(0, 4), 10) : 0);
			cal.set(Calendar.MONTH, (dateiso.length() >= 7) ? (Integer.parseInt(dateiso.substring(5, 7), 10) - 1): 0);
			cal.set(Calendar.DATE, (dateiso.length() >= 10) ? Integer.parseInt(dateiso.substring(8, 10), 10) : 0);
		
			cal.set(Calendar.HOUR_OF_DAY, (dateiso.length() >= 13) ? Integer.parseInt(dateiso.substring(11, 13), 10) : 0);
			cal.set(Calendar.MINUTE, (dateiso.length() >= 16) ? Integer.parseInt(dateiso.substring(14, 16), 10) : 0);
			cal.set(Calendar.SECOND, (dateiso.length() >= 19) ? Integer.parseInt(dateiso.substring(17, 19), 10) : 0);
			cal.set(Calendar.MILLISECOND, (dateiso.length() >= 23) ? Integer.parseInt(dateiso.substring(20, 23), 10) : 0);
		
			date = cal.getTime();
		}
		
	}
	
	/**
	 * Returns the held Date itself, so changes to it change this IsoDate.
	 */
	public Date getTime()
	{
		return date;
	}

	/**
	 * Get the max date.
	 * 
	 * @return A new IsoDate of 9999-12-31T23:59:59.999.
	 */
	public static IsoDate maxDate()
	{
		IsoDate isoDate = new IsoDate();
		isoDate.fromString("9999-12-31T23:59:59.999");
		return isoDate;
	}
	
	/**
	 * Get the min date.
	 * 
	 * @return A new IsoDate of 1970-01-01T00:00:00.001.
	 */
	public static IsoDate minDate()
	{
		IsoDate isoDate = new IsoDate();
		isoDate.fromString("1970-01-01T00:00:00.001");
		return isoDate;
	}
		
	/**
	 * Get a null date.
	 * 
	 * @return A new IsoDate of "".
	 */
	public static IsoDate nullDate()
	{
		IsoDate isoDate = new IsoDate();
		isoDate.fromString("");
		return isoDate;
	}
	
	// Pad a string with "0"'s to length
	private String pad(String aData, int aLen)
	{
		while (aData.length() < aLen) 
			aData = "0" + aData;
		return aData;
	}
	
	/**
	 * Keeps the caller's Date object rather than a copy.
	 */
	public void setTime(Date date)
	{
		this.date= date;
	}
	
	/**
	 * Changes the held Date in place, which also affects any Date shared through setTime(Date) or
	 * getTime().
	 */
	public void setTime(long miliseconds)
	{
		this.date.setTime(miliseconds);
	}
	
	/**
	 * A compact string of date and time in format yyyymmddhhmmss.
	 * 
	 * If the date is "" or ISO time of 0 then the empty string "" will
	 * be returned.
	 * 
	 * @return A compact string date and time in format yyyymmddhhmmss
	 */
	public String toCompactString()
	{
		if (date.equals(new Date(0))) 
			return "";
		else {
			String result = "";
			Calendar cal= Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cal.setTime(date);
			result += this.pad(String.valueOf(cal.get(Calendar.YEAR)), 4);
			result += this.pad(String.valueOf(cal.get(Calendar.MONTH)+1),2);
			result += this.pad(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2);
			
			result += this.pad(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2);
			result += this.pad(String.valueOf(cal.get(Calendar.MINUTE)),2);
			result += this.pad(String.valueOf(cal.get(Calendar.SECOND)),2);
		
			return result;
		}
	}
	
	/**
	 * A string of date and time in ISO format yyyy-mm-ddThh:mm:ss.sss
	 * 
	 * If the date is "" or ISO time of 0 then the empty string "" will
	 * be returned.
	 * 
	 * @return A string date and time in ISO format yyyy-mm-ddThh:mm:ss.sss
	 */
	@Override
	public String toString()
	{
		if (date.equals(new Date(0))) 
			return "";
		else {
			String result = "";
			Calendar cal= Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cal.setTime(date);
			result += this.pad(String.valueOf(cal.get(Calendar.YEAR)), 4);
			result += "-";
			result += this.pad(String.valueOf(cal.get(Calendar.MONTH)+1),2);
			result += "-";
			result += this.pad(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2);
			result += "T";
			result += this.pad(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2);
			result += ":";
			result += this.pad(String.valueOf(cal.get(Calendar.MINUTE)),2);
			result += ":";
			result += this.pad(String.valueOf(cal.get(Calendar.SECOND)),2);
			result += ".";
			result += this.pad(String.valueOf(cal.get(Calendar.MILLISECOND)),3);
		
			return result;
		}
	}
}
