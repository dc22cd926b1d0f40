package com.Android.Afaria.samsung.knox;

/**
 * This class is meant to provide only Knox Container information.  It performs
 * that by overriding all other sections to add nothing.
 *
 **/
public class KnoxContainerStatusScanner extends com.Android.Afaria.core.request.InventoryScanner {
    /**
     * Each override leaves its section empty, so only the device info below is written.
     */
    @Override
    protected void skipSetup() {
        //...does nothing...
    }

    @Override
    protected void skipHeader() {
    }

    @Override
    protected void skipFiles() {
    }

    @Override
    public void skipCertificates() {
    }

    @Override
    protected void skipPackages() {
    }

    @Override
    protected void skipServices() {
    }

    /**
     * Adds the container status when Knox is available.
     **/
    @Override
    public boolean collectDeviceInfo() {
        // The base result is ignored. This method returns true only when Knox is available and the
        // status was added.
        super.collectDeviceInfo();

        boolean retval = false;
        if(KnoxPolicyBase.isKnoxAvailable()) {
            KnoxPolicyBase kpb = new KnoxPolicyBase();
            int status = kpb.getContainerStatus();
            String statusStr = kpb.describeStatus(status);
            addValue("KnoxContainerStatus", String.valueOf(status));
            addValue("KnoxContainerStatusString", statusStr);

            retval = true;
        }

        return retval;
    }
}
