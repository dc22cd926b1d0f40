package com.Android.Afaria.tools.os;

import java.io.IOException;

/**
 * OSSystem system configuration calls; on this platform they are stubs
 * returning fixed values.
 * SetSystemTime
 * FreeDiskSpace
 * etc.
 */

public class OSSystem {

	public static final int SYSTEM_PATH = 0; 
	public static final int WINDOW_PATH = 1; 
	public static final int PATH_SIZE = 2; 
		
	/**
	 * Does nothing; the time passed in is ignored.
	 */
	public static void setSystemTime(long time) throws IOException {
	}
	
	//Returns a fixed free disk space value.
	public static long freeDiskSpace(String volName) throws IOException {
		// The same fixed value is returned whatever volName is passed.
		return 16777215L;
	}
	
	public static long totalDiskSpace(String volName) throws IOException {
		return 4294967295L;
	}

	/**
	 * -1 is returned for both memory calls, so callers must handle the negative value.
	 */
	public static long freeMemory() throws IOException {
		return -1;
	}

	public static long totalMemory() throws IOException {
		return -1;
	}

	/**
	 * The array passed in is left unchanged.
	 */
	public static void getSystemPaths(String[] strArray) throws IOException {
	}

	public static void printToDebugger(String str) throws IOException {
	}
	
	
}
