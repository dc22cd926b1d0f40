/*
 * Exposes a set of read-only queries, each forwarded to a remote service with the policy id
 * inherited from SamsungPolicyBase. getInstance keeps one shared instance and rebinds it on each
 * later call, which is how SamsungPolicyHelper.getBrowserWrapper hands it the current handle. Each
 * query skips the call when the id is 0 or the service is null, returns the service answer
 * otherwise, and on a RemoteException logs it and returns the default. Callers therefore cannot
 * tell an unbound proxy or a failed call from a real false or null answer.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

public final class SamsungInfoProxy extends SamsungPolicyBase {
	/**
	 * Shared instance kept by getInstance; objects made with the public constructor are separate
	 * from it.
	 */
	private static SamsungInfoProxy instance = null;
	
	public SamsungInfoProxy(Object handle) {
		super(handle);
	}
	
	/**
	 * Only the first call constructs. Later calls reuse the same instance and pass the new handle
	 * to bind(), so every earlier holder of the instance sees the rebinding.
	 */
	static SamsungInfoProxy getInstance(Object handle) {
		if (instance == null) {
			instance = new SamsungInfoProxy(handle);
		}
		else {
			instance.bind(handle);
		}
		return instance;
	}
	
	public boolean isEnabled() {
		boolean ret = false;
		
		try {
			// A policy id of 0 means not bound, so the remote call is skipped and false is
			// returned.
			if (policyId != 0 && service != null) {
				ret = service.isEnabled(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}
	
	public String getName() {
		// Stays null when the proxy is unbound or the remote call fails.
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getName(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public String getVersion() {
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getVersion(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public String getSerialNumber() {
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getSerialNumber(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public String getKey() {
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getKey(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public String getLabel() {
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getLabel(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public String getStatus() {
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getStatus(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public boolean isActive() {
		boolean ret = false;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.isActive(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public boolean isLocked() {
		boolean ret = false;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.isLocked(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public String getOwner() {
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getOwner(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	/**
	 * Like the other queries, this returns null instead of throwing when the remote call fails.
	 */
	public String getPolicy() {
		String ret = null;
		
		try {
			if (policyId != 0 && service != null) {
				ret = service.getPolicy(policyId);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}
}
