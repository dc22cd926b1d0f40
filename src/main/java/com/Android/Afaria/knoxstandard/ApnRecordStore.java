package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.security.AfariaAes.AesStore;

/**
 * Record of one Exchange (EAS) account this client created on the device: one line of
 * SamsungEASInfo.dat. The code of the account's other settings is kept encrypted, as it is written
 * to the file.
 */
public class ApnRecordStore
{
	private final String uuid;
	private long accountId;
	private final String domain;
	private final String user;
	private final String server;
	private final String email;
	private final String encryptedConfigCode;

	public ApnRecordStore(String uuid, long accountId, String domain, String user, String server, String email,
			String encryptedConfigCode)
	{
		this.uuid = uuid;
		this.accountId = accountId;
		this.domain = domain;
		this.user = user;
		this.server = server;
		this.email = email;
		this.encryptedConfigCode = encryptedConfigCode;
	}

	/** The same record again. */
	protected ApnRecordStore(ApnRecordStore record)
	{
		this(record.uuid, record.accountId, record.domain, record.user, record.server, record.email,
				record.encryptedConfigCode);
	}

	public String getUuid()
	{
		return uuid;
	}

	/** How the account is named in the log. */
	public String getDescription()
	{
		return uuid;
	}

	public long getAccountId()
	{
		return accountId;
	}

	public void setAccountId(long accountId)
	{
		this.accountId = accountId;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getUser()
	{
		return user;
	}

	public String getUserName()
	{
		return user;
	}

	public String getServer()
	{
		return server;
	}

	public String getServerHost()
	{
		return server;
	}

	public String getEmail()
	{
		return email;
	}

	/** The stored settings code, decrypted. */
	public String getConfigCode()
	{
		return AesStore.getInstance().decrypt(encryptedConfigCode);
	}

	/**
	 * True when the account must be updated: a base value differs from the given one, or the
	 * stored settings code differs from configCode.
	 */
	public boolean hasChanged(String domain, String user, String server, String email, int configCode)
	{
		return !same(this.domain, domain) || !same(this.user, user) || !same(this.server, server)
				|| !same(this.email, email) || !Integer.toString(configCode).equals(getConfigCode());
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/** The seven fields in constructor order, comma-separated, as SamsungInfoFiles.loadEasInfo reads them. */
	public String toDataString()
	{
		return uuid + "," + accountId + "," + domain + "," + user + "," + server + "," + email + "," + encryptedConfigCode;
	}
}
