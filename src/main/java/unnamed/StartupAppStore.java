package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.Android.Afaria.AfariaMain;

import java.util.HashSet;
import java.util.Set;

/**
 * Packages to launch as soon as they are installed (required apps marked to start after install),
 * kept in the app's SharedPreferences.
 */
public class StartupAppStore
{
	private static final String PREFS_NAME = "StartupApps";
	private static final String KEY_APPS = "packages";

	private final Set<String> startupApps = new HashSet<String>();

	private static SharedPreferences prefs()
	{
		return AfariaMain.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Read the stored packages.
	public void load()
	{
		startupApps.clear();
		startupApps.addAll(prefs().getStringSet(KEY_APPS, new HashSet<String>()));
	}

	public void addStartupApp(String packageName)
	{
		getStartupApps().add(packageName);
		prefs().edit().putStringSet(KEY_APPS, new HashSet<String>(startupApps)).apply();
	}

	// The stored packages, loaded first if load() has not run.
	public Set<String> getStartupApps()
	{
		if (startupApps.isEmpty()) {
			load();
		}
		return startupApps;
	}
}
