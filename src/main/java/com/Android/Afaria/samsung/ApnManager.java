/*
 * Forwards access-point (APN) requests to the inherited `service`, tagging each with the inherited
 * `policyId`, and returns the service's answer. `getInstance` keeps one shared instance. A method
 * does nothing until `policyId` is nonzero and `service` is set. After a logged `RemoteException`
 * it returns 0, false or null, so the caller cannot tell that case from a real zero, false or null
 * answer.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;
import unnamed.SamsungApnSettingsDatabase;

public class ApnManager extends SamsungPolicyBase
{
	public ApnManager(Object handle)
	{
		super(handle);
	}
	private static ApnManager instance = null;

	/**
	 * The first call builds the instance from `handle`. Every later call keeps that same instance
	 * and passes the new handle to `bind`, so all callers share one object.
	 */
	static ApnManager getInstance(Object handle)
	{
		if (instance == null)
			instance = new ApnManager(handle);
		else
			instance.bind(handle);
		return instance;
	}

	/**
	 * Returns a fresh, empty `SamsungApnSettingsDatabase` on each call. It reads no instance
	 * state, so it works before any binding.
	 */
	static SamsungApnSettingsDatabase createRequest()
	{
		return new SamsungApnSettingsDatabase();
	}

	/**
	 * Only `settings.getId()` reaches the service; the other fields are not sent. A null
	 * `settings` throws `NullPointerException`, which the catch does not cover. A result of 0
	 * covers unbound and failed calls alike.
	 */
	public long addApn(SamsungApnSettings settings)
	{
		long result = 0;
		try
		{
			if (policyId != 0 && service != null)
			{
				result = service.addApn(policyId, settings.getId());
			}
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean deleteApn(long apnId)
	{
		boolean result = false;
		try
		{
			if (policyId != 0 && service != null)
			{
				result = service.deleteApn(policyId, apnId);
			}
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return result;
	}

	public SamsungApnSettings getApn(long apnId)
	{
		SamsungApnSettings result = null;
		try
		{
			if (policyId != 0 && service != null)
			{
				result = service.getApn(policyId, apnId);
			}
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isApnLocked()
	{
		boolean result = false;
		try
		{
			if (policyId != 0 && service != null)
			{
				result = service.isApnLocked(policyId);
			}
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Like `addApn`, this sends only the id, and a null `settings` throws outside the catch. False
	 * means refused, unbound or failed.
	 */
	public boolean updateApn(SamsungApnSettings settings)
	{
		boolean result = false;
		try
		{
			if (policyId != 0 && service != null)
			{
				result = service.updateApn(policyId, settings.getId());
			}
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns null both when the service has no default and when the call was skipped or failed.
	 */
	public SamsungApnSettings getDefaultApn()
	{
		SamsungApnSettings result = null;
		try
		{
			if (policyId != 0 && service != null)
			{
				result = service.getDefaultApn(policyId);
			}
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return result;
	}
}
