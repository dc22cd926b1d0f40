/*
 * Turns firewall settings from the configuration map into Knox container firewall calls through
 * ContainerFirewallWrapper. apply acts only when the Enable key is present. It first clears the
 * existing iptables and URL filter rules if onPrepare has set the reset flag. It then converts and
 * pushes the allow, deny, redirect exception and reroute rules and the URL filter list. Finally it
 * switches iptables and URL filtering on or off to match what was pushed.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

public class FirewallPolicyHandler extends KnoxConfigBase {

    /**
     * Set by onPrepare. It makes apply clear the existing rules before pushing new ones, and it
     * forces the final enable step to run even when no rules follow.
     */
    private boolean rulesResetPending;
    ContainerFirewallWrapper containerFirewall;

    public FirewallPolicyHandler(KnoxPolicyBase aPolicy) {
        super(aPolicy);
        rulesResetPending = false;
        containerFirewall = aPolicy.getContainerFirewall();
    }

    // Converts a comma separated rule from the server into the firewall rule format.
    private String toRuleString(String aRule, int aType) {
        // Input is lowercased before any checks. A ; or : is rejected because those characters are
        // the output's own separators, and the method then returns an empty string.
        aRule = aRule.trim().toLowerCase();
        if (aRule.contains(";") || aRule.contains(":")) {
            DebugLogger.logError("Knox", "Rule from server '" + aRule + "' cannot contain ; or :");
            return "";
        }

        // String.split drops trailing empty fields, so a rule that ends in a comma has one field
        // fewer and may fail the count checks below.
        String[] result = aRule.split(",");
        StringBuilder stringBuilder = new StringBuilder();

        switch (aType) {
            case 0: // allow
            case 1: { // deny
                if(result == null || (result.length != 4 && result.length != 5) || (aType == 1 && result.length != 5)) {
                    DebugLogger.logError("Knox", "Invalid rule from server: " + aRule);
                    break;
                }
                stringBuilder
                        .append(result[0]).append(":")
                        .append(result[1]).append(";")
                        .append(result[2].equalsIgnoreCase("all") ? "*" : result[2]).append(";");
                if(aType == 1) {
                    stringBuilder.append(result[3]).append(";");
                    stringBuilder.append(result[4].equalsIgnoreCase("all") ? "*" : result[4]);
                } else {
                    stringBuilder.append(result[3].equalsIgnoreCase("all") ? "*" : result[3]);
                }
            }
            break;
            case 2: { // redirect exception
                if(result == null || result.length != 2) {
                    DebugLogger.logError("Knox", "Invalid redirect rule from server: " + aRule);
                    break;
                }

                stringBuilder
                        .append(result[0]).append(":")
                        .append(result[1]);
            }
            break;
            case 3: { // reroute
                // Needs exactly six fields, joined as 0:1;2:3;4;5. An empty fifth field becomes *,
                // and so does "all" in the sixth; for example, "a,1,b,2,,all" gives "a:1;b:2;*;*".
                if(result == null || result.length != 6) {
                    DebugLogger.logError("Knox", "Invalid redirect rule from server: " + aRule);
                    break;
                }

                stringBuilder
                        .append(result[0]).append(":")
                        .append(result[1]).append(";")
                        .append(result[2]).append(":")
                        .append(result[3]).append(";")
                        .append((result[4] != null && result[4].length() > 0) ? result[4] : "*").append(";")
                        .append(result[5].equalsIgnoreCase("all") ? "*" : result[5]);
            }
            break;
        }

        // Any other type matches no case and also yields an empty string.
        return stringBuilder.toString();
    }

    /**
     * The output has the same size and order as the input, and rules that fail conversion appear
     * in it as empty strings.
     */
    private ArrayList<String> toRuleStrings(ArrayList<String> aRules, int aType) {
        ArrayList<String> result = new ArrayList<String>();
        for (String rule : aRules) {
            result.add(toRuleString(rule, aType));
        }
        return result;
    }


    @Override
    protected boolean apply() throws KnoxContainerNotReadyException {

        if (!configMap.containsKey("Knox.KnoxFirewallPolicy.Enable")) {
            // Without the enable key any pending rules are dropped.
            removeKey("Knox.KnoxFirewallPolicy.AllowRules");
            removeKey("Knox.KnoxFirewallPolicy.DenyRules");
            removeKey("Knox.KnoxFirewallPolicy.RedirectExceptionRules");
            removeKey("Knox.KnoxFirewallPolicy.RerouteRules");
            removeKey("Knox.KnoxFirewallPolicy.URLFilterRules");

        } else {
            // The reset runs before any new rules are added, so the rules from this configuration
            // survive it. Any exception, including a container that is not ready, is ignored and
            // apply goes on to the new rules.
            if (rulesResetPending) {
                try {
                    boolean result = containerFirewall.removeIptablesRules2();
                    DebugLogger.logDebug("Knox", "Ip tables rules clean returned " + result);
                    // Because the list is empty, setURLFilterList2 looks up the policy without
                    // requiring an active container.
                    result = containerFirewall.setURLFilterList2(new ArrayList<String>());
                    DebugLogger.logDebug("Knox", "Url filter rules clean returned " + result);
                } catch (Exception e) {
                    // Ignored
                }
            }
        }

        if (configMap.containsKey("Knox.KnoxFirewallPolicy.Enable")) {

            // iptables and the url filter are enabled only after all rules are set.
            boolean iptablesEnabled = false;
            boolean urlFilterEnabled =  false;

            boolean result;
            ArrayList<String> rules;

            // A KnoxContainerNotReadyException from a push leaves apply before removeAndMark runs.
            // That key and every later key then stay in configMap.
            if (configMap.containsKey("Knox.KnoxFirewallPolicy.AllowRules")) {
                rules = toRuleStrings(getValues("Knox.KnoxFirewallPolicy.AllowRules", configMap), 0);
                result = containerFirewall.addIptablesAllowRules2(rules);
                DebugLogger.logDebug("Knox", "Add iptables allow rules for " + rules + " returned " + result);
                removeAndMark("Knox.KnoxFirewallPolicy.AllowRules");
                iptablesEnabled = true;
            }
            if (configMap.containsKey("Knox.KnoxFirewallPolicy.DenyRules")) {
                rules = toRuleStrings(getValues("Knox.KnoxFirewallPolicy.DenyRules", configMap), 1);
                result = containerFirewall.addIptablesDenyRules2(rules);
                DebugLogger.logDebug("Knox", "Add iptables deny rules for " + rules + " returned " + result);
                removeAndMark("Knox.KnoxFirewallPolicy.DenyRules");
                iptablesEnabled = true;
            }
            if (configMap.containsKey("Knox.KnoxFirewallPolicy.RedirectExceptionRules")) {
                rules = toRuleStrings(getValues("Knox.KnoxFirewallPolicy.RedirectExceptionRules", configMap), 2);
                result = containerFirewall.setIptablesRedirectExceptionsRules2(rules);
                DebugLogger.logDebug("Knox", "Add iptables redirect exception rules for " + rules + " returned " + result);
                removeAndMark("Knox.KnoxFirewallPolicy.RedirectExceptionRules");
                iptablesEnabled = true;
            }
            if (configMap.containsKey("Knox.KnoxFirewallPolicy.RerouteRules")) {
                rules = toRuleStrings(getValues("Knox.KnoxFirewallPolicy.RerouteRules", configMap), 3);
                result = containerFirewall.addIptablesRerouteRules2(rules);
                DebugLogger.logDebug("Knox", "Add iptables reroute rules for " + rules + " returned " + result);
                removeAndMark("Knox.KnoxFirewallPolicy.RerouteRules");
                iptablesEnabled = true;
            }

            // URL filter entries are passed through without conversion, and a non-empty list
            // requires an active container.
            if (configMap.containsKey("Knox.KnoxFirewallPolicy.URLFilterRules")) {
                rules = getValues("Knox.KnoxFirewallPolicy.URLFilterRules", configMap);
                result = containerFirewall.setURLFilterList2(rules);
                DebugLogger.logDebug("Knox", "Set url filter list for " + rules + " returned " + result);
                removeAndMark("Knox.KnoxFirewallPolicy.URLFilterRules");
                urlFilterEnabled = true;
            }

            // After a reset with no new rules, this step switches both iptables and the URL filter
            // off. Otherwise each one is enabled only if rules of its kind were pushed. Errors in
            // this step are ignored.
            if(rulesResetPending || iptablesEnabled || urlFilterEnabled) {
                try {
                    result = containerFirewall.setIptablesOption2(iptablesEnabled);
                    DebugLogger.logDebug("Knox", "setIptablesOption " + iptablesEnabled + " returned " + result);
                    result = containerFirewall.setURLFilterEnabled2(urlFilterEnabled);
                    DebugLogger.logDebug("Knox", "setURLFilterEnabled " + urlFilterEnabled + " returned " + result);
                } catch (Exception e) {
                    // Ignored
                }
            }
            DebugLogger.logDebug("Knox", "Firewall policy enabled for container id: " + containerFirewall.getContainerId2());
            removeAndMark("Knox.KnoxFirewallPolicy.Enable");
        } // Enable

        // We are done applying.
        removeKey("Knox.KnoxFirewallPolicy.Enable");
        return isMarked();
    }

    @Override
    public void onPrepare() {
        // Only sets the flag; the reset itself happens in the next apply that finds the Enable
        // key.
        rulesResetPending = true;
    }
}
