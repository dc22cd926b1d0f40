/*
 * Supplies a KnoxContainerStatusScanner through createScanner and limits the inventory scan to the
 * Knox and Security class types.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.core.request.InventoryScanTask;
import com.Android.Afaria.core.request.InventoryScanner;

import java.util.EnumSet;

/**
 * Inventory scan of the Knox and Security classes that reports the container status.
 */
public class ContainerStatusUpdate extends InventoryScanTask {

    /**
     * Shared by every instance and handed to the base task when each one is constructed.
     */
    private final static EnumSet<InventoryScanner.ClassType> scanClassTypes = EnumSet.of(InventoryScanner.ClassType.Knox, InventoryScanner.ClassType.Security);

    public ContainerStatusUpdate() {
        super("Knox Container Status update", scanClassTypes);
    }

    @Override
    protected InventoryScanner createScanner() {
        return new KnoxContainerStatusScanner();
    }

}
