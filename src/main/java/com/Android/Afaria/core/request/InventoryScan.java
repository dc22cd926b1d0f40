/*
 * Runs one inventory scan through the scanner from InventoryScannerFactory: prepare, common info,
 * the sections chosen by scan type, then close, with any failed step making the result false.
 */
package com.Android.Afaria.core.request;

public class InventoryScan {
	public static boolean performScan(int nScanType, String fileName) {
		boolean ret = false;

		InventoryScanner scanner = InventoryScannerFactory.getScanner();
		
		if (scanner.prepare(nScanType, fileName)) {	
			if (scanner.addCommonInfo()) {
				switch (nScanType) {
				case 2: // hardware and software
					if (scanner.addHardware())
						ret = scanner.addSoftware();
					break;
				case 0: // hardware
					ret = scanner.addHardware();
					break;
				case 1: // software
					ret = scanner.addSoftware();
					break;
				case 3: // hardware and friendly name
					if (scanner.addHardware())
						ret = scanner.addFriendlyName();
					break;
				default:
					ret = false;
					break;			
				}
			}
			// Reached with ret still false when common info or a section failed, so close runs
			// only after a successful scan.
			if (ret) 
				ret = scanner.close();
		}
		return ret;
	}
}
