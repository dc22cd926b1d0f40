/*
 * Starts an InventoryScanTask from a two-element request whose first entry is the numeric scan
 * type and whose second is the details flag.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.core.request.InventoryScanTask;
import com.Android.Afaria.core.request.InventoryScanner;

import java.util.ArrayList;

/**
 * InventoryRequestRunner starts an inventory scan from a request of scan type and details flag.
 */
public class InventoryRequestRunner extends KnoxPolicyBase {

    protected InventoryRequestRunner() {
    }

    public void runInventory(ArrayList<String> aRequest) {
        // A null request or one of any other size is ignored. A non-numeric scan type makes
        // parseInt throw NumberFormatException.
        if (aRequest != null && aRequest.size() == 2) {
            String scanType = aRequest.get(0);
            // Only the exact string "true" turns details on.
            boolean scanDetails = aRequest.get(1).equals("true");
            new InventoryScanTask(
                    "Knox Inventory Policy",
                    InventoryScanner.InventoryScanType.fromInt(Integer.parseInt(scanType)),
                    Boolean.valueOf(scanDetails)).start();
        }
    }
}
