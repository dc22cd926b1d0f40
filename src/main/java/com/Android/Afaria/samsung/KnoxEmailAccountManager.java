package com.Android.Afaria.samsung;

import android.app.enterprise.Account;
import android.app.enterprise.EmailAccountPolicy;

import com.sec.enterprise.knox.EnterpriseContainerManager;

/**
 * The e-mail accounts of a Knox container, through the container's e-mail account policy.
 */
public class KnoxEmailAccountManager implements EmailAccountService {
	private final EmailAccountPolicy policy;

	public KnoxEmailAccountManager(EnterpriseContainerManager containerManager) {
		policy = containerManager.getEmailAccountPolicy();
	}

	EmailAccountPolicy getPolicy() {
		return policy;
	}

	@Override
	public long getAccountId(String emailAddress, String incomingServer, String incomingProtocol) {
		return policy.getAccountId(emailAddress, incomingServer, incomingProtocol);
	}

	public Account[] getAllAccounts() {
		return policy.getAllEmailAccounts();
	}

	public Account getAccountDetails(long accountId) {
		return policy.getAccountDetails(accountId);
	}

	public boolean removeAccount(long accountId) {
		return policy.deleteAccount(accountId);
	}

	public void sendAccountsChangedBroadcast() {
		policy.sendAccountsChangedBroadcast();
	}

	@Override
	public boolean setSignature(String signature, long accountId) {
		return policy.setSignature(signature, accountId);
	}

	@Override
	public boolean setAsDefaultAccount(long accountId) {
		return policy.setAsDefaultAccount(accountId);
	}

	@Override
	public boolean setSenderName(String senderName, long accountId) {
		return policy.setSenderName(senderName, accountId);
	}

	@Override
	public boolean setAlwaysVibrateOnEmail(boolean vibrate, long accountId) {
		return policy.setAlwaysVibrateOnEmailNotification(vibrate, accountId);
	}

	@Override
	public boolean setSilentVibrateOnEmail(boolean vibrate, long accountId) {
		return policy.setSilentVibrateOnEmailNotification(vibrate, accountId);
	}
}
