/*
 * Forwards each public method to one call on a remote policy service. The inherited policyId goes
 * first, followed by the caller's arguments unchanged. The call is made only when policyId is
 * non-zero and service is non-null; otherwise the method returns false, null or 0, or does nothing
 * when it is void. A RemoteException is logged and gives the same default, so a default result
 * never proves the service answered that way. obtain shares one instance and rebinds it on later
 * calls.
 */
package com.Android.Afaria.samsung;

import android.content.ComponentName;
import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

import java.util.List;

public class AdminPolicyProxy extends SamsungPolicyBase{

	/**
	 * Null until the first obtain. Later obtains return this same object, so every holder of an
	 * earlier reference sees the new binding.
	 */
	private static AdminPolicyProxy instance = null;

	public AdminPolicyProxy(Object handle) {
		super(handle);
	}
	
	// Reuses the single instance, rebinding it to the given service
	static AdminPolicyProxy obtain(Object service) {
		if (instance == null) {
			instance = new AdminPolicyProxy(service);
		} else {
			instance.bind(service);
		}
		return instance;
	}

	/**
	 * Both values of on go to service.c. setComponentDisabled further down reaches a different
	 * method, d, with the same argument types.
	 */
	public void setComponentEnabled(ComponentName component, boolean on) {
		try {
			// Read on every call rather than cached, so rebinding through obtain takes effect on
			// the next call. With policyId 0 nothing is sent and nothing is logged.
			if (policyId != 0  && service != null) {
				service.c(policyId, component, on);
			}
		} catch (RemoteException e) {
			// Only RemoteException is caught; any other exception from the call reaches the
			// caller. A null message is logged as "RemoteException: null" through string
			// concatenation.
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}

	public void installCertificate(String typeOfCertification, byte[] bytes) {
		try {
			if (policyId != 0  && service != null) {
				// Same name c as in setComponentEnabled, but Java picks the overload by argument
				// types, here a String and a byte array.
				service.c(policyId, typeOfCertification, bytes);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}

	public void setSdCardEncryptionFlag(boolean on) {
		try {
			if (policyId != 0  && service != null) {
				// This aj takes a boolean; getCertificateAliases reaches an aj overload that takes
				// a String.
				service.aj(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}

	public boolean clearInstalledCertificates() {
		// Stays false when unbound or when the call throws, so false cannot be told apart from the
		// service refusing.
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.bj(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * The int named on goes to service.k unchanged; zero and negative values are not filtered
	 * here.
	 */
	public boolean wipeDevice(int on) {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.k(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	
	public boolean removeAccountsByType(String data) {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.ag(policyId, data);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}


	public boolean removeCertificate(String certificateKey, String certificateType) {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.e(policyId, certificateKey, certificateType);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}


	/**
	 * Arguments reach service.a in the order they arrive: user, bytes, type, pass, with no null
	 * checks.
	 */
	public boolean installKey(String user, byte[] bytes, String type, String pass) {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.a(policyId, user, bytes, type, pass);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public void setComponentDisabled(ComponentName component, boolean on) {
		try {
			if (policyId != 0  && service != null) {
				service.d(policyId, component, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}
	
	public void setStorageEncryptionFlag(boolean on) {
		try {
			if (policyId != 0  && service != null) {
				service.ak(policyId, on);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}

	public boolean resetCredentialStorage() {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.bk(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Whether this wrapper is bound to the MMEP service; the certificate steps install nothing
	 * without it.
	 */
	public boolean isCredentialStorageAvailable() {
		// The same test guards every forwarding method, so true means those calls reach the
		// service instead of returning defaults.
		return policyId != 0 && service != null;
	}

	public boolean setCredentialStoragePassword(String data) {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.ah(policyId, data);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean isPinChangeBlocked() {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.bl(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean unlockCredentialStorage(String data) {
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.ai(policyId, data);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public SamsungCertificateInfo getCertificateInfo(String alias) {
		SamsungCertificateInfo result = null;
		try {
			if (policyId != 0  && service != null) {
				result = service.br(policyId, alias);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public List<SamsungCertificateInfo> getCertificateList() {
		// Null, not an empty list, when unbound or on RemoteException, so callers that iterate
		// must check for null first.
		List<SamsungCertificateInfo> result = null;
		try {
			if (policyId != 0  && service != null) {
				result = service.bm(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public int getCount() {
		// 0 is also the unbound and failed-call result, so a count of 0 is ambiguous.
		int result = 0;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.bn(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public boolean queryBo() {
	
		boolean result = false;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.bo(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

	public List<String> getCertificateAliases(String prefix) {
		// Null when unbound or on failure; the prefix is passed through unchanged, null included.
		List<String> result = null;
		
		try {
			if (policyId != 0  && service != null) {
				result = service.aj(policyId, prefix);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return result;
	}

}
