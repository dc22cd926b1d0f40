package com.Android.Afaria.samsung;

import com.Android.Afaria.knoxstandard.ApnRecordStore;

/**
 * Record of one Exchange (EAS) account that this client created on the device, one line of
 * SamsungEASInfo.dat: the record the Knox standard path keeps in the same file, under the names the
 * MMEP path uses.
 */
public class ExchangeAccount extends ApnRecordStore {

	public ExchangeAccount(String uuid, long accountId, String domain, String user, String server, String email,
			String encryptedHash) {
		super(uuid, accountId, domain, user, server, email, encryptedHash);
	}

	/** The stored settings hash, decrypted. */
	public String getHashCode() {
		return getConfigCode();
	}

	/**
	 * True when the account must be updated: its domain, user, server or e-mail differ from the given
	 * ones, or its stored settings hash differs from hash. The record itself is not changed.
	 */
	public boolean updateCredentials(String domain, String user, String server, String email, int hash) {
		return hasChanged(domain, user, server, email, hash);
	}

	public String toCsv() {
		return toDataString();
	}
}
