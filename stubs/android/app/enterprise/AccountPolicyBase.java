package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's SDK (not served by any registry): the mail account store shared by the
 * stand-in EmailAccountPolicy and ExchangeAccountPolicy. Accounts get ids from 1 up, are found
 * again by the three values they were looked up by, and keep every setting they are told.
 */
public class AccountPolicyBase extends StandInPolicy
{
	protected Map<Long, Account> accounts() { return map("accounts"); }

	protected synchronized long create(String displayName, String emailAddress, String l1, String l2, String l3)
	{
		long id = integer("nextId", 1);
		put("nextId", (int) id + 1);
		Account a = new Account();
		a.mId = id;
		a.mDisplayName = displayName;
		a.mEmailAddress = emailAddress;
		a.lookup1 = l1;
		a.lookup2 = l2;
		a.lookup3 = l3;
		accounts().put(id, a);
		return id;
	}

	public long getAccountId(String l1, String l2, String l3)
	{
		for (Account a : accounts().values())
			if (eq(a.lookup1, l1) && eq(a.lookup2, l2) && eq(a.lookup3, l3))
				return a.mId;
		return -1;
	}

	private static boolean eq(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	protected boolean set(long id, String name, Object value)
	{
		Account a = accounts().get(id);
		if (a == null) return false;
		a.settings.put(name, value);
		if (name.equals("accountName")) a.mDisplayName = (String) value;
		return true;
	}

	public boolean deleteAccount(long id) { return accounts().remove(id) != null; }
	public Account getAccountDetails(long id) { return accounts().get(id); }
	public void sendAccountsChangedBroadcast() { put("changeBroadcasts", integer("changeBroadcasts", 0) + 1); }
	public boolean setAsDefaultAccount(long id) { return accounts().containsKey(id) && put("defaultAccount", id); }
	public boolean setSignature(String signature, long id) { return set(id, "signature", signature); }
	public boolean setSenderName(String name, long id) { return set(id, "senderName", name); }
	public boolean setAccountName(String name, long id) { return set(id, "accountName", name); }
	public boolean setSyncInterval(int minutes, long id) { return set(id, "syncInterval", minutes); }
	public boolean setAlwaysVibrateOnEmailNotification(boolean enable, long id) { return set(id, "alwaysVibrate", enable); }
	public boolean setSilentVibrateOnEmailNotification(boolean enable, long id) { return set(id, "silentVibrate", enable); }

	protected List<Account> all() { return new ArrayList<>(accounts().values()); }
}
