package com.Android.Afaria.samsung;

import com.Android.Afaria.knoxstandard.ApnRecordStore;

/**
 * Record of one Exchange account this client created in the Knox container: one line of
 * KnoxEASInfo.dat, in the same form as the device-wide records.
 */
public class ExchangeAccountInfo extends ApnRecordStore {

	public ExchangeAccountInfo(String uuid, long accountId, String domain, String username, String server,
			String email, String encryptedHash) {
		super(uuid, accountId, domain, username, server, email, encryptedHash);
	}

	/** The record of the same account as read from the file. */
	ExchangeAccountInfo(ApnRecordStore record) {
		super(record);
	}

	public String getUsername() {
		return getUser();
	}

	/** How the account is named in the log. */
	public String getDisplayName() {
		return getDescription();
	}

	/** The stored settings hash, decrypted. */
	public String getHash() {
		return getConfigCode();
	}

	/**
	 * True when the account must be updated: a base value differs from the given one, or the
	 * stored settings hash differs from hash.
	 */
	public boolean matches(String domain, String username, String server, String email, int hash) {
		return hasChanged(domain, username, server, email, hash);
	}
}
