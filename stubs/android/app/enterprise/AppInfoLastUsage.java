package android.app.enterprise;

/**
 * Stand-in for Samsung's AppInfoLastUsage record (Samsung SDK, not served by any registry).
 */
public class AppInfoLastUsage
{
	public String mPackageName;
	public long mLastAppUsage;
}
