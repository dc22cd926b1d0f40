/*
 * After the container is created, passes the values stored under the Inventory key to
 * InventoryRequestRunner, which reads them as a scan type and a details flag, then removes that
 * key.
 */
package com.Android.Afaria.samsung.knox;

import java.util.ArrayList;

import com.Android.Afaria.tools.DebugLogger;

/**
 * PostCreationHandler runs the requested operations after the container is created.
 */
public class PostCreationHandler extends KnoxConfigBase {

    private final InventoryRequestRunner inventoryRunner;


    public PostCreationHandler(KnoxPolicyBase aPolicy) {
        super(aPolicy);
        inventoryRunner = aPolicy.getInventoryRunner();
    }

    @Override
    protected boolean apply() {
        if (configMap.containsKey("Knox.KnoxPostContainerCreationOperations.Inventory")) {
            ArrayList<String> request = getValues("Knox.KnoxPostContainerCreationOperations.Inventory", configMap);
            DebugLogger.logDebug("Knox", "Calling runInventoryRequest after container creation.");
            inventoryRunner.runInventory(request);
            removeKey("Knox.KnoxPostContainerCreationOperations.Inventory");
        }
        // Returns false on every path, even when an inventory scan was started.
        return false;
    }
}
