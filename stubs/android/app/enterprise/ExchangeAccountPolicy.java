package android.app.enterprise;

/**
 * Stand-in for Samsung's ExchangeAccountPolicy (Samsung SDK, not served by any registry): EAS
 * accounts, found by (domain, user, server), with every setting they are told, and the device's
 * ActiveSync id.
 */
public class ExchangeAccountPolicy extends AccountPolicyBase
{
	public long addNewAccount(String displayName, String emailAddress, String user, String domain, int pastDaysToSync,
			int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature,
			boolean vibrateAlways, boolean vibrateWhenSilent, String server, boolean ssl, boolean tls,
			boolean acceptAllCertificates, String password, String pathPrefix)
	{
		if (getAccountId(domain, user, server) != -1)
			return -1;
		long id = create(displayName, emailAddress, domain, user, server);
		set(id, "pastDaysToSync", pastDaysToSync);
		set(id, "syncInterval", syncInterval);
		if (isDefault) setAsDefaultAccount(id);
		set(id, "senderName", senderName);
		set(id, "protocolVersion", protocolVersion);
		set(id, "signature", signature);
		set(id, "alwaysVibrate", vibrateAlways);
		set(id, "silentVibrate", vibrateWhenSilent);
		set(id, "ssl", ssl);
		set(id, "tls", tls);
		set(id, "acceptAllCertificates", acceptAllCertificates);
		set(id, "password", password);
		set(id, "pathPrefix", pathPrefix);
		return id;
	}

	public long addNewAccount(String displayName, String emailAddress, String user, String domain, int pastDaysToSync,
			int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature,
			boolean vibrateAlways, boolean vibrateWhenSilent, String server, boolean ssl, boolean tls,
			boolean acceptAllCertificates, String password, String pathPrefix, int peakStart, int peakEnd,
			int peakDays, int offPeakSchedule, int roamingSchedule, int unused, int retrievalSize,
			int periodCalendar, boolean dataSync, int syncContacts, int syncCalendar, byte[] clientCert,
			String clientCertPassword)
	{
		long id = addNewAccount(displayName, emailAddress, user, domain, pastDaysToSync, syncInterval, isDefault,
				senderName, protocolVersion, signature, vibrateAlways, vibrateWhenSilent, server, ssl, tls,
				acceptAllCertificates, password, pathPrefix);
		if (id != -1) {
			set(id, "peakTimings", new int[]{peakDays, peakStart, peakEnd});
			set(id, "syncSchedules", new int[]{syncInterval, offPeakSchedule, roamingSchedule});
			set(id, "retrievalSize", retrievalSize);
			set(id, "periodCalendar", periodCalendar);
			set(id, "dataSyncs", new boolean[]{syncContacts == 1, syncCalendar == 1, dataSync});
			set(id, "clientCert", clientCert);
			set(id, "clientCertPassword", clientCertPassword);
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
