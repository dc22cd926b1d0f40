/*
 * Runs an inventory scan on its own thread and uploads the result through
 * EnrollmentAPI.sendInventory. The constructors set the class set and upload flag in the parent
 * class. run wraps the parent's scan in an optional mmepSession that lasts only for the scan and
 * the upload.
 */
package com.Android.Afaria.core.request;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.request.InventoryScanner.ClassType;
import com.Android.Afaria.core.request.InventoryScanner.InventoryScanType;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.util.EnumSet;

/**
 * <code>InventoryScanTask</code> is a background thread used to perform
 * device inventory scans and upload the result.
 * 
 */
public class InventoryScanTask extends InventoryScanRequest {

	private final String scanName;

	public InventoryScanTask(String scanName, InventoryScanType scanType) {
		super(scanType, true);
		this.scanName = scanName;
	}

	public InventoryScanTask(String scanName, InventoryScanType scanType,
			Boolean useShips) {
		// A null useShips throws here when it is unboxed.
		super(scanType, useShips.booleanValue());
		this.scanName = scanName;
	}

	public InventoryScanTask(String scanName, EnumSet<ClassType> scanTypes) {
		super(scanTypes);
		this.scanName = scanName;
	}

	@Override
	public void run() {
		DebugLogger.logInfo("Inventory", "Starting inventory scan: " + scanName);
		DebugLogger.logInfo("Inventory", "Scanning: " + getClassTypes());
		MmepSession mmepSession = null;
		try {
			Context context = AfariaMain.getAppContext();
			if (MmepManager.isMmepInstalled(context)) {
				mmepSession = new MmepSession(context);
				mmepSession.start();
			}
			
			// The parent's run does the scan and swallows InterruptedException, so success has to
			// be read from isSuccess afterwards.
			super.run();
			
			boolean success = isSuccess();

			DebugLogger.logDebug("Inventory",
					"InventoryScanHttpPost.performScan: " + success);

			if (success) {
				// The parent stores data only when no name was given, and none of these
				// constructors pass one, so data is the scan result.
				byte[] data = getData();
				EnrollmentAPI.sendInventory(data);
				DebugLogger.logInfo("Inventory", "Inventory scan upload complete");
			}
		} catch (AfariaException e) {
			DebugLogger.logDebug("Inventory",
					"InventoryScan.doPostSessionInventory: InterruptedException - "
							+ e);

		} finally {
			if (mmepSession != null)
				mmepSession.stop();
		}
	}
}
