package com.Android.Afaria.tools.os;

/**
 * Both limits ignore dir. 16777215 is 2^24 - 1 and 4294967295 is 2^32 - 1; the second exceeds the
 * int range, hence long.
 */
public class SizeLimits 
{
	
	/**
	 * Return the maximum 24 bit value associated with the directory path.
	 * @param dir
	 * @return The maximum unsigned 24 bit value.
	 */
	public static long getMax24(String dir)
	{
		// 3 byte range
		return 16777215;		
	}
	
	
	

	/**
	 * Return the maximum 32 bit value associated with the directory path.
	 * @param dir
	 * @return The maximum unsigned 32 bit value.
	 */
	public static long getMax32(String dir)
	{
		// 4 byte range
		return 4294967295L;		
	}

}
