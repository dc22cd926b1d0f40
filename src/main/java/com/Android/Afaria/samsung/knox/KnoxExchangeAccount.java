package com.Android.Afaria.samsung.knox;

import android.app.enterprise.Account;
import android.app.enterprise.ExchangeAccountPolicy;

import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

/**
 * Process-wide singleton that caches the container's ExchangeAccountPolicy after the first
 * successful lookup. All per-account calls go through that cached object.
 */
public class KnoxExchangeAccount extends KnoxPolicyBase {

	private static KnoxExchangeAccount instance = null;

	private ExchangeAccountPolicy exchangeAccountPolicy = null;

	/**
	 * checkContainerReady runs on every call, before the cache check, so readiness is checked
	 * again even when a policy is already cached. requireActiveContainer only matters on the first
	 * lookup. Later calls get the cached policy whatever flag they pass.
	 */
	private synchronized ExchangeAccountPolicy getExchangeAccountPolicy(boolean requireActiveContainer) throws KnoxContainerNotReadyException {
		checkContainerReady();
		if (exchangeAccountPolicy == null) {
			EnterpriseContainerManager containerManager =
					EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(
							getContainerIdChecked(requireActiveContainer));
			// Kept for the lifetime of this instance. Only clearInstance drops it, together with
			// the instance.
			exchangeAccountPolicy = containerManager.getExchangeAccountPolicy();
		}
		return exchangeAccountPolicy;
	}

	private KnoxExchangeAccount(KnoxContainerCallback callback) {
		super(callback);
	}

	/**
	 * The listener is used only when the instance is first created. Later calls ignore their
	 * argument and return the existing instance, even if they pass a different callback.
	 */
	public static synchronized KnoxExchangeAccount getInstance(KnoxContainerCallback listener) {
		if (KnoxExchangeAccount.instance == null) {
			KnoxExchangeAccount.instance = new KnoxExchangeAccount(listener);
		}

		return KnoxExchangeAccount.instance;
	}

	/**
	 * Dropping the instance also drops the cached policy, so the next getInstance looks the policy
	 * up again for whichever container is current then.
	 */
	public static synchronized void clearInstance() {
		KnoxExchangeAccount.instance = null;
	}

	/**
	 * Get the ExchangeAccountPolicy of the current container.
	 */
	private ExchangeAccountPolicy exchangeAccountPolicyForCurrentContainer() throws KnoxContainerNotReadyException {
		// Every per-account operation requires an active container. Only getDeviceId2 asks with
		// false.
		return getExchangeAccountPolicy(true);
	}

	/**
	 * This interface queries the account for a given account address, incoming host, incoming username.
	 */
	public long getAccountId(String accountAddress, String incomingHost, String incomingUsername) throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().getAccountId(accountAddress, incomingHost, incomingUsername);
	}
	
	/**
	 * This interface allows an admin to add a new Android Exchange email account for Samsung email application.
	 *
	 * @param emailAddress				Takes the user's email address, as recognised by the server
	 * @param domain                    Takes the domain of the email account
	 * @param username                  The account user name
	 * @param password                  The account password
	 * @param port                      The Exchange server port. Default for port is 443
	 * @param connectionTimeout         Connection timeout value in seconds
	 * @param isSsl                     Set to true if SSL is enabled, false otherwise
	 * @param server                    The name or IP address of the Exchange server
	 * @param serverdomain              The domain name of the Exchange server
	 * @param serverUsername            Takes the Exchange server username
	 * @param acceptAllCertificates     Set to true to allow SSL certificate validation to always pass
	 * @param acceptUntrustedCert       Set to true to allow SSL certificates which may be technically valid,
     *                                  but nevertheless untrusted.
	 * @param certAlias                 Takes the name to be associated with the public key in the internal storage keystore
	 * @param syncContact               If set to 'true' the contacts of the email account will be synced with the device
	 * @param syncCalendar              If set to 'true' the calendar events of the email account will be synced with this
     *                                  device
	 * @param syncTask                  If set to 'true' the tasks of the email account in the server will be synced to the
     *                                  device
	 * @param signature                 The default is body of message without prefix and suffix to the message.
     * 									Can allow null value
	 * @param accountLabel              The account can be labeled using a user-friendly name. Can allow null
     *                                  value
	 * @param pastDaysToSync            Takes one of the following integer values as parameter: 0,1,2,3,5,7,14,30,0x7FF
	 * @param startHour                 The start hour of the daily peak hours, ranging from 0-23
	 * @param startMinute               The start minute of the peak hours, ranging from 0-59
	 * @param endHour                   The end hour of the daily peak hours, ranging from 0-23
	 * @param endMinute                 The end minute of the peak hours, ranging from 0-59
	 * @param syncDays                  Takes one of the following values to show which days of the week the email account
     *                                  should be synced
	 * @param inboxSyncSchedule         exchangeAcctPolicy.SYNC_15_MINUTES or SYNC_NEVER_SYNC or SYNC_AS_ITEMS_ARRIVE
     *                                  or SYNC_ON_DEMAND or SYNC_HOURLY or SYNC_EVERY_30_MINUTES
	 * @param alwaysVibrateOnEmail      If set to 'true', email notification vibration is enabled else vibration is
     *                                  set to sound
	 * @param inboxSyncTime             exchangeAcctPolicy.SYNC_7_DAYS or SYNC_30_DAYS or SYNC_ALL or SYNC_14_DAYS
     *                                  or SYNC_ALL or SYNC_3_DAYS or SYNC_1_DAY or SYNC_24_HOURS
	 * @param defaultAccount            If set to 'true', this account will be the default account
	 * @param clientAuthCertificate     Takes an array for the client authentication certificate
     *                                  @code{certAlias} has precedence over @code{clientAuthCertificate}
	 * @param clientAuthCertificatePwd  A string containing the password of the certificate
	 */
	public long addNewAccount(String emailAddress, String domain, String username, String password, int port,
			int connectionTimeout, boolean isSsl, String server, String serverdomain, String serverUsername,
            boolean acceptAllCertificates, boolean acceptUntrustedCert, String certAlias, boolean syncContact,
            boolean syncCalendar, boolean syncTask, String signature, String accountLabel, int pastDaysToSync,
            int startHour, int startMinute, int endHour, int endMinute, int syncDays, int inboxSyncSchedule,
            int inboxSyncTime, boolean alwaysVibrateOnEmail, int notification, int mimeTruncation,
            byte[] clientAuthCertificate, String clientAuthCertificatePwd)
					throws KnoxContainerNotReadyException {
		// All arguments go straight through to the platform. None of the ranges or allowed values
		// listed above are checked here.
		return exchangeAccountPolicyForCurrentContainer().addNewAccount(emailAddress, domain, username, password, port,
				connectionTimeout, isSsl, server, serverdomain, serverUsername, acceptAllCertificates,
                acceptUntrustedCert, certAlias, syncContact, syncCalendar, syncTask, signature, accountLabel,
                pastDaysToSync, startHour, startMinute, endHour, endMinute, syncDays, inboxSyncSchedule,
                inboxSyncTime, alwaysVibrateOnEmail, notification, mimeTruncation, clientAuthCertificate,
                clientAuthCertificatePwd);
	}

	/**
	 * This method allows to fetch the Email messages from the server.
	 * @param numberOfDays      Takes one of the following integer values as parameter: 0,1,2,3,5,7,14,30,0x7FF for All
     *                          to fetch the corresponding number of past days' mail from the server
	 * @param emailAccountId    The account on which the policy has to be applied
	 */
	public void setPastDaysToSync(int numberOfDays, long emailAccountId) throws KnoxContainerNotReadyException {
		exchangeAccountPolicyForCurrentContainer().setPastDaysToSync(numberOfDays, emailAccountId);
	}

	/**
	 * This interface allows the server data to be synced via SSL
	 * @param isSSL             If set to 'true', the server data is synced via SSL else not
	 * @param emailAccountId    The account on which the policy has to be applied
	 */
	public void setSSL(boolean isSSL, long emailAccountId) throws KnoxContainerNotReadyException {
		exchangeAccountPolicyForCurrentContainer().setSSL(isSSL, emailAccountId);
	}

	/**
	 * This interface will allow the implementer to upload the certificate specified
	 * @param byteCertificate   Takes the Byte array for the client authentication certificate
	 * @param certificatePwd    A string containing the password of the certificate
	 * @param emailAccountId    The account on which the policy has to be applied
	 */
	public void setClientAuthCert(byte[] byteCertificate, String certificatePwd, long emailAccountId)
            throws KnoxContainerNotReadyException {
		exchangeAccountPolicyForCurrentContainer().setClientAuthCert(byteCertificate, certificatePwd, emailAccountId);
	}

	/**
	 * This method will aid to set user specific peak sync timings
	 * The Exchange policy for an email account on the server takes precedence over the settings in this API,
     * it the sync setting is marked as "disabled" in Exchange policy
	 * @param startHour         The start hour for the interface peak hour
	 * @param endHour           The end hour for the interface's peak hour
	 * @param syncDays          One or more days in a week synchronization is supposed to happen
	 * @param emailAccountId    The account on which the policy has to be applied
	 * @return 					will return true, if the operation is successful
	 */
	public boolean setSyncPeakTimings(int startHour, int endHour, int syncDays, long emailAccountId)
            throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setSyncPeakTimings(startHour, endHour, syncDays, emailAccountId);
	}

	/**
	 * Deletes the account and waits until its details can no longer be read.
	 *
     * @param emailAccountId    The account to delete
     * @return                  will return true, if the operation is successful
     */
	public boolean deleteAccount(long emailAccountId) throws KnoxContainerNotReadyException {
		// Polling starts only if deleteAccount returned true. At most 10 polls of 500 ms each, so
		// the wait is up to 10 × 500 ms = 5 s. The loop stops as soon as getAccountDetails2
		// returns null. The result reflects only the deleteAccount call, not whether the account
		// was gone when the wait ended. Each poll can itself throw KnoxContainerNotReadyException,
		// which leaves the method partway through.
		boolean ENTK_8849_delete = exchangeAccountPolicyForCurrentContainer().deleteAccount(emailAccountId);
		// Wait up to 5 seconds for the account deletion to finish
		for (int iSleep = 0; ENTK_8849_delete && iSleep < 10
				&& getAccountDetails(emailAccountId) != null; iSleep++) {
			try {
				DebugLogger.logInfo("Knox", "Delete account not finished, sleeping...");
				// An interrupt stops polling and keeps the thread's interrupt status set for the
				// caller.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return ENTK_8849_delete;
	}

	/**
	 * This interface gives an option to revise the account name as per the user's requirement.
	 *
	 * @param accName           The account name
	 * @param emailAccountId    The account on which the policy has to be applied
	 * @return                  will return true, if the operation is successful
	 * @throws KnoxContainerNotReadyException 
	 */
	public boolean setAccountName(String accName, long emailAccountId) throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setAccountName(accName, emailAccountId);
	}

	/**
	 * This interface will allow the admin to manage contacts of calendar for the given Exchange acccount id
	 *
	 * @param allowContactSync	If set to 'true' the contacts of the email account will be synced with the device
	 * @param allowCalendarSync If set to 'true' the calendar events of the email account will be synced with this device
	 * @param allowTaskSync		If set to 'true' the tasks of the email account in the server will be synced to the device
	 * @param allowNotesSync	If set to 'true' the notes of the email account in the server will be synced to the device
	 * @param emailAccountId    The account on which the policy has to be applied
	 * @return                  will return true, if the operation is successful
	 */
	public boolean setDataSyncs(boolean allowContactSync, boolean allowCalendarSync, boolean allowTaskSync, boolean allowNotesSync, long emailAccountId) throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setDataSyncs(allowContactSync, allowCalendarSync, allowTaskSync, allowNotesSync, emailAccountId);
	}

	/**
	 * This interface allows to the get the device id details, should be added by the implementer to have access to the
	 * device ID details
	 * @return  The device id of the device
	 */
	public String getDeviceId2() throws KnoxContainerNotReadyException {
		// Asks with false, but if another call has already cached the policy, the flag has no
		// effect.
		return getExchangeAccountPolicy(false).getDeviceId();
	}


	/**
	 * This method will allow the implementer to choose whether the users of the admin specified group has access to view
	 * and edit the synchronization intervals
	 * @param syncInterval      Takes one of the values : exchangeAcctPolicy.SYNC_AS_ITEMS_ARRIVE or
     *                          SYNC_HOURLY or SYNC_EVERY_15_MINUTES or SYNC_EVERY_30_MINUTES in activity parameter
	 * @param peakInterval      Takes one of the values : exchangeAcctPolicy.SYNC_AS_ITEMS_ARRIVE or SYNC_HOURLY or
     *                          SYNC_EVERY_15_MINUTES or SYNC_EVERY_30_MINUTES in active state parameter
	 * @param offPeakInterval   Takes one of the values : exchangeAcctPolicy.SYNC_AS_ITEMS_ARRIVE or SYNC_HOURLY or
     *                          SYNC_EVERY_15_MINUTES or SYNC_EVERY_30_MINUTES in off peak parameter
	 * @param emailAccountId    The account on which the policy has to be applied
	 * @return                  will return true, if the operation is successful
	 */
	public boolean setSyncSchedules(int syncInterval, int peakInterval, int offPeakInterval, long emailAccountId)
            throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer()
				.setSyncSchedules(syncInterval, peakInterval, offPeakInterval, emailAccountId);
	}

	/**
	 * This interface provides admin with a option to set the default email account of the user per his choice
	 * @param emailAccountId    The account on which the policy has to be applied
	 * @return                  will return true, if the operation is successful
	 */
	public boolean setAsDefaultAccount(long emailAccountId) throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setAsDefaultAccount(emailAccountId);
	}

	/**
	 * This interface will allow the admin to set signature to emails
	 * @param signature         Takes the text to be added as signature in a mail
	 * @param emailAccountId    The account on which the policy has to be applied
	 * @return                  will return true, if the operation is successful
	 */
	public boolean setSignature(String signature, long emailAccountId) throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setSignature(signature, emailAccountId);
	}

	/**
	 * This interface has an option to enable or disable the notification sound for VIP email
	 * @param vibrate           If set to 'true', the user looks timely notification via vibrate
	 * @param emailAccountId    The account on which the policy has to be applied
	 * @return                  will return true, if the operation is successful
	 */
	public boolean setAlwaysVibrateOnEmail(boolean vibrate, long emailAccountId)
            throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setAlwaysVibrateOnEmailNotification(
				vibrate, emailAccountId);
	}

	/**
	 * This interface queries the account for a given account ID
	 * @param emailAccountId    The account to query
	 * @return                  The account details
	 */
	public Account getAccountDetails(long emailAccountId) throws KnoxContainerNotReadyException {
		// deleteAccount2 treats a null result here as meaning the account no longer exists.
		return exchangeAccountPolicyForCurrentContainer().getAccountDetails(emailAccountId);
	}

	/**
	 * Broadcasts the update for the edited Email account settings.
	 */
	public void sendAccountsChangedBroadcast2() throws KnoxContainerNotReadyException {
		// Sent for the account settings changed through the setters above.
		exchangeAccountPolicyForCurrentContainer().sendAccountsChangedBroadcast();
	}

	/**
	 * This method will allow to configure 'Sound at slient' option to this email account
	 * @param vibrate           true, if the device will vibrate on email reception at slient  mode or false, if this
     *                          will not vibrate
	 * @param emailAccountId    The account on which the policy has to be applied
	 */
	public boolean setSilentVibrateOnEmail(boolean vibrate, long emailAccountId)
            throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setSilentVibrateOnEmailNotification(
				vibrate, emailAccountId);
	}

	/**
	 * Set accept all certificates.
	 * @param acceptAllCerts	true - Accept all certificates, false - Do not accept all certificates, use only accepted
     *                          certificates.
	 * @param emailAccountId	The account email id
	 */
	public boolean setAcceptAllCertificates(boolean acceptAllCerts, long emailAccountId)
			throws KnoxContainerNotReadyException {
		return exchangeAccountPolicyForCurrentContainer().setAcceptAllCertificates(acceptAllCerts, emailAccountId);
	}
}
