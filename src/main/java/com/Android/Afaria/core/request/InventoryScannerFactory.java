/*
 * Picks one inventory scanner for the device by trying the policy checks in turn. It falls back to
 * NoOpInventoryScanner, so the result is never null.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.LG.LGDevicePolicy;
import com.Android.Afaria.LG.LgInventoryScanner;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.samsung.SamsungCameraScanner;
import com.Android.Afaria.samsung.SamsungInventoryScan;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.knox.KnoxInventoryScanner;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.tools.DebugLogger;

/**
 *
 * This a factory used to retrieve the correct inverntory scanner.
 */
public class InventoryScannerFactory {
	
	private static KnoxPolicyManager knoxStandard;
	
	/**
	 * Determine which inventory scanner to use based on hardware. 
	 *
	 * @return
	 */
	public static InventoryScanner createScanner(){
		InventoryScanner scanner = null;
		SamsungPolicyHelper samsungChecker = new SamsungPolicyHelper();
				
		// Both policy branches choose the same way: version 1 gets SamsungCameraScanner, then
		// KnoxInventoryScanner if KnoxPolicyBase.isKnoxAvailable, else SamsungInventoryScan.
		if (samsungChecker.isAesSupported()){
			if (samsungChecker.getApiVersion() == 1){
				scanner = new SamsungCameraScanner();							
			} else if (KnoxPolicyBase.isKnoxAvailable()){				
				scanner = new KnoxInventoryScanner();
			} else {
				scanner = new SamsungInventoryScan();
			}
		} else if (ClientProperties.getBoolean("SamsungElmActivated", false)){
			// The manager is kept in a static field, which is replaced on every call that reaches
			// this branch.
			knoxStandard = new KnoxPolicyManager();
			
			if (knoxStandard.isAvailable()){				
				if (knoxStandard.getEnterpriseSdkVersion() == 1){
					scanner = new SamsungCameraScanner();				
				} else if (KnoxPolicyBase.isKnoxAvailable()){
					scanner = new KnoxInventoryScanner();
				} else {
					scanner = new SamsungInventoryScan();
				}
			}
		}

		if (scanner == null) {
			// Catching Throwable, not just Exception, means any error raised while building or
			// querying the policy check falls through to the no-op scanner.
			try {
				LGDevicePolicy lgChecker = new LGDevicePolicy();
				
				if (lgChecker.isEnabled()){
					scanner = new LgInventoryScanner();
				}
			} catch (Throwable e) {
				DebugLogger.logWarning("Inventory", "LG not supported.");
			} 
		}
		
		if (scanner == null){
			scanner = new NoOpInventoryScanner();
		}
		
		return scanner;
	}
}
