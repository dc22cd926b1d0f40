package com.Android.Afaria.core.request;

/**
 * This class is a subclass of InventoryScanner consisting only of empty functions
 */
public class NoOpInventoryScanner extends InventoryScanner {

	@Override
	protected void startScan() {
	}

	@Override
	protected void scanHardware() {
		
	}

	@Override
	protected void scanSoftware() {
		
	}

	@Override
	public boolean scan() {
		return true;
	}

	@Override
	protected void scanCustom() {
		
	}

	@Override
	protected boolean finishScan() {
		return true;
	}

}
