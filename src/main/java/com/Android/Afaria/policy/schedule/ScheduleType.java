package com.Android.Afaria.policy.schedule;

/**
 * Schedule types named by the type attribute of the Schedule element. The client runs Daily only.
 */
public enum ScheduleType
{
	Daily
}
