package com.Android.Afaria.core.request;

import com.Android.Afaria.core.request.InventoryScanner.ClassType;
import com.Android.Afaria.core.request.InventoryScanner.InventoryScanType;
import com.Android.Afaria.enrollment.EnrollmentThread;
import com.Android.Afaria.tools.DebugLogger;

import java.util.EnumSet;

/**
 * This purpose of this class is to perform an inventory scan and store the
 * result in memory.
 * 
 */
public class InventoryScanRequest extends Thread {

	private byte[] data;
	private String name;
	private boolean success;
	private EnumSet<ClassType> classTypes = EnumSet
			.noneOf(ClassType.class);
	private final boolean upload;

	public InventoryScanRequest(InventoryScanType scanType, String name,
			boolean useships) {
		classTypes = buildClassSet(scanType);
		this.name = name;
		this.success = false;
		this.upload = useships;
	}

	public InventoryScanRequest(InventoryScanType scanType, boolean useships) {
		classTypes = buildClassSet(scanType);
		this.success = false;
		this.upload = useships;
	}

	/**
	 * Create a class from a set of class types.
	 * 
	 * @param clsTypes
	 */
	public InventoryScanRequest(EnumSet<ClassType> clsTypes) {
		this.classTypes = clsTypes;
		this.success = false;
		this.upload = true;
	}

	/**
	 * Creates the EnumSet of <code>ClassType</code> items from the
	 * InventoryScanType provided.
	 * 
	 * @see InventoryScanner.InventoryScanType
	 * 
	 * @param scanType
	 *            used to create the enumset.
	 * @return EnumSet<ClassType>
	 */
	private EnumSet<ClassType> buildClassSet(InventoryScanType scanType) {
		EnumSet<ClassType> retVal = EnumSet
				.noneOf(ClassType.class);
		retVal.add(ClassType.Client);
		retVal.add(ClassType.Device);
		retVal.add(ClassType.Android);
		switch (scanType) {
		case Invalid:
			retVal = null;
			break;
		case Hardware:
			retVal = addHardwareClasses(retVal);
			break;
		case Software:
			retVal = addSoftwareClasses(retVal);
			break;
		case FriendlyName:
			retVal = addFriendlyNameClasses(retVal);
			retVal = addHardwareClasses(retVal);
			break;
		default:
			retVal = addSoftwareClasses(retVal);
			retVal = addHardwareClasses(retVal);
			break;
		}

		return retVal;
	}

	/**
	 * Add all of the necessary classes for a Hardware type scan.
	 * 
	 * @param oset
	 * @return EnumSet<ClassTypes>
	 */
	private EnumSet<ClassType> addHardwareClasses(
			EnumSet<ClassType> oset) {
		if (oset != null) {
			oset.add(ClassType.Client);
			oset.add(ClassType.Android);
			
			oset.add(ClassType.APN_Info);
			oset.add(ClassType.Bluetooth);
			oset.add(ClassType.Certificate);
			oset.add(ClassType.Device);
			oset.add(ClassType.Display);
			oset.add(ClassType.Firewall);
			oset.add(ClassType.Knox);
			oset.add(ClassType.Knox_Certificate_Auth);			
			oset.add(ClassType.Knox_VPN);
			oset.add(ClassType.Memory);
			oset.add(ClassType.Phone);
			oset.add(ClassType.Restrictions);
			oset.add(ClassType.Security);
			oset.add(ClassType.Wifi);
			oset.add(ClassType.Wifi_SSID_Info);
		}

		return oset;
	}

	/**
	 * Adds software scan types to the given
	 * <code>ClassType</code> enumeration set.
	 * 
	 * @param oset
	 * @return EnumSet<ClassType> - Modified object set with added types.
	 */
	private EnumSet<ClassType> addSoftwareClasses(
			EnumSet<ClassType> oset) {
		if (oset != null) {
			oset.add(ClassType.Software);
			oset.add(ClassType.Managed_Software);
			oset.add(ClassType.App_Black_List);
			oset.add(ClassType.App_White_List);
			oset.add(ClassType.Knox_App_Data);
		}

		return oset;
	}

	/**
	 * Adds Friendly Name scan types to the given
	 * <code>ClassType</code> enumeration set
	 * 
	 * @param oset
	 * @return EnumSet<ClassType> - Modified object set with added types.
	 */
	private EnumSet<ClassType> addFriendlyNameClasses(
			EnumSet<ClassType> oset) {
		if (oset != null) {
			oset.add(ClassType.Client);
			oset.add(ClassType.Android);
			oset.add(ClassType.Device);
		}

		return oset;
	}

	private void checkInterrupted() throws InterruptedException {
		if (Thread.currentThread() instanceof EnrollmentThread) {
			EnrollmentThread et = ((EnrollmentThread) Thread.currentThread());
			if (et.isStopRequested()) {
				throw new InterruptedException();
			}
		}
	}

	/**
	 * @return boolean
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return byte[]
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return EnumSet<ClassType>
	 */
	public EnumSet<ClassType> getClassTypes() {
		return classTypes;
	}

	/**
	 * Performs the actual inventory scan on the device.
	 * 
	 * @see InventoryScanRequest#run()
	 */
	public void scan() throws InterruptedException {

		InventoryScanner scanner = createScanner();

		if (scanner.initialize(this.getClassTypes(), this.name,
				this.upload)) {
			if (scanner.shouldScan()) {
				checkInterrupted();

				success = scanner.scanClasses();

				checkInterrupted();

				// Combine results.
				success &= scanner.finishScan();
			}

			if (success) {
				if (name != null) {
					success &= scanner.storeNamedResult();
				} else {
					data = scanner.getResultData();
				}
			}
		}
	}

	protected InventoryScanner createScanner() {
		return InventoryScannerFactory.createScanner();
	}

	@Override
	public void run() {
		try {
			scan();
		} catch (InterruptedException e) {
			DebugLogger.logError("Inventory", "Inventory scan interrupted.");
		}
	}

}
