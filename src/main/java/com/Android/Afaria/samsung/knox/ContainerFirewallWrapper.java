package com.Android.Afaria.samsung.knox;

import com.sec.enterprise.knox.ContainerFirewallPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the container's ContainerFirewallPolicy. Operations that add rules require an active
 * container. Clearing, reading and toggling do not.
 */
public class ContainerFirewallWrapper extends KnoxPolicyBase {

    public ContainerFirewallWrapper(KnoxContainerCallback callback) {
        super(callback);
    }

    /**
     * Cached after the first successful lookup; a call that requires an active container looks it up again.
     */
    ContainerFirewallPolicy firewallPolicy = null;

    private ContainerFirewallPolicy getFirewallPolicy(boolean requireActiveContainer) throws KnoxContainerNotReadyException {
        // A call with requireActiveContainer true always checks the container and looks the policy up
        // again, whatever is cached.
        if (firewallPolicy == null || requireActiveContainer) {
            try {
                int id = getContainerIdChecked(requireActiveContainer);
                this.firewallPolicy = EnterpriseKnoxManager
                        .getInstance().getEnterpriseContainerManager(id).getContainerFirewallPolicy();
            } catch (KnoxContainerNotReadyException e) {
                throw new KnoxContainerNotReadyException("getContainerFirewallPolicy: " + e.getMessage(), e, e.getContainerStatus());
            }
        }

        // Covers a null policy returned by the platform, which is reported as status 2000.
        if (this.firewallPolicy == null) {
            throw new KnoxContainerNotReadyException("getContainerFirewallPolicy: unexpected error", KnoxContainerNotReadyException.CONTAINER_UNKNOWN_ERROR);
        }

        return this.firewallPolicy;
    }

    /**
     * Removes all the iptables rules set by admin.
     *
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean removeIptablesRules2() throws KnoxContainerNotReadyException {
        // Asks with false, so rules can be cleared even without an active container.
        return getFirewallPolicy(false).removeIptablesRules();
    }


    /**
     * Adds iptables allow rules.
     *
     * @param rules Rules to be applied.
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean addIptablesAllowRules2(List<String> rules) throws KnoxContainerNotReadyException {
        return getFirewallPolicy(true).addIptablesAllowRules(rules);
    }


    /**
     * This method allows to enable/disable URL filter.
     *
     * @param enabled Boolean value, if `true` URL filter should be enabled.
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean setURLFilterEnabled2(boolean enabled) throws KnoxContainerNotReadyException {
        return getFirewallPolicy(false).setURLFilterEnabled(enabled);
    }


    /**
     * Gets the iptables allow rules.
     *
     * @return List of current iptables rules.
     * @throws KnoxContainerNotReadyException
     */
    public List<String> getIptablesAllowRules2() throws KnoxContainerNotReadyException {
        return getFirewallPolicy(false).getIptablesAllowRules();
    }


    /**
     * Adds iptables deny rules.
     *
     * @param denyRules Deny rules to be added.
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean addIptablesDenyRules2(List<String> denyRules) throws KnoxContainerNotReadyException {
        return getFirewallPolicy(true).addIptablesDenyRules(denyRules);
    }

    /**
     * This method enables or disables the set iptables policy.
     *
     * @param enabled Boolean value, if `true` the iptables service should be enabled.
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean setIptablesOption2(boolean enabled) throws KnoxContainerNotReadyException {
        return getFirewallPolicy(false).setIptablesOption(enabled);
    }


    /**
     * Gets the iptables deny rules.
     *
     * @return List of current denied iptables rules.
     * @throws KnoxContainerNotReadyException
     */
    public List<String> getIptablesDenyRules2() throws KnoxContainerNotReadyException {
        return getFirewallPolicy(false).getIptablesDenyRules();
    }


    /**
     * Sets the iptables redirect exception rules.
     *
     * @param redirectExceptionRules Rules to be set
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean setIptablesRedirectExceptionsRules2(List<String> redirectExceptionRules) throws KnoxContainerNotReadyException {
        return getFirewallPolicy(true).setIptablesRedirectExceptionsRules(redirectExceptionRules);
    }


    /**
     * This method returns the list of ports that are set to be redirected and the corresponding exception ports set to exclude.
     *
     * @return List of current ports
     * @throws KnoxContainerNotReadyException
     */
    public List<String> getIptablesRedirectExceptionsRules2() throws KnoxContainerNotReadyException {
        return getFirewallPolicy(false).getIptablesRedirectExceptionsRules();
    }


    /**
     * Adds iptables reroute rules.
     *
     * @param rules Rerouting rules.
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean addIptablesRerouteRules2(List<String> rules) throws KnoxContainerNotReadyException {
        return getFirewallPolicy(true).addIptablesRerouteRules(rules);
    }


    /**
     * This method retrieves the re-routing filters applied on the outgoing traffic for the user specified tcp/udp filters.
     *
     * @return List of current rerouting rules.
     * @throws KnoxContainerNotReadyException
     */
    public List<String> getIptablesRerouteRules2() throws KnoxContainerNotReadyException {
        return getFirewallPolicy(false).getIptablesRerouteRules();
    }

    /**
     * This method sets the url filter lists to be blocked in URL filter.
     *
     * @param urlFilters List of URL filters to be blocked.
     * @return Boolean value to define whether the operation was successful.
     * @throws KnoxContainerNotReadyException
     */
    public boolean setURLFilterList2(List<String> urlFilters) throws KnoxContainerNotReadyException {


        if (urlFilters == null) {
            // Treat null as an empty list.
            urlFilters = new ArrayList<String>();
        }

        // An empty list, including a null one, clears the filter and needs no active container. A
        // non-empty list requires one.
        return getFirewallPolicy(urlFilters.size() > 0).setURLFilterList(urlFilters);
    }


    /**
     * This method get the current restricted URL filter list.
     *
     * @return List of current url filters.
     * @throws KnoxContainerNotReadyException
     */
    public List<String> getURLFilterList2() throws KnoxContainerNotReadyException {
        return getFirewallPolicy(false).getURLFilterList();
    }

}
