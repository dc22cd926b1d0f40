package com.Android.Afaria.samsung;

import android.app.enterprise.EmailAccountPolicy;
import android.content.Context;

import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;

import java.util.ArrayList;

/**
 * Creates, updates and deletes the e-mail accounts of a Knox container from the policy lines, and
 * keeps their records file. A new account is recorded as pending (id 0): the account policy
 * pushes its remaining settings once the container reports the account.
 */
public class EmailAccountInstaller {
	private final KnoxEmailAccountManager emailManager;
	private final String recordsFile;
	private final ArrayList<EmailAccountInfo> accounts;

	public EmailAccountInstaller(Context context, KnoxEmailAccountManager emailManager, String recordsFile) {
		this.emailManager = emailManager;
		this.recordsFile = recordsFile;
		this.accounts = AccountInfoStore.loadEmailAccounts(recordsFile);
	}

	/**
	 * The UUID and the server and login fields must be present, or nothing changes. An empty
	 * e-mail address removes the account stored under the UUID. The account is created when it
	 * has no record or the container does not know it, created anew when its address, servers or
	 * logins changed, and updated when the hash of its other settings changed.
	 */
	public void addAccount(String uuid, String emailAddress, String incomingProtocol, String incomingServer,
			int incomingPort, String incomingLogin, String incomingPassword, String outgoingProtocol,
			String outgoingServer, int outgoingPort, String outgoingLogin, String outgoingPassword,
			boolean incomingUseSsl, boolean incomingUseTls, boolean incomingAcceptAllCertificates,
			boolean outgoingUseSsl, boolean outgoingUseTls, boolean outgoingAcceptAllCertificates, String signature,
			boolean notify, String accountName, int syncInterval, String senderName, String syncWindow,
			boolean defaultAccount, String ringtone, String vibrateMode, int hash) {
		if (!KnoxUtils.isValid(uuid)) {
			SessionLog.logError("Email account UUID invalid. Email account not installed.");
			return;
		}
		if (!KnoxUtils.isValid(incomingProtocol) || !KnoxUtils.isValid(incomingServer)
				|| !KnoxUtils.isValid(incomingLogin) || !KnoxUtils.isValid(incomingPassword)
				|| !KnoxUtils.isValid(outgoingProtocol) || !KnoxUtils.isValid(outgoingServer)
				|| !KnoxUtils.isValid(outgoingLogin) || !KnoxUtils.isValid(outgoingPassword)) {
			SessionLog.logError("Email account required fields incomplete. Email account not installed.");
			return;
		}
		String key = KnoxUtils.normalizeUuid(uuid);
		if (!KnoxUtils.isValid(emailAddress)) {
			deleteAccount(key);
			removeAccountRecord(key);
			return;
		}

		EmailAccountInfo record = findRecord(key);
		if (record != null
				&& record.isOtherAccount(emailAddress, incomingServer, incomingLogin, outgoingServer, outgoingLogin)) {
			// Address, servers or logins cannot change in place: the old account goes.
			deleteAccount(key);
			removeAccountRecord(key);
			record = null;
		}
		long accountId = emailManager.getAccountId(emailAddress, incomingServer, incomingProtocol);
		EmailAccountPolicy policy = emailManager.getPolicy();

		String encryptedHash = AesStore.getInstance().encryptString(Integer.toString(hash));
		if (record == null || accountId == -1) {
			long newId = policy.addNewAccount(emailAddress, incomingProtocol, incomingServer, incomingPort,
					incomingLogin, incomingPassword, outgoingProtocol, outgoingServer, outgoingPort, outgoingLogin,
					outgoingPassword, outgoingUseSsl, outgoingUseTls, outgoingAcceptAllCertificates, incomingUseSsl,
					incomingUseTls, incomingAcceptAllCertificates, signature, notify);
			DebugLogger.logDebug("Knox", "Email add new account returned account id: " + newId);
			if (newId == -1) {
				SessionLog.logError("Knox email account configuration failed.");
				return;
			}
			saveRecord(new EmailAccountInfo(key, 0, emailAddress, incomingProtocol, incomingServer, incomingLogin,
					outgoingServer, outgoingLogin, signature, senderName, defaultAccount, vibrateMode, encryptedHash));
			emailManager.sendAccountsChangedBroadcast();
		}
		else if (!Integer.toString(hash).equals(record.getHash())) {
			policy.setInComingProtocol(incomingProtocol, accountId);
			policy.setInComingServerPort(incomingPort, accountId);
			policy.setInComingServerPassword(incomingPassword, accountId);
			policy.setInComingServerSSL(incomingUseSsl, accountId);
			policy.setInComingServerAcceptAllCertificates(incomingAcceptAllCertificates, accountId);
			policy.setOutGoingProtocol(outgoingProtocol, accountId);
			policy.setOutGoingServerPort(outgoingPort, accountId);
			policy.setOutGoingServerPassword(outgoingPassword, accountId);
			policy.setOutGoingServerSSL(outgoingUseSsl, accountId);
			policy.setOutGoingServerAcceptAllCertificates(outgoingAcceptAllCertificates, accountId);
			policy.setAccountName(accountName, accountId);
			policy.setSyncInterval(syncInterval, accountId);
			emailManager.setSignature(signature, accountId);
			emailManager.setSenderName(senderName, accountId);
			if (defaultAccount) {
				emailManager.setAsDefaultAccount(accountId);
			}
			// "always" vibrates always, "silent" only when silent, "never" not at all; any other
			// text vibrates always.
			emailManager.setAlwaysVibrateOnEmail(!"silent".equals(vibrateMode) && !"never".equals(vibrateMode), accountId);
			emailManager.setSilentVibrateOnEmail("silent".equals(vibrateMode), accountId);
			saveRecord(new EmailAccountInfo(key, accountId, emailAddress, incomingProtocol, incomingServer,
					incomingLogin, outgoingServer, outgoingLogin, signature, senderName, defaultAccount, vibrateMode,
					encryptedHash));
			emailManager.sendAccountsChangedBroadcast();
		}
	}

	/**
	 * Deletes the container account recorded under the UUID: the id the container reports now, or
	 * else the recorded one. A pending account (no id yet) is left alone.
	 */
	public void deleteAccount(String uuid) {
		EmailAccountInfo record = findRecord(uuid);
		if (record == null) {
			DebugLogger.logInfo("Knox", "Email account to delete not found: " + uuid);
			return;
		}
		long accountId = emailManager.getAccountId(record.getEmailAddress(), record.getIncomingServer(),
				record.getIncomingProtocol());
		if (accountId == -1) {
			accountId = record.getAccountId();
		}
		if (accountId > 0) {
			boolean deleted = emailManager.removeAccount(accountId);
			DebugLogger.logInfo("Knox", "Email account " + uuid + " (id " + accountId + ") deleted: " + deleted);
			emailManager.sendAccountsChangedBroadcast();
		}
	}

	/** Drops the record of the UUID and rewrites the records file. */
	public void removeAccountRecord(String uuid) {
		EmailAccountInfo record = findRecord(uuid);
		if (record != null) {
			accounts.remove(record);
			AccountInfoStore.saveEmailAccounts(accounts, recordsFile);
		}
	}

	private EmailAccountInfo findRecord(String uuid) {
		for (EmailAccountInfo record : accounts) {
			if (record.getUuid().equals(uuid)) {
				return record;
			}
		}
		return null;
	}

	private void saveRecord(EmailAccountInfo record) {
		EmailAccountInfo old = findRecord(record.getUuid());
		if (old != null) {
			accounts.set(accounts.indexOf(old), record);
		}
		else {
			accounts.add(record);
		}
		AccountInfoStore.saveEmailAccounts(accounts, recordsFile);
	}
}
