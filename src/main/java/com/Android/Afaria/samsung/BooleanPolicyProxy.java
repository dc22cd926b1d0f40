/*
 * Forwards boolean settings and checks to a remote policy service, one service call per public
 * method, always sending the inherited policyId first. Setters pass the flag on unchanged and
 * return the service's boolean; query methods send only policyId. A method calls the service only
 * when policyId is non-zero and service is non-null. It returns false otherwise, or when the call
 * throws a RemoteException, which is logged first. Wrapper names do not predict which service
 * method they reach, so the mapping is noted at each method. obtain hands out one shared instance
 * and rebinds it on each later call.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

public class BooleanPolicyProxy extends SamsungPolicyBase{
	/**
	 * Null until the first obtain. Afterwards every obtain returns this same object, so all
	 * holders share whatever binding the latest obtain set.
	 */
	private static BooleanPolicyProxy instance = null;

	/**
	 * A wrapper built here directly is not stored in instance, so obtain never returns or rebinds
	 * it.
	 */
	public BooleanPolicyProxy(Object handle) {
		super(handle);
	}
	
	// Reuses the single instance, rebinding it to the given service
	static BooleanPolicyProxy obtain(Object service) {
		if (instance == null) {
			instance = new BooleanPolicyProxy(service);
		} else {
			instance.bind(service);
		}
		return instance;
	}

	/**
	 * Both true and false go to service.ad, so switching off is the same call with false rather
	 * than a separate method.
	 */
	public boolean setBluetoothTethering(boolean on) {
		boolean result = false;
		try {
			// Worked case: before any binding, with policyId 0, setBluetoothTethering(true) skips
			// the call, writes no log and returns false.
			if (policyId != 0  && service != null) {
				result = service.ad(policyId, on);
			}
		} catch (RemoteException e) {
			// Only RemoteException is caught here; any other exception from the call reaches the
			// caller. A null message is logged as "RemoteException: null".
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Forwards to service.af. A false return may come from the service, from an unbound wrapper or
	 * from a caught RemoteException.
	 */
	public boolean setUsbKiesAvailability(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.af(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches service.au, not aU, which queryAU calls. Java names are case-sensitive, so these are
	 * two separate service methods.
	 */
	public boolean setAllowFactoryReset(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.au(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Sends the flag to service.av as given, with no inversion, so setAllowOtaUpgrade(false) sends
	 * false.
	 */
	public boolean setAllowOtaUpgrade(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.av(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.aw, which differs only in case from the aW behind queryAW, so editing one
	 * call does not touch the other.
	 */
	public boolean setAllowSdCardWrite(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.aw(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Sends only policyId to service.aU; the result is false when unbound or on RemoteException.
	 */
	public boolean queryAU() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.aU(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * setA, setB and setI each reach the service method named by their own letter, here A, passing
	 * the flag unchanged.
	 */
	public boolean setA(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.A(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Sends only policyId to service.aW; see setAllowSdCardWrite for the lowercase aw.
	 */
	public boolean queryAW() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.aW(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public boolean setB(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.B(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Calls service.aY with policyId alone; on success its boolean passes through unchanged.
	 */
	public boolean queryAY() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.aY(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.D. setBluetoothAllowed reaches a different method, ar, so the two wrappers
	 * are independent calls and neither calls the other.
	 */
	public boolean setBluetoothState(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.D(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Query through service.aZ. The default is false, so false also stands for an unbound wrapper.
	 */
	public boolean queryAZ() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.aZ(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.ar with the flag unchanged; see setBluetoothState for the separate D call.
	 */
	public boolean setBluetoothAllowed(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.ar(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Sends only policyId to service.ba; a caught RemoteException also yields false here.
	 */
	public boolean queryBa() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.ba(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.E. False comes back both for a refusal and when nothing was sent.
	 */
	public boolean setSdCardState(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.E(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Sends policyId alone to service.bb and returns its boolean, or false when unbound.
	 */
	public boolean queryBb() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bb(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.F. Worked case: with a non-zero policyId but a null service,
	 * setCameraState(false) returns false without making any call.
	 */
	public boolean setCameraState(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.F(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Query through service.bc; false is returned when the guard fails or the call throws.
	 */
	public boolean queryBc() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bc(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches service.G with the flag as given; the result is false when nothing was sent.
	 */
	public boolean setMicrophoneState(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.G(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Sends only policyId to service.bd and returns its answer, or false by default.
	 */
	public boolean queryBd() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bd(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches service.H. setWifiAllowed uses a different method, as, so the two are separate
	 * calls.
	 */
	public boolean setWifiState(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.H(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Query through service.be; false covers the unbound and failed cases too.
	 */
	public boolean queryBe() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.be(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.as; see setWifiState for the separate H call.
	 */
	public boolean setWifiAllowed(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.as(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	
	/**
	 * Sends only policyId to service.bY, with a capital Y; the result is false by default.
	 */
	public boolean queryBY() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bY(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches service.I, following the same single-letter rule as setA and setB.
	 */
	public boolean setI(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.I(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Query through service.bZ; false is returned when unbound or after a logged RemoteException.
	 */
	public boolean queryBZ() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.bZ(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches service.L. Each tethering wrapper maps to a different service method: ad for
	 * Bluetooth, L here, and M for Wi-Fi.
	 */
	public boolean setUsbTethering(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.L(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Sends only policyId to service.ca; the result is false by default.
	 */
	public boolean queryCa() {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.ca(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.M with the flag unchanged; false also means the call was skipped or threw.
	 */
	public boolean setWifiTethering(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.M(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.N; false comes back when the guard blocks the call.
	 */
	public boolean setScreenCapture(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.N(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * setO through setS map letter for letter to the service methods O, P, Q, R and S. Each
	 * returns false unless the call succeeds and reports true.
	 */
	public boolean setO(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.O(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean setP(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.P(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean setQ(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.Q(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean setR(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.R(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public boolean setS(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.S(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * From setNfcEnabled through setBackgroundData, the service methods run U, V, W, X, Y and Z in
	 * the order the wrappers appear; this one reaches U.
	 */
	public boolean setNfcEnabled(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.U(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches service.V, the second in that U to Z run.
	 */
	public boolean setBackupEnabled(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.V(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean setClipboardEnabled(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.W(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean setAllowNonMarketApps(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.X(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean setAllowSettingsChanges(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.Y(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches service.Z, the last of the single-letter run that starts at setNfcEnabled.
	 */
	public boolean setBackgroundData(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.Z(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Reaches the two-letter service method aa with the flag unchanged.
	 */
	public boolean setUsbDebuggingEnabled(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.aa(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reaches service.ac. The result is false when unbound or after a logged RemoteException.
	 */
	public boolean setUsbMediaPlayerAvailability(boolean on) {
		boolean result = false;
		try {
			if (policyId != 0  && service != null) {
				result = service.ac(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
}
