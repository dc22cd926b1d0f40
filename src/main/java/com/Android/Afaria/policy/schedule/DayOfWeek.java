package com.Android.Afaria.policy.schedule;

/**
 * Weekdays of a day-mask schedule, in the order of the daysMask attribute.
 */
public enum DayOfWeek
{
	Sunday,
	Monday,
	Tuesday,
	Wednesday,
	Thursday,
	Friday,
	Saturday
}
