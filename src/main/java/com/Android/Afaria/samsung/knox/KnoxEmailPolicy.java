package com.Android.Afaria.samsung.knox;

import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EmailPolicy;

import com.Android.Afaria.samsung.KnoxEmailAccountManager;
import com.Android.Afaria.samsung.SamsungEmailAccountPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

/**
 * Wraps the container's email policies. Each getter looks the container up again on every call, so
 * nothing is cached here and every operation follows the container that is current when it is
 * called.
 */
public class    KnoxEmailPolicy extends KnoxPolicyBase {

    protected KnoxEmailPolicy(KnoxContainerCallback callback) {
        super(callback);
    }

    /**
     * This method allows the removal of account with the given account address.
     *
     * @param account           Takes the account address of mail account.
     * @param incomingHost      Incoming host name of the server
     * @param incomingUsername  Incoming user name.
     */
    public void deletePendingAccount(String account, String incomingHost, String incomingUsername) throws KnoxContainerNotReadyException {
        // Passes false for requireActiveContainer, unlike the setters below, which all pass true.
        getKnoxEmailAccountPolicy(false).removePendingAccount(account, incomingHost, incomingUsername);
    }

    /**
     * Sets whether email forwarding is allowed for the given account.
     *
     * @param account               Takes the email account address on which the Email forwarding policy is applied
     * @param allowEmailForwarding  Whether email forward is allowed or not, using 'true' or 'false'
     * @return                      Boolean value to define whether the operation was successful
     */
    public boolean setAllowEmailForwarding(String account, boolean allowEmailForwarding) throws KnoxContainerNotReadyException {
        return getEmailPolicy2(true).setAllowEmailForwarding(account, allowEmailForwarding);
    }

    /**
     * This method allows the account addition to Email account.
     *
     * @param allowAcctAdd Whether account addition is allowed or not, using 'true' or 'false'
     * @return Boolean value to define whether the operation was successful
     */
    public boolean allowUserAddEmailAccount(boolean allowAcctAdd) throws KnoxContainerNotReadyException {
        return getEmailPolicy2(true).allowAccountAddition(allowAcctAdd);
    }

    /**
     * Getter for the EmailAccountPolicy object.
     *
     * @return The current EmailAccountPolicy object.
     */
    public EmailAccountPolicy getKnoxEmailAccountPolicy(boolean requireActiveContainer) throws KnoxContainerNotReadyException {
        try {
            int id = getContainerIdChecked(requireActiveContainer);
            return EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(id).getEmailAccountPolicy();
        } catch (KnoxContainerNotReadyException e) {
            // Rewraps the exception with the method name prefixed, keeping the cause and the
            // container status so callers can still branch on the status.
            throw new KnoxContainerNotReadyException("getKnoxEmailAccountPolicy: " + e.getMessage(), e, e.getContainerStatus());
        }
    }

    /**
     * This method allows the HTML format Emails to be sent and received.
     * @param accountAddress    Email account address
     * @param allowHtml         Whether html format email should be sent/received. Allowed if set to 'true' or blocked if
     *                          set to 'false'
     * @return                  will return true, if the operation is successful
     */
    public boolean setAllowHtmlEmail(String accountAddress, boolean allowHtml) throws KnoxContainerNotReadyException {
        return getEmailPolicy2(true).setAllowHtmlEmail(accountAddress, allowHtml);
    }

    /**
     * Getter for the EmailPolicy object.
     *
     * @return The EmailPolicy object.
     */
    public EmailPolicy getEmailPolicy2(boolean requireActiveContainer) throws KnoxContainerNotReadyException {
        try {
            int id = getContainerIdChecked(requireActiveContainer);
            return EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(id).getEmailPolicy();
        } catch (KnoxContainerNotReadyException e) {
            // The container status is carried over unchanged, the same as in
            // getKnoxEmailAccountPolicy.
            throw new KnoxContainerNotReadyException("getKnoxEmailAccountPolicy: " + e.getMessage(), e, e.getContainerStatus());
        }
    }

    /**
     * The e-mail accounts of the container; true may queue container creation.
     */
    public KnoxEmailAccountManager getEmailAccountManager(boolean requireActiveContainer) throws KnoxContainerNotReadyException {
        return new KnoxEmailAccountManager(getContainerManagerChecked(requireActiveContainer));
    }

    /**
     * A new wrapper is built on every call. A not-ready exception from getContainerManagerChecked
     * passes through without being rewrapped.
     */
    public SamsungEmailAccountPolicy getExchangeAccountWrapper(boolean requireActiveContainer) throws KnoxContainerNotReadyException {
        EnterpriseContainerManager containerManager = getContainerManagerChecked(requireActiveContainer);
        return new SamsungEmailAccountPolicy(containerManager);
    }

}
