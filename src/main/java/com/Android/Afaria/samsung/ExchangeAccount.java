package com.Android.Afaria.samsung;

import com.Android.Afaria.security.AfariaAes.AesStore;

/**
 * Record of one Exchange (EAS) account that this client created on the device, one line of
 * SamsungEASInfo.dat. The hash of the account's other settings is kept encrypted with AesStore, as
 * it is written to the file.
 */
public class ExchangeAccount {
	private final String uuid;
	private long accountId;
	private final String domain;
	private final String user;
	private final String server;
	private final String email;
	private final String encryptedHash;

	public ExchangeAccount(String uuid, long accountId, String domain, String user, String server, String email,
			String encryptedHash) {
		this.uuid = uuid;
		this.accountId = accountId;
		this.domain = domain;
		this.user = user;
		this.server = server;
		this.email = email;
		this.encryptedHash = encryptedHash;
	}

	public String getUuid() {
		return uuid;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public String getDomain() {
		return domain;
	}

	public String getUser() {
		return user;
	}

	public String getServer() {
		return server;
	}

	public String getEmail() {
		return email;
	}

	/** The stored settings hash, decrypted. */
	public String getHashCode() {
		return AesStore.getInstance().decrypt(encryptedHash);
	}

	/**
	 * True when the account must be updated: its domain, user, server or e-mail differ from the given
	 * ones, or its stored settings hash differs from hash. The record itself is not changed.
	 */
	public boolean updateCredentials(String domain, String user, String server, String email, int hash) {
		return !equal(this.domain, domain) || !equal(this.user, user) || !equal(this.server, server)
				|| !equal(this.email, email) || !Integer.toString(hash).equals(getHashCode());
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The seven fields in constructor order, comma-separated, as SamsungInfoFiles.loadEasInfo reads them. */
	public String toCsv() {
		return uuid + "," + accountId + "," + domain + "," + user + "," + server + "," + email + "," + encryptedHash;
	}
}
