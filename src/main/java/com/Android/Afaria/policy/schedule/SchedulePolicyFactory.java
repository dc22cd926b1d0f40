package com.Android.Afaria.policy.schedule;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import unnamed.ScheduleDatabase;

/**
 * Gives the schedule policy for a version, and reads back the last stored one.
 */
public class SchedulePolicyFactory
{
	/**
	 * "2.0" gives the version 2 policy; any other version the version 1 policy, reset for a new
	 * parse.
	 */
	public static SchedulePolicy getPolicy(String version)
	{
		if ("2.0".equals(version))
			return SchedulePolicyV2.getInstance();
		return SchedulePolicyV1.getInstance();
	}

	/**
	 * The last row of ScheduleDatabase, deserialized, or null when nothing is stored or the row
	 * cannot be read. Version 2 is stored without data and gives its single instance.
	 */
	public static SchedulePolicy getStoredPolicy(Context context)
	{
		ScheduleDatabase db = new ScheduleDatabase();
		List<String[]> schedules = db.getSchedules();
		if (schedules == null || schedules.isEmpty())
			return null;
		String[] row = schedules.get(schedules.size() - 1);
		if ("2.0".equals(row[0]))
			return SchedulePolicyV2.getInstance();
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(db.decodeScheduleData(row[2])));
			Object stored = ois.readObject();
			ois.close();
			if (stored instanceof SchedulePolicy)
				return (SchedulePolicy) stored;
		}
		catch (Exception e)
		{
			DebugLogger.logError("Schedule", "SchedulePolicyFactory.getStoredPolicy:", e);
		}
		return null;
	}

	public static SchedulePolicy getSchedulePolicy(Context context)
	{
		return getStoredPolicy(context);
	}

	public static SchedulePolicy loadPolicy(Context context)
	{
		return getStoredPolicy(context);
	}
}
