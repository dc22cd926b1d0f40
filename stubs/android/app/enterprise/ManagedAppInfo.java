package android.app.enterprise;

/**
 * Stand-in for Samsung's ManagedAppInfo record (Samsung SDK, not served by any registry). Read by
 * field name.
 */
public class ManagedAppInfo
{
	public String mAppPkg;
	public int mAppInstallCount;
	public int mAppUninstallCount;
	public int mAppDisabled;
	public int mAppInstallationDisabled;
	public int mAppUninstallationDisabled;
}
