package android.app.enterprise;

/**
 * Stand-in for Samsung's EmailAccountPolicy (Samsung SDK, not served by any registry): POP/IMAP
 * accounts, found by (e-mail address, incoming server, incoming protocol), with every setting
 * they are told.
 */
public class EmailAccountPolicy extends AccountPolicyBase
{
	public long addNewAccount(String emailAddress, String inProtocol, String inServer, int inPort, String inLogin,
			String inPassword, String outProtocol, String outServer, int outPort, String outLogin, String outPassword,
			boolean outSsl, boolean outTls, boolean outAcceptAllCertificates, boolean inSsl, boolean inTls,
			boolean inAcceptAllCertificates, String signature, boolean notify)
	{
		if (getAccountId(emailAddress, inServer, inProtocol) != -1)
			return -1;
		long id = create(emailAddress, emailAddress, emailAddress, inServer, inProtocol);
		set(id, "inLogin", inLogin);
		set(id, "inPassword", inPassword);
		set(id, "inPort", inPort);
		set(id, "outProtocol", outProtocol);
		set(id, "outServer", outServer);
		set(id, "outPort", outPort);
		set(id, "outLogin", outLogin);
		set(id, "outPassword", outPassword);
		set(id, "signature", signature);
		return id;
	}

	public Account[] getAllEmailAccounts() { return all().toArray(new Account[0]); }

	public void removePendingAccount(String emailAddress, String inServer, String inLogin)
	{
		for (Account a : all())
			if (emailAddress != null && emailAddress.equalsIgnoreCase(a.mEmailAddress) && inServer != null
					&& inServer.equalsIgnoreCase(a.lookup2))
				deleteAccount(a.mId);
	}

	public boolean setInComingServerPort(int port, long id) { return set(id, "inPort", port); }
	public boolean setOutGoingServerPort(int port, long id) { return set(id, "outPort", port); }
	public boolean setInComingServerPathPrefix(String prefix, long id) { return set(id, "inPathPrefix", prefix); }
	public boolean setOutGoingServerPathPrefix(String prefix, long id) { return set(id, "outPathPrefix", prefix); }
	public boolean setInComingServerPassword(String password, long id) { return set(id, "inPassword", password); }
	public boolean setOutGoingServerPassword(String password, long id) { return set(id, "outPassword", password); }
	public boolean setInComingProtocol(String protocol, long id) { return set(id, "inProtocol", protocol); }
	public boolean setOutGoingProtocol(String protocol, long id) { return set(id, "outProtocol", protocol); }
	public boolean setInComingServerSSL(boolean ssl, long id) { return set(id, "inSsl", ssl); }
	public boolean setOutGoingServerSSL(boolean ssl, long id) { return set(id, "outSsl", ssl); }
	public boolean setInComingServerAcceptAllCertificates(boolean accept, long id) { return set(id, "inAcceptAll", accept); }
	public boolean setOutGoingServerAcceptAllCertificates(boolean accept, long id) { return set(id, "outAcceptAll", accept); }
}
