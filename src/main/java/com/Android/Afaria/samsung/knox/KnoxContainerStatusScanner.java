package com.Android.Afaria.samsung.knox;

/**
 * This class is meant to provide only Knox Container information.  It performs
 * that by overriding all other sections to add nothing.
 *
 **/
public class KnoxContainerStatusScanner extends com.Android.Afaria.core.request.InventoryScanner {
    /**
     * Only the device group with the container status is written; the other sections add
     * nothing.
     */
    @Override
    public boolean scan() {
        beginGroup("Device");
        addDeviceInfo();
        endGroup("Device");
        return true;
    }

    @Override
    public boolean scanExtended() {
        return true;
    }

    /**
     * Adds the container status when Knox is available.
     **/
    @Override
    protected void addDeviceInfo() {
        if(KnoxPolicyBase.isKnoxAvailable()) {
            KnoxPolicyBase kpb = new KnoxPolicyBase();
            int status = kpb.getContainerStatus();
            String statusStr = kpb.describeStatus(status);
            addValue("KnoxContainerStatus", String.valueOf(status));
            addValue("KnoxContainerStatusString", statusStr);
        }
    }
}
