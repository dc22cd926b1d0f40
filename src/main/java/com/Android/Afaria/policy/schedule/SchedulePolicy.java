package com.Android.Afaria.policy.schedule;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A parsed schedule policy of one version, as stored in ScheduleDatabase and run by Scheduler.
 */
public interface SchedulePolicy
{
	int getRetryCount();

	void parse(Reader in) throws IOException;

	void parse(InputStream in) throws IOException;

	boolean save(Context context);

	String getHash();

	boolean equalsStored(Context context);

	String getVersion();

	byte[] toByteArray();

	int getRetryIntervalMinutes();

	/**
	 * The bytes kept in the scheduleData column: the serialized policy.
	 */
	default byte[] getScheduleData()
	{
		return toByteArray();
	}
}
