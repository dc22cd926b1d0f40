package android.app.enterprise;

/**
 * Stand-in for Samsung's ExchangeAccountPolicy (Samsung SDK, not served by any registry): EAS
 * accounts, found by (domain, user, server), with every setting they are told, and the device's
 * ActiveSync id.
 */
public class ExchangeAccountPolicy extends AccountPolicyBase
{
	public long addNewAccount(String emailAddress, String domain, String user, String password, int port,
			int timeout, boolean ssl, String server, String serverDomain, String serverUser,
			boolean acceptAllCertificates, boolean acceptUntrusted, String certAlias, boolean syncContacts,
			boolean syncCalendar, boolean syncTasks, String signature, String accountName)
	{
		if (getAccountId(domain, user, server) != -1)
			return -1;
		long id = create(accountName, emailAddress, domain, user, server);
		set(id, "password", password);
		set(id, "ssl", ssl);
		set(id, "acceptAllCertificates", acceptAllCertificates);
		set(id, "signature", signature);
		set(id, "dataSyncs", new boolean[]{syncContacts, syncCalendar, syncTasks});
		return id;
	}

	public long addNewAccount(String emailAddress, String domain, String user, String password, int port,
			int timeout, boolean ssl, String server, String serverDomain, String serverUser,
			boolean acceptAllCertificates, boolean acceptUntrusted, String certAlias, boolean syncContacts,
			boolean syncCalendar, boolean syncTasks, String signature, String accountName, int pastDaysToSync,
			int peakStartHour, int peakStartMinute, int peakEndHour, int peakEndMinute, int peakDays,
			int syncSchedule, int syncInterval, boolean alwaysVibrate, int notification, int truncation,
			byte[] clientCert, String clientCertPassword)
	{
		long id = addNewAccount(emailAddress, domain, user, password, port, timeout, ssl, server, serverDomain,
				serverUser, acceptAllCertificates, acceptUntrusted, certAlias, syncContacts, syncCalendar, syncTasks,
				signature, accountName);
		if (id != -1) {
			set(id, "pastDaysToSync", pastDaysToSync);
			set(id, "syncInterval", syncInterval);
			set(id, "alwaysVibrate", alwaysVibrate);
			set(id, "clientCert", clientCert);
		}
		return id;
	}

	public long setAccountBaseParameters(String displayName, String emailAddress, String user, String password, long id)
	{
		Account a = accounts().get(id);
		if (a == null) return -1;
		a.mDisplayName = displayName;
		a.mEmailAddress = emailAddress;
		a.lookup2 = user;
		set(id, "password", password);
		return id;
	}

	public String getDeviceId()
	{
		String id = string("deviceId");
		if (id == null) {
			id = "SEC" + Long.toHexString(System.nanoTime()).toUpperCase();
			put("deviceId", id);
		}
		return id;
	}

	public boolean setPassword(String password, long id) { return set(id, "password", password); }
	public boolean setSSL(boolean ssl, long id) { return set(id, "ssl", ssl); }
	public boolean setAcceptAllCertificates(boolean accept, long id) { return set(id, "acceptAllCertificates", accept); }
	public boolean setPastDaysToSync(int days, long id) { return set(id, "pastDaysToSync", days); }
	public boolean setClientAuthCert(byte[] cert, String password, long id) { set(id, "clientCertPassword", password); return set(id, "clientCert", cert); }
	public boolean setSyncPeakTimings(int days, int start, int end, long id) { return set(id, "peakTimings", new int[]{days, start, end}); }
	public boolean setSyncSchedules(int peak, int offPeak, int roaming, long id) { return set(id, "syncSchedules", new int[]{peak, offPeak, roaming}); }
	public boolean setDataSyncs(boolean contacts, boolean calendar, boolean tasks, boolean notes, long id) { return set(id, "dataSyncs", new boolean[]{contacts, calendar, tasks, notes}); }
}
