/*
 * Stores an inventory policy received as XML into client properties, where InventoryAgent.prepare
 * reads it to choose the scan kind. clearPolicy removes it again.
 */
package com.Android.Afaria.policy.inventory;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.policy.PolicyHandler;
import com.Android.Afaria.policy.PolicyProcessor;

import org.w3c.dom.Element;

public class InventoryPolicyHandler extends PolicyProcessor
{
	// ----------------------------------------------------------------------------------------------------------------------------------
    public InventoryPolicyHandler()
    {
    	super("Inventory", PolicyHandler.PolicyFlag.Inventory);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void applyPolicy(String version, Element policyElement)
    {
        if (policyElement != null)
        {
            // Only the first PolicyID element and the first Policy element found anywhere beneath
            // the policy element are read.
            Element policyIdElement = (Element) policyElement.getElementsByTagName("PolicyID").item(0);
            String inventoryPolicyId = policyIdElement.getTextContent();

            Element iPolicyElement = (Element) policyElement.getElementsByTagName("Policy").item(0);
            String inventoryPolicy = iPolicyElement.getTextContent();

            // The text is stored as-is; InventoryAgent compares it case-insensitively against
            // Hardware and Software.
            ClientProperties.setString("InventoryPolicy", inventoryPolicy);
            ClientProperties.setString("InventoryPolicyID", inventoryPolicyId);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void clearPolicy()
    {
        // Once both keys are removed, InventoryAgent.prepare finds no policy and skips the scan.
        ClientProperties.remove(new String[] {
                "InventoryPolicy",
                "InventoryPolicyID"});
    }
}
