/*
 * Forwards feature-policy queries and settings to the inherited `service` under the inherited
 * `policyId`. One shared instance comes from `getInstance`, which rebinds it to each new handle.
 * Every method returns the service's boolean. It returns false when unbound or after a logged
 * `RemoteException`, so false alone does not show which happened. Seven setters carry names that
 * differ from the service methods they call, mapping one each onto `setFlagA` through `setFlagG`.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

public class FeatureManager extends SamsungPolicyBase {
	public FeatureManager(Object handle) {
		super(handle);
	}

	private static FeatureManager instance = null;

	/**
	 * The first call constructs; later calls keep the instance and pass the new handle to `bind`.
	 */
	static FeatureManager getInstance(Object handle) {
		if (instance == null)
			instance = new FeatureManager(handle);
		else
			instance.bind(handle);
		return instance;
	}

	/**
	 * The `isPolicy*` queries here each go to their own service method and default to false.
	 */
	public boolean isPolicyEnabled() {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPolicyEnabled(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * `lvl` is forwarded with no range check.
	 */
	public boolean setLevel(int lvl) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setLevel(policyId, lvl);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Forwards to `service.setFlagA`. Each of `setFlagA` through `setFlagG` backs exactly one
	 * setter in this class.
	 */
	public boolean setAllowOutgoingCalls(boolean enabled) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagA(policyId, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Sends the flag and the level in one service call, unlike `setLevel`, which sends only the
	 * level.
	 */
	public boolean setFlagWithLevel(boolean enabled, int lvl) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagWithLevel(policyId, enabled, lvl);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPolicyActive() {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPolicyActive(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Forwards to `service.setFlagB`.
	 */
	public boolean setPairingState(boolean enabled) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagB(policyId, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPolicyAllowed() {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPolicyAllowed(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Forwards to `service.setFlagC`.
	 */
	public boolean setLimitedDiscoverableState(boolean enabled) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagC(policyId, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPolicyLocked() {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPolicyLocked(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Forwards to `service.setFlagD`.
	 */
	public boolean setRequiredPasswordForDiscovery(boolean enabled) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagD(policyId, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPolicySet() {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPolicySet(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Forwards to `service.setFlagE`.
	 */
	public boolean setRequiredPasswordForEnable(boolean enabled) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagE(policyId, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPolicyVisible() {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPolicyVisible(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Forwards to `service.setFlagF`.
	 */
	public boolean setDiscoverableState(boolean enabled) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagF(policyId, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Forwards to `service.setFlagG`, the last of the letter-named mappings. False again covers
	 * refused, unbound and failed calls.
	 */
	public boolean setDesktopConnectivityState(boolean enabled) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setFlagG(policyId, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}
}
