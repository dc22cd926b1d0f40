package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Samsung's mail Account record (Samsung SDK, not served by any registry). Besides the
 * public fields the callers read, it keeps the account's lookup values and every setting it was
 * given (settings, for tests).
 */
public class Account
{
	public long mId;
	public String mDisplayName;
	public String mEmailAddress;

	public final Map<String, Object> settings = new HashMap<>();

	String lookup1, lookup2, lookup3;
}
