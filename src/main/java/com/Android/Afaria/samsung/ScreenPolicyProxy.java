/*
 * Forwards three flag setters and four boolean queries to a remote policy service, each call
 * sending the inherited policyId first. The setters return nothing, so callers cannot learn
 * whether a change took effect. The queries return false when policyId is 0, service is null, or a
 * RemoteException was logged. obtain shares one instance and rebinds it on later calls.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

public class ScreenPolicyProxy extends SamsungPolicyBase{
	
	/**
	 * Null until the first obtain. Every later obtain returns and rebinds this object, so all
	 * holders share its binding.
	 */
	private static ScreenPolicyProxy instance = null;

	public ScreenPolicyProxy(Object handle) {
		super(handle);
	}
	
	// Reuses the single instance, rebinding it to the given service
	static ScreenPolicyProxy obtain(Object service) {
		if (instance == null) {
			instance = new ScreenPolicyProxy(service);
		} else {
			instance.bind(service);
		}
		return instance;
	}

	/**
	 * Forwards the flag to service.ag. Because the method is void, unbound or failing calls change
	 * nothing and give no signal.
	 */
	public void setRoamingDataAllowed(boolean on) {
		try {
			if (policyId != 0  && service != null) {
				service.ag(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
	}
	
	/**
	 * Sends only policyId to service.bf; false also covers unbound and failed calls.
	 */
	public boolean queryBf() {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.bf(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Forwards to service.ah, silently doing nothing when policyId is 0 or service is null.
	 */
	public void setRoamingSyncAllowed(boolean on) {
		try {
			if (policyId != 0  && service != null) {
				service.ah(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
	}
	
	public boolean queryBg() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bg(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Forwards to service.ai. Only RemoteException is caught; other exceptions reach the caller.
	 */
	public void setRoamingPushAllowed(boolean on) {
		try {
			if (policyId != 0  && service != null) {
				service.ai(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
	}
	
	public boolean queryBh() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bh(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Sends only policyId to service.bi and returns its answer, or false by default.
	 */
	public boolean queryBi() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bi(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
}
