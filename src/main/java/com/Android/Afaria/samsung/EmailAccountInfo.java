package com.Android.Afaria.samsung;

import com.Android.Afaria.security.AfariaAes.AesStore;

/**
 * Record of one e-mail account this client created in the Knox container: one line of
 * KnoxEmailInfo.dat. It keeps what identifies the account, the settings pushed once the container
 * has given the account its id, and the hash of the other settings (encrypted, as it is written).
 */
public class EmailAccountInfo {
	private static final String separator = ",";
	private static final int fieldCount = 13;

	private final String uuid;
	private long accountId;
	private final String emailAddress;
	private final String incomingProtocol;
	private final String incomingServer;
	private final String incomingLogin;
	private final String outgoingServer;
	private final String outgoingLogin;
	private final String signature;
	private final String senderName;
	private final boolean isDefault;
	private final String vibrateMode;
	private final String encryptedHash;

	public EmailAccountInfo(String uuid, long accountId, String emailAddress, String incomingProtocol,
			String incomingServer, String incomingLogin, String outgoingServer, String outgoingLogin,
			String signature, String senderName, boolean isDefault, String vibrateMode, String encryptedHash) {
		this.uuid = uuid;
		this.accountId = accountId;
		this.emailAddress = emailAddress;
		this.incomingProtocol = incomingProtocol;
		this.incomingServer = incomingServer;
		this.incomingLogin = incomingLogin;
		this.outgoingServer = outgoingServer;
		this.outgoingLogin = outgoingLogin;
		this.signature = signature;
		this.senderName = senderName;
		this.isDefault = isDefault;
		this.vibrateMode = vibrateMode;
		this.encryptedHash = encryptedHash;
	}

	/** The record of one line written by toDataString, or null when the line is not one. */
	public static EmailAccountInfo fromDataString(String line) {
		String[] f = line.split(separator, -1);
		if (f.length < fieldCount) {
			return null;
		}
		int n = f.length;
		StringBuilder signature = new StringBuilder(f[8]);
		for (int i = 9; i < n - 4; i++) {
			signature.append(separator).append(f[i]);
		}
		return new EmailAccountInfo(f[0], Long.parseLong(f[1]), f[2], f[3], f[4], f[5], f[6], f[7],
				signature.toString(), f[n - 4], Boolean.parseBoolean(f[n - 3]), f[n - 2], f[n - 1]);
	}

	public String toDataString() {
		return uuid + separator + accountId + separator + emailAddress + separator + incomingProtocol + separator
				+ incomingServer + separator + incomingLogin + separator + outgoingServer + separator + outgoingLogin
				+ separator + signature + separator + senderName + separator + isDefault + separator + vibrateMode
				+ separator + encryptedHash;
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

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getIncomingProtocol() {
		return incomingProtocol;
	}

	public String getIncomingServer() {
		return incomingServer;
	}

	public String getIncomingLogin() {
		return incomingLogin;
	}

	public String getSignature() {
		return signature;
	}

	public String getSenderName() {
		return senderName;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getVibrateMode() {
		return vibrateMode;
	}

	/** The stored settings hash, decrypted. */
	public String getHash() {
		return AesStore.getInstance().decrypt(encryptedHash);
	}

	/** True when the account is another one than the given values name (address, servers or logins differ). */
	public boolean isOtherAccount(String emailAddress, String incomingServer, String incomingLogin,
			String outgoingServer, String outgoingLogin) {
		return !this.emailAddress.equals(emailAddress) || !this.incomingServer.equals(incomingServer)
				|| !this.incomingLogin.equals(incomingLogin) || !this.outgoingServer.equals(outgoingServer)
				|| !this.outgoingLogin.equals(outgoingLogin);
	}
}
