/*
 * Version "2.0" singleton policy whose methods return fixed values: save reports true,
 * equalsStored false, getHash an empty string, toByteArray null, both retry getters 0, and both
 * parse overloads throw UnsupportedOperationException.
 */
package com.Android.Afaria.policy.schedule;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;

public class SchedulePolicyV2 implements SchedulePolicy, Serializable
{
	private static SchedulePolicyV2 instance=null;
	public static final long serialVersionUID = 1L;

	private SchedulePolicyV2()
	{
		super();
	}
	
	public static SchedulePolicyV2 getInstance()
	{
		DebugLogger.logDebug("Schedule", "SchedulePolicy_v2: Getting instance.");
		// A repeat call returns the existing object as it is; with no fields there is nothing to
		// reset, unlike SchedulePolicyV1.getInstance.
		if(instance == null) instance = new SchedulePolicyV2();
		return instance;
	}

	@Override
	public int getRetryCount() {
		return 0;
	}

	@Override
	public void parse(Reader in) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean save(Context context)
	{
		return true;
	}

	@Override
	public String getHash() 
	{
		return "";
	}

	@Override
	public boolean equalsStored(Context context) 
	{
		// Always false, so a caller that checks against storage, such as
		// ScheduleProcessor.applyPolicy, treats this policy as changed.
		return false;
	}

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public byte[] toByteArray()
	{
		return null;
	}
	
	public void dump()
	{
		
	}
	
	@Override
	public int getRetryIntervalMinutes()
	{
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#parse(java.io.InputStream)
	 */
	@Override
	public void parse(InputStream in)
	{
        throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString()
	{
		StringBuilder output = new StringBuilder();
		output.append("The one and only Singleton SchedulePolicyVersion2");
		
		return output.toString();
	}
}
